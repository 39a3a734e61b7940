/*
 * Runs the shared DbManager round trip against the MariaDB settings resource.
 */
package au.com.dranedex.Util;

import org.junit.jupiter.api.Test;

class DbMariaDBTest {
	@Test
	void insertUpdateSelectAndExportOnMariaDB() throws Exception {
		DbRoundTrip.run("db-mariadb.properties");
	}
}
