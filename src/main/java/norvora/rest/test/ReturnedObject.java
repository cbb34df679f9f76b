package norvora.rest.test;

public class ReturnedObject {

  /**
   * Constructor.
   *
   * @param newResourceId
   *          New id value.
   * @param httpCode
   *          Http response code.
   * @param bodyContentString
   *          The body response.
   */
  public ReturnedObject(String newResourceId, int httpCode,
      String bodyContentString) {

    // newResourceId is only non-null for a 201 response to post or postFile. For other responses
    // it is null.
    this.newResourceId = newResourceId;
    this.httpCode = httpCode;
    this.bodyContentString = bodyContentString;
  }

  // ___________________________________________________________________________
  // Member Attributes

  private String newResourceId;

  private int httpCode;

  /**
   * This holds the error body for codes 400 and above. For successful posts and deletes it is
   * empty. Only the body of a got file keeps its line breaks.
   */
  private String bodyContentString;

  /**
   * getNewResourceId
   * 
   * @return Returns the new resource id.
   */
  public String getNewResourceId() {

    return newResourceId;
  }

  /**
   * setNewResourceId
   * 
   * @param newResourceId
   */
  public void setNewResourceId(String newResourceId) {

    this.newResourceId = newResourceId;
  }

  /**
   * getHttpCode
   * 
   * @return Returns the http response code.
   */
  public int getHttpCode() {

    return httpCode;
  }

  /**
   * setHttpCode
   * 
   * @param httpCode
   */
  public void setHttpCode(int httpCode) {

    this.httpCode = httpCode;
  }

  /**
   * getBodyContentString
   * 
   * @return Returns the bodyContentString.
   */
  public String getBodyContentString() {

    return bodyContentString;
  }

  /**
   * setBodyContentString
   * 
   * @param bodyContentString
   */
  public void setBodyContentString(String bodyContentString) {

    this.bodyContentString = bodyContentString;
  }
}
