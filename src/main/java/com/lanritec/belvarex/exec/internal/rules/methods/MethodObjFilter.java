/*
 * Generates Java source for an Obj-Filter step that trims the pxResults rows of an existing list
 * page. The ListPage and ResultClass parameters become expressions, and the When names from the
 * repeating parameter pages are collected. While editing, required parameters, a literal result
 * class and each when rule are validated. addCodeForFilterResults then emits a loop that evaluates
 * every collected when against each row and removes the rows that fail any of them; it is static,
 * so it can be called without an instance.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.WhenConditionalGenerator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/*
' MethodObjFilter - step method for "Obj-Filter"
'-----------------------------------------------------------------------------
' ALGORITHM:
' 1) Validate the required parms and required references
' 2) Collect the when conditions from the repeating parameter pages
' 3) Generate code that removes every result row not matching all conditions
'-----------------------------------------------------------------------------
 */

public class MethodObjFilter implements ExecuteStepMethod
{
static public final String COPYRIGHT = "Copyright (c) 2007  Example Vendor Corp.";
static public final String VERSION = ModuleVersion.register("$Id: MethodObjFilter.java 0 2019-10-10 14:59:02Z - $");

/**
 * For example, "\"Data-X\"" matches, so the class is passed unquoted with the expression flag
 * false, while "\"Data-\" + suffix" does not match and is treated as an expression.
 */
private static final Pattern oSimpleStringLiteralExpression = 
        Pattern.compile("^\"[^\"]*\"$");   // simple expression contains anything, except double quote between double quotes 

  public MethodObjFilter ()
  {
  }

//--------------------------------------------------------------------------------
  //** executeActivityMethod

  public void executeActivityMethod (ActivityAssemblerContext aContext)
  {
    aContext.mMustEndConsolidatedBlock = true;

    //------------------------------------------------------------------
    // Required parameter validation
    //
    // Check for required parms
    if ( aContext.mFUA.isEditing() )
    {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters (aContext ,
                      aContext.mCurrentStepContext.mStepMethodName ))
      {
        return;
      }
    }

    String pageName = this.getListPageName(aContext);
    String objClass = this.getClassToList(aContext);

