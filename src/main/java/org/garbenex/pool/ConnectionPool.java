package org.garbenex.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Wrapper;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.garbenex.sqlfair.ConnectionManager;

/**
 * A database connection pool.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class ConnectionPool extends ObjectPool<Connection> {
	// physical JDBC connection info
	protected String url;
	protected String user;
	protected String password;
	protected Driver driver;
	protected Properties connectionProperties;

	public ConnectionPool(String url, String user, String password, int maxSize, Driver driver) {
		super(new ArrayBlockingQueue<Connection>(maxSize, false));
		this.url = url;
		this.user = user;
		this.password = password;
		this.driver = driver;
		connectionProperties = new Properties();
		connectionProperties.setProperty("user", user);
		connectionProperties.setProperty("password", password);
	}

	public boolean is(String url, String user) {
		return this.url.equals(url) && ((this.user==null&& this.user ==user)||this.user.equals(user));
	}

	public boolean matchPassword(String password) {
		return (this.password==null && this.password==password) || this.password.equals(password); 
	}

	@Override
	protected Connection validate(Connection connection) {
		try {
			if (connection.isClosed()) {
				// the physical connection was closed or an error occured
				return null;
			}
		} catch (SQLException e) {
			// object is poison, can't test it
			return null;
		}

		return connection;
	}

	@Override
	protected Connection create() {
		try {
			final Connection realConn = driver.connect(url, connectionProperties);
			return (Connection) Proxy.newProxyInstance(realConn.getClass().getClassLoader(),
					new Class<?>[] { Connection.class }, new InvocationHandler() {
						@Override
						public Object invoke(final Object proxy, final Method method, final Object[] args)
								throws Throwable {
							// if this is a request to close the connection, then return it to the pool
							if (method.getName().equals("close")) {
								put((Connection) proxy);
								// the pool will take care of actually closing it
								return null;
							}
							try {
								final Object result = method.invoke(realConn, args);
								// return real object for non-statements
								if (!(result instanceof Statement)) {
									return result;
								}
								// wrap the statement with a proxy of its own
								final Connection proxyConn = (Connection) proxy;
								Object statementProxy = Proxy.newProxyInstance(realConn.getClass().getClassLoader(),
										new Class<?>[] { method.getReturnType(), Wrapper.class }, new InvocationHandler() {
											@Override
											public Object invoke(Object proxy, final Method method, final Object[] args)
													throws Throwable {
												if (method.getName().equals("getConnection")) {
													// hide the implementation detail of some connection other than
													// the proxy being used
													return proxyConn;
												}
												try {
													Object r = method.invoke(result, args);
													// return real object for non-ResultSets
													if (!(r instanceof ResultSet)) {
														return r;
													}
													// wrap the ResultSet
													final Statement proxyStmt = (Statement) proxy;
													Object rsProxy = Proxy.newProxyInstance(
															realConn.getClass().getClassLoader(), new Class<?>[] {
																	ResultSet.class, Wrapper.class },
															new InvocationHandler() {
																@Override
																public Object invoke(Object proxy, Method method,
																		Object[] args) throws Throwable {
																	if (method.getName().equals("getStatement")) {
																		// hide the implementation detail of some
																		// Statement other than the proxy being used
																		return proxyStmt;
																	}
																	try {
																		return method.invoke(r, args);
																	} catch (InvocationTargetException e) {
																		throw e.getCause();
																	}
																}
															});
													return rsProxy;
												} catch (InvocationTargetException e) {
													throw e.getCause();
												}
											}
										});
								return statementProxy;
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						}
					});

		} catch (SQLException e) {
			ConnectionManager.debug();
			e.printStackTrace();
			throw new IllegalArgumentException("Connection parameters problem", e);
		}
	}

	@Override
	protected void discard(Connection t) {
		// the only way to destroy a connection is to close it
		try {
			t.unwrap(Connection.class).close();
		} catch (SQLException e) {
			// connection was invalid anyway
		}
	}

	@Override
	public synchronized void resize(int size) {
		if (size <= 0) {
			// we need a non-blank pool
			throw new IllegalArgumentException();
		}
		BlockingQueue<Connection> oldPool = pool;
		pool = new ArrayBlockingQueue<Connection>(size, false);
		// preserve any previously collected connections
		ArrayList<Connection> existingMembers = new ArrayList<>();
		oldPool.drainTo(existingMembers);
		for (Connection conn : existingMembers) {
			put(conn);
		}
	}
}
