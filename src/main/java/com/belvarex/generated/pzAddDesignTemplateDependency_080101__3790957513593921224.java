/*
 * Records a section's design template as a dependency of the code generated for it. If the section
 * uses a design template and names one, the matching Rule-HTML-Section in the section's class is
 * opened through the assembler. It is noted as used only when not editing and the rule was found.
 * With no thread context, no flag or an empty name, nothing happens.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class pzAddDesignTemplateDependency_080101__3790957513593921224 extends pega_uiengine_harness implements Function {

	private static final LogHelper oLog = new LogHelper( pega_uiengine_harness.class );

	/**
	 * Adapter for the Function interface: p[0] is the section page and p[1] the generation page
	 * holding the assembler, and the result is always null.
	 */
	public Object invoke(Object[] p) throws Exception{
		pzAddDesignTemplateDependency08_01_01((ClipboardPage)p[0],(ClipboardPage)p[1]);
		return null;
	}
public static final void pzAddDesignTemplateDependency08_01_01(ClipboardPage sectionPage,ClipboardPage pyGenJava){
	PublicAPI tools=null;
	PRThread thisThread = ThreadContainer.get();
	if (thisThread!=null)
		tools = thisThread.getPublicAPI();
	IAssemblyStreamSupport assembler=(IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
	if  (tools!=null){
		boolean isUsingDesignTemplate=sectionPage.getBoolean("pyIsUsingDesignTemplate");
		if  (isUsingDesignTemplate){
			String designTemplateName=sectionPage.getString("pyDesignTemplateName");
			if  (!"".equals(designTemplateName)){
				// The template is looked up by stream name within the section's own class.
				StringMap instanceKeys=new HashStringMap();
				instanceKeys.putString("pxObjClass","Rule-HTML-Section");
				instanceKeys.putString("pyStreamName",designTemplateName);
				instanceKeys.putString("pyClassName",sectionPage.getString("pyClassName"));
				try{
					// While editing, the rule is opened but not recorded as a dependency.
					if  (assembler.isEditing()){
						assembler.openRule(instanceKeys,false);
					}
					else {
						ClipboardPage template=assembler.openRule(instanceKeys,false);
						if  (template!=null){
							assembler.noteInstanceUsed(template);
						}
					}
				}
				catch(DatabaseException e){
					oLog.error("Error adding design template " + designTemplateName + " as a dependency of section " + sectionPage.getString("pyStreamName"));
				}
			}
		}
	}
}
private static final String[] pzMetadataString={"pzAddDesignTemplateDependency","RULE-UTILITY-FUNCTION HARNESS PZADDDESIGNTEMPLATEDEPENDENCY--(CLIPBOARDPAGE,CLIPBOARDPAGE) #20180713T133338.079 GMT","08-01-01","20180713T133338.079 GMT","Pega-UIEngine","Final"  };
public final String[] pzGetMetaData(){
	return pzMetadataString;
}
public static String[] getRuleSetForUnqualifiedVersion(){
	return new String[] { pzMetadataString[4],pzMetadataString[2] };
}
}
