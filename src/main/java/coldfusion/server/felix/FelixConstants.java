/*
 * Gathers shared string constants in four groups: short module identifiers, attribute words for
 * describing a module and its dependencies, command and option words, and status or result words.
 * Every field except PURGECACHE_COMMAND is a static final String set from a literal, so the
 * compiler copies its value into each class that reads it. A changed value therefore only takes
 * effect in those classes once they are recompiled. No field is computed and nothing here holds
 * changing state.
 */
package coldfusion.server.felix;

public class FelixConstants {
	
	/**
	 * Module identifiers follow. Each value is a distinct lowercase word, and several differ from
	 * their constant's name, such as "java" for LANGUAGE_BUNDLE and "pmtagent" for PERFMON_BUNDLE,
	 * so search for uses by constant rather than by word.
	 */
	public static final String SCHEDULER_BUNDLE = "scheduler";
	public static final String SESSIONSTORAGE_BUNDLE = "redissessionstorage";
	public static final String CACHING_BUNDLE = "caching";
    public static final String SPREADSHEET_BUNDLE = "spreadsheet";
    public static final String PRESENTATION_BUNDLE = "presentation";
    public static final String COREUTIL_BUNDLE = "coreutil";
    public static final String CHART_BUNDLE = "chart";
	public static final String FELIXCLASSLOADER_BUNDLE = "felixclassloader";
    public static final String SECURITY_BUNDLE = "security";
    public static final String LANGUAGE_BUNDLE = "java";
    public static final String SAML_BUNDLE = "saml";
    public static final String PDF_BUNDLE = "pdf";
    public static final String PRINT_BUNDLE = "print";
    public static final String MAIL_BUNDLE = "mail";
    public static final String AXIS_BUNDLE = "axis";
    public static final String REST_BUNDLE = "rest";
    public static final String REPORT_BUNDLE = "report";
    public final static String EXCHANGE_BUNDLE = "exchange";
    public final static String FEED_BUNDLE = "feed";
    public static final String FTP_BUNDLE = "ftp";
    public static final String DERBY_BUNDLE = "derby";  
    public static final String JADOZOOM_BUNDLE = "jadozoom";
    public static final String DEBUGGER_BUNDLE = "debugger";
    public static final String ZIP_BUNDLE = "zip";
    public static final String ORACLE_DRIVER_BUNDLE = "oracle";
    public static final String SQLSERVER_DRIVER_BUNDLE = "sqlserver";
    public static final String DB2_DRIVER_BUNDLE = "db2";
    public static final String SYBASE_DRIVER_BUNDLE = "sybase";
    public static final String INFORMIX_DRIVER_BUNDLE = "informix";
    public static final String MYSQL_DRIVER_BUNDLE = "mysql";
    public static final String POSTGRESQL_DRIVER_BUNDLE = "postgresql";
    /**
     * The value "odbc" belongs to SEQUELINK_DRIVER_BUNDLE, so the constant's name and its value do
     * not match.
     */
    public static final String SEQUELINK_DRIVER_BUNDLE = "odbc";
    public static final String DATABASECORE_BUNDLE = "databasecore";
    public static final String SEARCH_BUNDLE = "search";
    public static final String EVENT_GATEWAYS_BUNDLE = "eventgateways";
    public static final String MONGODB_BUNDLE = "cfmongodb";
    public static final String FLASH_FLEX_BUNDLE = "flashflex";
    public static final String SHAREPOINT_BUNDLE = "sharepoint";
    public static final String IMAGE_BUNDLE = "image";
    public static final String CORBA_BUNDLE = "corba";
    public static final String COM_BUNDLE = "com";
    public static final String PDFG_BUNDLE = "htmltopdf";
    public static final String DOTNET_BUNDLE = "dotnet";
    public static final String S3_BUNDLE = "awss3";
    /**
     * "awss3legacy" is a separate value from S3_BUNDLE's "awss3", so an equals comparison treats
     * them as two modules, though a startsWith("awss3") check would match both.
     */
    public static final String S3_BUNDLE_LEGACY = "awss3legacy";
    public static final String AZURE_BLOB_BUNDLE = "azureblob";
    public static final String SQS_BUNDLE = "awssqs";
    public static final String SNS_BUNDLE = "awssns";
    public static final String SERVICEBUS_BUNDLE = "azureservicebus";
    public static final String DYNAMODB_BUNDLE = "awsdynamodb";
    public static final String DOCUMENT_BUNDLE = "document";
    public static final String ORMSEARCH_BUNDLE = "ormsearch";
    public static final String ORM_BUNDLE = "orm";
    public static final String WEBSOCKET_BUNDLE = "websocket";
    public static final String AJAX_BUNDLE = "ajax";
    public static final String ADMINAPI_BUNDLE = "adminapi";
    public static final String ADMINSITRATOR_BUNDLE = "administrator";    
    public static final String PERFMON_BUNDLE = "pmtagent";
    public static final String AWS_LAMBDA_BUNDLE = "awslambda";

    
    /**
     * Attribute words for describing a module: its name, description, category, version, installed
     * state and update versions.
     */
    public static final String BUNDLE_NAME = "name";
	public static final String BUNDLE_DESCRIPTION = "description";
	public static final String BUNDLE_CATEGORY = "category";
	public static final String BUNDLE_VERSION = "version";
	public static final String BUNDLE_INSTALLED = "installed";
	public static final String BUNDLE_UPDATE_VERSIONS = "versions";
	/**
	 * BUNDLE_DEPENDENCY_TYPE is the attribute word, and the next two values name two kinds of
	 * dependency.
	 */
	public static final String BUNDLE_DEPENDENCY_TYPE = "type";
	public static final String BUNDLE_DEPENDENCY_CF_TYPE = "cfdependency";
	public static final String BUNDLE_DEPENDENCY_JAR_TYPE = "jardependency";
	/**
	 * Its value "awsserverless" differs from AWS_LAMBDA_BUNDLE's "awslambda", so the two strings
	 * are not interchangeable.
	 */
	public static final String BUNDLE_LAMBDA_SUPPORT = "awsserverless";
	//command parameters

