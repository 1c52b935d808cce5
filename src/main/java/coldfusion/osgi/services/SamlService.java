/*
 * Declares SAML single sign-on operations: building and sending auth and logout requests,
 * processing responses, and managing the identity provider and service provider metadata stored by
 * location, with export, default generation and password encryption.
 */
package coldfusion.osgi.services;

import coldfusion.runtime.Struct;

import java.io.IOException;
import java.util.Map;

public interface SamlService {
	
	Map GenerateSAMLSPMetadata(Map params);

	String GetSAMLAuthRequest(Map params);
	
	String GetSAMLLogoutRequest(Map params);
	
	void InitSAMLAuthRequest(Map params);
	
	void InitSAMLLogoutRequest(Map params);
	
	Map ProcessSAMLResponse(String SAMLResponse, String relayState);
	
	Map ProcessSAMLLogoutRequest(String SAMLLogoutRequest, String relayState);
	
	void SendSAMLLogoutResponse(String SAMLLogoutResponse, String relayState, String Destination);
	
	boolean IsSAMLLogoutRequest();
	
	boolean IsSAMLLogoutResponse();
	
	void addIdpMetadata(String location, Object idpMetadata);
	
	void modifyIdpMetadata(String location, String options, Object idpMetadata);
	
	void deleteIdpMetadata(String location);
	
	Object getIdpMetadata(String location);
	
	Map getAllIdpConfig();
	
	Map getAllSpConfig();
	
	void addSpMetadata(String location, Object spMetadata);
	
	/**
	 * This overload adds an overwriteMetadataFile flag. Both may throw CloneNotSupportedException,
	 * which callers must handle.
	 */
	void modifySpMetadata(String location, String options, Object spMetadata, boolean overwriteMetadataFile) throws CloneNotSupportedException;
	
	void modifySpMetadata(String location, String options, Object spMetadata) throws CloneNotSupportedException;
	
	void deleteSpMetadata(String location);
	
	String exportSpMetadata(String location) throws CloneNotSupportedException, IOException;
	
	Object getSpMetadata(String location);
	
	String generateDefaultSpMetadata();
	
	/**
	 * encryptPassword and decryptPassword form a pair for the stored passwords.
	 */
	String encryptPassword(String password);
	
	String decryptPassword(String encryptedPassword); 
	
	String getRootDir();

	boolean isInstaceOfSamlService(Object object);
	
	void addPasswordObserver();
	
	Struct getSpMetadataData(String spMetadataLocation);
	
	Struct getIdpMetadataData(String idpMetadataLocation);

}
