/*
 * Builds an XLS or XLSX workbook from arrays of J/Link expressions sent by the kernel, then writes
 * it to a file or stream. write works one sheet at a time: writeSheet fills cell values and
 * writeFormulaData overwrites cells with formulas. While formatting is on, addMergedCells and
 * writeSheetFormat then apply spans and Style options, and images go on their own sheets last.
 * Styles and fonts are shared through this writer's CellStyleManager and ExcelFontManager. Author
 * and comments reach the workbook only when writeFile runs. The sheet, row, cell and image loops
 * check the kernel link for an interrupt and stop early.
 */
package System.Convert;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.ExprFormatException;
import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.StdLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An object of this class represents an Excel workbook that is being built for output. This object may create a file <code>XLS</code> or
 * <code>XLSX</code> for which it then also may set various properties including all data held by this object.
 * @see ExcelDump
 */
public class ExcelWriter {

  /**
   * Tracks the merged regions of one sheet while spans are worked out. It starts with the regions
   * the sheet already has and collects new or extended ranges in memory. addToSheet then registers
   * only ranges not yet known, so a second call does not add a region twice.
   */
  private static class MutableCellGroups implements Iterable<CellRangeAddress> {

    private final Collection<CellRangeAddress> groups;

    /**
     * Regions already on the sheet, plus those registered by addToSheet, so they are skipped when
     * adding.
     */
    private final Collection<CellRangeAddress> knownGroups;

    private final Sheet sheet;

    public MutableCellGroups(Sheet sheet) {
      this.sheet = sheet;
      groups = new ArrayList<CellRangeAddress>();
      // Visits indices from count-1 down to 0.
      for (int i = sheet.getNumMergedRegions(); i-->0; ) {
        groups.add(sheet.getMergedRegion(i));
      }
      knownGroups = new ArrayList<CellRangeAddress>(groups);
    }

    public boolean add(CellRangeAddress region) {
      return groups.add(region);
    }

    public boolean remove(Object group) {
      return groups.remove(group);
    }

    public boolean contains(CellRangeAddress group) {
      return groups.contains(group);
    }

    /**
     * Linear scan that returns the first tracked range covering the cell, or null when none does.
     */
    public CellRangeAddress get(int column, int row) {
      for (CellRangeAddress range : groups) {
        if (contains(range, column, row)) {
          return range;
        }
      }
      return null;
    }

    public boolean contains(int column, int row) {
      return null != get(column, row);
    }

    /**
     * Finds a range whose left column is column and whose bottom row is row, so a cell directly
     * below can extend it downward; null when no range ends there.
     */
    public CellRangeAddress getBottomLeft(int column, int row) {
      for (CellRangeAddress range : groups) {
        if (column == range.getFirstColumn() && row == range.getLastRow()) {
          return range;
        }
      }
      return null;
    }

    /**
     * Bounds test on both axes, inclusive at both ends.
     */
    private static boolean contains(CellRangeAddress cellGroup, int column, int row) {
      return column >= cellGroup.getFirstColumn() && row >= cellGroup.getFirstRow() &&
              column <= cellGroup.getLastColumn() && row <= cellGroup.getLastRow();
    }

    /**
     * Only ranges missing from knownGroups go to the sheet, and each one is then recorded so a
     * later call skips it.
     */
    public void addToSheet() {
      Collection<CellRangeAddress> newGroups = new ArrayList<CellRangeAddress>(groups);
      newGroups.removeAll(knownGroups);
      for (CellRangeAddress region : newGroups) {
        sheet.addMergedRegion(region);
        knownGroups.add(region);
      }
    }

    @Override
    public Iterator<CellRangeAddress> iterator() {
      return groups.iterator();
    }
  }

  /**
   * HSSF is the binary XLS format and XSSF the XML-based XLSX format; toString gives the name used
   * in kernel messages.
   */
  public static enum ExcelFormat {

    HSSF {

      @Override
      public String toString() {
        return "XLS";
      }
    },

    XSSF {

      @Override
      public String toString() {
        return "XLSX";
      }
    };

    /**
     * Chooses by suffix alone, ignoring case: "Book.XLSX" gives XSSF, while "data.xls" or any
     * other name gives HSSF.
     */
    public static ExcelFormat formatOf(String filename) {
      return filename.toLowerCase().endsWith("xlsx") ? XSSF : HSSF;
    }
  }

  public static final Expr AUTHOR_OPTION = new Expr("Author");

  public static final Expr COMMENT_OPTION = new Expr("Comments");

  private static final String WORKBOOK_AUTHOR = "Wolfram Language";

  private static final String ALPHA_WORKBOOK_AUTHOR = "Wolfram|Alpha";

  private static final String ALPHA_WORKBOOK_COMMENTS =
          "Created by Wolfram|Alpha. Subject to Pro License. www.wolframalpha.com";

  private static final String ALPHA_WORKBOOK_HYPERLINK = "http://www.wolframalpha.com/";

  /**
   * Shared by every writer and read only in the constructor, so setAlpha affects only writers
   * created afterward.
   */
  private static volatile boolean isAlpha = false;

  private final Workbook workbook;

  private final ExcelFormat excelFormat;

  private final ExcelFontManager fontManager;

  private final CellStyleManager cellStyleManager;

  /**
   * When false, Style wrappers are not unwrapped, and merges and cell formats are skipped.
   */
  private boolean hasFormat = true;

  /**
   * Head that marks a date-object expression; setting it to the ExcelDump NULL symbol turns
   * date-object recognition off.
   */
  private Expr dateObject = ExcelDump.DATE_OBJECT;

  private String workbookAuthor;

  private String workbookComments;

  private String workbookHyperlink;

  /**
   * Creates the empty POI workbook; any format other than XSSF gives HSSF. The font and style
   * managers are bound to this workbook. The default metadata depends on the static isAlpha flag
   * at the moment of construction.
   */
  public ExcelWriter(ExcelFormat format) {
    switch (format) {
      case XSSF:
        workbook = new XSSFWorkbook();
        excelFormat = format;
        break;
      default:
        workbook = new HSSFWorkbook();
        excelFormat = ExcelFormat.HSSF;
        break;
    }

    fontManager = new ExcelFontManager(workbook);
    cellStyleManager = new CellStyleManager(workbook, fontManager);

    if (isAlpha) {
      workbookAuthor  = ALPHA_WORKBOOK_AUTHOR;
      workbookComments = ALPHA_WORKBOOK_COMMENTS;
      workbookHyperlink = ALPHA_WORKBOOK_HYPERLINK;
    } else {
      workbookAuthor = WORKBOOK_AUTHOR;
      workbookComments = "";
      workbookHyperlink = "";
    }
  }

