/*
 * Each test writes a workbook through ExcelDump.write into a per-test temporary folder and reads
 * it back through ExcelDump.read, getNames or readimages. It then compares the kernel's input form
 * (Expr.toString) of the result with an expected string. Most round trips run once per extension
 * in FORMATS. Some tests open the written file with POI's WorkbookFactory to check column widths,
 * style and font counts and document properties directly. The stub link prints kernel messages to
 * standard error, so captureMessages swaps System.err for a buffer, and restore puts the stream
 * back and clears the alpha flag after every test.
 */
package System.Convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wolfram.jlink.Expr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import System.Convert.ExcelWriter.ExcelFormat;

/** Export and Import through ExcelDump, as the kernel calls them, in .xlsx and .xls */
public class ExcelDumpTest {

  /**
   * The extension is the only thing that differs between the two passes of each loop, so the same
   * expected text must hold for both file types.
   */
  private static final String[] FORMATS = { "xlsx", "xls" };

  /**
   * No sheets at all; passed where a test writes no formulas or no images.
   */
  private static final Expr[][][] NONE = new Expr[0][][];

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Filled by captureMessages; tests compare its whole text, so it must be reset before the calls
   * whose messages are checked.
   */
  private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

  /**
   * JUnit builds a new instance for each test, so this is the stream in place before that test
   * ran.
   */
  private final PrintStream stderr = System.err;

  @After
  public void restore() {
    System.setErr(stderr);
    ExcelWriter.setAlpha(false);
  }

  static Expr sym(String name) {
    return new Expr(Expr.SYMBOL, name);
  }

  static Expr str(String s) {
    return new Expr(s);
  }

  static Expr num(long n) {
    return new Expr(n);
  }

  static Expr list(Expr... items) {
    return new Expr(Expr.SYM_LIST, items);
  }

  static Expr fn(String head, Expr... args) {
    return new Expr(sym(head), args);
  }

  static Expr rule(Expr lhs, Expr rhs) {
    return fn("Rule", lhs, rhs);
  }

  /**
   * Always t.ext in this test's folder, so a second write with the same extension replaces the
   * first file.
   */
  private String file(String ext) {
    return new File(folder.getRoot(), "t." + ext).getPath();
  }

  /**
   * One sheet named S holding the given rows, with no formulas or images; a successful write
   * returns the file name as a string, which is asserted here.
   */
  private String write(String ext, boolean addFormat, Expr[]... rows) {
    String fn = file(ext);
    assertEquals(str(fn), ExcelDump.write(fn, new String[] { "S" }, new Expr[][][] { rows }, NONE, NONE, addFormat,
            sym("DateObject")));
    return fn;
  }

  /**
   * The PrintStream flushes on each println, so messages holds every line written before it is
   * read.
   */
  private void captureMessages() {
    messages.reset();
    System.setErr(new PrintStream(messages, true));
  }

  @Test
  public void valuesRoundTrip() {
    Expr date = list(num(2024), num(3), num(15));
    for (String ext : FORMATS) {
      String fn = write(ext, false,
              new Expr[] { num(7), new Expr(2.5), fn("Rational", num(1), num(4)), str("text"), Expr.SYM_TRUE, Expr.SYM_FALSE, Expr.SYM_NULL },
              new Expr[] { date, list(num(2024), num(3), num(15), num(10), num(20), num(30)), fn("DateObject", date),
                      fn("DateObject", date, fn("TimeObject", list(num(10), num(20), num(30)))) },
              new Expr[] { fn("Hyperlink", str("site"), str("http://example.com/")), fn("Hyperlink", str("mailto:jo@example.com")) });
      // Integers and rationals come back as reals (1/4 gives 0.25), Null as "", and every date
      // form as a six-element list with real seconds. Each row is padded with "" to the widest
      // row's seven cells, and an unlabeled mailto link gets the address after "mailto:" as its
      // label.
      assertEquals(ext, "{{{7., 2.5, 0.25, \"text\", True, False, \"\"}, "
              + "{{2024, 3, 15, 0, 0, 0.}, {2024, 3, 15, 10, 20, 30.}, {2024, 3, 15, 0, 0, 0.}, {2024, 3, 15, 10, 20, 30.}, \"\", \"\", \"\"}, "
              + "{Hyperlink[\"site\", \"http://example.com/\"], Hyperlink[\"jo@example.com\", \"mailto:jo@example.com\"], "
              + "\"\", \"\", \"\", \"\", \"\"}}}",
              ExcelDump.read(fn, false).toString());
    }
  }

