package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.export.ReportUIUtils;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * Extension of ReportUIField related to integer, percentage or currency fields.
 * Provides the numeric field formats of Reports.
 */
@SuppressWarnings("restriction")
public class NumericReportUIField extends ReportUIField { 
	public static final String VERSION = ModuleVersion.register("$Id: NumericReportUIField.java 0 2019-10-10 14:59:45Z - $");

	private static final LogHelper oLog = new LogHelper(NumericReportUIField.class);

	/**
	 * At most two parts are split from the symbol parameter: a prefix and a suffix.
	 */
	private static final int SYMBOL_COUNT = 2;
	private static final int SEPARATOR_COUNT = 3;

	/**
	 * Regular expression for a literal "||", which separates the prefix and suffix symbols.
	 */
	private static final String SYMBOL_DELIMITER = "\\|\\|";
	
    private static final String NUMBER_FORMAT = "##0";
    private static final String NUMBER_FORMAT_WITH_SEPARATORS = "#,##0";
    
    private static final String EXCEL_DECIMAL_DELIMITER = ".";
    private static final char EXCEL_FORMAT_DELIMITER = ';';
    private static final char EXCEL_DECIMAL_FORMAT_CHAR = '0';

    /**
     * Multipliers applied to the raw value before writing, e.g. 2500000 in "millions" is stored as
     * 2.5 and shown with an "M" suffix.
     */
    private static HashMap<String, Double> SCALE_MAP = new HashMap<String, Double>();
    private static HashMap<String, String> SCALE_SYMBOL_MAP = new HashMap<String, String>();

    static {
        SCALE_MAP.put("percentage", 100.00);
        SCALE_MAP.put("thousands", 0.001);
        SCALE_MAP.put("millions", 0.000001);
        SCALE_MAP.put("billions", 0.000000001);
        SCALE_MAP.put("trillions", 0.000000000001);

        SCALE_SYMBOL_MAP.put("percentage", "%");
        SCALE_SYMBOL_MAP.put("thousands", "K");
        SCALE_SYMBOL_MAP.put("millions", "M");
        SCALE_SYMBOL_MAP.put("billions", "B");
        SCALE_SYMBOL_MAP.put("trillions", "T");
    }

    protected ClipboardPage modePage;
    
    private final DataFormat dataFormat;
    private String dataFormatString;  
    private short dataFormatWithDecimal;
    private short dataFormatWithoutDecimal;
    
    /**
     * Set when the decimal count is automatic for non-currency values; the cell style is then
     * picked per value between a style with a decimal and one with an integer format.
     */
    private boolean setFormatForEachCell = false;
    private CellStyle cellStyleWithoutDecimal;
    private CellStyle valueCellStyle = cellStyle;
    
	/** Constructor for NumericReportUIField.
     * @param pega The PegaStreamAPI context object.
     * @param columnPage The ClipboardPage of the column passed to this instance of NumericReportUIField.
     * @param cellStyle The instance of CellStyle passed to this instance of NumericReportUIField.
     * @param creationHelper The CreationHelper that is used to create all necessary objects for any instance of NumericReportUIField.
     * @param propertyReference The property reference String from the passed in results ClipboardPage as specified by the column passed in.
     */
    public NumericReportUIField(PegaStreamAPI pega, ClipboardPage columnPage, CellStyle cellStyle, CreationHelper creationHelper, String propertyReference) {
        super(pega, columnPage, cellStyle, propertyReference);
        // The third merged mode holds the numeric format settings used for this column.
        this.modePage = columnPage.getPage(".pyFieldFormat").getProperty(".pyMergedModes").getPageValue(2);
        this.dataFormat = creationHelper.createDataFormat();  
        this.dataType = DataType.NUMERIC;
    }
    
    /** Method takes the results from a passed in ClipboardPage from Report Definition results for a single row while checking for numeric format values. If there is a numeric format control associated with the column then 
     *  it retrieves the scale, separator, symbol and decimal values for the numeric format in order to apply that format to the returned object. If there is no numeric format 
     *  associated with the column then it returns just the object without attempting to apply any format.
     * @param resultPage The ClipboardPage results of a row from the Report Definition. It is used to get the unformatted double value of the cell.
     * @return Object of the unformatted or numeric formatted value.
     */
    @Override
    public Object getFormattedValue(ClipboardPage resultPage) {        
        Object objValue = getReturnObject(getUnformattedValue(resultPage));
        if (objValue instanceof Double) {
            buildDataFormatString(resultPage);
            double value = (Double) objValue;
            String scale = modePage.getStringIfPresent(".pyScale");
            // An absent or unknown scale leaves the value unchanged.
            if (SCALE_MAP.containsKey(scale)) {
                value *= SCALE_MAP.get(scale).doubleValue();
            }
            if (setFormatForEachCell) {
            	// Whole numbers such as 3.0 get the format without decimals, so Excel does not
            	// show a trailing decimal point from the "##" pattern.
            	if (value != (long) value)
            		valueCellStyle = cellStyle;
            	else
            		valueCellStyle = cellStyleWithoutDecimal;
            }
            return value;
        }
        return objValue;
    }
    
