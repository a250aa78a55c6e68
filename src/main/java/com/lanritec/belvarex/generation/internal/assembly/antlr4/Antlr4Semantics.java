package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativePropertyChecker;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.Antlr3SemanticFixup;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.Antlr3Semantics;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.Antlr3TranslateExpression;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRAssignmentNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRErrorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeUtil;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.generation.internal.assembly.il.ILTransformer;
import com.lanritec.belvarex.generation.internal.assembly.il.nodes.ILTypeConvertFactory;
import com.lanritec.belvarex.generation.internal.assembly.jspwhen.PRKeywordNodeInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.il.ILConstantFactory;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("java:S120")
public class Antlr4Semantics extends AbstractPRNodeVisitor<AssemblyContext, PRNodeInfo> {

   private static final String VERSION = ModuleVersion.register("$Id: Antlr4Semantics.java 126464 2015-03-03 18:04:35Z SampleAuthor $");

   private static final LogHelper oLog = new LogHelper(Antlr4Semantics.class);

   private static final ILTypeConvertFactory oTypeConvertFactory = new ILTypeConvertFactory();
   private static final ILConstantFactory oConstFactory = new ILConstantFactory();

   /**
    * Runs the semantic pass over the tree, wraps the result in a top-most expression, builds the IL form (keeping any
    * IL failure in the result) and applies the optimizations.
    */
   public ParsedExpressionResult applySemantics(AssemblyContext aContext, PRNodeInfo aNode, int aLevel) {
      // process the tree

      PRNodeInfo returnNode = processNode(aContext, aNode, aLevel);

      boolean hasExpectedType = aContext.hasExpectedTypeInfo();

      PRExpressionNodeInfo expressionNodeInfo = PRExpressionNodeInfo.getInstance(returnNode, !aContext.getRefNameOnly(),
              hasExpectedType ? aContext.getExpectedJavaType() : null,
              hasExpectedType ? aContext.getExpectedPegaType() : null,
              hasExpectedType ? aContext.getExpectedGeneratedType() : 4, aContext);

      Antlr3SemanticFixup.postProcessTopMostExpression(expressionNodeInfo, returnNode, aContext);

      ILNode il = null;
      boolean isOptimizedIL = false;

      Exception ilException = null;
      try {
         ILTransformer transformer = new ILTransformer(oTypeConvertFactory, oConstFactory);
         il = transformer.processNode(aContext, expressionNodeInfo, 0);

         // The IL is marked optimized only for a top-most assignment target with more than two
         // reference elements; any IL failure is kept in the result instead of aborting, and
         // optimizations still run.
         if (expressionNodeInfo.getSourceNode() != null && expressionNodeInfo.getSourceNode() instanceof PRReferenceNodeInfo) {

            PRReferenceNodeInfo elNode = (PRReferenceNodeInfo) expressionNodeInfo.getSourceNode();
            if (elNode.isTopMostExpression() && elNode.getElementInfo().size() > 2 && elNode.isAssignmentTarget()) {
               isOptimizedIL = true;
            }
         }
      }
      catch (Exception e) {
         ilException = e;
      }

      Antlr4Optimization optimizer = new Antlr4Optimization();
      optimizer.applyOptimizations(aContext, expressionNodeInfo, aLevel);

      return new ParsedExpressionResult(expressionNodeInfo, il, isOptimizedIL, ilException);

   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRConstantNodeInfo aNode, int aLevel) {
      // there is nothing to do on a constant

      return aNode;
   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRExpressionNodeInfo aNode, int aLevel) {
      // only the wrapped source node is processed

      processNode(aContext, aNode.getSourceNode(), aLevel + 1);

      return aNode;
   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRFunctionNodeInfo aNode, int aLevel) {

      // process the parameters to the function
      int pos = 0;
      for (PRNodeInfo oneArg : aNode.getActualParameters()) {

         processNode(aContext, oneArg, aLevel + 1);

         // Each argument is processed first and then replaced in place by an expression wrapper,
         // so the parameter list ends up holding only expression nodes in the original order.
         if (!(oneArg instanceof PRExpressionNodeInfo)) {
            PRNodeInfo expr = PRExpressionNodeInfo.getInstance(oneArg, false, null, null, 4, aContext);
            aNode.getActualParameters().set(pos, expr);
         }
         pos++;
      }

      // The function is resolved only after its arguments are processed, because resolution
      // depends on their computed types.
      Antlr3Semantics.selectRUFForMethodCall(aNode, aContext);

      // determine if CGP processing should be done on the actual parameters
      // For the special cases of if, and, or and java this processing is not done.
      // This is essential to the way that the java statements are generated
      // as the javaNode generation takes the text and generates java code
      // this is not the same as other RUFs that are generating java code
      // eg reference+LeftTrim which get composed into another java expression
      // a function that has the intrinsic rewrite (takes it to a boolean expression)
      // can also can have the standard type processing promotion
      boolean processTypePromotions = true;
      if (aNode.getReturnType() != null) {
         String functionName = aNode.getFunctionName();
         String ruleset = aNode.getRuleSet();
         String library = aNode.getLibrary();

         // Unqualified if, and, or and java skip the intrinsic lookup and keep standard promotion;
         // a ruleset or library qualifier makes the name an ordinary function again.
         if (ruleset != null || library != null || (!"if".equalsIgnoreCase(functionName) && !"and".equalsIgnoreCase(functionName) && !"or".equalsIgnoreCase(functionName) && !"java".equalsIgnoreCase(functionName))) {
            IIntrinsicFunction intrinsic = RUFIntrinsicLocator.findIntrinsicDescriptor(aNode);
            if (intrinsic != null) {
               if (intrinsic.implementedAsIntrinsic(aContext, aNode)) {
                  // mark it as the intrinsic function

                  aNode.setIntrinsicImplementation(intrinsic);

                  // get the intrinsic expression - if not null use it!
                  PRNodeInfo rewrite = aNode.getIntrinsicRewrite();
                  // A rewritten intrinsic becomes a boolean expression of its own, so promoting
                  // its arguments would conflict with the rewrite.
                  if (rewrite != null) {
                     processTypePromotions = false;
                  } else {
                     processTypePromotions = intrinsic.useStandardTypePromotion();
                  }
               }
            }
         }
      }

      if (processTypePromotions) {
         Antlr3Semantics.promoteRUFActualParameters(aNode);
      }

      return aNode;
   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PROperatorNodeInfo aNode, int aLevel) {

      String opText = aNode.getOperatorText();

      // A third operand means the ?: operator; otherwise a second operand means binary and a lone
      // first operand means unary.
      if (aNode.getOperand3() != null) {

         // process the parameters to the ?: operator
         PRNodeInfo ternaryOp = aNode.getOperand1();
         ternaryOp.setAssignmentContextName(aNode.getAssignmentContextName());
         processNode(aContext, aNode.getOperand1(), aLevel + 1);

         // operands 2 and 3 can be empty expressions
         PRNodeInfo thisArg = aNode.getOperand2();
         thisArg.setAssignmentContextName(aNode.getAssignmentContextName());
         processNode(aContext, thisArg, 1 + aLevel);
         if (!(thisArg instanceof PRExpressionNodeInfo)) {
            PRNodeInfo expr = PRExpressionNodeInfo.getInstance(thisArg, false, null, null, 4, aContext);
            aNode.setOperand2(expr);
         }
         thisArg = aNode.getOperand3();

         thisArg.setAssignmentContextName(aNode.getAssignmentContextName());
         processNode(aContext, thisArg, aLevel + 1);
         if (!(thisArg instanceof PRExpressionNodeInfo)) {
            PRNodeInfo expr = PRExpressionNodeInfo.getInstance(thisArg, false, null, null, 4, aContext);
            aNode.setOperand3(expr);
         }

         // Operands that are not already value-like are forced to value form so the operator works
         // on values rather than on property references.
         if (!(aNode.getOperand1().getValueForm().isValueLike())) {
            aNode.getOperand1().setValueForm(TypeCodesValueForm.VFORM_VALUE);
         }
         if (!(aNode.getOperand2().getValueForm().isValueLike())) {
            aNode.getOperand2().setValueForm(TypeCodesValueForm.VFORM_VALUE);
         }
         if (!(aNode.getOperand3().getValueForm().isValueLike())) {
            aNode.getOperand3().setValueForm(TypeCodesValueForm.VFORM_VALUE);
         }

      } else {
         if (aNode.getOperand2() != null) {
            // process the parameters to the binary operator

            PRNodeInfo thisArg = aNode.getOperand1();

            thisArg.setAssignmentContextName(aNode.getAssignmentContextName());
            processNode(aContext, thisArg, aLevel + 1);
            thisArg = aNode.getOperand2();

            thisArg.setAssignmentContextName(aNode.getAssignmentContextName());
            processNode(aContext, thisArg, aLevel + 1);

            if (!(aNode.getOperand1().getValueForm().isValueLike())) {
               aNode.getOperand1().setValueForm(TypeCodesValueForm.VFORM_VALUE);
            }
            if (!(aNode.getOperand2().getValueForm().isValueLike())) {
               aNode.getOperand2().setValueForm(TypeCodesValueForm.VFORM_VALUE);
            }
         } else {
            if (aNode.getOperand1() != null) {
               // process the parameters to the unary operator

               PRNodeInfo operand1 = aNode.getOperand1();

               operand1.setAssignmentContextName(aNode.getAssignmentContextName());
               processNode(aContext, operand1, aLevel + 1);

               TypeCodesPegaImpl type = operand1.getPegaType();

               // Unary plus and minus require INTEGER, DECIMAL, DOUBLE, LONG or AMOUNT operands;
               // negation requires TRUEFALSE. Other unary operators are not type-checked here.
               if ("-".equals(opText) || "+".equals(opText)) {
                  if (type != TypeCodesPegaImpl.INTEGER && type != TypeCodesPegaImpl.DECIMAL && type != TypeCodesPegaImpl.DOUBLE && type != TypeCodesPegaImpl.LONG && type != TypeCodesPegaImpl.AMOUNT) {
                     aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: " + aNode.getText() + " not correctly formed, TYPE NUMERIC is required ");
                  }
               } else if ("!".equals(opText)) {
                  if (type != TypeCodesPegaImpl.TRUEFALSE) {
                     aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: " + aNode.getText() + " not correctly formed, TYPE BOOLEAN is required ");
                  }
               }

               if (operand1.getValueForm() == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
                  operand1.setValueForm(TypeCodesValueForm.VFORM_VALUE);
               }
            }
         }
      }

      // determine the essential characteristics of the operator and aggregate the result of the
      // actual parameters

      aNode.applyTypePromotions(aContext);

      // Division is checked after type promotion because the warning depends on the promoted
      // result type; BigDecimal, double or string results can lose precision.
      if ("/".equals(opText)) {
         TypeCodesJavaImpl javaType = aNode.getJavaType();
         if (javaType == TypeCodesJavaImpl.BIG_DECIMAL || javaType == TypeCodesJavaImpl.DOUBLE || javaType == TypeCodesJavaImpl.STRING) {
            aContext.addWarning("pyLossPrecisionDivide");
         }
      }
      return aNode;
   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRPageNodeInfo aNode, int aLevel) {
      Map<String, PRNodeInfo> keys = aNode.getKeyedParams();

      // validation errors are only reported while editing
      boolean editing = aContext.isEditing();

      String pageName = aNode.getPageName();
      if (pageName != null && aContext.isDataPageName(pageName)) {
         ClipboardPage dpDef = null;
         
         try {
            StringMap keyPage = new HashStringMap();
            keyPage.put("pxObjClass", "Rule-Declare-Pages");
            keyPage.put("pyPageName", pageName);
            // The data page definition is opened by class and page name; failure is logged at
            // debug level and only surfaced as an error while editing.
            dpDef = aContext.openRule(keyPage, false);
            if (dpDef != null) {
               aNode.setClassName(dpDef.getStringIfPresent("pyClassName"));
            }
         } catch (Exception e){
            String message = messagePrefix(aNode) + "PegaEL-InvalidExpression\terror reading declarative page '" + pageName + "' ";
            if (oLog.isDebugEnabled()){
               oLog.debug(message, e);
            }
            if (editing){
               Antlr3TranslateExpression.addErrorMessageToContext(aContext, message, e);
            }
         }
         
         if (editing) {
            validateDataPage(aContext, aNode, dpDef);
         }
         if (keys != null) {
            Map<String, PRNodeInfo> updatedKeys = new HashMap<String, PRNodeInfo>();
            for (Map.Entry<String, PRNodeInfo> entry : keys.entrySet()) {
               PRNodeInfo expr = entry.getValue();
               String key = entry.getKey();
               if (StringUtils.isBlank(key)) {
                  // A blank key is stored under this placeholder name so the entry survives in the
                  // map; the real name is taken from the page definition later.
                  key = "DP_PARAMETER_NAME_NOT_AVAILABLE_GET_IT_FROM_DEF____";
               }
               processNode(aContext, expr, aLevel + 1);

               if (!(expr instanceof PRExpressionNodeInfo)) {
                  PRNodeInfo wrapper = PRExpressionNodeInfo.getInstance(expr, false, TypeCodesJavaImpl.STRING, TypeCodesPegaImpl.TEXT, 4, aContext);
                  updatedKeys.put(key, wrapper);
               } else {
                  updatedKeys.put(key, expr);
                  // Already-wrapped parameter expressions keep their node but are promoted to
                  // TEXT, matching the STRING/TEXT types used for newly wrapped ones.
                  expr.setPromotedTypesFromPegaType(TypeCodesPegaImpl.TEXT);
               }
               }
            aNode.setKeyedParams(updatedKeys);
            }
      } else {
         if (editing) {
            aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: Parameters are only supported on declarative pages: " + pageName);
         }
         if (keys != null) {
            // Parameters on a non-data page are dropped outside editing too, so generation never
            // sees keys it cannot bind.
            aNode.setKeyedParams(null);
         }
      }
      return aNode;
   }