  @Test
  public void formulasGiveTheirTextOrValue() {
    for (String ext : FORMATS) {
      String fn = file(ext);
      Expr[][][] data = { { { num(1) }, { num(2) }, { num(3) } } };
      // Formulas go by row: the three empty rows carry none, and the fourth row, past the data,
      // gets the sum of A1:A3.
      Expr[][][] formulas = { { {}, {}, {}, { str("SUM(A1:A3)") } } };
      ExcelDump.write(fn, new String[] { "S" }, data, formulas, NONE);
      // With wantFormulas true the cell gives its formula text; with false it gives the value, 1 +
      // 2 + 3 = 6.
      assertEquals(ext, "{{{1.}, {2.}, {3.}, {\"SUM(A1:A3)\"}}}", ExcelDump.read(fn, true).toString());
      assertEquals(ext, "{{{1.}, {2.}, {3.}, {6.}}}", ExcelDump.read(fn, false).toString());
    }
  }

  @Test
  public void formatsRoundTrip() throws Exception {
    Expr style = fn("Style", str("x"), sym("Bold"), sym("Italic"), sym("Underlined"), ExcelDump.STRIKETHROUGH, num(14),
            rule(sym("FontFamily"), str("Courier New")), fn("RGBColor", num(1), num(0), num(0)),
            rule(sym("Frame"), num(5)), rule(sym("Alignment"), list(sym("Center"), sym("Top"))), str("0.00"),
            rule(str("Invisible"), Expr.SYM_TRUE), rule(sym("ItemSize"), list(num(20), num(2))));
    Expr[] row = { style, fn("Style", fn("Subscript", str("2"))), fn("Style", fn("Superscript", num(3))),
            fn("Style", str("j"), rule(sym("TextJustification"), num(1))),
            fn("Style", list(num(2024), num(1), num(2)), str("yyyy-mm-dd")) };
    // Options come back normalized: StrikeThrough as FontVariations, 14 as FontSize, and the color
    // as FontColor with real components. ItemSize is absent here because it becomes the column
    // width checked below.
    String expected = "{{{Style[\"x\", Bold, Italic, Underlined, Rule[FontVariations, Rule[\"StrikeThrough\", True]], "
            + "Rule[FontSize, 14], Rule[FontFamily, \"Courier New\"], Rule[FontColor, RGBColor[1., 0., 0.]], Rule[Frame, 5], "
            + "Rule[Alignment, {Center, Top}], \"0.00\", Rule[\"Invisible\", True]], Style[Subscript[\"2\"]], Style[Superscript[3.]], "
            + "Style[\"j\", Rule[TextJustification, 1]], Style[{2024, 1, 2, 0, 0, 0.}, \"yyyy-mm-dd\"]}}}";
    for (String ext : FORMATS) {
      String fn = write(ext, true, row);
      Expr read = ExcelDump.read(fn, false, false, true);
      assertEquals(ext, expected, read.toString());
      try (Workbook workbook = WorkbookFactory.create(new File(fn))) {
        // POI measures widths in 1/256 of a character, so an ItemSize width of 20 gives 5120.
        assertEquals(ext, 20 * 256, workbook.getSheetAt(0).getColumnWidth(0));
      }
      // Writing the Styles that were read must reproduce the same text, which shows the read form
      // is valid input to write.
      Expr[] again = new Expr[row.length];
      for (int i = 0; i < again.length; i++) {
        again[i] = read.part(1).part(1).part(i+1);
      }
      assertEquals(ext, expected, ExcelDump.read(write(ext, true, again), false, false, true).toString());
    }
  }

  @Test
  public void lockedCellsProtectTheXlsSheet() {
    String fn = write("xls", true, new Expr[] { fn("Style", num(1), sym("Locked")), fn("Style", num(2), sym("Bold")) });
    assertEquals("{{{Style[1., Locked], Style[2., Bold]}}}", ExcelDump.read(fn, false, false, true).toString());
  }

