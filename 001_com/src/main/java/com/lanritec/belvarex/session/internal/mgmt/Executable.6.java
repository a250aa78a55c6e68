package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PropertyAlias;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.modules.PRModulesProvider;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {

    protected static final LogHelper oLog = new LogHelper(Executable.class);

    protected final IPRThread mThread;  // full access to thread object

    protected PRStackFrameImpl mTopOfStack;

    private boolean mLastBooleanInterpretation = true;

    private boolean mTrackRuleForCollection = false;

    private RuleTraceInfo mRuleTraceInfoForCollection;

    /**
     *
     * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#matchStreamsToInputProperties(com.lanritec.belvarex.pub.clipboard.ClipboardPage,
     *      java.lang.String, java.util.List, java.util.Set)
     */
    @Override
    @SuppressWarnings("rawtypes")
    public List matchStreamsToInputProperties(ClipboardPage aPrimaryPage, String aStreamClass, List aCandidateStreamNames, Set aInputPropertyReferences) {
        if (aPrimaryPage == null) {
            throw new InvalidParameterException("Primary page null");
        }
        if (aCandidateStreamNames == null) {
            throw new InvalidParameterException("aCandidateStreamNames null");
        }
        if (aInputPropertyReferences == null) {
            throw new InvalidParameterException("aInputPropertyReferences null");
        }

        List matchingStreams = new ArrayList();

        // With no input references, no stream is run and an empty list is returned.
        if (aInputPropertyReferences.size() == 0) {
            return matchingStreams;
        }

        // Convert entry handles to regular property references
        Object[] refArray = ObjectArrayFactory.acquire(aInputPropertyReferences.size());
        aInputPropertyReferences.toArray(refArray);
        boolean foundEntryHandle = false;
        for (int i = 0; i < refArray.length; i++) {
            String ref = (String) refArray[i];
            if (PropertyReference.isEntryHandle(ref)) {
                foundEntryHandle = true;
                refArray[i] = PropertyReference.entryHandle2Reference(ref);
            }
        }
        if (foundEntryHandle) {
            aInputPropertyReferences = new HashSet(refArray.length);
            for (int i = 0; i < refArray.length; i++) {
                aInputPropertyReferences.add(refArray[i]);
            }
        }
        ObjectArrayFactory.release(refArray);

        Set inputReferences = aInputPropertyReferences;
        Set remainingReferences;

        /*
         * Run each candidate stream against the input properties that still
         * need to be matched; each stream leaves the unmatched remainder for
         * the next one
         */
        for (int i = 0; inputReferences.size() > 0 && i < aCandidateStreamNames.size(); i++) {
            remainingReferences = new HashSet();
            if (doesStreamMatchInputProperties(aPrimaryPage, aStreamClass, (String) aCandidateStreamNames.get(i), inputReferences, remainingReferences)) {
                matchingStreams.add(aCandidateStreamNames.get(i));
            }
            inputReferences = remainingReferences;
        }
        return matchingStreams;
    }

    private boolean doesStreamMatchInputProperties(ClipboardPage aPrimaryPage, String aStreamClass, String aStreamName, Set aInputPropertyReferences,
            Set aRemainingPropertyReferences) {

        if (aStreamName == null || aStreamName.length() == 0) {
            throw new InvalidParameterException("Stream name missing");
        }
        if (aPrimaryPage == null) {
            throw new InvalidParameterException("Primary page null");
        }
        if (aInputPropertyReferences == null) {
            throw new InvalidParameterException("aInputPropertyReferences null");
        }
        // An empty stream class defaults to Rule-Obj-HTML. XML and correspondence streams are
        // rejected for research matching.
        if (aStreamClass == null || aStreamClass.length() == 0) {
            aStreamClass = "Rule-Obj-HTML";
        } else if (aStreamClass.equals("Rule-Obj-XML") || aStreamClass.equals("Rule-Obj-Corr")) {
            throw new InvalidParameterException("aStreamClass cannot be Rule-Obj-XML or Rule-Obj-Corr");
        }

        // No input properties left to match
        if (aInputPropertyReferences.size() == 0) {
            // aRemainingPropertyReferences may be null. When nothing is left to match it is
            // cleared so the caller does not carry stale references forward.
            if (aRemainingPropertyReferences != null) {
                aRemainingPropertyReferences.clear();
            }
            return false;
        }

        StreamBuilderTools context = null;
        PRStackFrame stackFrame = pushStackFrame(null, aPrimaryPage, true, false, PRStackFrame.Type.GET_STREAM, aStreamClass, aStreamName);

        try {

            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap keys = smFactory.acquire();
            keys.putString("pxObjClass", aStreamClass);
            keys.putString("pyStreamName", aStreamName);
            keys.putString("pyClassName", aPrimaryPage.getString("pxObjClass"));
            if (aStreamClass.equals("Rule-Obj-FlowAction")) {
                keys.putString("pyActionName", aStreamName);
            }
            keys.putString("pzInput", "InputEnabled");

            // Get stream with all input properties enabled, in research mode
            context = new StreamBuilderTools(this);
            context.initializeForResearch(aInputPropertyReferences);
            GeneratedJava genCode = PREngineProvider.getGen().get(context, keys, "Stream");

            smFactory.release(keys);

            StreamBuilder thisBuilder;
            if (genCode instanceof RuleContainer) {
                thisBuilder = (StreamBuilder) ((RuleContainer) genCode).borrowInstance(context);
            } else {
                thisBuilder = (StreamBuilder) genCode;
            }

            IPAL pal = (IPAL) mThread.getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            ((PALCount) pal.getStatVal(psf.getRunStreamCount())).increment();
            thisBuilder.execute();

            if (genCode instanceof RuleContainer) {
                ((RuleContainer) genCode).returnInstance(thisBuilder);
            } else {
                PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
            }
            // The rendered text is thrown away; only the matched/remaining split of input
            // references is returned.
            context.discardCurrentStream();
            return context.matchedInputProperty(aRemainingPropertyReferences);

        } catch (FirstUseAssemblerException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } catch (RuleNotFoundException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } finally {
            // Research mode is reset before the context is popped, and both happen before the
            // stack frame is popped, so the frames unwind in the reverse order of their creation.
            if (context != null) {
                context.resetResearchMode();
                context.pop();
            }
            popStackFrame(stackFrame, false);
            mThread.serviceInterrupts();
        }
    }

    /**
     * Use keys in StringMap to locate and execute suitable stream and
     * return resultant string; switch to specified page for duration of
     * stream call
     *
     */
    @Override
    public String getStream(StringMap aKeys, ClipboardPage aNewPrimary) {
        return getStream(aKeys, aNewPrimary, 0);
    }

    // See javadoc in IExecutable
    @Override
    public String getStream(StringMap aKeys, ClipboardPage aNewPrimary, long aMode) {

        IPAL pal = (IPAL) mThread.getPAL();
        String streamClass = aKeys.getString("pxObjClass");
        if (streamClass == null || streamClass.length() == 0) {
            streamClass = "Rule-Obj-HTML";
            aKeys.putString("pxObjClass", streamClass);
        }

        // Check that we've been given a valid stream class -
        // we can't trust the generated code to validate this itself !
        ClassDefinition streamClassDef = getDatabase().getClassDef(streamClass);
        if (streamClassDef == null) {
            String message = "Stream keys have bad pxObjClass " + streamClass;
            PRRuntimeException ex = new PRRuntimeException(message);
            oLog.error(message, ex);
            throw (ex);
        }

        // Check that we have all the keys required and get name.
        // Build StringBuilder containing stream keys.
        StringBuilder sbStreamKeys = StringBuilderFactory.acquire(256);
        sbStreamKeys.append("pxObjClass=").append(streamClass).append(";");
        String key, val;
        StringBuilder streamName = StringBuilderFactory.acquire();

        // For classes that use inheritance, the first key property is skipped. Take key properties
        // A, B, C with inheritance: only B and C are required. The stream name becomes
        // "valB.valC", and "B=valB;C=valC;" is appended after pxObjClass.
        int keyIdx = (streamClassDef.usesInheritance()) ? 1 : 0;
        while (keyIdx < streamClassDef.getKeyPropertyList().size()) {
            key = (String) streamClassDef.getKeyPropertyList().get(keyIdx);
            val = aKeys.getString(key);
            if (val == null || val.length() == 0) {
                String message = "Missing stream key property " + key;
                InvalidParameterException ex = new InvalidParameterException(message);
                oLog.error(message, ex);

                // A missing stream name yields no stream rather than an error
                if (key.equals("pyStreamName")) {
                    return null;
                }
                throw (ex);
            } else {
                if (streamName.length() > 0) {
                    streamName.append(".");
                }
                streamName.append(val);
                sbStreamKeys.append(key).append("=").append(val).append(";");
            }
            ++keyIdx;
        }

        if (aNewPrimary == null) {
            aNewPrimary = getStepPage();
        }

        // The stream keys string is recorded on the thread page before the stream runs. It
        // therefore reflects the last attempted stream even if that stream then fails.
        mThread.getThreadPage().putString("pxLastStream", StringBuilderFactory.exchangeForString(sbStreamKeys));
        StreamBuilderTools context = null;
        String txtStreamName = StringBuilderFactory.exchangeForString(streamName);

        PRStackFrame stackFrame = pushStackFrame(null, aNewPrimary, true, false, PRStackFrame.Type.GET_STREAM, streamClass, txtStreamName);
        boolean isTopLevelStreamRequest = true;

        try {

            // Walk down the stack looking for an enclosing GET_STREAM/APPEND_STREAM frame
            PRStackFrame sfi = mTopOfStack.getPrevious();
            while (sfi != null) {
                PRStackFrame.Type type = sfi.getType();
                if (type == PRStackFrame.Type.GET_STREAM || type == PRStackFrame.Type.APPEND_STREAM) {
                    isTopLevelStreamRequest = false;
                    break;
                }
                sfi = sfi.getPrevious();
            }

            // Only the outermost stream request clears the thread's auto-stream runtime context,
            // before and again after the stream runs. Nested streams keep sharing the context set
            // up by the outermost one.
            if (isTopLevelStreamRequest) {
                mThread.setAutoStreamRuntimeContext(null);
            }

            context = new StreamBuilderTools(this);

            if (this instanceof IStreamBuilderTools) {
                StreamBuilderTools thisSBT = (StreamBuilderTools) this;
                if (thisSBT.isResearchMode()) {
                    context.pushResearchData(thisSBT);
                }
            }

            // Bit 0x10 of aMode turns on preview mode; any other bits leave it off. With aMode 0,
            // the default from the two-argument getStream, preview is off.
            context.setPreviewMode((aMode & 0x10L) > 0);

            // Live design view is only switched on here, never off: once the new context already
            // reports it, bit 0x100 of aMode is not consulted.
            if (!context.isLiveDesignViewMode()) {
                context.setLiveDesignViewMode((aMode & 0x100L) > 0);
            }

            GeneratedJava genCode = null;
            try {
                genCode = PREngineProvider.getGen().get(context, aKeys, "Stream");
            } catch (UnresolvedAssemblyError e) {
                // When streams are served through the vtable, a failed assembly of a non-JSP rule
                // returns an empty string instead of throwing. The worst step status is backed out
                // first, so the failure does not surface as a step error. JSP rules and non-vtable
                // mode still throw.
                if (PREngineProvider.getGen().useVTableFor("Stream")) {
                    if (this.isJSPRule(aKeys)) {
                        throw new PRRuntimeException(e);
                    } else {
                        // Assume message has been placed in buffer
                        // Backout any errors from gen time
                        ProcessingStatus stepStatus = getStepStatus();
                        if (stepStatus != null) {
                            stepStatus.backoutWorst();
                        }
                        return "";
                    }
                }
                throw e;
            } catch (RuleNotFoundException e) {
                // Same recovery as above for a missing rule: under the vtable, non-JSP streams
                // yield "" after the worst status is backed out. Otherwise the exception
                // propagates and is wrapped below.
                if (PREngineProvider.getGen().useVTableFor("Stream")) {
                    if (this.isJSPRule(aKeys)) {
                        throw e;
                    } else {
                        // Assume message has been placed in buffer
                        // Backout any errors from gen time
                        ProcessingStatus stepStatus = getStepStatus();
                        if (stepStatus != null) {
                            stepStatus.backoutWorst();
                        }
                        return "";
                    }
                }
                throw e;
            }

            StreamBuilder thisBuilder;
            if (genCode instanceof RuleContainer) {
                thisBuilder = (StreamBuilder) ((RuleContainer) genCode).borrowInstance(context);
            } else {
                thisBuilder = (StreamBuilder) genCode;
            }
            // Adjust input param. based on the passed keys.
            context.adjustInput(true, aKeys, aMode, thisBuilder);

            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            ((PALCount) pal.getStatVal(psf.getRunStreamCount())).increment();
            thisBuilder.execute();
            if (genCode instanceof RuleContainer) {
                ((RuleContainer) genCode).returnInstance(thisBuilder);
            } else {
                PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
            }

            String result = context.getCurrentStream();
            // Dangling static body content is handled once, on the outermost result only. Nested
            // results are left alone so it is not processed twice.
            if (isTopLevelStreamRequest && result != null) {
                // Handle dangling static body content for top-level stream requests
                IAutoStreamRuntime auto = mThread.getAutoStreamRuntimeContext();
                result = auto.handleDanglingStaticBodyContent(result, txtStreamName);

            }

            // save stream keys in requestor for tampering mitigation
            IPRRequestor r = mThread.getRequestor();
            // Keys are registered only after a successful execute. Early returns and exceptions
            // register nothing.
            r.registerStreamForTamperingMitigation(mThread.getName(), aKeys);

            return result;

        } catch (FirstUseAssemblerException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } catch (RuleNotFoundException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } finally {
            // Research data copied onto the new context is popped only under the same condition
            // that pushed it. context is non-null by the time that branch can apply, because the
            // frame walk before it does not create one.
            if (this instanceof IStreamBuilderTools) {
                StreamBuilderTools thisSBT = (StreamBuilderTools) this;
                if (thisSBT.isResearchMode()) {
                    context.popResearchData(thisSBT);
                }
            }

            // context stays null if the stream class or keys failed validation before it was
            // built. In that case only the stack frame pushed above needs popping.
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);

            if (isTopLevelStreamRequest) {
                mThread.setAutoStreamRuntimeContext(null);
            }

            mThread.serviceInterrupts();
        }
    }

    @Override
    public boolean interpretBoolean(String aBooleanString) {
        // Records whether the string was non-empty, separately from its boolean meaning. Both null
        // and "" record false.
        mLastBooleanInterpretation = aBooleanString != null && aBooleanString.length() != 0;
        return StringUtils.interpretBoolean(aBooleanString);
    }

    @Override
    public boolean evaluateWhen(StringMap aKeys) {
      return evaluateWhen(aKeys, true);
    }

    @Override
    public boolean eTagMatches(long aLastModifiedDate) {
        IPRRequestor req = mThread.getRequestor();
        // The ETag is the requestor's encoded ruleset list followed directly by the last-modified
        // time. Headers are written only on a mismatch, so a matching request gets no new ETag. A
        // missing If-None-Match is compared as "".
        String etag = StringUtils.concat(0, req.getEncodedRuleSetList(), String.valueOf(aLastModifiedDate));

        ClipboardProperty pIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
        String ifNoneMatch = "";
        if (pIfNoneMatch != null) {
            ifNoneMatch = pIfNoneMatch.getStringValue();
        }

        boolean matches = etag.equals(ifNoneMatch);
        if (!matches) {
            ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
            responseHeaders.putString("ETag", etag);
            responseHeaders.putString("LastModified", Long.toString(aLastModifiedDate));
        }
        return matches;
    }

    @Override
    public void beforeEvaluateWhen() {
      IPAL pal = (IPAL) mThread.getPAL();
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      ((PALCount) pal.getStatVal(psf.getRunWhenCount())).increment();
    }

    @Override
    public void beforeEvaluateWhen(RuleTraceInfo ruleTraceInfo) {
      beforeEvaluateWhen();
      if (mTrackRuleForCollection) {
        // This is not ideal, object should not leak out of the Thread context.
        // We should ideally construct a separate object and pass it to the package even though it will look similar
        mRuleTraceInfoForCollection = ruleTraceInfo;
        mTrackRuleForCollection = false;
      }
    }

    @Override
    public Object getAliasValue(ClipboardPage aPage, String aClassName, String aAliasName) {
        IExecutable context = null;

        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap keys = smFactory.acquire();
        keys.putString("pxObjClass", "Rule-Obj-Property-Alias");
        keys.putString("pyClassName", aClassName);
        keys.putString("pyPropertyName", aAliasName);

        PRStackFrame stackFrame = pushStackFrame(null, aPage, false, false, PRStackFrame.Type.RESOLVE_ALIAS, aClassName, aAliasName);
        GeneratedJava genCode = null;
        PropertyAlias alias = null;

        try {

            // The alias rule runs in its own child Executable, which is popped in finally.
            context = new Executable(this);
            genCode = PREngineProvider.getGen().get(context, keys, "Alias");

            if (genCode instanceof RuleContainer) {
                alias = (PropertyAlias) ((RuleContainer) genCode).borrowInstance(context);
            } else {
                alias = (PropertyAlias) genCode;
            }

            Object result = alias.getValue();
            return result;

        } catch (FirstUseAssemblerException aErr) {

            oLog.error("FirstUseAssemblerException", aErr);
            throw new PRRuntimeException("Executable-PropertyAliasException", aErr);

        } finally {
            // genCode is null if get() threw. Nothing was borrowed then, so there is nothing to
            // return.
            if (genCode != null) {
                if (genCode instanceof RuleContainer) {
                    ((RuleContainer) genCode).returnInstance(alias);
                } else {
                    PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
                }
            }
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
            smFactory.release(keys);
        }
    }

    @Override
    public Object getAliasValue(String aClassName, String aAliasName) {
        return getAliasValue(getStepPage(), aClassName, aAliasName);
    }

    @Override
    public Object getAliasValue(ClipboardPage aPage, ImmutablePropertyAliasInfo aPropertyAliasInfo) {
       ClipboardPage pageToUse = aPage == null ? getStepPage() : aPage;
       // Direct-reference aliases are read straight from the page, typed by the property's type
       // code. Unknown codes fall back to the string value. Expression aliases go through the
       // alias rule instead. A null aPage becomes the step page for direct reads only; the
       // expression path passes it on unchanged.
       if (!aPropertyAliasInfo.usesExpression() ) {
          String propRef = aPropertyAliasInfo.getReference();
          Object returnObject = null;
          switch (pageToUse.getType(propRef)) {
          // Type N corresponds to java.lang.Integer
          case 'N':
             returnObject = IntegerPool.get(pageToUse.getInteger(propRef));
             break;
          case 'D': // Type D corresponds to Number
          case 'R': // Type R corresponds to Number
          case 'M': // Type M corresponds to Number
             returnObject = pageToUse.getBigDecimal(propRef);
             break;
          case 'E': // Corresponds to Double
             returnObject = new java.lang.Double(pageToUse.getDouble(propRef));
             break;
          case 'S': // Corresponds to Boolean
             returnObject = new java.lang.Boolean(pageToUse.getBoolean(propRef));
             break;
          default: 
             returnObject = pageToUse.getString(propRef);
          }
          return returnObject;
       } else {
         return getAliasValue(aPage, aPropertyAliasInfo.getClassName(), aPropertyAliasInfo.getName());
       }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#applyModel(com.lanritec.belvarex.pub.clipboard.ClipboardPage,
     *      com.lanritec.belvarex.pub.util.StringMap,
     *      com.lanritec.belvarex.pub.runtime.ParameterPage)
     */
    @Override
    public void applyModel(ClipboardPage aClipboardPage, StringMap aKeys, ParameterPage aNewParamPage) {
        IPAL pal = (IPAL) mThread.getPAL();
        String modelName = aKeys.getString("pyModelName");

        if(aClipboardPage == null) {
          oLog.error("Executable.applyModel-NoPage\t" + modelName );
          throw new InvalidReferenceException("ClipboardPage" , "FUAInstance-NullMyStepPage");
        }

        // Fall back to @baseclass when the page has no class name
        String modelClass = aClipboardPage.getClassName();
        // A page with no class name resolves the model against @baseclass. modelClass is not
        // passed to the transform below; the keys decide which rule runs.
        if (modelClass == null || modelClass.length() == 0) {
            modelClass = "@baseclass";
        }

        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        ((PALCount) pal.getStatVal(psf.getRunModelCount())).increment();

        doDataTransform(aKeys, aClipboardPage, aNewParamPage);
    }

    private void doDataTransform(StringMap aKeys, ClipboardPage primaryPage, ParameterPage parameterPage) {

        RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
        VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();

        VirtualRuleKey vrk = keyFactory.acquire(aKeys);

        IExecutable context = null;

        try {

            // When new contexts are disabled, the data transform runs on this Executable's own
            // stack. Otherwise it runs in a child context that is popped afterwards.
            if (isDisableNewContext()) {
                dispatch.invokeModel(this, vrk, aKeys, primaryPage, parameterPage, Aspect.Model, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY);
            } else {
                // run the data transform in a new context
                context = new Executable(this);

                dispatch.invokeModel((com.lanritec.platform.executionengine.runtime.Runtime) context, vrk, aKeys, primaryPage, parameterPage, Aspect.Model, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY);
            }
        } catch (Exception err) {

            // Surface a wrapped RuleNotFoundException directly
            if (err.getCause() instanceof RuleNotFoundException) {
                throw (RuleNotFoundException) err.getCause();
            } else {
                throw err;
            }
        } finally {
            if (context != null) {
                context.pop();
            }
            // The virtual rule key goes back to its factory even when dispatch throws.
            keyFactory.release(vrk);
        }
    }

}
