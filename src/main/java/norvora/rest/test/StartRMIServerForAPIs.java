package norvora.rest.test;

import norvora.util.test.ServerStartup;

/**
 * This Class Starts the RMI Server for API testing
 */
public class StartRMIServerForAPIs {

  /**
   * Constructor
   */
  public StartRMIServerForAPIs() {

    super();
  }

  /**
   * starts RMI connection server
   * 
   * @throws Exception
   */
  public void start() throws Exception {

    // RestAPIBaseTest's background loop calls this repeatedly and restarts the server whenever it
    // returns.
    ServerStartup.startRMIServer();
  }

}
