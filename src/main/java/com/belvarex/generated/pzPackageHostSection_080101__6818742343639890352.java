/*
 * Generates, through the inherited pzActionAppendln and the given assembler, Java source that
 * packages a section when the output is an offline template, and logs instead of failing if
 * packaging throws. The section comes from the nearest included section body at or above the cell
 * page, or else from the top-level page's pyStreamName. invoke unpacks both arguments and forwards
 * them.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzPackageHostSection_080101__6818742343639890352 extends pega_uiengine_pzcontrol implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);



	public pzPackageHostSection_080101__6818742343639890352(){}





	// Function interface methods
	public Object invoke(final Object[] aArgs) throws Exception
	{
		// aArgs[0] must be the cell page and aArgs[1] the assembler; the function yields no value,
		// so null is returned.
		pzPackageHostSection08_01_01((ClipboardPage) aArgs[0], (FirstUseAssembler)aArgs[1]);
		return null;
	}



public static final void pzPackageHostSection08_01_01(ClipboardPage cellPage, FirstUseAssembler assembler)
{


    // Without a cell page or a top-level page, nothing at all is emitted.
    if (cellPage == null || cellPage.getTopLevelPage() == null)
        return;

    String sectionName = cellPage.getTopLevelPage().getString("pyStreamName");
    // Any source other than "property" makes the generated call pass sectionName as a string
    // literal.
    String sectionSource = "name";

    // Walk up to the nearest included section body, if any
    ClipboardPage pgSectionBody = cellPage;
    // The search starts at the cell page itself and stops at the first page that is both a section
    // body and of INCLUDE type; if there is none, the loop ends at null and the defaults stay.
    while (pgSectionBody != null && (!"Embed-Harness-SectionBody".equals(pgSectionBody.getString("pxObjClass")) || !"INCLUDE".equals(pgSectionBody.getString("pyBodyType"))))
        pgSectionBody = pgSectionBody.getParentPage();

    if (pgSectionBody != null)
    {
        sectionName = pgSectionBody.getString("pyInclude");
        sectionSource = pgSectionBody.getString("pySectionSource");
    }

    pzActionAppendln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){", assembler, false, false);
    pzActionAppendln("try{", assembler, true, false);
    // With "property" the emitted code reads the name at run time, e.g. a pyInclude of .Target
    // yields tools.getProperty(".Target").getStringValue() as the first argument.
    if ("property".equals(sectionSource))
        pzActionAppendln("pzPackageRuntime.packageSection(tools.getProperty(\"" + sectionName + "\").getStringValue(),", assembler, true, false);
    else
        pzActionAppendln("pzPackageRuntime.packageSection(\"" + sectionName + "\",", assembler, true, false);
    pzActionAppendln("tools.getStepPage().getReference(), tools.getStepPage().getString(\"pxObjClass\"));", assembler, false, false);
    pzActionAppendln("}catch(Exception e){oLog.error(\"Error generating section package - \" + e.getMessage());}", assembler, false, true);
    pzActionAppendln("}", assembler, false, true); 
}




	private static final String pzMetadataString[] = {
		/* Rule Name */
		"pzPackageHostSection", 
		/* REFIO Name */
		"RULE-UTILITY-FUNCTION PZCONTROL PZPACKAGEHOSTSECTION--(CLIPBOARDPAGE,FIRSTUSEASSEMBLER) #20180713T133346.501 GMT", 
		/* Version information */
		"08-01-01", 
		/* By-value Timestamp */
		"20180713T133346.501 GMT", 
		/* Classification Ruleset Name */
		"Pega-UIEngine", 
		/* Availability */
		"Final"};
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Index 4 holds the ruleset name and index 2 the version, so reordering pzMetadataString
		// changes this result.
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}

}; // End of generated function class.
