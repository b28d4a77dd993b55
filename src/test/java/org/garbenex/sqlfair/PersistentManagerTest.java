/*
 * Tests saving connections and query history to a folder. The TemporaryFolder rule gives each test
 * a fresh folder and removes it afterwards. start() repeats the startup sequence, so calling it
 * again acts as a restart that must read back what was written. The checks cover how init resolves
 * the folder and history size, and how saved connections survive a reload and deletion. They also
 * cover the history's order, its size limit and duplicate handling.
 */
package org.garbenex.sqlfair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;

import org.garbenex.sqlfair.PersistentManager.QueryBlock;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Starts a manager on the folder as a caller does, with a history of 3. */
	private PersistentManager start(ConnectionManager manager) {
		Properties props = new Properties();
		props.setProperty(PersistentManager.PROP_LOCATION, folder.getRoot().getPath());
		// A history size of 3 lets the ordering test show the oldest entry falling out.
		props.setProperty(PersistentManager.PROP_QUERY_CACHE_SIZE, "3");
		PersistentManager pm = new PersistentManager();
		pm.init(props);
		manager.setPersistentManager(pm);
		pm.loadConnections(manager);
		return pm;
	}

	private static String history(PersistentManager pm) {
		StringBuilder sb = new StringBuilder();
		for (QueryBlock q : pm.getQueries()) {
			// Each entry prints as query, then "!" when there was no result set, then @start-end,
			// for example "q3!@5-6".
			sb.append(q.query).append(q.noResult ? "!" : "").append('@').append(q.start).append('-').append(q.end)
					.append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void initFindsFolderAndHistorySize() {
		File sub = new File(folder.getRoot(), "a/b");
		Properties props = new Properties();
		props.setProperty(PersistentManager.PROP_LOCATION, sub.getPath());
		props.setProperty(PersistentManager.PROP_QUERY_CACHE_SIZE, "3");
		PersistentManager pm = new PersistentManager();
		// init is expected to create the missing nested folders a/b.
		pm.init(props);
		assertTrue(sub.isDirectory());
		assertEquals(sub.getPath(), pm.persistentFolder);
		assertEquals(3, pm.stackSize);
		System.setProperty("test.repository", folder.getRoot().getPath());
		props = new Properties();
		// PROP_LOCATION_PROP names a system property that holds the folder. A size that is not a
		// number falls back to 10.
		props.setProperty(PersistentManager.PROP_LOCATION_PROP, "test.repository");
		props.setProperty(PersistentManager.PROP_QUERY_CACHE_SIZE, "many");
		pm.init(props);
		assertEquals(folder.getRoot().getPath(), pm.persistentFolder);
		assertEquals(10, pm.stackSize);
		pm.init(new Properties());
		// With no properties, the folder defaults to the working directory.
		assertEquals(System.getProperty("user.dir"), pm.persistentFolder);
		assertThrows(IllegalArgumentException.class, () -> pm.init(null));
	}

	@Test
	public void savedConnectionComesBackAfterReload() throws SQLException {
		// addConnection before init must fail with IllegalStateException.
		assertThrows(IllegalStateException.class,
				() -> new PersistentManager().addConnection("db", "jdbc:h2:mem:saved", "sa", "", "org.h2.Driver", null));
		// The connection is saved by one manager and read back by a fresh one.
		start(new ConnectionManager()).addConnection("db", "jdbc:h2:mem:saved", "sa", "", "org.h2.Driver", null);
		ConnectionManager manager = new ConnectionManager();
		PersistentManager pm = start(manager);
		assertEquals(Collections.singleton("db"), pm.getDataSourceNames());
		try (Connection c = manager.getConnection("db")) {
			assertEquals("jdbc:h2:mem:saved", c.getMetaData().getURL());
		}
		// An unknown name gives a default record whose URL is just "jdbc:".
		assertEquals("jdbc:", pm.getConnection("unknown").db_url);
		pm.deleteConnection("db");
		assertTrue(start(new ConnectionManager()).getDataSourceNames().isEmpty());
	}

	@Test
	public void historyKeepsNewestFirstWithinItsSize() {
		PersistentManager pm = start(new ConnectionManager());
		pm.loadQueries();
		pm.addQuery("q1", 1, 2, false);
		pm.addQuery("q2", 3, 4, false);
		pm.addQuery("q3", 5, 6, true);
		// " q1 " matches q1 after trimming, so q1 moves to the front. Trace: q3 q2 q1, then q1 q3
		// q2, then adding q4 drops q2 to give q4 q1 q3.
		pm.addQuery(" q1 ", 7, 8, false);
		pm.addQuery("q4", 9, 10, false);
		assertEquals("q4@9-10 q1@7-8 q3!@5-6", history(pm));
		pm.deleteQuery("q4");
		// After deleting q4, a restarted manager shows the remaining saved history.
		PersistentManager reloaded = start(new ConnectionManager());
		assertEquals("q1@7-8 q3!@5-6", history(reloaded));
		reloaded.deleteQuery("q1");
		reloaded.deleteQuery("q3");
		reloaded = start(new ConnectionManager());
		reloaded.loadQueries();
		// With every earlier entry deleted, the new query stands alone in the history.
		reloaded.addQuery("q5", 11, 12, false);
		assertEquals("q5@11-12", history(reloaded));
	}
}
