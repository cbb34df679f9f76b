/*
 * Stand-in for the application's RMI server with the REST service in front of
 * it, which is not part of this library. It keeps everything in memory.
 */
package norvora.rest.stub;

import static java.net.HttpURLConnection.HTTP_BAD_METHOD;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

/**
 * Serves the REST service from memory over http and https on localhost. Any
 * path is a collection; a path whose last segment is a number is an id in
 * it. On https every request needs the LtpaToken2 cookie of a form login to
 * j_security_check, checked against the user and password that it was
 * started with. The https key store is the JVM's default one
 * (javax.net.ssl.keyStore).
 */
public final class RMIServerStandIn {

  /** System property that names the http port. */
  private static final String HTTP_PORT_PROP = "stub.http.port";

  /** System property that names the https port. */
  private static final String HTTPS_PORT_PROP = "stub.https.port";

  /** System property that names the login user. */
  private static final String USERNAME_PROP = "stub.username";

  /** System property that names the login password. */
  private static final String PASSWORD_PROP = "stub.password";

  /** The http port when the system property is not set. */
  private static final int DEFAULT_HTTP_PORT = 9080;

  /** The https port when the system property is not set. */
  private static final int DEFAULT_HTTPS_PORT = 9443;

  /** Path ending of the form login. */
  private static final String SECURITY_PATH = "/j_security_check";

  /** Name of the login cookie. */
  private static final String TOKEN = "LtpaToken2";

  /** Name of the session cookie, set before the login cookie. */
  private static final String SESSION = "JSESSIONID";

  /** Header that carries the name of a posted file. */
  private static final String FILE_NAME_HEADER = "Filename";

  /** Content-Type header field name. */
  private static final String CONTENT_TYPE_HEADER = "Content-Type";

  /** The content type of JSON. */
  private static final String CONTENT_TYPE = "application/json";

  /** The content type of the login pages. */
  private static final String CONTENT_TYPE_HTML = "text/html";

  /** An id: the last path segment, all digits. */
  private static final String ID_PATTERN = ".*/\\d+";

  /** Reads and writes JSON. */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** What was kept, by path of collection and id. */
  private static final Map<String, Resource> STORE = new ConcurrentHashMap<>();

  /** The source of new ids. */
  private static final AtomicLong IDS = new AtomicLong();

  /** The login tokens that were issued. */
  private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

  /**
   * A kept resource: JSON, or the bytes of a file with their content type.
   */
  private record Resource(JsonNode json, byte[] bytes, String contentType) {
  }

  /**
   * Private constructor.
   */
  private RMIServerStandIn() {

    // enforce noninstantiability here.
  }

  /**
   * Serves the REST service and blocks until the JVM ends.
   *
   * @param args
   *          Unused
   * @throws Exception
   *           Thrown if a port cannot be opened.
   */
  public static void main(String[] args) throws Exception {

    InetAddress localhost = InetAddress.getLoopbackAddress();
    HttpServer http = HttpServer.create(new InetSocketAddress(localhost,
        Integer.getInteger(HTTP_PORT_PROP, DEFAULT_HTTP_PORT)), 0);
    http.createContext("/", exchange -> handle(exchange, false));
    http.start();

    HttpsServer https = HttpsServer.create(new InetSocketAddress(localhost,
        Integer.getInteger(HTTPS_PORT_PROP, DEFAULT_HTTPS_PORT)), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    https.createContext("/", exchange -> handle(exchange, true));
    https.start();

    Thread.currentThread().join();
  }

  /**
   * Answers one request.
   *
   * @param exchange
   *          The request and its response.
   * @param secure
   *          Whether it came over https, where it needs a login.
   * @throws IOException
   *           Thrown if the exchange fails.
   */
  private static void handle(HttpExchange exchange, boolean secure)
      throws IOException {

    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      byte[] body = exchange.getRequestBody().readAllBytes();
      String method = exchange.getRequestMethod();
      if (secure && path.endsWith(SECURITY_PATH)) {
        login(exchange, new String(body, StandardCharsets.UTF_8));
      } else if (secure && !loggedIn(exchange)) {
        error(exchange, HTTP_UNAUTHORIZED, "Not logged in");
      } else if ("POST".equals(method)) {
        post(exchange, path, body);
      } else if ("GET".equals(method)) {
        get(exchange, path);
      } else if ("PUT".equals(method)) {
        put(exchange, path, body);
      } else if ("DELETE".equals(method)) {
        if (STORE.remove(path) == null) {
          error(exchange, HTTP_NOT_FOUND, "Not found: " + path);
        } else {
          exchange.sendResponseHeaders(HTTP_NO_CONTENT, -1);
        }
      } else {
        error(exchange, HTTP_BAD_METHOD, "Method not allowed: " + method);
      }
    }
  }

