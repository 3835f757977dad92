package System.Convert;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.ExprFormatException;
import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.StdLink;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import System.Convert.ExcelWriter.ExcelFormat;

/**
 * Reads from/writes out to Excel (.xls and .xlsx) files.  This class has the capability of reading
 * numeric data, string data, and formula data from Excel files into Mathematica variables. It also
 * has the ability to write out Mathematica data and string data, as well as directly write out
 * formulas.
 */
public class ExcelDump
{
	
	// Mathematica symbols
	static final Expr FAILED	  		  = new Expr(Expr.SYMBOL, "$Failed");
    static final Expr ABORTED			  = new Expr(Expr.SYMBOL, "$Aborted");
	static final Expr TRUE    		      = Expr.SYM_TRUE;
	static final Expr FALSE    		      = Expr.SYM_FALSE;
	static final Expr NULL    		      = Expr.SYM_NULL;
	static final Expr HYPERLINK   		  = new Expr(Expr.SYMBOL, "Hyperlink");
	static final Expr AUTOMATIC   		  = new Expr(Expr.SYMBOL, "Automatic");
	static final Expr SPAN_FROM_LEFT      = new Expr(Expr.SYMBOL, "SpanFromLeft");
	static final Expr SPAN_FROM_ABOVE     = new Expr(Expr.SYMBOL, "SpanFromAbove");
	static final Expr SPAN_FROM_BOTH      = new Expr(Expr.SYMBOL, "SpanFromBoth");
	static final Expr ABSOLUTE_TIME       = new Expr(Expr.SYMBOL, "AbsoluteTime");
	static final Expr DATE_LIST           = new Expr(Expr.SYMBOL, "DateList");
	static final Expr DATE_OBJECT         = new Expr(Expr.SYMBOL, "DateObject");
	static final Expr TIME_OBJECT         = new Expr(Expr.SYMBOL, "TimeObject");
	static final Expr STYLE               = new Expr(Expr.SYMBOL, "Style");
	static final Expr RULE                = new Expr(Expr.SYMBOL, "Rule");
	static final Expr FRAME               = new Expr(Expr.SYMBOL, "Frame");
	static final Expr FONT_FAMILY         = new Expr(Expr.SYMBOL, "FontFamily");
	static final Expr FONT_SIZE           = new Expr(Expr.SYMBOL, "FontSize");
	static final Expr FONT_COLOR          = new Expr(Expr.SYMBOL, "FontColor");
	static final Expr RGBCOLOR            = new Expr(Expr.SYMBOL, "RGBColor");
	static final Expr IMAGE_SIZE          = new Expr(Expr.SYMBOL, "ImageSize");
	static final Expr ITEM_SIZE           = new Expr(Expr.SYMBOL, "ItemSize");
	static final Expr LOCKED              = new Expr(Expr.SYMBOL, "Locked");
	static final Expr LEFT                = new Expr(Expr.SYMBOL, "Left");
	static final Expr RIGHT               = new Expr(Expr.SYMBOL, "Right");
	static final Expr TOP                 = new Expr(Expr.SYMBOL, "Top");
	static final Expr BOTTOM              = new Expr(Expr.SYMBOL, "Bottom");
	static final Expr CENTER              = new Expr(Expr.SYMBOL, "Center");
	static final Expr ALL                 = new Expr(Expr.SYMBOL, "All");
	static final Expr FULL                = new Expr(Expr.SYMBOL, "Full");
    static final Expr ALIGNMENT           = new Expr(Expr.SYMBOL, "Alignment");
    static final Expr TEXT_ALIGNMENT      = new Expr(Expr.SYMBOL, "TextAlignment");
    static final Expr TEXT_JUSTIFICATION  = new Expr(Expr.SYMBOL, "TextJustification");
    static final Expr RED                 = new Expr(Expr.SYMBOL, "Red");
    /**
     * Blue is built as the explicit RGBColor[0, 0, 1] expression rather than a named symbol.
     */
    static final Expr BLUE                = new Expr(RGBCOLOR, new Expr[]{Expr.INT_ZERO, Expr.INT_ZERO, Expr.INT_ONE});
    static final Expr BOLD                = new Expr(Expr.SYMBOL, "Bold");
    static final Expr ITALIC              = new Expr(Expr.SYMBOL, "Italic");
    static final Expr UNDERLINED          = new Expr(Expr.SYMBOL, "Underlined");
    /**
     * Builds FontVariations -> {"StrikeThrough" -> True}, with the inner key as a string.
     */
    static final Expr STRIKETHROUGH		  = new Expr(RULE, new Expr[]{new Expr(Expr.SYMBOL, "FontVariations"), new Expr(RULE, new Expr[]{new Expr("StrikeThrough"), TRUE})});
    static final Expr INVISIBLE			  = new Expr(Expr.SYMBOL, "Invisible");
    static final Expr SUBSCRIPT			  = new Expr(Expr.SYMBOL, "Subscript");
    static final Expr SUPERSCRIPT		  = new Expr(Expr.SYMBOL, "Superscript");
    /**
     * The key here is the string "Invisible", unlike the INVISIBLE symbol above.
     */
    static final Expr INVISIBLE_RULE	  = new Expr(RULE, new Expr[]{new Expr(Expr.STRING, "Invisible"), TRUE});
    static final Expr EMPTY_STRING        = new Expr(Expr.STRING, "");
    /**
     * A single shared zero-length array, reused for empty argument lists such as EMPTY_LIST.
     */
    static final Expr[] noExprs           = new Expr[0];
    static final Expr EMPTY_LIST          = new Expr(Expr.SYM_LIST, noExprs);
    
