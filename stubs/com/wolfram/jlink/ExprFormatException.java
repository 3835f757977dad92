// Stand-in for J/Link's ExprFormatException: the kernel's J/Link can't be had here.
package com.wolfram.jlink;

/** Thrown when an Expr is asked for a value of a kind that it doesn't hold. */
public class ExprFormatException extends Exception {

  public ExprFormatException(String message) {
    super(message);
  }
}
