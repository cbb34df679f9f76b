package norvora.util.test;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

/**
 * Starts the servers that the tests run against: the name service and the
 * application's RMI server.
 */
public final class ServerStartup {

  /** The name service program, found on the PATH. */
  private static final String NAME_SERVICE_COMMAND = "tnameserv"; //$NON-NLS-1$

  /** The name service argument that names its port. */
  private static final String ORB_INITIAL_PORT_ARG = "-ORBInitialPort"; //$NON-NLS-1$

  /** System property that names the port of the name service. */
  private static final String ORB_INITIAL_PORT_PROP = "org.omg.CORBA.ORBInitialPort"; //$NON-NLS-1$

  /** The port of the name service when the system property is not set. */
  private static final String DEFAULT_ORB_INITIAL_PORT = "900"; //$NON-NLS-1$

  /** System property that names the RMI server class. */
  private static final String RMI_SERVER_CLASS_PROP = "rmi.server.class"; //$NON-NLS-1$

  /** The name of the method that runs the RMI server. */
  private static final String MAIN_METHOD = "main"; //$NON-NLS-1$

  /**
   * Private constructor.
   */
  private ServerStartup() {

    // enforce noninstantiability here.
  }

  /**
   * Starts the name service as a process of its own and returns; the process
   * goes on after the JVM ends. Its output is discarded, so that it holds no
   * output of the caller's open.
   *
   * @throws IOException
   *           Thrown if the name service cannot be started.
   */
  public static void startNameService() throws IOException {

    new ProcessBuilder(NAME_SERVICE_COMMAND, ORB_INITIAL_PORT_ARG,
        System.getProperty(ORB_INITIAL_PORT_PROP, DEFAULT_ORB_INITIAL_PORT))
            .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD)
            .start();
  }

  /**
   * Runs the RMI server in the calling thread: the main method of the class
   * that the system property rmi.server.class names. Returns only when that
   * server stops.
   *
   * @throws Exception
   *           Thrown if the server class cannot be run or fails.
   */
  public static void startRMIServer() throws Exception {

    Class.forName(System.getProperty(RMI_SERVER_CLASS_PROP))
        .getMethod(MAIN_METHOD, String[].class)
        .invoke(null, (Object) new String[0]);
  }
}
