package norvora.util.exception;

/**
 * Unchecked exception that wraps the checked exception that caused it.
 */
public class AppRuntimeException extends RuntimeException {

  /** Serialization version. */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param cause
   *          The exception that caused this one.
   */
  public AppRuntimeException(Throwable cause) {

    super(cause);
  }
}
