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

		Connection conn = DbManager.getDbConnection();
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("show statement_timeout")) {
			assertTrue(rs.next());
			assertEquals("12345ms", rs.getString(1), "the pool's connection keeps db_conn_init_sql");
		} finally {
			DbManager.freeDbConnection(conn);
		}
	}
}
