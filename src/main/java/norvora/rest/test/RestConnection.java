package norvora.rest.test;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.security.auth.login.LoginException;

public class RestConnection {

  // ___________________________________________________________________________
  // Shared Class Attributes

  /** Instance of ObjectMapper. */
  static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /** Text encoding moniker. */
  private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

  /** Encoding of a got file: one char per byte, so any file comes back whole. */
  private static final String FILE_ENCODING = "ISO-8859-1"; //$NON-NLS-1$

  /** Http Method type GET. */
  private static final String GET = "GET"; //$NON-NLS-1$

  /** Http Method type POST. */
  private static final String POST = "POST"; //$NON-NLS-1$

  /** Http Method type PUT. */
  private static final String PUT = "PUT"; //$NON-NLS-1$

  /** Http Method type DELETE. */
  private static final String DELETE = "DELETE";

  /**
   * HTTP referer header value <code>'norvora://foundational.app'</code>
   */
  private static final String REFERER = "norvora://foundational.app";

  /**
   * the token.
   */
  private static final String TOKEN = "LtpaToken2";

  /**
   * String for Header Field (used for logging).
   */
  private static final String HEADER_FIELD_STRING = "Header Field: ";

  /**
   * Message of the exception thrown when logging in to the REST service fails.
   */
  private static final String LOGIN_EXCEPTION = "Unable to login to REST Service.";

  /**
   * The string assigned to the cookie property.
   */
  private static final String COOKIE_PROPERTY = "cookie";

  /**
   * The content type set in the request header applicationJson.
   */
  private static final String CONTENT_TYPE = "application/json";

  /**
   * The content type set in the request header for Files.
   */
  private static final String CONTENT_TYPE_FILE = "application/octet-stream";

  /**
   * login j_username field. This is a constant used by the j_security_check.
   */
  private static final String LOGIN_USERNAME_FIELD = "j_username";

  /**
   * login j_password field. This is a constant used by the j_security_check.
   */
  private static final String LOGIN_PASSWORD_FIELD = "j_password";

  /**
   * Path of the j_security_check login.
   */
  private static final String SECURITY_PATH = "/j_security_check";

  /**
   * Referer header field name.
   */
  private static final String REFERER_HEADER = "Referer";

  /**
   * Content-Type header field name.
   */
  private static final String CONTENT_TYPE_HEADER = "Content-Type";

  /** The content-length header. */
  private static final String CONTENT_LENGTH_HEADER = "Content-Length";

  /** The filename header. */
  private static final String FILE_NAME_HEADER = "Filename";

  /** Https scheme constant. */
  private static final String HTTPS_SCHEME = "https";

  /** flag to record whether we have logged in or not */
  private boolean loggedIn;

  /**
   * flag to determine whether to use http client or https client
   */
  private boolean isSecureConnection;

  // ___________________________________________________________________________
  // Class Attributes

  /** The first part of the url: scheme://host:port */
  private final StringBuilder baseUrlString;

  /** Used for logging into JAX-RS. */
  private StringBuilder sb;

  /** The base path followed by the version. */
  private final StringBuilder pathBuilder;

  private HostnameVerifier hostnameVerifier;

  private CookieManager cookieManager;

  // ___________________________________________________________________________
  // Properties

  /** Username required to login to the JAX-RS servlet. */
  private final String loginUsername;

  /** Password required to login to the JAX-RS servlet. */
  private final String loginPassword;

  /**
   * The protocol used for the SSL context.
   */
  private String protocol;

  /**
   * Base path of the REST service.
   */
  private final String basePath;

  /**
   * The version segment in the URI.
   */
  private final String version;

  /**
   * Scheme, host and port of every request URL come from this URI. The port must be given
   * explicitly, because getPort() returns -1 when it is absent.
   */
  private final URI hostUri;

  // ___________________________________________________________________________
  /**
   * The constructor for unsecure connection
   *
   * @param address
   * @param basePath
   * @param version
   * @throws URISyntaxException
   */
  public RestConnection(final String address, final String basePath,
      final String version) throws URISyntaxException {

    this.pathBuilder = new StringBuilder();
    this.loginUsername = ""; //$NON-NLS-1$
    this.loginPassword = ""; //$NON-NLS-1$
    this.basePath = basePath;
    this.version = version;
    this.hostUri = new URI(address);
    this.baseUrlString = new StringBuilder(hostUri.getScheme() + "://" //$NON-NLS-1$
        + hostUri.getHost() + ":" + hostUri.getPort()); //$NON-NLS-1$
    this.isSecureConnection = false;
    this.cookieManager = new CookieManager();
  }