    // While editing, validate the result class when it is given as a literal
    boolean validObjClass = false;
    String sObjClassName = objClass;
    // Validated only when given as a quoted literal; the result decides whether the when-rule
    // lookups below are scoped to that class.
    if (aContext.mFUA.isEditing() && sObjClassName.length() > 0 && 
        !sObjClassName.equals("\"\"") && sObjClassName.startsWith("\"") && sObjClassName.endsWith("\""))
    {
      sObjClassName = StringUtils.unquote(sObjClassName);
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Obj-Class");
      instancekeys.putString("pyClassName", sObjClassName);
      validObjClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext , instancekeys, 
              aContext.mCurrentStepContext.mStepNamedParm.getProperty("ResultClass") ,sObjClassName);
    }

    //------------------------------------------------------------------
    // Iterate over every repeating parameter page of this step
    //
    Iterator <?> paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator ();
    ClipboardPage thisParamPage;
    ClipboardProperty nextParam;

    ArrayList <String> filtersList = new ArrayList <String>();
    
    while (paramList.hasNext())
    {
      nextParam = (ClipboardProperty) paramList.next();
      thisParamPage = nextParam.getPageValue();

      ClipboardPage actionSetsPage   = thisParamPage;
      String whenParam  = actionSetsPage.getString("When" , true);
      
      // While editing, validate the referenced when rule
      String swhenParam = whenParam;
      // Unlike the class check, any non-blank value is unquoted and looked up, keyed by
      // pyBlockName and, when the class was validated, also by pyClassName.
      if (aContext.mFUA.isEditing() && 
          swhenParam.length() > 0 && !swhenParam.equals("\"\""))
      {
        swhenParam = StringUtils.unquote(swhenParam);
        StringMap instancekeys = new HashStringMap();
        instancekeys.putString("pxObjClass", "Rule-Obj-When");
        if (validObjClass)
        {
          instancekeys.putString("pyClassName" , sObjClassName);
        }
        instancekeys.putString("pyBlockName", swhenParam);
        ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext , instancekeys, 
                thisParamPage.getProperty("When") ,swhenParam); 
      }

      // collect every non-blank filter
      if (!whenParam.trim().equals(""))
      {
        // Blank entries are skipped; the stored string is the original value with its quotes, not
        // the unquoted name used for validation.
        filtersList.add(whenParam);
      }
    } // each parameter in the list...

    // With no non-blank filters no code is emitted, so the list page is left unchanged at run
    // time.
    if (filtersList.size() > 0)
    {
      String unquotedObjClass = StringUtils.unquote(objClass);
      boolean objClassIsExpression =
              !oSimpleStringLiteralExpression.matcher(objClass).matches();
      MethodObjFilter.addCodeForFilterResults (aContext , pageName , 
            filtersList , unquotedObjClass , objClassIsExpression );
    }
  } // executeActivityMethod for Obj-Filter


  //--------------------------------------------------------------------------------
  // getListPageName
  private String getListPageName (ActivityAssemblerContext aContext)
  {
    ClipboardProperty pageNameRef  = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ListPage");
    String pageName                = pageNameRef.getStringValue();

    CodeGenerator pagenameValue =
                  aContext.mFUA.getStringForExpression(pageName , pageNameRef , true , true);
    pageName = pagenameValue.getTertiary();
    if ((pageName.length() == 0) || (pageName.equals("\"\"")))
    {
      // The message is only attached; the blank value is still returned and used in the generated
      // code.
      pageNameRef.addMessage("Validate-MissingActivityParameter\tListPage");
    }
    return pageName;
  } // getListPageName


  //--------------------------------------------------------------------------------
  // getClassToList
  private String getClassToList (ActivityAssemblerContext aContext)
  {
    // do we have an appropriate class name?
    ClipboardProperty objClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ResultClass");
    String objClass = objClassRef.getStringValue();

    CodeGenerator objclassValue =
          aContext.mFUA.getStringForExpression(objClass , objClassRef , true , true);
    objClass = objclassValue.getTertiary();
    if ((objClass.length() == 0) || (objClass.equals("\"\"")))
    {
      objClassRef.addMessage("Validate-MissingActivityParameter\tResultClass");
    }
    return objClass;
  } // getClassToList


  /**
  addCodeForFilterResults

  generate code to do the following:

    Get the Results array from the page
    FOR EACH row, from the last to the first, evaluate all when conditions
       and remove the row unless all of them are true
    Update .pxResultCount with the remaining number of rows
   */
  static public void addCodeForFilterResults(ActivityAssemblerContext aContext ,
                                              String          aResultPageName ,
                                              ArrayList  aFilterList ,
                                              String      aClassName ,
                                              boolean  aClassNameIsExpression )
  {
    FirstUseAssembler aFUA = aContext.mFUA;
    aFUA.addCode("\n//Filtering of result set starts here.\n");
    aFUA.addCode ("ClipboardPage contentPage = tools.findPage(").append(aResultPageName).append(");\n");
    aFUA.addCode("if (contentPage == null) {\n");
    // A missing result page makes the generated code throw PRRuntimeException instead of silently
    // filtering nothing.
    aFUA.addCode("throw new PRRuntimeException(").append(aResultPageName).append(",\"this page does not exist and cannot be shown\");\n}\n" );
	aFUA.addCode("ParameterPage paramPage = tools.getParameterPage();\n");
    aFUA.addCode("ClipboardProperty cp_Results = contentPage.getProperty(\"pxResults\");\n");
    // The generated loop uses 1-based indexes and walks from the last row down, so removing row i
    // never shifts rows still to be visited; with 3 rows, removing row 2 moves only row 3, which
    // was already handled.
    aFUA.addCode("for (int i = cp_Results.size(); i >= 1; i--) {\n");
    aFUA.addCode("ClipboardPage cp_ResultPage = cp_Results.getPageValue(i);\n");
	// Each row becomes the step page of a new frame so the when rules evaluate against that row;
	// the finally block below pops the frame even if a condition throws.
	aFUA.addCode("PRStackFrame resultPage_Frame = pega.pushStackFrame(\"Obj-Filter\", paramPage , cp_ResultPage, false, false);\n");
	aFUA.addCode("myStepPage = tools.getStepPage();\n");
	aFUA.addCode("try {\n");
	String resCond = "";

	//
	//	Generate code for the When( )s
	//
	for (int idx = 0; idx < aFilterList.size (); idx++)
	{
		// Each filter gets its own generated block, with variable names whenParamPage_<idx> and
		// resultWhen_<idx>, so the blocks for several filters do not clash.
		WhenConditionalGenerator.generateWhenBlockCode(aContext.mFUA, 
				 aContext.mCurrentStepContext.mStepPageClass, 
				 null,
				 aContext.mPrimaryPageClass, 
				 null,
				 (String) aFilterList.get(idx) , "whenParamPage_"+idx, "resultWhen_"+idx, 
				 aClassName ,true ,aClassNameIsExpression);
		// Conditions are joined with &&; with two filters resCond is "resultWhen_0 &&
		// resultWhen_1", so a row is kept only when every when holds.
		if (idx > 0)
		{
			resCond +=	" && ";
		}
		resCond +=	"resultWhen_"+idx; 
	}
	aFUA.addCode("if (!("+ resCond +")) {\n");
	aFUA.addCode("cp_Results.remove(i);\n");
	aFUA.addCode("}\n");
	aFUA.addCode("} finally {\n");
	aFUA.addCode("pega.popStackFrame(resultPage_Frame, false);\n" + "}\n");
    aFUA.addCode("}\n");
    // Recounted after the loop so that pxResultCount matches the rows left.
    aFUA.addCode("contentPage.putString(\".pxResultCount\", Integer.toString(cp_Results.size()));\n");
  } // addCodeForFilterResults


}
