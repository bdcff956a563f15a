/*
 * A checked exception that carries an integer response code alongside its message.
 */
package com.elverel.odata;

public class ODataException extends Exception {

  private final int m_responseCode;

  public ODataException(String message, int responseCode) {
    super(message);
    m_responseCode = responseCode;
  }

  public int getResponseCode() {
    return m_responseCode;
  }
}