  /**
   * For an existing file the result is its write permission. Otherwise the method tries to create
   * the file, so a true result leaves a new empty file on disk. A failed creation or an
   * IOException gives false.
   */
  static boolean canWrite(File file) {
    if (file.exists()) {
      return file.canWrite();
    }
    try {
      if (!file.createNewFile()) {
        return false;
      }
    } catch (IOException e) {
      ExcelDump.debugException(e);
      return false;
    }
    return file.canWrite();
  }

  static boolean canWrite(String file) {
    return canWrite(new File(file));
  }

  public static void setAlpha(boolean isAlpha) {
    ExcelWriter.isAlpha = isAlpha;
  }

  /**
   * Sends Export::fmterr, naming this writer's format, through the link of the current kernel
   * call.
   */
  private void issueMessage() {
    issueMessage(StdLink.getLink());
  }

  private void issueMessage(KernelLink link) {
    link.message("Export::fmterr", excelFormat.toString());
  }

  public boolean hasFormat() {
    return hasFormat;
  }

  public void hasFormat(boolean hasFormat) {
    this.hasFormat = hasFormat;
  }

  /**
   * True unless the date-object head is null or the NULL symbol.
   */
  public boolean isUseDateObject() {
    return null != getDateObject() && !ExcelDump.NULL.equals(getDateObject());
  }

  /**
   * Null restores the default DATE_OBJECT head; it does not turn recognition off.
   */
  public void setDateObject(Expr dateObject) {
    this.dateObject = null == dateObject ? ExcelDump.DATE_OBJECT : dateObject;
  }

  public Expr getDateObject() {
    return dateObject;
  }

  public String getAuthor() {
    return workbookAuthor;
  }

  /**
   * Null becomes the empty string so the metadata setters always receive a string; the comment and
   * hyperlink-base setters below do the same.
   */
  public void setAuthor(String author) {
    workbookAuthor = (null == author) ? "" : author;
  }

  public String getComments() {
    return workbookComments;
  }

  public void setComments(String comments) {
    workbookComments = (null == comments) ? "" : comments;
  }

  public String getHyperlinkBase() {
    return workbookHyperlink;
  }

  public void setHyperlinkBase(String hyperlinkBase) {
    workbookHyperlink = (null == hyperlinkBase) ? "" : hyperlinkBase;
  }

  /**
   * Called from writeFile(OutputStream), so author and comments set after the sheets were built
   * still reach the saved file.
   */
  private void modifyMetaData() {
    if (workbook instanceof XSSFWorkbook) {
      modifyXSSFMetaData();
    } else if (workbook instanceof HSSFWorkbook) {
      modifyHSSFMetaData();
    }
  }

  private void modifyHSSFMetaData() {
    assert workbook instanceof HSSFWorkbook;
    HSSFWorkbook w = (HSSFWorkbook) workbook;
    // Makes sure the summary property set exists before it is fetched; if it is still null, the
    // metadata is left unset.
    w.createInformationProperties();
    SummaryInformation si = w.getSummaryInformation();
    if (null == si) {
      return;
    }
    si.setAuthor(getAuthor());
    si.setComments(getComments());
  }

  private void modifyXSSFMetaData() {
    assert workbook instanceof XSSFWorkbook;
    XSSFWorkbook w = (XSSFWorkbook) workbook;
    POIXMLProperties properties = w.getProperties();
    POIXMLProperties.CoreProperties core = properties.getCoreProperties();
    core.setCreator(getAuthor());
    core.setDescription(getComments());
  }

