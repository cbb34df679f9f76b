package norvora.rest.test;

import norvora.util.test.ServerStartup;

/**
 * Starts the name service and then the RMI server in the foreground; meant to
 * be executed manually.
 */
final class StartNameServiceAndRMIServer {

  /**
   * Private constructor.
   */
  private StartNameServiceAndRMIServer() {

    // enforce noninstantiability here.
  }

  /**
   * Starts the name service and the RMI server.
   *
   * @param args
   *          Unused
   * @throws Exception
   *           Thrown if Service fails.
   */
  public static void main(String[] args) throws Exception {

    // Start the name service.
    ServerStartup.startNameService();

    // Start the RMI server.
    ServerStartup.startRMIServer();
  }

}
