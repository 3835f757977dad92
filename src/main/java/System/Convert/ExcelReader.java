/*
 * Turns each sheet of a POI workbook into a list of rows of cell Exprs. Formulas are evaluated in
 * memory unless their text is wanted, merged regions are marked, and each cell can be wrapped in a
 * Style carrying its font, borders, alignment and number format. The constructor opens the file
 * and builds the formula evaluator that every cell read uses, and dispose closes the workbook, so
 * all reads must come before it. The static helpers below build the list, grid, date, colour,
 * image and Style Exprs, and LegacyExcelReader calls them too, so both readers give the same
 * shapes.
 */
package System.Convert;

import com.wolfram.jlink.Expr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import System.Convert.ExcelWriter.ExcelFormat;

/**
 * Reads an .xls or .xlsx workbook with POI, opened read-only, into the Exprs that {@link ExcelWriter#write} takes.
 * Its static methods build those Exprs for {@link LegacyExcelReader} too.
 */
class ExcelReader implements ExcelReaderInterface {

  private final Workbook workbook;

  private final FormulaEvaluator evaluator;

  /** @throws RuntimeException where POI can't open the file */
  ExcelReader(String fn) {
    try {
      // The null password and the true flag open the file read-only, so the changes evaluateInCell
      // makes are never written back to disk.
      workbook = WorkbookFactory.create(new File(fn), null, true);
    } catch (IOException | InvalidFormatException e) {
      // Callers see a single unchecked exception type, with the POI or I/O failure as its cause.
      throw new RuntimeException(e);
    }
    evaluator = workbook.getCreationHelper().createFormulaEvaluator();
  }

  @Override
  public void dispose() {
    try {
      // A failed close is only logged, so dispose never throws for I/O.
      workbook.close();
    } catch (IOException e) {
      ExcelDump.debugException(e);
    }
  }

  @Override
  public ExcelFormat getExcelFormat() {
    // Any workbook that isn't .xlsx is reported as .xls.
    return workbook instanceof XSSFWorkbook ? ExcelFormat.XSSF : ExcelFormat.HSSF;
  }

  @Override
  public Expr getNames() {
    Expr[] names = new Expr[workbook.getNumberOfSheets()];
    for (int i = 0; i < names.length; i++) {
      names[i] = new Expr(workbook.getSheetName(i));
    }
    return list(names);
  }

  @Override
  public Expr read(boolean wantFormulas, boolean groupCells, boolean addFormat) {
    Expr[] sheets = new Expr[workbook.getNumberOfSheets()];
    for (int i = 0; i < sheets.length; i++) {
      sheets[i] = read(workbook.getSheetAt(i), wantFormulas, groupCells, addFormat);
    }
    return list(sheets);
  }

  @Override
  public Expr read(String sheetName, boolean wantFormulas, boolean groupCells) {
    return read(ExcelDump.getSheet(workbook, sheetName, "Import"), wantFormulas, groupCells, false);
  }

  @Override
  public Expr read(int n, boolean wantFormulas, boolean groupCells) {
    // n counts from 1, so 1 becomes index 0; zero and negative n are passed to ExcelDump.getSheet
    // unchanged.
    return read(ExcelDump.getSheet(workbook, n > 0 ? n-1 : n, "Import"), wantFormulas, groupCells, false);
  }

  // The rows of a sheet, or $Failed for a sheet that isn't there
  private Expr read(Sheet sheet, boolean wantFormulas, boolean groupCells, boolean addFormat) {
    if (null == sheet) {
      return ExcelDump.FAILED;
    }
    // getLastCellNum is one past a row's last cell, so the widest row sets the column count; a row
    // with no cells gives -1 and leaves the count as it is.
    int numCols = 0;
    for (Row row : sheet) {
      numCols = Math.max(numCols, row.getLastCellNum());
    }
    // getLastRowNum is 0 both for an empty sheet and for a sheet holding only row 0, so the
    // physical row count tells the two apart. With rows 0 and 4 present, the grid has 5 rows and
    // rows 1 to 3 stay empty strings.
    Expr[][] cells = grid(sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum()+1, numCols);
    for (Row row : sheet) {
      for (Cell cell : row) {
        // Cells are placed by their own row and column indices, so missing rows and cells keep the
        // grid's empty string.
        cells[row.getRowNum()][cell.getColumnIndex()] = read(cell, wantFormulas, addFormat);
      }
    }
    if (groupCells) {
      // Merged regions are marked only after all values are in place, so each region's top-left
      // value survives and the other cells become span markers.
      for (CellRangeAddress range : sheet.getMergedRegions()) {
        group(cells, range.getFirstRow(), range.getLastRow(), range.getFirstColumn(), range.getLastColumn());
      }
    }
    return table(cells);
  }

