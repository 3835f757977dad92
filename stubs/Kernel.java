// Stand-in for the Wolfram kernel's part of Export and Import, which call ExcelDump through J/Link:
// the kernel can't be had here.

import com.wolfram.jlink.Expr;

import System.Convert.ExcelDump;

/** Exports a small table to an .xls or .xlsx file, or imports one: java Kernel export|import FILE */
public class Kernel {

  private static Expr symbol(String name) {
    return new Expr(Expr.SYMBOL, name);
  }

  private static Expr list(Expr... items) {
    return new Expr(Expr.SYM_LIST, items);
  }

  public static void main(String[] args) {
    if (args.length != 2 || !args[0].matches("export|import")) {
      System.err.println("usage: Kernel export|import FILE");
      System.exit(2);
    }
    String fn = args[1];
    if (args[0].equals("export")) {
      Expr empty = new Expr("");
      Expr[][][] data = { {
        { new Expr(symbol("Style"), new Expr[] { new Expr("Item"), symbol("Bold") }), new Expr("Amount"), new Expr("Due") },
        { new Expr("Apples"), new Expr(3), list(new Expr(2024), new Expr(1), new Expr(15)) },
        { new Expr("Pears"), new Expr(2.5), list(new Expr(2024), new Expr(2), new Expr(1)) },
        { new Expr("Total"), empty, empty },
        { new Expr("Paid in full"), symbol("SpanFromLeft"), symbol("SpanFromLeft") }
      } };
      Expr[][][] formulas = { { {}, {}, {}, { empty, new Expr("SUM(B2:B3)") } } };
      System.out.println(ExcelDump.write(fn, new String[] { "Sheet1" }, data, formulas, new Expr[0][][], true,
              symbol("DateObject"), null));
    } else {
      System.out.println(ExcelDump.getNames(fn));
      System.out.println(ExcelDump.read(fn, false, true, true));
    }
  }
}