    /** Calls getControlFormattedValue from ReportUIUtils in order to get the numeric format details about the column. It then parses the information from the returned
     *  format string and decimal values as well as information from modePage regarding the numeric format of the column. Then it uses that information to build a
     *  dataFormatString which is needed by Excel, if that dataFormatString has not already been build yet for this column.
     * @param resultPage The ClipboardPage results of a row from the Report Definition. It is used by getControlFormattedValue to get the numeric format control details.
     */
    private void buildDataFormatString(ClipboardPage resultPage) {
        // The format is built once, from the first numeric row, and reused for every later row of
        // the column.
        if (dataFormatString != null)
            return;
        
        // This flag makes the control write its symbol parameters instead of formatting a value;
        // they are read back from the parameter page just below.
        getPega().putParamValue("forNumberFormatTemplate", "true");
        ReportUIUtils.getControlFormattedValue(getPega(), resultPage.getProperty(propertyReference), modePage);
        String symbol = modePage.getStringIfPresent(".pySymbol");
        String symbolsParam;
        if ("currency".equalsIgnoreCase(symbol))
            symbolsParam = "currencySymbolCalc";
        else
            symbolsParam = "symbolValueCalc";
        // For example "$||" splits into prefix "$" and an empty suffix; with no delimiter only a
        // prefix exists, which is why the suffix below checks the array length.
        String[] symbolValues = getPega().getParamValue(symbolsParam).split(SYMBOL_DELIMITER, SYMBOL_COUNT);
        for (int i = 0; i < symbolValues.length; i++) {
            String symbolValue = symbolValues[i];
            if (!symbolValue.isEmpty())
                symbolValues[i] = StringUtils.quote(symbolValues[i]);
        }
        
        StringBuilder formatBuilder = new StringBuilder();
        StringBuilder formatBuilderNoDecimal = new StringBuilder();
        
        formatBuilder.append(symbolValues[0]);
        formatBuilderNoDecimal.append(symbolValues[0]);
        // Separator
        if (modePage.getBoolean("pySeparators")) {
            formatBuilder.append(NUMBER_FORMAT_WITH_SEPARATORS);
            formatBuilderNoDecimal.append(NUMBER_FORMAT_WITH_SEPARATORS);
        } else {
            formatBuilder.append(NUMBER_FORMAT);
            formatBuilderNoDecimal.append(NUMBER_FORMAT);
        }
        
        // Decimal Precision
        int decimalPrecision = modePage.getInteger("pyDecimalPlaces");
        if (decimalPrecision > 0) {
            formatBuilder.append(EXCEL_DECIMAL_DELIMITER);
            formatBuilder.append(StringUtils.padRight(null, decimalPrecision, EXCEL_DECIMAL_FORMAT_CHAR));
        } else if (decimalPrecision == -999) {
            if ("currency".equalsIgnoreCase(symbol)) {
            	formatBuilder.append(EXCEL_DECIMAL_DELIMITER).append(EXCEL_DECIMAL_FORMAT_CHAR).append(EXCEL_DECIMAL_FORMAT_CHAR);
            } else {
            	setFormatForEachCell = true;
            	formatBuilder.append(EXCEL_DECIMAL_DELIMITER).append("##");
            }
        }
        
        // Scale
        String scale = modePage.getStringIfPresent(".pyScale");
        String scaleSymbol = SCALE_SYMBOL_MAP.get(scale);
        // A missing scale symbol becomes an empty string, so nothing is appended.
        scaleSymbol = StringUtils.quoteNullIsEmptyString(scaleSymbol);
        formatBuilder.append(scaleSymbol);
        formatBuilderNoDecimal.append(scaleSymbol);
        
        // Symbol
        if (symbolValues.length > 1) {
            formatBuilder.append(symbolValues[1]);
            formatBuilderNoDecimal.append(symbolValues[1]);
        }
        
        // Negative format: parens or a leading minus sign
        if ("parens".equalsIgnoreCase(modePage.getString(".pyNegativeFormat"))) {
            appendNegativeFormatForPositiveFormat(formatBuilder, '(');
            formatBuilder.append(')');
            appendNegativeFormatForPositiveFormat(formatBuilderNoDecimal, '(');
            formatBuilderNoDecimal.append(')');
        } else {
            appendNegativeFormatForPositiveFormat(formatBuilder, '-');
            appendNegativeFormatForPositiveFormat(formatBuilderNoDecimal, '-');
        }
            
        // Example: prefix "$", separators on, 2 decimals and a minus-sign negative format give
        // "$"#,##0.00;-"$"#,##0.00.
        dataFormatString = formatBuilder.toString();
        dataFormatWithDecimal = dataFormat.getFormat(dataFormatString);
        
        if (setFormatForEachCell) {
        	// When set per cell, dataFormatString ends up holding the no-decimal format, but it
        	// still marks the build as done. Whole values get a copy of the style with that format.
        	dataFormatString = formatBuilderNoDecimal.toString();
            dataFormatWithoutDecimal = dataFormat.getFormat(dataFormatString);
            cellStyleWithoutDecimal = ((XSSFCellStyle) cellStyle).clone();
            cellStyleWithoutDecimal.setDataFormat(dataFormatWithoutDecimal);
            cellStyle.setDataFormat(dataFormatWithDecimal);
        } else {
        	// With a fixed format, the shared style is set once here rather than on every cell.
        	cellStyle.setDataFormat(dataFormatWithDecimal);
        }
    }
    
    /** Method sets formatting for Excel based on the user defined negative/positive number output preference on a column with numeric formatting
     * @param format The format set by the user of the column negative/positive formatting preference that is applied to the StringBuilder
     * @param prependChar The character that will be prepended to the StringBuilder if needed
     */
    private void appendNegativeFormatForPositiveFormat(StringBuilder format, char prependChar) {
        int positiveFormatLength = format.length();
        format.append(EXCEL_FORMAT_DELIMITER);
        format.append(prependChar);
        // Copies the positive section after the delimiter, so the negative section repeats the
        // same symbols and scale after the sign.
        format.append(format, 0, positiveFormatLength);
    }

    /**
     * @return the style for the last value formatted
     */
    @Override
    public CellStyle getCellStyle() {
        return valueCellStyle;
    }
}
