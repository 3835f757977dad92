// Stand-in for J/Link's Expr: the kernel's J/Link can't be had here.
package com.wolfram.jlink;

import java.util.Arrays;

/** An expression of the kernel: an atom (integer, real, string, symbol) or a normal expression head[args]. */
public class Expr {

  public static final int STRING = 3;
  public static final int SYMBOL = 4;
  /**
   * INTEGER and REAL are private in this stub, whereas J/Link's Expr makes them public constants,
   * so code that names Expr.INTEGER compiles only against J/Link.
   */
  private static final int INTEGER = 1;
  private static final int REAL = 2;
  private static final int NORMAL = 0;

  public static final Expr SYM_TRUE = new Expr(SYMBOL, "True");
  public static final Expr SYM_FALSE = new Expr(SYMBOL, "False");
  public static final Expr SYM_NULL = new Expr(SYMBOL, "Null");
  public static final Expr SYM_LIST = new Expr(SYMBOL, "List");
  public static final Expr INT_ZERO = new Expr(0);
  public static final Expr INT_ONE = new Expr(1);

  private static final Expr RATIONAL = new Expr(SYMBOL, "Rational");

  private final int type;
  private final Object value; // Long, Double or String of an atom
  private final Expr head;
  private final Expr[] args;

  private Expr(int type, Object value, Expr head, Expr[] args) {
    this.type = type;
    this.value = value;
    this.head = head;
    this.args = args;
  }

  /** A symbol or a string, as type says. */
  public Expr(int type, String value) {
    this(type, value, null, null);
  }

  public Expr(String value) {
    this(STRING, value);
  }

  public Expr(long value) {
    this(INTEGER, Long.valueOf(value), null, null);
  }

  public Expr(double value) {
    this(REAL, Double.valueOf(value), null, null);
  }

  public Expr(Expr head, Expr[] args) {
    this(NORMAL, null, head, args.clone());
  }

  public Expr head() {
    if (type == NORMAL) {
      return head;
    }
    return new Expr(SYMBOL, type == INTEGER ? "Integer" : type == REAL ? "Real" : type == STRING ? "String" : "Symbol");
  }

  /** The i-th argument, counting from 1; 0 gives the head. */
  public Expr part(int i) {
    if (i == 0) {
      return head();
    }
    if (type != NORMAL || i < 0 || i > args.length) {
      throw new IllegalArgumentException("part " + i + " of " + this + " does not exist");
    }
    return args[i-1];
  }

  public int length() {
    return type == NORMAL ? args.length : 0;
  }

  public boolean integerQ() {
    return type == INTEGER;
  }

  public boolean realQ() {
    return type == REAL;
  }

  public boolean rationalQ() {
    return type == NORMAL && RATIONAL.equals(head) && args.length == 2 && args[0].integerQ() && args[1].integerQ();
  }

  public boolean stringQ() {
    return type == STRING;
  }

  public boolean listQ() {
    return type == NORMAL && SYM_LIST.equals(head);
  }

  /** The text of a string or a symbol. */
  public String asString() throws ExprFormatException {
    if (type != STRING && type != SYMBOL) {
      throw new ExprFormatException(this + " is not a string or a symbol");
    }
    return (String) value;
  }

  public int asInt() throws ExprFormatException {
    if (type != INTEGER) {
      throw new ExprFormatException(this + " is not an integer");
    }
    return ((Long) value).intValue();
  }

  public double asDouble() throws ExprFormatException {
    if (type == INTEGER || type == REAL) {
      return ((Number) value).doubleValue();
    }
    if (rationalQ()) {
      return args[0].asDouble() / args[1].asDouble();
    }
    throw new ExprFormatException(this + " is not a number");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Expr)) {
      return false;
    }
    Expr e = (Expr) o;
    return type == e.type && (type == NORMAL ? head.equals(e.head) && Arrays.equals(args, e.args) : value.equals(e.value));
  }

  @Override
  public int hashCode() {
    return type == NORMAL ? 31 * head.hashCode() + Arrays.hashCode(args) : value.hashCode();
  }

  /** The kernel's input form, such as {1, 2.5, "a"} or Style["x", Bold]. */
  @Override
  public String toString() {
    switch (type) {
      case STRING:
        return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
      case REAL:
        String s = value.toString();
        return s.endsWith(".0") ? s.substring(0, s.length()-1) : s;
      case NORMAL:
        StringBuilder b = new StringBuilder(listQ() ? "{" : head + "[");
        for (int i = 0; i < args.length; i++) {
          b.append(i > 0 ? ", " : "").append(args[i]);
        }
        return b.append(listQ() ? "}" : "]").toString();
      default:
        return value.toString();
    }
  }
}
