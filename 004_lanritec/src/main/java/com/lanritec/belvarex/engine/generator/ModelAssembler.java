package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.RuleCandidate;
import com.lanritec.belvarex.engine.database.RuleChooserImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Generates Java code for the 'perform()' method of a Model instance.
 */
public class ModelAssembler extends FUAInstance implements JavaGenerator {

  public final static String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
  public final static String VERSION = ModuleVersion.register("$Id: ModelAssembler.java,v 1.26 2007/03/06 23:19:26 asmith Exp $");

  private final static LogHelper oLog = new LogHelper(ModelAssembler.class);

  // ---- member variables

  private FirstUseAssembler mFua;
  private boolean mForceMethodCalls = false;

  public ModelAssembler(FirstUseAssembler aFUA) {
    super((FUAInstance) aFUA);
    mFua = aFUA;
  }

  // ---- JavaGenerator interface ----

  /**
   * Gets the name of the property that holds the definition
   * of the parameters; Models have none.
   */
  public String getParametersName() { return null; }
  /**
   * Returns a constructor body appropriate to this class;
   * Models have none.
   */
  public String getConstructorBody() { return null; }

  /**
   * <p>Gets the name of an instance variable that is used to hold
   * local parameters; Models have none.
   * </p>
   */
  public String getLocalParametersName() { return null; }

  /**
   * Gets the interfaces that the generated class implements.
   */
  public String getInterfaceName() { return "Activity, FUASupport"; }

  /**
   * Gets the name of a PageList object that is used to track the
   * Pages and Java objects created; Models have none.
   */
  public String getPagesAndClassesName() { return null; }

  public void methodCall(String aMethodName, ExpressionMap aKeys) {

   // aKeys must provide pyModelName in this branch and theProperty in the other.
   if (aMethodName == null) {
      // no name: apply the Model instance
      mFua.addCode("tools.applyModel(tools.getStepPage(), tools.getParameterPage()");
      mFua.addCode(", ");
      // emit a reference to the Model name
      aKeys.getExpression("pyModelName").addExpression(true, false);

      mFua.addCode(");\n");
    } else {
      // name: call the named method
      mFua.addCode(aMethodName).append('(');
      // emit a reference to the property we want to set
      aKeys.getExpression("theProperty").addExpression(true, false);

      mFua.addCode(");\n");
    }
  }
  /**
   * Signals the start of a the method, for those
   * generators that need to do something special at that time.
   */
  public void methodHeader() {
    addCode("public void perform() {\n");
  }
  /**
   * Emit the call to apply the Model.
   */
  public byte methodAccess(ExpressionMap aKeys) {
    // A null name makes methodCall emit the applyModel call instead of a named method call.
    String modelName = null;

    methodCall(modelName, aKeys);
    return 0;
  }
  /**
   * Emit code for a method call that resulted in an undefined method.  This
   * will just throw an error when the method is called.
   */
  public void methodAbsent(String aMsgDescr) {
    addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }

  /**
   * <p>Emit the description contained in the supplied Model.
   * </p>
   */
  public void methodBody(int aCircumstanceCount /* not used */) {

    ClipboardPage modelPage = this.getDefinition();

    boolean doChaining = modelPage.getBoolean("pyCallSuperClassModel");

    if (doChaining) {
      generateChaining();
    }

    if (mForceMethodCalls) {
      addCode("\n\n/* now applying the first(originator) model in the chain */\n");
      addCode("perform_model_originator();\n");
       focusOnSupport();
      addCode("\n\n/**\n* method for first(originator) model in the chain\n */\n");
      addCode("public void perform_model_originator(){\n");
      generateModel(modelPage, true);
      addCode("}// end of perform_model_originator\n");
       restoreFocus();

    } else {
       generateModel(modelPage, true);
    }

  }

  /**
   * <p>Emit the closing of the method, after getting called by
   * {@link #methodBody(int)}.
   * </p>
   */
  public void methodFinish() {
    addCode("} // end of perform definition\n\n");

    generateInit();
    generateDestroy();

 // Declared once in support code because every generated model method assigns it, whether inside
 // perform or a split method.
 addToSupport("private ClipboardPage myStepPage;\n");

  }


