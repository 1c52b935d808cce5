/*
 * Registry and dispatcher for storage back ends keyed by URL scheme. Implementations register
 * under a protocol name. Each static ACL and metadata helper parses the URL through VFile, reads
 * its scheme, looks up the matching service and delegates to that service's abstract counterpart.
 * The helpers send a request-monitor start event named after themselves, and the matching end
 * event is sent in finally, even on failure.
 */
package coldfusion.server;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.ApplicationException;
import coldfusion.vfs.VFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;

public abstract class StoreService {

	/**
	 * Keys are lower-cased scheme names, and registering the same name again replaces the earlier
	 * service.
	 */
	private static Map<String, StoreService> services = new HashMap<String, StoreService>();
	public static void register(String protocol, StoreService storeService)
	{
		// A null service is ignored, so it cannot mask an existing registration; a null protocol
		// throws NullPointerException at toLowerCase.
		if(storeService != null)
		services.put(protocol.toLowerCase(), storeService);
	}
	
	public static StoreService getStoreService(String scheme)
	{
		// Lookup lower-cases the scheme too, so S3 and s3 reach the same entry. An unknown scheme
		// throws StoreServiceNotFoundException instead of returning null.
		StoreService storeService = services.get(scheme.toLowerCase());
		if(storeService == null)
		{
			throw new StoreServiceNotFoundException(scheme);
		}
		
		return storeService;
	}
  
	
	public static void setAccessControlList(String url, Object acl)
	{		
 		RequestMonitorEventProcessor.onFunctionStart("setAccessControlList");
 		try
		{
			VFile vfile = new VFile(url);
			// The scheme comes from the file name that commons-vfs resolved, so the chosen back
			// end matches how VFile parsed the URL.
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			storeService.setAccessControlList(url, vfile, acl);
		}
		catch(FileSystemException e)
		{
			// Only FileSystemException is wrapped; StoreServiceNotFoundException and other runtime
			// errors pass through as they are.
			throw new StoreOperationException(e);
		}
 		finally{
 			// Because this runs in finally, each start event gets its end event even when the
 			// lookup or the back end throws.
 			RequestMonitorEventProcessor.onFunctionEnd("setAccessControlList");
 		}
		
	}
	
	/**
	 * @param url
	 * @return ACL
	 */
	public static Object getAccessControlList(String url)
	{
 		RequestMonitorEventProcessor.onFunctionStart("getAccessControlList");

 		try{
			VFile vfile = new VFile(url);
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			return storeService.getAccessControlList(url, vfile);
 		}
 		catch (Exception e) {
 			// Unlike the other helpers, this wraps every Exception, including
 			// StoreServiceNotFoundException, which then reaches callers as the cause of a
 			// StoreOperationException.
 			throw new StoreOperationException(e);
 		}
 		finally{
 			RequestMonitorEventProcessor.onFunctionEnd("getAccessControlList");
 		}
	}

	public static void addAccessControlList(String url, Object acl)
	{
		RequestMonitorEventProcessor.onFunctionStart("addAccessControlList");
		try
		{
			VFile vfile = new VFile(url);
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			storeService.addAccessControlList(url, vfile, acl);
		}
		catch(FileSystemException e)
		{
			throw new StoreOperationException(e);
		}
 		finally{
 			RequestMonitorEventProcessor.onFunctionEnd("addAccessControlList");
 		}
	}
	
	public static void setMetadata(String url, Map metadata)
	{
		RequestMonitorEventProcessor.onFunctionStart("setMetadata");
		try
		{
			VFile vfile = new VFile(url);
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			storeService.setMetadata(url, vfile, metadata);
		}
		catch(FileSystemException e)
		{
			throw new StoreOperationException(e);
		}
 		finally{
 			RequestMonitorEventProcessor.onFunctionEnd("setMetadata");
 		}
		
	}
	
	public static Map getMetadata(String url) {
		RequestMonitorEventProcessor.onFunctionStart("getMetadata");
		try
		{
			VFile vfile = new VFile(url);	
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			
			return storeService.getMetadata(url, vfile);
		}
		catch(FileSystemException e)
		{
			throw new StoreOperationException(e);
		}
 		finally{
 			RequestMonitorEventProcessor.onFunctionEnd("getMetadata");
 		}
		
	}
	
	
	public abstract void setAccessControlList(String url, VFile vfile, Object acl);
	
	public abstract Object getAccessControlList(String url, VFile vfile);
	
	public abstract void setMetadata(String url, VFile vfile, Map metaData);
	
	public abstract Map getMetadata(String url, VFile vfile);

	public abstract void addAccessControlList(String url, VFile vfile, Object acl);

	public abstract boolean isInstanceOfS3FileObject(Object source);
	
	public abstract void copyFile(File sourceFile,VFile targetFile) throws IOException;
	
	public abstract String[] doListChildren(Object file) throws Exception;
	
	public abstract void setFileSystemOptions(FileSystemOptions dstFileSystemOpts,String accessKey, String secretKey, String region);
	
	public abstract void setUploaderMaxSize(Object fileStruct); 
	
	public abstract void createBucket(VFile vfile, String bucketName, Object acl);
	
	public abstract boolean isSchemeSupported(String scheme);
	
	public abstract StandardFileSystemManager getFileSystemManager(String scheme);
	
	/**
	 * Must be unchecked, because the static helpers throw it without a throws clause; the
	 * no-argument form carries no cause.
	 */
	public static class StoreOperationException extends ApplicationException{
		public StoreOperationException(){
			
		}
		
		public StoreOperationException(Throwable e){
			super(e);
		}
	}
	
	/**
	 * Thrown by getStoreService for an unregistered scheme. The scheme field keeps the name as it
	 * was passed, before lower-casing.
	 */
	public static class StoreServiceNotFoundException extends ApplicationException {
		public String scheme;
		
		public StoreServiceNotFoundException(String scheme)
		{
			this.scheme = scheme;
		}
	}
}