    /**
     * Each border flag is a distinct bit, so sides combine with OR. For example, TOP | BOTTOM is
     * 0x5, and all four sides give 0xF.
     */
    public static final byte BORDER_TOP   = 0x1;
    public static final byte BORDER_LEFT  = 0x2;
    public static final byte BORDER_BOTTOM= 0x4;
    public static final byte BORDER_RIGHT = 0x8;

    /**
     * Volatile so a setDebug call from one thread is seen by readers and writers running on
     * another.
     */
    private static volatile boolean debug=false;
    
    public static boolean isDebug() { return debug; }
    public static void setDebug(boolean b) { debug=b; }
    
    /**
     * Stack traces are printed only in debug mode. Otherwise failures surface just through kernel
     * messages and return values.
     */
    static void debugException(Throwable t, PrintStream s) { if(isDebug()) t.printStackTrace(s); }
    static void debugException(Throwable t) { debugException(t, System.err); }

    /**
     * Not instantiable; everything here is static.
     */
    private ExcelDump() {}

    //------------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------UTILS--------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------
    
    private static void issueOutOfMemoryMessage(final String importOrExport)
    {
        final KernelLink link=StdLink.getLink();
        final Runtime runtime = Runtime.getRuntime();
        final long curHeap = runtime.maxMemory();
        // Bytes shifted right by 19 is twice the heap size in megabytes, so the suggestion doubles
        // the current limit. For example, a 256 MB limit (268435456 bytes) gives 512.
        long suggestedHeap = curHeap>>19;
        long roundedSuggestion = Long.highestOneBit(suggestedHeap);
        // Rounds the suggestion up to a power of two. For example, a 300 MB limit gives 600, whose
        // highest one bit is 512, so 1024 is suggested. A value that is already a power of two is
        // kept.
        if(roundedSuggestion<suggestedHeap)
            roundedSuggestion <<= 1;
        
        String cmdLine = "";
        try
        {
	        // A missing os.name property makes startsWith throw NullPointerException, and a
	        // security manager may refuse the lookup. Both just leave the extra option text empty.
	        if(System.getProperty("os.name").startsWith("Mac"))
	        	cmdLine=", JLink`CommandLine -> \"java\"";
        }
        catch(NullPointerException ignore) {}
        catch(SecurityException ignore) {}
        
        // The second message argument is empty except on Mac, where it adds the CommandLine option
        // text.
        link.message(importOrExport+"::nojmem", new String[]{String.valueOf(roundedSuggestion),cmdLine});
    }


