package norvora.rest.test;

import norvora.util.test.ServerStartup;

/**
 * Starts a name server instance; meant to be executed manually.
 */
final class StartNameService {

  /**
   * Private constructor.
   */
  private StartNameService() {

    // enforce noninstantiability here.
  }

  /**
   * Starts a name server instance.
   *
   * @param args
   *          Unused
   * @exception Exception
   *              Thrown if Service fails.
   */
  public static void main(String[] args) throws Exception {

    // Start the name service.
    ServerStartup.startNameService();
  }

}
