package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.export.ReportUIUtils;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * Extension of ReportUIField related to textual fields.
 * Provides the value of columns that are formatted by a non-auto control.
 */
@SuppressWarnings("restriction")
public class NonAutoReportUIField extends ReportUIField {
	public static final String VERSION = ModuleVersion.register("$Id: NonAutoReportUIField.java 0 2019-10-10 14:59:45Z - $");

    private ClipboardPage columnPage;
    
    /** Constructor for NonAutoReportUIField.
     * @param pega The PegaStreamAPI context object.
     * @param columnPage The ClipboardPage of the column passed to this instance of NonAutoReportUIField.
     * @param cellStyle The instance of CellStyle passed to this instance of NonAutoReportUIField.
     * @param propertyReference The property reference String from the passed in results ClipboardPage as specified by the column passed in.
     */
    public NonAutoReportUIField(PegaStreamAPI pega, ClipboardPage columnPage, CellStyle cellStyle, String propertyReference) {
    	super(pega, columnPage, cellStyle, propertyReference);
        
        // Wrap text in the cells of this column
    	if (cellStyle != null)
    		cellStyle.setWrapText(true);
        
        // Kept because getNonAutoStream reads the field format from the column page on every row.
        this.columnPage = columnPage;        
        // A non-auto control produces display text, so the column is always treated as a string
        // regardless of the underlying property type.
        this.dataType = DataType.STRING;
    }
    
    /** Method takes the results from a passed in ClipboardPage from Report Definition results for a single row while checking for non-auto html streams with controls. If there is a non-auto control associated with the column then 
     * it takes the value from the passed in resultPage based on the control and returns that value. Otherwise, return the original unformatted value. 
     * @param resultPage The ClipboardPage results of a row from the Report Definition. It is used to get the unformatted string value of the cell.
     * @return  Object of the unformatted string value or the html stream value.
     */
    @Override
    public Object getFormattedValue(ClipboardPage resultPage) {
        // The active property is saved so it can be restored after the control stream runs against
        // this row's cell; the restore is not in a finally block, so an exception while streaming
        // leaves the cell active.
        ClipboardProperty cpActive = getPega().getActive();
        // The control renders whatever property is active, so the cell of this row must be made
        // active before streaming.
        getPega().putActive(resultPage.getProperty(propertyReference));
        String value = getNonAutoStream(resultPage);
        getPega().putActive(cpActive);
        // The value is always a String here, so the cell is written as text even when the stream
        // holds a number.
        return getReturnObject(value, true);
    }
        
    /** Checks the non-auto html stream for a column that is non-auto. If the  non-auto column is valid,
     * it gets the stream for the value of the cell of the passed in resultPage. If the if column is not valid
     * then it put the value of the cell of the passed in resultPage into a String and returns that value. 
     * @param resultPage The ClipboardPage results of a row from the Report Definition.
     * @return String containing the non-auto or unformatted stream value of the cell from the passed in resultPage based
     * on the logic for non-auto columns.
     */
    @SuppressWarnings({ "deprecation" })
    private String getNonAutoStream(ClipboardPage resultPage) {
        ClipboardProperty valueProp = resultPage.getProperty(propertyReference);
        ClipboardPage formatPage = columnPage.getPage(".pyFieldFormat");
        String htmlProperty = formatPage.getString(".pyPropertyName");
        // An empty control name means no non-auto control is configured, so the raw cell value is
        // used without streaming.
        if (htmlProperty.isEmpty())
        	return getUnformattedValue(resultPage);
        	
        // The caller's parameter page is saved so it can be put back after the control runs with
        // its own parameters.
        ParameterPage cleanParamPage = getPega().getParameterPage();
        ParameterPage controlParamPage = new ParameterPage();            

        // Controls can check reportMode to render output suited to a spreadsheet.
        controlParamPage.putString("reportMode", "Excel");
        controlParamPage.putParamValue("ClassNameForLocalize", valueProp.getParentPage().getClassName());     
        ClipboardProperty cpHTMLParams = formatPage.getIfPresent(".pyPropertyParameters");
        // Parameters configured on the field format are copied after the defaults, so a configured
        // key with the same name replaces the default.
        if (cpHTMLParams != null)
            controlParamPage.putAll(cpHTMLParams.getPageValue());
        
        // The control reads its parameters from the current stack frame, so the frame's page is
        // swapped before streaming and restored right after; an exception in between leaves the
        // swapped page in place.
        getPega().getStackFrame().setParameterPage(controlParamPage);
        String streamValue = ReportUIUtils.getControlFormattedValue(getPega(), htmlProperty, valueProp);
        getPega().getStackFrame().setParameterPage(cleanParamPage);
        return streamValue; 
    }  
}
