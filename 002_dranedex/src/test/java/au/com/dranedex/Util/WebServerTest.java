/*
 * Starts the singleton web server once for the class on a free port, serving a temporary site
 * folder. It then checks static serving with server-side includes, a 404 for a missing file, and a
 * 403 for a path that climbs out of the root. A second test runs a JDK HttpServer to check that
 * WebClient reports status codes other than 200 together with a body.
 */
package au.com.dranedex.Util;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The embedded web server: static files with SSI. */
class WebServerTest {
  static int port;
  static Path root;

  @BeforeAll
  static void start() throws Exception {
    Path base = Files.createTempDirectory("www");
    // The site folder is nested in base so that site2 sits beside it, giving the ../ request a
    // real file outside the root to reach.
    root = Files.createDirectories(base.resolve("site"));
    Files.writeString(root.resolve("index.html"), "<html>\n  <!-- #include pathtype=parts/menu.html -->\n</html>\n");
    Files.createDirectories(root.resolve("parts"));
    Files.writeString(root.resolve("parts/menu.html"), "<ul>menu</ul>\n");
    Files.createDirectories(base.resolve("site2"));
    Files.writeString(base.resolve("site2/secret.txt"), "secret");
    // Binding port 0 yields a free port; the socket is closed at once so the web server can bind
    // that port itself.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Properties props = new Properties();
    props.setProperty("web_server_port", Integer.toString(port));
    props.setProperty("web_server_api_key", "test-key");
    props.setProperty("web_server_root_dir", root.toString());
    WebServer ws = WebServer.getInstance();
    ws.init(WebServer.loadConfigFromProperties(props));
    ws.start();
  }

  @AfterAll
  static void stop() {
    WebServer.getInstance().stop();
  }

  @Test
  void staticFilesAreServedWithIncludesAndStayInsideTheRoot() throws Exception {
    HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
    assertEquals(200, page.getResponseCode());
    // The include comment is replaced by the content of menu.html with its indentation dropped,
    // and each line comes back ending in CRLF even though the files use LF.
    assertEquals("<html>\r\n<ul>menu</ul>\r\n</html>\r\n", new String(page.getInputStream().readAllBytes()));
    assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/missing.html").openConnection()).getResponseCode());
    // A 403 rather than a 404 shows the server refuses a path that resolves outside the root, even
    // though the target file exists.
    HttpURLConnection outside = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/../site2/secret.txt").openConnection();
    assertEquals(403, outside.getResponseCode());
  }

  @Test
  void webClientReadsAnswersOtherThanOk() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/created", t -> {
      t.sendResponseHeaders(201, 4);
      t.getResponseBody().write("made".getBytes());
      t.close();
    });
    server.createContext("/gone", t -> {
      // Length -1 makes HttpServer send no body, so WebClient is expected to fill Body with the
      // reason phrase Gone.
      t.sendResponseHeaders(410, -1);
      t.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      WebHttpResponse created = new WebClient(null, null, 5, 5).doGet(new URL(base + "/created"), null);
      assertEquals(201, created.ReturnCode);
      assertEquals("made", created.Body);
      WebHttpResponse gone = new WebClient(null, null, 5, 5).doGet(new URL(base + "/gone"), null);
      assertEquals(410, gone.ReturnCode);
      assertEquals("Gone", gone.Body);
    } finally {
      server.stop(0);
    }
  }
}
