package System.Convert;

import com.wolfram.jlink.Expr;

/**
 * Looks up values in a list of rules, such as the metadata that the kernel hands {@link ExcelDump#write}:
 * <code>{"Author" -> "Jo", "Comments" -> "Q3 figures"}</code>, or a single rule.
 */
class Options {

  private final Expr rules;

  private Options(Expr rules) {
    this.rules = rules.listQ() ? rules : new Expr(Expr.SYM_LIST, new Expr[] { rules });
  }

  static Options getInstance(Expr metaData) {
    return new Options(metaData);
  }

  /** The right side of the first rule whose left side is key, or null where there is none */
  Expr get(Expr key) {
    for (int i = 1; i <= rules.length(); i++) {
      Expr rule = rules.part(i);
      if (ExcelDump.RULE.equals(rule.head()) && rule.length() == 2 && key.equals(rule.part(1))) {
        return rule.part(2);
      }
    }
    return null;
  }
}