  /**
   * The finally block closes the stream, so the file handle is released even when writing fails.
   */
  public void writeFile(File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      writeFile(out);
    } finally {
      out.close();
    }
  }

  public void writeFile(String file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      writeFile(out);
    } finally {
      out.close();
    }
  }

  /**
   * Leaves the stream open for the caller. Metadata is reapplied on every call, so repeated writes
   * reflect the latest setter values.
   */
  public void writeFile(OutputStream out) throws IOException {
    modifyMetaData();
    workbook.write(out);
  }

  /** Main write method */
  public Expr write(String[] names, Expr[][][] data, Expr[][][] formulas, Expr[][][] images) {
    // Sheet i is named names[i] and filled from data[i]. The names must match data one to one, or
    // Failed is returned before any sheet is touched. formulas and images may be shorter than
    // data.
    int num = data.length;
    int fnum = formulas.length;
    int imgnum = images.length;

    if (names.length != num) {
      return ExcelDump.FAILED;
    }

    KernelLink link = StdLink.getLink();
    for (int i = 0; i < num; ++i) {
      if (link.wasInterrupted()) {
        return ExcelDump.ABORTED;
      }
      // Formulas come after values so they overwrite them, and merges come before formats. A sheet
      // that could not be created is skipped and the others are still written.
      if (!writeSheet(names[i], data[i]).equals(ExcelDump.FAILED)) {
        if (i < fnum) {
          writeFormulaData(names[i], formulas[i]);
        }
        if (hasFormat) {
          addMergedCells(names[i], data[i]);
          writeSheetFormat(names[i], data[i]);
        }
      }
    }

    // A single image set goes on a sheet named Image; several go on Image1, Image2 and so on.
    if (imgnum == 1) {
      if (link.wasInterrupted()) {
        return ExcelDump.ABORTED;
      }
      writeImageData("Image", images[0]);
    } else {
      for (int i = 0; i < imgnum; ++i) {
        if (link.wasInterrupted()) {
          return ExcelDump.ABORTED;
        }
        writeImageData("Image" + (i + 1), images[i]);
      }
    }

    return ExcelDump.TRUE;
  }

  private Sheet getSheet(int sheetNum) {
    return ExcelDump.getSheet(workbook, sheetNum, "Export");
  }

  /**
   * Returns the named sheet, creating it when absent. POI rejects some names, such as duplicates
   * or names with disallowed characters, with IllegalArgumentException. That exception is logged,
   * Export::noelem is sent and null is returned.
   */
  private Sheet getSheet(String sheetName) {
    Sheet sheet = ExcelDump.getSheet(workbook, sheetName, null);
    if (sheet == null) {
      try {
        sheet = workbook.createSheet(sheetName);
      } catch (IllegalArgumentException e) {
        ExcelDump.debugException(e);
        StdLink.getLink().message("Export::noelem", new String[] { sheetName, excelFormat.toString() });
      }
    }
    return sheet;
  }

  /** Writes the formulas to the workbook overwriting what is already there */
  public Expr writeFormulaData(int sheetNum, Expr[][] formulas) {
    // Both public overloads return Failed only when the sheet cannot be found or created, and Null
    // otherwise.
    Sheet sheet = getSheet(sheetNum);
    if (sheet == null) {
      return ExcelDump.FAILED;
    }
    writeFormulaData(sheet, formulas);
    return ExcelDump.NULL;
  }

  /** Writes the formulas to the workbook overwriting what is already there */
  public Expr writeFormulaData(String sheetName, Expr[][] formulas) {
    Sheet sheet = getSheet(sheetName);
    if (sheet == null) {
      return ExcelDump.FAILED;
    }
    writeFormulaData(sheet, formulas);
    return ExcelDump.NULL;
  }

  // Writes formula data
  private void writeFormulaData(Sheet sheet, Expr[][] formulas) {
    // formulas[i] goes to row i and formulas[i][j] to column j, starting at the top-left cell.
    int num = formulas.length;

    KernelLink link = StdLink.getLink();
    for (int i = 0; i < num; i++) {
      writeFormulaRow(sheet, i, formulas[i]);
      if (link.wasInterrupted()) {
        return;
      }
    }
  }

  // Writes the formulas in a row
  private void writeFormulaRow(Sheet sheet, int rownum, Expr[] formulas) {
    Row row = getRow(sheet, rownum);
    KernelLink link = StdLink.getLink();
    int num = formulas.length;

    for (int i = 0; i < num; ++i) {
        writeFormulaCell(sheet, row, i, formulas[i]);
        if (link.wasInterrupted()) {
          return;
        }
    }
  }

  // Writes a formula to a cell
  private void writeFormulaCell(Sheet sheet, Row row, int col, Expr formula) {
    // The cell is fetched or created before the check, so a skipped entry still leaves a cell in
    // place.
    Cell cell = getCell(row, col);

    // Only non-empty strings count as formulas; any other entry leaves whatever writeSheet put in
    // the cell.
    if (!formula.stringQ() || ExcelDump.EMPTY_STRING.equals(formula)) {
      return;
    }
    try {
      try {
        // The string goes to POI as formula text; text POI rejects with IllegalArgumentException
        // is logged and skipped.
        cell.setCellFormula(formula.asString());
      } catch (ExprFormatException e) {
        // asString cannot fail after stringQ, so this branch runs only with assertions off; it
        // falls back to the expression's printed form.
        assert false : e;
        ExcelDump.debugException(e);
        cell.setCellFormula(formula.toString());
      }
    } catch (IllegalArgumentException e) {
      ExcelDump.debugException(e);
    }
  }

  /** write the sheet worksheet with index sheetNum to the workbook
   * @param sheetNum the index of the sheet (where index starts from 0)
   * @param data the data to write
   * @return Null, or Failed if something was wrong */
  public Expr writeSheet(int sheetNum, Expr[][] data) {
    Sheet sheet = getSheet(sheetNum);
    if (sheet == null) {
      return ExcelDump.FAILED;
    }
    writeSheet(sheet, data);
    return ExcelDump.NULL;
  }

  /** write the sheet worksheet with name sheetName to the workbook
   * @param sheetName the name of the sheet
   * @param data the data to write
   * @return Null, or Failed if something was wrong */
  public Expr writeSheet(String sheetName, Expr[][] data) {
    Sheet sheet = getSheet(sheetName);
    if (sheet == null) {
      return ExcelDump.FAILED;
    }
    writeSheet(sheet, data);
    return ExcelDump.NULL;
  }

  // works on a sheet
  private void writeSheet(Sheet sheet, Expr[][] data) {
    // data[i] becomes row i. Rows may differ in length because each one is written only as far as
    // it goes.
    int num = data.length;

    KernelLink link = StdLink.getLink();
    for (int i = 0; i < num; i++) {
      writeRow(sheet, i, data[i]);
      if (link.wasInterrupted()) {
        return;
      }
    }
  }

  /**
   * Reuses an existing row so the value, formula and format passes all work on the same Row
   * object.
   */
  private Row getRow(Sheet sheet, int rownum) {
    Row row = sheet.getRow(rownum); // gets row by index
    if (null == row) {
      row = sheet.createRow(rownum);
    }
    return row;
  }

  /**
   * getLastCellNum is one past the last cell index, or -1 for an empty row. Columns below it are
   * fetched and all other columns are created.
   */
  private Cell getCell(Row row, int col) {
    int collen = row.getLastCellNum(); // gets number of cells
    if (col < collen) { // get cell at current index
      return row.getCell(col);
    } else { // create cell at index
      return row.createCell(col);
    }
  }

  // works on a sheet row
  private void writeRow(Sheet sheet, int rownum, Expr[] data) {
    int num = data.length;

    KernelLink link = StdLink.getLink();
    Row row = getRow(sheet, rownum);
    for (int i = 0; i < num; i++) {
      writeCell(row, i, data[i]);
      if (link.wasInterrupted()) {
        return;
      }
    }
  }

  /**
   * Integers, reals and rationals count as numbers; all of them are later stored through asDouble.
   */
  private static boolean numberQ(Expr expr) {
    return expr.integerQ() || expr.realQ() || expr.rationalQ();
  }

  private boolean dateQ(Expr list) {
    return dateQ(list, false);
  }

  /**
   * Accepts a list of three integers {y, m, d}, or six entries whose first five are integers and
   * whose last is any number, which allows fractional seconds. An expression headed by the
   * date-object symbol is checked on its first argument with isDateObject set; that also allows
   * any list of one to six integers, e.g. {y, m}. Non-lists and other lengths give false.
   */
  private boolean dateQ(Expr list, boolean isDateObject) {

    // The isDateObject flag stops this unwrapping from happening a second time on the inner list.
    if (!isDateObject && isUseDateObject() && getDateObject().equals(list.head())) {
      return list.length() > 0 && dateQ(list.part(1), true);
    }

    if (!list.listQ()) return false;

    if (list.length() == 3 ) {
      if (list.part(1).integerQ() && list.part(2).integerQ() && list.part(3).integerQ()) {
        return true;
      }
    } else if (list.length() == 6) {
      if (list.part(1).integerQ() && list.part(2).integerQ() &&
          list.part(3).integerQ() && list.part(4).integerQ() &&
          list.part(5).integerQ() && numberQ(list.part(6))) {
        return true;
      }
    }

    if (!isDateObject) {
      return false;
    }

    // Reached only for date-object contents. Every element must be an integer; a six-element list
    // with fractional seconds has already been accepted above.
    int i = list.length();
    if (i == 0 || i > 6) {
      return false;
    }
    while (i > 0) {
      if (!list.part(i--).integerQ())
        return false;
    }
    return true;
  }

  /**
   * The head must be RGBColor with three or four arguments. Only the first three must be numbers;
   * an optional fourth is not checked.
   */
  static boolean colorQ(Expr color) {
    if (!color.head().equals(ExcelDump.RGBCOLOR))
      return false;
    if (color.length() != 3 && color.length() != 4)
      return false;
    for (int i = 3; i > 0; --i) {
      if (!numberQ(color.part(i)))
        return false;
    }
    return true;
  }

  // Calendar fields for the elements of a date list {y, m, d, h, min, s}
  private final static int[] DATE_FIELDS = {
    Calendar.YEAR,
    Calendar.MONTH,
    Calendar.DATE,
    Calendar.HOUR_OF_DAY,
    Calendar.MINUTE,
    Calendar.SECOND
  };
  /**
   * DateFormat is not thread-safe, so each thread gets its own instance, created lazily.
   */
  private final static ThreadLocal<DateFormat> dateformats = new ThreadLocal<DateFormat>();
  /**
   * The default is the locale's medium date with short time. getDateFormat(String) applies new
   * patterns to this same instance, so later calls on the thread see the last pattern applied.
   */
  private static DateFormat getDateFormat() { // Gets one that prints dates nicely
    DateFormat res = dateformats.get();
    if (res == null) {
      res = DateFormat.getDateTimeInstance(
              DateFormat.MEDIUM, DateFormat.SHORT);
      dateformats.set(res);
    }
    return res;
  }

  /**
   * Matches m runs that mean month: runs not directly after h, h: or another m and not directly
   * before s, :s or another m, plus any run of three or more m. Minute runs such as the mm in h:mm
   * or mm:ss are left alone.
   */
  private final static Pattern monthPattern = Pattern.compile("(?<!h:?|m)(m+)(?!:?s|m)|(m{3,})");
  /**
   * Runs of letters that SimpleDateFormat could take as pattern letters but that are not Excel
   * date letters; nonDateLetterReplacement wraps each run in single quotes so it prints literally.
   */
  private final static Pattern nonDateLetter = Pattern.compile("([a-zA-Z&&[^hHmMdyas]]+)");
  private final static String nonDateLetterReplacement = "'$1'";

  /**
   * Cache for this writer, mapping an Excel format string to its converted pattern; filled by
   * toDateFormatPattern.
   */
  private final Map<String, String> dateFormatCache = new HashMap<String, String>();

  /**
   * Converts an Excel number format into a SimpleDateFormat pattern. For example, "dd/mmm/yyyy"
   * becomes "dd/MMM/yyyy" and "h:mm AM/PM" becomes "h:mm a". Results are cached under the input
   * string.
   */
  private String toDateFormatPattern(String formatIn) {

    String format = dateFormatCache.get(formatIn);
    if (null != format) {
      return format;
    }

    format = formatIn;

    // A literal single quote must be doubled in SimpleDateFormat. Backslash-escaped characters
    // then become quoted one-character literals.
    format = format.replace("'", "''"); // we escape all the '
    format = format.replaceAll("\\\\(.)", "'$1'"); // unescape the \escaped characters

    // quotePos records each double-quote position. An even count of recorded positions before an
    // index means the index is outside Excel's quoted text, and the steps below rewrite only such
    // places.
    List<Integer> quotePos = new ArrayList<Integer>();
    boolean haveAMPM = false;
    int pos = -1;
    while ((pos = format.indexOf("\"", pos+1)) >= 0) {
      quotePos.add(pos);
    }
    // Lone double quotes become SimpleDateFormat quotes one for one, so the length is unchanged
    // and quotePos stays valid.
    format = format.replaceAll("(?<!')\"(?!')", "'"); // single " are now '
    pos = -1;
    // AM/PM outside quoted text becomes the am/pm letter a. The string shrinks by four characters,
    // so later quote positions are moved back by four.
    while ((pos = format.indexOf("AM/PM", pos+1)) >= 0) {
      haveAMPM = true;
      int quoteregion = 0;
      while (quoteregion < quotePos.size() && pos > quotePos.get(quoteregion)) ++quoteregion;
      if (0 == quoteregion % 2) {
        format = format.substring(0, pos) + "a" + format.substring(pos+5);
        while (quoteregion < quotePos.size()) {
          quotePos.set(quoteregion, quotePos.get(quoteregion)-4);
          ++quoteregion;
        }
      }
    }
    // Without AM/PM, Excel reads h as a 24-hour value, which SimpleDateFormat writes as H.
    if (!haveAMPM) {
      pos = -1;
      StringBuilder newFormat = new StringBuilder(format);
      while ((pos = format.indexOf("h", pos+1)) >= 0) {
        int quoteregion = 0;
        while (quoteregion < quotePos.size() && pos > quotePos.get(quoteregion)) ++quoteregion;
        if (0 == quoteregion % 2) {
          newFormat.replace(pos, pos+1, "H");
        }
      }
      format = newFormat.toString();
    }
    // Month runs outside quoted text are upper-cased, because SimpleDateFormat uses M for month
    // and m for minute.
    Matcher matcher = monthPattern.matcher(format);
    StringBuffer buffer = new StringBuffer();
    while (matcher.find()) {
      String match = matcher.group(1);
      if (null == match) {
        match = matcher.group(2);
      }
      assert null != match;
      int quoteregion = 0;
      pos = matcher.start();
      while (quoteregion < quotePos.size() && pos > quotePos.get(quoteregion)) ++quoteregion;
      if (0 == quoteregion % 2) {
        match = match.toUpperCase();
      }
      matcher.appendReplacement(buffer, match);
    }
    matcher.appendTail(buffer);
    format = buffer.toString();
    buffer.delete(0, buffer.length());

    // Wraps the remaining non-date letters in quotes in the stretches between recorded quote
    // positions, and copies the quoted stretches unchanged.
    pos = 0;
    for (int quoteregion = 0; quoteregion < quotePos.size(); ++quoteregion) {
      buffer.append(nonDateLetter.matcher(format.substring(pos, quotePos.get(quoteregion)))
              .replaceAll(nonDateLetterReplacement));
      pos = quoteregion+1<quotePos.size() ? quotePos.get(quoteregion+1)+1 : format.length();
      buffer.append(format.substring(quotePos.get(quoteregion), pos));
      ++quoteregion;
    }
    buffer.append(nonDateLetter.matcher(format.substring(pos, format.length()))
            .replaceAll(nonDateLetterReplacement));
    format = buffer.toString();

    dateFormatCache.put(formatIn, format);
    return format;
  }

  /** Gets a DateFormat that prints a Date according to the Excel format string */
  private DateFormat getDateFormat(String format) {
    // Applies the converted pattern to this thread's formatter. A formatter of another class is
    // replaced by a new SimpleDateFormat kept for the thread. A pattern SimpleDateFormat rejects
    // is logged, and the formatter keeps its previous pattern.
    DateFormat res = getDateFormat();
    format = toDateFormatPattern(format);

    // Applies the pattern from format to the date formatter

    try {
      if (res instanceof SimpleDateFormat) {
        ((SimpleDateFormat)res).applyPattern(format);
      } else {
        res = new SimpleDateFormat(format);
        dateformats.set(res);
      }
    } catch (IllegalArgumentException e) {
      ExcelDump.debugException(e, System.err);
      if (res == null)
        res = new SimpleDateFormat();// Create one using default locale pattern
    }
    return res;
  }

  // Does processing to write the date
  private void setDate(Cell cell, Expr date, CellStyleManager.CellStyleProxy initialStyle, String formatString) {
    // Writes a date as an Excel date value with a number format. When initialStyle is null, the
    // cell's own style is copied and set here; otherwise the caller, writeCellFormat, sets the
    // style afterward. Date-object wrappers are unwrapped to their list first.
    Expr dateList = date;
    if (dateObject.equals(date.head())) {
      dateList = date.part(1);
      // With the default date-object head, a second argument headed by the time-object symbol is
      // appended to a three-part date if its first argument is a list of one to three parts. For
      // example, {y, m, d} plus {h, min, s} gives {y, m, d, h, min, s}.
      if (dateList.length() == 3 && date.length() > 1 &&
              ExcelDump.DATE_OBJECT.equals(dateObject) &&
              ExcelDump.TIME_OBJECT.equals(date.part(2).head())) {
        Expr time = date.part(2);
        if (time.length() >= 1 && (time = time.part(1)).listQ()) {
          final int timeRes = time.length();
          if (time.listQ() && timeRes > 0 && timeRes <= 3) {
            Expr[] dateListArgs = new Expr[3+timeRes];
            dateListArgs[0] = dateList.part(1);
            dateListArgs[1] = dateList.part(2);
            dateListArgs[2] = dateList.part(3);
            for (int i = 1; i <= timeRes; ++i) {
              dateListArgs[3+(i-1)] = time.part(i);
            }
            dateList = new Expr(Expr.SYM_LIST, dateListArgs);
          }
        }
      }
    }

    // clear() unsets every field, so parts missing from a shorter list take the calendar defaults;
    // {y} alone gives January 1 at midnight.
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    CellStyleManager.CellStyleProxy cellStyleProxy = initialStyle != null ? initialStyle :
            cellStyleManager.getProxy(cell.getCellStyle());

    DataFormat dataformat = workbook.createDataFormat();

    int len = dateList.length(); // length of the date list
    short format;
    // Without a format string, the list length picks the format: year only, then month and year,
    // then a full date, then hours, minutes and seconds added in turn. Lengths of six or more all
    // use the full format.
    if (formatString == null) {
      switch (len) {
      case 1:
        format = dataformat.getFormat("yyyy");
        break;
      case 2:
        format = dataformat.getFormat("MMM yyyy");
        break;
      case 3:
        format = dataformat.getFormat("dd/MMM/yyyy");
        break;
      case 4:
        format = dataformat.getFormat("h AM/PM dd/MMM/yyyy");
        break;
      case 5:
        format = dataformat.getFormat("dd/MMM/yyyy h:mm AM/PM");
        break;
      default:
        format = dataformat.getFormat("dd/MMM/yyyy h:mm:ss AM/PM"); // non ambiguous
        break;
      }
    } else {
      format = dataformat.getFormat(formatString);
    }
    cellStyleProxy.setDataFormat(format);

   // Fractional seconds are set as milliseconds on the lenient calendar, e.g. 30.25 gives 30250
   // ms, which rolls over to 30 s 250 ms. len then drops to five, so the loop below skips the
   // sixth entry, which may be a real that asInt would reject.
   if (len == 6) {
     try {
       int milliseconds = (int) Math.round(1000.0 * dateList.part(6).asDouble());
       assert calendar.isLenient() : "Calendar instances are supposed to automatically roll over, "+
               "so giving 52000 milliseconds should be the same as giving 52 seconds and 0 milliseconds";
       calendar.set(Calendar.MILLISECOND, milliseconds);
     } catch (ExprFormatException e) {
       assert false : e;
       ExcelDump.debugException(e);
     }
     --len;
   }

    // Fields are set from the last entry back to the first. The month is one-based in the list and
    // zero-based in Calendar, so 5 becomes 4.
    for (int i = len; i > 0; --i) {
      try {
        int val = dateList.part(i).asInt();
        if (i==2) --val; // For Java's wierd MONTH field
        calendar.set(DATE_FIELDS[i-1], val);
      } catch (ExprFormatException e) {
        assert false : e;
        ExcelDump.debugException(e);
      }
    }

    Date dt = calendar.getTime(); // calculates the time

    cell.setCellValue(dt);

    // Test if the value supports date and time
    if (!DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
      // Dates outside the range Excel date serials cover are written as text instead, formatted
      // with the same format converted to a SimpleDateFormat pattern.
      String text = getDateFormat(dataformat.getFormat(format)).format(dt);
      cell.setCellValue(text);
    }

    if (initialStyle == null) {
      cellStyleProxy.lock();
      cell.setCellStyle(cellStyleProxy.toCellStyle());
    }
  }

  /**
   * Strips a Style wrapper down to its first argument, but only while formatting is on; with
   * formatting off the whole Style expression is written as text.
   */
  private Expr getExprContent(Expr cell) {
    if (hasFormat() && ExcelDump.STYLE.equals(cell.head()) && cell.length() > 0) {
      cell = cell.part(1);
    }
    return cell;
  }

  /**
   * The checks run in a fixed order: numbers, True, False, Null, dates, hyperlinks, then anything
   * else as text. Null leaves the cell created but empty. Testing for dates before the text
   * fallback keeps {y, m, d} lists from being written as text.
   */
  private void writeCell(Row row, int col, Expr data) {
    data = getExprContent(data);
    Cell cell = getCell(row, col);
    if (numberQ(data)) {
      try {
        cell.setCellValue(data.asDouble()); // attempt to get the content of the cell
      } catch (ExprFormatException e) {
        // numberQ has already passed, so a failure here is treated as impossible.
        throw new AssertionError(e);
      }
    } else if (data.equals(ExcelDump.TRUE)) {
      cell.setCellValue(true);
    } else if (data.equals(ExcelDump.FALSE)){
      cell.setCellValue(false);
    } else if (data.equals(ExcelDump.NULL)){
      return;
    } else if (dateQ(data)) {
      setDate(cell, data, null, null);
    } else if (data.head().equals(ExcelDump.HYPERLINK) && data.length() > 0) {
      writeHyperlink(row, col, data);
    } else {
      writeLabel(row, col, data);
    }
  }

  // Writes HyperLinks
  private void writeHyperlink(Row row, int col, Expr data) {
    String label = null;
    String uri;
    // The form is Hyperlink[label, uri] when a second argument exists and is not a Rule; otherwise
    // it is Hyperlink[uri, ...], and the label is derived from the uri.
    if (data.length() > 1 && !ExcelDump.RULE.equals(data.part(2).head())) {
      label = getString(data.part(1));
      uri = getString(data.part(2));
    } else {
      uri = getString(data.part(1));
    }

    Cell cell = getCell(row, col);

    CreationHelper createHelper = workbook.getCreationHelper();
    CellStyle origStyle = cell.getCellStyle();
    // A blue, single-underlined font that is neither italic nor struck through, built from the
    // cell's current style; null and -1 leave the other settings to the font manager.
    Font hlink_font = fontManager.getFont(
      null, null,
      ExcelDump.BLUE, (short) -1,
      null, false, false, null,
      ExcelFontManager.Underline.SINGLE, origStyle
    );
    CellStyleManager.CellStyleProxy hlink_style = cellStyleManager.getProxy(origStyle);
    hlink_style.setFont(hlink_font.getIndex());

    Hyperlink link;
    if (uri.startsWith("file://")) {
      if (label == null) {
        label = uri.substring(7);
      }
      link = createHelper.createHyperlink(Hyperlink.LINK_FILE);
    } else if (uri.startsWith("mailto:")) {
      if (label == null) {
        label = uri.substring(7);
      }
      link = createHelper.createHyperlink(Hyperlink.LINK_EMAIL);
    } else {
      if (label == null) {
        label = uri;
      }
      link = createHelper.createHyperlink(Hyperlink.LINK_URL);
    }

    cell.setCellValue(label);
    link.setAddress(uri);
    cell.setHyperlink(link);
    hlink_style.lock();
    cell.setCellStyle(hlink_style.toCellStyle());
  }

  // Writes labels i.e. Strings
  private void writeLabel(Row row, int col, Expr data) {
    String str = getString(data);
    Cell cell = getCell(row, col);
    CreationHelper createHelper = workbook.getCreationHelper();
    cell.setCellValue(createHelper.createRichTextString(str)); // setting the cell value to str
  }

  /**
   * Strings come back as their text. Any other expression uses its printed form, with one pair of
   * surrounding double quotes removed.
   */
  private String getString(Expr data) {
    String str;
    try {
     str = data.asString(); // attempt to get the content of the cell
    } catch (ExprFormatException e) {
      str = data.toString();
      if (str.charAt(0) == '"' && str.charAt(str.length()-1) == '"') { // strip out quotation marks
        str = str.substring(1, str.length()-1);
      }
    }
    return str;
  }

  public Expr writeSheetFormat(int sheetNum, Expr[][] data) {
    Sheet sheet = getSheet(sheetNum);
    if (sheet == null) {
      return ExcelDump.FAILED;
    }
    writeSheetFormat(sheet, data);
    return ExcelDump.NULL;
  }

  public Expr writeSheetFormat(String sheetName, Expr[][] data) {
    Sheet sheet = getSheet(sheetName);
    if (sheet == null) {
      return ExcelDump.FAILED;
    }
    writeSheetFormat(sheet, data);
    return ExcelDump.NULL;
  }

  /**
   * Runs only when formatting is on. Each data[i][j] lines up with the cell that writeSheet wrote
   * from the same entry.
   */
  private void writeSheetFormat(Sheet sheet, Expr[][] data) {
    if (!hasFormat()) {
      return;
    }

    KernelLink link = StdLink.getLink();
    int numRows = data.length;
    for (int i = 0; i < numRows; i++) {
      writeRowFormat(sheet, i, data[i]);
      if (link.wasInterrupted()) {
        return;
      }
    }
  }

  // Works on a sheet row
  private void writeRowFormat(Sheet sheet, int rowNum, Expr[] data) {
    Row row = getRow(sheet, rowNum);
    assert null != row;
    KernelLink link = StdLink.getLink();
    int rowLen = data.length;
    for (int i = 0; i < rowLen; i++) {
      writeCellFormat(row, i, data[i]); // write the formatting for one of the cells
      if (link.wasInterrupted()) {
        return;
      }
    }
  }

  /** Writes the formatting of a single cell if its data is a Style expression */
  private void writeCellFormat(Row row, int col, Expr data) {
    // Cells not wrapped in Style keep whatever style they already have.
    if (!data.head().equals(ExcelDump.STYLE)) {
      return;
    }

    Cell cell = getCell(row, col); // gets the cell
    writeCellFormat(data, cell);
  }

  /**
   * Applies Style[content, options...] to the cell in stages: unwrap presentation wrappers,
   * rewrite the value if needed, then read the options. Font settings are only collected while the
   * options are read, and one font and one style are built at the end. Styled cells are unlocked
   * unless Locked is among the options.
   */
  private void writeCellFormat(Expr data, Cell cell) {
    assert data.head().equals(ExcelDump.STYLE);

    if (data.length() == 0) {
      return;
    }

    CellStyle origStyle = cell.getCellStyle();
    CellStyleManager.CellStyleProxy cellStyle = cellStyleManager.getProxy(origStyle);
    cellStyle.setLocked(false);

    ExcelFontManager.BoldStyle bold = null;
    ExcelFontManager.CharSet charset = null;
    ExcelFontManager.TypeOffset offset = null;
    ExcelFontManager.Underline underline = null;
    short fontHeight = -1;
    Expr color = null;
    Boolean isStrikeThrough = null;
    Boolean isItalic = null;
    String fontName = null;
    String format = null;
    float rowHeight = -1;

    // Peels one-argument Invisible, Subscript and Superscript wrappers from the outside in.
    // Invisible marks the style hidden. Only the first sub- or superscript counts; a second one
    // stops the loop and stays in the content.
    Expr content = data.part(1);
    while (content.length() == 1) {
      if (content.head().equals(ExcelDump.INVISIBLE)) {
        cellStyle.setHidden(true);
      } else if (content.head().equals(ExcelDump.SUBSCRIPT) && offset == null) {
        offset = ExcelFontManager.TypeOffset.SUBSCRIPT;
      } else if (content.head().equals(ExcelDump.SUPERSCRIPT) && offset == null) {
        offset = ExcelFontManager.TypeOffset.SUPERSCRIPT;
      } else {
        break;
      }
      content = content.part(1);
    }

    boolean isDate = dateQ(content);

    // After wrappers are removed, the cell still holds the wrapped form, so the plain content is
    // written again and the proxy copies the resulting style. Dates are left to setDate below.
    if (!isDate && content != data.part(1)) {
      writeCell(cell.getRow(), cell.getColumnIndex(), content);
      cellStyle.cloneStyleFrom(origStyle = cell.getCellStyle());
    }

    // Options are read from last to first, so when two options set the same thing the earlier one
    // wins; Style[x, 10, 12] ends with a 10 point font.
    for (int i = data.length(); i >= 2; --i) {
      Expr style = data.part(i);
      // A string option is an Excel number format; it is also passed to setDate when the content
      // is a date.
      if (style.stringQ()) { // TODO other formats!
        try {
          format = style.asString();
        } catch (ExprFormatException e) {
          assert false : e;
          ExcelDump.debugException(e);
          format = style.toString();
        }
        assert null != format;
        DataFormat dataformat = workbook.createDataFormat();
        cellStyle.setDataFormat(dataformat.getFormat(format));
      } else if (numberQ(style)) {
        try {
          if (style.integerQ()) {
            // Font height is in twentieths of a point, so 10 gives 200; the value is kept to 16
            // bits.
            fontHeight = (short) (0xffff & (20 * style.asInt()));
          } else {
            fontHeight = (short) (0xffff & Math.round(20 * style.asDouble()));
          }
        } catch (ExprFormatException e) {
          assert false : e;
          ExcelDump.debugException(e);
        }
      } else if (colorQ(style)) {
        color = style;
      } else if (style.equals(ExcelDump.STRIKETHROUGH)) {
        isStrikeThrough = true;
      } else if (style.equals(ExcelDump.BOLD)) {
        bold = ExcelFontManager.BoldStyle.BOLD;
      } else if (style.equals(ExcelDump.UNDERLINED)) {
        underline = ExcelFontManager.Underline.SINGLE;
      } else if (style.equals(ExcelDump.ITALIC)) {
        isItalic = true;
      } else if (style.equals(ExcelDump.LOCKED)) {
        cellStyle.setLocked(true);
        Sheet sheet = cell.getSheet();
        // Locking has effect only under sheet protection, so HSSF sheets are protected here with
        // an empty password.
        if (sheet instanceof HSSFSheet) {
          ((HSSFSheet) sheet).protectSheet("");
        }
      } else if (style.head().equals(ExcelDump.RULE)
              && style.length() == 2) {
        if (style.part(1).equals(ExcelDump.FRAME) && style.part(2).integerQ()) {
          byte frame = 0;
          try {
            // The frame value is a bitmask of border sides, kept to its low byte; each set bit
            // gives a medium border on that side.
            frame = (byte) (0xff & (style.part(2).asInt()));
          } catch (ExprFormatException e) {
            assert false : e;
            ExcelDump.debugException(e);
          }
          if ((frame & ExcelDump.BORDER_TOP) != 0) {
            cellStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
          }
          if ((frame & ExcelDump.BORDER_LEFT) != 0) {
            cellStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);
          }
          if ((frame & ExcelDump.BORDER_RIGHT) != 0) {
            cellStyle.setBorderRight(CellStyle.BORDER_MEDIUM);
          }
          if ((frame & ExcelDump.BORDER_BOTTOM) != 0) {
            cellStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
          }
        } else if (style.part(1).equals(ExcelDump.FONT_FAMILY) && style.part(2).stringQ()) {
          try {
            fontName = style.part(2).asString();
          } catch (ExprFormatException e) {
            assert false : e;
            ExcelDump.debugException(e);
          }
        } else if (style.part(1).equals(ExcelDump.FONT_SIZE) && numberQ(style.part(2))) {
          try {
            if (style.integerQ()) {
              fontHeight = (short) (0xffff & (20 * style.part(2).asInt()));
            } else {
              fontHeight = (short) (0xffff & Math.round(20 * style.part(2).asDouble()));
            }
          } catch (ExprFormatException e) {
            assert false : e;
            ExcelDump.debugException(e);
          }
        } else if (style.part(1).equals(ExcelDump.FONT_COLOR) && colorQ(style.part(2))) {
          color = style.part(2);
        } else if (style.part(1).equals(ExcelDump.ITEM_SIZE)) {
          try {
            if (numberQ(style.part(2))) {
              // Column widths are in 1/256 of a character, so 12 gives 3072. A list option gives
              // {width, height}.
              cell.getSheet().setColumnWidth(cell.getColumnIndex(), (int) Math.round(256 * style.part(2).asDouble()));
            } else if (style.part(2).listQ()) {
              if (style.part(2).length() > 0 && numberQ(style.part(2).part(1))) {
                cell.getSheet().setColumnWidth(cell.getColumnIndex(), (int) Math.round(256 * style.part(2).part(1).asDouble()));
              }
              if (style.part(2).length() > 1 && numberQ(style.part(2).part(2))) {
                rowHeight = (float) style.part(2).part(2).asDouble();
                // Can't set row height here because font size may change
              }
            }
          } catch (ExprFormatException e) {
            assert false : e;
            ExcelDump.debugException(e);
          }
        } else if (style.part(1).equals(ExcelDump.ALIGNMENT) || style.part(1).equals(ExcelDump.TEXT_ALIGNMENT)) {
          // A list gives {horizontal, vertical}. A single value is tried for both, so Center
          // centres both ways while Left sets only the horizontal alignment.
          Expr horiz = null, vert = null;
          if (style.part(2).listQ() && style.part(2).length() > 0) {
            horiz = style.part(2).part(1);
            if (style.part(2).length() > 1) {
              vert = style.part(2).part(2);
            }
          } else {
            vert = horiz = style.part(2);
          }
          if (ExcelDump.LEFT.equals(horiz)) {
            cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
          } else if (ExcelDump.RIGHT.equals(horiz)) {
            cellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
          } else if (ExcelDump.CENTER.equals(horiz)) {
            cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
          }
          if (ExcelDump.TOP.equals(vert)) {
            cellStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
          } else if (ExcelDump.BOTTOM.equals(vert)) {
            cellStyle.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
          } else if (ExcelDump.CENTER.equals(vert)) {
            cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
          }
        } else if (style.part(1).equals(ExcelDump.TEXT_JUSTIFICATION)) {
          boolean justify = false;
          try {
            // A value of 0.5 or more turns on justified alignment; lower values leave the
            // alignment alone.
            justify = numberQ(style.part(2)) && style.part(2).asDouble() >= 0.5;
          } catch (ExprFormatException e) {
            assert false : e;
            ExcelDump.debugException(e);
          }
          if (justify) { // 0.5
            cellStyle.setAlignment(CellStyle.ALIGN_JUSTIFY);
          }
        } else if (style.equals(ExcelDump.INVISIBLE_RULE)) {
          cellStyle.setHidden(true);
        }
      }
    }

    // The collected style is passed to setDate, so it only adds the number format and leaves
    // setting the style to the end of this method.
    if (isDate && (!data.part(1).equals(content) ||
            (cell.getCellType() != Cell.CELL_TYPE_NUMERIC && null != format))) {
      // Either it was not a date before or there was a new format set
      setDate(cell, content, cellStyle, format);
    }

    // One font combines the collected overrides with the original style's font; options that were
    // not given stay null or -1.
    Font font = fontManager.getFont(bold, charset, color, fontHeight,
                                    fontName, isItalic, isStrikeThrough,
                                    offset, underline, origStyle);
    // Row height is given in multiples of the final font size: 2 with an 11 point font gives a 22
    // point row.
    if (rowHeight > 0) {
      rowHeight *= font.getFontHeight() / 20f;
      cell.getRow().setHeightInPoints(rowHeight);
    }

    cellStyle.setFont(font.getIndex());

    cellStyle.lock();
    cell.setCellStyle(cellStyle.toCellStyle());
  }

  /** Method to work out which cells are merged and add them to the worksheet */
  public void addMergedCells(String sheet, Expr[][] data) {
    addMergedCells(getSheet(sheet), data);
  }

  public void addMergedCells(int sheet, Expr[][] data) {
    addMergedCells(getSheet(sheet), data);
  }

  /** Method to work out which cells are merged and add them to the worksheet */
  public void addMergedCells(Sheet sheet, Expr[][] data) {
    // Turns SpanFromLeft, SpanFromAbove and SpanFromBoth markers into merged regions. A run of
    // SpanFromLeft after a cell, as in {a, SpanFromLeft, SpanFromLeft}, merges columns 0 to 2 of
    // that row. SpanFromAbove either extends a range that ends in the row above or starts a region
    // two rows tall and one column wide.
    MutableCellGroups groups = new MutableCellGroups(sheet);
    int numRows = data.length;
    for (int r = 0; r < numRows ; ++r ) {
      Expr[] row = data[r];
      int numCols = row.length;
      // The label lets a downward extension skip straight to the next cell after c has moved to
      // the range's right edge.
      NEXT_CELL: for (int c = 0; c < numCols; ++c) {
        Expr content = getExprContent(data[r][c]);
        if (ExcelDump.STYLE.equals(content.head()) && content.length() > 0) {
          content = content.part(1);
        }
        // When the left neighbour already belongs to a range, no new horizontal run starts here.
        if (c > 0 && ExcelDump.SPAN_FROM_LEFT.equals(content) && !groups.contains(c-1, r)) {
          int c1 = c-1;
          while (++c < numCols && ExcelDump.SPAN_FROM_LEFT.equals(getExprContent(data[r][c])));
          groups.add(new CellRangeAddress(r, r, c1, --c));
        } else if (r > 0 && ExcelDump.SPAN_FROM_ABOVE.equals(content)) {
          // A range ending in the row above whose left edge is this column grows down one row, but
          // only if every other column it spans holds SpanFromBoth in this row; c then skips to
          // its right edge. If a column breaks the pattern, the range is not extended and scanning
          // resumes at that column.
          CellRangeAddress range = groups.getBottomLeft(c, r-1);
          if (null != range) {
            int c2 = range.getLastColumn();
            while (true) {
              if (++c > c2 || c >= numCols) {
                --c;
                assert range.getLastRow() == r-1;
                range.setLastRow(r);
                assert range.getLastColumn() == c;
                continue NEXT_CELL;
              }
              if (!ExcelDump.SPAN_FROM_BOTH.equals(getExprContent(data[r][c]))) {
                --c;
                break;
              }
            }
          } else {
            // No range ends here, so this cell and the one above form a new vertical pair.
            groups.add(new CellRangeAddress(r-1, r, c, c));
          }
        }
      }
    }
    // Ranges are registered only after all rows are processed, because SpanFromAbove keeps
    // extending them in memory.
    groups.addToSheet();
  }

  /** Writes the image */
  public Expr writeImageData(int sheetId, Expr[][] images) {
    Sheet sheet = getSheet(sheetId);
    if (sheet == null) {
      return ExcelDump.FAILED;
    }
    writeImageData(sheet, images);
    return ExcelDump.NULL;
  }

  /** Writes the image */
  public Expr writeImageData(String sheetName, Expr[][] images) {
    Sheet sheet = getSheet(sheetName);
    if (sheet == null) {
      KernelLink link = StdLink.getLink();
      // A missing sheet is reported with Export::noelem before Failed is returned.
      link.message("Export::noelem", new String[] { sheetName, excelFormat.toString() });
      return ExcelDump.FAILED;
    }
    writeImageData(sheet, images);
    return ExcelDump.NULL;
  }

  private void writeImageData(Sheet sheet, Expr[][] images) {
    // Each images[i] is one picture placed on the same sheet.
    int num = images.length;

    KernelLink link = StdLink.getLink();
    for (int i = 0; i < num; i++) { // writes each image
      writeImage(sheet, images[i]);
      if (link.wasInterrupted()) {
        return;
      }
    }
  }

  private void writeImage(Sheet sheet, Expr[] image) {
    // An entry is {data, type, scale} or {data, type, scale, column, row}. With fewer than three
    // parts the sheet is removed instead. A bad type sends Export::fmterr and skips the picture.
    // Bad coordinates also send the message, and the anchor keeps column 0 and row 0 or whatever
    // was read before the failure.
    if (image.length < 3) {
      // remove empty sheet
      workbook.removeSheetAt(workbook.getSheetIndex(sheet.getSheetName()));
      return;
    }

    String str;
    try {
      str = image[0].asString(); // returns the image content
    } catch (ExprFormatException e) {
      ExcelDump.debugException(e);
      str = image[0].toString();
    }
    int type = 0;
    try {
      type = image[1].asInt(); // returns the image type
    } catch (ExprFormatException e) {
      ExcelDump.debugException(e);
      issueMessage();
      return;
    }

    Expr scale = image[2]; // gets the size
    int col = 0, row = 0;

    if (image.length > 4) {
      try {
        col = image[3].asInt(); // returns the column
        row = image[4].asInt(); // returns the row
      } catch (ExprFormatException e) {
        ExcelDump.debugException(e);
        issueMessage();
      }
    }

    writeImage(sheet, str, type, scale, col, row);
  }

  private void writeImage(Sheet sheet, String str, int type, Expr scale, int col, int row) {

    byte[] bytes;
    try {
      // ISO-8859-1 maps each char up to 255 to one byte, so the string carries the picture's raw
      // bytes one per character. Java always supports that charset, so the exception is treated as
      // impossible.
      bytes = str.getBytes("iso-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
    int pictureIdx = workbook.addPicture(bytes, type);

    CreationHelper helper = workbook.getCreationHelper();
    Drawing drawing = sheet.createDrawingPatriarch();
    // The anchor fixes only the top-left cell; the picture's size comes from resize below.
    ClientAnchor anchor = helper.createClientAnchor();

    anchor.setCol1(col);
    anchor.setRow1(row);

    Picture pict = drawing.createPicture(anchor, pictureIdx);

    // Automatic gives the picture its natural size and a number scales that size. A non-numeric
    // scale sends Export::fmterr and falls back to the natural size.
    if (scale.equals(ExcelDump.AUTOMATIC)) { // TODO uses automatic scale
      pict.resize();
    } else {
      try {
        pict.resize(scale.asDouble());
      } catch (ExprFormatException e) {
        ExcelDump.debugException(e);
        issueMessage();
        pict.resize();
      }
    }
  }
}
