package com.adobe.dps.viewer.utils.concurrent;

/*
 * Exception indicating that a method was called from an improper thread.
 */
public class CalledFromWrongThreadException extends RuntimeException {

  private static final long serialVersionUID = -2198043386254966905L;
  
  /**
   * Unchecked, so methods may throw it without declaring it.
   */
  public CalledFromWrongThreadException(String msg) {
    super(msg);
  }

}