  /**
   * The constructor for secure connection
   *
   * @param address
   * @param basePath
   * @param version
   * @param securityProtocol
   * @param username
   * @param password
   * @throws URISyntaxException
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   */
  public RestConnection(final String address, final String basePath,
      final String version, final String securityProtocol, final String username,
      final String password)
          throws URISyntaxException, KeyManagementException, NoSuchAlgorithmException {

    // Uri
    this.hostUri = new URI(address);
    this.loginUsername = username;
    this.loginPassword = password;
    this.basePath = basePath;
    this.version = version;

    // Base URL
    this.baseUrlString = new StringBuilder();
    this.baseUrlString.append(hostUri.getScheme());
    this.baseUrlString.append("://"); //$NON-NLS-1$
    this.baseUrlString.append(hostUri.getHost());
    this.baseUrlString.append(":"); //$NON-NLS-1$
    this.baseUrlString.append(hostUri.getPort());

    // String builder for URI path
    pathBuilder = new StringBuilder();
    pathBuilder.append(basePath);
    pathBuilder.append(version);

    // check the protocol id.
    if (HTTPS_SCHEME.equalsIgnoreCase(hostUri.getScheme())) {
      isSecureConnection = true;
      protocol = securityProtocol;
      // Only https addresses build an SSL context, so protocol may be null for http.
      initHttpClient();
    }

    // Cookie manager
    cookieManager = new CookieManager();
    // This is a JVM-wide default. Every new RestConnection replaces the previous manager, and
    // HttpURLConnection sends cookies from the installed handler automatically.
    CookieHandler.setDefault(cookieManager);
  }

  /**
   * Initialize HTTPS client.
   *
   * @throws NoSuchAlgorithmException
   * @throws KeyManagementException
   */
  private void initHttpClient()
      throws NoSuchAlgorithmException, KeyManagementException {

    // Use the platform's default trust managers for the requested protocol
    SSLContext sc = SSLContext.getInstance(protocol);

    // This replaces the default socket factory for all HttpsURLConnections in the JVM, not only
    // this instance's.
    sc.init(null, null, new SecureRandom());

    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    // Use the platform's default host name verifier
    hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    // Install the host verifier
    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
  }

  /**
   * Login into Rest service.
   *
   * @return True if successfully logged in.
   * @throws IOException
   */
  private boolean login() throws IOException {

    URL urlLogin = null;

    // Generate uri.
    sb = new StringBuilder();
    sb.append(hostUri.getScheme());
    sb.append("://");
    sb.append(hostUri.getHost());
    sb.append(":");
    sb.append(hostUri.getPort());
    sb.append("/");
    sb.append(basePath);
    sb.append(SECURITY_PATH);

    // Setup the URL.
    urlLogin = new URL(sb.toString());

    // Setup the security parameter list.
    Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    // LinkedHashMap keeps the field order, so the body is "j_username=...&j_password=..." with
    // both values URL-encoded.
    parameters.put(LOGIN_USERNAME_FIELD, this.loginUsername);
    parameters.put(LOGIN_PASSWORD_FIELD, this.loginPassword);

    StringBuilder postData = new StringBuilder();
    for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
      if (postData.length() != 0) {
        postData.append('&');
      }
      postData.append(URLEncoder.encode(parameter.getKey(), ENCODING));
      postData.append('=');
      postData
          .append(URLEncoder.encode(String.valueOf(parameter.getValue()),
              ENCODING));
    }
    // Content-Length must count encoded bytes, not characters; for example, "é" is one character
    // but two UTF-8 bytes.
    byte[] postDataBytes = postData.toString().getBytes(ENCODING);

    // Install the host name verifier.
    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

    // Setup the connection.
    HttpsURLConnection con = (HttpsURLConnection) urlLogin.openConnection();
    con.setRequestMethod(POST);
    con.setRequestProperty(REFERER_HEADER, REFERER);
    con.setRequestProperty(CONTENT_LENGTH_HEADER,
        String.valueOf(postDataBytes.length));
    con.setDoOutput(true);
    con.setInstanceFollowRedirects(true);

