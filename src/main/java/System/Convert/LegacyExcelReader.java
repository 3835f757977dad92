/*
 * Reads .xls files with JExcelApi, after first rewriting the file in memory so that the user name
 * in its WRITEACCESS record can't stop the parse. Sheets are read cell by cell over their full row
 * and column extent. Each value or formula text goes through ExcelReader's shared helpers, so the
 * Exprs match what the POI reader gives. Formats come from the workbook's formatting records, with
 * the first XF record's font taken as the default. A request for a sheet that isn't there posts an
 * Import::noelem message and gives $Failed.
 */
package System.Convert;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.StdLink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import jxl.BooleanCell;
import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.ErrorCell;
import jxl.FormulaCell;
import jxl.Image;
import jxl.NumberCell;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.biff.formula.FormulaErrorCode;
import jxl.biff.formula.FormulaException;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.CellFormat;
import jxl.format.Font;
import jxl.format.RGB;
import jxl.format.ScriptStyle;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.read.biff.BiffException;
import jxl.read.biff.WorkbookParser;

import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.LittleEndian;

import System.Convert.ExcelWriter.ExcelFormat;

/**
 * Reads the .xls workbooks that POI refuses, such as Excel 5.0/95 files, with JExcelApi into the same Exprs as
 * {@link ExcelReader}.
 */
class LegacyExcelReader implements ExcelReaderInterface {

  private static final TimeZone GMT = TimeZone.getTimeZone("GMT"); // jxl reads dates as GMT

  /**
   * These are the record ids that withoutUserName scans for; the scan stops at the first EOF
   * record.
   */
  private static final int WRITEACCESS = 0x5C;

  private static final int EOF = 0x0A;

  private final Workbook workbook;

