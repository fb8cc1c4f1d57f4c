/*
 * Starts one local HTTP server per class on a free loopback port, answering each path with a fixed
 * status and body. The tests check what RestClient.connect returns in each case: a refused
 * connection, an error status with and without a body, a success whose body is not JSON, and a
 * JSON success. The helper get builds the URL from the port the server actually bound.
 */
package hu.sydator.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** What RestClient hands the services: the failure cases they test for, and the parsed success. */
@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

    /**
     * The anonymous subclass keeps the generic type Map<String, String>, which Gson needs in order
     * to parse into that type.
     */
    private static final TypeToken<Map<String, String>> MAP = new TypeToken<Map<String, String>>() {
    };

    private static HttpServer server;

    /** Path -> status and body; an empty body is sent as no body at all. */
    private static final Map<String, Object[]> ANSWERS = Map.of(
            "/json", new Object[] {200, "{\"client\":\"json\"}"},
            "/html", new Object[] {200, "<html>maintenance</html>"},
            "/missing", new Object[] {404, "no such program"},
            "/failed", new Object[] {500, ""});

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port; get reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the four paths in ANSWERS may be requested, since any other path leaves answer
            // null.
            Object[] answer = ANSWERS.get(exchange.getRequestURI().getPath());
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server to send no body, which gives the 500 case its empty
            // response; writing the empty array afterwards adds nothing.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static Response get(String path) {
        return new RestClient(url(server.getAddress().getPort()) + path).connect();
    }

    private static String url(int port) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
    }

    @Test
    public void aRefusedConnectionGivesAnEmptyResponse() throws IOException {
        int closedPort;
        // Binding a socket and closing it at once yields a loopback port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Response response = new RestClient(url(closedPort) + "/x").connect();

        // Code 0 marks that no HTTP status was received at all.
        assertEquals(0, response.getCode());
        assertFalse(response.isSuccess());
        assertNull(response.getText());
        assertNull(response.getGsonParsedText(MAP));
    }

    @Test
    public void aStatusOutside2xxIsNoSuccessAndKeepsTheErrorBody() {
        Response notFound = get("/missing");
        assertEquals(404, notFound.getCode());
        assertFalse(notFound.isSuccess());
        // An error status with a body keeps that body as text.
        assertEquals("no such program", notFound.getText());

        Response failed = get("/failed");
        assertEquals(500, failed.getCode());
        // Without a body, both the text and the parsed value are null.
        assertNull(failed.getText());
        assertNull(failed.getGsonParsedText(MAP));
    }

    @Test
    public void aBodyThatIsNoJsonParsesToNull() {
        Response html = get("/html");
        assertTrue(html.isSuccess());
        // HTML under a 2xx status counts as success yet parses to null, so a caller has to check
        // the parsed value and not only isSuccess.
        assertNull(html.getGsonParsedText(MAP));

        assertEquals("json", get("/json").getGsonParsedText(MAP).get("client"));
    }
}
