/*
 * Forcibly ends the tnameserv process using an OS-specific kill command, then waits for that
 * command to finish.
 */
package norvora.rest.test;

/**
 * Stops the NameService.
 */
final class StopNameService {

  // prevent instantiation
  private StopNameService() {

  }

  public static void main(String[] args) throws Exception {
    String tnameServKillCommand;
    Process killCommand;
    Runtime rt = Runtime.getRuntime();

    // Any os.name beginning with "Windows" uses taskkill by image name; every other system uses
    // killall.
    if (System.getProperty("os.name").startsWith("Windows")) {
      tnameServKillCommand = "taskkill /IM tnameserv.exe /F";
    } else {
      tnameServKillCommand = "killall tnameserv";
    }
    killCommand = rt.exec(tnameServKillCommand);
    try {
      // Blocks until the kill command exits; an interrupt becomes an unchecked exception.
      killCommand.waitFor();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

}
