/*
 * Generates Java source for an Obj-List step. It reads the step's named parameters (page name,
 * class, list rule, maximum records, lightweight flag) and turns each into an expression through
 * the assembler. It then emits code that finds or creates a Code-Pega-List page, writes those
 * values and one set of start, end and like keys per repeating criterion, and calls the database
 * to convert the criteria and run the list. While editing, it also checks required parameters,
 * literal class and list-rule references, and selection properties, attaching messages to the
 * step's properties rather than stopping generation.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/* 
------------------------------------------------------------------------------- 
 Step method for "Obj-List": generates code that fills a Code-Pega-List page
 with the list criteria of the step and runs the database list.
------------------------------------------------------------------------------- 
 */
public class MethodObjList implements ExecuteStepMethod
{
  static public final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
  static public final String VERSION = ModuleVersion.register("$Id: MethodObjList.java 0 2019-10-10 14:59:02Z - $");

  public MethodObjList ()
  {
  }

  //--------------------------------------------------------------------------------
  //** executeActivityMethod

  public void executeActivityMethod (ActivityAssemblerContext aContext)
  {
    // Set before the parameter check, so even a step that returns early still ends the current
    // consolidated block.
    aContext.mMustEndConsolidatedBlock = true;

    // A missing required parameter stops generation only while editing; otherwise code is
    // generated from whatever values the step holds.
    if (aContext.mFUA.isEditing() &&
        !ActivityUtilityMethods.validateRequiredMethodParameters (aContext ,
                      aContext.mCurrentStepContext.mStepMethodName ))
    {
      // Required parm missing. No need to generate rule.
      return;
    }

    Assembler aFUA = aContext.mFUA;
    // Each value is returned as the tertiary form of its generated expression, which is later
    // spliced as Java source into the emitted code, so a quoted literal stays quoted.
    String pageName = this.getListPageName(aContext);
    String objClass = this.getClassToList(aContext);
            
    // While editing, validate the listed class when it is given as a literal
    boolean validObjClass = false;
    String sObjClassName = objClass;
    // Only a quoted literal such as "\"Data-Customer\"" is looked up; an expression or the empty
    // literal "\"\"" leaves validObjClass false, so later checks neither scope the list-rule
    // lookup to the class nor push it as step page.
    if (aContext.mFUA.isEditing() && 
          sObjClassName.length() > 0 && !sObjClassName.equals("\"\"") &&
          sObjClassName.startsWith("\"") && sObjClassName.endsWith("\""))
    {
      sObjClassName = StringUtils.unquote(sObjClassName);
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Obj-Class");
      instancekeys.putString("pyClassName", sObjClassName);
      // The returned flag gates the class-scoped checks below: the list-rule key, the step page
      // used when translating selection properties, and the external-table check.
      validObjClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext , instancekeys, 
              aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass") ,sObjClassName);
    }

    //  list rule to use
    ClipboardProperty ruleObjListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleObjList");
    
    String ruleobjlist = ruleObjListRef.getStringValue();
    CodeGenerator ruleobjlistValue = aFUA.getStringForExpression(ruleobjlist , ruleObjListRef , true);
    ruleobjlist = ruleobjlistValue.getTertiary();
    // While editing, validate the referenced list rule when it is given as a literal
    if (aContext.mFUA.isEditing() && 
        ruleobjlist.length() > 0 && !ruleobjlist.equals("\"\"") &&
        ruleobjlist.startsWith("\"") && ruleobjlist.endsWith("\""))
    {
      String ruleobjlistName = StringUtils.unquote(ruleobjlist);
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Obj-List");
      // Without a validated class the list rule is looked up by its name alone.
      if (validObjClass)
      {
        instancekeys.putString("pyClassName" , sObjClassName);
      }
      instancekeys.putString("pyListName", ruleobjlistName);
      ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext , instancekeys, 
                  ruleObjListRef ,ruleobjlistName);
    }

    //  maximum number of records
    ClipboardProperty maxRecordsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxRecords");
    String maxrecords = maxRecordsRef.getStringValue();
    CodeGenerator maxrecordsValue = aFUA.getStringForExpression(maxrecords , maxRecordsRef , true , true);
    maxrecords = maxrecordsValue.getTertiary();

