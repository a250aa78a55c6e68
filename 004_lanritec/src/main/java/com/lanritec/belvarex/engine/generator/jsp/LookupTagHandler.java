package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.engine.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.PositionalParameters;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
**  ITagHandler implementation responsible for
**  handling the "lookup" tag.
**
**  Supported attributes:
**
**      "property" - Reference to the property to lookup [ required ]
**      "value" - Value of the property to lookup [ inlining not supported if absent or a JSP expression ]
**      "className" - Class to use for lookup [ inlining not supported if present ]
**      "formatOutput" - Apply HTML-Property formatting [ inlining not supported if true ]
**
*/
public class LookupTagHandler implements ITagHandler
 {

private static final LogHelper oLog = new LogHelper(LookupTagHandler.class);

  /** CVS Copyright notice. */
  public static final String COPYRIGHT = "Copyright (c) 2003 " +
                                         " Example Software Ltd.";

  /** CVS File version. */
  public static final String VERSION = ModuleVersion.register("$Id: LookupTagHandler.java,v 1.11 2007/04/19 19:18:40 devuser Exp $");

  private static final String ATTRIBUTE_PROPERTY = "property";
  private static final String ATTRIBUTE_VALUE = "value";
  private static final String ATTRIBUTE_CLASSNAME = "className";
  private static final String ATTRIBUTE_FORMAT_OUTPUT = "formatOutput";

  private JSPTagProcessor mProcessor = null;
  private boolean mInlineLookups = false;

  private int mTotalTags = 0;
  private int mUnhandledTagsDueToStyle = 0;
  private int mTotalSimplePropValue = 0;
  private int mTotalConditionalPropValue = 0;
  private int mTotalHTMLProperty = 0;

  private ArrayList mFieldValueLookups = null;

  /**
  **  Creates a handler for the given processor.
  */
  public LookupTagHandler(JSPTagProcessor aProcessor, boolean aEnableLookupInlining)
   {
    mProcessor = aProcessor;
    mInlineLookups = aEnableLookupInlining;
  }

  /** @see ITagHandler::getName */
  public String getName()
   {
    return "lookup";
  }

  /** @see ITagHandler::getShortName */
  public String getShortName()
   {
    return null;
  }

  /** @see ITagHandler::handleStartTag */
  public boolean handleStartTag(HashMap aAttributes)
    throws MalformedStreamException
   {
    mTotalTags++;
    mUnhandledTagsDueToStyle++;
    return true;
  }

  /** @see ITagHandler::handleEndTag */
  public boolean handleEndTag(HashMap aAttributes)
    throws MalformedStreamException
   {
    return true;
  }

  /** @see ITagHandler::handleEmptyElementTag */
  public boolean handleEmptyElementTag(HashMap aAttributes)
    throws MalformedStreamException
   {
    if (aAttributes == null)
     {
      throw new MalformedStreamException("Lookup Tag lacks attributes", mProcessor);
    }

    String sProperty = (String)aAttributes.get(ATTRIBUTE_PROPERTY);
    String val = (String)aAttributes.get(ATTRIBUTE_VALUE);
    String sClassName = (String)aAttributes.get(ATTRIBUTE_CLASSNAME);
    String sFormatOutput = (String)aAttributes.get(ATTRIBUTE_FORMAT_OUTPUT);
    // A missing "formatOutput" leaves this null, which the inlining checks treat the same as
    // false; any text other than "true" (ignoring case) parses to false.
    Boolean bFormatOutput = (sFormatOutput == null) ? null : Boolean.valueOf(sFormatOutput);

    if (sProperty == null)
     {
      throw new MalformedStreamException("The lookup tag requires a \"property\" attribute.", mProcessor);
    }

    // Counted here as well as in handleStartTag, so a tag is counted once whichever form it takes;
    // only start tags raise the unhandled-style count.
    mTotalTags++;

    // The pooled array is filled by resolveReference as [defining class, property name, base
    // context] and is released at once, so its slots must be copied out before the release.
    Object[] objPropInfo = ObjectArrayFactory.acquire(3);
    mProcessor.resolveReference(sProperty, objPropInfo);
    ClassInfo ciPropDefinedOn = (ClassInfo)objPropInfo[0];
    String sPropertyName = (String)objPropInfo[1];
    ClassInfo ciBaseContext = (ClassInfo)objPropInfo[2];
    ObjectArrayFactory.release(objPropInfo);

    // Unresolved references return true and are left as written, because without a defining class
    // and base context there is nothing to record or inline.
    if ((sPropertyName == null) && (ciPropDefinedOn == null))
     {
      return true;
    }

    if (ciPropDefinedOn == null) {
      return true;
    }

    if (ciBaseContext == null) {
      return true;
    }

    // Property usage is recorded before the className and inlining checks, so every resolvable
    // lookup counts as a dependency even when it is not inlined.
    mProcessor.collectLightweightPropertyInfo(ciBaseContext, sProperty, ciPropDefinedOn, sPropertyName, true);

    // if a class name is present, the lookup is not inlined
    if (sClassName != null) {
      return true;
    }

    if (mInlineLookups && mProcessor.isInliningAllowed())
     {
      // The list of inlined lookups is created only when statistics are collected, so a null list
      // means "do not record"; reset sets it back to null.
      if (mProcessor.isStatCollectionEnabled() && (mFieldValueLookups == null))
       {
        mFieldValueLookups = new ArrayList();
      }

      // First of all, if this value is JSP we can't inline it
      if ((val != null) && (!(DefaultTagHandler.isJSPExpression(val)))) {
        // If this option is set to true, autoformatting would be required
          //   which isn't implemented right now so no inlining.
        if ((bFormatOutput == null) || (!(bFormatOutput.booleanValue()))) {
          // first check if we are inlining the lookup of the current step page
          if (ciPropDefinedOn.equals(mProcessor.getCurrentStepPageClass()))
           {
            RuleDependencyInformation rdiLookup = new RuleDependencyInformation();
            // The value is split on literal tab separators into positional parameters before
            // resolution; for example "A\tB" passes "A" and "B".
            String sResult = mProcessor.getExecutable()
                                         .getLocalizedTextForString(
                                            sPropertyName,
                                            (new PositionalParameters("\\t"))
                                            .extractPositionalParameters(val),
                                            rdiLookup
                                          );

            // A result that still holds '{' is treated as carrying unresolved parameter markers
            // and is not inlined; the tag stays as written and is handled at run time.
            if ((sResult != null) && (sResult.indexOf('{') == -1))
             {
              // Only a result tied to one specific rule is recorded with that rule as the
              // dependency; otherwise a field-value dependency is built by hand from the class
              // name, field name and result.
              if (rdiLookup.identifiesSpecificRule())
               {
                if (mFieldValueLookups != null) {
                  mFieldValueLookups.add(StringUtils.concat(0, sProperty, " ", val));
                }
                mProcessor.noteInstanceUsed(rdiLookup);

                mTotalSimplePropValue++;
                mProcessor.appendToStream(sResult);

                // done this way to ensure "SHOW FIELDVALUE" continue working
                rdiLookup.mRequestedFieldValue = val;
                // The show-me markup is appended after the text, so the requested value must be
                // set on the dependency info before this call.
                doShowMe(rdiLookup);
              }
              else
               {
                // set up the necessary information to "fake out" SHOW FIELDVALUE
                StringMap fieldValuekeys = new HashStringMap();
                fieldValuekeys.putString("pxObjClass","Rule-Obj-FieldValue");
                fieldValuekeys.putString("pyClassName","");
                fieldValuekeys.putString("pyFieldName",sPropertyName);
                fieldValuekeys.putString("pyFieldValue",sResult);
                ClassDefinition classDef = ClassDefinitionImpl.getClass("Rule-Obj-FieldValue");
                mProcessor.noteInstanceUsed(fieldValuekeys, ClassDefinitionImpl.getClass("Rule-Obj-FieldValue"));

                mProcessor.appendToStream(sResult);

                // done this way to ensure "SHOW FIELDVALUE" continue working
                rdiLookup.mRequestedObjClass = classDef.getName();
                rdiLookup.mFamilyName = InstanceName.getFamilyName(classDef, fieldValuekeys);
                rdiLookup.mRequestedFieldValue = sResult;
                rdiLookup.mRequestedProperty = sPropertyName;
                rdiLookup.mRequestedClassName = mProcessor.getCurrentStepPageClass().getClassName();
                rdiLookup.mInsKey = "";
                rdiLookup.mRuleSet = "";
                doShowMe(rdiLookup);

              }

              // Returning false tells the processor that the tag has been replaced by the output
              // appended above.
              return false;    // END TAG PROCESSING
            }
           // we are inlining a lookup on a top level page
          }
          else
           {
            // The property must have exactly one '.', with a non-empty page name before it:
            // "Page.Prop" qualifies, while "Prop" and "A.B.C" do not.
            int nFirstPropSep = sProperty.indexOf('.');
            int nLastPropSep = sProperty.lastIndexOf('.');
            // first, we'll check what is the root of the property. If
            // there's none or it's 2+ deep, we can't inline it
            if (nFirstPropSep == -1) {
              return true;
            }

            if (nFirstPropSep == nLastPropSep) {
              String sPageName = sProperty.substring(0, nFirstPropSep);
              if (sPageName.length() == 0) {
                return true;
              }

              // Only pages the processor can resolve to a class may be inlined; requirePage below
              // depends on that class.
              String sDefinedClass = mProcessor.getClassForPageName(sPageName);
              // second, if the root is not declared on the step page, we can't inline it
              if (sDefinedClass == null) {
                return true;
              }

              RuleDependencyInformation rdiLookup = new RuleDependencyInformation();
              String sResult = mProcessor.getExecutable()
                                           .getLocalizedTextForString(
                                                sProperty,
                                                (new PositionalParameters("\\t"))
                                                .extractPositionalParameters(val),
                                                rdiLookup
                                          );

              if ((sResult != null) && (sResult.indexOf('{') == -1))
               {
                if (rdiLookup.identifiesSpecificRule())
                 {
                  if (mFieldValueLookups != null) {
                    mFieldValueLookups.add(StringUtils.concat(0, sProperty, " ", val));
                  }
                  mTotalConditionalPropValue++;
                  mProcessor.noteInstanceUsed(rdiLookup);

                  // done this way to ensure "SHOW FIELDVALUE" continue working
                  rdiLookup.mRequestedFieldValue = val;

                  // The generated JSP writes the inlined text only when the page's mInline_ flag
                  // is true, and otherwise falls back to the original tag. Both branches must be
                  // emitted so the output is still correct when the page is not available in
                  // inline form.
                  mProcessor.appendToStream(StringUtils.concat(0, "<% if (mInline_", sPageName, ") { out.write(\""));
                  // The result is placed inside a Java string literal in the generated JSP, so it
                  // has to be escaped.
                  mProcessor.appendToStream(StringUtils.escapeIntoJavaString(sResult));
                  mProcessor.appendToStream("\");\n%>");
                  doShowMe(rdiLookup);

                  mProcessor.appendToStream("<%} else { %>");
                  mProcessor.appendToStream(mProcessor.getCurrentTag());
                  mProcessor.appendToStream("<%} %>");
                  // requirePage is called only after output has been produced, so the page is
                  // declared only for tags that were actually inlined.
                  mProcessor.requirePage(sPageName, sDefinedClass);

                  return false;    // END TAG PROCESSING
                }
                else
                 {
                  // set up the necessary information to "fake out" SHOW FIELDVALUE
                  StringMap fieldValuekeys = new HashStringMap();
                  fieldValuekeys.putString("pxObjClass","Rule-Obj-FieldValue");
                  fieldValuekeys.putString("pyClassName","");
                  fieldValuekeys.putString("pyFieldName",sPropertyName);
                  fieldValuekeys.putString("pyFieldValue",sResult);
                  ClassDefinition classDef = ClassDefinitionImpl.getClass("Rule-Obj-FieldValue");
                  mProcessor.noteInstanceUsed(fieldValuekeys, ClassDefinitionImpl.getClass("Rule-Obj-FieldValue"));

                  mProcessor.appendToStream(StringUtils.concat(0, "<% if (mInline_", sPageName, ") { out.write(\""));
                  mProcessor.appendToStream(StringUtils.escapeIntoJavaString(sResult));
                  mProcessor.appendToStream("\");\n%>");
                  // done this way to ensure "SHOW FIELDVALUE" continue working
                  rdiLookup.mRequestedObjClass = classDef.getName();
                  rdiLookup.mFamilyName = InstanceName.getFamilyName(classDef, fieldValuekeys);
                  rdiLookup.mRequestedFieldValue = sResult;
                  rdiLookup.mRequestedProperty = sPropertyName;
                  rdiLookup.mInsKey = "";
                  rdiLookup.mRuleSet = "";
                  doShowMe(rdiLookup);

                  mProcessor.appendToStream("<%} else { %>");
                  mProcessor.appendToStream(mProcessor.getCurrentTag());
                  mProcessor.appendToStream("<%} %>");
                  mProcessor.requirePage(sPageName, sDefinedClass);

                  return false;
                }
              }
            }
          }
        }
        else
         {
          // The lookup was not inlined because formatOutput is true; that case is counted here.
          mTotalHTMLProperty++;
        }
      }
      else if ((bFormatOutput != null) && (bFormatOutput.booleanValue()))  // if the value is a JSP expression we are happy as long as the lookup is in HTML
       {
        mTotalHTMLProperty++;
      }
    }

    return true;
  }

  /** @see ITagHandler::reset */
  public void reset()
   {
    // The inlining flag is left as it is, because it is configuration and not a statistic.
    mTotalTags = 0;
    mTotalConditionalPropValue = 0;
    mTotalSimplePropValue = 0;
    mTotalHTMLProperty = 0;
    mUnhandledTagsDueToStyle = 0;
    mFieldValueLookups = null;
  }

  /* @see ITagHandler::writeStatsToLog */
  public void writeStatsToLog()
   {
    oLog.infoForced("[pega:lookup]");
    oLog.infoForced((new StringBuffer()).append("\tInlining Enabled: ").append(mInlineLookups).toString());
    oLog.infoForced((new StringBuffer()).append("\tUnhandled Due To Style: ").append(mUnhandledTagsDueToStyle).toString());

    oLog.infoForced((new StringBuffer()).append("\tSpecify HTML-Property Formatting: ").append(mTotalHTMLProperty).toString());
    oLog.infoForced((new StringBuffer()).append("\tDirectly Inlined: ").append(mTotalSimplePropValue).toString());
    oLog.infoForced((new StringBuffer()).append("\tConditionally Inlined: ").append(mTotalConditionalPropValue).toString());

    oLog.infoForced("\tLookups Inlined:");
    if (mFieldValueLookups != null)
     {
      for (int i = 0; i < mFieldValueLookups.size(); i++)
       {
        oLog.infoForced((new StringBuffer()).append("\t\t").append((String)mFieldValueLookups.get(i)).toString());
      }
    }
  }

  /**
  ** Inlines the show me markup for the
  ** field value described by the given rule information.
  */
  private void doShowMe(RuleDependencyInformation aRuleInfo)
   {
    // appendDirectlyToStream is used rather than appendToStream, because the show-me markup is
    // already prepared for the output stream.
    mProcessor.appendDirectlyToStream(ShowMe.oFieldValue.getInlinedShowMe(aRuleInfo, mProcessor));

  }

}