  /** @throws RuntimeException where JExcelApi can't open the file */
  LegacyExcelReader(String fn) {
    try {
      workbook = Workbook.getWorkbook(new ByteArrayInputStream(withoutUserName(fn)));
    } catch (IOException | BiffException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The file with the length of the user name in its WRITEACCESS record set to 0 where JExcelApi reads it, which is
   * not where Excel 95 files have it: JExcelApi would fail on the name.
   */
  private static byte[] withoutUserName(String fn) throws IOException {
    // The file is opened read-only, and only the copied bytes are changed.
    NPOIFSFileSystem file = new NPOIFSFileSystem(new File(fn), true);
    try {
      // Older BIFF files name the workbook stream Book, and newer ones name it Workbook.
      String name = file.getRoot().hasEntry("Book") ? "Book" : "Workbook";
      byte[] book = IOUtils.toByteArray(file.createDocumentInputStream(name));
      int sid = 0;
      // Each record starts with a 2-byte id and a 2-byte length, both little-endian, so the next
      // record begins 4 + length bytes on. The loop ends at the first EOF record, or when no full
      // header is left.
      for (int pos = 0; pos+4 <= book.length && EOF != sid; pos += 4 + LittleEndian.getUShort(book, pos+2)) {
        sid = LittleEndian.getUShort(book, pos);
        if (WRITEACCESS == sid && pos+5 < book.length) {
          // A record's data begins at pos+4, so pos+5 is its second data byte; the bounds check
          // keeps a truncated record from running past the end.
          book[pos+5] = 0;
        }
      }
      // The new file system holds only the patched workbook stream, under its original name.
      POIFSFileSystem copy = new POIFSFileSystem();
      copy.createDocument(new ByteArrayInputStream(book), name);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      copy.writeFilesystem(bytes);
      return bytes.toByteArray();
    } finally {
      // The source file is closed on both success and failure.
      file.close();
    }
  }

  @Override
  public void dispose() {
    workbook.close();
  }

  @Override
  public ExcelFormat getExcelFormat() {
    return ExcelFormat.HSSF;
  }

  @Override
  public Expr getNames() {
    String[] names = workbook.getSheetNames();
    Expr[] exprs = new Expr[names.length];
    for (int i = 0; i < names.length; i++) {
      exprs[i] = new Expr(names[i]);
    }
    return ExcelReader.list(exprs);
  }

  @Override
  public Expr read(boolean wantFormulas, boolean groupCells, boolean addFormat) {
    Expr[] sheets = new Expr[workbook.getNumberOfSheets()];
    for (int i = 0; i < sheets.length; i++) {
      sheets[i] = read(workbook.getSheet(i), wantFormulas, groupCells, addFormat);
    }
    return ExcelReader.list(sheets);
  }

  @Override
  public Expr read(String sheetName, boolean wantFormulas, boolean groupCells) {
    Sheet sheet = workbook.getSheet(sheetName);
    if (null == sheet) {
      // An unknown sheet name posts Import::noelem with that name before giving $Failed.
      StdLink.getLink().message("Import::noelem", new String[] { sheetName, "XLS" });
      return ExcelDump.FAILED;
    }
    return read(sheet, wantFormulas, groupCells, false);
  }

  @Override
  public Expr read(int n, boolean wantFormulas, boolean groupCells) {
    // n counts from 1, and a negative n counts from the end: with 3 sheets, -1 gives index 2. Zero
    // gives index 3, which is out of range, and the message then names sheet 4.
    int index = n > 0 ? n-1 : n + workbook.getNumberOfSheets();
    if (index < 0 || index >= workbook.getNumberOfSheets()) {
      StdLink.getLink().message("Import::noelem", new String[] { String.valueOf(index+1), "XLS" });
      return ExcelDump.FAILED;
    }
    return read(workbook.getSheet(index), wantFormulas, groupCells, false);
  }

  private Expr read(Sheet sheet, boolean wantFormulas, boolean groupCells, boolean addFormat) {
    // The grid spans the sheet's full rows and columns and every position is read, so empty
    // positions get the empty string from value.
    Expr[][] cells = ExcelReader.grid(sheet.getRows(), sheet.getColumns());
    for (int r = 0; r < cells.length; r++) {
      for (int c = 0; c < cells[r].length; c++) {
        // JExcelApi's getCell takes the column first and the row second.
        cells[r][c] = read(sheet, sheet.getCell(c, r), wantFormulas, addFormat);
      }
    }
    if (groupCells) {
      for (Range range : sheet.getMergedCells()) {
        ExcelReader.group(cells, range.getTopLeft().getRow(), range.getBottomRight().getRow(),
                range.getTopLeft().getColumn(), range.getBottomRight().getColumn());
      }
    }
    return ExcelReader.table(cells);
  }

  private Expr read(Sheet sheet, Cell cell, boolean wantFormulas, boolean addFormat) {
    // Formula text is used only when asked for; otherwise value reads the cell through whichever
    // JExcelApi cell interfaces it implements.
    Expr value = wantFormulas && cell instanceof FormulaCell ? formula((FormulaCell) cell) : value(cell);
    CellFormat format = cell.getCellFormat();
    return addFormat && null != format ? format(sheet, format, value) : value;
  }

  // The formula's text, or its value where JExcelApi can't give the text
  private Expr formula(FormulaCell cell) {
    try {
      return new Expr(cell.getFormula());
    } catch (FormulaException e) {
      ExcelDump.debugException(e);
      // Where the formula text can't be rebuilt, the cell's value stands in, so one bad formula
      // never fails the whole read.
      return value(cell);
    }
  }

  private Expr value(Cell cell) {
    if (cell instanceof DateCell) {
      // Reading the fields in GMT gives back the clock values stored in the cell, rather than
      // shifting them into the local time zone.
      Calendar calendar = Calendar.getInstance(GMT);
      calendar.setTime(((DateCell) cell).getDate());
      return ExcelReader.dateList(calendar);
    } else if (cell instanceof NumberCell) {
      return new Expr(((NumberCell) cell).getValue());
    } else if (cell instanceof BooleanCell) {
      return ((BooleanCell) cell).getValue() ? ExcelDump.TRUE : ExcelDump.FALSE;
    } else if (cell instanceof ErrorCell) {
      return new Expr(FormulaErrorCode.getErrorCode(((ErrorCell) cell).getErrorCode()).getDescription());
    } else if (CellType.EMPTY == cell.getType()) {
      return ExcelDump.EMPTY_STRING;
    }
    // Labels, and any other kind of cell, give their displayed text.
    return new Expr(cell.getContents());
  }

  private Expr format(Sheet sheet, CellFormat format, Expr value) {
    Font font = format.getFont();
    // The font of XF record 0 serves as the default, as font 0 does in ExcelReader; size, name and
    // colour are reported only where they differ from it.
    Font normal = ((WorkbookParser) workbook).getFormattingRecords().getXFRecord(0).getFont();
    // The font's colour index is resolved through the workbook palette, and a null result reports
    // no colour.
    RGB rgb = ((WorkbookParser) workbook).getFormattingRecords().getColourRGB(font.getColour());
    Alignment horizontal = format.getAlignment();
    VerticalAlignment vertical = format.getVerticalAlignment();
    // Weights of 700 and above count as bold, and point sizes are already in points, unlike POI's
    // font heights.
    return ExcelReader.style(value, font.getBoldWeight() >= 700, font.isItalic(),
            UnderlineStyle.NO_UNDERLINE != font.getUnderlineStyle(), font.isStruckout(),
            ScriptStyle.SUBSCRIPT == font.getScriptStyle() ? ExcelDump.SUBSCRIPT
                    : ScriptStyle.SUPERSCRIPT == font.getScriptStyle() ? ExcelDump.SUPERSCRIPT : null,
            font.getPointSize() != normal.getPointSize() ? font.getPointSize() : -1,
            font.getName().equals(normal.getName()) ? null : font.getName(),
            font.getColour() == normal.getColour() || null == rgb ? null
                    : ExcelReader.rgbColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue()),
            (BorderLineStyle.NONE != format.getBorder(Border.TOP) ? ExcelDump.BORDER_TOP : 0)
                    | (BorderLineStyle.NONE != format.getBorder(Border.LEFT) ? ExcelDump.BORDER_LEFT : 0)
                    | (BorderLineStyle.NONE != format.getBorder(Border.BOTTOM) ? ExcelDump.BORDER_BOTTOM : 0)
                    | (BorderLineStyle.NONE != format.getBorder(Border.RIGHT) ? ExcelDump.BORDER_RIGHT : 0),
            Alignment.LEFT == horizontal ? ExcelDump.LEFT : Alignment.RIGHT == horizontal ? ExcelDump.RIGHT
                    : Alignment.CENTRE == horizontal ? ExcelDump.CENTER
                    : Alignment.JUSTIFY == horizontal ? ExcelDump.TEXT_JUSTIFICATION : null,
            VerticalAlignment.TOP == vertical ? ExcelDump.TOP
                    : VerticalAlignment.CENTRE == vertical ? ExcelDump.CENTER : null,
            format.getFormat().getFormatString(),
            format.isLocked() && sheet.getSettings().isProtected(),
            false); // JExcelApi doesn't tell whether a cell is hidden
  }

  @Override
  public Expr readImages() {
    Expr[] sheets = new Expr[workbook.getNumberOfSheets()];
    for (int i = 0; i < sheets.length; i++) {
      Sheet sheet = workbook.getSheet(i);
      Expr[] images = new Expr[sheet.getNumberOfImages()];
      for (int j = 0; j < images.length; j++) {
        Image image = sheet.getDrawing(j);
        // Every image is given the PNG picture type, and its fractional column and row are
        // truncated by the int casts, so 2.6 becomes column 2.
        images[j] = ExcelReader.image(image.getImageData(), org.apache.poi.ss.usermodel.Workbook.PICTURE_TYPE_PNG,
                (int) image.getColumn(), (int) image.getRow());
      }
      sheets[i] = ExcelReader.list(images);
    }
    return ExcelReader.list(sheets);
  }
}