    //  whether lightweight results are returned
    ClipboardProperty lightweightResultsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LightweightResults");
    String lightweightResults = lightweightResultsRef.getStringValue();
    // Any spelling that interpretBoolean accepts is reduced to "true" or "false", which the
    // generated code writes inside quotes, unlike the other values, which are already expressions.
    lightweightResults = String.valueOf(StringUtils.interpretBoolean(lightweightResults));

    // create listPage if there is not already one on clipboard

    aFUA.addCode("ClipboardPage browsePage = tools.findPage(").append(pageName).append(");");

    // An existing page of that name is reused: clearing it drops criteria from an earlier run, and
    // pxObjClass is then written back so the page stays a Code-Pega-List.
    aFUA.addCode("if (browsePage == null) {\n")
        .append("browsePage = tools.getThread().createPage(\"Code-Pega-List\", ").append(pageName).append(");\n");
    aFUA.addCode("} else {\n")
        .append("browsePage.clear();\n")
        .append("browsePage.putString(\"pxObjClass\", \"Code-Pega-List\");\n" + "}\n");
    aFUA.addCode("browsePage.putString(\"pyObjClass\", ").append(objClass).append(");\n");
    aFUA.addCode("browsePage.putString(\"pyListName\", ").append(ruleobjlist).append(");" + "\n");
    aFUA.addCode("browsePage.putString(\"pyMaxRecords\", ").append(maxrecords).append(");\n");
    aFUA.addCode("browsePage.putString(\"pyReturnLightweightResults\", \"").append(lightweightResults).append("\");\n");

    aFUA.addCode("\n");

    //    Iterate through all the searchcriteria
    //
    String prm1 = "";
    int count = 0;
    ClipboardPage thisParamPage;
    ClipboardProperty nextParam;
    Iterator <?> paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator ();
    while (paramList.hasNext())
    {
      nextParam = (ClipboardProperty) paramList.next();
      thisParamPage = nextParam.getPageValue();

      //  SelectionProperty
      prm1 = thisParamPage.getString("SelectionProperty" , true);
      prm1 = StringUtils.unquote(prm1);

      // While editing, the selection property must be a property reference, not a constant
      if (aContext.mFUA.isEditing())
      {
        ClipboardProperty slcPropertyRef  = thisParamPage.getProperty("SelectionProperty");
        String slcPropertyValue           = slcPropertyRef.getStringValue();
        if (slcPropertyValue.length() > 0)
        {
          // Pushing the validated class as step page makes the property name translate against the
          // listed class instead of the step's own page; it is popped right after translation.
          if (validObjClass)
          {
            aFUA.pushStepPage("" , sObjClassName , true , false);
          }
          CodeGenerator genCodeProp =
            aFUA.translateExpression(slcPropertyValue , slcPropertyRef , null, false);
          // When the translation yields generated type 4, the NoConstant message is attached to
          // the property, and generation still continues.
          if (genCodeProp.getGeneratedType() == 4)
          {
            slcPropertyRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzProperty-NoConstant");
          }
          if (validObjClass)
          {
            aFUA.popStepPage();
          }
        }
      }

      //  from
      ClipboardProperty selectfromRef = thisParamPage.getProperty("SelectFrom");
      String selectfrom               = selectfromRef.getStringValue();
      CodeGenerator selectfromValue   =
              aFUA.getStringForExpression(selectfrom , selectfromRef , true , true);
      selectfrom = selectfromValue.getTertiary();

      //  to
      ClipboardProperty selecttoRef = thisParamPage.getProperty("SelectTo");
      String  selectto              = selecttoRef.getStringValue();
      CodeGenerator selecttoValue   =
              aFUA.getStringForExpression(selectto , selecttoRef , true , true);
      selectto = selecttoValue.getTertiary();

      //  like
      ClipboardProperty likeRef = thisParamPage.getProperty("Like");
      String like               = likeRef.getStringValue();
      CodeGenerator likeValue   =
              aFUA.getStringForExpression(like , likeRef , true , true);
      like = likeValue.getTertiary();

      // A leading dot is added when missing, so "pyID" and ".pyID" both produce keys such as
      // ".pyStartPage.pyID", ".pyEndPage.pyID" and ".pyLikePage.pyID"; a blank selection property
      // writes no keys but still counts as a criterion.
      if (prm1.length() > 0 && prm1.charAt(0) != '.')
      {
        prm1 = "." + prm1;
      }
      if ((prm1.length() > 0) && (!prm1.equals("\"\"")))
      {
        aFUA.addCode("\t\tbrowsePage.putString(\".pyStartPage" + prm1 + "\", " + selectfrom + ");\n");
        aFUA.addCode("\t\tbrowsePage.putString(\".pyEndPage" + prm1 + "\", " + selectto + ");\n");
        aFUA.addCode("\t\tbrowsePage.putString(\".pyLikePage" + prm1 + "\", " + like + ");\n");
      }
      aFUA.addCode("\n");
      count++;
    } // for each Search criteria in the list