  @Test
  public void manyFormattedCellsShareOneXlsStyle() throws Exception {
    // 5,000 cells that differ only in value but share bold and frame 15 would pass the .xls style
    // limit if each took its own style.
    Expr[][] rows = new Expr[5000][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new Expr[] { fn("Style", num(i), sym("Bold"), rule(sym("Frame"), num(15))) };
    }
    String fn = write("xls", true, rows);
    try (Workbook workbook = WorkbookFactory.create(new File(fn))) {
      // The first and last cells must end up with the same style, and the totals stay small.
      assertEquals(workbook.getCellStyleAt(workbook.getSheetAt(0).getRow(0).getCell(0).getCellStyle().getIndex()),
              workbook.getSheetAt(0).getRow(4999).getCell(0).getCellStyle());
      assertTrue(workbook.getNumCellStyles() < 30);
      assertTrue(workbook.getNumberOfFonts() < 10);
    }
  }

  @Test
  public void spansMergeCellsAndReadBack() {
    Expr left = ExcelDump.SPAN_FROM_LEFT, above = ExcelDump.SPAN_FROM_ABOVE, both = ExcelDump.SPAN_FROM_BOTH;
    for (String ext : FORMATS) {
      // A1 spans a 2-by-3 block (left, then above and both), and B3 spans down into A4; reading
      // with grouping on gives the span symbols back in place.
      String fn = write(ext, true, new Expr[] { str("a"), left, left }, new Expr[] { above, both, both },
              new Expr[] { str("b"), str("c"), str("d") }, new Expr[] { above, str("e"), str("f") });
      assertEquals(ext, "{{{\"a\", SpanFromLeft, SpanFromLeft}, {SpanFromAbove, SpanFromBoth, SpanFromBoth}, "
              + "{\"b\", \"c\", \"d\"}, {SpanFromAbove, \"e\", \"f\"}}}", ExcelDump.read(fn, false, true).toString());
    }
  }

