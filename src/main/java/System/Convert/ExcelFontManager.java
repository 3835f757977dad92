/*
 * Finds or makes the font that a cell format asks for in a workbook being written. getFont fills
 * each setting the caller leaves open from the cell's current font. It then scans the workbook's
 * fonts for one that matches in all nine settings, colour included, and creates a font only where
 * none matches. Colours are compared as a java.awt.Color for .xlsx fonts that carry RGB and as a
 * palette index otherwise, so toColor and colorOf must give the same kind of object for equal
 * colours to match.
 */
package System.Convert;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.ExprFormatException;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Gives the fonts of a workbook that is being built by {@link ExcelWriter}, reusing a font of the workbook where it has
 * an equal one, so that repeated formats add no fonts.
 */
class ExcelFontManager {

  /**
   * Each constant carries the POI value that getFont writes into the font; passing null for a
   * setting keeps the original font's value.
   */
  enum BoldStyle {
    BOLD(Font.BOLDWEIGHT_BOLD);

    final short weight;

    BoldStyle(short weight) {
      this.weight = weight;
    }
  }

  enum CharSet {
    ANSI(Font.ANSI_CHARSET), DEFAULT(Font.DEFAULT_CHARSET), SYMBOL(Font.SYMBOL_CHARSET);

    final byte value;

    CharSet(byte value) {
      this.value = value;
    }
  }

  enum TypeOffset {
    SUBSCRIPT(Font.SS_SUB), SUPERSCRIPT(Font.SS_SUPER);

    final short value;

    TypeOffset(short value) {
      this.value = value;
    }
  }

  enum Underline {
    SINGLE(Font.U_SINGLE);

    final byte value;

    Underline(byte value) {
      this.value = value;
    }
  }

  private final Workbook workbook;

  ExcelFontManager(Workbook workbook) {
    this.workbook = workbook;
  }

  /**
   * The font of origStyle with each given setting applied: a null setting, or -1 for fontHeight, keeps origStyle's.
   * @param color RGBColor[r, g, b] with parts from 0 to 1
   */
  Font getFont(BoldStyle bold, CharSet charset, Expr color, short fontHeight, String fontName, Boolean isItalic,
               Boolean isStrikeThrough, TypeOffset offset, Underline underline, CellStyle origStyle) {
    // The cell's current font supplies every setting that is left open below.
    Font orig = workbook.getFontAt(origStyle.getFontIndex());
    short weight = null != bold ? bold.weight : orig.getBoldweight();
    int charSet = null != charset ? charset.value : orig.getCharSet();
    short height = -1 != fontHeight ? fontHeight : orig.getFontHeight();
    String name = null != fontName ? fontName : orig.getFontName();
    boolean italic = null != isItalic ? isItalic : orig.getItalic();
    boolean strikeout = null != isStrikeThrough ? isStrikeThrough : orig.getStrikeout();
    short typeOffset = null != offset ? offset.value : orig.getTypeOffset();
    byte underlined = null != underline ? underline.value : orig.getUnderline();
    // colour is either a java.awt.Color or a boxed Short palette index, and the equals in the scan
    // below only matches two values of the same kind.
    Object colour = null != color ? toColor(color) : colorOf(orig);

    boolean isXLS = workbook instanceof HSSFWorkbook;
    int numFonts = workbook.getNumberOfFonts() + (isXLS ? 1 : 0); // .xls has no font 4, and counts on past it
    for (short i = 0; i < numFonts; i++) {
      if (isXLS && i == 4) {
        continue;
      }
      Font font = workbook.getFontAt(i);
      if (font.getBoldweight() == weight && font.getCharSet() == charSet
              && font.getFontHeight() == height && name.equals(font.getFontName()) && font.getItalic() == italic
              && font.getStrikeout() == strikeout && font.getTypeOffset() == typeOffset
              && font.getUnderline() == underlined && colour.equals(colorOf(font))) {
        return font;
      }
    }

    // No font matched, so a new one gets the merged settings; a Color can only have come from an
    // .xlsx workbook, which is why the cast to XSSFFont holds.
    Font font = workbook.createFont();
    font.setBoldweight(weight);
    font.setCharSet(charSet);
    font.setFontHeight(height);
    font.setFontName(name);
    font.setItalic(italic);
    font.setStrikeout(strikeout);
    font.setTypeOffset(typeOffset);
    font.setUnderline(underlined);
    if (colour instanceof Color) {
      ((XSSFFont) font).setColor(new XSSFColor((Color) colour));
    } else {
      font.setColor((Short) colour);
    }
    return font;
  }

  // The exact colour in .xlsx, the palette's index of the nearest one in .xls
  private Object toColor(Expr color) {
    int[] rgb = new int[3];
    for (int i = 0; i < 3; i++) {
      try {
        // Parts from 0 to 1 are scaled and rounded, so RGBColor[1, 0.5, 0] gives 255, 128, 0; a
        // part that isn't a number leaves 0 in that place.
        rgb[i] = (int) Math.round(255 * color.part(i+1).asDouble());
      } catch (ExprFormatException e) {
        assert false : e;
        ExcelDump.debugException(e);
      }
    }
    // An .xls palette holds only indexed colours, so the nearest palette entry stands in for the
    // requested colour.
    if (workbook instanceof HSSFWorkbook) {
      return ((HSSFWorkbook) workbook).getCustomPalette()
              .findSimilarColor(rgb[0], rgb[1], rgb[2]).getIndex();
    }
    return new Color(rgb[0], rgb[1], rgb[2]);
  }

  /**
   * An .xlsx font's RGB bytes are signed in Java, so the masks map them back to 0..255; a font
   * without RGB gives its index instead.
   */
  private static Object colorOf(Font font) {
    if (font instanceof XSSFFont) {
      XSSFColor color = ((XSSFFont) font).getXSSFColor();
      byte[] rgb = null != color ? color.getRGB() : null;
      if (null != rgb) {
        return new Color(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
      }
    }
    return font.getColor();
  }
}