    // True with no criteria, or with exactly one whose selection property is blank; with two or
    // more criteria nothing is added here, even if every one is blank. In the true case, empty
    // pyStartKey and pyEndKey are written.
    if ((count <= 1) && (prm1.length() == 0))
    {
      if (aContext.mFUA.isEditing () && validObjClass)
      {
        try
        {
          // A class mapped to an external table gets an invalid-criteria message, and a failed
          // class lookup gets a cannot-determine message instead; neither stops generation.
          if (aFUA.getDatabase().getClassDef(sObjClassName).isMappedToExternalTable())
          {
            aContext.mCurrentStepContext.mStepRepeatingParm.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid Selection Criteria");
          }
        }
        catch (DatabaseException dbe)
        {
          aContext.mCurrentStepContext.mStepRepeatingParm.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzCannot Determine Class");
        }
      }
      aFUA.addCode("\t\tbrowsePage.putString(\"" + "pyStartKey" + "\", " + "\"\");" + "\n");
      aFUA.addCode("\t\tbrowsePage.putString(\"" + "pyEndKey" + "\", " + "\"\");" + "\n");
    }


    // The emitted code converts the criteria on browsePage and then runs the list; a PRException
    // is logged and rethrown wrapped in PRRuntimeException, so the step fails at run time.
    aFUA.addCode("try {\n");
    aFUA.addCode("tools.getDatabase().convertListCriteria(browsePage);\n");
    aFUA.addCode("tools.getDatabase().list(browsePage, true);\n");
    aFUA.addCode("} catch (PRException pre) {\n");
    aFUA.addCode("	oLog.error(\"Encountered error in list\", pre);\n");
    aFUA.addCode("	throw new PRRuntimeException(pre);\n");
    aFUA.addCode("}\n");
  } // executeActivityMethod for Obj-List



  //--------------------------------------------------------------------------------
  // getClassToList
  private String getClassToList (ActivityAssemblerContext aContext)
  {
    // do we have an appropriate class name?
    ClipboardProperty objClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass");
    String objClass = objClassRef.getStringValue();
    CodeGenerator objclassValue = aContext.mFUA.getStringForExpression(objClass , objClassRef , true , true);
    objClass = objclassValue.getTertiary();

    if ((objClass.length() == 0) || (objClass.equals("\"\"")))
    {
      // The message is only attached; the blank value or the empty literal is still returned and
      // spliced into the generated code.
      objClassRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzValidate Missing Param\tObjClass");
    }
    return objClass;
  } // getClassToList

//--------------------------------------------------------------------------------
  // getListPageName
  private String getListPageName (ActivityAssemblerContext aContext)
  {
    // Same pattern as getClassToList, applied to PageName; the result is the expression that names
    // the page in the emitted findPage and createPage calls.
    ClipboardProperty pageNameRef  = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageName");
    String pageName                = pageNameRef.getStringValue();
    CodeGenerator pagenameValue     =
        aContext.mFUA.getStringForExpression(pageName , pageNameRef , true , true);
    pageName = pagenameValue.getTertiary();

    if ((pageName.length() == 0) || (pageName.equals("\"\"")))
    {
      pageNameRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzValidate Missing Param\tPageName");
    }
    return pageName;
  } // getListPageName


} // MethodObjList class
