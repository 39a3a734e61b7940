/*
 * Starts a full application against a PostgreSQL database and checks its web login. start
 * recreates a users table and a grants table, adds user admin with a SHA-256 password hash and the
 * VIEW role, then writes an XML configuration with the database, a web server on a free port and a
 * DB identity provider beside the test classes. ApplicationManager.init starts the application
 * from that file. The test logs in over HTTP, uses the returned token as a bearer token, and
 * checks that an unknown token and a wrong password are both refused.
 */
package au.com.dranedex.Util;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dranedex.Pdr.Batcher.BatcherTestSupport;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An application started from an XML configuration with a database and DB users. */
class AuthenticationTest {
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// The database URL comes from db-postgresql.properties on the classpath, so the test needs
		// a reachable PostgreSQL server.
		String url = Util.getPropertiesObject("db-postgresql.properties").getProperty("db_url");
		try (Connection conn = DriverManager.getConnection(url);
				Statement stmt = conn.createStatement()) {
			// Dropping and recreating both tables means each run starts with exactly one user and
			// one grant.
			stmt.execute("drop table if exists pdr_users");
			stmt.execute("drop table if exists pdr_user_grants");
			stmt.execute("create table pdr_users (userid varchar(40) primary key, password varchar(64))");
			stmt.execute("create table pdr_user_grants (userid varchar(40), roleid varchar(20))");
		}
		try (Connection conn = DriverManager.getConnection(url);
				PreparedStatement user = conn.prepareStatement("insert into pdr_users values (?, ?)");
				PreparedStatement grant = conn.prepareStatement("insert into pdr_user_grants values (?, ?)")) {
			user.setString(1, "admin");
			// The password is stored as a 64-character SHA-256 hex digest, which fits varchar(64).
			user.setString(2, DigestUtils.sha256Hex("s3cret"));
			user.execute();
			grant.setString(1, "admin");
			grant.setString(2, "VIEW");
			grant.execute();
		}
		port = BatcherTestSupport.freePort();
		String xml = "<Config>\n"
				+ "  <Database>\n"
				+ "    <User></User><Password></Password><PasswordEncrypted>false</PasswordEncrypted>\n"
				+ "    <Driver>org.postgresql.Driver</Driver><URL>" + url.replace("&", "&amp;") + "</URL>\n"
				+ "    <DbHandler>au.com.dranedex.Util.DbHandlerPostgreSQL</DbHandler>\n"
				+ "    <DbDateFormat>YYYY/MM/DD HH24:MI:SS</DbDateFormat><DbProps>stringtype=unspecified</DbProps>\n"
				+ "    <DbPoolMinConnections>1</DbPoolMinConnections>\n"
				+ "  </Database>\n"
				+ "  <WebServer><Port>" + port + "</Port><API_KEY>api-key</API_KEY></WebServer>\n"
				+ "  <Authentication>\n"
				+ "    <IdentityProvider>au.com.dranedex.Util.IdentityProviderDB</IdentityProvider><AdminRole>ADMIN</AdminRole>\n"
				+ "    <DbTableUsers>pdr_users</DbTableUsers><DbTableUserGrants>pdr_user_grants</DbTableUserGrants>\n"
				+ "  </Authentication>\n"
				+ "</Config>\n";
		// Written into the test-classes directory, so init can find auth-test.xml as a classpath
		// resource.
		File dir = Paths.get(AuthenticationTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toFile();
		Files.writeString(new File(dir, "auth-test.xml").toPath(), xml);
		ApplicationManager.getInstance().init("authtest", "1.0", AuthenticationTest.class, "auth-test.xml", AppConfiguration.class, null, true, true);
	}

	static HttpURLConnection request(String method, String path, String token, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setRequestMethod(method);
		// The token goes in the AUTHORIZATION header with the BEARER scheme; no header is set when
		// the token is null.
		if (token != null) conn.setRequestProperty("AUTHORIZATION", "BEARER " + token);
		if (body != null) {
			conn.setDoOutput(true);
			// Writing the body needs setDoOutput first; the request is completed and sent when the
			// caller asks for the response code.
			conn.getOutputStream().write(body.getBytes());
		}
		return conn;
	}

	@Test
	void loginGivesATokenThatOpensTheApi() throws Exception {
		// The user name is sent as "Admin" while the row holds "admin", so a 200 here shows that
		// the name is matched without regard to case.
		HttpURLConnection login = request("POST", "/api/authentication", null, "{\"Username\":\"Admin\",\"Password\":\"s3cret\"}");
		assertEquals(200, login.getResponseCode());
		String token = new String(login.getInputStream().readAllBytes());
		// The token must be upper-case hexadecimal digits only.
		assertTrue(token.matches("[0-9A-F]+"), token);
		assertEquals(200, request("GET", "/api/app/status", token, null).getResponseCode());
		// A well-formed hex token that was never issued gets 403.
		assertEquals(403, request("GET", "/api/app/status", "0123456789ABCDEF", null).getResponseCode());
		// Only "not 200" is checked, so any refusal code passes for a wrong password.
		assertNotEquals(200, request("POST", "/api/authentication", null, "{\"Username\":\"admin\",\"Password\":\"wrong\"}").getResponseCode());
	}
}
