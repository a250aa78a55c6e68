/*
 * Generates the Java perform method for a model rule, which assigns properties on the step page.
 * The assembler framework drives it through methodHeader, methodBody and methodFinish. When
 * editing, methodBody opens the model page in the edit context; otherwise, when
 * pyCallSuperClassModel is true, it first emits code for matching models on ancestor classes. In
 * both cases it then emits this model's own property assignments. Ancestor versions are chosen at
 * runtime through a RuleChooser, using generated if/else chains over each candidate's circumstance
 * and date settings. methodCall and methodAccess emit calls that apply a model by name, and
 * methodFinish adds the myStepPage field that the generated body assigns.
 */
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

public class ModelAssembler
        extends FUAInstance
        implements JavaGenerator {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ModelAssembler.java,v 1.24 2006/04/26 21:10:21 devuser Exp $");

    /**
     * Static fields initialize in textual order, so modelAssemblerClass is still null here.
     * classForName loads the class and stores it in that field, which keeps the value because its
     * own declaration has no initializer.
     */
    private static final LogHelper oLog = new LogHelper(ModelAssembler.modelAssemblerClass == null ? (ModelAssembler.modelAssemblerClass = classForName("com.lanritec.belvarex.engine.generator.ModelAssembler")) : ModelAssembler.modelAssemblerClass);
    /**
     * This is the same object that is passed to the superclass constructor, kept under its
     * FirstUseAssembler type for the addCode calls in methodCall.
     */
    private FirstUseAssembler mFua;

    public ModelAssembler(FirstUseAssembler aFUA) {
        super((FUAInstance) aFUA);
        mFua = aFUA;
    }

    public String getParametersName() {
        return null;
    }

    public String getConstructorBody() {
        return null;
    }

    public String getLocalParametersName() {
        return null;
    }

    public String getInterfaceName() {
        // The returned text is a comma-separated pair of interface names, in the form used in an
        // implements clause.
        return "Activity, FUASupport";
    }

    public String getPagesAndClassesName() {
        return null;
    }

    public void methodCall(String aMethodName, ExpressionMap aKeys) {
        // A null method name means apply a model by name, so the generated call passes the step
        // page, the parameter page and the pyModelName expression. Otherwise the named method is
        // called with the theProperty expression as its single argument.
        if (aMethodName == null) {
            mFua.addCode("tools.applyModel(tools.getStepPage(), tools.getParameterPage()");
            mFua.addCode(", ");
            aKeys.getExpression("pyModelName").addExpression(true, false);
            mFua.addCode(");\n");
        } else {
            mFua.addCode(aMethodName).append('(');
            aKeys.getExpression("theProperty").addExpression(true, false);
            mFua.addCode(");\n");
        }
    }

    public void methodHeader() {
        addCode("public void perform() {\n");
    }

    /**
     * Always emits the apply-model form and always reports 0.
     */
    public byte methodAccess(ExpressionMap aKeys) {
        methodCall(null, aKeys);
        return 0;
    }

    /**
     * Emitted in place of a body when no model can be found, so the failure surfaces when the
     * generated code runs, with aMsgDescr as its string literal message.
     */
    public void methodAbsent(String aMsgDescr) {
        addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
    }

    public void methodBody(int aCircumstanceCount) {
        ClipboardPage modelPage = getDefinition();
        // Read before the branch, but only the non-editing path uses it.
        boolean doChaining = modelPage.getBoolean("pyCallSuperClassModel");

        if (isEditing()) {
            try {
                // In edit mode the model page is opened through the edit context and no chaining
                // code is emitted; a DatabaseException is rethrown as an unchecked
                // PRRuntimeException.
                mManager.mEditContext.open(modelPage);

            } catch (DatabaseException ex) {
                throw new PRRuntimeException(ex);
            }
        } else {

            // Ancestor code is emitted before this model's own assignments, so where both set the
            // same property, this model's value is written last.
            if (doChaining) {
                generateChaining();
            }
        }

        // now do a regular perform.
        generateModel(modelPage);
    }

    public void methodFinish() {
        addCode("} // end of perform definition\n\n");

        // Property Initialization
        generateInit();


        // Destroying code
        generateDestroy();

        // generateModel assigns myStepPage inside the generated perform, so the generated class
        // needs this field declared.
        addToSupport("private ClipboardPage myStepPage;\n");
    }

    private void generateChaining() {

        oLog.debug("inside generateChaining()");
        ClipboardPage stepPage = getDefinition();
        // thisClassName is used to find the ancestors, and thisModelName is the key looked up on
        // each of them.
        String thisClassName = stepPage.getString(".pyClassName");
        String thisModelName = stepPage.getString(".pyModelName");

        List ancestorList = new ArrayList();

        String parentClassName = "";

        // iterate over ancestor classes, determine which ones have models
        //    that we can chain up to
        ClassDefinition classDef = ClassDefinitionImpl.getClass(thisClassName);

        Iterator iter = classDef.getAncestorIter();
        // now examine each ancestor and see if it has an instance of this model
        while (iter.hasNext()) {
            ClassDefinition ancestorClass = (ClassDefinition)iter.next();
            parentClassName = ancestorClass.getName();

            // An ancestor without a name cannot be looked up, so it is skipped.
            if (parentClassName == null || parentClassName.equals("")) {
                // no class name for this ancestor, skip it
                continue;
            }

            // open all versions of the model defined on this ancestor
            HashStringMap openKeys = new HashStringMap();

            // The lookup keys are the step page's class, the ancestor class and this model's name,
            // so each query returns the versions of the same model on one ancestor.
            openKeys.putString("pxObjClass", stepPage.getClassName());
            openKeys.putString("pyClassName", parentClassName);
            openKeys.putString("pyModelName", thisModelName);

            Collection modelVersionsForClass;
            try {
                // On a database failure, a message is attached to pyCallSuperClassModel and
                // generated code that throws at runtime is emitted. Chaining then stops without
                // emitting selection code for any ancestor collected so far.
                modelVersionsForClass = ((PegaDatabase) getDatabase()).openAllVersions(openKeys);
            } catch (DatabaseException de) {
                stepPage.getProperty("pyCallSuperClassModel").addMessage("InvalidParameter\t"
                        + "Error opening super class model.");
                addCode("// Error opening super class model: " + de.toString() + "\n")
                        .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"Unable to open superclass Model instance\");\n");
                return;
            }

            if (modelVersionsForClass.size() > 0) {
                // get one of the candidates, so we can compare its class to the
                //   ancestor class name.  Models found on other classes are
                //   ignored in chaining.
                RuleCandidate peek = (RuleCandidate) modelVersionsForClass.iterator().next();
                // Only the first candidate's class is compared, so the whole collection is kept or
                // dropped based on that one class matching the ancestor name.
                String className = peek.getObjectClass().getName();

                if (className.equals(parentClassName)) {
                    ancestorList.add(modelVersionsForClass);
                }
            }
        }

        // At this point, we have some collection of Models that we have
        // collected by examining our ancestor classes, creating code to
        // apply the appropriate models from the most sub-class to the most super-class.
        if (ancestorList.size() > 0) {
            // Collections are emitted in reverse of the order the ancestor iterator produced them,
            // and each one gets its own chooser block.
            for (int count = ancestorList.size() - 1; count >= 0; count--) {
                generateCodeToSelectModel((Collection) ancestorList.get(count));
            }
        }
    }

    /**
     * Returns the class name the model applies to.
     */
    public String getDefinedPrimaryPageClass() {
        // Reads the same .pyClassName that generateChaining uses to find ancestors.
        ClipboardPage stepPage = getDefinition();
        String thisClassName = stepPage.getString(".pyClassName");
        return thisClassName;
    }

    private void generateCodeToSelectModel(Collection aCandidates) {

        // The candidates are copied to an array so the loop can look ahead for equally good
        // versions. generateChaining passes only non-empty collections, so the last-element access
        // below always has an element.
        RuleCandidate[] candidates = new RuleCandidate[aCandidates.size()];
        Iterator candidateIter = aCandidates.iterator();
        int idx = 0;
        while (candidateIter.hasNext()) {
            candidates[idx] = (RuleCandidate)candidateIter.next();
            idx++;
        }
        
        // A unique variable name keeps several chooser blocks in one perform method from clashing.
        String chooserVar = getUniqueID("ruleChooser");
        
        // If even the last candidate is qualified, no unconditional version exists, so a trailing
        // else that throws is emitted after the chain.
        boolean missingDefault = candidates[candidates.length-1].isQualified();

        boolean isOnly = false;
        // A lone unqualified candidate needs no runtime test, so no chooser is declared and its
        // code is emitted in an unguarded block.
        if (candidates.length <= 1 && ! missingDefault) {
           isOnly = true;
        }
        else {
          // add declaration of rule chooser
          // declare once.
          addCode("RuleChooser ").append(chooserVar).append(" = ((PegaDatabase) tools.getDatabase()).getRuleChooser(new Date(), tools.getThread());\n");
        }

        boolean firstIfClause = true;
        for (idx=0; idx<candidates.length; idx++) {
           // isLast is fixed before the look-ahead below moves idx.
           boolean isLast = (idx + 1) == candidates.length
                            ;

           RuleCandidate candidate = candidates[idx];
           noteInstanceUsed(candidate.getPage(getThread()));

           Collection duplicates = null;

           if (! isLast) {   
             // Consecutive candidates that RuleChooserImpl rates as just as good are folded into
             // one branch. For example, with candidates A, B and C where only A and B tie, B goes
             // into duplicates and idx becomes 1. C then ends the scan, and the outer loop handles
             // C next at index 2.
             for (int nextCandidateIdx=idx+1; nextCandidateIdx<candidates.length; nextCandidateIdx++) {
                RuleCandidate possibleDuplicate = candidates[nextCandidateIdx];
                if (RuleChooserImpl.rulesAreAsGood(candidate, possibleDuplicate)) {
                  if (duplicates == null) {
                    duplicates = new ArrayList();
                  }
                  duplicates.add(possibleDuplicate);
                  idx++;    // move idx up, leaving it one short of the new match
                }
                else {   
                  break;
                }
              }
          }

          // The count in this generated comment is idx after any duplicates were skipped, so it
          // can be ahead of the candidate being handled.
          addCode("/* handling " + idx + " of " + candidates.length + " models" + (isLast ? " (isLast) " : " ") + (isOnly ? " (isOnly) " : " ") + "*/\n");

          // get values of the circumstances parms out of the instance ....
          String circumstanceProperty = candidate.getCircumstanceProperty();   // pyCircumstanceProperty
          String circumstanceVal = candidate.getCircumstanceVal();             // pyCircumstanceValue
          String circumstanceDateProperty = candidate.getCircumstanceDateProperty();   // pyCircumstanceDateProperty
          Date circumstanceDate = candidate.getCircumstanceDate();             //pyCircumstanceDate
          Date startDate = candidate.getStartDate(); //pyStartDate
          Date endDate = candidate.getEndDate();    //pyEndDate

          if (isOnly && ! missingDefault) {
            // there is nothing extra for the if predicate
          }
          else {
            // ok, generate whatever is appropriate
            String ifString;
            // The first branch opens with if, and later ones close the previous brace. A final
            // candidate, when a default exists, becomes a plain else without a predicate.
            if (firstIfClause) {
               ifString = "if";
               firstIfClause = false;
            }
            else {
              if (isLast && ! missingDefault) {
                ifString =  "} else";
              }
              else {
                ifString =  "} else if";
              }
            }


            addCode(ifString);
            // all the previous code can be written out

            // write our predicate
            // prepare strings
            if (isLast && ! missingDefault) {
              // nothing good here, else is its own thing
            }
            else {
              // Each value becomes either a Java string literal or the word null, and dates are
              // first formatted as timestamps, because the generated RuleCharacteristics call
              // receives them as source text.
              String circumstancePropertyString = (circumstanceProperty == null ? "null" : "\"" + circumstanceProperty + "\"");
              String circumstanceValString = (circumstanceVal == null ? "null" : "\"" + circumstanceVal + "\"");
              String circumstanceDatePropertyString = (circumstanceDateProperty == null ? "null" : "\"" + circumstanceDateProperty + "\"");
              String circumstanceDateString = (circumstanceDate == null ? "null" : "\"" + PRDateTimeUtils.getInstance().formatDateTimeStamp(circumstanceDate) + "\"");
              String startDateString = (startDate == null ? "null" : "\"" + PRDateTimeUtils.getInstance().formatDateTimeStamp(startDate) + "\"");
              String endDateString = (endDate == null ? "null" : "\"" + PRDateTimeUtils.getInstance().formatDateTimeStamp(endDate) + "\"");

              // write out the call to the Rule Chooser
              addCode(" (")
              .append(chooserVar).append(".ruleApplies(")
              .append("new RuleCharacteristics(")
              .append(circumstancePropertyString).append(", ")       //0
              .append(circumstanceValString).append(", ")        //1
              .append(circumstanceDatePropertyString).append(", ") //2
              .append(circumstanceDateString).append(", ")//3
              .append(startDateString).append(", ")       // 4
              .append(endDateString).append(", ")         //5
              .append("tools")        // 6
              .append("))")
              .append(")");
            }

          }

          // write code (or throw exception)
          addCode("{\n");
          if (duplicates == null) {
            // a single best candidate
            addCode("/* Instance ").append(candidate).append(" */\n");

            // A blocked version gets an empty branch, so when it is chosen at runtime nothing from
            // it is applied.
            if (candidate.getAvailability().equals("Blocked")) {
              addCode("/* \tBlocked */");
            }
            else {
              generateModel(candidate.getPage(getThread()));
            }
          }
          else {

            // list the duplicates in a comment, then fail at runtime
            addCode("/*\n* There are duplicate Rule versions:\t");
            addCode("\n*\t").append(candidate);
            Iterator duplicateIter = duplicates.iterator();
            while (duplicateIter.hasNext()) {
              addCode("\n*\t").append(duplicateIter.next());
            }
            addCode("\n*/");


            // Equally good versions cannot be ordered, so the branch emits a comment listing them
            // plus code that fails at runtime, instead of picking one.
            addCode("FUAUtil.throwUnresolvedAssemblyError(" + "\"There are multiple versions of model " + candidate.getHandle()
                        + " that are just as good\");");

          }

        }

        // append that final bit of code
        if (missingDefault) {
          // When there is no default, this closes the chain: if no qualified candidate applies at
          // runtime, the generated code throws, naming the first candidate's class and model name.
          addCode("} else {\n");
          addCode("FUAUtil.throwUnresolvedAssemblyError(" + "\"There is no default version of model " + candidates[0].getObjectClass() + "." + candidates[0].getPage(getThread()).getString("pyModelName") + "\");");

        }

        // Closes the last open branch, or the unguarded block of a lone candidate.
        addCode("}\n");
        
    }

    private void generateModel(ClipboardPage aModelPage) {
        String thisClassName = "";
        try {
            // If the handle cannot be read, a throwing block is emitted and generation continues,
            // with an empty name in the prolog and epilog calls.
            thisClassName =
                    getDatabase().getHandle(aModelPage);
        } catch (DatabaseException dbe) {
            addCode("// Invalid handle. Could not generate perform method.\n")
                    .append("{com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"Unable to open Model instance\");\n}");
        }

        // all these have a pyProperties element

        addCode("pega.modelProlog(\"").append(thisClassName).append("\");\n")
                .append("myStepPage = tools.getStepPage();\n")
                .append("try {\n");

        // generate set with a different code generator
        Iterator paramList = aModelPage.getProperty("pyProperties").iterator();
        // Each pyProperties entry is a page holding a target name and a value. FUAModelHelper
        // turns each pair into Java, and a null result emits nothing for that entry.
        while (paramList.hasNext()) {
            ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
            ClipboardPage thisParamPage = nextParam.getPageValue();
            ClipboardProperty leftSideRef = thisParamPage.getProperty("pyPropertiesName");
            ClipboardProperty rightSideRef = thisParamPage.getProperty("pyPropertiesValue");

            String javaCode = FUAModelHelper.generateJavaForPropertySet(leftSideRef, rightSideRef, this);

            if (javaCode != null) {
                addCode(javaCode).append("\n");
            }
        }

        // The epilog sits in a finally block, so it runs even when an assignment throws and each
        // prolog is matched by an epilog.
        addCode("} finally {\n")
                .append("pega.modelEpilog(\"").append(thisClassName).append("\");\n")
                .append("}\n");
    }

    /**
     * Loads the named class, rethrowing a missing class as NoClassDefFoundError.
     * Used once to initialize the static LogHelper.
     */
    static Class modelAssemblerClass;
    /**
     * Turning the checked ClassNotFoundException into an Error lets this be called from the static
     * field initializer above without a try.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
