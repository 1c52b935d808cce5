/*
 * A process-wide singleton cache of folder mappings, keyed by Exchange host, port, mail id and
 * mailbox name.
 */
package coldfusion.exchange.webdav;

import coldfusion.util.SoftCache;

import java.util.Map;

public class FolderMappingCache extends SoftCache {

	private static FolderMappingCache theCache = new FolderMappingCache(); 
	private static final char sep = ',';
	
	public static FolderMappingCache getInstance() {
		return theCache;
	}
	
	/**
	 * There is no loader, so a miss returns null instead of being fetched.
	 */
	@Override
	protected Object fetch(Object key) {
		return null;
	}
	
	/**
	 * The method returns the cached folder mapping for a connection, or null
	 * when none is cached.
	 */
	public Map getFolderMapping(WebDAVConnection con) {
		String key = generateKey(con);
		Object ret = super.get(key);
		if (ret == null)
			return null;
		return (Map)ret;
	}
	
	public void putFolderMapping(WebDAVConnection con, Map folderMap) {
		String key = generateKey(con);
		super.put(key, folderMap);
	}
	
	private String generateKey(WebDAVConnection con) {
		WebDAVLoginInfo loginInfo = (WebDAVLoginInfo)con.getLoginInfo();
		// Joins host, port, mail id and mailbox name with commas, as in host,443,id,box;
		// connections that match on all four share one mapping.
		return new StringBuffer().append(loginInfo.getExchangeHost()).append(sep).
			append(loginInfo.getPort()).append(sep).
			append(loginInfo.getMailId()).append(sep).
			append(loginInfo.getMailBoxName()).toString();
	}

}
