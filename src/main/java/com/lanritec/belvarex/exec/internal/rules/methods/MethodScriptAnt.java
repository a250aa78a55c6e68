/*
 * Generates Java for a step that runs an Ant script rule chosen by the step page class and
 * ScriptPurpose. At edit time it checks required parameters and that such a script rule can be
 * referenced, and on failure it stops without emitting code. The generated code builds the rule
 * keys and copies up to six optional step values onto the activity's parameter page under rpx
 * names. It then runs the rule with doAction on the step page and, in a finally block, removes
 * those names and, if requested, cleans the local session path.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * <p>MethodScriptAnt is provided access to Script Ant files.</p>
 */
public
class MethodScriptAnt implements ExecuteStepMethod {
   public static final String VERSION = ModuleVersion.register("$Id: MethodScriptAnt.java 0 2019-10-10 14:59:03Z - $");
   public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

   /**
    * Generates the code for this step
    * @param aContext ActivityAssemblerContext with objects required for build
    */
   public
   void executeActivityMethod(ActivityAssemblerContext aContext) {
      ClipboardPage stepNamedParm = aContext.mCurrentStepContext.mStepNamedParm;
      String appliesToClass = aContext.mCurrentStepContext.mStepPageClass;
      // The purpose is read once and used both as the rule name key for the edit-time check and as
      // a literal in the generated keys.
      String purpose = stepNamedParm.getString("ScriptPurpose", true);
      FirstUseAssembler aFUA = aContext.mFUA;

      if(aContext.mFUA.isEditing()) {
         if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
            return;
         }
         StringMap rsaKeys = new HashStringMap();
         rsaKeys.putString("pxObjClass", "Rule-Script-Ant");
         rsaKeys.putString("pyClassName", appliesToClass);
         rsaKeys.putString("pyRuleName", purpose);

         if(!ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, rsaKeys, stepNamedParm.getProperty("ScriptPurpose"), purpose))
          {
              return;
          }
      }

      aFUA.addCode("StringMap rsaKeys = new HashStringMap();\n");
      // Class and purpose are placed between quotes without escaping, so their text must be valid
      // inside a Java string literal.
      aFUA.addCode("rsaKeys.putString(\"pyClassName\", \"").append(appliesToClass).append("\");\n");
      aFUA.addCode("rsaKeys.putString(\"pyRuleName\", \"").append(purpose).append("\");\n");
      aFUA.addCode("rsaKeys.putString(\"pxObjClass\", \"Rule-Script-Ant\");\n");
      // The rpx entries go onto the page returned by tools.getParameterPage() and are removed in
      // the finally block, so they are cleared whether doAction returns normally or throws.
      aFUA.addCode("ParameterPage params = tools.getParameterPage();\n");

      addRPXParameter(aFUA, "rpxJobId", stepNamedParm.getProperty("JobId"), aFUA.getStringWithVariableCodeGenerator());
      addRPXParameter(aFUA, "rpxEndPoint", stepNamedParm.getProperty("EndPoint"), aFUA.getStringWithVariableCodeGenerator());
      addRPXParameter(aFUA, "rpxTarget", stepNamedParm.getProperty("AntTarget"), aFUA.getStringWithVariableCodeGenerator());
      addRPXParameter(aFUA, "rpxOutputPage", stepNamedParm.getProperty("OutputPage"), aFUA.getStringWithVariableCodeGenerator());
      // The two output flags are converted with the boolean generator; which put call
      // addRPXParameter emits for them depends on that generator's type code.
      addRPXParameter(aFUA, "rpxOutputOnSuccess", stepNamedParm.getProperty("OutputOnSuccess"), aFUA.getBooleanWithVariableCodeGenerator());
      addRPXParameter(aFUA, "rpxOutputOnFailure", stepNamedParm.getProperty("OutputOnFailure"), aFUA.getBooleanWithVariableCodeGenerator());

      aFUA.addCode("try {\n");
      aFUA.addCode("tools.doAction(rsaKeys, myStepPage, params);\n");
      aFUA.addCode("} finally {\n");

      removeRPXParameter(aFUA, "rpxJobId");
      removeRPXParameter(aFUA, "rpxEndPoint");
      removeRPXParameter(aFUA, "rpxTarget");
      removeRPXParameter(aFUA, "rpxOutputPage");
      removeRPXParameter(aFUA, "rpxOutputOnSuccess");
      removeRPXParameter(aFUA, "rpxOutputOnFailure");

      // if CleanSession is true, delete the local session path.
      if (stepNamedParm.getBoolean("CleanSession", true)) {
    	  // CleanSession is evaluated at generation time, so the import and the cleanup call are
    	  // emitted only when the step requests them, and then inside the finally block.
    	  aFUA.addImport("com.lanritec.pegarpx.controller.LocalRPXUtils");
    	  aFUA.addCode("LocalRPXUtils.cleanLocalSessionPath(tools);\n");
      }

      aFUA.addCode("}\n");
   }

   /**
    * Nothing is emitted when the step parameter's text is empty. The matching remove in the
    * finally block is still emitted, so an entry with that name already on the page is removed as
    * well.
    */
   private void addRPXParameter(FirstUseAssembler aFUA, String paramName, ClipboardProperty methodParam, CodeGenerator type) {
      if (methodParam.getStringValue().length() > 0) {
         CodeGenerator generator = aFUA.getJavaForExpression(methodParam.getStringValue(), methodParam, type, true);
         String valueVar = generator.getTertiary();

         // Type code 'S' yields putParamValue with TYPE_TRUEFALSE. Every other type emits
         // putString guarded so that it runs only when the value is non-null and non-empty at run
         // time.
         switch (type.getPegaType()) {
            case 'S':
               aFUA.addCode("params.putParamValue(\"").append(paramName).append("\", PropertyInfo.TYPE_TRUEFALSE, ").append(valueVar).append(");\n");
               break;

            default:
               aFUA.addCode("if (").append(valueVar).append(" != null && ").append(valueVar).append(".length() > 0) {\n");
               aFUA.addCode("params.putString(\"").append(paramName).append("\", ").append(valueVar).append(");\n");
               aFUA.addCode("}\n");
            break;
         }
      }
   }

   private void removeRPXParameter(FirstUseAssembler aFUA, String paramName) {
      aFUA.addCode("params.remove(\"").append(paramName).append("\");\n");
   }
}