  @Test
  public void imagesLandOnTheImageSheet() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
    // ISO-8859-1 maps each byte to one char, so the PNG bytes survive as a string; the list is
    // {data, type, Automatic, column 1, row 2}.
    Expr image = list(str(new String(png.toByteArray(), StandardCharsets.ISO_8859_1)), num(Workbook.PICTURE_TYPE_PNG),
            ExcelDump.AUTOMATIC, num(1), num(2));
    for (String ext : FORMATS) {
      String fn = file(ext);
      ExcelDump.write(fn, new String[] { "S" }, new Expr[][][] { { { num(1) } } }, NONE,
              new Expr[][][] { { { image.part(1), image.part(2), image.part(3), image.part(4), image.part(5) } } });
      // Writing pictures adds a sheet named Image after the data sheets; readimages gives an empty
      // list for S and the picture for Image, compared as expressions rather than text.
      assertEquals(ext, "{\"S\", \"Image\"}", ExcelDump.getNames(fn).toString());
      assertEquals(ext, list(list(), list(image)), ExcelDump.readimages(fn));
    }
  }

  @Test
  public void metadataSetsAuthorAndComments() throws Exception {
    Expr meta = list(rule(str("Author"), str("Jo")), rule(str("Comments"), str("Q3 figures")));
    for (String ext : FORMATS) {
      String fn = file(ext);
      ExcelDump.write(fn, new String[] { "S" }, new Expr[][][] { { { num(1) } } }, NONE, NONE, meta);
      assertEquals(ext, "Jo|Q3 figures", authorAndComments(fn));
      // With the alpha flag set, the author is fixed whatever the metadata says, but a given
      // Comments value is still used; the expected text holds the author's own bar as well.
      ExcelWriter.setAlpha(true);
      ExcelDump.write(fn, new String[] { "S" }, new Expr[][][] { { { num(1) } } }, NONE, NONE, rule(str("Comments"), str("c")));
      assertEquals(ext, "Wolfram|Alpha|c", authorAndComments(fn));
      ExcelDump.write(fn, new String[] { "S" }, new Expr[][][] { { { num(1) } } }, NONE, NONE);
      // Without metadata, the comments get a default text.
      assertTrue(ext, authorAndComments(fn).startsWith("Wolfram|Alpha|Created by Wolfram|Alpha."));
      ExcelWriter.setAlpha(false);
    }
  }

  /**
   * .xlsx keeps these fields in core properties (creator, description), .xls in summary
   * information (author, comments); they are joined with a bar.
   */
  private static String authorAndComments(String fn) throws Exception {
    try (Workbook workbook = WorkbookFactory.create(new File(fn))) {
      if (workbook instanceof XSSFWorkbook) {
        return ((XSSFWorkbook) workbook).getProperties().getCoreProperties().getCreator() + "|"
                + ((XSSFWorkbook) workbook).getProperties().getCoreProperties().getDescription();
      }
      return ((HSSFWorkbook) workbook).getSummaryInformation().getAuthor() + "|"
              + ((HSSFWorkbook) workbook).getSummaryInformation().getComments();
    }
  }

  @Test
  public void writesToAnOutputStream() throws Exception {
    for (ExcelFormat format : ExcelFormat.values()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Writing to a stream returns True rather than a file name, with the format given
      // explicitly.
      assertEquals(Expr.SYM_TRUE, ExcelDump.write(out, format, new String[] { "S" },
              new Expr[][][] { { { str("streamed") } } }, NONE, NONE, false, Expr.SYM_NULL));
      try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()))) {
        assertEquals(format.toString(), "streamed", workbook.getSheet("S").getRow(0).getCell(0).getStringCellValue());
      }
    }
  }

  @Test
  public void exportErrors() {
    captureMessages();
    String bad = new File(folder.getRoot(), "no/such/dir/t.xlsx").getPath();
    // A missing directory gives $Failed and an errfile message naming the path.
    assertEquals(ExcelDump.FAILED, ExcelDump.write(bad, new String[] { "S" }, new Expr[][][] { { { num(1) } } }, NONE, NONE));
    assertTrue(messages.toString().contains("Export::errfile: " + bad));
    // Two sheet names with data for only one sheet also give $Failed.
    assertEquals(ExcelDump.FAILED, ExcelDump.write(file("xlsx"), new String[] { "S", "T" },
            new Expr[][][] { { { num(1) } } }, NONE, NONE));
    // The stub link treats an interrupted thread as a user abort, and write then returns Null; the
    // finally clears the flag so later tests on this thread are not aborted.
    Thread.currentThread().interrupt();
    try {
      assertEquals(Expr.SYM_NULL, ExcelDump.write(file("xls"), new String[] { "S" }, new Expr[][][] { { { num(1) } } }, NONE, NONE));
    } finally {
      Thread.interrupted();
    }
  }

  @Test
  public void importsOneSheetByNameOrIndex() {
    for (String ext : FORMATS) {
      String fn = file(ext);
      ExcelDump.write(fn, new String[] { "A", "B" }, new Expr[][][] { { { str("a") } }, { { str("b") }, { Expr.SYM_NULL } } }, NONE, NONE);
      assertEquals(ext, "{\"A\", \"B\"}", ExcelDump.getNames(fn).toString());
      // The Null in sheet B's second row reads back as "".
      assertEquals(ext, "{{\"b\"}, {\"\"}}", ExcelDump.read(fn, "B", false).toString());
      assertEquals(ext, "{{\"a\"}}", ExcelDump.read(fn, 1, false).toString());
      // A negative index counts from the end, so -1 is the last sheet, B.
      assertEquals(ext, "{{\"b\"}, {\"\"}}", ExcelDump.read(fn, -1, false).toString());
      captureMessages();
      assertEquals(ext, ExcelDump.FAILED, ExcelDump.read(fn, "C", false));
      assertEquals(ext, ExcelDump.FAILED, ExcelDump.read(fn, 3, false));
      // Both file types report the element with XLS as the format name.
      assertEquals(ext, "Import::noelem: C, XLS\nImport::noelem: 3, XLS\n", messages.toString());
    }
  }

  @Test
  public void aFormatThatDoesNotMatchTheFileFails() {
    String fn = write("xls", false, new Expr[] { num(1) });
    captureMessages();
    // The array form puts the format first; an .xls file read as XLSX fails, as do getNames and
    // readimages, each with one fmterr message.
    assertEquals(ExcelDump.FAILED, ExcelDump.read(new String[] { "XLSX", fn }, false, false, false));
    assertEquals(ExcelDump.FAILED, ExcelDump.getNames("XLSX", fn));
    assertEquals(ExcelDump.FAILED, ExcelDump.readimages("XLSX", fn));
    assertEquals("Import::fmterr: XLSX\nImport::fmterr: XLSX\nImport::fmterr: XLSX\n", messages.toString());
  }
}
