/*
 * Generates Java source that renders a section inside a cell. It reads the section name, the
 * advanced-parameter property and the HTML parameters from the cell page, then emits the
 * advanced-parameter code into the current stream. It then moves the assembler into its support
 * area and writes a new method that picks read-only or editable rendering at runtime. Finally it
 * closes that method, restores focus and returns the method's generated name. The
 * focusOnSupport/restoreFocus pair must bracket createMethod through close.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzSectionIncludeInCell_080101__5597724021387285917 extends pega_uiengine_harness implements Function
{


  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);




  @Override

	public Object invoke(final Object[] aArgs) throws Exception
	{
		// Expects the cell page at index 0 and the generator page at index 1.
		String pzReturnValue = pzSectionIncludeInCell08_01_01((ClipboardPage) aArgs[0],(ClipboardPage) aArgs[1]);
		return pzReturnValue;
	}

	public static final String pzSectionIncludeInCell08_01_01(final ClipboardPage pg_thisCell, final ClipboardPage pyGenJava) {



PRThread thrHandle = ThreadContainer.get();
thrHandle.getPublicAPI();
// Every piece of emitted code goes through this assembler, which is stored on the generator page
// under pyFUAInstance.
IAssemblyStreamSupport assembler = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");


StringBuffer paramString;
ClipboardProperty cp_AdvParams = pg_thisCell.getProperty("pzSectionParamPage");

String streamName = pg_thisCell.getString("pyValue").trim();

paramString = StringBufferFactory.acquire(1024);

pzGenerateAdvParam(paramString,cp_AdvParams,streamName,pyGenJava );
// Strips every "<%" and "%>" from the advanced-parameter text before emitting it into the current
// stream.
assembler.emitln(paramString.toString().replaceAll("<%","").replaceAll("%>",""));

boolean bPassCurrentParamPage = pg_thisCell.getProperty("pyPassCurrentParameterPage").toBoolean();

// A fresh buffer holds the section property parameters, and that text is emitted again in each
// branch of the generated method.
paramString = StringBufferFactory.acquire(1024);

ClipboardProperty cp_htmlParams = pg_thisCell.getProperty("pyHTMLParams");
GenerateSectionPropertyParams(paramString,cp_htmlParams,bPassCurrentParamPage);

// From here until restoreFocus, emitted text goes to the support area instead of the current
// stream.
assembler.focusOnSupport();

	  String innerMethodName = "";
	  IGeneratedMethod sectionBodyInclude=assembler.createMethod("sectionBodyIncludeInCell", true);
	  assembler.emit("\n\npublic void ");
	  // The method's name is filled in at the spot marked by put(""), directly after "public void
	  // ".
	  sectionBodyInclude.insertMethodName(sectionBodyInclude.put(""));
	  assembler.emitln("(boolean isEditable, boolean isReadOnly, String strReadOnlyWhen, String streamName) { ");




	  // When templating UI is enabled at runtime, the generated method calls the assembled "Cell"
	  // section include and returns early, so it skips the RenderSingle handling below.
	  assembler.emitln("if (pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
  	assembler.emitln(new StringBuilder().append(assembler.getUIAssembly().assembleSectionInclude(pg_thisCell, "Cell")).append("();").toString());
  	assembler.emitln("return;");
  	assembler.emitln("}");


	  // The generated code saves RenderSingle, blanks it for the include and restores it at the
	  // end of the method.
	  assembler.emitln("String tempRenderSingle = tools.getParamValue(\"RenderSingle\");");
	  assembler.emitln("tools.putParamValue(\"RenderSingle\",\"\");");



	  // In the generated code, read-only with a non-empty when condition uses "NoInput" if the
	  // when is true and the string "null" if not. Plain read-only uses "NoInput".
	  assembler.emitln("if((isReadOnly) && (!strReadOnlyWhen.equals(\"\"))){");
	  assembler.emitln("if(pzAuto.handleEvaluateWhen(strReadOnlyWhen,strReadOnlyWhen, \"cell\", \"visible\" )) {");
	  assembler.emitln(paramString.toString());
	  assembler.emitln("pzAuto.emitIncludeStreamReference(streamName, null, \"NoInput\", \"Rule-HTML-Section\",null);");
	  assembler.emitln("}else{");
	  assembler.emitln(paramString.toString());
	  assembler.emitln("pzAuto.emitIncludeStreamReference(streamName, null, \"null\",\"Rule-HTML-Section\",null);");
	  assembler.emitln("}");
	  assembler.emitln("}else if(isReadOnly){");
	  assembler.emitln(paramString.toString());
	  assembler.emitln("pzAuto.emitIncludeStreamReference(streamName, null, \"NoInput\", \"Rule-HTML-Section\",null);");
	  assembler.emitln("}else if(isEditable){");
	  // In the editable branch, SectionReadOnly is filtered and saved, removed from the parameter
	  // page during the include, then put back.
	  assembler.emitln("String tempSectionReadOnlyValue = StringUtils.crossScriptingFilter(tools.getParamValue(\"SectionReadOnly\"));");
	  assembler.emitln("tools.getParameterPage().remove(\"SectionReadOnly\");");
	  assembler.emitln(paramString.toString());
	  assembler.emitln("pzAuto.emitIncludeStreamReference(streamName, null, \"Input\", \"Rule-HTML-Section\",null);");
	  assembler.emitln("tools.putParamValue(\"SectionReadOnly\",tempSectionReadOnlyValue);");
	  assembler.emitln("}else{");
	  assembler.emitln(paramString.toString());
	  // When neither flag is set, the mode follows tools.hasInputEnabled(): "Input" if it is true,
	  // "NoInput" if not.
	  assembler.emitln("pzAuto.emitIncludeStreamReference(streamName, null,!tools.hasInputEnabled() ? \"NoInput\" : \"Input\" , \"Rule-HTML-Section\",null);");
	  assembler.emitln("}");
	  assembler.emitln("tools.putParamValue(\"RenderSingle\",tempRenderSingle);");
	  assembler.emitln("}");

  	// Closing the method yields its generated name, and the function returns that name.
  	innerMethodName = sectionBodyInclude.close();
    assembler.restoreFocus();

// Return generated method name.
return innerMethodName;
  }


  // Implementation of the metadata generation

  private static final String pzMetadataString[] = { "pzSectionIncludeInCell",
	  "RULE-UTILITY-FUNCTION HARNESS PZSECTIONINCLUDEINCELL #20180713T133341.320 GMT",
	  "08-01-01",
	  "20180713T133341.320 GMT",
	  "Pega-UIEngine",
	  "Final"
  };







    @Override
    public final String[] pzGetMetaData() { return pzMetadataString; }







    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

}
