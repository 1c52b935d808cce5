/*
 * Turns the archive-and-deploy service into a locked-down variant. The listing calls return one
 * shared empty map. The calls that would create, archive, deploy or retrieve an archive throw
 * FeatureNotAvailableException. start does nothing, while load and store still run the superclass
 * logic unchanged.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.archivedeploy.Archive;
import coldfusion.archivedeploy.ArchiveDeployServiceImpl;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StandardArchiveDeployServiceImpl extends ArchiveDeployServiceImpl {
	
	/**
	 * getArchives and getArchive both return this one instance, so every caller receives the same
	 * map object.
	 */
	private HashMap emptyMap = new HashMap();
	public StandardArchiveDeployServiceImpl(File config){
		super(config);
	}
	
	private void allowMethod() throws ApplicationException
	{
		throw new FeatureNotAvailableException(EFRConstants.cf_archive_and_deployment);
	}
	
	public Map getArchives(){
		return emptyMap;
	}
	
	public Map getArchive(String filepath) {
		return emptyMap;
	}
	
	public Archive createArchive(String filepath){
		// allowMethod always throws, so the null return below is never reached; retrieveArchive
		// follows the same pattern.
		allowMethod();
		return null;
	}
	
	public void start() throws ServiceException {
	}
	
	public void load() throws ServiceException{
		super.load();
	}
	
	public void store() throws ServiceException{
		super.store();
	}
	
	public synchronized void archive(String name, String archiveFile) throws ServiceException{
		allowMethod();
	}

	public synchronized void deploy(Archive arc){
		allowMethod();
	}
	
	public Archive retrieveArchive(String filename){
		allowMethod();
		return null;
	}
}
