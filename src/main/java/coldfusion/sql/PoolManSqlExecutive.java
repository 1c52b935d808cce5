package coldfusion.sql;

import coldfusion.runtime.Struct;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.j2ee.sql.pool.JDBCManager;
import coldfusion.server.j2ee.sql.pool.JDBCPool;
import coldfusion.server.j2ee.sql.pool.JDBCPoolMetaData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.sql.DataSource;

/**
 * Data source manager backed by JDBCManager pools, which can also find data sources bound in JNDI.
 */
public class PoolManSqlExecutive extends DataSourceManager {

	/**
	 * Default constructor
	 */
	public PoolManSqlExecutive() {
		super();
	}

	/**
	 * Get collection of names of registered data sources with the Data Source Manager.
	 *
	 * @return List which is a collection of names of registered data sources
	 * @exception java.lang.Exception Unable to get data sources.
	 */
	public List getNames() throws Exception {
		Enumeration enu = JDBCManager.getInstance().getAllPoolnames();
		List ls = new ArrayList();
		while (enu.hasMoreElements())
			ls.add(enu.nextElement());
		return ls;
	}

	/**
	 * Filled on first use by addToMap. If javax.sql.DataSource cannot be loaded, lookupClass
	 * throws NoClassDefFoundError.
	 */
	static Class dataSourceClass;

	/**
	 * Add J2EE datasources to a Map
	 * @param dsList Map of J2EE datasource 
	 * @param cls J2EE datasource class
	 * @param name name of the data source
	 * @param dir jndi directory
	 */
	private void addToMap(Map dsList, Class cls, String name, String dir) {

		// Only objects assignable to javax.sql.DataSource are kept. Entries are keyed by name, so
		// a later directory with the same name replaces an earlier entry.
		if ((dataSourceClass == null ? dataSourceClass = lookupClass("javax.sql.DataSource") : dataSourceClass)
			.isAssignableFrom(cls)) {
			Map m = new HashMap();
			m.put("ISJ2EE", Boolean.TRUE);
			m.put("name", name);
			m.put("jndiDir", dir);
			dsList.put(name, m);
		}
	}

	/**
	 * Traverse contexts and process the enumeration
	 * @param ctx java.naming.Context Context
	 * @param dsList Map of J2EE datasources
	 * @param directory jndi directory
	 */
	private void processEnum(Context ctx, Map dsList, String directory) throws Exception {
		Enumeration entries;
		// ibm websphere only
		try {
			// If this class is present, the binding-based listing runs and then returns, so the
			// list-based path below never runs.
			Class.forName("com.ibm.ws.bootstrap.WSLauncher");
			// ibm websphere :
			entries = ctx.listBindings(directory);
			while (entries.hasMoreElements()) {
				Binding bind = (Binding) entries.nextElement();
				if (bind != null) {
					// A binding whose object cannot be fetched is skipped, so the rest of the
					// listing still runs.
					try {
						Object obj = bind.getObject();
						if (obj != null) {
							Class cls = obj.getClass();
							addToMap(dsList, cls, bind.getName(), directory);
						}
					}
					catch (Exception e) {
						// do nothing, dont throw error
					}
				}
			}
			return;
		}
		catch (ClassNotFoundException e) {
			// continue for all others
		}

		// Each name is looked up as directory + "/" + name, e.g. "jdbc" and "orders" give
		// "jdbc/orders". For the root "" this gives "/orders".
		try {
			// other than websphere :
			entries = ctx.list(directory);
			while (entries.hasMoreElements()) {
				NameClassPair np = (NameClassPair) entries.nextElement();
				String name = np.getName();
				Object bound;
				try {
					bound = ctx.lookup(directory + "/" + name);
				}
				catch (Exception e) {
					if (directory.equals(""))
						throw e;
					continue;
				}
				// Objects of this class are never added, even when they are data sources.
				if (!bound.getClass().getName().equals("com.sun.enterprise.resource.SystemJdbcDataSource")) {
					addToMap(dsList, bound.getClass(), name, directory);
				}
			}
		}
		catch (Throwable err) {
			// last chance - look up names directly in the root context :
			if (directory.equals("")) {
				// Runs only for the root directory after the path above threw. Names are looked up
				// bare, without the leading "/".
				try {
					entries = ctx.list(directory);
					while (entries.hasMoreElements()) {
						NameClassPair np = (NameClassPair) entries.nextElement();
						String name = np.getName();
						Object bound = ctx.lookup(name);
						if (!bound.getClass().getName().equals("com.sun.enterprise.resource.SystemJdbcDataSource")) {
							addToMap(dsList, bound.getClass(), name, directory);
						}
					}
				}
				catch (Throwable e) {
				}
			}
		}

	}

