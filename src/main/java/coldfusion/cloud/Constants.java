package coldfusion.cloud;

public class Constants {
	// used in JVM shutdown event
	public static long EXECUTOR_JVM_SHUTDOWN_TIME = 1000;
	// used when adminApi parameters change
	public static long EXECUTOR_CONFIG_CHANGE_SHUTDOWN_TIME = 5000;

	// AZURE SERVICE-BUS related defaults for Standard Edition
	public static int DEFAULT_CORE_POOL_SIZE_STD_EDITION = 5;
	public static int DEFAULT_MAX_POOL_SIZE_STD_EDITION = 10;
	/**
	 * In ms: 6000 means threads above the core size exit after 6 s idle.
	 */
	public static int DEFAULT_KEEP_ALIVE_TIME = 6000; // in ms
}
