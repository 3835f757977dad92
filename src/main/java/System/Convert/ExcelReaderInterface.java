package System.Convert;

import com.wolfram.jlink.Expr;

import System.Convert.ExcelWriter.ExcelFormat;

/**
 * A workbook opened for Import by {@link ExcelDump}. What its reads give is what {@link ExcelWriter#write} takes.
 */
interface ExcelReaderInterface {

  /** Closes the file; may be called more than once */
  void dispose();

  ExcelFormat getExcelFormat();

  /** The list of the sheet names, in order */
  Expr getNames();

  /** A list with the rows of each sheet */
  Expr read(boolean wantFormulas, boolean groupCells, boolean addFormat);

  /** The rows of the sheet with that name, or $Failed */
  Expr read(String sheetName, boolean wantFormulas, boolean groupCells);

  /** The rows of the n-th sheet, counting from 1, or from the end for a negative n; or $Failed */
  Expr read(int n, boolean wantFormulas, boolean groupCells);

  /** For each sheet, the list of its pictures: {data, type, Automatic, column, row} */
  Expr readImages();
}