  private Expr read(Cell cell, boolean wantFormulas, boolean addFormat) {
    if (!wantFormulas) {
      evaluator.evaluateInCell(cell); // a formula gives way to its value, in memory only
    }
    Expr value;
    // With wantFormulas false, evaluateInCell has already given a formula cell its result type, so
    // the formula case is reached only when the formula text is wanted.
    switch (cell.getCellType()) {
      case Cell.CELL_TYPE_FORMULA:
        value = new Expr(cell.getCellFormula());
        break;
      case Cell.CELL_TYPE_NUMERIC:
        // Excel stores dates as numbers, so only the cell's date format tells a date from a plain
        // number; dates are read in the JVM's default time zone.
        if (DateUtil.isCellDateFormatted(cell)) {
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(cell.getDateCellValue());
          value = dateList(calendar);
        } else {
          value = new Expr(cell.getNumericCellValue());
        }
        break;
      case Cell.CELL_TYPE_STRING:
        value = new Expr(cell.getStringCellValue());
        break;
      case Cell.CELL_TYPE_BOOLEAN:
        value = cell.getBooleanCellValue() ? ExcelDump.TRUE : ExcelDump.FALSE;
        break;
      case Cell.CELL_TYPE_ERROR:
        // The error code becomes its Excel text, such as #DIV/0!.
        value = new Expr(FormulaError.forInt(cell.getErrorCellValue()).getString());
        break;
      default:
        // Blank cells and any other cell type read as an empty string, the same as a cell that
        // isn't there at all.
        value = ExcelDump.EMPTY_STRING;
    }
    Hyperlink link = cell.getHyperlink();
    if (null != link) {
      // A linked cell becomes Hyperlink[value, address], wrapped around whatever value was read.
      value = new Expr(ExcelDump.HYPERLINK, new Expr[] { value, new Expr(link.getAddress()) });
    }
    return addFormat ? format(cell, value) : value;
  }

  private Expr format(Cell cell, Expr value) {
    CellStyle style = cell.getCellStyle();
    // Font 0 is taken as the workbook's default font, and size, family and colour are reported
    // only where they differ from it.
    Font font = workbook.getFontAt(style.getFontIndex());
    Font normal = workbook.getFontAt((short) 0);
    short horizontal = style.getAlignment();
    short vertical = style.getVerticalAlignment();
    // Font heights are in twentieths of a point, so a height of 240 is reported as 12.0. A -1 or
    // null means the setting is the same as the default, and locked counts only when the sheet is
    // protected.
    return style(value, font.getBold(), font.getItalic(), Font.U_NONE != font.getUnderline(), font.getStrikeout(),
            Font.SS_SUB == font.getTypeOffset() ? ExcelDump.SUBSCRIPT
                    : Font.SS_SUPER == font.getTypeOffset() ? ExcelDump.SUPERSCRIPT : null,
            font.getFontHeight() != normal.getFontHeight() ? font.getFontHeight() / 20.0 : -1,
            font.getFontName().equals(normal.getFontName()) ? null : font.getFontName(),
            fontColor(font, normal),
            (CellStyle.BORDER_NONE != style.getBorderTop() ? ExcelDump.BORDER_TOP : 0)
                    | (CellStyle.BORDER_NONE != style.getBorderLeft() ? ExcelDump.BORDER_LEFT : 0)
                    | (CellStyle.BORDER_NONE != style.getBorderBottom() ? ExcelDump.BORDER_BOTTOM : 0)
                    | (CellStyle.BORDER_NONE != style.getBorderRight() ? ExcelDump.BORDER_RIGHT : 0),
            CellStyle.ALIGN_LEFT == horizontal ? ExcelDump.LEFT : CellStyle.ALIGN_RIGHT == horizontal ? ExcelDump.RIGHT
                    : CellStyle.ALIGN_CENTER == horizontal ? ExcelDump.CENTER
                    : CellStyle.ALIGN_JUSTIFY == horizontal ? ExcelDump.TEXT_JUSTIFICATION : null,
            CellStyle.VERTICAL_TOP == vertical ? ExcelDump.TOP
                    : CellStyle.VERTICAL_CENTER == vertical ? ExcelDump.CENTER : null,
            style.getDataFormatString(),
            style.getLocked() && cell.getSheet().getProtect(),
            style.getHidden());
  }

