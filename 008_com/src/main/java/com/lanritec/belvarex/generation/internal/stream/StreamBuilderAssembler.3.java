package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.library.LibraryMetadataCache;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPCompilerShell;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.ShowMeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler implements JavaGenerator
{
   protected static final LogHelper oLog = new LogHelper(StreamBuilderAssembler.class);

   protected static final boolean bSanityCheckJSPCompilerBypass;
   
   private static class Context
   {
      public static final int gBufferAllocSize = 32767;
      protected Context() {}
      
      // needs to be allocated for each stream
      protected StringBuilder mStream = new StringBuilder(gBufferAllocSize);
      protected Object mActive = null;
      protected Object mTarget = null;
      
      protected boolean mInShowInsert = false;
      protected ShowInsert mShowMe = null;
      protected ShowInsert mShowProperty = null;
      protected ShowInsert mShowDeclarativeProperty = null;
      protected ClipboardPage mListBase = null;
      
      protected boolean mUseLegacy = false;
      protected boolean mHintIncluded = false;
      Map<String,String> mRequiredPages = null;
      Set<String> mTagHandlerPoolNames = null;
      Set<String> mHTMLPropertyMethods = null;
   }
   
   private Context mContext;
   
   protected String mSource;

   private byte mClassCode = -1;
   
   protected boolean mOmitExtraSpace;

   private boolean mBypassJSPCompiler = false;

   private Map<String, LiteweightPropertyDefinition> mLWPropertyInfo = null;

   private Map<String, String> mStreamProperties = null;
   
   //----------------------------------------------------------------------------
   /**
    * Generates the Java code for the stream content.
    */
   private void generateJSP()
   {
      ClipboardProperty sourceStream = getDefinition().getProperty(".pySourceStream");
      mSource = sourceStream.getStringValue();
      if (isSectionNonAuto()) {
         // Section can be 'non-auto' i.e. they don't have auto-generated HTML or Javascript aspects.
         // For such sections we do a basic sanity check on their contents prior to compiling in order to 
         // prevent a public method from executing arbitrary Java code.
         
         checkForJavaCodeInjection( mSource );
      }
      if (mSource != null && mSource.length() > 0)
      {
         if (mContext == null)
            mContext = new Context();
         
         // A local copy is used so that detecting JSP tags in this source forces the compiler for
         // this run only, leaving mBypassJSPCompiler unchanged.
         boolean bypassJSP = mBypassJSPCompiler;
         if (bypassJSP && bSanityCheckJSPCompilerBypass) {
            // This path is used to short circuit JSP compiler for UI content. If the content has anything resembling
            // JSP tags, then the JSP compiler would be invoked ensuring that JSP tags are processed properly.
            
            if (mSource.indexOf("<%") >= 0) {
               // Found a <% JSP tag, so force JSP compiler processing.
               
               bypassJSP = false;
            } else if (mSource.indexOf("<pega:") >= 0) {
               // Found a <pega: JSP tag, so force JSP compiler processing.
               
               bypassJSP = false;
            }
            else if (mSource.indexOf("<p:") >= 0) {
               // Found a <p: JSP tag, so force JSP compiler processing.
               
               bypassJSP = false;
            }
            if (!bypassJSP) {
               // If we are forcing JSP compiler to be active during run time then log a message.
               
               // If we are assembling the streams then we don't need to do it.
               
               if (isRuntime())
                  oLog.warnForced("Forcing JSP compilation because JSP tags were detected in stream "+getDefinition().getString("pzInsKey"));
            }
         }
         
         if (bypassJSP)
            addCode(mSource);
         else
         {
            boolean isHTML;
            // class codes whose streams are parsed as HTML
            switch (mClassCode) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 8:
               case 9:
                  isHTML = true;
                  break;
               default:
                  isHTML = false;
                  break;
            }
            // For class code 6 streams that are not JSP, compaction is on unless pyCompact is
            // exactly "false"; for all others it is on only when pyCompact is exactly "true".
            if (!isJSP() && mClassCode == 6) 
               mOmitExtraSpace = !"false".equals(getDefinition().getString("pyCompact")); 
            else
               mOmitExtraSpace = "true".equals(getDefinition().getString("pyCompact"));
            
            if (isJSP())
            {
               try {
                  // get tokens from parse
                  JSPCompilerShell compilerShell = new JSPCompilerShell(this);
                  compilerShell.execute();
               }
               catch(JSPException aErr)
               {
                  sourceStream.addMessage(aErr.getMessage());
                  // The "if (true)" wrapper lets the throw stand before code emitted later without
                  // the Java compiler rejecting that code as unreachable.
                  addCode("if (true) {\n");
                  // The JSP error is reported twice: as a message on the source property, and as
                  // generated code that throws when the stream runs.
                  addCode("\tthrow new UnresolvedAssemblyError(\"").append(StringUtils.escapeIntoJavaString(aErr.getMessage())).append("\");\n");
                  addCode("}\n");
               }
            }
            else
            {
               Stream parser = null;
               if (!isJSP()) {
                  parser = new Stream(mSource,isHTML);
                  // get diagnostics from parser
                  if (isEditing() && parser.getDiagnostics().length > 0)
                  {
                     StringBuilder msgDescr;
                     Stream.Diagnostic[] diagnostics = parser.getDiagnostics();
                     for (int idx=0; idx < diagnostics.length; idx++)
                     {
                        msgDescr = new StringBuilder("StreamBuilderAssembler-msg\t");
                        msgDescr.append(diagnostics[idx].mRow).append('\t').append(diagnostics[idx].mCol);
                        msgDescr.append('\t').append(diagnostics[idx].mMsgDescr);
                        sourceStream.addMessage(msgDescr.toString());
                     }
                  }
               }
               if (!isJSP())
               {
                  // write code from parse; class code 3 streams over a fixed list
                  if (mClassCode != 3)
                     streamItems(parser.getParsed().iterator());
                  else
                     writeFixedListCode(parser);
               }
            }
         }
         // flushStream runs after every path, including bypass and JSP errors, so any pending
         // stream text is written out.
         flushStream();

         if (!isJSP() && isRuntime())
            addHTMLShowMeCode();
      }
   }
   
   //----------------------------------------------------------------------------
   /**
    * Generates the Java code for a JSP fragment, wrapped in a try block.
    */
   public void generateJSPFragment(String aSource, StringBuffer aErrors)
   {
      if (aSource != null && aSource.length() > 0)
      {
         if (mContext == null)
            mContext = new Context();
         
         mOmitExtraSpace = "true".equals(getDefinition().getString("pyCompact"));
         // mSource is swapped for the fragment because JSPCompilerShell reads the source from this
         // assembler; finally restores it even when compilation fails.
         String originalSource = mSource;
         try {
            mSource = aSource;
            // The try opened here is always closed by the catch added in finally, so the generated
            // code stays balanced when compilation fails. The catch turns any Throwable into a
            // RuntimeException.
            addCode("try {\n");
            
            // get tokens from parse
            JSPCompilerShell compilerShell = new JSPCompilerShell(this);
            compilerShell.execute();
         }
         catch(JSPException aErr){
            // aErrors may be null; then the error is only logged.
            if (aErrors != null) {
               aErrors.append(aErr.getMessage()); 
            }
            oLog.error( "Problem processing JSP snippet [" + aSource +"] for " + getDefinition().getString("pzInsKey"), aErr);
         } finally {
            mSource = originalSource;
            addCode("} catch(Throwable t) {\nthrow new RuntimeException(\"Problem in JSP fragment\", t);\n}\n");
         }
         
         // write code from parse
         flushStream();
      }
   }
   
   //----------------------------------------------------------------------------
   // include HTML generation code
   private void generateControl()
   {
      // The control format is used only when input mode is off or the active property cannot be
      // modified or is special; otherwise the else branch streams the Default HTML property.
      addCode("if (!tools.useModeInput() || !tools.getActive().isModifiable() || tools.getActive().isSpecial()) {\n");
      
      ClipboardPage modePage = getDefinition().getPage(".pyModes(2)");
      
      // Missing prepend and append values are set to empty strings before the page is passed to
      // pzGenerateFormat.
      if (modePage.getStringIfPresent("pyAutoPrepend") == null) {
         modePage.putString("pyAutoPrepend", "");
      }
      
      if (modePage.getStringIfPresent("pyAutoAppend") == null) {
         modePage.putString("pyAutoAppend", "");
      }
      
      try {
         LibraryMetadataCache libHlpr = LibraryMetadataCache.getInstance();
         // The control library is extracted if needed before its class is loaded through the
         // assembled class loader.
         libHlpr.extractLibraryIfNeeded(getThread(), "com.belvarex.generated.pega_uiengine_pzcontrol");
         
         Class controlLibrary = FUAInstance.getAssembledClassLoader(findExecutable()).loadClass("com.belvarex.generated.pega_uiengine_pzcontrol");
         Method generateFormatMethod = controlLibrary.getMethod("pzGenerateFormat", String.class, ClipboardPage.class, StringBuffer.class, boolean.class );
      
         // The pzGenerateFormat rule is recorded as a dependency of this stream. If it cannot be
         // opened, an error is logged and assembly goes on.
         noteControlFormatLibraryAsDependency();
         
         StringBuffer code = new StringBuffer();
         generateFormatMethod.invoke(null, "tools.getActiveValue()", modePage, code, Boolean.TRUE);
         
         // we want to remove the leading <%= which we asked it to produce but in this case we want to produce code not a stream
         code.delete(0, code.indexOf("<%=") + 3);            
         // we want to remove the trailing %> which we asked it to produce but in this case we want to produce code not a stream
         code.delete(code.lastIndexOf("%>"), code.length());
         
         addCode("tools.appendString(").append(code.toString()).append(");\n");
         
      }
      catch( ClassNotFoundException ex )
      {
         throw new PRRuntimeException("Cannot access Control assembly library", ex);
      }
      catch( NoSuchMethodException ex )
      {
         throw new PRRuntimeException("Cannot access Control assembly library", ex);
      }
      catch( IllegalAccessException ex )
      {
         throw new PRRuntimeException("Cannot access Control assembly library", ex);
      }
      catch( InvocationTargetException  ex )
      {
         throw new PRRuntimeException("Exception while executing Pega-UIEngine.pzGenerateFormat method.", ex);
      }
      
      addCode("} else {"); 
      
      addCode("// non auto-generated streams cannot use auto-generated properties for input; defer to Default\n");
      
      addImport("com.lanritec.belvarex.pub.util.StringMap");
      addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
      addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
      
      // stream the Default HTML-Property instead
      addCode("final StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
      addCode("keys.putString(\"").append("pxObjClass").append("\", \"").append("Rule-HTML-Property").append("\");\n");
      addCode("keys.putString(\"").append("pyStreamName").append("\", \"Default\");\n");
      addCode("tools.appendStream(keys);");
      addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(keys);\n");
      addCode("}");
   }
   
   private void noteControlFormatLibraryAsDependency()
   {
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap libraryMethodKeys = smFactory.acquire();
        libraryMethodKeys.putString("pxObjClass", "Rule-Utility-Function");
        libraryMethodKeys.putString("pyLibraryName", "pzControl");
        libraryMethodKeys.putString("pyFunctionName", "pzGenerateFormat");
        
        try {
           ClipboardPage libMethod = findExecutable().getDatabase().open(libraryMethodKeys, false);

           noteInstanceUsed(libMethod);
        }
        catch (DatabaseException dbe) {
           oLog.error("Failed to open Rule-Utility-Method pzControl.pzGenerateFormat.  Will not note it as a dependency to " + getDefinition().getString("pzInsKey"));
        }
        
        // The keys map is released after the try/catch, since DatabaseException is caught there.
        smFactory.release(libraryMethodKeys);
   }
   
   //----------------------------------------------------------------------------
   // indicates if this HTML is "regular HTML" or a control
   private boolean isHTMLControl()
   {
      return mClassCode == 2 && getDefinition().getBoolean(".pyAutoHTML");
   }
   
   //----------------------------------------------------------------------------
   // indicates if this section uses "advanced" dynamic parameters
   private boolean isAdvanceParameterSection()
   {
      // NOTE: Any stream that is a section and has a section param page set is
      //       designated as having dynamic parameters.
      String sectionParamPageClass = getDefinition().getString("pzSectionParamPageClass").trim();
      // Any non-blank pzSectionParamPageClass makes this a section with dynamic parameters.
      return !sectionParamPageClass.equals("");
   }

   //----------------------------------------------------------------------------
   // indicates if this stream has no auto-generated HTML
   private boolean isSectionNonAuto()
   {
      return !getDefinition().getBoolean(".pyAutoHTML");
   }

   private void generateDataAccessAuditing()
   {
      // Only data access streams can be audited.
      if ((mClassCode == 8 || mClassCode == 9) && getDefinition().getBoolean("pyAuditUse"))
      {
         String auditMethod = getUniqueID("audit");
         addCode(auditMethod).append("();\n");

         focusOnSupport();
         addCode("/**\n");
         addCode(" * Calls audit activity for ").append(getDefinition().getString("pzInsKey")).append("\n");
         addCode(" */\n");
         addCode("private void ").append(auditMethod).append("() {\n");
         addCode("\tif (!pega.isResearchMode()) {\n");
         String auditWhenName = getDefinition().getString("pyAuditWhenName");
         addCode("\t\tboolean when = true;\n");
         // With no pyAuditWhenName, "when" stays true and the audit activity always runs.
         if (auditWhenName.length() > 0)
         {
             StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
             StringMap keys = smFactory.acquire();
            
             try
             {
                keys.putString("pxObjClass", "Rule-Obj-When");
                keys.putString("pyClassName", getDefinition().getString("pyClassName"));
                keys.putString("pyBlockName", auditWhenName);

                RuleResolutionCandidates results = ((PegaDatabase) getDatabase()).openAllVersionsWithStats(keys);

                RuleResolutionStatistics stats = results.getStats();

                // If there were candidate when's that resolved on more than one class then we shouldn't inline.
                // If vtables are used for When then we don't inline either.
                boolean isInliningSafe = (!noInlining())
                                    && ((results.getCandidates().size() > 0) && stats.wereCandidatesDefinedOnSingleClass());
                isInliningSafe = isInliningSafe && !PREngineProvider.getGen().useVTableFor("When");

                if (isInliningSafe) {
                   // Marks the code buffer so that anything written while inlining the when can be
                   // rolled back if inlining fails part way.
                   getManager().getCodeBuffer().mark();
                   try {
                      // inline the when, if not possible use invokeWhen
                      
                      PageDescriptor pageDesc = mAssemblerBase.createPageDescriptor(null, getDefinition().getString("pyClassName"), false, false);
                      String evaluateMethodName = PREngineProvider.getExec().getFUAWhenUtil().inlineWhenBlock(this, getDefinition().getString("pyClassName"), pageDesc, getDefinition().getString("pyAuditWhenName"));
                      
                      addCode("\t\twhen = ").append(evaluateMethodName).append("();\n");
                   }
                   catch ( FirstUseAssemblerException e )  {
                      getManager().getCodeBuffer().rejectToMark();
                      // rejectToMark discards the partial inline code, and a fresh mark is needed
                      // because acceptToMark below always runs and expects an open mark on both
                      // the inline and the fallback path.
                      getManager().getCodeBuffer().mark(); // need a new one
                      addCode("when = pega.invokeWhen(").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyAuditWhenName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(");");
                   }
                   getManager().getCodeBuffer().acceptToMark();
                }
                else
                {
                   addCode("when = pega.invokeWhen(").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyAuditWhenName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(");");
                }
             } catch (DatabaseException dbe) {
                oLog.error("Could not determine if when block "+auditWhenName+" can be inlined.");
                addCode("when = pega.invokeWhen(").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyAuditWhenName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(");");
             } finally {
                smFactory.release(keys);
             }
         }
         addCode("\t\tif(when){\n");

         addImport("com.lanritec.belvarex.pub.util.StringMap");
         addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
         addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
         
         addCode("\t\t\tStringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
         addCode("\t\t\tParameterPage paramPage = new ParameterPage();\n");
         addCode("\t\t\tparamPage.putString(\"pyRuleClass\", \"").append(getDefinition().getString("pxObjClass")).append("\");\n");
         addCode("\t\t\tparamPage.putString(\"pyRuleAppliesToClass\", \"").append(getDefinition().getString("pyClassName")).append("\");\n");
         addCode("\t\t\tparamPage.putString(\"pyRulePurpose\", \"").append(getDefinition().getString("pyStreamName")).append("\");\n");
         addCode("\t\t\tparamPage.putString(\"pyRuleKey\", \"").append(getDefinition().getString("pzInsKey")).append("\");\n");

         // add user parameters
         
         ClipboardPage paramPage = getDefinition().getPage("pyAuditActivityParams");
         Iterator iter = paramPage.values().iterator();
         while (iter.hasNext())
         {
            ClipboardProperty param = (ClipboardProperty) iter.next();
            String paramName = param.getName();

            // The placeholder entry is never passed as a parameter.
            if (paramName.equals("pyTempPlaceHolder")){
              continue;
            }
            String paramValue = param.getStringValue();
            // Empty values for the four standard rule parameters are skipped so they do not
            // overwrite the values set above.
            if ((paramValue.length() == 0) && (
                    paramName.equals("pyRuleAppliesToClass") ||
                    paramName.equals("pyRuleClass") ||
                    paramName.equals("pyRulePurpose") ||
                    paramName.equals("pyRuleKey"))){

               continue;
            }

            addCode("\t\t\tparamPage.putString(\"").append(paramName).append("\", ");
            // A value of the form "param.X" becomes a run-time lookup of parameter X; for example
            // "Param.Amount" reads "Amount". A bare "param." with nothing after it is passed as
            // literal text.
            if (StringUtils.toLowerCase(null, paramValue).startsWith("param.") && paramValue.length() > 6){
               addCode("tools.getParamValue(\"").append(StringUtils.escapeIntoJavaString(paramValue.substring(6))).append("\")");
            }
            else
               addCode("\"").append(StringUtils.escapeIntoJavaString(paramValue)).append("\"");

            addCode(");\n");
         }

         addCode("\t\t\tkeys.putString(\"pyActivityName\", \"").append(getDefinition().getString("pyAuditActivity")).append("\");\n");

         addCode("\t\t\ttools.doActivity(keys, tools.getPrimaryPage(), paramPage);\n");
         addCode("\t\t\tThreadLocalStringMapFactoryImpl.getFactory().release(keys);\n");
         addCode("\t\t} // if (!tools.isResearchMode())\n");
         addCode("\t}\n");
         addCode("}\n");                    
         restoreFocus();
      }
   }
   
   //-------------------------------------------------------------------------
   // write out the stream code with a fixed list as input
   private void writeFixedListCode(Stream aParser)
   {
      // While editing, no database list is run; the stream is emitted once against a step page of
      // pyListClass, and popStepPage in finally keeps the step page stack balanced even if
      // streaming throws.
      if (isEditing())
      {
         String listClass = getDefinition().getString("pyListClass");
         try {
            // get list page
            pushStepPage(null, listClass, false, false);
            // get streaming to occur (one-per-item)
            streamItems(aParser.getParsed().iterator());
         }
         finally {
            popStepPage();
         }
      }
      else
      {
         // we are in run time
         String listClass = getDefinition().getString("pyListClass");

         // note Page-List at build time
         getManager().noteClassDependence(listClass);
         
         // build criteria condition page for list run
         ClipboardPage listPage = ((FUAManagerImpl)getManager()).mThread.createPage("Code-Pega-List", null);
         listPage.putString("pyObjClass", listClass);
         listPage.putString("pyMaxRecords", getDefinition().getString("pyMaxItems"));

         Iterator selections = getDefinition().getProperty(".pySelectionsList").iterator();
         ClipboardProperty conditions = listPage.getProperty("pyCondition");
         ClipboardPage select,oneCond;
         ClipboardProperty results;
         String prop,min,max;
         int count,idx;
         while (selections.hasNext())
         {
            select = ((ClipboardProperty)selections.next()).getPageValue();

            prop = select.getString(".pySelectionProperty");
            if (prop != null && prop.length() != 0)
            {
               min = select.getString(".pySelectionFrom");
               max = select.getString(".pySelectionTo");
               
               // getPageValue(-1) appends a new condition page at the end of pyCondition.
               oneCond = conditions.getPageValue(-1);
               oneCond.putString(".pyConditionFieldName", prop);
               oneCond.putString(".pyConditionValue1", min);
               
               // Equal bounds give one "=" condition; otherwise two conditions, ">= min" and "<=
               // max", are added on the same property.
               if (min.equals(max)) 
                  oneCond.putString(".pyConditionOperation", "=");
               else 
               {
                  oneCond.putString(".pyConditionOperation", ">=");
                  // TODO: what if this is a string or a date?
                  oneCond = conditions.getPageValue(-1);
                  oneCond.putString(".pyConditionFieldName", prop);
                  oneCond.putString(".pyConditionOperation", "<=");
                  oneCond.putString(".pyConditionValue1", max);
               }
            }
         }
         // add class restriction if no criteria specified
         if (conditions.size() < 1)
         {
            oneCond = conditions.getPageValue(-1);
            oneCond.putString(".pyConditionFieldName", "pxObjClass");
            oneCond.putString(".pyConditionOperation", "=");
            oneCond.putString(".pyConditionValue1", listClass);
         }

         // execute the list command, and then stream each instance
         try
         {
            // The list is run while the code is being assembled, so the rows are fixed into the
            // generated code rather than read when the stream runs.
            count = ((FUAManagerImpl)getManager()).mDatabase.list(listPage, true);
            results = listPage.getProperty(".pxResults");
            // Results are read one-based from 1 to count inclusive; each result page becomes
            // mListBase and the whole parsed stream is emitted once for it, so generated code
            // grows with the number of rows.
            for (idx=1; idx<=count; idx++)
            {
               mContext.mListBase = results.getPageValue(idx);
               streamItems(aParser.getParsed().iterator());
            }
         }
         catch(DatabaseException aErr)
         {
            reportError(null, "StreamBuilderAssembler-FixedListDBError\t"+aErr.getMessage());
         }
      }
   }

   /**
    * Dumps out the String stream-property name, stream-property value pair information collected till then.
    * Writes out the stream-property info as a static HashMap.
    * 
    * @param aStreamPropertyMapVar the variable name of the static HashMap that contains stream 
    *                              property information.  
    */
   private void dumpStreamPropertyInfo(String aStreamPropertyMapVar)
   {
      // add the common stream properties to the stream properties seen so far
      addCommonStreamProperties();
      
      // write the stream properties out as a static HashMap
      
      focusOnSupport();
      addCode("private static final Map ").append(aStreamPropertyMapVar).append(" = new HashMap();\n");
      addCode("static {\n");
      // Values are escaped for Java strings, and null becomes "". Keys are written without
      // escaping.
      Iterator<String> iterStreamPropertiesKeys = mStreamProperties.keySet().iterator();
      String propertyName, propertyVal;
      while (iterStreamPropertiesKeys.hasNext()) {
         propertyName = iterStreamPropertiesKeys.next();
         propertyVal  = mStreamProperties.get(propertyName);
         if (propertyVal == null)
            propertyVal = "";

         addCode("\t").append(aStreamPropertyMapVar).append(".put(\"").append(propertyName).append("\", \"")
                      .append(StringUtils.escapeIntoJavaString(propertyVal)).append("\");\n");
      }
      addCode("}\n");
      restoreFocus();
   }

   //-------------------------------------------------------------------------------------------------------------

   /**
    * Adds the stream properties listed by ShowMeImpl.getStreamProperties() to the collection seen so far.
    */
   private void addCommonStreamProperties()
   {
      // The map is created lazily here and in addStreamProperty. Adding the same name again
      // replaces the earlier value.
      if (mStreamProperties == null)
         mStreamProperties = new HashMap<String, String>();

      String[][] allStreamProperties = ShowMeImpl.getStreamProperties();
      String     property; 
      for (int streamPropertyIdx = 0; streamPropertyIdx < allStreamProperties.length; streamPropertyIdx++) {
         // Only column 0 of each row, the property name, is used, and the value is read from this
         // rule's definition.
         property = allStreamProperties[streamPropertyIdx][0];  
         mStreamProperties.put(property, getDefinition().getString(property)); 
      }
   }
   
   /**
    * Adds the stream property, value to the collection seen so far
    * @param aProperty the stream property's name
    */
   public void addStreamProperty(String aProperty)
   {
      if (mStreamProperties == null)
         mStreamProperties = new HashMap<String, String>();

      mStreamProperties.put(aProperty, getDefinition().getString(aProperty));   
   }

   public void addLightweightPropertyDef(LiteweightPropertyDefinition aDef)
   {
      if (this.mLWPropertyInfo == null)
         this.mLWPropertyInfo = new HashMap<String, LiteweightPropertyDefinition>();
      
      StringBuilder sbRefTemp = StringBuilderFactory.acquire(128);
      
      sbRefTemp.append(aDef.getAppliesTo());
      
      // The key is appliesTo followed by the property name, with a '.' added when the name lacks
      // one; for example "Data-X" and "Amt" give "Data-X.Amt". An empty property name throws at
      // charAt(0).
      if (aDef.getPropertyName().charAt(0) != '.')
         sbRefTemp.append('.');
      
      sbRefTemp.append(aDef.getPropertyName());
      
      // A later definition with the same key replaces the earlier one.
      this.mLWPropertyInfo.put(StringBuilderFactory.exchangeForString(sbRefTemp), aDef);
   }
}
