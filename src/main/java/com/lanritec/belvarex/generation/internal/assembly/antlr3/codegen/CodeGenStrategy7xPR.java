/*
 * Turns parsed property-reference nodes into Java source text, extending CodeGenStrategy6x.
 * processNode for a reference node classifies it by its first element (the prefix): <current>,
 * Local, Param, a keyword page, a locate page, a page parameter or a named page. It then appends
 * either short direct text or a full accessor call. Accessor calls come in two forms:
 * emitPrefixText builds a chained call whose property name sits in a string literal, and
 * emitPrefixTextPR builds a ViaPropRef call taking a name key, a String[] of parsed parts and a
 * base page. Topmost assignment targets also get a setViaPropRef statement from
 * emitPrefixTextPRForPropSet, which is stored in the context. Class-load lookup tables supply
 * method names and argument templates. Nodes are mutated during generation: page variable names
 * are cached on them, so a second visit reuses the first expansion.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen;

import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.Constants;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Code generation strategy that emits property-reference based
 * ("ViaPropRef") clipboard access calls.
 */
public class CodeGenStrategy7xPR extends CodeGenStrategy6x
{
   private static final String VERSION = ModuleVersion.register(
         "$Id: CodeGenStrategy7xPR.java 161335 2015-11-03 10:29:30Z builduser $");
   /**
    * Logger for the level-indented debug trace and for the error raised when a collection node
    * already holds a page variable name.
    */
   private static final LogHelper oLog = new LogHelper(CodeGenStrategy7xPR.class);

   /**
    * Maps a page keyword (the lower-case value from oPrefixPageKeywordMap) to the Java expression
    * used as the base page of an emitted ViaPropRef call; every keyword resolves to the step page
    * except "primary".
    */
   private static final Map<String, String> oPrefixForKeywordPageMapPR = new HashMap<String, String>();
   /**
    * Maps the same keywords to a quoted Java string literal. It fills the first slot of the parsed
    * String[] and, unquoted, leads the readable reference key; "top" and "parent" give a named
    * lead segment while the base page is still myStepPage.
    */
   public static final Map<String, String> oPrefixNameForKeywordPageMapPR = new HashMap<String, String>();

   /**
    * Maps an expected Java type name to the getter method name for ViaPropRef calls. Its entries
    * match the declarative variant below; the declarative difference lives only in the argument
    * templates.
    */
   private static final Map<String, String> oPrefixMethodSelectionMapPR = new HashMap<String, String>();
   private static final Map<String, String> oPrefixMethodSelectionWithDeclarativesMapPR = new HashMap<String, String>();
   /**
    * Type names for which if-present lookup may be requested; only String, ClipboardProperty and
    * the default key hold "t", so other types always emit false for that argument.
    */
   private static final Map<String, String> oPrefixIfPresentSelectionMapPR = new HashMap<String, String>();

   /**
    * String.format templates that close a getter call. The three %s slots take the base page, the
    * autochain flag and the if-present flag, in that order. Scalar types add a final false
    * argument; ClipboardProperty and ClipboardPage stop after three arguments; Object also chains
    * getObjectValue() onto the result.
    */
   private static final Map<String, String> oPrefixPropertySelectionMapPR = new HashMap<String, String>();
   private static final Map<String, String> oPrefixPropertySelectionIfPresentMapPR = new HashMap<String, String>();
   /**
    * Same templates as the non-declarative map, but the last argument is true; chosen when the
    * rule is declarative or declaratively invoked.
    */
   private static final Map<String, String> oPrefixPropertySelectionWithDeclarativesMapPR = new HashMap<String, String>();
   private static final Map<String, String> oPrefixPropertySelectionIfPresentWithDeclarativesMapPR = new HashMap<String, String>();

   /**
    * Maps a repeat type to the Java expression giving the current subscript for <current> in the
    * parsed-array form. propertygroup reads the pzForEachSubscript parameter because a group
    * subscript is a name, while the counted forms use forEachCounter.
    */
   private static final Map<String, String> oSuffixForCurrentMapPR = new HashMap<String, String>();