  // RGBColor[r, g, b] of a font whose colour isn't the default font's, else null
  private Expr fontColor(Font font, Font normal) {
    // An .xlsx font without RGB, or with the same RGB as the default font, reports no colour;
    // otherwise its signed bytes are masked to 0..255.
    if (font instanceof XSSFFont) {
      XSSFColor color = ((XSSFFont) font).getXSSFColor();
      XSSFColor normalColor = ((XSSFFont) normal).getXSSFColor();
      byte[] rgb = null != color ? color.getRGB() : null;
      if (null == rgb || null != normalColor && Arrays.equals(rgb, normalColor.getRGB())) {
        return null;
      }
      return rgbColor(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
    }
    // Any other font holds a palette index, which is looked up in the .xls palette; the default
    // font's index, or an index missing from the palette, gives null.
    HSSFColor color = ((HSSFWorkbook) workbook).getCustomPalette().getColor(font.getColor());
    if (font.getColor() == normal.getColor() || null == color) {
      return null;
    }
    short[] rgb = color.getTriplet();
    return rgbColor(rgb[0], rgb[1], rgb[2]);
  }

  @Override
  public Expr readImages() {
    Expr[] sheets = new Expr[workbook.getNumberOfSheets()];
    for (int i = 0; i < sheets.length; i++) {
      List<Expr> images = new ArrayList<Expr>();
      // A sheet without drawings has no patriarch and gets an empty list.
      Drawing<?> drawing = workbook.getSheetAt(i).getDrawingPatriarch();
      if (null != drawing) {
        for (Shape shape : drawing) {
          if (shape instanceof Picture) {
            PictureData data = ((Picture) shape).getPictureData();
            ClientAnchor anchor = ((Picture) shape).getClientAnchor();
            // The anchor's first column and row place the picture; shapes that aren't pictures are
            // skipped.
            images.add(image(data.getData(), data.getPictureType(), anchor.getCol1(), anchor.getRow1()));
          }
        }
      }
      sheets[i] = list(images.toArray(ExcelDump.noExprs));
    }
    return list(sheets);
  }

  //------------------------------------------------------------------------------------------------------------------
  // The Exprs of both readers

  static Expr list(Expr... items) {
    return new Expr(Expr.SYM_LIST, items);
  }

  private static Expr rule(Expr lhs, Expr rhs) {
    return new Expr(ExcelDump.RULE, new Expr[] { lhs, rhs });
  }

  /** A grid of empty cells */
  static Expr[][] grid(int numRows, int numCols) {
    // Every cell starts as the empty string, so any position that nothing fills reads as empty.
    Expr[][] cells = new Expr[numRows][numCols];
    for (Expr[] row : cells) {
      Arrays.fill(row, ExcelDump.EMPTY_STRING);
    }
    return cells;
  }

  /** The list of the rows of cells */
  static Expr table(Expr[][] cells) {
    Expr[] rows = new Expr[cells.length];
    for (int r = 0; r < rows.length; r++) {
      rows[r] = list(cells[r]);
    }
    return list(rows);
  }

  /** Marks a merged region as {@link ExcelWriter#addMergedCells} takes it: its top left cell keeps its value */
  static void group(Expr[][] cells, int firstRow, int lastRow, int firstCol, int lastCol) {
    // The bounds checks skip any part of a region that lies outside the grid. For rows 0 to 1 and
    // columns 0 to 1, cell [0][0] keeps its value, [0][1] spans from the left, [1][0] spans from
    // above and [1][1] spans from both.
    for (int r = firstRow; r <= lastRow && r < cells.length; r++) {
      for (int c = firstCol; c <= lastCol && c < cells[r].length; c++) {
        if (r > firstRow || c > firstCol) {
          cells[r][c] = r == firstRow ? ExcelDump.SPAN_FROM_LEFT
                  : c == firstCol ? ExcelDump.SPAN_FROM_ABOVE : ExcelDump.SPAN_FROM_BOTH;
        }
      }
    }
  }

  /** {y, m, d, h, min, s} */
  static Expr dateList(Calendar date) {
    // Calendar months count from 0, hence the +1; milliseconds fold into the seconds, so 30 s and
    // 250 ms give 30.25.
    return list(new Expr(date.get(Calendar.YEAR)), new Expr(date.get(Calendar.MONTH)+1),
            new Expr(date.get(Calendar.DATE)), new Expr(date.get(Calendar.HOUR_OF_DAY)),
            new Expr(date.get(Calendar.MINUTE)), new Expr(date.get(Calendar.SECOND) + date.get(Calendar.MILLISECOND) / 1000.0));
  }

  /** RGBColor[r, g, b] of parts from 0 to 255 */
  static Expr rgbColor(int r, int g, int b) {
    // Each part is scaled to the range 0..1, so 255 becomes 1.0.
    return new Expr(ExcelDump.RGBCOLOR, new Expr[] { new Expr(r / 255.0), new Expr(g / 255.0), new Expr(b / 255.0) });
  }

  /** The entry of a picture that {@link ExcelWriter} writes */
  static Expr image(byte[] data, int type, int col, int row) {
    // ISO-8859-1 maps each byte to the one character with the same code, so the string carries the
    // picture's bytes unchanged.
    return list(new Expr(new String(data, StandardCharsets.ISO_8859_1)), new Expr(type), ExcelDump.AUTOMATIC,
            new Expr(col), new Expr(row));
  }

  /**
   * The value in Style[value, options...] with the options of {@link ExcelWriter}'s cell formats, or the value where
   * the format has none.
   * @param offset Subscript or Superscript, or null
   * @param fontSize in points, or -1 for the default font's
   * @param fontFamily null for the default font's
   * @param fontColor null for the default font's
   * @param frame the BORDER_* bits of {@link ExcelDump}
   * @param horizontal Left, Right or Center, TextJustification for justified text, or null
   * @param vertical Top or Center, or null for Bottom
   * @param format the number format, left out where it is General
   * @param locked locked in a protected sheet
   */
  static Expr style(Expr value, boolean bold, boolean italic, boolean underlined, boolean struck, Expr offset,
                    double fontSize, String fontFamily, Expr fontColor, int frame, Expr horizontal, Expr vertical,
                    String format, boolean locked, boolean hidden) {
    List<Expr> options = new ArrayList<Expr>();
    // The value comes first in the options, wrapped in Subscript or Superscript where an offset is
    // given.
    options.add(null != offset ? new Expr(offset, new Expr[] { value }) : value);
    if (bold) {
      options.add(ExcelDump.BOLD);
    }
    if (italic) {
      options.add(ExcelDump.ITALIC);
    }
    if (underlined) {
      options.add(ExcelDump.UNDERLINED);
    }
    if (struck) {
      options.add(ExcelDump.STRIKETHROUGH);
    }
    if (fontSize > 0) {
      // A whole size such as 12.0 goes out as the integer 12, and a fractional one such as 10.5 as
      // a real; -1 and any other non-positive size add nothing.
      options.add(rule(ExcelDump.FONT_SIZE, fontSize % 1 == 0 ? new Expr((long) fontSize) : new Expr(fontSize)));
    }
    if (null != fontFamily) {
      options.add(rule(ExcelDump.FONT_FAMILY, new Expr(fontFamily)));
    }
    if (null != fontColor) {
      options.add(rule(ExcelDump.FONT_COLOR, fontColor));
    }
    if (0 != frame) {
      options.add(rule(ExcelDump.FRAME, new Expr(frame)));
    }
    // Justified text gets its own TextJustification -> 1 rule and clears horizontal, so the
    // Alignment that follows comes only from vertical, if it appears at all.
    if (ExcelDump.TEXT_JUSTIFICATION.equals(horizontal)) {
      options.add(rule(ExcelDump.TEXT_JUSTIFICATION, Expr.INT_ONE));
      horizontal = null;
    }
    if (null != horizontal || null != vertical) {
      // Whichever half of the pair is missing is filled with Automatic or Bottom.
      options.add(rule(ExcelDump.ALIGNMENT, list(null != horizontal ? horizontal : ExcelDump.AUTOMATIC,
              null != vertical ? vertical : ExcelDump.BOTTOM)));
    }
    // A null or empty format, and General in any letter case, add nothing.
    if (null != format && !format.isEmpty() && !"General".equalsIgnoreCase(format)) {
      options.add(new Expr(format));
    }
    if (locked) {
      options.add(ExcelDump.LOCKED);
    }
    if (hidden) {
      options.add(ExcelDump.INVISIBLE_RULE);
    }
    // With no options the bare value is returned, but an offset alone still gives
    // Style[Subscript[value]] or Style[Superscript[value]].
    return options.size() == 1 && null == offset ? value : new Expr(ExcelDump.STYLE, options.toArray(ExcelDump.noExprs));
  }
}
