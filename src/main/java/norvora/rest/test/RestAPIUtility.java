package norvora.rest.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Map;

import javax.security.auth.login.LoginException;

public class RestAPIUtility {

  /**
   * Unknown JSON properties are ignored, so response DTOs may declare fewer fields than the
   * service returns.
   */
  static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /** The SSLContext protocol name used when none is given. */
  private static final String DEFAULT_SECURITY_PROTOCOL = "TLS"; //$NON-NLS-1$

  private RestConnection connection;

  public void setConnection(String address, String basePath, String version,
      final String username, final String password)
          throws KeyManagementException, NoSuchAlgorithmException,
          URISyntaxException {

    // The JVM's generic protocol name is passed; it is used only when the address scheme is https.
    connection = new RestConnection(address, basePath, version, DEFAULT_SECURITY_PROTOCOL,
        username, password);
  }

  public void setConnection(String address, String basePath, String version,
      String securityProtocol, final String username, final String password)
          throws KeyManagementException, NoSuchAlgorithmException,
          URISyntaxException {

    // securityProtocol is used only when the address scheme is https, as the SSLContext protocol
    // name, for example "TLSv1.2".
    connection = new RestConnection(address, basePath, version, securityProtocol, username,
        password);
  }
  /**
   * toJsonString
   *
   * @param object
   * @return
   * @throws JsonProcessingException
   */
  public String toJsonString(Object object) throws JsonProcessingException {

    return MAPPER.writeValueAsString(object);
  }

  /**
   * toObject
   *
   * @param jsonString
   * @param valueType
   * @return
   * @throws IOException
   */
  public <T> T toObject(String jsonString, Class<T> valueType)
      throws IOException {

    return MAPPER.readValue(jsonString, valueType);
  }

  /**
   * toObjectNode
   * 
   * @param jsonString
   * @return
   * @throws JsonProcessingException
   * @throws IOException
   */
  public ObjectNode toObjectNode(final String jsonString)
      throws JsonProcessingException, IOException {

    // The top-level JSON must be an object; an array or scalar fails this cast with a
    // ClassCastException.
    return (ObjectNode) MAPPER.readTree(jsonString);
  }

  /**
   * toJsonIndentedString
   *
   * @param unindentedJson
   * @return
   * @throws IOException
   */
  public String toJsonIndentedString(String unindentedJson) throws IOException {

    // The text is parsed into generic maps and lists and written back out, so only layout changes.
    // Jackson keeps object keys in their original order.
    Object jsonObj = MAPPER.readValue(unindentedJson, Object.class);

    return MAPPER.writerWithDefaultPrettyPrinter()
        .writeValueAsString(jsonObj);
  }

  /**
   * API to perform the GET.
   *
   * @param resourcePath
   * @return
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject performGetRequest(String resourcePath)
      throws URISyntaxException, IOException, LoginException {

    // setConnection must have been called first. All requests share one connection, so the login
    // cookie obtained by the first request is reused.
    return connection.get(resourcePath);
  }

  /**
   * API to perform the GET with query parameters.
   *
   * @param resourcePath
   * @param queryParameters
   * @return
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject performGetRequest(String resourcePath,
      Map<String, String> queryParameters)
          throws URISyntaxException, IOException, LoginException {

    // Keys are appended to the URL as given and values URL-encoded. A null map adds no query
    // string, and an empty map adds nothing either.
    return connection.get(resourcePath, queryParameters);
  }

  /**
   * API to perform the POST.
   *
   * @param resourcePath
   * @param body
   * @return
   * @throws JsonProcessingException
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject performPostRequest(String resourcePath, String body)
      throws JsonProcessingException, URISyntaxException, IOException,
      LoginException {

    // The body is sent as given; callers serialise objects with toJsonString first.
    return connection.post(resourcePath, body);
  }

  /**
   * API to perform the PUT.
   *
   * @param resourcePath
   * @param body
   * @return
   * @throws JsonProcessingException
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject performPutRequest(String resourcePath, String body)
      throws JsonProcessingException, URISyntaxException, IOException,
      LoginException {

    return connection.put(resourcePath, body);
  }

  /**
   * API to perform the DELETE.
   *
   * @param path
   * @return
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject performDeleteRequest(String path)
      throws URISyntaxException, IOException, LoginException {

    // Only an error response (400 and above) has its body read; a successful delete returns an
    // empty body string.
    return connection.delete(path);
  }

  /**
   *
   * API to perform the POST of a file.
   *
   * @param resourcePath
   * @param file
   * @param fileName
   * @return
   * @throws JsonProcessingException
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   * @throws SQLException
   */
  public ReturnedObject performPostFileRequest(String resourcePath,
      byte[] file, String fileName) throws JsonProcessingException,
      URISyntaxException, IOException, LoginException, SQLException {

    // The Content-Type is guessed from fileName's extension; an unknown extension sends
    // application/octet-stream.
    return connection.postFile(resourcePath, file, fileName);
  }

  /**
   * API to perform the GET of a file.
   *
   * @param resourcePath
   * @return
   * @throws LoginException
   * @throws IOException
   * @throws URISyntaxException
   */
  public ReturnedObject performGetFileRequest(String resourcePath)
      throws LoginException, IOException, URISyntaxException {

    return connection.getFile(resourcePath);
  }
}