  /**
   * Form login: sets a session cookie and a new LtpaToken2 cookie when the
   * user and password match, else answers with a login failed page and no
   * cookie.
   */
  private static void login(HttpExchange exchange, String form)
      throws IOException {

    Map<String, String> fields = parameters(form);
    String page = "<html><body>Login failed</body></html>";
    if (String.valueOf(fields.get("j_username")).equals(System.getProperty(USERNAME_PROP))
        && String.valueOf(fields.get("j_password")).equals(System.getProperty(PASSWORD_PROP))) {
      String token = UUID.randomUUID().toString();
      TOKENS.add(token);
      exchange.getResponseHeaders().add("Set-Cookie",
          SESSION + "=" + UUID.randomUUID() + "; Path=/");
      exchange.getResponseHeaders().add("Set-Cookie", TOKEN + "=" + token + "; Path=/");
      page = "<html><body>Logged in</body></html>";
    }
    send(exchange, HTTP_OK, CONTENT_TYPE_HTML, page.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Whether the request carries an LtpaToken2 cookie that was issued.
   */
  private static boolean loggedIn(HttpExchange exchange) {

    List<String> cookies = exchange.getRequestHeaders().get("Cookie");
    if (cookies != null) {
      for (String header : cookies) {
        for (String cookie : header.split(";")) {
          String[] pair = cookie.trim().split("=", 2);
          if (pair.length == 2 && TOKEN.equals(pair[0]) && TOKENS.contains(pair[1])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Keeps a JSON body, or a file when the Filename header is set, under a new
   * id in the collection.
   */
  private static void post(HttpExchange exchange, String path, byte[] body)
      throws IOException {

    Resource resource;
    if (exchange.getRequestHeaders().containsKey(FILE_NAME_HEADER)) {
      resource = new Resource(null, body,
          exchange.getRequestHeaders().getFirst(CONTENT_TYPE_HEADER));
    } else {
      resource = parse(exchange, body);
      if (resource == null) {
        return;
      }
    }
    long id = IDS.incrementAndGet();
    STORE.put(path + "/" + id, resource);
    String scheme = exchange instanceof HttpsExchange ? "https" : "http";
    exchange.getResponseHeaders().add("Location", scheme + "://"
        + exchange.getRequestHeaders().getFirst("Host") + path + "/" + id);
    exchange.sendResponseHeaders(HTTP_CREATED, -1);
  }

  /**
   * Answers with a kept resource, or with the JSON objects of a collection
   * whose fields equal every query parameter.
   */
  private static void get(HttpExchange exchange, String path)
      throws IOException {

    Resource resource = STORE.get(path);
    if (resource != null && resource.json() == null) {
      send(exchange, HTTP_OK, resource.contentType(), resource.bytes());
    } else if (resource != null) {
      sendJson(exchange, HTTP_OK, resource.json());
    } else if (path.matches(ID_PATTERN)) {
      error(exchange, HTTP_NOT_FOUND, "Not found: " + path);
    } else {
      Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
      ArrayNode found = MAPPER.createArrayNode();
      STORE.forEach((key, kept) -> {
        if (key.startsWith(path) && key.lastIndexOf('/') == path.length() && kept.json() != null
            && query.entrySet().stream().allMatch(
                field -> field.getValue().equals(kept.json().path(field.getKey()).asText()))) {
          found.add(kept.json());
        }
      });
      sendJson(exchange, HTTP_OK, found);
    }
  }

  /**
   * Replaces a kept resource with a JSON body.
   */
  private static void put(HttpExchange exchange, String path, byte[] body)
      throws IOException {

    if (!STORE.containsKey(path)) {
      error(exchange, HTTP_NOT_FOUND, "Not found: " + path);
      return;
    }
    Resource resource = parse(exchange, body);
    if (resource != null) {
      STORE.put(path, resource);
      sendJson(exchange, HTTP_OK, resource.json());
    }
  }

  /**
   * Parses a JSON body, or answers 400 and returns null.
   */
  private static Resource parse(HttpExchange exchange, byte[] body)
      throws IOException {

    try {
      return new Resource(MAPPER.readTree(body), null, CONTENT_TYPE);
    } catch (JsonProcessingException e) {
      error(exchange, HTTP_BAD_REQUEST, "Malformed JSON: " + e.getOriginalMessage());
      return null;
    }
  }

  /**
   * Splits a form body or query string into its decoded fields.
   */
  private static Map<String, String> parameters(String encoded) {

    Map<String, String> fields = new HashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String field : encoded.split("&")) {
        String[] pair = field.split("=", 2);
        fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
            pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
      }
    }
    return fields;
  }

  /**
   * Answers with a short JSON error body.
   */
  private static void error(HttpExchange exchange, int code, String message)
      throws IOException {

    sendJson(exchange, code, MAPPER.createObjectNode().put("error", message));
  }

  /**
   * Answers with JSON.
   */
  private static void sendJson(HttpExchange exchange, int code, JsonNode json)
      throws IOException {

    send(exchange, code, CONTENT_TYPE, MAPPER.writeValueAsBytes(json));
  }

  /**
   * Answers with a body.
   */
  private static void send(HttpExchange exchange, int code, String contentType,
      byte[] bytes) throws IOException {

    if (contentType != null) {
      exchange.getResponseHeaders().add(CONTENT_TYPE_HEADER, contentType);
    }
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
