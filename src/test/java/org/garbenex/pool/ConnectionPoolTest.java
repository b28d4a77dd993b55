/*
 * Checks ConnectionPool against an in-memory H2 database. Closing a connection returns it for
 * reuse, and statements and result sets lead back to the objects handed out. Connections beyond
 * the size, or dropped by invalidate, are really closed. Resize keeps idle connections and rejects
 * zero. JUnit builds a new instance per test, so each test starts with an empty pool.
 */
package org.garbenex.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class ConnectionPoolTest {
	/**
	 * The 1 limits the pool to one idle connection, which the past-size test depends on.
	 */
	private final ConnectionPool pool = new ConnectionPool("jdbc:h2:mem:pool", "sa", "", 1, new org.h2.Driver());

	@Test
	public void closedConnectionComesBack() throws SQLException {
		Connection c = pool.get();
		c.close();
		assertSame(c, pool.get());
	}

	@Test
	public void statementsAndResultSetsGiveTheProxies() throws SQLException {
		Connection c = pool.get();
		Statement s = c.createStatement();
		// getConnection and getStatement must return the wrappers the caller holds, not the
		// driver's own objects.
		assertSame(c, s.getConnection());
		assertSame(s, s.executeQuery("SELECT 1").getStatement());
		PreparedStatement ps = c.prepareStatement("SELECT CAST(? AS INT) + 1");
		ps.setInt(1, 41);
		ResultSet rs = ps.executeQuery();
		rs.next();
		assertEquals(42, rs.getInt(1));
		assertSame(ps, rs.getStatement());
	}

	@Test
	public void connectionsPastSizeAndInvalidatedAreClosed() throws SQLException {
		Connection c1 = pool.get(), c2 = pool.get();
		// c1 fills the single idle slot, so returning c2 finds the pool full and c2 gets closed.
		c1.close();
		c2.close();
		assertTrue(c2.isClosed());
		assertFalse(c1.isClosed());
		pool.invalidate();
		assertTrue(c1.isClosed());
		// invalidate emptied the pool, so get has to create a new connection.
		assertNotSame(c1, pool.get());
	}

	@Test
	public void resizeKeepsIdleAndRefusesZero() throws SQLException {
		Connection c = pool.get();
		c.close();
		// Growing from one to two keeps c idle instead of rebuilding the pool.
		pool.resize(2);
		assertSame(c, pool.get());
		assertThrows(IllegalArgumentException.class, () -> pool.resize(0));
	}
}