	/**
	 * Get collection of J2EE data source objects that are registered with this J2EE server.
	 *
	 * @return Map which is a collection of J2EE data source objects.
	 * @exception java.lang.Exception Unable to get JNDI data sources.
	 */
	public Map getJ2eeDataSources() throws Exception {
		Map dsList = new Struct();

		Context ctx = null;
		String dir = null;
		try {
			ctx = new InitialContext();
			// Each directory is scanned on its own and its failures are ignored. Later scans
			// overwrite same-named entries, so "java:comp/env/jdbc" wins over "jdbc", "" and "/".
			try {
				dir = "/";
				this.processEnum(ctx, dsList, dir);
			}
			catch (Exception e) {
			}

			try {
				dir = "";
				this.processEnum(ctx, dsList, dir);
			}
			catch (Exception e) {
			}

			try {
				dir = "jdbc";
				this.processEnum(ctx, dsList, dir);
			}
			catch (Exception e) {
			}

			try {
				dir = "java:comp/env/jdbc";
				this.processEnum(ctx, dsList, dir);
			}
			catch (Exception e) {
			}

			return dsList;
		}
		finally {
			close(ctx);
		}
	}

	/**
	 * Get JDBCPoolMetaData for given data source.
	 *
	 * @param dsn a String that contains name of the data source
	 * @return JDBCPoolMetaData for given data source
	 */
	private JDBCPoolMetaData getJDBCPoolMetaData(String dsn) {
		try {
			// Returns null both for an unknown pool and when getPool throws SQLException.
			JDBCPool pool = JDBCManager.getInstance().getPool(dsn);
			if (pool != null)
				return pool.getJDBCPoolMetaData();
			else
				return null;
		}
		catch (SQLException ex) {
			return null;
		}
		
	}

	/**
	 * Get password
	 *
	 * @param dsn a String that contains name of the data source
	 * @return String which is JDBC password
	 */
	public String getJdbcPassword(String dsn) {
		JDBCPoolMetaData pool = getJDBCPoolMetaData(dsn);
		if (pool != null)
			return pool.getPassword();
		else
			return null;
	}

	/**
	 * Checks whether data source resides with the Data Source Manager.
	 *
	 * @param dsn a String that contains name of the data source
	 * @return true if data source exists with the manager, else false
	 */
	public boolean exists(String dsn) {
		// Existence is decided only by whether this call throws SQLException. The data source it
		// returns is discarded.
		try {
			JDBCManager.getInstance().getPool(dsn).getDataSource();
		}
		catch (SQLException e) {
			return false;
		}
		return true;
	}

	/**
	 * Get name of the JDBC class.
	 *
	 * @param dsn a String that contains name of the data source
	 * @return String that contains name of the JDBC class
	 */
	public String getJdbcClass(String dsn) {
		JDBCPoolMetaData pool = getJDBCPoolMetaData(dsn);
		if (pool != null)
			return pool.getDriver();
		else
			return null;
	}

	/**
	 * Get JDBC URL.
	 * @param dsn a String that contains name of the data source
	 * @return String which is JDBC URL
	 */
	public String getJdbcUrl(String dsn) {
		JDBCPoolMetaData pool = getJDBCPoolMetaData(dsn);
		if (pool != null)
			return pool.getURL();
		else
			return null;
	}