	public static final String LIST_COMMAND  = "list";
	/**
	 * Command words, all lowercase.
	 */
	public static final String LISTALL_COMMAND  = "listall";
	public static final String INFO_COMMAND  = "info";
	public static final String IMPORT_COMMAND  = "import";
	public static final String EXPORT_COMMAND  = "export";
	public static final String INSTALL_COMMAND = "install";
	public static final String UPDATE_COMMAND = "update";
    /**
     * Has the same value, "packages", as PACKAGES below, so an equals check cannot tell the two
     * apart.
     */
    public static final String UPDATE_PACKAGES = "packages";
	public static final String UNINSTALL_COMMAND = "uninstall";
	public static final String NON_CORE_BUNDLE = "nonsystem";
	public static final String CORE_BUNDLE = "core";
    public static final String TARGET_DIR = "targetdir";
	public static final String EXTENSION = "extension";
	/**
	 * Uppercase, unlike the command words, so under equals it matches only the exact-case word
	 * "UNINSTALLED".
	 */
	public static final String UNINSTALLED_STATE = "UNINSTALLED";
	public static final String SUCCESS_MSG = "success";
    public static final String ERROR_MSG = "error";
	/**
	 * ALL_BUNDLES and ALL_BASE_BUNDLES differ only by the "-base" suffix. An equals check tells
	 * them apart, but a startsWith("all") check matches both.
	 */
	public final static String ALL_BUNDLES = "all";
	public final static String ALL_BASE_BUNDLES = "all-base";
	public final static String OVERRIDE = "override";
	public static final String SCAN = "scan";
	public static final String SCANINSTALL = "scanandinstall";
	/**
	 * A bare file name with its extension and no directory part.
	 */
	public final static String DEPENDENCIES_FILENAME = "bundlesdependency.json" ;
	
	public final static String SERVER_STATUS = "status" ;
	public final static String SERVER_RUNNING = "started" ;
    public final static String SERVER_STOPPED = "stopped";
    public final static String SUCCESSFUL_MODULES = "sucmodules";
    /**
     * Declared as Object rather than String, so it is not a compile-time constant. It is not
     * copied into callers, cannot serve as a switch case label, and is passed wherever an Object
     * is expected rather than a String.
     */
    public final static Object PURGECACHE_COMMAND = "purgecache";  
    
    public static final String SERVER_HOTFIX_UPDATELEVEL = "server_hotfix_updatelevel";
    public static final String PACKAGES = "packages";
    /**
     * DOWNGRADE and UPGRADE are uppercase, unlike most values here, so an equals comparison
     * against "downgrade" or "upgrade" fails.
     */
    public static final String DOWNGRADE = "DOWNGRADE";
    public static final String UPGRADE = "UPGRADE";

    }
