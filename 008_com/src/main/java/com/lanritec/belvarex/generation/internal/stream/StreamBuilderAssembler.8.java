package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler implements JavaGenerator
{

   private Context mContext;

   protected String mSource;
   protected boolean mOmitExtraSpace;

   /*
    * All the state relating to the whole Rule
    */
   private static class Context
   {
      public static final int       gBufferAllocSize = 32767;

      protected Context()
      {
      }

      protected StringBuilder       mStream    = new StringBuilder(gBufferAllocSize); // gather the output here

      protected Object              mActive;
      protected Object              mTarget;                                                    // the current target
      protected boolean             mInShowInsert;

      protected ShowInsert          mShowMe;                                                    // data for the call to dynamically link the show-me Rule
      protected ShowInsert          mShowProperty;                                             // data for the call to dynamically link the show-template Rule
      protected ShowInsert          mShowDeclarativeProperty;

      protected ClipboardPage       mListBase;

      protected boolean             mUseLegacy;
      protected boolean             mHintIncluded;

      Map<String, String>           mRequiredPages;
      Set<String>                   mTagHandlerPoolNames;
      Set<String>                   mHTMLPropertyMethods;
   }

   private static class ShowInsert
   {

      private static class ShowOne
      {
         private final RuleCandidate mStreamDef;
         private String              mSource   = null;
         private List                mParsed   = null;
         private boolean             mCompact  = false;

         ShowOne(RuleCandidate aStreamDef, PRThread aThread) 
         {
            // The page is read twice, here and for pyCompact. pyCompact counts only when it is
            // exactly the lowercase string "true".
            mSource = aStreamDef.getPage((EngineDatabase)aThread.getDatabase()).getString("pySourceStream");
            // Always parse the source
            Stream parser = new Stream(mSource, true);
            mParsed = parser.getParsed();
            mCompact = "true".equals(aStreamDef.getPage((EngineDatabase)aThread.getDatabase()).getString("pyCompact"));
            mStreamDef = aStreamDef;
         }

         /**
          * This repoints the caller's mSource and mOmitExtraSpace at this definition and leaves
          * them set after returning. Any later streaming on aCaller sees this definition's values
          * unless they are reset.
          */
         void addToStream(StreamBuilderAssembler aCaller)
         {
            aCaller.mSource = mSource;
            aCaller.mOmitExtraSpace = mCompact;
            aCaller.streamItems(mParsed.iterator());
            // The flush makes this definition's buffered text land inside the current generated
            // branch before the closing brace is added.
            aCaller.flushStream();
         }

         RuleCandidate getRuleCandidate() { return mStreamDef; }
      }

      protected ShowOne[] mOptions;
      ShowMe              mShowMe; // The original show-me stream token

      protected ShowInsert()
      {
      }

      void useDefinition(StreamBuilderAssembler aCaller)
      {
         aCaller.addCode("if (").append(mShowMe.getInlinedConditionForBuilder()).append(") {\n");

         if (!aCaller.noInlining()) {
            String templateName = null;
            for (int showMeRuleIdx = 0; showMeRuleIdx < mOptions.length; showMeRuleIdx++) {
               RuleCandidate candidate = mOptions[showMeRuleIdx].getRuleCandidate();
               if (candidate.getTemplateName() != null) {
                  // 1st found template will be used
                  templateName = candidate.getTemplateName();
                  break;
               }
            }

            // If we are going to need a RuleChooser eventually, we should create it at the top
            String chooserVar = aCaller.getUniqueID("showMeRuleChooser");
            // With zero or one option no RuleChooser is declared and no circumstance test is
            // emitted. The single option's body is wrapped only in a plain block.
            boolean isOnly = mOptions.length <= 1;
            if (!isOnly) {
               // The first candidate in mOptions order that has a template name decides which kind
               // of RuleChooser is built. Candidates after it are not consulted.
               if (templateName == null) {
                  aCaller
                     .addCode("RuleChooser ")
                     .append(chooserVar)
                     .append(
                        " = ((PegaDatabase) tools.getDatabase()).getRuleChooser(tools.getThread());\n");
               } else {
                  FUAInstance.generateCodeToCreateTemplateRuleChooser(aCaller, chooserVar, aCaller.getPageDescriptor(null, false).getClassName());
               }
            }

            boolean firstIfClause = true;
            for (int showMeRuleIdx = 0; showMeRuleIdx < mOptions.length; showMeRuleIdx++) {
               // isLast is computed before the look-ahead moves showMeRuleIdx forward. If
               // duplicates run to the end of mOptions, the group is still treated as not last and
               // gets a ruleApplies test rather than the final bare else.
               boolean isLast = (showMeRuleIdx + 1 == mOptions.length);

               RuleCandidate candidate = mOptions[showMeRuleIdx].getRuleCandidate();

               Collection duplicates = null;
               if (!isLast) {
                  // Look ahead for overlaps
                  for (int nextCandidateIdx = showMeRuleIdx + 1; nextCandidateIdx < mOptions.length; nextCandidateIdx++) {
                     RuleCandidate possibleDuplicate = mOptions[nextCandidateIdx].getRuleCandidate();
                     if (PREngineProvider.getData().invokeRuleChooserRulesAreAsGood(candidate, possibleDuplicate)) {
                        if (duplicates == null) {
                           duplicates = new ArrayList();
                        }
                        duplicates.add(possibleDuplicate);
                        // Every candidate that invokeRuleChooserRulesAreAsGood ranks as good as
                        // the current one is consumed here by advancing the outer index, so the
                        // outer loop resumes after the last such duplicate. The scan stops at the
                        // first candidate that is not as good, so only a contiguous run of
                        // duplicates is grouped.
                        showMeRuleIdx++;
                     } else {
                        break;
                     }

                  }
               }

               aCaller
                  .addCode("/* handling ")
                  .append(showMeRuleIdx)
                  .append(" of ")
                  .append(mOptions.length)
                  .append(" show-me definitions")
                  .append(isLast ? " (isLast) " : " ")
                  .append(isOnly ? " (isOnly) " : " ")
                  .append("*/\n");

               String circumstanceProperty = candidate.getCircumstanceProperty();
               String circumstanceVal = candidate.getCircumstanceVal();
               String circumstanceDateProperty = candidate.getCircumstanceDateProperty();
               Date circumstanceDate = candidate.getCircumstanceDate();
               RuleResolutionStatistics.CircumstanceType circumstanceType = candidate.getCircumstanceType();
               Date startDate = candidate.getStartDate();
               Date endDate = candidate.getEndDate();

               if (!isOnly) {
                  String ifString;
                  if (firstIfClause) {
                     ifString = "if";
                     firstIfClause = false;
                  } else {
                     // The last option gets a plain else with no ruleApplies test, so it acts as
                     // the fallback when no earlier circumstance matches. Options after the first
                     // are emitted only as else branches, so their order decides which one wins at
                     // runtime.
                     if (isLast) {
                        ifString = "} else";
                     } else {
                        ifString = "} else if";
                     }
                  }
                  aCaller.addCode(ifString);
                  if (!isLast) {
                     String circumstancePropertyString = circumstanceProperty == null ? "null" : StringUtils.concat(0, "\"",
                        circumstanceProperty, "\"");
                     String circumstanceValString = circumstanceVal == null ? "null" : StringUtils.concat(0, "\"", circumstanceVal, "\"");
                     String circumstanceDatePropertyString = circumstanceDateProperty == null ? "null" : StringUtils.concat(0, "\"",
                        circumstanceDateProperty, "\"");
                     // Unlike the other fields, a null circumstance type becomes the bare token
                     // NONE rather than a quoted string. The generated code then reads
                     // CircumstanceType.valueOf(NONE), so it relies on NONE resolving in the
                     // generated class.
                     String circumstanceTypeString = circumstanceType == null ? "NONE" : "\"" + circumstanceType + "\"";
                     String circumstanceDateString = circumstanceDate == null ? "null" : StringUtils.concat(0, "\"", PREngineProvider.getExec()
                        .getDateTimeUtils().formatDateTimeStamp(circumstanceDate), "\"");
                     String startDateString = startDate == null ? "null" : StringUtils.concat(0, "\"", PREngineProvider.getExec()
                        .getDateTimeUtils().formatDateTimeStamp(startDate), "\"");
                     String endDateString = endDate == null ? "null" : StringUtils.concat(0, "\"", PREngineProvider.getExec().getDateTimeUtils()
                        .formatDateTimeStamp(endDate), "\"");
                     aCaller
                        .addCode(" (")
                        .append(chooserVar)
                        .append(".ruleApplies(new RuleCharacteristicsImpl(")
                        .append(circumstancePropertyString)
                        .append(", ")
                        .append(circumstanceValString)
                        .append(", ")
                        .append(circumstanceDatePropertyString)
                        .append(", ")
                        .append("RuleResolutionStatistics.CircumstanceType.valueOf(")
                        .append(circumstanceTypeString)
                        .append(")")
                        .append(", ")
                        .append(circumstanceDateString)
                        .append(", ")
                        .append(startDateString)
                        .append(", ")
                        .append(endDateString)
                        .append(", tools))) ");
                  }
               }
               aCaller.addCode("{\n");

               if (duplicates == null) {
                  aCaller.addCode("/* Show-Me Rule instance ").append(candidate).append(" */\n");
                  // Blocked candidates emit only a message comment and contribute no output. The
                  // branch still exists, so a blocked circumstance match produces nothing rather
                  // than falling through to a later option.
                  if (candidate.getAvailability().equals("Blocked")) {
                     aCaller.addCode("/* ").append(
                        PREngineProvider.getSession().getRuleMessage(
                           StringUtils.concat(0, "FUAInstance-Blocked\t", candidate.getHandle()), aCaller.getDatabase())).append(" */\n");
                  } else {
                     mOptions[showMeRuleIdx].addToStream(aCaller);
                  }
               } else {
                  // There are duplicates
                  aCaller.addCode("/*\n* There are duplicate Rule versions:\t");
                  aCaller.addCode("\n*\t").append(candidate);
                  Iterator duplicateIter = duplicates.iterator();
                  while (duplicateIter.hasNext()) {
                     aCaller.addCode("\n*\t").append(duplicateIter.next());
                  }
                  aCaller.addCode("\n*/");
                  // Duplicate groups emit no stream content at all, only comments naming the
                  // conflicting versions and a message keyed by class and stream name.
                  aCaller.addCode("/* ").append(
                     PREngineProvider.getSession().getRuleMessage(
                        StringUtils.concat(0, "FUAInstance-MultipleDefaultRules\t" + candidate.getInstanceClass(), "\t", candidate.getPage((EngineDatabase)aCaller.getDatabase()).getString(
                           "pyStreamName")), aCaller.getDatabase())).append(" */\n");

               }
            }
            // This closes the final branch of the if / else-if chain that was opened per option.
            // When isOnly is true there is no chain, and this brace closes the bare block opened
            // at 228.
            aCaller.addCode("}\n");

         } else {
            // Not inlining; emit a dynamic call keyed by class and stream name
            try {
               ExpressionMap keys = new ExpressionMap();
               // Only the first option's class and stream name key the dynamic call, so every
               // option is assumed to share these keys. An empty mOptions would throw here.
               ClipboardPage page = mOptions[0].getRuleCandidate().getPage((EngineDatabase)aCaller.getDatabase());
               keys.put("pxObjClass", aCaller.newStringExpression(page.getString("pxObjClass"), true));
               keys.put("pyStreamName", aCaller.newStringExpression(page.getString("pyStreamName"), true));
               aCaller.addCode("/* this is where the Virtual Table Differs for ShowMe */\n");
               aCaller.addCode(keys, aCaller.getAspect());
            } catch (FirstUseAssemblerException e) {
               aCaller.reportError(null, e.getMessage());
            }
         }
         // This closes the "if (" opened at the start of this method around the show-me condition.
         // It applies in both the inlining and the non-inlining paths.
         aCaller.addCode("}\n");
      }

   }

   /**
    * Generate Java code for handling various HTML insert tags in a stream.
    *
    * @param aItem is a representation of the item to include
    */
   void doHTMLInsert(Stream.HTMLInsert aItem)
   {
      // The context is created lazily on the first insert. Its mStream buffer starts with room for
      // 32767 characters.
      if (mContext == null) {
         mContext = new Context();
      }

      switch (aItem.mOption) {
         case -3:
         case -2:
         case -1:
         case 1:
         case 2:
         case 3:
            {
               // Inside a parameter target, the negative options just append the attribute with no
               // runtime test, and the positive options 1 to 3 emit nothing. The break leaves the
               // outer case.
               if (mContext.mTarget instanceof Parameter) {
                  switch (aItem.mOption) {
                     case -3:
                        mContext.mStream.append(" selected");
                        break;
                     case -2:
                     case -1:
                        mContext.mStream.append(" checked");
                        break;
                     default:
                        break;
                  }
                  break;
               }
               boolean asDefault = aItem.mOption < 0;
               StringExpression target = newStringExpression();
               target.appendExpression("tools.getTargetName()");

               // A literal target name turns off default mode, so a null target value is never
               // treated as a match.
               if (target.isLiteral()) {
                  asDefault = false;
               }

               StringExpression parm;
               String opposite = null;
               if (aItem.mParam != null) {
                  parm = getParameter(aItem.mParam);
                  if (parm.isLiteral()) {
                     opposite = getOpposite(parm.toString());
                  }
               } else {
                  // Without a parameter, only default mode does anything: it tests for a null
                  // target value and uses "*" as the opposite value.
                  if (!asDefault) {
                     break;
                  }
                  parm = null;
                  opposite = "*";
               }

               flushStream();

               addCode("if (");
               if (parm == null) {
                  addCode("tools.getTargetValue() == null");
               } else {
                  if (asDefault) {
                     addCode("tools.getTargetValue() == null || ");
                  }
                  addCode("(");
                  parm.addExpression(true, false);
                  addCode(").equals(tools.getTargetValue())");
               }
               addCode(") {\n");

               switch (aItem.mOption) {
                  case -3:
                  case 3:
                     mContext.mStream.append(" selected");
                     break;
                  case -2:
                  case 2:
                     mContext.mStream.append(" checked");
                     break;
                  case -1:
                  case 1:
                     mContext.mStream.append(" type=hidden name=\"");
                     if (target.isLiteral()) {
                        mContext.mStream.append(target.toString());
                     } else {
                        flushStream();
                        addCode("tools.appendString(");
                        target.addExpression(true, false);
                        addCode(");\n");
                     }
                     mContext.mStream.append("\" value=\"");

                     // A non-literal parameter has no compile-time opposite, so it is computed at
                     // runtime through tools.getOpposite.
                     if (opposite == null) {
                        flushStream();
                        addCode("tools.appendString(tools.getOpposite(");
                        parm.addExpression(true, false);
                        addCode("));\n");
                     } else {
                        mContext.mStream.append(opposite);
                     }
                     mContext.mStream.append("\"><input checked");
                     break;
                  default:
                     break;
               }

               flushStream();
               addCode("}\n");
            }
            break;
         case 11:
            {
               StringExpression parm = newStringExpression();

               parm.appendExpression("tools.getThread().getThreadPage().getString(\"pxReqURI\")");
               parm.appendString("?");
               parm.append(getParameter(aItem.mParam));

               // The action value is built from the request URI, "?", and the parameter. For
               // example, "/prweb" with "a=1" gives action="/prweb?a=1".
               flushStream(" action=\"");
               addCode("tools.appendURL(");
               parm.addExpression(true, false);
               addCode(");\n");

               mContext.mStream.append('"');
            }
            break;
         case 12:
            mContext.mStream.append(" method='post'");
            break;
         case 13:
            mContext.mStream.append(" target='_self'");
            break;
         case 14:
            {
               flushStream("\n<input type=hidden name=pzFromFrame value=\"");
               addCode("tools.appendString(tools.getThread().getThreadPage()").append(
                  ".getString(\"pyHTMLFrame\"));\n");
               flushStream("\">\n<input type=hidden name=pzUseThread value=\"");
               addCode("tools.appendString(tools.getThread().getThreadPage()").append(
                  ".getString(\"pyThreadUse\"));\n");
               flushStream("\">\n<input type=hidden name=pzTransactionId value=\"");
               addCode("tools.appendString(tools.getThread().getThreadPage()").append(
                  ".getString(\"pxClientExchange\"));\n");
               flushStream("\">\n<input type=hidden name=pzPrimaryPageName value=\"");
               // The primary page name is written only when a primary page exists. Otherwise the
               // value attribute is left empty.
               addCode("if (tools.getPrimaryPage() != null) {\n");
               addCode("\ttools.appendString(tools.getPrimaryPage().getName());\n");
               addCode("}\n");
               mContext.mStream.append("\">");
            }
            break;

         case 15:
            {
               StringExpression parm;

               // With no parameter, the name comes from the current target. That is the
               // parameter's own name expression when the target is a parameter, or the runtime
               // target name otherwise.
               if (aItem.mParam == null) {
                  if (mContext.mTarget instanceof Parameter) {
                     parm = ((Parameter)mContext.mTarget).mName;
                  } else {
                     parm = newStringExpression("tools.getTargetName()", false);
                  }
               } else {
                  switch (((Stream.Value)aItem.mParam).mOption) {
                     case -9:
                        {
                           parm = getParameter(((Stream.ValueParm)aItem.mParam).mParam);
                        }
                        break;
                     case 39:
                        parm = null;
                        break;
                     default:
                        {
                           Object target = getReference((Stream.Value)aItem.mParam);
                           // A ClipboardProperty reference is reported as an error and produces no
                           // name attribute. References resolving to null are skipped silently.
                           if (target instanceof ClipboardProperty) {
                              reportError(aItem, "StreamBuilderAssembler-TargetConst");
                              parm = null;
                           } else if (target != null) {
                              parm = newStringExpression(((Property)target).getExpression() + ".getEntryHandle()", false);
                           } else {
                              parm = null;
                           }
                        }
                        break;
                  }
               }
               if (parm != null) {
                  mContext.mStream.append(" name=\"");
                  if (parm.isLiteral()) {
                     mContext.mStream.append(parm.toString());
                  } else {
                     flushStream();
                     addCode("tools.appendString(");
                     parm.addExpression(true, false);
                     addCode(");\n");
                  }
                  mContext.mStream.append('"');
               }
            }
            break;
         case 16:
            flushStream();

            switch (((Stream.Value)aItem.mParam).mOption) {
               case -9:
                  {
                     StringExpression parm = getParameter(((Stream.ValueParm)aItem.mParam).mParam);
                     // The target set here is read by later insert options (1 to 3 and 15) until
                     // option 17 clears it or another option 16 replaces it.
                     mContext.mTarget = new Parameter(parm);

                     addCode("tools.putTarget(");
                     parm.addExpression(true, false);
                     addCode(");\n");
                  }
                  break;
               case 39:
                  {
                     addCode("tools.putTarget(\"\");\n");
                     // An empty parameter target is recorded as a Parameter with a null name.
                     // Option 15 without a parameter would then read that null as its name
                     // expression.
                     mContext.mTarget = new Parameter(null);
                  }
                  break;
               default:
                  mContext.mTarget = getReference((Stream.Value)aItem.mParam);
                  if (mContext.mTarget instanceof ClipboardProperty) {
                     reportError(aItem, "StreamBuilderAssembler-TargetConst");
                     mContext.mTarget = null;
                  }
                  if (mContext.mTarget == null) {
                     addCode("tools.putTarget(null);\n");
                  } else {
                     addCode("tools.putTarget(").append(((Property)mContext.mTarget).getExpression()).append(");\n");
                  }

            }
            break;
         case 17:
            flushStream();
            addCode("tools.putTarget(null);\n");
            mContext.mTarget = null;
            break;
         case 18:
            flushStream();
            addCode("if (! tools.includeShowMe()) {\n");
            addCode("\ttools.appendString(");
            getParameter(aItem.mParam).addExpression(true, false);
            addCode(");\n");
            addCode("}\n");
            break;

         default:
            break;
      }
   }

   /**
    * For an HTML form parameter, create the opposite value
    * (TRUE <--> FALSE)
    */
   public static String getOpposite(String aValue)
   {
      // The value is trimmed first. Empty gives "*", a single known flag letter or digit flips
      // case-preserved (for example "Y" gives "N" and "0" gives "1"), and exactly "true" or
      // "false" swap. Anything else, including "TRUE", gives a single space.
      aValue = aValue.trim();
      switch (aValue.length()) {
         case 0:
            return "*";
         case 1:
            switch (aValue.charAt(0)) {
               case 'N':
                  return "Y";
               case 'n':
                  return "y";
               case 'Y':
                  return "N";
               case 'y':
                  return "n";
               case 'T':
                  return "F";
               case 't':
                  return "f";
               case 'F':
                  return "T";
               case 'f':
                  return "t";
               case '1':
                  return "0";
               case '0':
                  return "1";
               default:
                  return " ";
            }
         case 4:
            if (aValue.equals("true")) {
               return "false";
            }
            break;
         case 5:
            if (aValue.equals("false")) {
               return "true";
            }
            break;
      }
      return " ";
   }

   protected static final LogHelper oLog           = new LogHelper(StreamBuilderAssembler.class);
   // This method will build the object that represents a cascade of cached Show-Me rules
   private ShowInsert getShowInsert(ShowMe aShowMe, StringMap aKeys, String aPredicate)
   {
      Collection definitions = null;
      try {
         definitions = ((FUAManagerImpl)getManager()).mDatabase.openAllVersions(aKeys);
      } catch (DatabaseException aErr) {
         oLog.error("DatabaseException reading " + aKeys.getString("pxObjClass") + "=" + aKeys.getString("pyStreamName"), aErr);
         return null;
      }
      // A database error and an empty result both yield null. Callers must handle a missing
      // show-me insert.
      if ((definitions == null) || (definitions.size() == 0)) {
         oLog.info(aKeys.getString("pxObjClass") + "=" + aKeys.getString("pyStreamName") + " not available");
         return null;
      }
      ShowInsert result = new ShowInsert();
      result.mOptions = new ShowInsert.ShowOne[definitions.size()];
      result.mShowMe = aShowMe;
      Iterator iter = definitions.iterator();
      // The array is sized from definitions.size() and filled in iteration order. That order
      // becomes the if / else-if order used in useDefinition.
      for (int idx = 0; idx < result.mOptions.length; idx++) {
         RuleCandidate candidate = (RuleCandidate)iter.next();
         // Instance usage is recorded only when inlining, since only then is the definition's
         // content compiled into this output.
         if (!noInlining()) {
            ClipboardPage theOne = candidate.getPage((EngineDatabase)getDatabase());
            getManager().noteInstanceUsed(theOne, null);
         }
         // Every definition is read and parsed up front, even when not inlining, which uses only
         // the first one's keys.
         result.mOptions[idx] = new ShowInsert.ShowOne(candidate, getThread());
      }
      return result;
   }
}
