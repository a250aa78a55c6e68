package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Emits Java source that builds and saves a Link- page joining the step page to LinkToPage, with
 * optional model, memo, history and extra link properties.
 */
public class MethodLinkObjects implements ExecuteStepMethod 
{

	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Corp.";
	public static final String VERSION =
		ModuleVersion.register(
			"$Id: MethodLinkObjects.java,v 1.15 2006/04/26 21:10:19 builder Exp $");

	public void executeActivityMethod(ActivityAssemblerContext aContext) {
			
		String strExpr;
		FirstUseAssembler fua = aContext.mFUA;
		
		ClipboardProperty linkToPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkToPage");
		fua.addCode("ClipboardPage LinkTo = null;");
		strExpr = linkToPageRef.getStringValue();
		
		// Blank or a literal empty string ("") means the primary page is the link target.
		if ((strExpr.trim().length()==0)||(strExpr.trim().equals("\"\""))) 
		{
			fua.addCode("LinkTo = tools.getPrimaryPage();\n");
		}
		else 
		{
			GeneratedCode generatedCode = FUAJavaGenerateHelper.getStringForExpression(strExpr, linkToPageRef, fua, true);
			strExpr = generatedCode.getTertiary();
			fua.addCode("LinkTo = tools.getThread().getPage("+strExpr+");\n");
		}
		
		// Java style NPE checks/abort
		fua.addCode("if ((LinkTo == null) || (myStepPage == null)) {");
		// The generated method returns false when either end of the link is missing, before any
		// link page is built.
		fua.addCode("return false; }");	
			
		// qualified Link class name - required parameter for actual link rule
		ClipboardProperty linkClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkClass");
		String linkClass = linkClassRef.getStringValue();
		
		// LinkClass is required; when it is empty a message is attached and no further code is
		// emitted, so the generated step ends after the null check.
		if (linkClass.length() == 0) 
		{ 
			linkClassRef.addMessage("InvalidParameter\tMust be a valid Link- class."); 
			return;
		}

		GeneratedCode linkClassCode = FUAJavaGenerateHelper.getStringForExpression(linkClass, linkClassRef, fua, true);
		linkClass = linkClassCode.getTertiary();

		// link model class name - optional
		ClipboardProperty linkModelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkModel");
		String linkModel = linkModelRef.getStringValue();
		GeneratedCode linkModelCode = FUAJavaGenerateHelper.getStringForExpression(linkModel, linkModelRef, fua, true);
		linkModel = linkModelCode.getTertiary();

		// link comments - optional
		ClipboardProperty linkMemoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkMemo");
		String linkMemo = linkMemoRef.getStringValue();
		GeneratedCode linkMemoCode = FUAJavaGenerateHelper.getStringForExpression(linkMemo, linkMemoRef, fua, true);
		linkMemo = linkMemoCode.getTertiary();


//	create a page using the Logical Link specified (Link class name)
//	get system info on the new page (operator, systemID, and the like

		fua.addCode(	"ClipboardPage myLinkPage = tools.getThread().createPage(" + linkClass + ", \"\");\n");
		fua.addCode(	"myLinkPage.putString(\"pxCreateOperator\",tools.getPrimaryPage().getString(\"pxRequestor.pyUserIdentifier\"));\n");
		fua.addCode(	"myLinkPage.putString(\"pxCreateSystemID\", tools.getPrimaryPage().getString(\"pxProcess.pxSystemName\"));\n");
		fua.addCode(	"myLinkPage.putString(\"pxCreateDateTime\",com.belvarex.generated.pega_rules_datetime.getCurrentTimeStamp());\n");
		fua.addCode(	"myLinkPage.putString(\"pyMemo\"," + linkMemo + ");\n");

		//if a model name was specified, apply the model to the link page
		if (!linkModel.equals("\"\""))
		{
			// A quoted literal can be checked now; any other expression is known only at runtime,
			// so it passes unchecked.
			if (linkModel.startsWith("\"")) // only literal model names are checked at assembly time
			{
				if (! fua.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass,aContext.mPrimaryPageClass,StringUtils.unquote(linkModel),linkModelRef))
				{
				// don't return - just trust them for now, and let it operate at runtime.						
				fua.addCode("/* Could not find valid Model instance: ").append(linkModel).append("; deferring to runtime */\n");
				}
			}
			fua.addCode(	"tools.applyModel(myLinkPage, null, " + linkModel + ");\n");
		}
//	set startpage classname, ref and target classname and ref
		fua.addCode(	"myLinkPage.putString(\"pxLinkedClassFrom\",myStepPage.getClassName());\n");
		fua.addCode(	"myLinkPage.putString(\"pxLinkedClassTo\", LinkTo.getClassName());\n");