	/**
	 * Get timeout establishing a connection
	 *
	 * @param dsn a String that contains name of the data source
	 * @return the connection timeout of the pool, or -1 if there is no such pool
	 */
	public int getTimeout(String dsn) {
		JDBCPoolMetaData pool = getJDBCPoolMetaData(dsn);
		if (pool != null)
			return pool.getConnectionTimeout();
		else
			return -1;
	}

	/**
	 * Get skimmer frequency.
	 *
	 * @param dsn a String that contains name of the data source
	 * @return int the frequency between runs of the skimmer, or -1 if there is no such pool
	 */
	public int getInterval(String dsn) {
		JDBCPoolMetaData pool = getJDBCPoolMetaData(dsn);
		if (pool != null)
			return pool.getSkimmerFrequency();
		else
			return -1;
	}

	/**
	 * Get JDBC user name.
	 *
	 * @param dsn a String that contains name of the data source
	 * @return String which is JDBC user name
	 */
	public String getJdbcUsername(String dsn) {
		JDBCPoolMetaData pool = getJDBCPoolMetaData(dsn);
		if (pool != null)
			return pool.getUserName();
		else
			return null;
	}

	/**
	 * Get description.
	 *
	 * @param dsn a String that contains name of the data source
	 * @return String which is a description
	 */
	public String getDescription(String dsn) {
		JDBCPoolMetaData pool = getJDBCPoolMetaData(dsn);
		if (pool != null)
			return pool.getDescription();
		else
			return null;
	}

	/**
	 * Checks whether a datasource is pooled.
	 *
	 * @param dsn a String that contains name of the data source
	 * @return true if data source is pooled, else false.
	 */
	public boolean isPooled(String dsn) {
		JDBCPoolMetaData pool = getJDBCPoolMetaData(dsn);
		if (pool != null)
			return !pool.isDisablePooling();
		else
			return false;
	}

	/**
	 * Create new registered data source
	 *
	 * @param dsn a String that contains name of the data source
	 * @param className String which is JDBC class name
	 * @param description String which is a description
	 * @param username String which is JDBC username
	 * @param password String which is JDBC password
	 * @param url String which is JDBC URL
	 * @param pooling true - for pooling, whereas false - no pooling
	 * @param timeout timeout establishing a connection.
	 * @param interval skimmer frequency.
	 * @param extraData a Map for extra data
	 */
	public void setDatasource(
		String dsn,
		String className,
		String description,
		String username,
		String password,
		String url,
		boolean pooling,
		int timeout,
		int interval,
		Map extraData) {
		// Stays 0 unless extraData supplies "logintimeout", and is always passed to
		// setLoginTimeout.
		int lto = 0;
		JDBCPoolMetaData md = new JDBCPoolMetaData();
		md.setDriver(className);

		// For example, dsn "orders" gives "coldfusion/datasource/orders".
		md.setJNDIName("coldfusion/datasource/" + dsn);
		md.setName(dsn);
		md.setEncrypted(true);
		md.setPassword(password);
		md.setURL(url);
		md.setUserName(username);
		md.setSkimmerFrequency(interval);
		md.setDescription(description);
		if (extraData != null) {
			// "maxconnections" must be a String and is parsed with parseInt, so non-numeric text
			// throws NumberFormatException. "logintimeout" must be a Number.
			String maxConnections = (String) extraData.get("maxconnections");
			if (maxConnections != null) {
				int i = Integer.parseInt(maxConnections);
				md.setMaximumSize(i);
			}
			Number lTimeOut = (Number) extraData.get("logintimeout");
			if (lTimeOut != null) {
				lto = lTimeOut.intValue();
			}
		}
		md.setNativeResults(true);
		md.setInitialConnections(0);
		md.setPoolStatements(false);
		md.setMaximumSoft(false);
		md.setDisablePooling(!pooling);
		// The one timeout value sets the connection, transaction and user timeouts alike.
		md.setConnectionTimeout(timeout);
		md.setTransactionTimeout(timeout);
		md.setUserTimeout(timeout);
		md.setSkimmerFrequency(interval);
		if (pooling)
			md.setRemoveOnExceptions(true);
		else
			md.setRemoveOnExceptions(false);

		// A pool with the same name is removed first, so createPool always starts from this
		// metadata.
		if (exists(dsn))
			removeDatasource(dsn);
		JDBCPool pool = JDBCManager.getInstance().createPool(md);
		try {
			// If this fails, the pool already exists and the error is rethrown wrapped in
			// ServiceRuntimeException.
			pool.getDataSource().setLoginTimeout(lto);
		}
		catch (Exception e) {
			throw new ServiceRuntimeException(e);
		}

	}

