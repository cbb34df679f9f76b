package norvora.rest.test;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.junit.Test;

/**
 * Runs RestAPIUtility and RestConnection against the RMI server stand-in,
 * which RestAPIBaseTest starts over http and https.
 */
public class RestAPIUtilityTest extends RestAPIBaseTest {

  /** The http address of the stand-in. */
  private static final String HTTP_ADDRESS = "http://localhost:" //$NON-NLS-1$
      + System.getProperty("stub.http.port"); //$NON-NLS-1$

  /** The https address of the stand-in. */
  private static final String HTTPS_ADDRESS = "https://localhost:" //$NON-NLS-1$
      + System.getProperty("stub.https.port"); //$NON-NLS-1$

  /** The user that the stand-in lets log in. */
  private static final String USERNAME = System.getProperty("stub.username"); //$NON-NLS-1$

  /** The password of that user. */
  private static final String PASSWORD = System.getProperty("stub.password"); //$NON-NLS-1$

  /** Base path of the REST service. */
  private static final String BASE_PATH = "api"; //$NON-NLS-1$

  /** The version segment in the URI. */
  private static final String VERSION = "v1"; //$NON-NLS-1$

  /**
   * An object of the REST service.
   */
  public static class Item {

    /** Its name. */
    public String name;

    /** Its size. */
    public int size;

    /** Constructor for JSON. */
    public Item() {

    }

    /**
     * Constructor.
     *
     * @param name
     *          Its name.
     * @param size
     *          Its size.
     */
    Item(String name, int size) {

      this.name = name;
      this.size = size;
    }
  }

  /**
   * Posts, gets, queries, puts and deletes JSON objects over http.
   *
   * @throws Exception
   *           Thrown if a request fails.
   */
  @Test
  public void jsonRoundTrip() throws Exception {

    RestAPIUtility api = new RestAPIUtility();
    api.setConnection(HTTP_ADDRESS, BASE_PATH, VERSION, null, null);

    ReturnedObject apple = api.performPostRequest("/fruit",
        api.toJsonString(new Item("apple", 1)));
    ReturnedObject pear = api.performPostRequest("/fruit",
        api.toJsonString(new Item("pear", 2)));
    assertEquals(HTTP_CREATED, apple.getHttpCode());
    assertNotEquals(apple.getNewResourceId(), pear.getNewResourceId());
    ReturnedObject malformed = api.performPostRequest("/fruit", "{");
    assertEquals(HTTP_BAD_REQUEST, malformed.getHttpCode());
    assertTrue(api.toObjectNode(malformed.getBodyContentString()).has("error"));

    String applePath = "/fruit/" + apple.getNewResourceId();
    ReturnedObject got = api.performGetRequest(applePath);
    assertEquals(HTTP_OK, got.getHttpCode());
    assertEquals("apple", api.toObject(got.getBodyContentString(), Item.class).name);
    assertEquals(1, api.toObjectNode(got.getBodyContentString()).get("size").asInt());

    ReturnedObject pears = api.performGetRequest("/fruit", Map.of("name", "pear"));
    Item[] found = api.toObject(pears.getBodyContentString(), Item[].class);
    assertEquals(1, found.length);
    assertEquals(2, found[0].size);

    assertEquals(HTTP_OK, api.performPutRequest(applePath,
        api.toJsonString(new Item("apple", 3))).getHttpCode());
    String changed = api.performGetRequest(applePath).getBodyContentString();
    assertEquals(3, api.toObject(changed, Item.class).size);
    assertEquals(api.toObjectNode(changed),
        api.toObjectNode(api.toJsonIndentedString(changed)));

    assertEquals(HTTP_NO_CONTENT, api.performDeleteRequest(applePath).getHttpCode());
    ReturnedObject gone = api.performGetRequest(applePath);
    assertEquals(HTTP_NOT_FOUND, gone.getHttpCode());
    assertTrue(api.toObjectNode(gone.getBodyContentString()).has("error"));
  }

  /**
   * Posts a multi-line binary file of unknown type and gets it back whole, kept
   * as application/octet-stream.
   *
   * @throws Exception
   *           Thrown if a request fails.
   */
  @Test
  public void fileRoundTrip() throws Exception {

    RestAPIUtility api = new RestAPIUtility();
    api.setConnection(HTTP_ADDRESS, BASE_PATH, VERSION, null, null);
    byte[] content = {'a', '\r', '\n', 'b', '\n', (byte) 0xff, 0};

    ReturnedObject posted = api.performPostFileRequest("/files", content, "data.dat");
    assertEquals(HTTP_CREATED, posted.getHttpCode());
    String filePath = "/files/" + posted.getNewResourceId();
    ReturnedObject got = api.performGetFileRequest(filePath);
    assertArrayEquals(content, got.getBodyContentString().getBytes(StandardCharsets.ISO_8859_1));
    assertEquals("application/octet-stream", new URL(HTTP_ADDRESS + "/" + BASE_PATH + "/"
        + VERSION + filePath).openConnection().getContentType());
  }

  /**
   * The connection for unsecure addresses answers a GET.
   *
   * @throws Exception
   *           Thrown if the request fails.
   */
  @Test
  public void unsecureConnectionGets() throws Exception {

    assertEquals(HTTP_OK, new RestConnection(HTTP_ADDRESS, BASE_PATH, VERSION).get("/fruit")
        .getHttpCode());
  }

  /**
   * Over https, the first request logs in and the cookie lets the next ones
   * through.
   *
   * @throws Exception
   *           Thrown if a request fails.
   */
  @Test
  public void httpsLogsIn() throws Exception {

    RestAPIUtility api = new RestAPIUtility();
    api.setConnection(HTTPS_ADDRESS, BASE_PATH, VERSION, USERNAME, PASSWORD);

    ReturnedObject posted = api.performPostRequest("/secrets",
        api.toJsonString(new Item("key", 4)));
    assertEquals(HTTP_CREATED, posted.getHttpCode());
    ReturnedObject got = api.performGetRequest("/secrets/" + posted.getNewResourceId());
    assertEquals(HTTP_OK, got.getHttpCode());
    assertEquals("key", api.toObject(got.getBodyContentString(), Item.class).name);
  }

  /**
   * Over https, a wrong password fails the first request.
   *
   * @throws Exception
   *           Thrown if the request fails otherwise.
   */
  @Test(expected = LoginException.class)
  public void httpsWrongPasswordFails() throws Exception {

    RestAPIUtility api = new RestAPIUtility();
    api.setConnection(HTTPS_ADDRESS, BASE_PATH, VERSION, USERNAME, PASSWORD + "-wrong");
    api.performGetRequest("/secrets");
  }
}
