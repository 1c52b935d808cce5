/*
 * Declares the Redis session storage hooks, a connection test and a storage factory.
 */
package coldfusion.osgi.services;

public interface SessionStorageService {

	void testConnection(String host, int port, String serialization, boolean releoadOnInit, Object logger);
	
	Object getRedisSessionStorage(String host, int port, String serialization, int expiry);

}
