/*
 * Exercises ConnectionManager in several ways. It locates JDBC drivers from the classpath or a
 * jar, and keeps, replaces or skips a named data source's pool when that source is re-added. Names
 * without a pool fall back to a JNDI lookup, and the DataSource bindings are listed. A static
 * setup builds a java:comp/env/jdbc context with the org.apache.naming factory, shared by all
 * tests. Some tests read the package-visible pools map directly.
 */
package org.garbenex.sqlfair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.garbenex.pool.ConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionManagerTest {
	private final ConnectionManager manager = new ConnectionManager();

	/** The container's naming, with one DataSource and one other binding in java:comp/env/jdbc. */
	@BeforeClass
	public static void naming() throws NamingException {
		// As system properties, these make every InitialContext in the JVM use this factory,
		// including any created inside ConnectionManager.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		InitialContext ic = new InitialContext();
		// Each level is created in turn so the binds below have parent contexts to go into.
		ic.createSubcontext("java:");
		ic.createSubcontext("java:comp");
		ic.createSubcontext("java:comp/env");
		ic.createSubcontext("java:comp/env/jdbc");
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:jndi");
		ic.bind("java:comp/env/jdbc/x", ds);
		// A binding that is not a DataSource, which the listing test expects to be left out.
		ic.bind("java:comp/env/jdbc/text", "not a data source");
	}

	@Test
	public void assureDriverFromClasspath() {
		// An empty jar path means the classpath is searched. A blank class name is also expected
		// to give true.
		assertTrue(manager.assureDriver("org.h2.Driver", "", null));
		assertFalse(manager.assureDriver("org.nowhere.Driver", "", null));
		assertTrue(manager.assureDriver("", null, null));
	}

	@Test
	public void driverFromJarServesDataSource() throws Exception {
		// This is the file path of the jar or folder holding H2's Driver class, found through its
		// code source.
		String jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertFalse(manager.assureDriver("org.nowhere.Driver", jar, null));
		// Unloading H2's registered driver forces the connection to come from the copy loaded out
		// of the jar. The finally block restores it for the other tests.
		org.h2.Driver.unload();
		try {
			assertTrue(manager.assureDriver("org.h2.Driver", jar, "jdbc:h2:mem:jar"));
			manager.addDataSource("jar", "jdbc:h2:mem:jar", "sa", "");
			Connection c = manager.getConnection("jar");
			// A different class loader behind the unwrapped connection shows that it came from the
			// separately loaded jar.
			assertNotSame(org.h2.Driver.class.getClassLoader(), c.unwrap(Connection.class).getClass().getClassLoader());
		} finally {
			org.h2.Driver.load();
		}
	}

	@Test
	public void dataSourceKeepsOrRenewsItsPool() throws SQLException {
		manager.addDataSource("ds", "jdbc:h2:mem:ds", "sa", "");
		Connection c = manager.getConnection("ds");
		c.close();
		// Re-adding with identical parameters keeps the pool, so the same idle connection comes
		// back.
		manager.addDataSource("ds", "jdbc:h2:mem:ds", "sa", "");
		assertSame(c, manager.getConnection("ds"));
		c.close();
		ConnectionPool old = manager.pools.get("ds");
		// A changed password replaces the pool and closes the old idle connection.
		manager.addDataSource("ds", "jdbc:h2:mem:ds", "sa", "other");
		assertTrue(c.isClosed());
		assertNotSame(old, manager.pools.get("ds"));
		assertFalse(manager.getConnection("ds").isClosed());
		// An unrecognised URL is only rejected when a connection is requested, as
		// IllegalArgumentException.
		manager.addDataSource("ds", "jdbc:nowhere:ds", "sa", "");
		assertThrows(IllegalArgumentException.class, () -> manager.getConnection("ds"));
		// An empty URL leaves the name without a pool.
		manager.addDataSource("none", "", "sa", "");
		assertNull(manager.pools.get("none"));
	}

	@Test
	public void unpooledNameIsLookedUpInJndi() throws SQLException {
		// "java:comp/env/jdbc/x" has no pool, so it is looked up in JNDI and served by the H2
		// DataSource bound in setup.
		try (Connection c = manager.getConnection("java:comp/env/jdbc/x")) {
			assertEquals("jdbc:h2:mem:jndi", c.getMetaData().getURL());
		}
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> manager.getConnection("nowhere"));
		// The SQLException carries the user message, and its next exception wraps the
		// NamingException from the failed lookup.
		SQLException cause = (SQLException) e.getCause();
		assertEquals("No data source 'nowhere' is available, check connection parameters", cause.getMessage());
		assertTrue(cause.getNextException().getCause() instanceof NamingException);
	}

	@Test
	public void listsDataSourcesOfContext() {
		// With null, only "x" is expected: the plain string binding is not a DataSource.
		assertEquals(Collections.singleton("x"), manager.getDataSourceNames(null));
	}
}