	/**
	 * Remove existing registered data source
	 *
	 * @param dsn a String that contains name of the data source
	 */
	public void removeDatasource(String dsn) {
		JDBCManager.getInstance().removePool(dsn);

	}

	/**
	 * Get hold of J2EE/JNDI data source or PoolMan-registered datasource.
	 *
	 * @param dsn a String that contains name of the data source
	 * @return DataSource for the given JDBC pool
	 */
	public DataSource getDataSource(String dsn) {
		DataSource ds = null;
		Context ctx = null;

		try {
			try {
				// Lookup order is the pool first, then a direct JNDI lookup, then a full directory
				// scan.
				ds = JDBCManager.getInstance().getPool(dsn).getDataSource();
				// was a PoolMan-specific data source
				return ds;
			}
			catch (Exception e) {
				// FALL THROUGH
			}

			try {
				// check to see if was a datasource
				ctx = new InitialContext();
				// try - direct lookup
				ds = (DataSource) ctx.lookup(dsn);
				return ds;
			}
			catch (Throwable t) {
				// FALL THROUGH
			}

			// check to see if was a datasource via a more expensive exploration method
			Map ds_list = getJ2eeDataSources();
			// Returns null when no scanned directory holds this name.
			Map mp = (Map) ds_list.get(dsn);
			if (mp == null) {
				return null;
			}
			try {
				String jndiName = "";
				String jndiDir = (String) mp.get("jndiDir");
				// An empty jndiDir means the root, e.g. dir "jdbc" and dsn "orders" give
				// "jdbc/orders".
				if (jndiDir.length() == 0) {
					// no physical name would follow lookup name
					jndiName = dsn;
				}
				else {
					jndiName = jndiDir + "/" + dsn;
				}
				// the context opened for the direct lookup is reused here
				ds = (DataSource) ctx.lookup(jndiName);
				return ds;
			}
			catch (Exception e) {
				return null;
			}
		}
		catch (Exception e) {
			// Errors from getJ2eeDataSources reach here and are wrapped.
			throw new ServiceRuntimeException(e);
		}
		finally {
			// Runs on every return path, and close ignores failures.
			close(ctx);
		}
	}

	/**
	 * Initial method
	 *
	 * @param m Map for data source
	 */
	public void init(Map m, TwoFishCryptor cryptor) {
		String name = (String) m.get("name");
		String cls = (String) m.get("class");
		String desc = (String) m.get("description");
		String uname = (String) m.get("username");
		String pwd = (String) m.get("password");
		String url = (String) m.get("url");
		// "pooling", "timeout" and "interval" must be present. A missing one throws
		// NullPointerException.
		boolean pooling = ((Boolean) m.get("pooling")).booleanValue();
		int tout = ((Number) m.get("timeout")).intValue();
		int ival = ((Number) m.get("interval")).intValue();
		Map urlmap = (Map) m.get("urlmap");

		// The stored password is decrypted before use, and "urlmap" is passed on as extraData.
		setDatasource(name, cls, desc, uname, cryptor.decrypt(pwd), url, pooling, tout, ival, urlmap);
	}

	/**
	 * Close context
	 *
	 * @param ctx context of the data source
	 */
	private static void close(Context ctx) {
		// Close failures are swallowed so they cannot replace the result of the caller's finally
		// block.
		if (ctx != null) {
			try {
				ctx.close();
			}
			catch (Throwable t) {
				// Intentionally left blank
			}
		}
	}

	static Class lookupClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error, so callers need not declare it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
