package System.Convert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Gives the cell styles of a workbook that is being built by {@link ExcelWriter}. A style is edited through a
 * {@link CellStyleProxy} and then reused where the workbook has an equal one, since .xls allows only 4,000 styles.
 */
class CellStyleManager {

  private final Workbook workbook;

  private final Map<CellStyleProxy, CellStyle> styles = new HashMap<CellStyleProxy, CellStyle>();

  /** @param fontManager the fonts whose indices the proxies take */
  CellStyleManager(Workbook workbook, ExcelFontManager fontManager) {
    this.workbook = workbook;
  }

  /** An editable copy of the settings of style */
  CellStyleProxy getProxy(CellStyle style) {
    CellStyleProxy known = new CellStyleProxy();
    known.cloneStyleFrom(style);
    known.lock();
    styles.putIfAbsent(known, style);
    CellStyleProxy proxy = new CellStyleProxy();
    proxy.cloneStyleFrom(style);
    return proxy;
  }

  /** The settings of a cell style, edited until {@link #lock()} */
  class CellStyleProxy {

    private boolean isLocked;

    private boolean locked;

    private boolean hidden;

    private short dataFormat;

    private short font;

    private short borderTop;

    private short borderLeft;

    private short borderRight;

    private short borderBottom;

    private short alignment;

    private short verticalAlignment;

    private void edit() {
      if (isLocked) {
        throw new IllegalStateException("the cell style proxy is locked");
      }
    }

    void setLocked(boolean locked) {
      edit();
      this.locked = locked;
    }

    void setHidden(boolean hidden) {
      edit();
      this.hidden = hidden;
    }

    void setDataFormat(short dataFormat) {
      edit();
      this.dataFormat = dataFormat;
    }

    void setFont(short fontIndex) {
      edit();
      font = fontIndex;
    }

    void setBorderTop(short border) {
      edit();
      borderTop = border;
    }

    void setBorderLeft(short border) {
      edit();
      borderLeft = border;
    }

    void setBorderRight(short border) {
      edit();
      borderRight = border;
    }

    void setBorderBottom(short border) {
      edit();
      borderBottom = border;
    }

    void setAlignment(short alignment) {
      edit();
      this.alignment = alignment;
    }

    void setVerticalAlignment(short alignment) {
      edit();
      verticalAlignment = alignment;
    }

    void cloneStyleFrom(CellStyle style) {
      edit();
      locked = style.getLocked();
      hidden = style.getHidden();
      dataFormat = style.getDataFormat();
      font = style.getFontIndex();
      borderTop = style.getBorderTop();
      borderLeft = style.getBorderLeft();
      borderRight = style.getBorderRight();
      borderBottom = style.getBorderBottom();
      alignment = style.getAlignment();
      verticalAlignment = style.getVerticalAlignment();
    }

    /** Ends the editing */
    void lock() {
      isLocked = true;
    }

    /** The workbook's style with exactly these settings: an existing equal one, else a new one */
    CellStyle toCellStyle() {
      CellStyle style = styles.get(this);
      if (null == style) {
        style = workbook.createCellStyle();
        style.setLocked(locked);
        style.setHidden(hidden);
        style.setDataFormat(dataFormat);
        style.setFont(workbook.getFontAt(font));
        style.setBorderTop(borderTop);
        style.setBorderLeft(borderLeft);
        style.setBorderRight(borderRight);
        style.setBorderBottom(borderBottom);
        style.setAlignment(alignment);
        style.setVerticalAlignment(verticalAlignment);
        styles.put(this, style);
      }
      return style;
    }

    private short[] settings() {
      return new short[] { (short) (locked ? 1 : 0), (short) (hidden ? 1 : 0), dataFormat, font,
              borderTop, borderLeft, borderRight, borderBottom, alignment, verticalAlignment };
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof CellStyleProxy && Arrays.equals(settings(), ((CellStyleProxy) o).settings());
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(settings());
    }
  }
}
