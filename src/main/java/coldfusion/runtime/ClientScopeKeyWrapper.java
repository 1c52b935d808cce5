/*
 * Pairs a ClientScopeKey with an expiry deadline and an optional client storage name. Each
 * constructor sets the deadline to 60 seconds after either the system clock or a supplied time,
 * and updateTimeToLive resets it from the clock. The timeout is one static value shared by every
 * instance.
 */
package coldfusion.runtime;

public final class ClientScopeKeyWrapper {
	//By default 60 seconds timeout.
	private static long TIMEOUTINMILLIS = 60 * 1000 ;
	private ClientScopeKey clientScopeKey;
	/**
	 * Absolute deadline in epoch milliseconds, not a duration.
	 */
	private long timeToLive ;
	private String clientStorage;
	
	public ClientScopeKeyWrapper() {
		this.timeToLive = System.currentTimeMillis() + TIMEOUTINMILLIS;
	}

	public ClientScopeKeyWrapper(final ClientScopeKey key) {
		this.clientScopeKey = key;
		this.timeToLive = System.currentTimeMillis() + TIMEOUTINMILLIS;
	}

	/**
	 * Bases the deadline on the caller's time rather than the system clock.
	 */
	public ClientScopeKeyWrapper(final ClientScopeKey key, final long currentTimeInMillis) {
		this.clientScopeKey = key;
		this.timeToLive = currentTimeInMillis + TIMEOUTINMILLIS;
	}
	
	public ClientScopeKeyWrapper(final ClientScopeKey key, final String clientStorage) {
		this.clientScopeKey = key;
		this.clientStorage = clientStorage;
		this.timeToLive = System.currentTimeMillis() + TIMEOUTINMILLIS;
	}

	public ClientScopeKeyWrapper(final ClientScopeKey key, final long currentTimeInMillis, final String clientStorage) {
		this.clientScopeKey = key;
		this.timeToLive = currentTimeInMillis + TIMEOUTINMILLIS;
		this.clientStorage = clientStorage;
	}

	public ClientScopeKey getClientScopeKey() {
		return clientScopeKey;
	}

	public void setClientScopeKey(final ClientScopeKey clientScopeKey) {
		this.clientScopeKey = clientScopeKey;
	}

	public long getTimeToLive() {
		return this.timeToLive;
	}

	/**
	 * Nothing in this class compares the deadline with the clock.
	 */
	public void updateTimeToLive() {
		this.timeToLive = System.currentTimeMillis() + TIMEOUTINMILLIS;
	}
	
	public String getClientStorage() {
		return clientStorage;
	}

	public void setClientStorage(final String clientStorage) {
		this.clientStorage = clientStorage;
	}

}