    /**
     * The caller must pass a zero-based index here. The message adds one to it.
     */
    static Sheet getSheet(final Workbook workbook, int index, final String head) {
        Sheet sheet = null;
        
        // A negative index counts back from the sheet count: -1 with 3 sheets becomes 2, the last
        // sheet in zero-based terms. An index still out of range makes getSheetAt throw, which is
        // reported one-based, and null is returned.
        if (index < 0) index+=workbook.getNumberOfSheets();
        try {
            sheet = workbook.getSheetAt(index);
        }
        catch (IllegalArgumentException e) {
            debugException(e);
            StdLink.getLink().message(head+"::noelem", new String[] { Integer.valueOf(index+1).toString(), "XLS" });
        }
        return sheet;
    }
    
    static Sheet getSheet(final Workbook workbook, final String name, final String head) {
        final Sheet sheet = workbook.getSheet(name);
        // A null head suppresses the message. The caller gets null either way and must check it.
        if (sheet == null && null != head) 
            StdLink.getLink().message(head+"::noelem", new String[]{name, "XLS"});
        return sheet;
    }
    
    /**
     * Disposes the reader and decides whether the caller gives up. True means the caller returns
     * $Failed after the detected format is reported. False means the legacy reader is tried next.
     * A null reader (the modern constructor threw) always falls through to the legacy reader. A
     * reader that was built but failed goes on to the legacy reader only when it detected HSSF and
     * HSSF was requested explicitly.
     */
    private static boolean fail(final ExcelReaderInterface reader, final String format) {
		if(null==reader) return false;
		reader.dispose();
        final ExcelFormat f = reader.getExcelFormat();
    	// With no requested format, the equals test is false, so a failure after a successful open
    	// is reported rather than retried.
    	if(ExcelFormat.HSSF==f && ExcelFormat.HSSF.toString().equals(format))
    		return false; // requested HSSF: let the legacy reader try
    	issueReadMessage(f.toString());
        return true;
    }
    
    /**
     * The argument is the format name, passed as the message's single argument.
     */
    private static void issueReadMessage(final String f) {
        StdLink.getLink().message("Import::fmterr", f);
    }
    
    /**
     * Only an array of two or more elements carries a format in its first slot. A one-element
     * array holds just the file name and means autodetect.
     */
    private static String getFormat(final String[] formatAndName) {
    	return 
    		null!=formatAndName && formatAndName.length>1
    			? formatAndName[0]
    			: null;
    }

	
	//------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------END OF UTILS--------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------


    /**
     * Reads the names of all ranges in Excel 2007 files.
     * @return names of all ranges in Excel 2007 file.
     */
    public static Expr getNames(final String fn) { return getNames(null, fn); }
    /**
     * Same flow as the read methods: modern reader first, optional format check, then the legacy
     * reader as a fallback.
     */
    public static Expr getNames(final String format, final String fn) {
    	
    	ExcelReaderInterface reader=null;
        
        try {
            reader = new ExcelReader(fn);
            // A requested format that differs from the detected one is reported by its requested
            // name. Nothing is read and the legacy reader is not tried. The finally block still
            // disposes the reader.
            if(null!=format && !format.equals(reader.getExcelFormat().toString())) {
            	issueReadMessage(format);
            	return FAILED;
            }
            return reader.getNames();
        }
        catch (final RuntimeException e) {
            debugException(e);
            if(fail(reader, format))
            	return FAILED;
            // see if we can read it as a legacy file.
            reader = null;
            try {
                reader = new LegacyExcelReader(fn);
                return reader.getNames();
            }
            catch (final RuntimeException e2) {
                // the legacy reader failed too; report the original error
                throw e;
            }
            finally {
                // Disposes and clears the legacy reader here, so the outer finally sees null and
                // does not dispose it again.
                if (reader != null) {
                    reader.dispose();
                    reader = null;
                }
            }
        }
        catch (final OutOfMemoryError e) {
            issueOutOfMemoryMessage("Import");
            return FAILED;
        }
        finally {
            if (reader != null) 
            {
                reader.dispose();
            }
        }
    }