   private void validateDataPage(AssemblyContext aContext, PRPageNodeInfo aNode, ClipboardPage dpDef) {
      Map<String, PRNodeInfo> keys = aNode.getKeyedParams();
      String pageName = aNode.getPageName();
      if (dpDef == null) {
         if (keys != null) {
            // Could have a parameterized data page
            DeclarativePageDefinition dpDefinition = aContext.getDataPageDefinition(pageName);
            if (dpDefinition != null) {
               aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: Parameterized declarative page : " + pageName
                     + " exists, but may not be used by this rule due to ruleset version prerequisites. (found in '" + dpDefinition.getRuleset().toString() + "' ruleset)");

            } else {
               aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: Parameterized declarative page not defined: " + pageName);
            }
         }
      } else {
         Map<String, ClipboardPage> defKeys = new HashMap<String, ClipboardPage>();
         ClipboardProperty paramProp = dpDef.getIfPresent(".pyParameters");
         String allowMissingKeyNamed = null;
         if (paramProp != null) {
            Iterator<ClipboardProperty> it = paramProp.iterator();
            while (it.hasNext()) {
               ClipboardPage paramDef = it.next().getPageValue();
               String name = paramDef.getStringIfPresent("pyParametersParamName");
               if (!StringUtils.isBlank(name)) {
                  defKeys.put(name, paramDef);
                  if (allowMissingKeyNamed == null) {
                     allowMissingKeyNamed = name;
                  }
               }
            }
            // The default-key allowance applies only when the page defines exactly one named
            // parameter and the caller passed a single unnamed value (empty key); otherwise every
            // required parameter must be named.
            if (defKeys.size() != 1 || keys == null || !keys.containsKey("")) {
               allowMissingKeyNamed = null;
            }
         }
         // any keys given?
         if (keys != null) {
            // yes - too many for the page?
            if (keys.size() > 0 && defKeys.isEmpty()) {
               aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: Declare-Page does not take parameters: " + pageName);
               // let rambling go on
            }
            // An empty key means a value was given without a name; this is reported unless the
            // page's single parameter accepts it, so other positional use is still flagged while
            // editing.
            if (keys.containsKey("") && allowMissingKeyNamed == null) {
               aContext.addError(messagePrefix(aNode)
                     + "PegaEL-InvalidExpression\terror: both the name and value must be provided for parameters to the data page : " + pageName);
            }
            // Unknown key in declare page?
            if (!defKeys.isEmpty()) {
               for (String provided : keys.keySet()) {
                  // Empty keys were already handled above, so they are skipped here to avoid a
                  // second, misleading "does not take parameter" error.
                  if (!provided.isEmpty()) {
                     if (!defKeys.containsKey(provided)) {
                        aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: Declare-Page '" + pageName + "' does not take parameter '" + provided + "'");
                        //let rambling go on
                     }
                  }
               }
            }
         }
         // now the opposite - enough keys?
         if (keys != null && !keys.isEmpty()) {
            for (Map.Entry<String, ClipboardPage> paramDef : defKeys.entrySet()) {
               ClipboardProperty reqProp = paramDef.getValue().getIfPresent("pyParametersParamReq");
               boolean required = (reqProp != null && reqProp.toBoolean());
               String key = paramDef.getKey();
               // A required parameter is not reported missing when it is the page's sole parameter
               // and was supplied positionally under the empty key.
               if (required && !keys.containsKey(key) && !key.equals(allowMissingKeyNamed)) {
                  aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: Declare-Page '" + pageName + "' needs mandatory parameter '" + key + "'");
               }
            }
         }
      }
   }

   @Override
   @SuppressWarnings("java:S134")
   public PRNodeInfo processNode(AssemblyContext aContext, PRReferenceNodeInfo aNode, int aLevel) {
      String referenceString = aNode.getText();

      boolean isParam = false;
      List<PRNodeInfo> infoList = aNode.getElementInfo();
      List<String> refList = aNode.getReferenceList();
      int infoListSize = infoList.size();

      // prescan to boost param page
      // and the step page
      PRReferenceNodeInfo prefixNode = (PRReferenceNodeInfo) infoList.get(0);
      String prefixText = prefixNode.getText();

        
      // The current repeat type is captured now because generation needs it and it is easier to
      // get here than later.
      if ("<current>".equals(prefixText)) {
         // need to remember the repeat type of current as we need it when generating
         // we could do this harder when generating but its easier here
         prefixNode.setRepeatTypeForCurrent(aContext.getCurrentRepeatType());
      } else if ("param".equalsIgnoreCase(prefixText)) {
         isParam = true;
         // A param reference needs exactly two elements, such as param.Name; one element lacks the
         // name and more than two are rejected.
         if (infoListSize == 1) {
            aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: invalid parameter reference, need parameter name " + referenceString);
         } else if (infoListSize > 2) {
            aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: invalid parameter reference " + referenceString);
         }
      }

      if (aNode.getParameterizedPage() != null) {
         processNode(aContext, aNode.getParameterizedPage(), aLevel);
      } else if (prefixText != null && PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(prefixText)) {
         PRPageNodeInfo pinfo = PRPageNodeInfo.getInstance(prefixText, null);
         processNode(aContext, pinfo, aLevel);
         aNode.setParameterizedPage(pinfo);
      }

      if (infoListSize > 1) {
         final int CAPACITY = 256;
         StringBuilder buf = new StringBuilder(CAPACITY);
         for (int idx = 0; idx < infoListSize; idx++) {
            if (idx > 0) {
               buf.append(".");
            }
            PRNodeInfo info = infoList.get(idx);

            if (info instanceof PRSuffixNodeInfo) {
               PRSuffixNodeInfo suffix = (PRSuffixNodeInfo) info;
               // A non-null result means the suffix was rewritten, so the reference list takes its
               // new text, for example .Items(1) in place of the source subscript.
               if (processNode(aContext, suffix, aLevel + 1) != null) {
                  refList.set(idx, suffix.getText());
               }
               buf.append(suffix.getText());

               // Selector type 4 with <current> is validated against the reference path built so
               // far.
               if (suffix.getSelectorType() == 4 && "<current>".equals(suffix.getSelectorText())) {
                  Antlr3Semantics.validateSuffixCurrent(aContext, buf.toString(), suffix);
               }

               // Parameter references may not carry subscripts; selector type 0 means none.
               if (isParam && suffix.getSelectorType() != 0) {
                  aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: invalid parameter reference, may not have subscript " + referenceString);
               }
                  } else {
               buf.append(info.getText());
            }
         }
      }

      // Find and validate the reference semantics for this reference node.
      // this is a single monster routine.
      PRReferenceNodeInfo refNodeInfo = PRNodeUtil.getReferenceInfo(aNode.getReferenceList(), aContext, infoList, aNode);
      // An unresolved reference is typed UNKNOWN so later steps keep going while the error is
      // recorded.
      if (refNodeInfo == null) {
         aNode.setPegaType(TypeCodesPegaImpl.UNKNOWN);
         aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\terror: invalid reference " + referenceString);
         oLog.debug("Invalid reference");
      }

      // Declarative and auto-populate flags are set only for non-collection, non-param references
      // with a property name; "<current>.pyCaption" gives an empty name and is skipped.
      if (aNode.getPegaType() != TypeCodesPegaImpl.CLIPBOARD_PROPERTY_COLLECTION) {
         // NB When the name is "<current>.pyCaption" we get an empty name back. 
         String propName = aNode.getPropertyName();
         if (!isParam && propName.length() > 0) {

            DeclarativePropertyChecker declarativePropChecker = aContext.getDeclarativePropertyChecker();
            boolean potentialReferenceProperty = aContext.isAnyPropertyReference(propName);

            // A property counts as ignored by declaratives only if no declarative uses it and it
            // may not be a reference property.
            aNode.setPropertyIsIgnoredByDeclaratives(
                    (!declarativePropChecker.isPropertyUsedByDeclaratives(aContext.getThread(), propName)) && !potentialReferenceProperty);
            // now get additional info
            aNode.setIsDeclarativeTarget(declarativePropChecker.isPropertyDeclarativeTarget(aContext.getThread(), propName));
            aNode.setIsDeclarativeSource(declarativePropChecker.isPropertyDeclarativeSource(aContext.getThread(), propName));
            //Set SetMode and GetMode to false by default
            aNode.setPropertyIsIgnoredByDeclarativesOnGet(false);
            aNode.setPropertyIsIgnoredByDeclarativesOnSet(false);

            aNode.setPropertyIsIgnoredByAutoPopulate(!aContext.isAnyPropertyAssoc(propName));
         }
      }



      // If the value form is param.<something> mark the first node as a page param reference step
      // this helps in spots like isReferencedPropertyTarget where we are P* but its actually a param page
      // step
      if (aNode.getPageParam()) {
         if (infoList != null && infoList.size() > 0) {
            PRReferenceNodeInfo info = (PRReferenceNodeInfo) infoList.get(0);
            info.setPageParam(true);
         }
      }
      ((PRReferenceNodeInfo) infoList.get(0)).setHasDeclarativeTarget(aNode.getHasDeclarativeTarget());

      // only checked for IL assignment targets
      if (aContext.getFUAInstance().getIsILAssignmentTarget()) {
         checkTargetForDeclarativeExpressions(aContext, aNode);
      }

      return aNode;
   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRSuffixNodeInfo aNode, int aLevel) {
      int suffixType = aNode.getSelectorType();
      PRNodeInfo exprNode = aNode.getSelectorExpression();
      PRNodeInfo returnNode = null;

      switch (suffixType) {
         // Selector type 5 is the insert position and must be an INTEGER expression used as a
         // value.
         case 5: {
            // The Insert case must be a Integer
            processNode(aContext, exprNode, aLevel + 1);
            if (exprNode.getPegaType() != TypeCodesPegaImpl.INTEGER) {
               aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\tError: invalid expression inside the selector\t" + aNode.getSuffixName() + exprNode.getText() + "\tUsage:<insert> X (Where X is a integer Expression");
            }
            exprNode.setValueForm(TypeCodesValueForm.VFORM_VALUE);
            break;
         }
         case 6: {
            processNode(aContext, exprNode, aLevel + 1);
            TypeCodesPegaImpl aExpPegaType = exprNode.getPegaType();

            TypeCodesJavaImpl promotedJavaType = exprNode.getJavaType();

            StringBuilder refListString = StringBuilderFactory.acquire(128);
            refListString.append(aNode.getSuffixName());
            // The suffix text holds a placeholder subscript so reference lookup can type the
            // element: integers and param.pyForEachCount become (1), strings a group subscript
            // marker, and other numbers (1) with an int promotion.
            if (aExpPegaType == TypeCodesPegaImpl.INTEGER || "param.pyForEachCount".equalsIgnoreCase(exprNode.getText())) {
               refListString.append("(1)");
            } else if (aExpPegaType.isStringLike()) {
               // a placeholder group subscript stands in for the runtime value
               refListString.append('(').append("pzPRNodeUtil_IsGroupSubscript").append(')');
            } else if (aExpPegaType.isNumberLike()) {
               refListString.append("(1)");
               promotedJavaType = TypeCodesJavaImpl.INT;
            } else {
               aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\tError: invalid expression inside the selector\t" + aNode.getText());
            }
            PRNodeInfo newExprNode = PRExpressionNodeInfo.getInstance(exprNode, false, null, null, 4, aContext);

            // copy the expression to the selector expression // now get the property reference from
            // the selector expression
            aNode.setSelector(suffixType, aNode.getSelectorText(), newExprNode);
            exprNode = newExprNode;

            // only the java Type is promoted
            exprNode.setPromotedJavaType(promotedJavaType);

            aNode.setText(StringBuilderFactory.exchangeForString(refListString));

            returnNode = aNode;
            break;
         }
         
         default:
            break;
      }
      // Only selector type 6 returns the node, which tells the caller its text changed; other
      // selector types return null.
      return returnNode;
   }

   // The main job of the visitor is to bind the tree together so that the
   // target of the assignment is visited first and then the source
   // means that any additional context information can be passed during processing
   // of the subsequent nodes
   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRAssignmentNodeInfo aNode, int aLevel) {
      PRNodeInfo lhs = aNode.getTargetReference();
      lhs.setAssignmentContextName(aNode.getAssignmentContextName());
      PRNodeInfo rhs = aNode.getSourceExpression();
      rhs.setAssignmentContextName(aNode.getAssignmentContextName());

      String lhsScope = aNode.getTargetContextName();
      String rhsScope = aNode.getSourceContextName();

      MultiStepContextAssembler scopedFUA = aContext.getScopedFUA();
      boolean isLHSScoped = lhsScope != null && scopedFUA != null;
      boolean isRHSScoped = rhsScope != null && scopedFUA != null;

      TypeCodesValueForm lhsValueForm = null;
      // we have a context such as 'To' use it

      if (isLHSScoped) {
         // The scope is popped in finally only if the push succeeded, so the step page stack stays
         // balanced even when processing throws.
         isLHSScoped = scopedFUA.pushScopeAsStep(lhsScope, true);
      }

      try {
         // if we are a left hand side mark it as an assignment target
         if (lhs instanceof PRReferenceNodeInfo) {
            ((PRReferenceNodeInfo) lhs).setAssignmentTarget(true);
            ((PRReferenceNodeInfo) lhs).setIsTopMostExpression(true);
            ((PRReferenceNodeInfo) lhs).setUsingParserBasedAssignment(true);
         }

         // Linked references are off while the target is processed and on for the source.
         aContext.setIsSupportingLinkedReference(false);

         processNode(aContext, lhs, aLevel + 1); // tree clean up ensures right Type Codes are generated ...
         lhsValueForm = lhs.getValueForm();
         // A constant or a plain value cannot be assigned to.
         if (lhsValueForm == TypeCodesValueForm.VFORM_CONSTANT || lhsValueForm == TypeCodesValueForm.VFORM_VALUE) {
            aContext.addError(messagePrefix(aNode) + "PegaEL-InvalidExpression\tThe Left hand side of a Property-Set cannot be a constant value");
            }


         if (aContext.isEditing() || aContext.isInliningProbited()) {
            if (lhs instanceof PRReferenceNodeInfo) {
               checkTargetForDeclarativeExpressions(aContext, (PRReferenceNodeInfo) lhs);
         }
         }

         if (aContext.isDeclarativeInvoked()) {
            // Declarative Processing
            List refs = aContext.getDeclarativeReferences();
            if (refs != null) {
               FUAInstance aFua = aContext.getFUAInstance();
               // there is a list of properties that may or may not be used in the rule
               List willChangeList = aFua.getWillChangeDeclarativeReferences();
               if (willChangeList == null) {
                  willChangeList = new ArrayList();
                  aFua.setWillChangeDeclarativeReferences(willChangeList);
         }
               willChangeList.addAll(refs);
               aContext.clearDeclarativeReferences();
         }
         }

         // make sure it is an expression node now

         if (!(lhs instanceof PRExpressionNodeInfo)) {
            // add the default operator using the same information as the lhs - the lhs is the expected value
            // mark the node as a value form and do type promotion this will be cleaned up in the aFUA when generating
            PRNodeInfo conversion = PRExpressionNodeInfo.getInstance(lhs, true, null, null, 4, aContext);
            aNode.setTargetReference(conversion);
            lhs = conversion; // so we can access is from here on
         }
      } finally {
         if (isLHSScoped) {
            scopedFUA.popStepPage();
         }
      }

      boolean optimizeAssignment = false;

      if (rhs instanceof PRConstantNodeInfo) {
         String cvalue = rhs.getText();
         // We are special casing a ="" assignment construct
         if ((cvalue == null || cvalue.length() == 0 || "\"\"".equals(cvalue))) {
            if (lhsValueForm != TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE || lhs.getJavaType() == TypeCodesJavaImpl.STRING) {
               optimizeAssignment = true;
               // so completely replace the type information of the lhs onto the rhs

               lhs.setJavaType(TypeCodesJavaImpl.STRING);
               lhs.setPegaType(TypeCodesPegaImpl.TEXT);
               lhs.setPromotedJavaType(TypeCodesJavaImpl.STRING);
               lhs.setPromotedPegaType(TypeCodesPegaImpl.TEXT);

               rhs.setJavaType(TypeCodesJavaImpl.STRING);
               rhs.setPegaType(TypeCodesPegaImpl.TEXT);
               rhs.setPromotedJavaType(TypeCodesJavaImpl.STRING);
               rhs.setPromotedPegaType(TypeCodesPegaImpl.TEXT);
            }
         }
      }

      // now process the source

      if (!optimizeAssignment) { // so we process the source
         // if we are a right hand side mark it as an assignment source

         if (isRHSScoped) {
            isRHSScoped = scopedFUA.pushScopeAsStep(rhsScope, true);
         }

         try {
            if (rhs instanceof PRReferenceNodeInfo) {
               ((PRReferenceNodeInfo) rhs).setAssignmentTarget(false);
               ((PRReferenceNodeInfo) rhs).setAssignmentSource(true);
            }

            aContext.setIsSupportingLinkedReference(true);

            processNode(aContext, rhs, aLevel + 1);

            // wrap the source in an expression using the promoted types and value form of the target

            if (!(rhs instanceof PRExpressionNodeInfo)) {
               // The source wrapper takes the target's promoted types and value form, so the
               // conversion is to the target type.
               PRNodeInfo conversion = PRExpressionNodeInfo.getInstance(rhs, true, lhs.getPromotedJavaType(), lhs.getPromotedPegaType(), lhsValueForm.getCodeGeneratorTypeCode(), aContext);
               aNode.setSourceExpression(conversion);
               rhs = conversion;
            }

            if (rhs.getValueForm() == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
               rhs.setValueForm(TypeCodesValueForm.VFORM_VALUE);
            }
            if (aContext.isDeclarativeInvoked()) {
               // Declarative Processing
               List refs = aContext.getDeclarativeReferences();
               if (refs != null) {
                  FUAInstance aFua = aContext.getFUAInstance();
                  // there is a list of properties that may or may not be used in the rule
                  List whenChangeList = aFua.getWhenChangeDeclarativeReferences();
                  if (whenChangeList == null) {
                     whenChangeList = new ArrayList();
                     aFua.setWhenChangeDeclarativeReferences(whenChangeList);
                  }
                  whenChangeList.addAll(refs);
                  aContext.clearDeclarativeReferences();
               }
            }

            // One last check  
            String errorType = null;
            char lhsMode = lhs.getMode();
            char rhsMode = rhs.getMode();
            // Group or list modes must match on both sides; a page-group or list source into a
            // scalar target is also flagged, but only as a warning.
            if (lhsMode == 'L'
                  || lhsMode == 'G'
                  || lhsMode == 'l'
                  || lhsMode == 'g') { // group and list
               errorType = lhsMode == rhsMode ? null : "PegaEL-PageModeConflict\tCannot set a " + getModeName(rhsMode) + " to a " + getModeName(lhsMode) + " property (group/list to page/string may be due to Pages and Classes entries containing undefined names)";
            } else if (rhsMode == 'L'
                  || rhsMode == 'G'
                  || rhsMode == 'l'
                  || rhsMode == 'g') { // group and list
               errorType = "PegaEL-PageModeConflict\tCannot set a " + getModeName(rhsMode) + " to a " + getModeName(lhsMode) + " property (group/list to page/string may be due to Pages and Classes entries containing undefined names)";
            }
            
            if (errorType != null) {
               aContext.addWarning(messagePrefix(aNode) + errorType);
               }
         } finally {
            if (isRHSScoped) {
               scopedFUA.popStepPage();
         }
      }
      }

      return aNode;
   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRBlockNodeInfo aNode, int aLevel) {
      // get the scope names from the block context
      // we already have the target and source page names

      String lhsScope = aNode.getTargetContextName();
      String rhsScope = aNode.getSourceContextName();

      MultiStepContextAssembler scopedFUA = aContext.getScopedFUA();
      // A scope counts only if the FUA instance knows that context; only then is it copied onto
      // assignment statements in the block.
      boolean isLHSScoped = lhsScope != null && scopedFUA != null && aContext.getFUAInstance().getScopedContext(lhsScope) != null;
      boolean isRHSScoped = rhsScope != null && scopedFUA != null && aContext.getFUAInstance().getScopedContext(rhsScope) != null;

      aNode.setHasSourceScope(isRHSScoped);
      aNode.setHasTargetScope(isLHSScoped);

      List<PRNodeInfo> bodyStatements = aNode.getBlockBody();
      if (bodyStatements != null && bodyStatements.size() > 0) {
         for (PRNodeInfo stmt : bodyStatements) {
            // add the context steps to the statements (which are block references)
            if (stmt instanceof PRAssignmentNodeInfo) {
               // copy the definitions from the block to the statement
               PRAssignmentNodeInfo astmt = (PRAssignmentNodeInfo) stmt;
               if (isRHSScoped) {
                  astmt.setSourceContextName(aNode.getSourceContextName());
               }
               if (isLHSScoped) {
                  astmt.setTargetContextName(aNode.getTargetContextName());
               }
            }
            processNode(aContext, stmt, aLevel + 1);
         }
      }

      return aNode;
   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRErrorNodeInfo aNode, int aLevel) {
      // nothing
      return aNode;
   }

   @Override
   public PRNodeInfo processNode(AssemblyContext aContext, PRKeywordNodeInfo aNode, int aLevel) {
      // nothing
      return aNode;
   }

   /**
    * A small helper method that checks, while editing, whether the target reference is already the target of a
    * declarative expression; returns true if a conflicting rule was found.
    */
   private final boolean checkTargetForDeclarativeExpressions(AssemblyContext aContext, PRReferenceNodeInfo aNode) {
      // But we dont need to check for declarative expressions getting generated in case we are not editing
       
      if (aContext.isEditing()) {
         FUAInstance aFua = aContext.getFUAInstance();
         String aLeftHandSideString = aNode.getText();
         String pxObjClass = aContext.getFUAInstance().getDefinition().getClassName();
         // With no definition class nothing can be checked, and the result is false.
         if (pxObjClass == null) {
            return false;
         }
         boolean bNotModel = true;
         // For Rule-Obj-Model a duplicate target is only a warning, not an error.
         if (pxObjClass.equals("Rule-Obj-Model")) {// If pxObjClass is MODEL don't generate Errors
            bNotModel = false;
         }

         ImmutablePropertyInfo propInfo = aNode.getPropertyInfo();
         if (propInfo != null) {
            String sClassContext = aFua.getStepPage().getClassName();
            String sEvaluateExpression = aLeftHandSideString;

            // For a target such as Page.Prop the class context comes from the named page, or
            // @baseclass if unknown, and the text passed on becomes .Prop; Primary keeps the step
            // page class.
            if (sEvaluateExpression.charAt(0) != '.') {
               int nFirstPeriodLoc = sEvaluateExpression.indexOf('.');
               String sPageName = sEvaluateExpression.substring(0, nFirstPeriodLoc);
               if (!sPageName.equalsIgnoreCase("Primary")) {
                  sClassContext = aFua.getClassForKnownPage(sPageName);
                  if (sClassContext == null) {
                     // we really needed a primary at runtime!
                     sClassContext = "@baseclass";
                  }
               }
               sEvaluateExpression = sEvaluateExpression.substring(nFirstPeriodLoc);
            }

            ClassInfo ciPropertyClass = aNode.getClassInfo();

            if (ciPropertyClass != null) {
               InfEngUtilsAPI ieUtils = (InfEngUtilsAPI) aFua.getThread().getInfEngUtils();
               String sConflictingRuleKey = ieUtils.checkTarget(ciPropertyClass.getClassName(), sClassContext, sEvaluateExpression);
               if (sConflictingRuleKey != null) {
                  if (bNotModel) {
                     aContext.addError(messagePrefix(aNode) + "ATNParser-DuplicateTarget\t" + sConflictingRuleKey);
                  } else {
                     aContext.addWarning("ATNParser-DuplicateTarget\t" + sConflictingRuleKey);
                  }
                  return true;
         }
      }
         }
      }
      return false;
   }

   /**
    * Helper routine that delegates to {@link PRNodeUtil#messagePrefix(PRNodeInfo)}.
    */
   public String messagePrefix(PRNodeInfo aNode) {
      return PRNodeUtil.messagePrefix(aNode);
   }

   /**
    * Return persistent mode name
    *
    * @param aMode property mode
    *
    * @return persistent mode name
    */
   public static final String getModeName(char aMode) {
      switch (aMode) {
         case 'G':
            return "Page Group";
         case 'L':
            return "Page List";
         case 'S':
            return "Page";
         case 'J':
            return "Java Object";
         case 'r':
            return "Java Property";
         case 'O':
            return "Java Object Group";
         case 'o':
            return "Java Object List";
         case 'y':
            return "Java Property List";
         case 'u':
            return "List of Unknowns";
         case 'U':
            return "Group of Unknowns";
         case 'g':
            return "String Group";
         case 'l':
            return "String List";
         case 's':
            return "String";
         default:
            return "Unknown";
      }
   }
}
