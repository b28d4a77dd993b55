package org.garbenex.sqlfair;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.garbenex.pool.ConnectionPool;

/**
 * Connection pool manager, allows plugging in various drivers and datasources.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class ConnectionManager {
	/** Connection pools by name, available for use. */
	protected Map<String, ConnectionPool> pools = new HashMap<>(10);
	protected PersistentManager persistentManager;
	/** The set of JDBC drivers registered. */
	protected HashSet<Driver> drivers = new HashSet<>(5);

	/**
	 * Obtains a connection to the named datasource.
	 * 
	 * @param dataSource
	 * @return
	 */
	public Connection getConnection(String dataSource) {
		ConnectionPool pool = pools.get(dataSource);
		if (pool != null) {
			return pool.get();
		}
		// fail over to Naming Context in case the system JNDI was added dynamically
		SQLException e = new SQLException(String.format(
				"No data source '%s' is available, check connection parameters", dataSource));
		try {
			InitialContext ic = new InitialContext();
			DataSource ds = (DataSource) ic.lookup(dataSource);
			return ds.getConnection();
		} catch (NullPointerException e1) {
			e.setNextException(new SQLException(e1));
		} catch (SQLException e1) {
			e.setNextException(e1);
		} catch (NamingException e1) {
			e.setNextException(new SQLException(e1));
		}
		throw new IllegalArgumentException("No data source " + dataSource, e);
	}

	/**
	 * Loads a JDBC driver, from the given classpath when one is provided, and keeps it in the driver set. This allows
	 * the connection pool to use it upon request.
	 * 
	 */
	public boolean assureDriver(String driver, String classPath, String jdbcUrl) {
		if (driver != null && driver.length() > 0) {
			if (classPath != null && classPath.length() != 0) {
				URL jarLocation = null;
				try {
					URLClassLoader driverLoader = new URLClassLoader(
							new URL[] { jarLocation = new URL("file:" + classPath) },
							DriverManager.class.getClassLoader());
					Driver driverRecord = (Driver) Class.forName(driver, true, driverLoader).newInstance();
					drivers.add(driverRecord);
					log("Success for %s in %s can process %s is %b", null, driver, classPath, jdbcUrl,
							jdbcUrl == null ? false : driverRecord.acceptsURL(jdbcUrl));
					return true;
				} catch (MalformedURLException e) {
					log("", e);
				} catch (ClassNotFoundException e) {
					log("Not found in %s", e, jarLocation);
				} catch (SQLException e) {
					log("", e);
				} catch (InstantiationException e) {
					log("", e);
				} catch (IllegalAccessException e) {
					log("", e);
				}
				return false;
			} else {
				try {
					Class.forName(driver);
					log("Success for system driver %s", null, driver);
					return true;
				} catch (ClassNotFoundException e) {
					// no system driver there
					log("", e);
					return false;
				}
			}
		}
		// assume the URL is good and failover is supported
		// assume data source provider already aware of the driver, or can locate the JNDI
		return true;
	}

	/**
	 * Register a data source with connection pool.
	 * 
	 * @param name
	 *            name assigned to the datasource
	 * @param url
	 *            the URL for the connection
	 * @param user
	 *            user ID (for connection)
	 * @param password
	 *            password
	 */
	public void addDataSource(String name, String url, String user, String password) {
		if (url == null || url.length() == 0) {
			// assume JNDI exists already
			return;
		}
		ConnectionPool pool = pools.get(name);
		if (pool != null) {
			// keep the pool when its parameters are unchanged
			if (pool.is(url, user) && pool.matchPassword(password)) {
				return;
			}
			// invalidate entire pool
			pool.invalidate();
			pools.remove(name);
		}
		// find a driver able to handle the passed in URL
		Driver knownDriver = null;
		try {
			// see if the driver was loaded already
			knownDriver = DriverManager.getDriver(url);
		} catch (SQLException e) {
			// no matching driver in, attempt loading explicit
			log("No driver found in pre-loaded: %s", null, e);
		}
		if (knownDriver == null) {
			for (Driver drv : drivers) {
				// is it listed in explicit manager list
				try {
					if (drv.acceptsURL(url)) {
						knownDriver = drv;
						break;
					}
				} catch (SQLException e) {
					log("", e);
				}
			}

		}
		log("Adding driver in pool: %s", null, knownDriver);

		if (knownDriver != null) {
			pools.put(name, new ConnectionPool(url, user, password, 10, knownDriver));
		}
	}

	public final void setPersistentManager(PersistentManager persistentManager) {
		this.persistentManager = persistentManager;
	}

	/**
	 * Debug driver list.
	 * 
	 */
	public static void debug() {
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		System.err.printf("============= D E B U G =================%n");
		while (drivers.hasMoreElements()) {
			System.err.printf("Driver: %s%n", drivers.nextElement());
		}
		System.err.printf("============= E N D  D E B U G =================%n");
	}

	/** Returns the list of datasources in context. */
	public Set<String> getDataSourceNames(String context) {
		if (context == null) {
			context = "java:comp/env/jdbc";
		}
		Set<String> names = new HashSet<>();
		try {
			InitialContext ic = new InitialContext();
			NamingEnumeration<Binding> enumeration = ic.listBindings(context);
			while (enumeration.hasMore()) {
				Binding binding = enumeration.next();
				if (binding.getObject() instanceof DataSource) {
					names.add(binding.getName());
				}
			}
		} catch (NamingException e) {
			log("", e);
		}
		return names;
	}

	@SuppressWarnings("unused")
	private void contextExplore() {
		log("====== ALL  =====", null);
		try {
			InitialContext ic = new InitialContext();
			NamingEnumeration<Binding> enumeration = ic.listBindings("");
			while (enumeration.hasMore()) {
				Binding binding = enumeration.next();
				log("Element %s is %s", null, binding.getName(), binding.getObject());
			}
		} catch (NamingException e) {
			log("", e);
		}
		log("====== java:comp/env/jdbc  =====", null);
		try {
			InitialContext ic = new InitialContext();
			NamingEnumeration<Binding> enumeration = ic.listBindings("java:comp/env/jdbc");
			while (enumeration.hasMore()) {
				Binding binding = enumeration.next();
				log("Element %s is %s", null, binding.getName(), binding.getObject());
			}
		} catch (NamingException e) {
			log("", e);
		}
		log("====== dn  =====", null);
		try {
			InitialContext ic = new InitialContext();
			NamingEnumeration<Binding> enumeration = ic.listBindings("dn");
			while (enumeration.hasMore()) {
				Binding binding = enumeration.next();
				log("Element %s is %s", null, binding.getName(), binding.getObject());
			}
		} catch (NamingException e) {
			log("", e);
		}
	}

	protected void log(String message, Throwable e, Object... args) {
		System.err.printf(">>>>>SqlFair: " + message + "%n", args);
		if (e != null) {
			e.printStackTrace();
		}
	}
}