    /**
     * Reads Mathematica objects and strings from specified file.
     * @param fn name of file
     * @param wantFormulas with the formulas of the cells of this workbook
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String fn, final boolean wantFormulas) { return read(fn, wantFormulas, false, false); }
    
    /**
     * Reads Mathematica objects and strings from specified file.
     * @param fn name of file
     * @param wantFormulas with the formulas of the cells of this workbook
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String[] fn, final boolean wantFormulas) { return read(fn, wantFormulas, false, false); }
    
    /**
     * Reads Mathematica objects and strings from specified file.
     * @param fn name of file
     * @param wantFormulas with the formulas of the cells of this workbook
     * @param groupCells whether cells should be grouped
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String fn, final boolean wantFormulas, final boolean groupCells) {
        return read(fn, wantFormulas, groupCells, false);
    }
    
    /**
     * Reads Mathematica objects and strings from specified file.
     * @param fn name of file
     * @param wantFormulas with the formulas of the cells of this workbook
     * @param groupCells whether cells should be grouped
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String[] fn, final boolean wantFormulas, final boolean groupCells) {
        return read(fn, wantFormulas, groupCells, false);
    }

    /**
     * Reads Mathematica objects and strings from specified file.
     * @param fn name of file
     * @param wantFormulas with the formulas of the cells of this workbook
     * @param groupCells whether cells should be grouped
     * @param addFormat determines if each cell should have a FORMAT object added to 
     * it to represent its'representative Excel rendering.
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String fn, final boolean wantFormulas, final boolean groupCells, final boolean addFormat) {
        // A null format slot means the detected format is accepted without a check.
        return read(new String[]{null, fn}, wantFormulas, groupCells, addFormat);
    }
    
    /**
     * Reads Mathematica objects and strings from specified file.
     * @param formatAndName array, first element specifying a format, second element file name
     * @param wantFormulas with the formulas of the cells of this workbook
     * @param groupCells whether cells should be grouped
     * @param addFormat determines if each cell should have a FORMAT object added to 
     * it to represent its'representative Excel rendering.
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String[] formatAndName, final boolean wantFormulas, final boolean groupCells, final boolean addFormat)
    {
    	// An empty array gives $Failed without issuing a message.
    	if(formatAndName.length==0)
    		return FAILED;
    	
    	ExcelReaderInterface reader=null;
        // One element is the file name alone. With two or more, the second is the name and any
        // further elements are ignored.
        final String fn = formatAndName.length==1? formatAndName[0]: formatAndName[1];
        final String format = getFormat(formatAndName);
        
        try {
            // try first to read it as a modern .xlsx file...
            reader = new ExcelReader(fn);
            if(null!=format && !format.equals(reader.getExcelFormat().toString())) {
            	issueReadMessage(format);
            	return FAILED;
            }
            return reader.read(wantFormulas,groupCells,addFormat);
        }
        catch (RuntimeException e) {
            debugException(e);
            if(fail(reader, format))
            	return FAILED;
            // see if we can read it as a legacy file.
            reader = null;
            try {
                reader = new LegacyExcelReader(fn);
                return reader.read(wantFormulas, groupCells, addFormat);
            }
            catch (final RuntimeException e2) {
                // the legacy reader failed too; report the original error
                throw e;
            }
            finally {
                if (reader != null) {
                    reader.dispose();
                    reader = null;
                }
            }
        }
        catch (final OutOfMemoryError e) {
            issueOutOfMemoryMessage("Import");
            return FAILED;
        }
        finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    /**
     * Reads Mathematica objects and strings from the specified sheet of the specified file.
     * @param fn name of file
     * @param name one or more sheet names
     * @param wantFormulas with the formulas of the cells of this workbook
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String fn, final String name, final boolean wantFormulas) { return read(fn, name, wantFormulas, false); }
    public static Expr read(final String[] fn, final String name, final boolean wantFormulas) { return read(fn, name, wantFormulas, false); }
    
    /**
     * Reads Mathematica objects and strings from the specified sheet of the specified file.
     * @param fn name of file
     * @param name one or more sheet names
     * @param wantFormulas with the formulas of the cells of this workbook
     * @param groupCells whether cells should be grouped
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String fn, final String name, final boolean wantFormulas, final boolean groupCells) {
    	return read(new String[]{null, fn}, name, wantFormulas, groupCells);
    }
    
    /**
     * Reads Mathematica objects and strings from the specified sheet of the specified file.
     * @param formatAndName array containing filename and optional format
     * @param name one or more sheet names
     * @param wantFormulas with the formulas of the cells of this workbook
     * @param groupCells whether cells should be grouped
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String[] formatAndName, final String name, final boolean wantFormulas, final boolean groupCells)
    {
    	if(formatAndName.length==0)
    		return FAILED;
    	
    	ExcelReaderInterface reader=null;
        final String fn = formatAndName[formatAndName.length==1? 0 : 1];
        final String format = getFormat(formatAndName);
        
		try {
            // try first to read it as a modern .xlsx file...
            reader = new ExcelReader(fn);
            if(null!=format && !format.equals(reader.getExcelFormat().toString())) {
            	issueReadMessage(format);
            	return FAILED;
            }
            return reader.read(name, wantFormulas, groupCells);
        }
        catch (RuntimeException e) {
            debugException(e);
            if(fail(reader, format))
            	return FAILED;
            // see if we can read it as a legacy file.
            reader = null;
            try {
                reader = new LegacyExcelReader(fn);
                return reader.read(name, wantFormulas, groupCells);
            }
            catch (final RuntimeException e2) {
                // the legacy reader failed too; report the original error
                throw e;
            }
            finally {
                if (reader != null) {
                    reader.dispose();
                    reader = null;
                }
            }
        }
        catch (final OutOfMemoryError e) {
            issueOutOfMemoryMessage("Import");
            return FAILED;
        }
        finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    /**
     * Reads Mathematica objects and strings from the specified sheet of the specified file.
     * @param fn name of file
     * @param n sheet index, offset from one. Negative numbers can be used to 
     * specify distance from number of sheets + 1
     * @param wantFormulas with the formulas of the cells of this workbook
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String fn, final int n, final boolean wantFormulas) { return read(fn, n, wantFormulas, false); }
    public static Expr read(final String[] fn, final int n, final boolean wantFormulas) { return read(fn, n, wantFormulas, false); }
    
    /**
     * Reads Mathematica objects and strings from the specified sheet of the specified file.
     * @param fn name of file
     * @param n sheet index, offset from one. Negative numbers can be used to 
     * specify distance from number of sheets + 1
     * @param wantFormulas with the formulas of the cells of this workbook
     * @param groupCells whether cells should be grouped
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String fn, final int n, final boolean wantFormulas, final boolean groupCells) {
    	return read(new String[]{null, fn}, n, wantFormulas, groupCells);
    }
    
    /**
     * Reads Mathematica objects and strings from the specified sheet of the specified file.
     * @param formatAndName array containing the file name and optional a format specifier
     * @param n sheet index, offset from one. Negative numbers can be used to 
     * specify distance from number of sheets + 1
     * @param wantFormulas with the formulas of the cells of this workbook
     * @param groupCells whether cells should be grouped
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr read(final String[] formatAndName, final int n, final boolean wantFormulas, final boolean groupCells)
    {
    	if(formatAndName.length==0)
    		return FAILED;
    	
    	ExcelReaderInterface reader=null;
        final String fn = formatAndName[formatAndName.length==1? 0 : 1];
        final String format = getFormat(formatAndName);
        
        try {
            // try first to read it as a modern .xlsx file...
            reader = new ExcelReader(fn);
            if(null!=format && !format.equals(reader.getExcelFormat().toString())) {
            	issueReadMessage(format);
            	return FAILED;
            }
            return reader.read(n, wantFormulas, groupCells);
        }
        catch (RuntimeException e) {
            debugException(e);
            if(fail(reader, format))
            	return FAILED;
            // see if we can read it as a legacy file.
            reader = null;
            try {
                reader = new LegacyExcelReader(fn);
                return reader.read(n, wantFormulas, groupCells);
            }
            catch (final RuntimeException e2) {
                // the legacy reader failed too; report the original error
                throw e;
            }
            finally {
                if (reader != null) {
                    reader.dispose();
                    reader = null;
                }
            }
        }
        catch (final OutOfMemoryError e) {
            issueOutOfMemoryMessage("Import");
            return FAILED;
        }
        finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    /**
     * Reads all images from the specified file.
     * @param fn name of file
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr readimages(final String fn) {
    	return readimages(null , fn);
    }
    
    /**
     * Reads all images from the specified file.
     * @param format the file format, or null for autodetect
     * @param fn name of file
     * @return a 3D Mathematica "list" as an Expr, representing all sheets,
     * cells and values.
     */
    public static Expr readimages(final String format, final String fn)
    {
        ExcelReaderInterface reader=null;
        
        try {
            // try first to read it as a modern .xlsx file...
            reader = new ExcelReader(fn);
            if(null!=format && !format.equals(reader.getExcelFormat().toString())) {
            	issueReadMessage(format);
            	return FAILED;
            }
            return reader.readImages();
        }
        catch (RuntimeException e) {
            debugException(e);
            if(fail(reader, format))
            	return FAILED;
            // see if we can read it as a legacy file.
            reader = null;
            try {
                reader = new LegacyExcelReader(fn);
                return reader.readImages();
            }
            catch (final RuntimeException e2) {
                // the legacy reader failed too; report the original error
                throw e;
            }
            finally {
                if (reader != null) {
                    reader.dispose();
                    reader = null;
                }
            }
        }
        catch (final OutOfMemoryError e) {
            issueOutOfMemoryMessage("Import");
            return FAILED;
        }
        finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    
    /**
     * Writes out Mathematica objects and strings within specified file.
     * @param fn name of file
     * @param names names of all sheets in the datasets
     * @param data sheets[columns[rows[entries]]]] for output as values
     * @param formulas sheets[columns[rows[entries]]]] for output of formulas 
     * @param images for each sheet of this workbook
     */
    public static Expr write(final String fn, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images)
    { return write(null, fn, names, data, formulas, images, false, NULL); }    
    public static Expr write(final String fn, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images, final Expr metaData)
    { return write(null, fn, names, data, formulas, images, false, NULL, metaData); }
    public static Expr write(final String format, final String fn, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images)
    { return write(format, fn, names, data, formulas, images, false, NULL); }    
    public static Expr write(final String fn, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images, final boolean addFormat, final Expr dateObject)
    { return write(null, fn, names, data, formulas, images, addFormat, dateObject, null); }
    public static Expr write(final String fn, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images, final boolean addFormat, final Expr dateObject, final Expr metaData)
    { return write(null, fn, names, data, formulas, images, addFormat, dateObject, metaData); }
    public static Expr write(final String format, final String fn, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images, final boolean addFormat, final Expr dateObject)
    { return write(format, fn, names, data, formulas, images, addFormat, dateObject, null); }    
    public static Expr write(final String format, final String fn, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images, final boolean addFormat, final Expr dateObject, final Expr metaData) {
        final KernelLink link = StdLink.getLink();
        // Checks the target before any workbook is built, so an unwritable path costs no
        // conversion work. The message names the file.
        if(!ExcelWriter.canWrite(fn)) {
        	link.message("Export::errfile", fn);
        	return FAILED;
        }
        try {
            // An explicit format takes precedence. Otherwise formatOf is given the file name to
            // derive the format.
            final ExcelWriter writer = new ExcelWriter(ExcelFormat.formatOf((null!=format)?format:fn));
            // The writer options are applied before write(...) runs, so they are in place when it
            // is called.
            writer.hasFormat(addFormat);
            writer.setDateObject(dateObject);
            handleMetaData(metaData, writer);
            
            final Expr status = writer.write(names, data, formulas, images);

            // On $Failed or $Aborted from the conversion, nothing is written to disk. An abort
            // returns Null rather than $Failed.
            if(FAILED.equals(status))
            	return FAILED;
            if(ABORTED.equals(status))
            	return NULL;
            
            try
			{
                // The file is written only after the in-memory conversion has succeeded. An
                // IOException is reported with its message and gives $Failed.
                writer.writeFile(fn);
			}
			catch (final IOException e)
			{
				debugException(e);
				link.message("Export::errfile", e.getMessage());
				return FAILED;
			}
            
            // Success returns the file name as a string expression, while the stream variant
            // returns True.
            return new Expr(fn);
        }
        catch (final OutOfMemoryError e) {
            issueOutOfMemoryMessage("Export");
            return FAILED;
        }
    }

    
    public static Expr write(final OutputStream out, final ExcelFormat format, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images, final boolean addFormat, final Expr dateObject)
    { return write(out, format, names, data, formulas, images, addFormat, dateObject, null); }
    public static Expr write(final OutputStream out, final ExcelFormat format, final String[] names, final Expr[][][] data, final Expr[][][] formulas, final Expr[][][] images, final boolean addFormat, final Expr dateObject, final Expr metaData) {
        final KernelLink link=StdLink.getLink();
    	
        // Rejected before any writer is created or configured.
        if(out==null)
        	throw new NullPointerException("null OutputStream");
        
        // The stream variant needs an explicit format because there is no file name to derive one
        // from. The constructor and the option setup sit outside the try, so an OutOfMemoryError
        // there is not turned into a message.
        final ExcelWriter writer=new ExcelWriter(format);
        writer.hasFormat(addFormat);
        writer.setDateObject(dateObject);
        handleMetaData(metaData, writer);
        
        try 
        {
            final Expr status = writer.write(names, data, formulas, images);
            
            if(FAILED.equals(status))
            	return FAILED;
            if(ABORTED.equals(status))
            	return NULL;
            	
            try
			{
                writer.writeFile(out);
			}
			catch (final IOException e)
			{
				debugException(e);
				link.message("Export::errfile", e.getMessage());
				return FAILED;
			}
            
            // The stream is written but not closed in this method.
            return TRUE;
        }
        catch (final OutOfMemoryError e) {
            issueOutOfMemoryMessage("Export");
            return FAILED;
        }    	
    }
    
	/**
	 * A null metaData is a no-op. Only the author and comment entries are applied, and only when
	 * their values are strings. Other value types are skipped silently.
	 */
	private static void handleMetaData(final Expr metaData, final ExcelWriter writer) {
		if(null == metaData)
			return;
		
       	Expr val;
       	
       	final Options metaDataLookup = Options.getInstance(metaData);
       	
       	val = metaDataLookup.get(ExcelWriter.AUTHOR_OPTION);
       	// asString can still throw ExprFormatException. That failure is only printed in debug mode
       	// and leaves the author unset without stopping the export.
       	if(null != val && val.stringQ())
			try {
				writer.setAuthor(val.asString());
			} catch (final ExprFormatException e) {
				debugException(e);
			}
       	
       	val = metaDataLookup.get(ExcelWriter.COMMENT_OPTION);
       	// Same rule as for the author: a non-string or unreadable value leaves the comments unset.
       	if(null != val && val.stringQ())
			try {
				writer.setComments(val.asString());
			} catch (final ExprFormatException e) {
				debugException(e);
			}
	}

}
