/*
 * Emits Java source that writes a grid row's automation test ID into the output, through the
 * assembler stored under "pyFUAInstance" on pyGenJava. Nothing is emitted when aAutoID is null or
 * empty. For the "pagegroup" data source the ID is aAutoID followed by the active page's
 * pxSubscript. For any other data source the emitted block builds a row suffix from the numeric
 * subscripts in the active page reference, starting with "R". In both cases the result goes
 * through pzSection.getLayout().getTestIdIfEnabled and is padded with spaces.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzGenarateGridAutomationId_080301_3889270298192664285
extends pega_uiengine_harness
implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    /**
     * Casts the argument array in a fixed order: auto ID, page list property, property index, the
     * pyGenJava page and the data source; it always returns null.
     */
    public Object invoke(Object[] aArgs) throws Exception {
        pzGenarateGridAutomationId08_03_01((String)aArgs[0], (String)aArgs[1], (Integer)aArgs[2], (ClipboardPage)aArgs[3], (String)aArgs[4]);
        return null;
    }

    /**
     * Runs at generation time and only emits lines into the assembler, so the returned code sees
     * tools and pzSection at render time, not now. strPageListProperty and aAutoID are pasted into
     * emitted string literals as they are.
     */
    public static final void pzGenarateGridAutomationId08_03_01(String aAutoID, String strPageListProperty, int propIndex, ClipboardPage pyGenJava, String dataSource) {
        IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        if (aAutoID != null && !aAutoID.isEmpty() && !"".equals(aAutoID)) {
            // A page group row is identified by its pxSubscript, read from the active page at
            // render time and appended directly to aAutoID.
            if ("pagegroup".equals(dataSource)) {
                assembler.emitln("String pgTestID = String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\"));");
                assembler.emitln("tools.appendString( \" \" + pzSection.getLayout().getTestIdIfEnabled(\"" + aAutoID + "\" + pgTestID) + \" \");");
            } else {
                // The surrounding braces keep tempTestID, rowTestID and the other locals scoped to
                // this block, so emitting it more than once into the same method does not
                // redeclare them.
                assembler.emitln("{");
                assembler.emitln("String tempTestID = \"\";");
                assembler.emitln("String rowTestID = \"R\";");
                // Picks the reference to parse: the active page name when pyChildPropRef names
                // this page list. When the partial trigger matches "getChildNodes" plus the
                // property and index, it uses the step page's entry handle for pyPropRef at the
                // active index, and falls back to the active name if that lookup throws.
                assembler.emitln(" if(!\"\".equals(tools.getParamValue(\"pyChildPropRef\")) && tools.getParamValue(\"pyChildPropRef\").equals(\"" + strPageListProperty + "\")) { tempTestID = tools.getActiveName(); } "

                		+ "else if(tools.getParamValue(\"partialTrigger\").equals(\"getChildNodes" + strPageListProperty + propIndex + "\") "

                		+ "&& !\"\".equals(tools.getParamValue(\"pyPropRef\"))) { try{tempTestID = tools.getStepPage().getEntryHandle(tools.getParamValue(\"pyPropRef\")+\"(\"+tools.getActive().indexOf()+\")\");}"

                		+ "catch(Exception e){tempTestID = tools.getActiveName();} } else { tempTestID = tools.getActiveName(); } ");
                assembler.emitln("if (tempTestID != null && !tempTestID.isEmpty() && !tempTestID.equals(\"\")){");
                assembler.emitln("String strEntryHandlePLProp = \"\";");
                // The page list property's own entry handle is removed from the reference so that
                // only the row subscripts that follow it remain; if the lookup throws, the string
                // stays empty and nothing is removed.
                assembler.emitln("try { strEntryHandlePLProp = tools.getStepPage().getEntryHandle(\"" + strPageListProperty + "\"); } catch (Exception ex) { }");
                assembler.emitln("if (strEntryHandlePLProp != null && !strEntryHandlePLProp.isEmpty() && !strEntryHandlePLProp.equals(\"\")){ "
                		+ "tempTestID = tempTestID.replace(strEntryHandlePLProp, \"\");}");
                // "$l" must be replaced before a bare "$"; the other way round would leave the "l"
                // attached to the next segment. Both become "_test_ID", which is then the split
                // marker.
                assembler.emitln("tempTestID = tempTestID.replaceAll(\"\\\\$l\", \"_test_ID\").replaceAll(\"\\\\$\", \"_test_ID\");");
                // For a reference "A$l2$l3", the split gives "A", "2" and "3". "A" is not numeric,
                // "2" adds "2-", and "3" at level 1 adds "L1R3-", so rowTestID becomes "R2-L1R3-".
                assembler.emitln("String[] levelTestIDs = tempTestID.split(\"_test_ID\");"
                        + "int level = 0;");
                // Builds the row part of the test ID from the numeric subscripts of each nesting level
                assembler.emitln("for (int i = 0; i < levelTestIDs.length; i++) {"+"\t"+
                		"if (levelTestIDs[i].matches(\"^-?\\\\d+$\")) {"+"\t"
                		+ "String indexStr = levelTestIDs[i]; "
                		+ "if( level > 0 ) { indexStr = \"L\" + Integer.toString(level)+ \"R\" + levelTestIDs[i]; } "
                		+ "rowTestID+=indexStr + \"-\"; level+=1; }}");
                // Dropping the last character removes the trailing "-", giving "R2-L1R3". If no
                // segment was numeric it removes the initial "R" and leaves an empty suffix, while
                // an empty tempTestID skips this and keeps "R".
                assembler.emitln("if (rowTestID != null && !rowTestID.isEmpty() && !rowTestID.equals(\"\")){");
                assembler.emitln("rowTestID = rowTestID.substring(0,rowTestID.length()-1);");
                assembler.emitln("}");
                assembler.emitln("}");
                // The final ID is aAutoID with the row suffix appended, passed through
                // getTestIdIfEnabled at render time and written with a space on each side.
                assembler.emitln("tools.appendString( \" \" + pzSection.getLayout().getTestIdIfEnabled(\"" + aAutoID + "\" + rowTestID) + \" \");");
                assembler.emitln("}");
            }
        }
    }
    
    /**
     * Positional metadata: index 0 is the function name, 2 the version string, 3 the timestamp and
     * 4 the ruleset name.
     */
    private static final String[] pzMetadataString = new String[] {
        "pzGenarateGridAutomationId",
        "RULE-UTILITY-FUNCTION HARNESS PZGENARATEGRIDAUTOMATIONID--(STRDDC8C1CF07B20BEC2A04AB928C05C9C1 #20190515T135739.302 GMT",
        "08-03-01",
        "20190515T135739.302 GMT",
        "Pega-UIEngine",
        "Final",
    };

    public final String[] pzGetMetaData() { return pzMetadataString; }
    
    /**
     * Returns the ruleset name and version from metadata positions 4 and 2, in that order.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
       return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
