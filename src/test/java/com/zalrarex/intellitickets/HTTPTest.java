/*
 * Tests the HTTP singleton's cookie handling, redirect following and error parsing. Header parsing
 * is driven through fake connections that only return Set-Cookie headers. Full calls go to a small
 * socket server on a local port, which replays canned responses in order and records each request
 * head. HTTP is shared across tests, so its token and session are reset before each one.
 */
package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HTTPTest {

    private final HTTP http = HTTP.getInstance();

    @Before
    public void forgetCookies() {
        http.token = null;
        http.session = "";
    }

    private static HttpURLConnection answering(String... setCookies) throws Exception {
        // The connection never opens a socket; only getHeaderFields matters, and it answers with
        // the given Set-Cookie values.
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public Map<String, List<String>> getHeaderFields() {
                return Collections.singletonMap("Set-Cookie", Arrays.asList(setCookies));
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    /** Answers each connection with the next response, keeping the request heads it read. */
    static int serve(List<String> requests, String... responses) throws Exception {
        // Port 0 lets the system choose a free port, which is returned to the caller.
        ServerSocket listener = new ServerSocket(0);
        // Each accepted connection consumes the next canned response, so the number of responses
        // is the number of requests the server takes.
        Thread thread = new Thread(() -> {
            try (ServerSocket s = listener) {
                for (String response : responses) {
                    try (Socket socket = s.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        StringBuilder head = new StringBuilder();
                        // Reads only the request line and headers, up to the blank line; any
                        // request body is left unread.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            head.append(line).append('\n');
                        }
                        requests.add(head.toString());
                        OutputStream out = socket.getOutputStream();
                        out.write(response.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a server still waiting for a request that never comes does not keep the test
        // process alive.
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    @Test
    public void setCookieHeadersFillTokenAndSession() throws Exception {
        // Cookie attributes such as expires and Path are ignored; csrftoken fills the token and
        // cdrsessionid the session.
        http.refreshToken(answering("csrftoken=abc123; expires=Wed, 15 Dec 2027 10:00:00 GMT; Path=/", "cdrsessionid=s1; HttpOnly; Path=/"));
        assertEquals("abc123", http.token);
        assertEquals("s1", http.session);

        // A different session cookie name still replaces the session, and the token is kept
        // because no csrftoken arrived.
        http.refreshToken(answering("PHPSESSID=php9; path=/"));
        assertEquals("abc123", http.token);
        assertEquals("php9", http.session);
        HttpURLConnection request = answering();
        http.setCookies(request);
        // Outgoing cookies put the session first, then the token.
        assertEquals("PHPSESSID=php9; csrftoken=abc123", request.getRequestProperty("Cookie"));

        // An answer with no Set-Cookie header leaves both values as they were.
        http.refreshToken(answering());
        assertEquals("php9", http.session);
    }

    @Test
    public void aRedirectIsFollowedWithTheCookiesJustReceived() throws Exception {
        List<String> requests = new ArrayList<>();
        // The first answer redirects and sets fresh cookies; the second carries the JSON body.
        int port = serve(requests,
                "HTTP/1.1 302 Found\r\nSet-Cookie: csrftoken=t1; Path=/\r\nSet-Cookie: cdrsessionid=s2; Path=/\r\n"
                        + "Location: /next/\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 11\r\nConnection: close\r\n\r\n{\"ok\":true}");

        ServerResponse response = http.generallCall(HTTP.CallType.GET, "http://127.0.0.1:" + port, "/start/", null);
        assertTrue(response.ok);
        assertTrue(response.innerJSON.getBoolean("ok"));
        // The follow-up request goes to the Location path and already carries the cookies set by
        // the redirect.
        assertTrue(requests.get(1).startsWith("GET /next/ "));
        assertTrue(requests.get(1).contains("Cookie: cdrsessionid=s2; csrftoken=t1"));
    }

    @Test
    public void aBadRequestBodyIsKeptAsErrorJSON() throws Exception {
        String body = "{\"extra\": {\"code\": \"X1\", \"error\": \"Entrada ya validada\"}}";
        int port = serve(new ArrayList<>(),
                "HTTP/1.1 400 Bad Request\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + body);

        // On 400 the JSON body is kept in errorJSON for getError, and innerJSON stays null.
        ServerResponse response = http.generallJSONCall(HTTP.CallType.POST, "http://127.0.0.1:" + port, "/punch/", new JSONObject());
        assertFalse(response.ok);
        assertEquals(400, response.status);
        assertEquals("Entrada ya validada", response.errorJSON.getJSONObject("extra").getString("error"));
        assertNull(response.innerJSON);
    }

    @Test
    public void statusAndErrorRules() throws Exception {
        ServerResponse response = new ServerResponse();
        for (int status : new int[] {200, 201, 204}) {
            response.status = status;
            response.checkStatus();
            assertTrue(response.ok);
        }
        // Only 2xx statuses count as ok; a 302 that reaches checkStatus is not ok.
        for (int status : new int[] {302, 400, 401}) {
            response.status = status;
            response.checkStatus();
            assertFalse(response.ok);
        }

        response.errorJSON = new JSONObject("{\"validator_code\": [\"Código no válido\", \"Caducado\"], \"detail\": \"Sin permiso\", \"n\": 3}");
        // getError joins array values with commas and includes plain strings, but skips numbers
        // and leaves no trailing separator.
        String error = response.getError();
        assertTrue(error.contains("Código no válido, Caducado"));
        assertTrue(error.contains("Sin permiso"));
        assertFalse(error.contains("3"));
        assertFalse(error.endsWith(", "));

        response.errorJSON = null;
        response.result = "Service Unavailable";
        // Without errorJSON, the raw result text is the error.
        assertEquals("Service Unavailable", response.getError());
    }
}