  /**
   * <p>Generates code to check for a superclass model instance
   *    that needs to be run.
   * </p>
   */
  private void generateChaining() {

    oLog.debug("inside generateChaining()");

    String parentClassName;
    List ancestorList = new ArrayList();

    ClipboardPage stepPage = this.getDefinition();
    String thisClassName   = stepPage.getString(".pyClassName");
    String thisModelName   = stepPage.getString(".pyModelName");

    parentClassName = "";
    ClassDefinition classDef = ClassDefinitionImpl.getClass(thisClassName);
    Iterator iter = classDef.getAncestorIter();

    while (iter.hasNext()) {
      ClassDefinition ancestorClass = (ClassDefinition) iter.next();
      parentClassName = ancestorClass.getName();

      // ancestors without a name are skipped
      if (parentClassName != null && !(parentClassName.equals(""))) {

        Collection modelVersionsForClass;
        HashStringMap openKeys = new HashStringMap();
        openKeys.putString("pxObjClass", stepPage.getClassName());
        openKeys.putString("pyClassName", parentClassName);
        openKeys.putString("pyModelName", thisModelName);
        try {
          modelVersionsForClass = ((PegaDatabase)this.getDatabase()).openAllVersions(openKeys);
        } catch (DatabaseException de) {
           stepPage.getProperty("pyCallSuperClassModel").
             addMessage("InvalidParameter\tError opening super class model.");

            addCode("// Error opening super class model: " + de.toString() + "\n").
                append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"Unable to open superclass Model instance\");\n");
           // Chaining stops at the first ancestor that cannot be opened; the emitted throw makes
           // the generated perform fail instead of silently omitting models.
           return;
        }
        // An ancestor is kept only when the first version found is defined in that exact class;
        // otherwise it is skipped.
        if (modelVersionsForClass.size() > 0) {
          RuleCandidate peek = (RuleCandidate) modelVersionsForClass.iterator().next();
          String className = peek.getObjectClass().getName();  // == ClassDefinition.getName()
          // validate that at least one version is in Class
           if ( className.equals(parentClassName)) {
             ancestorList.add(modelVersionsForClass);
           } else {
               continue;
           }
        }
      }
    }
    
