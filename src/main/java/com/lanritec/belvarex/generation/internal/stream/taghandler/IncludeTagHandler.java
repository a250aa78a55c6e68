/*
 * Turns an include tag into either a delegated stream include or assembled Java. A tag without a
 * body goes straight to the assembly support's includeStream or includeStreamRef. A tag with a
 * body is run through assembleAndValidate between a mark on the code buffer and its resolution: a
 * true result keeps everything written since the mark, a false one discards it and the inherited
 * default handling runs instead. assembleAndValidate checks the mode, type, inline, ref and name
 * attributes, looks the included rule up, and clears an inline flag whenever a check rules
 * inlining out; only with the flag still set does it emit a private method that builds the stream,
 * plus a call to it.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.ShowMeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collection;
import java.util.List;

/**
 * Tag handler for the include tag.
 */

public class IncludeTagHandler extends DefaultTagHandler
{
  private static final String VERSION = ModuleVersion.register("$Id: IncludeTagHandler.java 45997 2013-02-08 19:20:56Z JohnRoe $");
  /**
   * Used only to log the DatabaseException raised while searching for the included rule.
   */
  private static final LogHelper oLog = new LogHelper(IncludeTagHandler.class);

  /**
   * Constructor for the tag handler
   */
  public IncludeTagHandler(StreamBuilderAssembler aAssembler)
  {
      super(aAssembler);
  }

  /** The names handled */
  private static final String   sAttributeName           = "name";
  private static final String   sAttributeType           = "type";
  private static final String   sAttributeRef            = "ref";
  private static final String   sAttributeInline          = "inline";
  private static final String   sAttributeMode            = "mode";

  /**
   * The one tag name this handler registers for.
   */
  private final String[] oTagNames = new String[]{"include"};
  /**
   * Get the list of tags
   */
  @Override
  public String[] getTagNames()
  {
      return oTagNames;
  }

  /**
   * Handle a given custom tag
   */
  @Override
  public void handleTag(final JSPNode.CustomTag aTag, final JSPGenerator.GenerateVisitor aVisitor) throws JSPException
  {
      // A null body and an empty body both count as bodiless, and such tags never reach
      // assembleAndValidate.
      if (aTag.getBody()==null || aTag.getBody().size()<=0){

          // No body, so the include is delegated to the assembly support
          boolean inline = true;
          // Only the literal "false" turns inlining off cleanly; any value other than "true" or
          // "false", for example inline="yes", adds a message and also turns it off.
          String inlineVal = aTag.getAttributeVal(sAttributeInline);
          if(inlineVal != null){
              if ("false".equals(inlineVal)) {
                  inline = false;
              } else if(!"true".equals(inlineVal)) {
                  addMessage("include tag: Invalid value specified - " + sAttributeInline + "=\"" + inlineVal + "\"" +
                          "; Only \"" + "true" + "\" or \"" + "false" + "\" may be specified");
                  inline = false;
              }
          }

          IAssemblyStreamSupport supportWrapper = getAssembler().getAssemblySupport();
          String ref =  aTag.getAttributeVal(sAttributeRef);
          // Name, mode and type are passed on as read, possibly null; the ref variant takes no
          // inline argument, so the inline value parsed above only reaches includeStream.
          if (ref == null) {
            supportWrapper.includeStream(
              aTag.getAttributeVal(sAttributeName), 
              aTag.getAttributeVal(sAttributeMode), 
              aTag.getAttributeVal(sAttributeType), inline, null);
          } else {
            supportWrapper.includeStreamRef(
                ref, aTag.getAttributeVal(sAttributeMode), aTag.getAttributeVal(sAttributeType), null);
          }
          // Returning here keeps bodiless tags out of the mark/accept/reject logic below.
          return;
      }
      // The mark lets rejectToMark drop whatever assembleAndValidate wrote before the default
      // handling runs, so the tag's output is not produced twice.
      getAssembler().getCodeBuffer().mark();
      if (assembleAndValidate(aTag, aVisitor)) {
          getAssembler().getCodeBuffer().acceptToMark();
      } else {
          getAssembler().getCodeBuffer().rejectToMark();
          super.handleTag(aTag, aVisitor);
      }
  }

