/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.valrorio.appviewer.utils.ex;

public class NotImplementedException extends RuntimeException {

  public NotImplementedException(String message) {
    super(message);
  }
}
