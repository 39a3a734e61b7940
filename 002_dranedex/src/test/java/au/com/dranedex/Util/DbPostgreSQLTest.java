/*
 * Runs the shared DbManager round trip on PostgreSQL, then checks PostgreSQL-specific pieces: the
 * init SQL on pooled connections, the SQL that rounds a timestamp up to a slot of minutes, and how
 * the pool handles a connection returned after its cache was cleared.
 */
package au.com.dranedex.Util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DbPostgreSQLTest {
	@Test
	void insertUpdateSelectAndExportOnPostgreSQL() throws Exception {
		DbRoundTrip.run("db-postgresql.properties");

		// The pool that run built is still open, so this borrows from it; the resource is expected
		// to set statement_timeout to 12345 ms through its init SQL.
		Connection conn = DbManager.getDbConnection();
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("show statement_timeout")) {
			assertTrue(rs.next());
			assertEquals("12345ms", rs.getString(1), "the pool's connection keeps db_conn_init_sql");
		} finally {
			DbManager.freeDbConnection(conn);
		}
	}

	@Test
	void datesRoundUpToTheirSlot() throws Exception {
		DbHandler db = new DbHandlerPostgreSQL(DbManager.loadConfigFromProperties(Util.getPropertiesObject("db-postgresql.properties")), "t", "1");
		try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select " + db.getSqlDateRoundUp("timestamp '2024-05-06 10:07:00'", 15) + ", "
						+ db.getSqlDateRoundUp("timestamp '2024-05-06 10:15:00'", 15) + ", " + db.getSqlDateRoundUp("timestamp '2024-05-06 10:07:00'", 120))) {
			assertTrue(rs.next());
			// 10:07 rounds up to 10:15 in 15-minute slots, 10:15 already sits on a slot boundary
			// and stays, and with 120-minute slots 10:07 goes to 12:00.
			assertEquals("2024-05-06 10:15:00", rs.getString(1));
			assertEquals("2024-05-06 10:15:00", rs.getString(2));
			assertEquals("2024-05-06 12:00:00", rs.getString(3));
		}
	}

	@Test
	void connectionBorrowedBeforeThePoolIsRebuiltIsClosedOnReturn() throws Exception {
		DbConnectionPool pool = new DbConnectionPool(DbManager.loadConfigFromProperties(Util.getPropertiesObject("db-postgresql.properties")), "t", "1");
		Connection conn = pool.getConnection();
		// The cache is cleared while conn is still out, so on return the pool must close it rather
		// than keep it.
		pool.clearCache();
		pool.returnConnection(conn);
		assertTrue(conn.isClosed());
		pool.closePool();
	}
}
