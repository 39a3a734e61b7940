package au.com.dranedex.Util;

import org.junit.jupiter.api.Test;

class DbPostgreSQLTest {
	@Test
	void insertUpdateSelectAndExportOnPostgreSQL() throws Exception {
		DbRoundTrip.run("db-postgresql.properties");
	}
}
