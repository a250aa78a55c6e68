/*
 * Emits Java source that fills a Code-Pega-List page with database instances of a class, reusing
 * the page found under the PageName expression or creating one. PageName, ObjClass, RuleObjList
 * and MaxRecords are each converted with FUAJavaGenerateHelper.getStringForExpression and spliced
 * into putString calls, while LightweightResults becomes a literal "true" or "false". Each
 * repeating parameter row may add start, end and like criteria for one selection property; the
 * emitted code then converts the criteria and lists inside a try block that logs PRException. The
 * context is always flagged to end the consolidated block.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class MethodObjList implements ExecuteStepMethod {

	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Corp.";
	public static final String VERSION =
		ModuleVersion.register(
			"$Id: MethodObjList.java,v 1.19 2006/04/26 21:10:27 builder Exp $");

	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		// Generates code that lists instances of a class meeting the
		// given criteria into a Code-Pega-List page.


		aContext.mMustEndConsolidatedBlock = true;

		FirstUseAssembler fua = aContext.mFUA;

		ClipboardProperty pageNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageName");
		String pagename = pageNameRef.getStringValue();
		GeneratedCode pagenameValue = FUAJavaGenerateHelper.getStringForExpression(pagename, pageNameRef, fua, true);
		pagename = pagenameValue.getTertiary();

		//  ObjClass
		ClipboardProperty objClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass");
		String objclass = objClassRef.getStringValue();
		GeneratedCode objclassValue = FUAJavaGenerateHelper.getStringForExpression(objclass, objClassRef, fua, true);
		objclass = objclassValue.getTertiary();
		
		//  RuleObjList
		ClipboardProperty ruleObjListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleObjList");
		String ruleobjlist = ruleObjListRef.getStringValue();
		GeneratedCode ruleobjlistValue = FUAJavaGenerateHelper.getStringForExpression(ruleobjlist, ruleObjListRef, fua, true);
		ruleobjlist = ruleobjlistValue.getTertiary();

		// MaxRecords (Expression)
		ClipboardProperty maxRecordsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxRecords");
		String maxrecords = maxRecordsRef.getStringValue();
		GeneratedCode maxrecordsValue = FUAJavaGenerateHelper.getStringForExpression(maxrecords, maxRecordsRef, fua, true);
		maxrecords = maxrecordsValue.getTertiary();

		// LightweightResults (Boolean)
		ClipboardProperty lightweightResultsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LightweightResults");
		String lightweightResults = lightweightResultsRef.getStringValue();
		// The interpreted boolean is emitted inside quotes below, so the generated code stores the
		// text "true" or "false".
		lightweightResults = String.valueOf(StringUtils.interpretBoolean(lightweightResults));
		
		fua.addCode( "ClipboardPage browsePage = tools.findPage(").append(pagename).append(  ");" );
		fua.addCode("if (browsePage == null) {\n").append("browsePage = tools.getThread().createPage(\"Code-Pega-List\", ").
								append(pagename).append(");\n");
		// An existing page is cleared and its pxObjClass rewritten, so the same page object stays
		// under that name instead of a new one being created.
		fua.addCode("} else {\n").append("browsePage.clear();\n").append("browsePage.putString(\"pxObjClass\", \"Code-Pega-List\");\n}\n");
		fua.addCode("browsePage.putString(\"pyObjClass\", ").append(objclass).append(");\n");
		fua.addCode("browsePage.putString(\"pyListName\", ").append(ruleobjlist).append(");\n");
		fua.addCode("browsePage.putString(\"pyMaxRecords\", ").append(maxrecords).append(");\n");
		fua.addCode("browsePage.putString(\"pyReturnLightweightResults\", \"").append(lightweightResults).append("\");\n");
		fua.addCode("\n");

		String prm1="";
		String prm2="";

		Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
		int count=0;
		
		
		while( paramList.hasNext() )
		{
			ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
			ClipboardPage thisParamPage = nextParam.getPageValue();
			prm1 = thisParamPage.getString("SelectionProperty");	// SelectionProperty
			// After unquoting, a missing leading dot is added below, so "pyID" and ".pyID" both
			// produce keys such as ".pyStartPage.pyID".
			prm1 = StringUtils.unquote(prm1);
			ClipboardProperty selectfromRef = thisParamPage.getProperty("SelectFrom");  // SelectFrom (Expression)
			prm2 = selectfromRef.getStringValue();
			GeneratedCode selectfromValue = FUAJavaGenerateHelper.getStringForExpression(prm2, selectfromRef, fua, true);
			prm2 = selectfromValue.getTertiary();

			ClipboardProperty selecttoRef = thisParamPage.getProperty("SelectTo"); // SelectTo (Expression)
			String selectto = selecttoRef.getStringValue();
			GeneratedCode selecttoValue = FUAJavaGenerateHelper.getStringForExpression(selectto, selecttoRef, fua, true);
			selectto = selecttoValue.getTertiary();

			ClipboardProperty likeRef = thisParamPage.getProperty("Like"); // Like (Expression)
			String like = likeRef.getStringValue();

			GeneratedCode likeValue = FUAJavaGenerateHelper.getStringForExpression(like, likeRef, fua, true);
			like = likeValue.getTertiary();

			if ((prm1.length() > 0) && (prm1.charAt(0)!='.'))
			{
				prm1 = "."+prm1;
			}

			// A row whose property is empty emits only a blank line but still increments count.
			if (prm1.length() > 0  && !prm1.equals("\"\""))
			{
				fua.addCode("\t\tbrowsePage.putString(\".pyStartPage" + prm1 + "\", " + prm2 + ");\n");
				fua.addCode("\t\tbrowsePage.putString(\".pyEndPage" + prm1 + "\", " + selectto + ");\n");
				fua.addCode("\t\tbrowsePage.putString(\".pyLikePage" + prm1 + "\", " + like + ");\n");
			}
			fua.addCode("\n");
			count++;
			}
			
			// prm1 holds the last row's property here, so pyStartKey and pyEndKey are cleared only
			// for zero rows (prm1 keeps its empty initial value) or a single row that named no
			// property; with two or more rows they are never emitted.
			if (count <= 1 && prm1.length()==0)
			{
				fua.addCode("\t\tbrowsePage.putString(\"pyStartKey\", \"\");\n");
				fua.addCode("\t\tbrowsePage.putString(\"pyEndKey\", \"\");\n");
			}
			fua.addCode("try {\n");
			// Conversion and listing share one try, so a PRException from either is logged and the
			// generated step continues.
			fua.addCode("tools.getDatabase().convertListCriteria(browsePage);\n");
			fua.addCode( "tools.getDatabase().list(browsePage, true);\n");
			fua.addCode("} catch (PRException pre) {oLog.error(\"Error in browse.\", pre);\n} \n");
	}
}