    // Setup the output stream.
    DataOutputStream wr = new DataOutputStream(con.getOutputStream());

    // Write the login data.
    wr.write(postDataBytes);
    wr.flush();
    // The body must be fully written before getInputStream, which sends the request and waits for
    // the response.
    wr.close();

    // Execute the connection.
    BufferedReader in = new BufferedReader(
        new InputStreamReader(con.getInputStream(), ENCODING));
    String inputLine;

    // Check the results.
    StringBuffer response = new StringBuffer();
    while ((inputLine = in.readLine()) != null) {
      response.append(inputLine);
    }
    in.close();

    // Walk through connection headers and store the token.
    // getHeaderField(i) counts header lines, several of them Set-Cookie, so it bounds the walk.
    for (int i = 0; con.getHeaderField(i) != null; i++) {
      // Login succeeds only if a response header value starts with the token name. If the header
      // carries several cookies, only the first parsed one is stored.
      if (con.getHeaderField(i).startsWith(TOKEN)) {
        // Log only the token name, never its value.
        System.out.println(HEADER_FIELD_STRING + TOKEN);
        cookieManager.getCookieStore().add(null,
            HttpCookie.parse(con.getHeaderField(i)).get(0));

        // Return success, no need to continue.
        return true;
      }
    }

    // If we are here, login failed.
    return false;
  }

  /**
   * Setup a connection with basic headers and arguments.
   *
   * @param verb
   * @param path
   * @return The http connection.
   * @throws IOException
   * @throws LoginException
   */
  private URLConnection prepareConnection(final String verb, final String path,
      final String params)
              throws LoginException, IOException {

    // Try and log in.
    if (isSecureConnection) {
      // Once a login succeeds, it is never repeated on this instance. After a failed login, every
      // later request tries again and throws LoginException if it fails again.
      if (!loggedIn) {
        this.loggedIn = login();
        if (!loggedIn) {
          throw new LoginException(LOGIN_EXCEPTION);
        }
      }
    }

    // Setup url.
    StringBuilder urlString = new StringBuilder(this.baseUrlString);

    urlString.append("/");
    urlString.append(this.basePath);
    urlString.append("/");
    urlString.append(this.version);
    urlString.append(path);
    if (params != null) {
      // params is appended as-is and must already begin with "?" when it is not empty.
      urlString.append(params);
    }

    URL url = new URL(urlString.toString());

    URLConnection con = url.openConnection();

    // Install the host name verifier.
    if (isSecureConnection) {
      HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    String sessionCookie = null;
    // get the cookie.
    List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
    // If several stored cookies match, the last one wins. If none matches, sessionCookie stays
    // null.
    for (HttpCookie cookie : cookies) {
      // find the cookie we want.
      if (cookie.getValue().startsWith(TOKEN)) {
        sessionCookie = cookie.toString();
      }
    }

    // Set cookie with all headers.
    con.setRequestProperty(COOKIE_PROPERTY, sessionCookie);
    // Request properties can only be set before the connection is used, so callers must add theirs
    // before writing the body or reading the response.
    con.setRequestProperty(REFERER_HEADER, REFERER);
    // Every request defaults to JSON; postFile overrides this header.
    con.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE);

    // Set the request method.
    if (isSecureConnection) {
      ((HttpsURLConnection) con).setRequestMethod(verb);
    } else {
      ((HttpURLConnection) con).setRequestMethod(verb);
    }

    return con;
  }

  /**
   * Get operation. Intended for internal use only. If in doubt you should be
   * using the relevant API class.
   *
   * @param path
   *          path used for calling GET
   * @return The response object.
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject get(final String path)
      throws URISyntaxException, IOException, LoginException {

    // Empty query parameters.
    Map<String, String> emptyParams = Collections.emptyMap();

    return this.get(path, emptyParams);

  }

  /**
   * Get operation. Intended for internal use only. If in doubt you should be
   * using the relevant API class.
   *
   * @param path
   *          path used for calling GET
   * @param params
   *          The URL query parameters as key value pairs <code>
   *                            Map&lt;String,String&gt;
   *                        </code>.
   * @return The response object.
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject get(final String path, final Map<String, String> params)
      throws URISyntaxException, IOException, LoginException {

    String finalUrlQuery = null;

    // get(path) passes an empty map, which yields an empty query string rather than a lone "?".
    if (params != null) {
      // Generate the query string.
      StringBuilder urlQuery = new StringBuilder();

      // Add the query delineator.
      urlQuery.append("?");

      for (Map.Entry<String, String> param : params.entrySet()) {
        urlQuery.append(param.getKey());
        urlQuery.append("=");
        urlQuery.append(URLEncoder.encode(param.getValue(), ENCODING));
        urlQuery.append("&");
      }

      // This drops the trailing "&", or the lone "?" when the map is empty. Example: {a=1, b=2}
      // gives "?a=1&b=2".
      finalUrlQuery = urlQuery.substring(0, urlQuery.length() - 1);
    }

    // Generate url and setup a GET Connection.
    URLConnection con = this.prepareConnection(GET, path, finalUrlQuery);

    // Run the connection and get response code.
    int responseCode;
    InputStream errorStream;
    if (isSecureConnection) {
      responseCode = ((HttpsURLConnection) con).getResponseCode();
      errorStream = ((HttpsURLConnection) con).getErrorStream();
    } else {
      responseCode = ((HttpURLConnection) con).getResponseCode();
      errorStream = ((HttpURLConnection) con).getErrorStream();
    }
    BufferedReader in = null;

    // For codes 400 and above, getInputStream throws an IOException, so the body has to be read
    // from the error stream instead.
    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
      // Get the error data.
      in = new BufferedReader(new InputStreamReader(
          errorStream != null ? errorStream : InputStream.nullInputStream(), ENCODING));

    } else {
      // Get the response data.
      in = new BufferedReader(
          new InputStreamReader(con.getInputStream(), ENCODING));
    }

    String inputLine;
    StringBuffer response = new StringBuffer();

    // readLine strips line breaks, so a multi-line body comes back as one joined string.
    while ((inputLine = in.readLine()) != null) {
      response.append(inputLine);
    }
    in.close();

    return new ReturnedObject(null, responseCode, response.toString());

  }

  /**
   * Post operation. Intended for internal use only. If in doubt you should be
   * using the relevant API class.
   *
   * @param path
   *          path used for calling POST
   * @param postDataString
   *          The post data as a String.
   * @return The response object.
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject post(final String path, final String postDataString)
      throws URISyntaxException, IOException, LoginException {

    // Generate url and setup a POST Connection.
    URLConnection con = this.prepareConnection(POST, path, null);

    // Output the post data as byte data.
    byte[] postDataBytes = postDataString.getBytes(ENCODING);

    // Setup the stream.
    if (isSecureConnection) {
      // setDoOutput must be called before getOutputStream, and the body must be written before
      // getResponseCode sends the request.
      con.setDoOutput(true);
      ((HttpsURLConnection) con).setInstanceFollowRedirects(true);
    } else {
      con.setDoOutput(true);
      ((HttpURLConnection) con).setInstanceFollowRedirects(true);
    }
    DataOutputStream wr = new DataOutputStream(con.getOutputStream());

    // Output the data.
    wr.write(postDataBytes);
    wr.flush();
    wr.close();

    InputStream errorStream;
    int responseCode;

    if (isSecureConnection) {
      responseCode = ((HttpsURLConnection) con).getResponseCode();
      errorStream = ((HttpsURLConnection) con).getErrorStream();

    } else {
      responseCode = ((HttpURLConnection) con).getResponseCode();
      errorStream = ((HttpURLConnection) con).getErrorStream();
    }
    Map<String, List<String>> map = con.getHeaderFields();
    String newId = null;

    BufferedReader in = null;
    StringBuffer response = new StringBuffer();

    // For a successful post, the body is never read; only the status and, for 201, the new id are
    // returned.
    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
      // Get the error data.
      in = new BufferedReader(new InputStreamReader(
          errorStream != null ? errorStream : InputStream.nullInputStream(), ENCODING));
      String inputLine;

      // Get at the data.
      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();

    } else if (responseCode == HttpURLConnection.HTTP_CREATED) {
      for (Map.Entry<String, List<String>> entry : map.entrySet()) {

        System.out
            .println("Key : " + entry.getKey() + ", Value : " + entry.getValue());

        String locationHeader = map.get("Location").toString();

        // Everything after the last "/" is kept, giving "123]" in the example.
        String tempId = locationHeader
            .substring(locationHeader.lastIndexOf('/') + 1);

        // Dropping the final character removes the closing bracket, giving "123". The loop
        // computes the same value for every header entry.
        newId = tempId.substring(0, tempId.length() - 1);
      }

    }
    return new ReturnedObject(newId, responseCode, response.toString());
  }

  /**
   * Put operation. Intended for internal use only. If in doubt you should be
   * using the relevant API class.
   *
   * @param path
   *          path used for calling PUT
   * @param putDataString
   *          The put data as a String.
   * @return The response object.
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject put(final String path, final String putDataString)
      throws URISyntaxException, IOException, LoginException {

    // Generate url and setup a PUT Connection.
    URLConnection con = this.prepareConnection(PUT, path, null);

    // Output the post data as byte data.
    byte[] postDataBytes = putDataString.getBytes(ENCODING);

    // Setup the stream.
    if (isSecureConnection) {
      con.setDoOutput(true);
      ((HttpsURLConnection) con).setInstanceFollowRedirects(true);

    } else {
      con.setDoOutput(true);
      ((HttpURLConnection) con).setInstanceFollowRedirects(true);
    }
    DataOutputStream wr = new DataOutputStream(con.getOutputStream());

    // Output the data.
    wr.write(postDataBytes);
    wr.flush();
    wr.close();

    // Run the connection and get response code.
    int responseCode;
    InputStream errorStream;
    if (isSecureConnection) {
      responseCode = ((HttpsURLConnection) con).getResponseCode();
      errorStream = ((HttpsURLConnection) con).getErrorStream();

    } else {
      responseCode = ((HttpURLConnection) con).getResponseCode();
      errorStream = ((HttpURLConnection) con).getErrorStream();
    }

    BufferedReader in = null;

    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
      // Get the error data.
      in = new BufferedReader(new InputStreamReader(
          errorStream != null ? errorStream : InputStream.nullInputStream(), ENCODING));

    } else {
      // Get the response data.
      in = new BufferedReader(
          new InputStreamReader(con.getInputStream(), ENCODING));
    }

    String inputLine;
    StringBuffer response = new StringBuffer();

    while ((inputLine = in.readLine()) != null) {
      response.append(inputLine);
    }
    in.close();

    return new ReturnedObject(null, responseCode, response.toString());
  }

  /**
   * Delete operation. Intended for internal use only. If in doubt you should be
   * using the relevant API class.
   *
   * @param path
   *          path used for calling DELETE
   * @return The response object.
   * @throws URISyntaxException
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject delete(final String path)
      throws URISyntaxException, IOException, LoginException {

    // Generate url and setup a DELETE Connection.
    URLConnection con = this.prepareConnection(DELETE, path, null);

    // Set as a write connection.
    con.setDoOutput(true);

    // Run the connection and get response code.
    int responseCode;
    InputStream errorStream;
    if (isSecureConnection) {
      responseCode = ((HttpsURLConnection) con).getResponseCode();
      errorStream = ((HttpsURLConnection) con).getErrorStream();
    } else {
      responseCode = ((HttpURLConnection) con).getResponseCode();
      errorStream = ((HttpURLConnection) con).getErrorStream();
    }

    BufferedReader in = null;
    String inputLine = null;
    StringBuffer response = new StringBuffer();

    // A delete reads a body only on error; for success codes the response string stays empty.
    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
      // Get the error data.
      in = new BufferedReader(new InputStreamReader(
          errorStream != null ? errorStream : InputStream.nullInputStream(), ENCODING));

      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();
    }
    return new ReturnedObject(null, responseCode, response.toString());
  }

  /**
   * PostFile operation. Intended for internal use only. If in doubt you should
   * be using the relevant API class.
   *
   * @param path
   *          path used for calling POST
   * @param file
   *          The file to be posted as array of bytes.
   * @param fileName
   *          String representing the filename of the file to be posted.
   * @return The response object.
   * @throws IOException
   * @throws LoginException
   */
  public ReturnedObject postFile(final String path, final byte[] file,
      final String fileName) throws IOException, LoginException {

    // Generate url and setup a POST Connection.
    URLConnection con = this.prepareConnection(POST, path, null);

    // Setup the stream.
    if (isSecureConnection) {
      con.setDoOutput(true);
      ((HttpsURLConnection) con).setInstanceFollowRedirects(true);

    } else {
      con.setDoOutput(true);
      ((HttpURLConnection) con).setInstanceFollowRedirects(true);
    }
    // This replaces the JSON Content-Type set in prepareConnection. guessContentTypeFromName
    // returns null for an unknown extension, which is sent as CONTENT_TYPE_FILE.
    String contentType = URLConnection.guessContentTypeFromName(fileName);
    con.setRequestProperty(CONTENT_TYPE_HEADER,
        contentType != null ? contentType : CONTENT_TYPE_FILE);

    // The file name travels in its own header because the body carries only the raw bytes.
    con.setRequestProperty(FILE_NAME_HEADER, fileName);

    DataOutputStream wr = new DataOutputStream(con.getOutputStream());

    // Output the data.
    wr.write(file);
    wr.flush();
    wr.close();

    // Run the connection and get response code.
    InputStream errorStream;
    int responseCode;

    if (isSecureConnection) {
      responseCode = ((HttpsURLConnection) con).getResponseCode();
      errorStream = ((HttpsURLConnection) con).getErrorStream();

    } else {
      responseCode = ((HttpURLConnection) con).getResponseCode();
      errorStream = ((HttpURLConnection) con).getErrorStream();
    }
    Map<String, List<String>> map = con.getHeaderFields();
    String newId = null;

    BufferedReader in = null;
    StringBuffer response = new StringBuffer();

    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
      // Get the error data.
      in = new BufferedReader(new InputStreamReader(
          errorStream != null ? errorStream : InputStream.nullInputStream(), ENCODING));
      String inputLine;

      // Get at the data.
      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();

    } else if (responseCode == HttpURLConnection.HTTP_CREATED) {
      for (Map.Entry<String, List<String>> entry : map.entrySet()) {

        System.out
            .println("Key : " + entry.getKey() + ", Value : " + entry.getValue());

        // As in post, a 201 response must carry a Location header, and its bracketed value loses
        // everything up to the last "/" and the closing "]".
        String locationHeader = map.get("Location").toString();

        String tempId = locationHeader
            .substring(locationHeader.lastIndexOf('/') + 1);

        newId = tempId.substring(0, tempId.length() - 1);
      }
    }

    return new ReturnedObject(newId, responseCode, response.toString());
  }

  /**
   * Get operation. Intended for internal use only. If in doubt you should be
   * using the relevant API class.
   *
   * @param path
   *          path used for calling GET
   * @return The response object. Its body holds one char per byte of the file
   *         (ISO-8859-1).
   * @throws IOException
   * @throws URISyntaxException
   * @throws LoginException
   */
  public ReturnedObject getFile(final String path)
      throws IOException, URISyntaxException, LoginException {

    // Generate url and setup a GET Connection.
    URLConnection con = this.prepareConnection(GET, path, null);

    // Run the connection and get response code.
    int responseCode;
    InputStream errorStream;
    if (isSecureConnection) {
      responseCode = ((HttpsURLConnection) con).getResponseCode();
      errorStream = ((HttpsURLConnection) con).getErrorStream();

    } else {
      responseCode = ((HttpURLConnection) con).getResponseCode();
      errorStream = ((HttpURLConnection) con).getErrorStream();
    }
    BufferedReader in = null;

    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
      // Get the error data.
      in = new BufferedReader(new InputStreamReader(
          errorStream != null ? errorStream : InputStream.nullInputStream(), ENCODING));

    } else {
      // Get the response data, one char per byte.
      in = new BufferedReader(
          new InputStreamReader(con.getInputStream(), FILE_ENCODING));
    }

    int inputChar;
    StringBuffer response = new StringBuffer();

    // Read char by char, so that line breaks are kept.
    while ((inputChar = in.read()) != -1) {
      response.append((char) inputChar);
    }
    in.close();

    return new ReturnedObject(null, responseCode, response.toString());
  }
}
