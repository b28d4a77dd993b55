/*
 * Keeps named connection parameters and a most-recent-first history of executed queries, each
 * saved as a properties file (connections.properties, queries.properties) in a folder chosen by
 * init. init should run first, because the load and save methods use persistentFolder.
 * loadConnections also stores the ConnectionManager that addConnection needs and registers a pool
 * for each saved URL. The query list is loaded lazily by getQueries. Every add or delete rewrites
 * the whole matching file.
 */
package org.garbenex.sqlfair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.aldan3.util.DataConv;

/**
 * Manages connection pool and query cache.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class PersistentManager {
	/**
	 * PROP_LOCATION names the folder directly; PROP_LOCATION_PROP names a system property whose
	 * value is used when PROP_LOCATION is blank.
	 */
	public static final String PROP_LOCATION_PROP = "PersistentRepositoryLocationPropertyName", PROP_LOCATION = "PersistentRepositoryLocation";
	public static final String PROP_QUERY_CACHE_SIZE = "QueryCacheSize";
	
	/**
	 * Stays "." unless init finds a usable directory.
	 */
	protected String persistentFolder = ".";
	
	/** Query execution cache. */
	protected LinkedList<QueryBlock> queries;
	/** Connection parameters cache. */
	protected HashMap<String, ConnectionBlock> connections;
	/** Default cache size. */
	protected int stackSize = 10;
	/** The connection manager of JDBC related objects. */
	protected ConnectionManager connectionManager;

	public void init(Properties props) {
		if (props == null) {
			throw new IllegalArgumentException("Properties are null");
		}

		// identify where persistence occurs
		String repoLocation = props.getProperty(PROP_LOCATION);
		// Whitespace-only values count as missing.
		if (repoLocation == null || repoLocation.trim().length() == 0) {
			// by default, use the name of system property with user directory
			String sysProp = props.getProperty(PROP_LOCATION_PROP, "user.dir");
			// With neither property set, this reads the JVM's user.dir.
			repoLocation = System.getProperty(sysProp);
		}
		if (repoLocation != null) {
			File location = new File(repoLocation);
			if (!location.exists()) {
				location.mkdirs();
			}
			// If the path names an existing regular file, or mkdirs could not create it, the
			// folder keeps its previous value.
			if (location.isDirectory()) {
				persistentFolder = location.getPath();
			}
		}

		// query cache size
		stackSize = DataConv.toIntWithDefault(props.getProperty(PROP_QUERY_CACHE_SIZE), 10);
	}

	// #############################################################################
	// Connection queries implementation
	// #############################################################################

	public void addConnection(String name, String url, String user, String password, String driver, String classPath) {
		// Set by loadConnections, so that call must come before any addConnection.
		if (connectionManager == null) {
			throw new IllegalStateException("Connection manager didn't get initialized yet");
		}
		// A null URL skips driver loading and pool creation, but the parameters are still stored
		// and saved, with jndi set to 1.
		if (url != null) {
			// assure the JDBC driver is installed
			connectionManager.assureDriver(driver, classPath, url);
			// prepare the connection source
			connectionManager.addDataSource(name, url, user, password);
		}

		// remember the connection parameters
		connections.put(name, new ConnectionBlock(url, user, password, driver, classPath));
		saveConnections();
	}

	/**
	 * Removes only the saved parameters and rewrites the file; any pool already registered with
	 * the connection manager is not touched here.
	 */
	public void deleteConnection(String connection) {
		connections.remove(connection);
		saveConnections();
	}

	public Collection<String> getDataSourceNames() {
		if (connections != null) {
			// Returns the map's live key set, so later adds and deletes show through it.
			return connections.keySet();
		}
		return new HashSet<>();
	}

	public ConnectionBlock getConnection(String connection) {
		ConnectionBlock block = null;
		if (connections != null) {
			block = connections.get(connection);
		}
		if (block == null) {
			// make a default block for user
			block = new ConnectionBlock("jdbc:", "", "", "", "");
		}
		return block;
	}

	/**
	 * The file's "directory" property lists the keys, e.g. "a,b" loads a.url, a.schema, and so on,
	 * then b's entries.
	 */
	public synchronized void loadConnections(ConnectionManager manager) {
		this.connectionManager = manager;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(persistentFolder, "connections.properties"));
			Properties props = new Properties();
			props.load(fis);
			// Splitting an empty string gives one empty element, hence the length check below.
			String[] conns = props.getProperty("directory", "").split(",");
			connections = new HashMap<String, ConnectionBlock>(conns.length);
			for (String cKey : conns) {
				if (cKey.length() == 0) {
					// an empty directory has no keys
					continue;
				}
				ConnectionBlock cblock = ConnectionBlock.create(props, cKey);
				// The block is remembered even when no pool can be made, e.g. for an empty URL or
				// a driver that fails to load.
				if (cblock.db_url != null && cblock.db_url.length() > 0
						&& manager.assureDriver(cblock.driver, cblock.class_path, cblock.db_url)) {
					// add connection pool for it
					manager.addDataSource(cKey, cblock.db_url, cblock.schema, cblock.password);
				}
				connections.put(cKey, cblock);
			}
		} catch (FileNotFoundException e) {
			// ignore log
		} catch (IOException e) {
			// An error partway through leaves the map holding the keys read so far.
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		// A missing file leaves the map unset; after this it is never null.
		if (connections == null) {
			// create a blank replace
			connections = new HashMap<String, PersistentManager.ConnectionBlock>(1);
		}
	}

	/**
	 * The trailing comma is trimmed, so keys a and b give "a,b"; key order follows HashMap
	 * iteration.
	 */
	public synchronized void saveConnections() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(persistentFolder, "connections.properties"));
			Properties props = new Properties();
			StringBuffer dir = new StringBuffer();
			for (String cKey : connections.keySet()) {
				ConnectionBlock cb = connections.get(cKey);
				cb.addToProperties(props, cKey);
				dir.append(cKey).append(',');
			}
			if (dir.length() > 0) {
				dir.setLength(dir.length() - 1);
			}
			props.setProperty("directory", dir.toString());
			props.store(fos, "connections storage");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// #############################################################################
	// Connection blocks repository by name
	// #############################################################################

	/** Represents a connection data. */
	public static class ConnectionBlock {
		/** The connection URL (if needed), empty if the JNDI only is used. */
		public String db_url;
		/** Schema / account name if used (needed). */
		public String schema;
		/** Password (if provided). */
		public String password;
		/** Driver class to use to connect. */
		public String driver;
		/** JAR location of driver class (optional). */
		public String class_path;
		/** 1 when the JNDI is used (no connection URL given), otherwise 0. */
		public int jndi;
		/** The connection timeout (if used). */
		public int timeout;

		public ConnectionBlock(String db_url, String schema, String password, String driver, String class_path) {
			super();
			this.db_url = db_url;
			this.schema = schema;
			this.password = password;
			this.driver = driver;
			this.class_path = class_path;
			// An empty or null URL marks the block as JNDI, e.g. "" gives 1 and "jdbc:x" gives 0.
			this.jndi = (db_url != null && db_url.length() > 0) ? 0 : 1;
		}

		/**
		 * A key missing from the properties leaves the matching field null.
		 */
		public static ConnectionBlock create(Properties source, String cKey) {
			return new ConnectionBlock(source.getProperty(cKey + ".url"), source.getProperty(cKey + ".schema"),
					source.getProperty(cKey + ".password"), source.getProperty(cKey + ".driver"),
					source.getProperty(cKey + ".classpath"));
		}

		/**
		 * Driver and classpath are written only with a URL, and ".name" is written but never read
		 * back by create.
		 */
		public void addToProperties(Properties destination, String cKey) {
			destination.setProperty(cKey + ".name", cKey);
			if (db_url != null) {
				destination.setProperty(cKey + ".url", db_url);
				if (driver != null) {
					destination.setProperty(cKey + ".driver", driver);
				}
				if (class_path != null) {
					destination.setProperty(cKey + ".classpath", class_path);
				}
			}
			if (schema != null) {
				destination.setProperty(cKey + ".schema", schema);
			}
			if (password != null) {
				destination.setProperty(cKey + ".password", password);
			}
		}
	}

	// #############################################################################
	// Query history logs implementation
	// #############################################################################
	public static class QueryBlock {
		public String query;
		/** The epoch, when query started to execute. */
		public long start;
		/** The epoch, when query completed to execute. */
		public long end;
		/** The flag indicating that query was non-select request. */
		public boolean noResult;

		public QueryBlock(String query, long start, long end, boolean noResult) {
			super();
			this.query = query;
			this.start = start;
			this.end = end;
			this.noResult = noResult;
		}

		/**
		 * A missing or unparsable time loads as 0, and noResult is true only for the exact text
		 * "true".
		 */
		public static QueryBlock create(Properties source, String qKey) {
			long start = 0;
			try {
				start = Long.parseLong(source.getProperty(qKey + ".start"));
			} catch (Exception e) {
			}
			long end = 0;
			try {
				end = Long.parseLong(source.getProperty(qKey + ".end"));
			} catch (Exception e) {
			}
			return new QueryBlock(source.getProperty(qKey + ".query"), start, end, "true".equals(source.getProperty(qKey
					+ ".noresult")));
		}

		public void addToProperties(Properties destination, String qKey) {
			destination.setProperty(qKey + ".name", qKey);
			destination.setProperty(qKey + ".query", query);
			// Zero times are left out, so they load back as 0.
			if (start > 0) {
				destination.setProperty(qKey + ".start", "" + start);
			}
			if (end > 0) {
				destination.setProperty(qKey + ".end", "" + end);
			}
			if (noResult) {
				destination.setProperty(qKey + ".noresult", "true");
			}
		}
	}

	/**
	 * Requires the list to be loaded first. A repeated query moves to the front rather than
	 * appearing twice. When the list is full, the oldest entry is dropped, e.g. with stackSize 3,
	 * [c,b,a] plus d gives [d,c,b].
	 */
	public synchronized void addQuery(String query, long begin, long end, boolean noResult) {
		query = query.trim();
		for (QueryBlock qb : queries) {
			if (qb.query.equals(query)) {
				queries.remove(qb);
				break;
			}
		}
		if (queries.size() == stackSize) {
			queries.removeLast();
		}
		queries.addFirst(new QueryBlock(query, begin, end, noResult));
		saveQueries();
	}

	public synchronized void deleteQuery(String query) {
		// Scans from the oldest end and removes at most one exact match; the text is not trimmed
		// here, unlike in addQuery.
		for (Iterator<QueryBlock> toRemove = queries.descendingIterator(); toRemove.hasNext();) {
			QueryBlock qb = toRemove.next();
			if (qb.query.equals(query)) {
				toRemove.remove();
				break;
			}
		}
		saveQueries();
	}

	public void loadQueries() {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(persistentFolder, "queries.properties"));
			Properties props = new Properties();
			props.load(fis);
			String[] qs = props.getProperty("directory", "").split(",");
			// The list is created only after the file opens and loads, so a missing file falls
			// through to the empty list below.
			queries = new LinkedList<>();
			for (String qKey : qs) {
				if (qKey.length() == 0) {
					// an empty directory has no keys
					continue;
				}
				QueryBlock qblock = QueryBlock.create(props, qKey);
				// Directory order is kept, and saveQueries writes newest first, so the front stays
				// most recent.
				queries.add(qblock);
			}
		} catch (FileNotFoundException e) {
			// ignore log
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		if (queries == null) {
			// create a blank replace
			queries = new LinkedList<>();
		}
	}

	public synchronized void saveQueries() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(persistentFolder, "queries.properties"));
			Properties props = new Properties();
			int id = 0;
			StringBuffer dir = new StringBuffer();
			for (QueryBlock qb : queries) {
				// Keys are renumbered by position on each save, so query0 is always the newest
				// entry and a key does not stay with the same query.
				qb.addToProperties(props, "query" + id);
				dir.append("query" + id).append(',');
				id++;
			}
			if (dir.length() > 0) {
				dir.setLength(dir.length() - 1);
			}
			props.setProperty("directory", dir.toString());
			props.store(fos, "queries cache");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Collection<QueryBlock> getQueries() {
		if (queries == null) {
			// A second check under the lock stops two threads from both loading; the returned list
			// is the live one.
			synchronized (this) {
				if (queries == null) {
					loadQueries();
				}
			}
		}
		return queries;
	}
}
