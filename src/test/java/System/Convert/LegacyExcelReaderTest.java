/*
 * Imports a fixed Excel 95 workbook from the test resources and compares names, all-sheet and
 * single-sheet reads, and pictures with expected strings. It also checks which exception escapes
 * when a file opens with neither reader.
 */
package System.Convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Import of an Excel 95 workbook, which POI refuses, through ExcelDump */
public class LegacyExcelReaderTest {

  /**
   * A relative path, so these tests expect the project root as the working directory.
   */
  private static final String EXCEL95 = new File("src/test/resources/excel95.xls").getPath();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void readsAllSheets() {
    assertEquals("{\"Data\", \"More\"}", ExcelDump.getNames(EXCEL95).toString());
    // Without grouping, the merged cell reads as the string "SpanFromLeft"; with grouping it reads
    // as the symbol below.
    assertEquals("{{{\"Name\", \"Count\", \"Date\"}, {\"Ann\", 3., {2024, 3, 15, 0, 0, 0.}}, "
            + "{\"Merged\", \"SpanFromLeft\", 1.5}}, {{\"x\", -2.}}}", ExcelDump.read(EXCEL95, false).toString());
    // Formats add Bold to the header and the date's format string.
    assertEquals("{{{Style[\"Name\", Bold], \"Count\", \"Date\"}, {\"Ann\", 3., Style[{2024, 3, 15, 0, 0, 0.}, \"dd/MMM/yyyy\"]}, "
            + "{\"Merged\", SpanFromLeft, 1.5}}, {{\"x\", -2.}}}", ExcelDump.read(EXCEL95, false, true, true).toString());
    // Neither sheet has pictures, so each gets an empty list.
    assertEquals("{{}, {}}", ExcelDump.readimages(EXCEL95).toString());
  }

  @Test
  public void readsOneSheetByNameOrIndex() {
    assertEquals("{{\"x\", -2.}}", ExcelDump.read(EXCEL95, "More", false).toString());
    assertEquals("{{\"x\", -2.}}", ExcelDump.read(EXCEL95, -1, false).toString());
    assertEquals("{{\"Name\", \"Count\", \"Date\"}, {\"Ann\", 3., {2024, 3, 15, 0, 0, 0.}}, {\"Merged\", SpanFromLeft, 1.5}}",
            ExcelDump.read(EXCEL95, 1, false, true).toString());
    // An unknown name, or an index past the two sheets, gives $Failed.
    assertEquals(ExcelDump.FAILED, ExcelDump.read(EXCEL95, "Less", false));
    assertEquals(ExcelDump.FAILED, ExcelDump.read(EXCEL95, 3, false));
  }

  @Test
  public void aFileThatNeitherReaderOpensEndsInTheFirstReadersException() throws Exception {
    File text = folder.newFile("a.xls");
    Files.write(text.toPath(), "not a workbook".getBytes("US-ASCII"));
    try {
      ExcelDump.read(text.getPath(), false);
      fail();
    } catch (RuntimeException e) {
      // The top stack frame is in ExcelReader, so the first reader's exception escapes, not one
      // from the fallback reader.
      assertEquals(ExcelReader.class.getName(), e.getStackTrace()[0].getClassName());
    }
  }
}
