/*
 * Adds the harness's custom stylesheets to the generated page by writing Java source into the
 * first-use assembler and a JSP call into the output. It first counts the non-blank entries of
 * pyStyleSheets and does nothing if there are none. Otherwise it builds a method named from
 * includeGeneratedCSS that collects CSS file names at render time: the skin file list when one
 * combined CSS is requested, plus each stylesheet whose css Rule-File-Text opened at generation
 * time, with an RTL branch when the harness is localized. The generated method hashes those names
 * into a style name, gets or generates static CSS for it and writes style and file tags. The steps
 * must run in order: createMethod, then every emitln of the body, then close, which returns the
 * name the scriptlet in strHTML calls.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.List;

public class pzAddCustomCSS2_080101__1660436924265835322 extends pega_uiengine_harness implements Function {

	private static final LogHelper oLog = new LogHelper( pega_uiengine_harness.class );

	/**
	 * Adapter for the Function interface: p[0] is the harness page, p[1] the generation page
	 * holding the assembler, p[2] the HTML buffer and p[3] a Boolean; an argument of another type
	 * fails the cast, and the result is always null.
	 */
	public Object invoke(Object[] p) throws Exception{
		pzAddCustomCSS208_01_01((ClipboardPage)p[0],(ClipboardPage)p[1],(StringBuffer)p[2],((Boolean)p[3]).booleanValue());
		return null;
	}
