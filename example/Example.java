// The library's example: saves a connection, runs one SQL statement through its pool and keeps it in the query history.
// Usage, after the build (see README.md):
// java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java FOLDER NAME URL USER PASSWORD DRIVER SQL [DRIVER_JAR]

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

import org.garbenex.sqlfair.ConnectionManager;
import org.garbenex.sqlfair.PersistentManager;

public class Example {
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		// The first argument names the folder where the manager keeps saved connections and the
		// query history.
		props.setProperty(PersistentManager.PROP_LOCATION, args[0]);
		PersistentManager persistentManager = new PersistentManager();
		// The calls run in the same order as the tests' start helper: init first, then the two
		// managers are linked, then saved connections are loaded and handed to the connection
		// manager.
		persistentManager.init(props);
		ConnectionManager connectionManager = new ConnectionManager();
		connectionManager.setPersistentManager(persistentManager);
		persistentManager.loadConnections(connectionManager);
		persistentManager.loadQueries();
		System.out.println("Saved connections: " + persistentManager.getDataSourceNames());

		// Arguments two to six give name, URL, user, password and driver class. args[7] is the
		// optional driver jar, and it is null when only seven arguments are given.
		persistentManager.addConnection(args[1], args[2], args[3], args[4], args[5], args.length > 7 ? args[7] : null);
		Connection connection = connectionManager.getConnection(args[1]);
		try {
			Statement statement = connection.createStatement();
			// The timing covers only execute, so printing the rows is not counted in the recorded
			// duration.
			long start = System.currentTimeMillis();
			boolean hasResult = statement.execute(args[6]);
			long end = System.currentTimeMillis();
			if (hasResult) {
				ResultSet rs = statement.getResultSet();
				ResultSetMetaData md = rs.getMetaData();
				// On the first pass header is true, so the || skips rs.next() and the column
				// labels are printed. Later passes call rs.next(), and the loop ends when it
				// returns false. Two rows print three lines.
				for (boolean header = true; header || rs.next(); header = false) {
					StringBuilder row = new StringBuilder();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.append(i > 1 ? " | " : "").append(header ? md.getColumnLabel(i) : rs.getString(i));
					}
					System.out.println(row);
				}
			} else {
				System.out.println("Update count: " + statement.getUpdateCount());
			}
			// This line runs only when execute did not throw, so failed statements never enter the
			// history.
			persistentManager.addQuery(args[6], start, end, !hasResult);
		} finally {
			// Closing a pooled connection hands it back to its pool for reuse, as the pool tests
			// expect.
			connection.close();
		}
		System.out.println("History:");
		for (PersistentManager.QueryBlock q : persistentManager.getQueries()) {
			// The duration shown is end minus start in milliseconds.
			System.out.printf("  %s (%d ms%s)%n", q.query, q.end - q.start, q.noResult ? ", no result set" : "");
		}
	}
}