   /**
    * Filled once at class initialisation; all lookups below read these tables.
    */
   static
   {

      oPrefixForKeywordPageMapPR.put("primary", "tools.getPrimaryPage()");
      oPrefixForKeywordPageMapPR.put("mysteppage", "myStepPage");
      oPrefixForKeywordPageMapPR.put("steppage", "myStepPage");
      oPrefixForKeywordPageMapPR.put("top", "myStepPage");
      oPrefixForKeywordPageMapPR.put("parent", "myStepPage");
      oPrefixForKeywordPageMapPR.put("!!default!!", "");

      oPrefixNameForKeywordPageMapPR.put("primary", "\"\"");
      oPrefixNameForKeywordPageMapPR.put("mysteppage", "\"\"");
      oPrefixNameForKeywordPageMapPR.put("steppage", "\"\"");
      oPrefixNameForKeywordPageMapPR.put("top", "\"Top\"");
      oPrefixNameForKeywordPageMapPR.put("parent", "\"Parent\"");
      oPrefixNameForKeywordPageMapPR.put("!!default!!", "");

      oPrefixMethodSelectionMapPR.put("boolean", "pega.getBooleanValueViaPropRef");
      oPrefixMethodSelectionMapPR.put("double", "pega.getDoubleValueViaPropRef");
      oPrefixMethodSelectionMapPR.put("int", "pega.getIntegerValueViaPropRef");
      oPrefixMethodSelectionMapPR.put("String", "pega.getStringValueViaPropRef");
      oPrefixMethodSelectionMapPR.put("BigDecimal", "pega.getBigDecimalViaPropRef");
      oPrefixMethodSelectionMapPR.put("ClipboardProperty", "pega.getViaPropRef");
      oPrefixMethodSelectionMapPR.put("ClipboardPage", "pega.getViaPropRef");
      oPrefixMethodSelectionMapPR.put("Date", "pega.getDateValueViaPropRef");
      oPrefixMethodSelectionMapPR.put("Object", "pega.getViaPropRef");
      oPrefixMethodSelectionMapPR.put("!!default!!", "pega.getStringValueViaPropRef");

      oPrefixMethodSelectionWithDeclarativesMapPR.put("boolean", "pega.getBooleanValueViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("double", "pega.getDoubleValueViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("int", "pega.getIntegerValueViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("String", "pega.getStringValueViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("BigDecimal", "pega.getBigDecimalViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("ClipboardProperty", "pega.getViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("ClipboardPage", "pega.getViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("Date", "pega.getDateValueViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("Object", "pega.getViaPropRef");
      oPrefixMethodSelectionWithDeclarativesMapPR.put("!!default!!", "pega.getStringValueViaPropRef");

      oPrefixIfPresentSelectionMapPR.put("String", "t");
      oPrefixIfPresentSelectionMapPR.put("ClipboardProperty", "t");
      oPrefixIfPresentSelectionMapPR.put("!!default!!", "t");


      oPrefixPropertySelectionMapPR.put("boolean", "%s, %s, %s, false)");
      oPrefixPropertySelectionMapPR.put("double", "%s, %s, %s, false)");
      oPrefixPropertySelectionMapPR.put("int", "%s, %s, %s, false)");
      oPrefixPropertySelectionMapPR.put("String", "%s, %s, %s, false)");
      oPrefixPropertySelectionMapPR.put("BigDecimal", "%s, %s, %s, false)");
      oPrefixPropertySelectionMapPR.put("ClipboardProperty", "%s, %s, %s)");
      oPrefixPropertySelectionMapPR.put("ClipboardPage", "%s, %s, %s)");
      oPrefixPropertySelectionMapPR.put("Date", "%s, %s, %s, false)");
      // The Object result is unwrapped from the returned property with getObjectValue(), so the
      // generated expression yields a plain object.
      oPrefixPropertySelectionMapPR.put("Object", "%s, %s, %s).getObjectValue()");
      oPrefixPropertySelectionMapPR.put("!!default!!", "%s, %s, %s, false)");

      oPrefixPropertySelectionWithDeclarativesMapPR.put("boolean", "%s, %s, %s, true)");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("double", "%s, %s, %s, true)");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("int", "%s, %s, %s, true)");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("String", "%s, %s, %s, true)");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("BigDecimal", "%s, %s, %s, true)");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("ClipboardProperty", "%s, %s, %s)");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("ClipboardPage", "%s, %s, %s)");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("Date", "%s, %s, %s, true)");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("Object", "%s, %s, %s).getObjectValue()");
      oPrefixPropertySelectionWithDeclarativesMapPR.put("!!default!!", "%s, %s, %s, true)");

      oSuffixForCurrentMapPR.put(
            "embedded",
            "String.valueOf(forEachCounter)");
      oSuffixForCurrentMapPR.put(
            "page",
            "String.valueOf(forEachCounter)");
      oSuffixForCurrentMapPR.put(
            "propertylist",
            "String.valueOf(forEachCounter)");
      // A group iteration has a named subscript rather than a number, so it is read from the
      // parameter instead of formatting the loop counter.
      oSuffixForCurrentMapPR.put(
            "propertygroup",
            "tools.getParamValue(\"pzForEachSubscript\")");
      oSuffixForCurrentMapPR.put(
            "repeat",
            "String.valueOf(forEachCounter)");
   }

   /**
    * Hidden constructor to avoid instantiation.
    */
   private CodeGenStrategy7xPR()
   {
   }

   /**
    * Main use Constructor.
    *
    * @param aContext Supplies the compilation context for reference during
    * generation.
    */

   public CodeGenStrategy7xPR(AssemblyContext aContext)
   {
      // The context is kept by the superclass and read here as mContext for page descriptors, rule
      // kind and expectation flags.
      super(aContext);
   }


   /**
    * Appends the Java expression or statement for one reference node at nesting depth aLevel (1 is
    * top level). Collection-typed nodes become a propertyReferenceFilter call. Otherwise the first
    * element decides the path, and each special prefix returns early. Only ordinary page
    * references reach the final choice between emitPrefixTextPR and emitPrefixText.
    */
   @Override
   protected void processNode(
         CodeBufferManager aCode,
         PRReferenceNodeInfo aNode,
         int aLevel)
   {
      // Debug trace, indented by aLevel so nested references show as a tree.
      if (mDebug)
      {
         StringBuilder returnValue = new StringBuilder();
         Constants.tabs(returnValue, aLevel);
         returnValue.append("PRReferenceNodeInfo - ").append(aNode.getText());
         oLog.debug(returnValue.toString());

      }

      // Collections produce a propertyReferenceFilter call with the base page and a mode. Example:
      // text "MyPage.List" whose parameterized page is held in variable pg gives a reference
      // argument of pg.getName()+".List" and base pg; without a parameterized page the whole text
      // is quoted and the base is myStepPage.
      if (aNode.getPegaType() ==
            TypeCodesPegaImpl.CLIPBOARD_PROPERTY_COLLECTION)
      {
         String pageName = null;
         if (aNode.getParameterizedPage() != null)
         {
            // The if-present flag is pushed down before the page node is processed, and that
            // processing writes into the same buffer, ahead of the filter call.
            aNode.getParameterizedPage().setIfPresent(aNode.isUseIfPresent());
            processNode(aCode, aNode.getParameterizedPage(), aLevel);
            // Only a node without a cached variable gets a name. Otherwise the existing name is
            // kept, an error with a stack trace is logged, and pageName stays null, so the text is
            // emitted quoted against myStepPage.
            if (aNode.getPageVarName() == null) {
               pageName = aNode.getParameterizedPage().getPageName();
               String s = aNode.getParameterizedPage().getPageVarName();
               if (s == null){
                  // When the page node produced no variable, a lookup-by-name expression takes its
                  // place as the base page.
                  s = "pega.findPageWithException(\""+pageName+"\", null)";
               }
               aNode.setPageVarName(s);
            } else {
               oLog.error("overwriting page var name", new Throwable());
            }
         }
         String refString = aNode.getText();
         String topPageName = "myStepPage";

         if (pageName != null){
            // replaceFirst treats pageName as a regular expression, and only the first match is
            // swapped for the page's runtime name.
            refString = refString.replaceFirst(pageName,
               aNode.getPageVarName() + ".getName()+\"");
            refString=refString + "\"";
            topPageName = aNode.getPageVarName();
         }
         else{
            refString="\"" + refString + "\"";
         }
         aCode.append("pega.propertyReferenceFilter(")
               .append(refString);

         // Mode 'S' selects MODE_PAGE; every other mode selects MODE_STRING.
         if (aNode.getMode() == 'S')
            aCode.append(", "+ topPageName +", PropertyInfo.MODE_PAGE)");
         else
            aCode.append(", "+ topPageName +", PropertyInfo.MODE_STRING)");

         return;
      }

      // Computed once and reused by the prefix-only keyword path and by both emitters.
      boolean skipDeclaratives = aNode.referenceIsPropertyThatCanIgnoreDeclarativesOnGet();

      List elements = aNode.getElementInfo();
      // A reference with no parsed elements emits nothing.
      if (elements == null)
         return;

      // get the expected JAVA or PEGA type at this location
      TypeCodesJavaImpl expectedJavaType = aNode.getPromotedJavaType();

      // Element 0 is always the prefix; later elements are cast to PRSuffixNodeInfo, so callers
      // must supply lists in that shape.
      PRReferenceNodeInfo prefixNode = (PRReferenceNodeInfo) elements.get(0);
      String prefixString = prefixNode.getText();
      // <current> emits an expression for the current iteration value or declarative property. If
      // it is neither inside a repeat nor in a declarative rule, currentEval stays empty and
      // nothing is appended.
      if ("<current>".equals(prefixString))
      {
         // Only at the top level, with String expected and a node that is actually a page, is the
         // page type used instead of String for the lookup.
         if ((aLevel == 1) && (expectedJavaType == TypeCodesJavaImpl.STRING))
         {
            // if top-level and the type expected at this level is String
            // and it is a ClipboardPage, pass it the ClipboardPage implementation
            if (aNode.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE)
               expectedJavaType = aNode.getJavaType();
         }
         String expectedJavaTypeName = ((expectedJavaType == null) ? "" :
            expectedJavaType.getName());
         String aRepeatType = prefixNode.getRepeatTypeForCurrent();
         String currentEval = "";
         if (aRepeatType != null)
         {
            // Property list and group repeats use the property-repeat table keyed by type name;
            // page, embedded and other counted repeats use the counted table.
            if ("propertylist".equals(aRepeatType) ||
                  "propertygroup".equals(aRepeatType))
               currentEval = lookupMap(oPrefixForCurrentPropertyRepeatMap,
                     expectedJavaTypeName);
            else
               currentEval = lookupMap(oPrefixForCurrentCountedRepeatMap,
                     expectedJavaTypeName);
         }
         else if (mContext.isDeclarativeRule())
         {
            // handle the <current> clipboard property for Declarative Rules.
            // if no java type, just return the currentProperty (PropertyInfo instance)
            if (expectedJavaType == null)
               currentEval = "currentProperty";
            else if (prefixNode.getHasDeclarativeTarget())
               currentEval = lookupMap(oPrefixForCurrentDeclarativeTargetMap,
                     expectedJavaTypeName);
            else
               currentEval = "currentProperty" + ".getStringValue()";
         }

         // A bare currentProperty that is the whole assignment target becomes a setValue statement
         // around the <$value$> placeholder; every other case emits currentEval as an expression.
         if (aNode.isTopMostExpression() && aNode.isAssignmentTarget()
               && "currentProperty".equals(currentEval))
            aCode.append(currentEval).append(".setValue(<$value$>);");
         else
            aCode.append(currentEval);
         return;
      }
      else if ("local".equalsIgnoreCase(prefixString))
      {
         // A parser-based assignment to Local goes to handleLocalAssignment. Otherwise the suffix
         // name is emitted as a plain Java identifier, so "Local.x" becomes x; at least two
         // elements are required here.
         if (aNode.isAssignmentTarget() && aNode.isUsingParserBasedAssignment())
         {
            handleLocalAssignment(aCode, aNode, aLevel);
         }
         else
         {
            PRSuffixNodeInfo info = (PRSuffixNodeInfo) elements.get(1);
            aCode.append(info.getSuffixName());
         }
         return;
      }

      // From here on the promoted Java type must be non-null, because its name keys every table
      // lookup below.
      String expectedJavaTypeName = expectedJavaType.getName();
      if ("param".equalsIgnoreCase(prefixString))
      {
         if (aNode.isAssignmentTarget() && aNode.isUsingParserBasedAssignment())
         {
            handleParamAssignment(aCode, aNode, aLevel);
         }
         else
         {
            // For Param references, a type with a property-info prefix gets the property info name
            // inserted before the quoted parameter name; otherwise the plain prefix is followed by
            // an opening quote. Either way the suffix name and the closing quote and parenthesis
            // follow.
            String prefixCode = oPrefixForParamReferenceWithPI.get(expectedJavaTypeName);
            if (prefixCode == null) {
               aCode.append(lookupMap(
                     oPrefixForParamReference,
                     expectedJavaTypeName)).append("\"");
            } else {
               String piName = aNode.getPegaType().getPropertyInfoName();
               aCode.append(prefixCode).append(piName).append(", \"");
            }
            PRSuffixNodeInfo info = (PRSuffixNodeInfo) elements.get(1);
            aCode.append(info.getSuffixName()).append("\")");
         }
         return;
      }

      int len = elements.size();
      boolean prefixOnly = len == 1;
      // A lone keyword listed in oPrefixOnlyKeywordsMap emits its mapped page expression, or the
      // ignore-declaratives variant, with no property access.
      String lcPrefix = oPrefixOnlyKeywordsMap.get(prefixString);
      if (prefixOnly && (lcPrefix != null))
      {
         if (skipDeclaratives)
            aCode.append(lookupMap(
                  oPrefixForKeywordIgnoreDeclarativesMap,
                  prefixString));
         else
            aCode.append(lcPrefix);
         return;
      }
      // In reference-name-only form the code emits the reference as quoted text rather than a
      // value lookup.
      boolean refNameOnly = (aNode.getValueForm() ==
            TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY);

      boolean isClipboardPage = false;
      boolean mustQuoteString = false;

      // For a bare page name, the promoted type decides whether it means a page object (findPage)
      // or a literal string.
      if (prefixOnly)
      {
         TypeCodesJavaImpl promotedType = aNode.getPromotedJavaType();
         if (promotedType == TypeCodesJavaImpl.CLIPBOARD_PAGE)
            isClipboardPage = true;
         else if (promotedType == TypeCodesJavaImpl.STRING)
            mustQuoteString = true;
      }
      // The parsed-array form is used when there are more than two elements, e.g. "Page.A.B" has
      // three, or when the node is assigned to; name-only output forces the chained text form
      // instead.
      boolean usePRLogic = (len > 2) || aNode.isAssignmentTarget();
      lcPrefix = oPrefixPageKeywordMap.get(prefixString);

      if (refNameOnly)
      {
         // emit text only in VFORM_REFERENCE_NAME_ONLY case
         usePRLogic = false;
      }
      else if ((lcPrefix == null) && (prefixString.length() != 0) &&
            (!mContext.getLocatePageSupported() ||
                  !prefixString.regionMatches(true, 0, "locate", 0, 6)))
      {
         // prefix is neither a keyword page nor a locate page; it may name
         // a clipboard page or be cited as a page parameter.

         if (isClipboardPage)
         {
            // handle ClipboardPage methods/properties here
            if (aNode.getParameterizedPage() == null)
            {
               // A bare named page typed as ClipboardPage with no parameterized page resolves to a
               // findPage call and ends here.
               appendFindPageCall(aCode, prefixString, null);
               return;
            } // deal with the ParameterizedPage below
         }
         else if (mustQuoteString)
         {
            // A bare name expected as String is emitted as a parenthesised string literal, e.g.
            // ("MyPage").
            aCode.append("(\"").append(prefixString).append("\")");
            return;
         }
         else if (aNode.getPageParam())
         {
         }
      }

      // The parameterized page is expanded only on the first visit. Its variable name is then
      // cached on this node, so later visits, including the second emit for assignment targets, do
      // not emit the expansion again.
      if (aNode.getParameterizedPage() != null)
      {
         if (aNode.getPageVarName() == null) {
            aNode.getParameterizedPage().setIfPresent(aNode.isUseIfPresent());
            processNode(aCode, aNode.getParameterizedPage(), aLevel);
            aNode.setPageVarName(aNode.getParameterizedPage().getPageVarName());
         }
         if (isClipboardPage)
         {
            // Without a Java variable for the page, a findPage call by name is emitted, taking the
            // class name from the page node when the descriptor has none; with a variable, that
            // variable is the result.
            if (aNode.getPageVarName() == null)
            {
               // didn't expand the param page out as a java var, just call findPage
               appendFindPageCall(aCode, prefixString, aNode.getParameterizedPage());
               return;
            }
            // we have ParameterizedPage info, so use the ClipboardPage
            // instance rather than the name.
            aCode.append(aNode.getParameterizedPage().getPageVarName());
            return;
         }
      }

      if (usePRLogic)
      {
         // A topmost assignment target is generated twice. The setter statement goes to a separate
         // buffer and is handed to the context as optimized left-hand-side code, and the getter
         // form still goes to aCode.
         if (aNode.isTopMostExpression() && aNode.isAssignmentTarget())
         {
            CodeBufferManager optLHS = new CodeBufferManager(expectedJavaType);
            emitPrefixTextPRForPropSet(optLHS, aNode, aLevel, elements,
                     prefixString, expectedJavaTypeName, refNameOnly,
                     skipDeclaratives);
            mContext.setLHS71OptimizedCode(optLHS.getRHSExpression());
            emitPrefixTextPR(aCode, aNode, aLevel, elements,
                  prefixString, expectedJavaTypeName, refNameOnly,
                  skipDeclaratives);
         }
         else
            emitPrefixTextPR(aCode, aNode, aLevel, elements,
               prefixString, expectedJavaTypeName, refNameOnly,
               skipDeclaratives);
      }
      else
      {
         // Chained text form, used for one- and two-element references and for name-only output.
         emitPrefixText(aCode, aNode, aLevel, elements,
               prefixString, expectedJavaTypeName, refNameOnly,
               skipDeclaratives);
      }
   }

   /**
    * Emits a findPage call for a named page. The class name comes from the context's page
    * descriptor first, then from the parameterized page node; if both lack it, a typed null is
    * passed, e.g. findPage("MyPage", (String)null).
    */
   private void appendFindPageCall(CodeBufferManager aCode,
         String prefixString,
         PRPageNodeInfo aPageNode)
   {
      // emit a findPage call, using the page's class name when known
      PageDescriptor pageDescriptor =
         mContext.getPageDescriptor(prefixString, false);
      String className = null;
      if (pageDescriptor != null)
         className = pageDescriptor.getClassName();
      aCode.append("pega.findPage(\"").append(prefixString);
      if (className == null && aPageNode != null)
         className = aPageNode.getClassName();
      if (className == null)
      {
         aCode.append("\", (String)null)");
      }
      else
      {
         aCode.append("\", \"").append(className).append("\")");
      }
   }

   /**
    * Builds the chained form: a base page expression, the property selection code, the suffix
    * text, then the closing quote, the optional flag arguments and a parenthesis. In name-only
    * form it emits only quoted text; e.g. prefix MyPage with suffix Prop gives "MyPage.Prop",
    * since a dot is always added in that form.
    */
   private void emitPrefixText(CodeBufferManager aCode,
         PRReferenceNodeInfo aNode,
         int aLevel,
         List elements,
         String prefixString,
         String expectedJavaTypeName,
         boolean refNameOnly,
         boolean skipDeclaratives)
   {
      String lcPrefix = oPrefixPageKeywordMap.get(prefixString);
      if (refNameOnly)
      {
         // A page parameter's name is not known here, so only the opening quote is emitted as a
         // placeholder.
         if (aNode.getPageParam())
            // we have a page parameter. indicate as such by emitting just
            // the opening quote (") as a placeholder.
            aCode.append("\"");
         else
            aCode.append("\"").append(prefixString);
      }
      else if (lcPrefix != null)
      {
         // Keyword pages add a keyword-specific selector after the selection code, taken from
         // oPrefixForKeywordPageSelectorMap.
         if (skipDeclaratives)
            // skip declaratives: use the ignore-declaratives page prefix
            aCode.append(lookupMap(
                  oPrefixForKeywordPageIgnoreDeclarativesMap,
                  lcPrefix));
         else
            aCode.append(lookupMap(oPrefixForKeywordPageMap, lcPrefix));
         aCode.append(emitPrefixPropertySelectionCode(
               aNode,
               expectedJavaTypeName));
         aCode.append(lookupMap(oPrefixForKeywordPageSelectorMap, lcPrefix));
      }
      else if (prefixString.length() == 0)
      {
         // no prefix: work off of myStepPage
         if (skipDeclaratives)
            // skip declaratives: use the ignore-declaratives page prefix
            aCode.append(lookupMap(
                  oPrefixForKeywordPageIgnoreDeclarativesMap,
                  "mysteppage"));
         else if (mContext.getExpectedAvoidJavaPropertyLookup())
            aCode.append(lookupMap(
                  oPrefixForKeywordPageIgnoreDeclarativesMap,
                  "mysteppage"));
         else
            aCode.append(lookupMap(oPrefixForKeywordPageMap, "mysteppage"));
         aCode.append(emitPrefixPropertySelectionCode(
               aNode,
               expectedJavaTypeName));
      }
      else if (mContext.getLocatePageSupported() &&
            prefixString.regionMatches(true, 0, "locate", 0, 6)) //Java optimization code for @locate substitute
      {
         // Locate pages are fetched through the context's locate method. When declaratives are
         // skipped, the page is wrapped in a parenthesised cast so the member call that follows
         // applies to the cast page.
         if (skipDeclaratives)
            aCode.append("((PegaClipboardPage)");
         aCode.append(mContext.getLocatePageMethodName()).append("(\"").append(prefixString)
             .append("\", true)");
         if (skipDeclaratives)
            aCode.append(")");
         aCode.append(".");
         aCode.append(emitPrefixPropertySelectionCode(
               aNode,
               expectedJavaTypeName));
      }
      else if (aNode.getPageParam())
      {
         // we have a page parameter
         if (refNameOnly)
            // we have a page parameter. indicate as such by emitting just
            // the opening quote (") as a placeholder.
            // we do not want method or property selectors for this case.
            aCode.append("\"");
         else
         {
            if (skipDeclaratives)
               aCode.append("((PegaClipboardPage)");
            PageDescriptor pageDescriptor =
               mContext.getPageDescriptor(prefixString, false);
            String className = null;
            if (pageDescriptor != null)
               className = pageDescriptor.getClassName();
            // A page parameter is resolved at run time by reading the parameter's value as the
            // page name, with the class name added when a descriptor supplies it.
            aCode.append("pega.findPage(tools.getParamValue(\"")
                  .append(prefixString);
            if (className == null)
               aCode.append("\"), (String)null)");
            else
               aCode.append("\"), \"").append(className).append("\")");
            if (skipDeclaratives)
               aCode.append(")");
            aCode.append(".");
            aCode.append(emitPrefixPropertySelectionCode(
                  aNode,
                  expectedJavaTypeName));
         }
      }
      else if (refNameOnly)
      {
         aCode.append("\"").append(prefixString);
      }
      else
      {
         if (skipDeclaratives)
            aCode.append("((PegaClipboardPage)");
         // A cached page variable from a parameterized page takes priority over a lookup by name;
         // an empty class name is treated like a missing one.
         String pageVar = aNode.getPageVarName();
         if (pageVar != null)
         {
            aCode.append(pageVar);
         }
         else
         {
            PageDescriptor pageDescriptor =
               mContext.getPageDescriptor(prefixString, false);
            String className = null;
            if (pageDescriptor != null)
               className = pageDescriptor.getClassName();
            if (className == null && aNode.getParameterizedPage() != null)
               className = aNode.getParameterizedPage().getClassName();
            aCode.append("pega.findPageWithException(\"").append(prefixString);
            if (className == null || className.isEmpty())
               aCode.append("\", null)");
            else
               aCode.append("\", \"").append(className).append("\")");
         }
         if (skipDeclaratives)
            aCode.append(")");
         aCode.append(".");
         aCode.append(emitPrefixPropertySelectionCode(
               aNode,
               expectedJavaTypeName));
      }
      // Suffixes start at element 1 and are written with emitSuffixText, inside the string opened
      // by the selection code or the name-only quote.
      int len = elements.size();
      if (len > 1)
      {
         for (int idx = 1; idx < len; idx++)
         {
            PRSuffixNodeInfo info = (PRSuffixNodeInfo) elements.get(idx);

            // Example: "top.Name" has two elements and an atomic suffix, yet still gets a dot
            // because the keyword is top; a plain "Name" after the step page gets none.
            if (generateDotForAtomicRefs(refNameOnly, lcPrefix, len, info))
               aCode.append(".");
            emitSuffixText(aCode, info, aLevel + 1);
         }
      }

      if (refNameOnly)
      {
         aCode.append("\"");
      }
      else
      {
         aCode.append("\"");

         // when declaratives can be skipped, pass "true" as the next parameter
         if (aNode.referenceIsPropertyThatCanIgnoreDeclarativesOnGet())
         {
            oAvoidAutoChainLog.debug("GET|" + aNode.getText());
            aCode.append(", true");                         //parameter for skipping declaratives
            //if-present support: the last 2 parameters are bAvoidAutoChain and bUseIfPresent 
            if(mContext.getExpectedUseIfPresent() && mContext.getExpectedAvoidJavaPropertyLookup())
            aCode.append(", true");         
         }
         else if (mContext.getExpectedUseIfPresent() && mContext.getExpectedAvoidJavaPropertyLookup())
            aCode.append(", false, true");                  //To execute the use if present code 

         aCode.append(")");
      }
   }

   private boolean generateDotForAtomicRefs(String prefixString, boolean refNameOnly,
         String lcPrefix, int len, PRSuffixNodeInfo info) {
      return (len > 2) || !BasicReference.isAtomicName(info.getText()) ||
            !StringUtils.isBlank(lcPrefix) ||
            (refNameOnly && !StringUtils.isBlank(prefixString));
   }

   /**
    * A dot is needed when there are more than two elements, the suffix text is not atomic, the
    * output is name-only, or the keyword is top or parent. Because && binds tighter than ||, the
    * blank check only guards the top/parent test.
    */
   private boolean generateDotForAtomicRefs(boolean refNameOnly,
         String lcPrefix, int len, PRSuffixNodeInfo info) {
      return (len > 2) || !BasicReference.isAtomicName(info.getText()) ||
         refNameOnly ||
         !StringUtils.isBlank(lcPrefix) &&
                  ("top".equalsIgnoreCase(lcPrefix)
                        || "parent".equalsIgnoreCase(lcPrefix));
      // add dot when in the form of "top.AppName.propertyname" or "parent.AppName.propertyname"
   }

   /**
    * Emits a getter such as getDoubleValueViaPropRef with four parts: a readable key, a parsed
    * String[], the base page and the flags. Example: MyPage.Amount expected as double, not
    * topmost, outside declaratives, gives the array {"", "", "Amount", ""}, the base
    * findPageWithException("MyPage", null), then false, false, false.
    */
   private void emitPrefixTextPR(CodeBufferManager aCode,
         PRReferenceNodeInfo aNode,
         int aLevel,
         List elements,
         String prefixString,
         String expectedJavaTypeName,
         boolean refNameOnly,
         boolean skipDeclaratives)
   {
      String refToBasePage = null;
      String nameForPageRef = null;
      boolean isTopMostExpression = aNode.isTopMostExpression();

      // The base page is resolved in the same order as in emitPrefixText (keyword, empty prefix,
      // locate, page parameter, named page); only keywords give a non-empty name for the first
      // array slot.
      String lcPrefix = oPrefixPageKeywordMap.get(prefixString);
      if (lcPrefix != null)
      {
         refToBasePage = lookupMap(oPrefixForKeywordPageMapPR, lcPrefix);
         nameForPageRef = oPrefixNameForKeywordPageMapPR.get(lcPrefix);
      }
      else if (prefixString.length() == 0)
      {
         refToBasePage = lookupMap(oPrefixForKeywordPageMapPR, "mysteppage");
         nameForPageRef = "\"\"";
      }
      else if (mContext.getLocatePageSupported() &&
            prefixString.regionMatches(true, 0, "locate", 0, 6))
      {
         refToBasePage = mContext.getLocatePageMethodName() + "(\"" + prefixString + "\", true)";
         nameForPageRef = "\"\"";
      }
      else if (aNode.getPageParam())
      {
         PageDescriptor pageDescriptor =
            mContext.getPageDescriptor(prefixString, false);
         String className = null;
         if (pageDescriptor != null)
            className = pageDescriptor.getClassName();
         if (className == null)
            refToBasePage = "pega.findPage(tools.getParamValue(\"" + prefixString + "\"), (String)null)";
         else
            refToBasePage = "pega.findPage(tools.getParamValue(\"" + prefixString + "\"), \"" + className + "\")";

         nameForPageRef = "\"\"";

      }
      else
      {
         String pageVar = aNode.getPageVarName();
         if (pageVar != null)
         {
            refToBasePage = pageVar;
         }
         else
         {
            PageDescriptor pageDescriptor =
               mContext.getPageDescriptor(prefixString, false);
            String className = null;
            if (pageDescriptor != null)
               className = pageDescriptor.getClassName();
            if (className == null && aNode.getParameterizedPage() != null)
               className = aNode.getParameterizedPage().getClassName();
            if (className == null)
               refToBasePage = "pega.findPageWithException(\"" + prefixString + "\", null)";
            else
               refToBasePage = "pega.findPageWithException(\"" + prefixString + "\", \"" + className + "\")";
         }
         nameForPageRef = "\"\"";
      }
      String lookup;
      boolean useIfPresent = false;
      // A topmost expression that is not an assignment source is looked up as ClipboardProperty,
      // so the whole property object is fetched with the three-argument template instead of a
      // typed value.
      if(!aNode.isAssignmentSource() && isTopMostExpression)
         lookup = "ClipboardProperty";
      else
         lookup = expectedJavaTypeName;
      // if-present applies only when the node requests it and the lookup type is marked "t".
      if( aNode.isUseIfPresent() && "t".equals(lookupMap(oPrefixIfPresentSelectionMapPR, lookup)))
         useIfPresent = true;
      String useMethod;
      String useConversion;

      // Declarative rules and declaratively invoked code take the templates that end in true.
      if (!mContext.isDeclarativeRule() && !mContext.isDeclarativeInvoked())
      {
         useMethod = lookupMap(oPrefixMethodSelectionMapPR, lookup);
         useConversion = lookupMap(oPrefixPropertySelectionMapPR, lookup);

      }
      else
      {
         // declarative rule or declaratively invoked code
         useMethod = lookupMap(oPrefixMethodSelectionWithDeclarativesMapPR, lookup);
         useConversion = lookupMap(oPrefixPropertySelectionWithDeclarativesMapPR, lookup);
      }
      int len = elements.size();
      aCode.append(useMethod).append("(\"");
      // The readable key joins the unquoted page name with each suffix in chained text form, e.g.
      // Top.List(1).X, and is emitted as the first string argument.
      CodeBufferManager propRef = new CodeBufferManager(aNode.getPromotedJavaType());
      propRef.append(StringUtils.unquote(nameForPageRef));

      if (len > 1)
      {
         for (int idx = 1; idx < len; idx++)
         {
            propRef.append(".");
            PRSuffixNodeInfo info = (PRSuffixNodeInfo) elements.get(idx);
            emitSuffixText(propRef, info, aLevel + 1);
         }
      }
      String refKey = propRef.getRHSExpression();
      aCode.append(refKey);
      aCode.append("\", ");

      CodeBufferManager parsedRef = new CodeBufferManager(aNode.getPromotedJavaType());
      // The parsed array starts with the page name and an empty slot, then adds a name/selector
      // pair for each suffix.
      parsedRef.append("new String[] {").append(nameForPageRef).append(", \"\"");

      // A shared static array is allowed only if the generator manager supports property-reference
      // constants. Selector types 5 and 6, and <current> inside a repeat, put run-time expressions
      // into the array, so it cannot be a constant.
      boolean useSA = mContext.getFUAInstance().getManager().
         supportsPropertyReferenceConstants();

      if (len > 1)
      {
         for (int idx = 1; idx < len; idx++)
         {
            parsedRef.append(", ");
            PRSuffixNodeInfo info = (PRSuffixNodeInfo) elements.get(idx);
            emitSuffixTextPR(parsedRef, info, aLevel + 1);
            
            String text = info.getSelectorText();
            if (info.getSelectorType() == 6 ||
                  (info.getRepeatTypeForCurrent() != null && "<current>".equals(text)) ||
                  info.getSelectorType() == 5)
            {
               // disable use of a static array for dynamic substitution parameters
               useSA = false;
            }

         }
      }
      parsedRef.append("}");

      String propRefCode = parsedRef.getRHSExpression(); 

      if (useSA)
      {
         // A null result from the context keeps the inline array expression.
         String var = mContext.calculateStaticVariableNameForArrayExpression(propRefCode);
         if (var != null)
            propRefCode = var;
      }

      aCode.append(propRefCode);

      aCode.append(", ");
      // The autochain argument becomes true for properties that can ignore declaratives on get,
      // and each such use is logged with a GET| tag.
      String autochainSpec = "false";
      if (aNode.referenceIsPropertyThatCanIgnoreDeclarativesOnGet())
      {
         oAvoidAutoChainLog.debug("GET|" + aNode.getText());
         autochainSpec = "true";
      }
      // The boolean useIfPresent is formatted by %s as the literal true or false.
      aCode.append(String.format(useConversion, refToBasePage,
            autochainSpec, useIfPresent));
   }

   /**
    * Emits the setter statement setViaPropRef("key", array, base, <$value$>, entry,
    * ignoreDeclaratives, <$validate$>). The two tokens are left in for later substitution. The
    * page and array are built as in emitPrefixTextPR, but no type-based method selection is made.
    */
   private void emitPrefixTextPRForPropSet(CodeBufferManager aCode,
         PRReferenceNodeInfo aNode,
         int aLevel,
         List elements,
         String prefixString,
         String expectedJavaTypeName,
         boolean refNameOnly,
         boolean skipDeclaratives)
   {
      String refToBasePage = null;
      String nameForPageRef = null;
      String lcPrefix = oPrefixPageKeywordMap.get(prefixString);
      if (lcPrefix != null)
      {
         refToBasePage = lookupMap(oPrefixForKeywordPageMapPR, lcPrefix);
         nameForPageRef = oPrefixNameForKeywordPageMapPR.get(lcPrefix);
      }
      else if (prefixString.length() == 0)
      {
         // no prefix: work off of myStepPage
         refToBasePage = lookupMap(oPrefixForKeywordPageMapPR, "mysteppage");
         nameForPageRef = "\"\"";
      }
      else if (mContext.getLocatePageSupported() &&
            prefixString.regionMatches(true, 0, "locate", 0, 6))
      {
         refToBasePage = mContext.getLocatePageMethodName() + "(\"" + prefixString + "\", true)";
         nameForPageRef = "\"\"";
      }
      else if (aNode.getPageParam())
      {
         PageDescriptor pageDescriptor =
            mContext.getPageDescriptor(prefixString, false);
         String className = null;
         if (pageDescriptor != null)
            className = pageDescriptor.getClassName();
         if (className == null)
            refToBasePage = "pega.findPage(tools.getParamValue(\"" + prefixString + "\"), (String)null)";
         else
            refToBasePage = "pega.findPage(tools.getParamValue(\"" + prefixString + "\"), \"" + className + "\")";

         nameForPageRef = "\"\"";

      }
      else
      {
         String pageVar = aNode.getPageVarName();
         if (pageVar != null)
         {
            refToBasePage = pageVar;
         }
         else
         {
            PageDescriptor pageDescriptor =
               mContext.getPageDescriptor(prefixString, false);
            String className = null;
            if (pageDescriptor != null)
               className = pageDescriptor.getClassName();
            if (className == null && aNode.getParameterizedPage() != null)
               className = aNode.getParameterizedPage().getClassName();
            if (className == null)
               refToBasePage = "pega.findPageWithException(\"" + prefixString + "\", null)";
            else
               refToBasePage = "pega.findPageWithException(\"" + prefixString + "\", \"" + className + "\")";
         }
         nameForPageRef = "\"\"";
      }
      String useMethod = "pega.setViaPropRef";

      String useConversion = "%s, <$value$>, %s, %s, <$validate$>);";

      int len = elements.size();
      aCode.append(useMethod).append("(\"");
      CodeBufferManager propRef = new CodeBufferManager(aNode.getPromotedJavaType());
      propRef.append(StringUtils.unquote(nameForPageRef));

      if (len > 1)
      {
         for (int idx = 1; idx < len; idx++)
         {
            propRef.append(".");
            PRSuffixNodeInfo info = (PRSuffixNodeInfo) elements.get(idx);
            emitSuffixText(propRef, info, aLevel + 1);
         }
      }
      String refKey = propRef.getRHSExpression();
      aCode.append(refKey);
      aCode.append("\", ");

      boolean hasFinalSubscript = false;

      CodeBufferManager parsedRef = new CodeBufferManager(aNode.getPromotedJavaType());
      parsedRef.append("new String[] {").append(nameForPageRef).append(", \"\"");

      boolean useStaticArray = mContext.getFUAInstance().getManager().
         supportsPropertyReferenceConstants();

      if (len > 1)
      {
         for (int idx = 1; idx < len; idx++)
         {
            parsedRef.append(", ");
            PRSuffixNodeInfo info = (PRSuffixNodeInfo) elements.get(idx);
            emitSuffixTextPR(parsedRef, info, aLevel + 1);
            // Overwritten on each pass, so it ends up describing only the last suffix: true when
            // that suffix carries any selector.
            hasFinalSubscript = info.getSelectorType() != 0;

            // a static array can only be used for constant suffixes and
            // statically determinable repeats.
            String text = info.getSelectorText();
            if (info.getSelectorType() == 6 ||
                  (info.getRepeatTypeForCurrent() != null && "<current>".equals(text)) ||
                  info.getSelectorType() == 5)
            {
               // disable use of a static array for dynamic substitution parameters
               useStaticArray = false;
            }

         }
      }
      parsedRef.append("}");

      String propRefCode = parsedRef.getRHSExpression(); 

      if (useStaticArray)
      {
         String var = mContext.calculateStaticVariableNameForArrayExpression(propRefCode);
         if (var != null)
            propRefCode = var;
      }
      aCode.append(propRefCode);
      aCode.append(", ");

      String entryCode = PRNodeInfo.getEntryCode(
            aNode.getPropertyInfo(),
            hasFinalSubscript);
      // A null entry code is formatted by %s as the literal null; otherwise it is passed as a
      // quoted string.
      entryCode = (entryCode == null) ? null : StringUtils.quote(entryCode);
      String ignoreDeclaratives = "false";

      // A property ignored by declaratives on set passes true and is recorded with the context
      // under "When".
      if (aNode.propertyIsIgnoredByDeclarativesOnSet())
      {
         ignoreDeclaratives = "true";
         mContext.noteDeclarativePropertyUsed(aNode.getPropertyName(),"When");
      }

      aCode.append(String.format(useConversion, refToBasePage, entryCode,
            ignoreDeclaratives));
   }

   /**
    * Suffix nodes reached through the generic walk are written in the parsed-array pair form, not
    * the chained text form.
    */
   @Override
   protected void processNode(
         CodeBufferManager aCode,
         PRSuffixNodeInfo aNode,
         int aLevel)
   {
      if (mDebug)
      {
         StringBuilder returnValue = new StringBuilder();
         Constants.tabs(returnValue, aLevel);
         returnValue.append("PRSuffixNodeInfo - ").append(aNode.getText());
         oLog.debug(returnValue.toString());

      }
      // optimize - emit text
      emitSuffixTextPR(aCode, aNode, aLevel);
   }

   /**
    * Writes a suffix inside a Java string literal as its name plus selector. Type 1 adds (), types
    * 2 to 4 add (text), and type 0 or any other type adds nothing. Run-time values are spliced in
    * by closing and reopening the string, e.g. List(<current>) in a page repeat becomes List(" +
    * String.valueOf(forEachCounter) + ").
    */
   private void emitSuffixText(CodeBufferManager aCode,
         PRSuffixNodeInfo aNode,
         int aLevel)
   {
      aCode.append(aNode.getSuffixName());
      switch (aNode.getSelectorType())
      {
         case 1:
            aCode.append("()");
            break;
         case 2:
         case 3:
         case 4:
            String text = aNode.getSelectorText();
            if ("<current>".equals(text))
            {
               aCode.append("(\" + ");
               String repeatType = aNode.getRepeatTypeForCurrent();

               if (repeatType != null)
               {
                  // This chained form uses the inherited oSuffixForCurrentMap; an unknown repeat
                  // type emits an inline Java comment and the literal <current>.
                  String suffixCode = oSuffixForCurrentMap.get(repeatType);
                  if (suffixCode == null)
                     aCode.append("/* ").append("<current>")
                           .append(": Unknown repeat type = ").append(repeatType)
                           .append(" */ \"<current>\"");
                  else
                     aCode.append(suffixCode);
               }
               else if (aNode.getCurrentValidForRuleType())
               {
                  aCode.append("\"<current>\"");
               }
               else
               {
                  aCode.append("/* <current> is not valid here */ \"<current>\"");
               }
               aCode.append(" + \")");
            }
            else
            {
               aCode.append("(");
               aCode.append(text);
               aCode.append(")");
            }
            break;
         case 5:
         {
            // Type 5 puts the selector text before the evaluated nested expression inside the
            // parentheses; type 6 inserts only the expression.
            aCode.append("(\" + \"")
                  .append(aNode.getSelectorText())
                  .append("\" + ");
            this.processNode(aCode, aNode.getSelectorExpression(), aLevel + 1);
            aCode.append(" + \")");
         }
         break;
         case 6:
         {
            aCode.append("(\" + ");
            this.processNode(aCode, aNode.getSelectorExpression(), aLevel + 1);
            aCode.append(" + \")");
         }
      }
   }

   /**
    * Writes a suffix as two comma-separated Java string expressions, the name and then the
    * selector. Type 0 gives "", type 1 gives "*", and types 2 to 4 give the quoted text. For
    * example List(3) gives "List", "3", and List(<current>) in a property group gives "List",
    * tools.getParamValue("pzForEachSubscript").
    */
   private void emitSuffixTextPR(CodeBufferManager aCode,
         PRSuffixNodeInfo aNode,
         int aLevel)
   {
      aCode.append("\"");
      aCode.append(aNode.getSuffixName());
      aCode.append("\", ");

      switch (aNode.getSelectorType())
      {
         case 0:
            aCode.append("\"\"");
            break;
         case 1:
            aCode.append("\"*\"");
            break;
         case 2:
         case 3:
         case 4:
            String text = aNode.getSelectorText();
            if ("<current>".equals(text))
            {
               String repeatType = aNode.getRepeatTypeForCurrent();

               if (repeatType != null)
               {
                  // Repeat types missing from the PR map fall back to the literal "<current>", as
                  // do references outside a repeat.
                  String suffixCode = oSuffixForCurrentMapPR.get(repeatType);
                  if (suffixCode == null)
                     aCode.append("\"<current>\"");
                  else
                     aCode.append(suffixCode);
               }
               else if (aNode.getCurrentValidForRuleType())
               {
                  aCode.append("\"<current>\"");
               }
               else
               {
                  aCode.append("\"<current>\"");
               }
               aCode.append("");
            }
            else
            {
               aCode.append("\"");
               aCode.append(text);
               aCode.append("\"");
            }
            break;
         case 5:
         {
            // Type 5 joins the quoted selector text and the nested expression by string
            // concatenation; type 6 wraps the expression in String.valueOf so the array slot stays
            // a String.
            aCode.append("\"").append(aNode.getSelectorText()).append("\" + ");
            this.processNode(aCode, aNode.getSelectorExpression(), aLevel + 1);
            aCode.append("");
         }
         break;
         case 6:
         {
            aCode.append("String.valueOf(");
            this.processNode(aCode, aNode.getSelectorExpression(), aLevel + 1);
            aCode.append(")");
         }
      }
   }

   /**
    * Called by processNode for a parser-based assignment to a Local reference; this implementation
    * appends nothing to aCode.
    */
   protected void handleLocalAssignment(CodeBufferManager aCode,
         PRReferenceNodeInfo aNode,
         int aLevel)
   {
   }

   /**
    * Called by processNode for a parser-based assignment to a Param reference; this implementation
    * appends nothing to aCode.
    */
   protected void handleParamAssignment(CodeBufferManager aCode,
         PRReferenceNodeInfo aNode,
         int aLevel)
   {
   }

}
