package norvora.rest.test;

import norvora.util.exception.AppRuntimeException;

import java.util.Properties;

import org.junit.Before;

/**
 * Base class for JUnit tests that run against a REST service. Before each test
 * the RMI server is started in a separate thread if the system property
 * start.servers is set to true and the server has not been started yet.
 */
public class RestAPIBaseTest {

  // This variable is used to ensure the server is not started multiple times
  // from within one test.
  private static boolean isServerRunning = false;

  // Constants used to read the start servers system property.
  private static final String TRUE = "true";

  private final static String START_SERVERS_PROP = "start.servers"; //$NON-NLS-1$

  /**
   * Before each test method, these actions are executed to verify whether the
   * RMI server needs to be started by checking the system property
   * start.servers.
   */
  @Before
  public void initialize() {
    // The property is re-read before every test, so it can be switched per run without code
    // changes; only "true", in any case, starts the server.
    Properties properties = System.getProperties();
    String startServers = (String) properties.get(START_SERVERS_PROP);

    // If the system property value is true, start the RMI server.
    if (!getIsServerRunning() && TRUE.equalsIgnoreCase(startServers)) {

      // Start RMI server in a separate thread.
      startRMIServer();
    }
  }

  /**
   * startRMIServer
   * 
   * Start the RMI server in a separate thread after that wait 5 seconds for the
   * RMI server to be fully up and running before moving on to run tests against
   * it.
   */
  public void startRMIServer() {
    MyRunnable myRunnable = new MyRunnable();
    final Thread myThread = new Thread(myRunnable);
    // A daemon thread lets the JVM exit when the tests finish, even though the server loop never
    // returns on its own.
    myThread.setDaemon(true);
    myThread.start();

    try {
      // The fixed 5000 ms wait is the only readiness check. If the server needs longer to start,
      // the first requests run against a server that is not yet listening.
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      // Ignore exception caught.
    }
    // The flag is set whether or not the background start succeeded, so a failed start is not
    // retried by later tests.
    setIsServerRunning(true);
  }

  /**
   * getIsServerRunning
   * 
   * @return True if the RMI server has been started
   */
  public static boolean getIsServerRunning() {
    return isServerRunning;
  }

  /**
   * setIsServerRunning
   * 
   * @param boolValue
   *          - value to set the isServerRunning variable to
   */
  public static void setIsServerRunning(boolean boolValue) {
    isServerRunning = boolValue;
  }

  /**
   * Static class used to run the RMI server in a separate thread.
   */
  static class MyRunnable implements Runnable {
    @Override
    public void run() {
      try {
        // Each time start() returns, the server is started again. Only an exception ends the loop,
        // and it ends this background thread, not the test.
        while (true) {
          // Run the server in an infinite loop so that it is started again
          // whenever it returns.
          StartRMIServerForAPIs startServerUtil = new StartRMIServerForAPIs();
          startServerUtil.start();
        }

      } catch (Exception e) {
        throw new AppRuntimeException(e);
      }
    }
  }

}
