package norvora.rest.test;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

/**
 * Starts the name service with StartNameService and stops it with
 * StopNameService.
 */
public class NameServiceTest {

  /** The port of the name service. */
  private static final int PORT = Integer.getInteger("org.omg.CORBA.ORBInitialPort"); //$NON-NLS-1$

  /** How long the name service may take to start or stop. */
  private static final long WAIT_MILLIS = 30000;

  /** The pause between two tries. */
  private static final long PAUSE_MILLIS = 200;

  /**
   * The name service answers on its port once started, and no longer once
   * stopped.
   *
   * @throws Exception
   *           Thrown if the name service cannot be started or stopped.
   */
  @Test
  public void startsAndStops() throws Exception {

    StartNameService.main(new String[0]);
    try {
      assertTrue("the name service answers", awaitAnswers(true));
    } finally {
      StopNameService.main(new String[0]);
    }
    assertTrue("the name service is gone", awaitAnswers(false));
  }

  /**
   * Waits until the port answers, or no longer answers.
   *
   * @param expected
   *          Whether the port should answer.
   * @return True if it did so within the wait.
   * @throws InterruptedException
   *           Thrown if the wait is interrupted.
   */
  private static boolean awaitAnswers(boolean expected) throws InterruptedException {

    long deadline = System.currentTimeMillis() + WAIT_MILLIS;
    while (answers() != expected) {
      if (System.currentTimeMillis() > deadline) {
        return false;
      }
      Thread.sleep(PAUSE_MILLIS);
    }
    return true;
  }

  /**
   * Whether a connection to the port succeeds.
   *
   * @return True if it does.
   */
  private static boolean answers() {

    try (Socket socket = new Socket("localhost", PORT)) { //$NON-NLS-1$
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