    // Now we can go through the qualifying models per superclass - walking through this list from end to front
    if (ancestorList.size() > 0) {
       // Ancestors are visited nearest first, so walking backward emits the most distant
       // superclass model first and the nearer ones afterward.
       for (int count = ancestorList.size() - 1; count >= 0; count--) {
        generateCodeToSelectModel((Collection) ancestorList.get(count), count);
      
      }
    }

  }

  /**
   * Returns the name of the class to which this Model is defined.
   */
  public String getDefinedPrimaryPageClass() {
    ClipboardPage stepPage = this.getDefinition();
    String thisClassName   = stepPage.getString(".pyClassName");
    return thisClassName;
  }

  /**
   * Generates the if/else with code to choose the right model.
   *
   * @param aCandidates all Model instances from a particular class,
   *                    any of which might be applicable to some
   *                    particular Activity execution.
   */
  private void generateCodeToSelectModel(Collection aCandidates, int aAncestorIndex) {

    // because we need to peek ahead in the list.
    RuleCandidate[] candidates = new RuleCandidate[aCandidates.size()];
    Iterator candidateIter = aCandidates.iterator();

    for (int idx = 0; candidateIter.hasNext(); idx++) {
      candidates[idx] = (RuleCandidate) candidateIter.next();
    }

    String chooserVar = getUniqueID("ruleChooser");
    boolean isOnly    = false;
    // The list is assumed non-empty and ordered best first, so the last entry is the least
    // specific version; if even that one carries a qualification, no unqualified default exists
    // and every branch must be guarded.
    boolean missingDefault = candidates[candidates.length - 1].isQualified();

    // A chooser is needed whenever a runtime test must be emitted: several candidates, or a single
    // one that is qualified. Only a lone unqualified candidate is applied without any condition.
    if (candidates.length > 1 || missingDefault) {
      addCode("RuleChooser ").
                append(chooserVar).
                append(" = ((PegaDatabase) tools.getDatabase()).getRuleChooser(new Date(), tools.getThread());\n"
                      );
    } else {
      isOnly = true;
    }

    boolean firstIfClause = true;
    int modelNumber = 1;

    for (int idx = 0; idx < candidates.length; idx++) {
      boolean isLast = idx + 1 == candidates.length;
      RuleCandidate candidate = candidates[idx];

      noteInstanceUsed(candidate.getPage(getThread()));

      // collect any candidate models that are as good as this
      // one for use in the same 'if'
      Collection duplicates = null;

      if (!isLast) {
        for (int nextCandidateIdx = idx + 1; nextCandidateIdx < candidates.length; nextCandidateIdx++) {
          RuleCandidate possibleDuplicate = candidates[nextCandidateIdx];

          // The scan stops at the first candidate that is not as good, which relies on equally
          // good versions being adjacent in the ordered list.
          if (!RuleChooserImpl.rulesAreAsGood(candidate, possibleDuplicate)) {
            break;
          }
          if (duplicates == null) {
            duplicates = new ArrayList();
          }
          duplicates.add(possibleDuplicate);
          // Advancing the outer index here consumes the duplicates, so the outer loop resumes
          // after the last candidate judged as good; the isLast computed above still refers to the
          // first of the group.
          idx++;
        }
      }

      // collect the information from the candidate that we need
      addCode("/* handling " + idx + " of " + candidates.length + " models" + (isLast ? " (isLast) " : " ") + (isOnly ? " (isOnly) " : " ") + "*/\n");

      String circumstanceProperty     = candidate.getCircumstanceProperty();
      String circumstanceVal          = candidate.getCircumstanceVal();
      String circumstanceDateProperty = candidate.getCircumstanceDateProperty();
      Date   circumstanceDate         = candidate.getCircumstanceDate();
      Date   startDate                = candidate.getStartDate();
      Date   endDate                  = candidate.getEndDate();

      // generate the if condition
      if (!isOnly || missingDefault) {
        String ifString;

        if (firstIfClause) {
          ifString = "if";
          firstIfClause = false;
        } else if (isLast && !missingDefault) {
          ifString = "} else"; // the last one is not qualified, so else is reliable
        } else {
          ifString = "} else if";
        }
        addCode(ifString);
        // only restrict the condition if there is a qualifer on which to key
        if (!isLast || missingDefault) {
          String circumstancePropertyString = (circumstanceProperty == null) ? "null" : "\"" + circumstanceProperty + "\"";
          String circumstanceValString = (circumstanceVal == null) ? "null" : "\"" + circumstanceVal + "\"";
          String circumstanceDatePropertyString = (circumstanceDateProperty == null) ? "null" : "\"" + circumstanceDateProperty + "\"";
          String circumstanceDateString = (circumstanceDate == null) ? "null" : "\"" + PRDateTimeUtils.getInstance().formatDateTimeStamp(circumstanceDate) + "\"";
          String startDateString = (startDate == null) ? "null" : "\"" + PRDateTimeUtils.getInstance().formatDateTimeStamp(startDate) + "\"";
          String endDateString = (endDate == null) ? "null" : "\"" + PRDateTimeUtils.getInstance().formatDateTimeStamp(endDate) + "\"";

          addCode(" (").append(chooserVar).
                    append(".ruleApplies(new RuleCharacteristics(").
                    append(circumstancePropertyString).
                    append(", ").
                    append(circumstanceValString).
                    append(", ").
                    append(circumstanceDatePropertyString).
                    append(", ").
                    append(circumstanceDateString).
                    append(", ").
                    append(startDateString).
                    append(", ").
                    append(endDateString).
                    append(", tools)))");
        }
      }
      addCode("{\n");

      // generate the code
      if (duplicates == null) {
        addCode("/* Instance ").append(candidate).append(" */\n");
        // blocked instances get no code
        if (candidate.getAvailability().equals("Blocked")) {
          addCode("/* \tBlocked */");
        } else {
           
          // Bytes of generated source already in the current buffer; beyond this the perform
          // method risks exceeding the JVM's 64KB limit on a method's bytecode.
          int magicThreshhold = 200000;
           
         // check is made just ahead of calling generateModel() against the StringBuffer[] size 
           int methodCurPos = addCode("").length();
           // Once the limit is passed, this and every later candidate in the chain goes into its
           // own method, named for example perform_model2_ancestor1 for the second split model of
           // ancestor index 1.
           if (methodCurPos >  magicThreshhold) {
             // The PERFORM method will be too large for 64k limit on JVM
             // split the model instructions into the "PERFORM_MODEL#" method, then CALL it from within
             mForceMethodCalls = true;
             oLog.infoForced(">>>>>> splitting perform method due to size = " + methodCurPos );
             // add the call to the perform method for the model
             // sample    perform_model1_ancestor0
             String sMethodName = "perform_model" + modelNumber + "_ancestor" + aAncestorIndex;

             addCode(sMethodName + "();\n");
           
             // Code added between focusOnSupport and restoreFocus goes to the support section,
             // outside perform, so the generated method is a class member and not nested.
             focusOnSupport(); // turns off current and replaces with new StringBuffer[]
            // now append the new perform_model#_ancestor# method
            addCode("/* Instance ").append(candidate).append(" */\n");
            addCode("public void " + sMethodName + "(){\n");
            generateModel(candidate.getPage(getThread()), false);
            addCode("}// end of " + sMethodName + "\n");
            
            restoreFocus(); // drop the support method stringbuffer and restore the perform
             modelNumber++;
           } else {
             generateModel(candidate.getPage(getThread()), false);
           }
          
        }
      } else {
        addCode("/*\n* There are duplicate Rule versions:\t");
        addCode("\n*\t").append(candidate);

        Iterator duplicateIter = duplicates.iterator();

        while (duplicateIter.hasNext()) {
          addCode("\n*\t").append(duplicateIter.next());
        }
        addCode("\n*/");
        addCode("FUAUtil.throwUnresolvedAssemblyError(\"There are multiple versions of model ").
                  append(candidate.getHandle()).
                  append(" that are just as good\");");
      }
    }

    // With no unqualified default, the chain ends with an else that fails at run time when no
    // qualified version applies.
    if (missingDefault) {
      addCode("} else {\n");
      addCode("FUAUtil.throwUnresolvedAssemblyError(\"There is no default version of model ").
              append(candidates[0].getObjectClass()).
              append(".").
              append(candidates[0].getPage(getThread()).getString("pyModelName")).
              append("\");");
    }
    addCode("}\n");
  }


  /**
   * Generates the code for the Model to piece together
   * the model definition.
   */
  private void generateModel(ClipboardPage aModelPage, boolean aTopLevelModel) {

    // Only chained or candidate models are opened in the edit context; the top-level model is the
    // definition being assembled.
    if (isEditing() && !aTopLevelModel) {
      try {
        mManager.mEditContext.open(aModelPage);
      } catch (DatabaseException ex) {
        throw new PRRuntimeException(ex);
      }
    }

    String thisClassName;

    thisClassName = "";
    try {
      thisClassName = getDatabase().getHandle(aModelPage);
    } catch (DatabaseException dbe) {
      // On a missing handle the error throw is emitted, but generation continues with an empty
      // name in the prolog and epilog.
      addCode("// Invalid handle. Could not generate perform method.\n").
              append("{com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"Unable to open Model instance\");\n}");
    }

    addCode("pega.modelProlog(\"").append(thisClassName).append("\");\n");
    addCode("myStepPage = tools.getStepPage();\n");
    addCode("try {\n");

    Iterator paramList = aModelPage.getProperty("pyProperties").iterator();

    while (paramList.hasNext()) {
      ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
      ClipboardPage thisParamPage = nextParam.getPageValue();
      ClipboardProperty leftSideRef  = thisParamPage.getProperty("pyPropertiesName");
      ClipboardProperty rightSideRef = thisParamPage.getProperty("pyPropertiesValue");

      String javaCode = FUAModelHelper.generateJavaForPropertySet(leftSideRef, rightSideRef, this);

      // Properties for which the helper returns null emit no code.
      if (javaCode != null) {
        addCode(javaCode).append("\n");
      }
    }
    // The epilog sits in a finally block so it runs even when a property set throws, pairing every
    // modelProlog call.
    addCode("} finally {\n").append("pega.modelEpilog(\"").append(thisClassName).append("\");\n").append("}\n");
  }

}