public static final void pzAddCustomCSS208_01_01(ClipboardPage harnessPage,ClipboardPage pyGenJava,StringBuffer strHTML,boolean bUseJSPSyntax){
	PublicAPI tools=null;
	PRThread thisThread = ThreadContainer.get();
	if (thisThread!=null)
		tools = thisThread.getPublicAPI();
	Database db=tools.getDatabase();
	ClipboardProperty harnessStyles=harnessPage.getProperty("pyStyleSheets");
	String harnessInsKey =harnessPage.getString("pzInsKey");
	boolean bLocalize=harnessPage.getProperty("pyLocalized").toBoolean();
	// Normalizes the rule name for the generated style name: " My Harness " becomes "my_harness".
	String ruleName=harnessPage.getString("pyRuleName").trim().replaceAll(" ","_").toLowerCase();
	boolean bDebug=false;
	if (bDebug){
		oLog.error("[pzAddCustomCSS2] - START, pzInsKey=" + harnessInsKey + " bLocalize=" + bLocalize);
	}
	int size;
	int includedStylesheetCount=0;
	size=harnessStyles.size();
	{
	{
		int ixEnd = size;
		// Clipboard list properties are indexed from 1, so the loop runs from 1 to size inclusive.
		for (int ixList = 1; ixList <= ixEnd; ixList++){
			String thisStyle = harnessStyles.getStringValue(ixList);
			// Entries that are only whitespace are not counted, so a list of blanks generates
			// nothing.
			if (thisStyle.trim().length()>0){
				++includedStylesheetCount;
			}
		}
	}
	}
	if (bDebug){
		oLog.error("[pzAddCustomCSS2] - size of pyStyleSheets =" + includedStylesheetCount);
	}
	// With no usable stylesheet, neither the method nor the scriptlet call is produced.
	if  (includedStylesheetCount>=1){
		FirstUseAssembler assembler=(FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
		IGeneratedMethod facGM=assembler.createMethod("includeGeneratedCSS",true);
		assembler.emitln("public void ");
		// The method name comes from facGM; close() at the end returns the same name so the
		// scriptlet can call it.
		facGM.insertMethodName(facGM.put(""));
		assembler.emitln("() {");
		assembler.emitln("try { ");
		assembler.emitln("Iterator cssIter; ");
		assembler.emitln("ArrayList cssFileList = new ArrayList(); ");
		assembler.emitln("String generatedCssHash = null; ");
		assembler.emitln("String pyCustomStyleName = null; ");
		assembler.emitln("StringBuffer insKeyStr = new StringBuffer(); ");
		// The key that gets hashed starts with the generated class name and a space, so two
		// harnesses listing the same files still get different style names.
		assembler.emitln("String className = this.getClass().getName(); ");
		assembler.emitln("insKeyStr.append(className); ");
		assembler.emitln("insKeyStr.append(\" \"); ");
		assembler.emitln("boolean generateOneHarnessCSS = tools.getSaveValue(\"generateOneHarnessCSS\").equals(\"true\");");
		assembler.emitln("if(generateOneHarnessCSS) { ");
		assembler.emitln("String skinCSSFileStr = tools.getSaveValue(\"skinCSSFileList\"); ");
		if (bDebug){
			assembler.emitln("oLog.error(\"[includeGeneratedCSS] - generateOneHarnessCSS=true, skinCSSFileStr=\" + skinCSSFileStr);");
		}
		assembler.emitln("if(skinCSSFileStr != null && skinCSSFileStr.length() > 0) { ");
		// In the emitted source this becomes a regex that splits on a literal dollar sign:
		// "a/b/skin1.css$skin2.css" gives "skin1" and "skin2" after the path and extension are
		// stripped below.
		assembler.emitln("String[] cssFileArr = skinCSSFileStr.split(\"\\\\$\"); ");
		assembler.emitln("for(int i = 0; i< cssFileArr.length; i++) { ");
		assembler.emitln("if(cssFileArr[i].trim().length() > 0) { ");
		assembler.emitln("int lastPathIndex = cssFileArr[i].lastIndexOf(\"/\"); ");
		assembler.emitln("if(lastPathIndex != -1){ ");
		assembler.emitln("cssFileArr[i] = cssFileArr[i].substring(lastPathIndex+1, cssFileArr[i].length()); ");
		assembler.emitln("}");
		// dotIndex > 0 keeps a name that starts with a dot whole instead of cutting it to an empty
		// string.
		assembler.emitln("int dotIndex = cssFileArr[i].indexOf('.'); ");
		assembler.emitln("if (dotIndex > 0) { ");
		assembler.emitln("cssFileArr[i] = cssFileArr[i].substring(0,dotIndex); ");
		assembler.emitln("} ");
		assembler.emitln("cssFileList.add(cssFileArr[i].trim()); ");
		assembler.emitln("} ");
		assembler.emitln("} ");
		assembler.emitln("} ");
		assembler.emitln("} ");
		// For localized harnesses the left-to-right names go inside if(!bUseRTL), and the else
		// branch is written further down.
		if  (bLocalize){
			assembler.emitln("boolean bUseRTL = false; ");
			// RTL is used only when the requestor's orientation is right-to-left and the desktop
			// type is User or Composite.
			assembler.emitln("if((tools.getRequestor().getTextOrientation() == PRRequestor.ORIENTATION_RIGHT_TO_LEFT) && (tools.findPage(\"pxRequestor\").getString(\"pyDesktopType\").equals(\"User\") || tools.findPage(\"pxRequestor\").getString(\"pyDesktopType\").equals(\"Composite\"))) bUseRTL = true; ");
			assembler.emitln("if(!bUseRTL){ \n");
		}
		HashStringMap map = null;
		ClipboardPage pg=null;
		{
			int ixEnd = size;
			for (int ixList = 1; ixList <= ixEnd; ixList++){
				String thisStyle = harnessStyles.getStringValue(ixList);
				// Only the exact empty string is skipped here, unlike the trimmed count above.
				if (!thisStyle.equals("")){
					// Reduces a path to its base name: "css/custom.min.css" becomes "custom".
					int lastSlash=thisStyle.lastIndexOf("/");
					if (lastSlash!=-1){
						thisStyle=thisStyle.substring(lastSlash+1,thisStyle.length());
					}
					int indexOfDot=thisStyle.indexOf('.');
					if (indexOfDot>0){
						thisStyle=thisStyle.substring(0,indexOfDot);
					}
					// A fresh key map for each entry selects the css Rule-File-Text of that name
					// in application webwb.
					map = new HashStringMap();
					map.putString("pxObjClass","Rule-File-Text");
					map.putString("pyApplicationName","webwb");
					map.putString("pyFileName",thisStyle);
					map.putString("pyFileType","css");
					try{
						pg=db.open(map,false);
					}
					catch(Exception e){
						oLog.error("error occurred while opening css file");
					}
					// Only files found now are hard-coded into the generated list, and
					// noteInstanceUsed records each one as a dependency of the generated code.
					if (pg!=null){
						assembler.emitln("cssFileList.add(\""+thisStyle+"\");");
						assembler.noteInstanceUsed(pg,null);
					}
				}
			}
		}
		if (bDebug){
			assembler.emitln("oLog.error(\"[includeGeneratedCSS] - bUseRTL=false, cssFileList=\" + cssFileList);");
		}
		if  (bLocalize){
			assembler.emitln("} else {");
			// The stylesheets are copied into a plain list so that the loop below can append
			// "_rtl" names to it.
			List stylesheets = new ArrayList();
			{
				int ixEnd = harnessStyles.size();
				for (int ixList = 1; ixList <= ixEnd; ixList++){
					String thisStyle = harnessStyles.getStringValue(ixList);
					stylesheets.add(thisStyle);
				}
			}
			// the list grows inside the loop, so the appended "_rtl" variants are visited as well
			for (int ixList = 0; ixList < stylesheets.size(); ixList++){
				String thisStyle = (String)stylesheets.get(ixList);
				if (!thisStyle.equals("")){
					int lastSlash=thisStyle.lastIndexOf("/");
					if (lastSlash!=-1){
						thisStyle=thisStyle.substring(lastSlash+1,thisStyle.length());
					}
					int indexOfDot=thisStyle.indexOf('.');
					if (indexOfDot>0){
						thisStyle=thisStyle.substring(0,indexOfDot);
					}
					map = new HashStringMap();
					map.putString("pxObjClass","Rule-File-Text");
					map.putString("pyApplicationName","webwb");
					map.putString("pyFileName",thisStyle);
					map.putString("pyFileType","css");
					try{
						pg=db.open(map,false);
					}
					catch(Exception e){
						oLog.error("error occurred while opening css file");
					}
					if (pg!=null){
						// Base files were already noted by the first loop, so in this branch only
						// the _rtl variants are noted.
						if  (thisStyle.indexOf("_rtl")>=0){
							assembler.noteInstanceUsed(pg,null);
						}
						assembler.emitln("cssFileList.add(\""+thisStyle+"\");");
						// For example, "main.css" opens as "main", is added, and "main_rtl" is
						// queued; "main_rtl" is added if it opens but queues nothing more, so the
						// loop ends. A base file that doesn't open gets no variant.
						if  (thisStyle.indexOf("_rtl")<0){
							stylesheets.add(thisStyle+"_rtl");
						}
					}
				}
			}
			if (bDebug){
				assembler.emitln("oLog.error(\"[includeGeneratedCSS] - bUseRTL=true, cssFileList=\" + cssFileList);");
			}
			assembler.emitln("}");
		}
		// In the generated code, each non-empty name is appended to insKeyStr with a trailing
		// space after the class name, giving for instance "SomeClass main main_rtl ".
		assembler.emitln("cssIter = cssFileList.iterator(); ");
		assembler.emitln("while(cssIter.hasNext()) { ");
		assembler.emitln("String cssFileNm = (String)cssIter.next(); ");
		assembler.emitln("if (cssFileNm.length() > 0) { insKeyStr.append(cssFileNm); insKeyStr.append(\" \"); } ");
		assembler.emitln("}");
		// The digest of that key makes the style name depend on the class and the exact file list.
		// For example, ruleName "my_harness" yields "pzharnessv2_my_harness" followed by the
		// digest.
		assembler.emitln("generatedCssHash = tools.getPRCrypto().digestString(insKeyStr.toString(),null); ");
		assembler.emitln("pyCustomStyleName = \"pzharnessv2_"+ruleName+"\" + generatedCssHash; ");
		if (bDebug){
			assembler.emitln("oLog.error(\"[includeGeneratedCSS] - Before calling GenerateCSS pyCustomStyleName=\" + pyCustomStyleName);");
		}
		// isStaticFileGenerated returns null when no static file exists yet for this name. In that
		// case generateStaticContent builds one, using the current UI orientation.
		assembler.emitln("\tString staticContentFilename = com.lanritec.belvarex.priv.ui.skin.GenerateCSS.isStaticFileGenerated(cssFileList, pyCustomStyleName, null);\n");
		assembler.emitln("\t if(staticContentFilename==null) staticContentFilename = com.lanritec.belvarex.priv.ui.skin.GenerateCSS.generateStaticContent(cssFileList, pyCustomStyleName, className, null, null, ((PegaAPI)tools).getUIEngine().isOrientationRTL(),null); \n");
		if (bDebug){
			assembler.emitln("oLog.error(\"[includeGeneratedCSS] - Before calling the static tags, staticContentFilename=\" + staticContentFilename);");
		}
		// The static content name may list several files separated by semicolons, and each gets
		// its own tag pair.
		assembler.emitln("String[] cssFileNamesArr = staticContentFilename.split(\";\"); ");
		assembler.emitln("for(int cssFileIndex = 0; cssFileIndex < cssFileNamesArr.length; cssFileIndex++) { ");
		// Tags come from a shared pool and go back through reuse() once done. mParentTag is
		// switched to the style tag while the nested file tag runs and is then restored, so later
		// tags get the right parent.
		assembler.emitln("com.lanritec.belvarex.jsptags.StaticTag staticTag = (com.lanritec.belvarex.jsptags.StaticTag) JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.StaticTag.class); ");
		assembler.emitln("staticTag.setPageContext(pageContext); ");
		assembler.emitln("staticTag.setParent(mParentTag);");
		assembler.emitln("staticTag.setType(\"style\"); ");
		assembler.emitln("staticTag.setApp(\"webwb\"); ");
		assembler.emitln("staticTag.setPath(\"\"); ");
		assembler.emitln("int eval_staticTag = staticTag.doStartTag(); ");
		assembler.emitln("if (eval_staticTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) { ");
		assembler.emitln("do { ");
		assembler.emitln("final javax.servlet.jsp.tagext.Tag prevParentTag_1 = mParentTag; ");
		assembler.emitln("mParentTag = staticTag; ");
		assembler.emitln("com.lanritec.belvarex.jsptags.FileTag fileTag = (com.lanritec.belvarex.jsptags.FileTag) JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.FileTag.class); ");
		assembler.emitln("fileTag.setPageContext(pageContext); ");
		assembler.emitln("fileTag.setParent(mParentTag); ");
		assembler.emitln("fileTag.setName(cssFileNamesArr[cssFileIndex] + \".css\"); ");
		assembler.emitln("int eval_fileTag = fileTag.doStartTag(); ");
		// SKIP_PAGE from either end tag leaves the generated method at once.
		assembler.emitln("if (fileTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) { return; } ");
		assembler.emitln("JSPTagHandlerPool.getInstance().reuse(fileTag); ");
		assembler.emitln("mParentTag = prevParentTag_1; ");
		assembler.emitln("int evalDoAfterBody = staticTag.doAfterBody(); ");
		// The body repeats only while the style tag asks for EVAL_BODY_AGAIN.
		assembler.emitln("if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) { break; } ");
		assembler.emitln("} while (true); } ");
		assembler.emitln("if (staticTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) { return; } ");
		assembler.emitln("JSPTagHandlerPool.getInstance().reuse(staticTag); ");
		assembler.emitln("}");
		// Any exception in the generated method is logged and not rethrown, so the page still
		// renders without the custom CSS.
		assembler.emitln("} catch(Exception ex) {oLog.error(ex);} ");
		assembler.emitln("} ");
		if (true){
			// close() ends the generated method and returns its name, and the appended scriptlet
			// has the form "<%name();%>".
			strHTML.append("\n<%" + facGM.close() + "();%>");
		}
	}
}
private static final String[] pzMetadataString={"pzAddCustomCSS2","RULE-UTILITY-FUNCTION HARNESS PZADDCUSTOMCSS2 #20180713T133338.075 GMT","08-01-01","20180713T133338.075 GMT","Pega-UIEngine","Final"  };
/**
 * Each call returns the same static array.
 */
public final String[] pzGetMetaData(){
	return pzMetadataString;
}
public static String[] getRuleSetForUnqualifiedVersion(){
	// Builds a new two-element array from metadata entries 4 and 2, in that order.
	return new String[] { pzMetadataString[4],pzMetadataString[2] };
}
}