  /** Validate an include tag and, where possible, assemble java for it.
   * @param aTag - the include tag
   * @param aVisitor - the generate visitor
   * @return true if the assembled java is to be kept, false if the default handling is to be used.
   */
  private boolean assembleAndValidate(final JSPNode.CustomTag aTag, final JSPGenerator.GenerateVisitor aVisitor) throws JSPException
  {
      // Starts true, and every check below can only set it to false; nothing sets it back, so any
      // single failed check rules out inlining.
      boolean inline = true;

      // Validate the "mode" attribute.
      String mode = aTag.getAttributeVal(sAttributeMode);
      String type = aTag.getAttributeVal(sAttributeType);

      // Mode is compared case-insensitively against input and noinput, a JSP expression skips
      // those checks, and any non-null mode disables inlining.
      if (mode != null) {
        if (!isJSPExpression(mode)) {
            if (!"noinput".equalsIgnoreCase(mode) && !"Input".equalsIgnoreCase(mode)) {
                addMessage("include tag: Invalid value specified - " + sAttributeMode + "=\"" + mode + "\"" +
                        "; Only \"" + "input" + "\" or \"" + "noinput" + "\" may be specified");
            }
            // The conflict message fires only when type is exactly "noinput", since this
            // comparison is case-sensitive.
            if (type != null && "noinput".equals(type)) {
                addMessage("Use either the \"mode\" or the \"type\" attribute to control the input enabled state of the included stream");
            }
        }
        inline = false;
      }
      
      String streamClass = null;
      // A type given as a JSP expression is only known at runtime, so no stream class is resolved
      // and no rule search happens.
      if (isJSPExpression(type)) {
        streamClass = null;
        inline = false;
      } else { 
          // The type is resolved against the class code of the effective defining class; a result
          // of "invalid" is handled like null, so both give the message below and skip the rule
          // search.
          streamClass = getStreamTools().assignType(type, getStreamTools().assignClassCode(getAssembler().getEffectiveDefiningClass()));
          if (streamClass == "invalid"){
              streamClass = null;
          }
          
          if (streamClass == null) {
              addMessage("include tag: " + type + " is not a valid type for this tag");
          }
      }

      // Validate the "inline" attribute.
      String inlineVal = aTag.getAttributeVal(sAttributeInline);
      // Same rules as the bodiless path: only "true" and "false" are accepted, and any other value
      // adds a message and disables inlining.
      if(inlineVal != null){
          if ("false".equals(inlineVal)) {
              inline = false;
          } else if(!"true".equals(inlineVal)) {
              addMessage("include tag: Invalid value specified - " + sAttributeInline + "=\"" + inlineVal + "\"" +
                      "; Only \"" + "true" + "\" or \"" + "false" + "\" may be specified");
              inline = false;
          }
      }

      // Determine the class context for the stream being included.
      PageDescriptor pageDesc = getAssembler().getStepPage();
      // Without a step page a blank descriptor is created so the class lookup below still has a
      // name to work with.
      if(pageDesc==null) { pageDesc = getAssembler().createPageDescriptor("", "", true, false);}
      String className = pageDesc.getClassName();
      ClassInfo currentClassContextInfo = getAssembler().getDictionary().getClassInfo(className);  
      String currentClassContext;
      // An unknown class on an empty stack falls back to @baseclass and rewrites the page
      // descriptor's class to match; an unknown class on a non-empty stack, or a classless or
      // undefined one, leaves the context null, which blocks the rule search further down.
      if (currentClassContextInfo == null){
          if(getAssembler().isStackEmpty()) {
              currentClassContextInfo = getAssembler().getDictionary().getClassInfo("@baseclass");
              currentClassContext = "@baseclass";
              pageDesc.setClass("@baseclass", true);
          } else {
              currentClassContext = null;
          }
      } else {
          if (currentClassContextInfo.isClassless() || currentClassContextInfo.isUndefined()) {
              currentClassContext = null;
          } else {
              currentClassContext = className;
          }
      }
      // The checks below only matter when the included rule type has pyClassName in its key,
      // because only then does the chosen class context affect which rule is found.
      if (streamClass != null) {
          ClassDefinition cdIncudedObject = getAssembler().getDatabase().getClassDef(streamClass);
          List lstKeys = cdIncudedObject.getKeyPropertyList();
          if (lstKeys.contains("pyClassName")){  // pyClassName is part of the key
              if (currentClassContextInfo != null) {
                  if (currentClassContextInfo.getClassName().equals(currentClassContext)) {
                      // The current class context is where the code is being 
                      // inserted.  It is not a further derivation.  So,
                      // it's OK to inline it.
                      ; 
                  } else {
                      if (currentClassContextInfo.isAncestorOf(currentClassContext)) {
                          // Can not inline it because there is a class context
                          // derivation for the included stream that may be defined
                          // by the current class context as it's a more derived class
                          // than the next level of inspection. 
                          inline = false;
                      }
                  }
              } else {
                  // Without class information the derivation cannot be judged, so inlining is
                  // turned off.
                  inline = false;
              }
          }
      }
      
      // Validate the "ref" and "name" attributes.
      String ref =  aTag.getAttributeVal(sAttributeRef);
      String name = aTag.getAttributeVal(sAttributeName);
      
      // Exactly one of name and ref is required; when both are present, both are cleared so that
      // no rule search runs.
      if (name == null && ref == null){
          addMessage("include tag: One of \"value\" or \"ref\" are required for this tag");
          inline = false;
      }
      if (name != null && ref != null){
          addMessage("include tag: Only one of \"value\" or \"ref\" can be specified for this tag");
          inline = false;
          name = null;
          ref = null;
      }
      
      // A ref always disables inlining. Reserved refs are checked: an unrecognised $ word clears
      // the ref, a PARAM ref that fails checkParamRef is cleared, and any other reserved code
      // passes unchanged.
      if (ref != null){
          inline = false;
          if (!isProperty(ref)) {
              switch (getStreamTools().isReservedStringRef(ref)) {
              case -1:
                  addMessage("include tag: " + ref + 
                          " starts with $, however it is not recognized as a valid reserved word");
                  ref = null;
                  break;
              case 14:  // PARAM.
                  if (!checkParamRef(ref)) {
                  ref = null;  // Don't allow bad references
                  }
                  break;
              default:
              }
            }
          }
 
        // A name given as a JSP expression or a reserved word is cleared, so no search runs; a
        // name that is not a valid property reference is kept, but with a message and inlining
        // disabled.
        if (name != null) {
          if (isJSPExpression(name) == true) {
              name = null;
              inline = false;
          } else if(isProperty(name) == false) {
              if (isReserved(name)) {
                  inline = false;
                  name = null;
                  inline = false;
                } else {
                    addMessage("include tag: " + name + " is not a valid property reference");
                    inline = false;
                }
            }
      } // if (name != null) Validation

      String suffixProperty = null;
      String suffix = null;
      
      // For XML and correspondence rules the name carries a type suffix after its first dot, e.g.
      // "Order.Summary" on Rule-Obj-XML becomes name "Order" with pyXMLType "Summary"; a name
      // without a dot is cleared.
      if (streamClass != null && name != null) {
          if (streamClass.equals("Rule-Obj-XML")) {
                  suffixProperty = "pyXMLType";
          } else if (streamClass.equals("Rule-Corr-Fragment")
                  || streamClass.equals("Rule-Obj-Corr")) {
              suffixProperty = "pyCorrType";
          }
          if (suffixProperty != null) {
              int nXMLTypeSepIndex = name.indexOf('.');
              if (nXMLTypeSepIndex == -1) {
                  inline = false;
                  name = null;
              } else {
                  suffix = name.substring(nXMLTypeSepIndex + 1);
                  name = name.substring(0, nXMLTypeSepIndex);
              }
          }
      }

      // A body always rules out inlining.
      if (aTag.getBody() != null && aTag.getBody().size()>0){
          inline = false;
      }

      // Search for a stream
      ClipboardPage includedRule = null;

      // The search needs a class, a name, a suffix when the type takes one, and a class context.
      // Keys are pxObjClass, pyStreamName and pyClassName, plus pyActionName for flow actions and
      // the suffix property when it is set.
      if (streamClass != null && name != null && (suffixProperty == null || suffix != null) && currentClassContext != null) {
          StringMap keys = new HashStringMap();
          keys.putString("pxObjClass", streamClass);
          keys.putString("pyStreamName", name);
          if(streamClass.equals("Rule-Obj-FlowAction")) {
              keys.putString("pyActionName", name);
          }
          keys.putString("pyClassName", currentClassContext);
          if (suffixProperty != null){
              keys.putString(suffixProperty, suffix);
          }
          try {
              // While editing, the rule is opened once, and a missing rule is reported only when
              // the effective defining class uses inheritance.
              if (getAssembler().isEditing()){
                  includedRule = getAssembler().openRule(keys, false);
                  if (includedRule == null) {
                      // If we can't open the instance now we need to flag an error.  We may have a key
                      // problem.
                      if (getAssembler().getEffectiveDefiningClass().usesInheritance()) {
                          addMessage("include tag: Unable to locate a rule with the given keys " + keys.toString());
                      }
                  }
                  // When editing, we don't inline an include tag; it always
                  // becomes a call to a private method.
                  inline = false;
              } else {
                  // Outside editing, all versions are gathered with statistics; inlining survives
                  // only with exactly one candidate, defined on a single class. The cast requires
                  // the assembler's database to be a PegaDatabase, otherwise a ClassCastException
                  // is thrown.
                  RuleResolutionCandidates rrcResults = ((PegaDatabase)getAssembler().getDatabase()).openAllVersionsWithStats(keys);
                  Collection colRules = rrcResults.getCandidates(); 
                  if (colRules.size() == 0) {
                      inline = false;
                  } else {
                      if (colRules.size() > 1) {
                          inline = false;
                      }  
                  }
                  RuleResolutionStatistics rrStats = rrcResults.getStats();
                  if (!rrStats.wereCandidatesDefinedOnSingleClass()) {
                      inline = false;
                  }
                  includedRule = getAssembler().getDatabase().open(keys,true);
              }
              if(includedRule == null){
                  inline = false;
              }
                
          } catch (DatabaseException dbEx){
              // There should be an instance.  Warn the user and use an alternate strategy
              oLog.warn("Database exception thrown while trying to retrieve instance: " + keys.toString(), dbEx);
              // The failure is logged rather than added as a tag message; includedRule stays null,
              // which also keeps inlining off below.
              inline = false;
          }
      }

      // finally, we should have a rule.
      if (includedRule == null){
          inline = false;
      } else {
          // A non-null result from canInlineIfExtensionRule means something blocks inlining this
          // rule.
          if (canInlineIfExtensionRule(includedRule, false) != null) {
            inline = false;
          }
      }

      // A rule can opt out itself by setting pxAvoidAssemblyInlining to "true", in any letter
      // case.
      if (includedRule != null && "true".equalsIgnoreCase(includedRule.getString("pxAvoidAssemblyInlining"))) {
          inline = false;
      }
      
      if (getAssembler().isEditing()){
          // Parameters are checked against the included rule even when none was found, in which
          // case null is passed.
          checkParams(aVisitor, aTag, includedRule);
      }

      // noInlining() overrides every earlier decision, so a false result discards the buffered
      // code and the default handling runs.
      if (noInlining()) {
          return false;
      }

      // While editing, a true result keeps the buffered validation output without generating a
      // method.
      if (getAssembler().isEditing()) {
          return true;
      }

      // Generate a private method that builds the included stream, then call it.
      if (inline) {
          String insKey = includedRule.getString("pzInsKey");
          // Generated methods are looked up by pzInsKey, so repeated includes of the same rule
          // share one private method.
          String methodName = getAssembler().getMethodNameForKey(insKey);
          if (methodName == null) {

              // From here on, code goes into the support area until restoreFocus; createMethod,
              // close and restoreFocus must stay paired so later code lands in the right place.
              getAssembler().focusOnSupport();
              IGeneratedMethod theMethod = getAssembler().createMethod("include", true, insKey);
              
              addCode("/**\n");
              addCode(" * Build stream ").append(includedRule.getString("pzInsKey")).append("\n");
              addCode(" */\n");
              addCode("private void ");
              theMethod.insertMethodName(addCode(""));
              addCode("() {\n");

              String streamPropertyVar="streamProperties";

              getAssembler().addImport("java.util.Map");
              // The stream properties are saved in a local variable so that the finally block can
              // restore them even if building the included stream throws.
              addCode("\tfinal Map ").append(streamPropertyVar).append(" = pega.getStreamProperties();\n");
              // The section helper is declared only for a Rule-HTML-Section type (matched in any
              // letter case) when the defining class name is not exactly Rule-HTML-Section.
              if("Rule-HTML-Section".equalsIgnoreCase(type) && !"Rule-HTML-Section".equals((getAssembler().getEffectiveDefiningClass().getName()))){

                  // If the rule being assembled is not itself a section,
                  // add a helper variable for the section runtime object.
                  getAssembler().addImport("com.lanritec.belvarex.priv.runtime.ISectionRuntime");
                  addCode("/** Section helper object. */\n");
                  addCode("\tISectionRuntime pzSection = pzAuto.getSection();;\n\n");
              }
              addCode("\ttry {\n" );

              // The runtime keys repeat the ones used for the search, without pyActionName.
              ExpressionMap includedKeys = new ExpressionMap();
              includedKeys.putExpression("pxObjClass", getAssembler().newStringExpression(streamClass,true));
              includedKeys.putExpression("pyStreamName", getAssembler().newStringExpression(name,true));
              includedKeys.putExpression("pyClassName", getAssembler().newStringExpression(currentClassContext,true));
              if (suffixProperty != null){
                  includedKeys.putExpression(suffixProperty, getAssembler().newStringExpression(suffix,true));
              }
              try {
                  // A FirstUseAssemblerException becomes a tag message, and the generated method
                  // is still closed normally.
                  getAssembler().addCode(includedKeys, "Stream", pageDesc);
              } catch (FirstUseAssemblerException ex) {
                  addMessage("include tag: " + ex.getMessage());
              }

              // The show-me insert is generated only for JSP-based rules that are neither XML
              // rules nor marked Internal.
              boolean isIncludedRuleInternal = "Internal".equals(includedRule.getStringIfPresent("pyMethodStatus"));
              boolean isIncludedRuleDirectiveBased = !getStreamTools().isJSPRule(includedRule); 
              boolean isIncludedRuleXML = includedRule.getClassName().equals("Rule-Obj-XML");              
              if(!isIncludedRuleXML && !isIncludedRuleInternal && !isIncludedRuleDirectiveBased) {
                  ShowMeImpl.oInsert.generateInlinedShowMe(includedRule, getAssembler());
              }
              addCode("\t} finally {\n");

              // Restore the stream properties saved before the include
              addCode("\t\tpega.setStreamProperties(").append(streamPropertyVar).append(");\n");
              addCode("\t}\n" );
              getAssembler().addCode("}\n" );
              // close returns the final method name, which the emitted call below uses.
              methodName = theMethod.close();
              getAssembler().restoreFocus();
          }
          // After focus is restored, the comment and the call are written at the include tag's own
          // position.
          getAssembler().addCode("/* Include stream ").append(includedRule.getString("pzInsKey")).append(" */\n");
          getAssembler().addCode(methodName).append("();\n\n");
          return true;
      }

      // Reached when inlining was ruled out; false makes handleTag reject the buffered code and
      // fall back to the default handling.
      return false;
  }
  
  /**
   * @return true if complex constructs such as regular java code are to be accepted
   */
  @Override
  protected boolean acceptsComplexParams()
  {
      return true;
  }
}