		// If getHandle fails, the error is logged and the refs stay unset, but the page is still
		// saved.
		fua.addCode(	"try {\n");
		fua.addCode(	"myLinkPage.putString(\"pxLinkedRefFrom\",tools.getDatabase().getHandle(myStepPage));\n");
		fua.addCode(	"myLinkPage.putString(\"pxLinkedRefTo\",tools.getDatabase().getHandle(LinkTo));\n");
		fua.addCode(	"} catch (PRException prre) {\n oLog.error(\"Link-Objects: getHandle() failed\", prre);\n }\n");
		
		fua.addCode(	"try {\n");
		// This first save happens before the repeating LinkPageProperty values are set; a second
		// save after them stores those values.
		fua.addCode(	"tools.getDatabase().save(myLinkPage, true,true);\n");
		fua.addCode(	"} catch (PRException pre) {\n oLog.error(\"Link-Objects:database save failed.\", pre);\n }\n");
		
		ClipboardProperty writeHistoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WriteHistory");
		boolean bWriteHistory = false;// default is false.
		// WriteHistory left blank counts as false rather than going through toBoolean.
		if (writeHistoryRef.getStringValue().length() > 0 )
		{
			bWriteHistory = writeHistoryRef.toBoolean();
		}
		if (bWriteHistory)
		{
			// use ActivityUtilityMethods for history 
			ActivityUtilityMethods.buildAddHistoryCode(fua,"LinkTo");
			ActivityUtilityMethods.buildAddHistoryCode(fua,"myStepPage");
		}		

		String prm1;
		Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

		while( paramList.hasNext() )
		{
			ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
			ClipboardPage thisParamPage = nextParam.getPageValue();
//	set extra properties on the Link object
			ClipboardProperty leftSideRef = thisParamPage.getProperty("LinkPageProperty");
			ClipboardProperty rightSideRef = thisParamPage.getProperty("LinkPageValue");
			String prm2;
			prm1 = leftSideRef.getStringValue();
			prm2 = rightSideRef.getStringValue();

			// A property name without a leading "." ends code generation for the whole step here,
			// not just this row, so later rows and the final save are never emitted; an empty name
			// skips only that row, with no message.
			if (!prm1.startsWith("."))
			{
				if (!prm1.equals("")  && !prm1.equals("\"\"")) // empty is ok
				{
					leftSideRef.addMessage("InvalidParameter\tLinkPageProperty must refer to a Property defined on the Link Page, and must start with a \".\" .");
					return;
				}
				continue;
			}

			fua.addCode("\n");
			if (prm1.length() > 0  && !prm1.equals("\"\""))
			{
				// don't check - just trust  
				prm1 = "myLinkPage.getProperty("+StringUtils.quote(prm1)+")";
				// expression assembly is happening here
				if (prm2.length() > 0)  
				{	
					GeneratedCode expCode = FUAJavaGenerateHelper.getStringForExpression(prm2, rightSideRef,fua,true);
					prm2 = expCode.getTertiary();
					fua.addCode(prm1 + ".setValue(" + prm2 + ");\n");
				}
			}

		}

		fua.addCode(	"try {\n");
		fua.addCode(	"tools.getDatabase().save(myLinkPage, true,true);\n");
		fua.addCode(	"} catch (PRException pre) {\n oLog.error(\"Link-Objects: Database save failed.\", pre);\n }\n");

	}
	

}
