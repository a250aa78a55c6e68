package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.internal.rules.actions.Action;
import com.lanritec.belvarex.exec.internal.rules.actions.ActionCollection;
import com.lanritec.belvarex.exec.internal.rules.actions.ActionMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The assembler for Data transforms ("Rule-Obj-Model")
 *
 */
public class ModelAssembler extends MultiStepContextAssembler implements JavaGenerator {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ModelAssembler.java 0 2019-10-10 14:59:01Z - $");
    public static final String MODEL_CONTEXT_SOURCE = "SOURCE";
    public static final String MODEL_CONTEXT_TARGET = "TARGET";

    private static final LogHelper oLog = new LogHelper(ModelAssembler.class);

    /**
     * Common code generation for both top level Data transform actions and chained model actions.
     */
    abstract class AbstractModelAction extends ActionCollection {

        /**
         * This is the model for which we are generating code.
         *
         * <p>
         * Note that <b>this</b> may be different from the <b>getDefinition()</b> from the Assembler, specifically in the
         * case of chained data transform calls.
         * <p>
         */
        protected final ClipboardPage mModelPage;

        /**
         * Create a new model action.
         *
         * @param aAssembler
         *            The FUA assembler. This handles all the nested writes to the Java code and stringBuffers.
         * @param aModelPage
         *            The current data transform model for which we are generating code.
         */
        public AbstractModelAction(final ModelAssembler aAssembler, final ClipboardPage aModelPage) {
            super(aAssembler, aModelPage.getProperty("pyProperties"), null, null);
            mModelPage = aModelPage;
        }

        /**
         * Wrap the default ActionCollection.generate() with traceing calls.
         */
        @Override
        public List<ActionMethod> generate() {
            // Stays empty if the handle lookup fails, so the trace info below is keyed by the
            // empty string and the generated body also carries the unresolved-assembly error.
            String thisClassName = "";
            //
            // Tracing
            try {
                // Get the RuleTraceInfo for this
                // model. If it is not present, then create one
                // and register it.
                thisClassName = ModelAssembler.this.getDatabase().getHandle(mModelPage);
            } catch (DatabaseException dbe) {
                // If we cannot find the data transform key, then this is an assembly error, so generate
                // code that reports it.
                ModelAssembler.this.addCode("// Invalid handle. Could not generate perform method.\n").append(
                        "{com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"Unable to open Data Transform instance\");\n}");
            }
            // Get the traceIDToken and assign it to pz_CurrentTraceInfo. It *IS* OK if sTraceID is
            // null; then the RuleTraceInfo isn't initialized unless we are actively tracing.
            String sTraceID = ModelAssembler.this.getManager().getTraceInfoIDForKey(thisClassName);
            // Trace IDs are looked up by the model handle; a missing one is registered first and
            // then read back, so the generated code always gets a token, even when tracing is off.
            if (sTraceID == null) {
                // We have to create a new RuleTraceInfo, because we have
                // to have a TraceID token for this create code. Then
                // we just register it with the assembler.
                ModelAssembler.this.getManager().registerTraceInfoID(
                        new RuleTraceInfo(thisClassName, ModelAssembler.this.getKeyNameForDefinition(ModelAssembler.this.getManager().getThread(), mModelPage),
                                mModelPage.getString("pyRuleSet"), mModelPage.getString("pyRuleSetVersion"), mModelPage
                                        .getStringIfPresent("pxUpdateDateTime")));
                // Now lookup the RuleTraceInfo ID back up again.
                sTraceID = ModelAssembler.this.getManager().getTraceInfoIDForKey(thisClassName);
            }
            // And, remember this trace info for this model, so that it can be used for the trace.
            ModelAssembler.this.addCode("RuleTraceInfo pz_CurrentTraceInfo = ").append(sTraceID).append(";\n");
            // The trace token is declared before the prolog because the prolog, the traced flag
            // and the epilog all reference pz_CurrentTraceInfo.
            ModelAssembler.this.addCode("//For tracing data transform events\n");
            ModelAssembler.this.addCode("pega.modelProlog(pz_CurrentTraceInfo);\n");

            // This is the further refinement for tracing data transforms. Note that we may not be tracing
            // the Data transform. not Actions within it.
            ModelAssembler.this.addCode("setDataTransformBeingTraced(pega.isTraceEnabled(EVENT_MODEL_BEGIN, pz_CurrentTraceInfo) || pega.isTraceEnabled(EVENT_MODEL_END, pz_CurrentTraceInfo) || pega.isTraceEnabled(EVENT_ACTION_BEGIN, pz_CurrentTraceInfo) || pega.isTraceEnabled(EVENT_ACTION_END, pz_CurrentTraceInfo));\n\n");


            //
            // Action Preamble
            //

            // Note that myStepPage is just a convenience local variable.
            ModelAssembler.this.addCode("myStepPage = tools.getStepPage();\n");
            // Now we wrap the overall Data transform.
            ModelAssembler.this.addCode("try {\n");

            //
            // Generate the actual method body.
            //
            try {
                // Action generators read this flag through isVoidReturn() to leave out return
                // values while this body is emitted; the finally block resets it, so nested or
                // later generation never sees it left set.
                ModelAssembler.this.mVoidReturn = true;
                // Only the exact value "JSON" takes the mapping path; any other format goes to the
                // ordinary action collection. The switch needs a non-null format.
                String transformType = mModelPage.getString("pyDataModelFormat");
                switch(transformType) {
                    case "JSON":
                        generateJSONMappingTransform();
                        break;
                    default:
                        // The opening "try {" emitted above has to be closed by the catch/finally
                        // text in the finally block below, whichever branch ran, or the generated
                        // class will not compile.
                        super.generate();
                }
            } finally {
                //
                // Action Postamble
                //
                ModelAssembler.this.addCode("}catch(RuntimeException e){ \n").append("traceActionEnd(pz_CurrentTraceInfo,null,e);\n").append(
                        "throw e;");
                // modelEpilog runs in a generated finally, so the trace end is recorded on both
                // normal and exceptional exits; the catch only traces the RuntimeException and
                // rethrows it.
                ModelAssembler.this.addCode("} finally {\n").append("modelEpilog(pz_CurrentTraceInfo);\n").append("}\n");
                ModelAssembler.this.mVoidReturn = false;
            }
            // The collection is generated inline, so no separate action methods are handed back to
            // the caller.
            return Collections.EMPTY_LIST;
        }

        private void generateJSONMappingTransform(){
            // The mapper works on the step page itself unless the mapping model says the top-level
            // JSON element is an array.
            String cbObject = "myStepPage";
            ClipboardPage aModel = mModelPage.getPage("pyMappingModel");
            if(aModel == null) {
                // The mapping model is absent, so the generated body throws at run time rather
                // than failing here during assembly.
                ModelAssembler.this.addCode("throw new PRRuntimeException(\"Cloud not generate JSON mapping transform. Invalid model: pyMappingModel was null.\");");
                return;
            }
            // For an array top level the serializer is given the list property on the step page.
            // For example, pyListProperty "Items" gives myStepPage.getProperty("Items").
            if("ARRAY".equalsIgnoreCase(aModel.getString("pyTopLevelElement"))){
                cbObject = String.format("%s.getProperty(\"%s\")",cbObject,aModel.getString("pyListProperty"));
            }
            ModelAssembler.this.addCode("com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper cdsm = tools.getClipboardDataStreamMapper(com.lanritec.belvarex.pub.clipboard.mapping.DataFormat.JSON);\n");
            ModelAssembler.this.addCode("com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder emb = cdsm.getEntityMapBuilder();\n");
            ModelAssembler.this.addCode("com.lanritec.belvarex.pub.clipboard.mapping.EntityMap map = emb.buildEntityMapFromModel(\"").append(mModelPage.getString("pyClassName")).append("\", \"").append(mModelPage.getString("pyModelName")).append("\", tools);\n");
            // An empty or SERIALIZE executionMode writes the step page into the jsonData
            // parameter. DESERIALIZE reads jsonData into the page, and any other value throws at
            // run time.
            ModelAssembler.this.addCode("if(tools.getParamValue(\"executionMode\").equalsIgnoreCase(\"SERIALIZE\") || tools.getParamValue(\"executionMode\").isEmpty() ){\n");
            // Indent changes only shape the generated text; each increase is paired with a
            // decrease after the closing brace.
            mAssembler.increaseIndent();
            ModelAssembler.this.addCode("java.io.StringWriter writer = new java.io.StringWriter();\n");
            ModelAssembler.this.addCode("cdsm.serialize("+cbObject+", writer, map);\n");
            ModelAssembler.this.addCode("tools.putParamValue(\"jsonData\", writer.toString());\n}");
            mAssembler.decreaseIndent();
            ModelAssembler.this.addCode(" else if(tools.getParamValue(\"executionMode\").equalsIgnoreCase(\"DESERIALIZE\")) {\n");
            mAssembler.increaseIndent();
            ModelAssembler.this.addCode("java.io.StringReader reader = new java.io.StringReader(tools.getParamValue(\"jsonData\"));\n");
            ModelAssembler.this.addCode("cdsm.deserialize("+cbObject+", reader, map);\n}");
            mAssembler.decreaseIndent();
            ModelAssembler.this.addCode(" else {\n throw new PRRuntimeException(\"In order to apply this data transform you must specify either SERIALIZE or DESERIALIZE in params.executionMode\");\n}");

        }
        /**
         * Set the Normalized Pages and classes for this model.
         */
        protected void setPagesAndClasses() {
            // The normalized pages and classes are cleared every time, so a chained model never
            // inherits the previous model's mappings when its own list is empty.
            ModelAssembler.this.clearNormalizedPagesAndClasses();
            ClipboardProperty pagesAndClassesList = mModelPage.getIfPresent("pyPagesAndClasses");
            // The normalized set is rebuilt only when the model defines its own entries, because
            // those entries may add to or override the ones already in place.
            if ((pagesAndClassesList != null) && (pagesAndClassesList.size() > 0)) {
                // Model has this, so we have to create and populate the
                // Normalized case, since the model may add/override some.
                ModelAssembler.this.createAndPopulateNormalizedPagesAndClasses(pagesAndClassesList);
            }
        }

    }

    /**
     * This is the first thing that we have to create.
     */
    class TopModelAction extends AbstractModelAction {

        /**
         * Create a new model action.
         *
         * @param aAssembler
         *            The FUA assembler. This handles all the nested writes to the Java code and stringBuffers.
         * @param aModelPage
         *            The current data transform model for which we are generating code.
         */
        public TopModelAction(final ModelAssembler aAssembler, final ClipboardPage aModelPage) {
            // The guardrail check runs only while editing. At run time the model is generated
            // without it.
            super(aAssembler, aModelPage);
            // The guardrail here is for actions that can never be reached after an unguarded return.
            if (ModelAssembler.this.isEditing()) {
                // This only records guardrail messages on the model page; code generation is not
                // stopped.
                validatedUnreachableCode();
            }
        }

        /**
         * Override the ActionCollection.generate() to set the pages and classes for this Data transform. Note that this
         * is done because the model itself may provide values for step pages, or may reference specific pages
         */
        @Override
        public List<ActionMethod> generate() {
            // Set the Model (key)specific step pages and classes.
            setPagesAndClasses();
            // setPagesAndClasses here resolves to the override below, which does nothing for a
            // plain top-level model.
            return super.generate();
        }

        /**
         * Override the ActionCollection.generateSupport() to set the pages and classes for this Data Transform. Note
         * that this is done because the model itself may provide values for step pages, or may reference specific pages.
         *
         */
        @Override
        protected void generateSupport() {
            // Set the Model (key)specific step pages and classes.
            setPagesAndClasses();
            // The same page and class setup is repeated before support code, because chained
            // models may have replaced the normalized set in between.
            super.generateSupport();
        }

        /**
         * Override setPagesAndClasses() in this case, because we are not going to do it here. This is the top level
         * generation call! Therefore, it has already been done before we got here!
         */
        @Override
        protected void setPagesAndClasses() {
            // We do not want to do this. This was done by the
            // MultiStepContextAssembler, when this is the top level model!
            if (ModelAssembler.this.mDoingChainingforSuperClass) {
                // Once superclass models have been chained in, they have changed the normalized
                // set, so the top model has to restore its own pages and classes.
                super.setPagesAndClasses();
            }
        }

        /**
         * Validate that we have safe data transforms. Specifically, the guardrail is for actions that follow
         * unguarded returns.
         *
         */
        private void validatedUnreachableCode() {
            // A LinkedHashSet keeps one guardrail message per action type, in the order the types
            // were first found.
            LinkedHashSet<Action.ActionType> unguardedTypes = new LinkedHashSet<Action.ActionType>();
            findUnguardedReturns(mModelPage.getProperty("pyProperties"), unguardedTypes, null);

            // Each type named here is a return after which at least one further action was found.
            for (Action.ActionType type1 : unguardedTypes) {
                HashStringMap hsm = new HashStringMap();
                hsm.put("ActionType", type1.getPrettyName(mAssembler.getThread().getPublicAPI()));
                AssemblerHelperImpl.addGuardrailMessage(null, "pxUnreachableAction", hsm, null, mModelPage);
            }
        }

        /**
         * Actually find the full set of unguarded return statments in the model.
         */
        private Action.ActionType findUnguardedReturns(final ClipboardProperty aChildren,
                final LinkedHashSet<Action.ActionType> aUnguardedReturns, Action.ActionType aLastUnguardedType) {
            if (aChildren != null) {
                Iterator<ClipboardPage> actions = new ActionIterator(aChildren);
                while (actions.hasNext()) {
                    ClipboardPage action = actions.next();
                    // Any action that follows an unguarded return is unreachable, so the return's
                    // type is recorded once the next sibling is seen.
                    if (aLastUnguardedType != null) {
                        aUnguardedReturns.add(aLastUnguardedType);
                    }
                    ClipboardProperty children = action.getIfPresent("pyProperties");
                    Action.ActionType type = Action.ActionType.fromActionDefinition(action);
                    switch (type.getControlFlowType(action)) {
                    case UNGUARDED:
                        // An unguarded block runs whenever its parent runs, so a return inside it
                        // also makes the later siblings of the block unreachable. The result
                        // carries that state outward.
                        aLastUnguardedType = findUnguardedReturns(children, aUnguardedReturns, aLastUnguardedType);
                        break;
                    case GUARDED:
                        // A guarded block may not run, so its return does not carry forward: the
                        // result is dropped and only the actions inside the block are checked. For
                        // example, in [When{Return}, Set] the Set is not flagged, but in [Return,
                        // Set] it is.
                        findUnguardedReturns(children, aUnguardedReturns, aLastUnguardedType);
                        break;
                    case RETURN:
                        aLastUnguardedType = type;
                        break;
                    default:
                        // Ignore
                    }
                }
            }
            // Returns the last unguarded return still in effect, or null if none was seen.
            return aLastUnguardedType;
        }

    }

    /**
     * Model methods for chained super classes.
     *
     */
    class ChainedModelAction extends AbstractModelAction implements ActionMethod {

        /**
         * The unique name for this particular chained model action method.
         */
        private final String mMethodName;

        /**
         * Create a new model action. Note that this is used in cases where we have chained models, since the top model
         * is simply used to call the chained model.
         *
         * @param aAssembler
         *            The FUA assembler. This handles all the nested writes to the Java code and stringBuffers.
         * @param aModelPage
         *            The current data transform model for which we are generating code.
         * @param aCircumstance
         *            The circumstance.
         */
        public ChainedModelAction(final ModelAssembler aAssembler, final ClipboardPage aModelPage, final int aCircumstance) {
            // The circumstance value is accepted but not used by this constructor.
            super(aAssembler, aModelPage);
            // The method name - Note that this is unique to each chained model.
            mMethodName = aAssembler.getUniqueID("model") + "()";
        }

        /**
         * Implementation of ActionMethod interface.
         */
        @Override
        public String generateMethodCallExpression(final Map<String, String> aArgs) {
            // mMethodName already ends in "()", so the call expression is just the name, and the
            // arguments are ignored.
            return mMethodName;
        }

        /**
         * Generate the ChainedModelAction method.
         */
        @Override
        public List<ActionMethod> generate() {
            // Set the Model (key)specific step pages and classes.
            setPagesAndClasses();
            // In the edit env, we need to lock the model in order to
            // gain access to the handle.
            if (ModelAssembler.this.isEditing()) {
                try {
                    // While editing, the model has to be opened in the edit context before its
                    // handle can be read during generation.
                    ModelAssembler.this.getManager().getEditContext().open(mModelPage);
                } catch (DatabaseException ex) {
                    // Promote to run time exception.
                    throw new PRRuntimeException(ex);
                }
            }
            // The method header is written before the body. The finally block always writes the
            // closing brace, so the generated source stays balanced even if body generation
            // throws.
            try {
                // Create a comment for this method (method Header)
                mAssembler.addCode("/**\n");
                // The instance key is written into the generated Javadoc so each generated method
                // can be traced back to its rule.
                mAssembler.addCode(" * Data Transform ").append(mModelPage.getString("pzInsKey")).append('\n');
                mAssembler.addCode(" */\n");
                // The method declaration.
                mAssembler.addCode("private void ").append(mMethodName).append(" {\n");
                // Call main action collection generation
                super.generate();
            } finally {
                // Support code is generated after the method is closed, so it lands outside this
                // method's braces.
                mAssembler.addCode("}\n");
            }
            // Generate the support code for this model...
            generateSupport();
            // and then return an (empty) List, since no actions were finalized
            return Collections.EMPTY_LIST;
        }

    }

    // *
    // * The following characterize the special SuperClass Chained Models.
    /**
     * Keep track of Secondary Models called in the course of this data transform. Secondary models are where the caller
     * of this model asks for the Chained super class model to be called.
     */
    private List<ChainedModelAction> mChainedModels = new LinkedList<ChainedModelAction>();

    /**
     * When set, then this is a method decomposition call into the Model Assembler which, then, really corresponds to
     * the old URULE Java Generator's repeatAll() method.
     */
    private boolean mRepeatTypeIsForEach = false;

    /**
     * Set when super class data transforms are chained and inlined before this one.
     */
    boolean mDoingChainingforSuperClass = false;

    /**
     * This is the set of top level models for this model thread. The problem we have is that nesting of URULE calls,
     * although decomposed in FUA, still nest the little methods.
     */
    private List<TopModelAction> mTopModels = new LinkedList<TopModelAction>();

    /**
     * Keep a pointer to the FUA
     */
    private FirstUseAssembler mFua;

    /**
     * This is used so I can have a flag which can be sensed without any ambiguity during calls to the Action generation
     * layer to sense that this is "void" rather than native, etc. Really, this means that we omit the return
     * statements.
     */
    boolean mVoidReturn = false;

    /**
     * Track the current action context
     */
    private ModelAssemblerActionContext actionContext = new ModelAssemblerActionContext();

    /**
     * @return Returns the current action context.
     */
    public ModelAssemblerActionContext getCurrentActionContext() {
        // Action assemblers set this context and later restore it through setActionContext.
        return actionContext;
    }

    /**
     * Set the new action context, This is used to guarantee that the context gets unset properly.
     *
     * @param aContext
     *            The ModelAssemblerActionContext that we have
     */
    public void setActionContext(final ModelAssemblerActionContext aContext) {
        actionContext = aContext;
    }

    /**
     * Create the model assembler
     *
     * @param aFUA
     *            The fua that we are going to associate this assembler with.
     */
    public ModelAssembler(final FirstUseAssembler aFUA) {
        // The FUA is also kept typed as FirstUseAssembler, because methodCall writes to it
        // directly.
        super((Assembler) aFUA);
        mFua = aFUA;
    }

    /**
     * {@inheritDoc}
     */
    public String getParametersName() {
        // The leading dot makes this a property reference on the rule page, unlike
        // getPagesAndClassesName.
        return ".pyParameters";
    }

    /**
     * {@inheritDoc}
     */
    public String getConstructorBody() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getLocalParametersName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getInterfaceName() {
        // These interfaces go into the generated class header built by addClassHeader.
        return "Activity, FUASupport, FUAReusable, MetadataAvail";
    }

    /**
     * {@inheritDoc}
     */
    public String getPagesAndClassesName() {
        return "pyPagesAndClasses";
    }

    // *
    // * JavaGenerator Methods
    /**
     * {@inheritDoc} For Data transforms, we use the applyModel() method call.
     */
    @Override
    public void methodCall(final String aMethodName, final ExpressionMap aKeys) {
        // A null method name means a call to a data transform by name, resolved at run time
        // through applyModel. A non-null name is a direct call to a superclass method using
        // "theProperty" as its argument.
        if (aMethodName == null) {
            mFua.addCode("tools.applyModel(tools.getStepPage(), tools.getParameterPage()");
            mFua.addCode(", ");
            aKeys.getExpression("pyModelName").addExpression(true, false);
            mFua.addCode(");\n");
        } else {
            // The super Class case.
            mFua.addCode(aMethodName).append('(');
            aKeys.getExpression("theProperty").addExpression(true, false);
            mFua.addCode(");\n");
        }
    }

    /**
     * The generated constructor delegates to cleanForReuse, so a fresh instance and a reused one
     * start in the same state.
     */
    @Override
    public void addClassHeader(final StringBuffer aCode) {
        aCode.append("public class ").append(getJavaName());
        aCode.append(" extends AbstractModel implements ").append(getInterfaceName())
        .append(" {\n");
        aCode.append("\tprivate static final LogHelper  oLog = new LogHelper(\"").append(getLogHelperKey())
        .append("\");\n");
        aCode.append("\tpublic ").append(getJavaName()).append("(PegaAPI aContext) {\n");
        aCode.append("\t\tcleanForReuse(aContext);\n");
        aCode.append("\t}\n");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void methodHeader() {
        addImport("com.lanritec.belvarex.priv.tracer.RuleTraceInfo");
        // repeat all and foreach calls this.
        addImport("java.util.Iterator");
        addImport("java.util.LinkedHashMap");

        // Note that these codeContinue codes are used in RepeatActionAssembler to see if further iteration takes place.
        // For FUA, this is used to say
        // "stop whatever you are doing, since someplace below, the iteration has stopped, and we simply want to go back
        // to the beginning of that iteration.

        // This signifies that we skip to the next iteration in the middle of an iteration. i.e. between repeat levels
        // This signifies that the whole iteration should end, since the caller has indicated that
        // the repeat-each terminated. The iteration is over.
        addToSupport("private static final int CODE_CONTINUE = 0;\n");
        // These codes let nested repeat levels tell their callers whether to go on to the next
        // iteration (0), stop the current iteration (1) or leave the whole model (2).
        addToSupport("private static final int CODE_EXIT_ITERATION = 1;\n");
        addToSupport("private static final int CODE_EXIT_MODEL = 2;\n");
        // No return type! Forced to be this by assembler calls.
        addCode("public void perform() {\n");
        // modelKeys is declared only when inlining is off, since only that path emits
        // modelKeys.putString and applyModel calls into perform().
        if (noInlining()) {
            addCode("\tHashStringMap modelKeys = new HashStringMap();\n");
            addCode("\tmodelKeys.putString(\"pxObjClass\", \"Rule-Obj-Model\");\n");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte methodAccess(final ExpressionMap aKeys) {
        // know that for now this is the only way we get called...
        methodCall(null, aKeys);
        // The return value carries nothing here; the call text is already written by methodCall.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void methodAbsent(final String aMsgDescr) {
        // add the error message
        addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
        // The message is emitted as a string expression, so its text is quoted for the generated
        // source instead of spliced in raw.
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
    }

    /**
     * {@inheritDoc} Generates the body of the perform method, including any chained super class data transforms.
     *
     * @param aCircumstanceCount
     *            The circumstance count passed along to the chained data transforms.
     */
    @Override
    public void methodBody(final int aCircumstanceCount) {

        ClipboardPage modelPage = getDefinition();
        // Superclass chaining is generated only at run time, so the editing environment never
        // resolves ancestor models.
        if (isRuntime()) {
            // Need the re-launch capability on properties.
            boolean doChaining = modelPage.getBoolean("pyCallSuperClassModel");
            if (doChaining) {
                generateChaining(aCircumstanceCount);
            }
        }

        // The current Top model...
        TopModelAction currentTopModel = new TopModelAction(this, modelPage);
        // The model is kept so methodFinish can emit its support code after perform() has been
        // closed.
        mTopModels.add(currentTopModel);
        // generate it...
        currentTopModel.generate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void methodFinish() {
        // perform() is closed first, so everything emitted after this point goes to class level.
        addCode("} // end of perform definition\n\n");
        // Make sure that we add to supports for the next layer down.
        // Note that this can be re-entrant, when we have
        // ChainedActions.
        for (ChainedModelAction model : mChainedModels) {
            // Chained model methods are written only after perform() is closed, because each one
            // is a separate private method of the generated class.
            model.generate();
        }
        // Generate the support code for each top level model.
        if ((mTopModels != null) && (mTopModels.size() > 0)) {
            for (TopModelAction aTopModel : mTopModels) {
                TopModelAction tma = aTopModel;
                tma.generateSupport();
            }
        }
        // Output metadata
        // Since we only have .pyCallSuperClassModel so far, we simply store it in a
        // map.

        // Store the metadata as a hashmap
        addCode("/** Metadata for the rule */\n");
        addCode("private static final Map oMetaData;\n\n");

        addCode("// initialize metadata for the rule\n");
        addCode("static {\n");
        // The initial capacity is 1 because only one metadata entry is stored.
        addCode("oMetaData = new HashMap(").append(1).append(");\n"); // size of 1 so far
        // The value is stored as the string read from the definition, in quotes, not as a boolean.
        addCode("oMetaData.put(\".pyCallSuperClassModel\", ").append("\"").append(
                getDefinition().getString(".pyCallSuperClassModel")).append("\");\n");
        addCode("}\n\n");

        addCode("/** Returns metadata for this rule instance */\n");
        addCode("public Map getMetadata() {\n").append("return oMetaData;\n").append("}\n\n");

        addImport("java.util.Map");
        addImport("java.util.HashMap");

        //  Generate the public methods
        this.generateInit();
        this.generateDestroy();

        //  Add cleanForReuse()
        addCleanForReuseMethod();

        // These fields go into support code because perform() and cleanForReuse both use them,
        // while only the class body can declare them.
        addToSupport("private ClipboardPage myStepPage;\n"+"String pz_CurrentRuleKey = \"\";\n");

    }

    /**
     * Generate the calls to the data transforms of the same name on the ancestor classes.
     *
     * @param aTopLevelCircumstance
     *            The top level circumstance count, passed along to the chained data transforms.
     *
     */
    private void generateChaining(final int aTopLevelCircumstance) {
        oLog.debug("inside generateChaining()");
        // The rule's own applies-to class can differ from the class being chained from, which
        // comes from the keys.
        ClipboardPage stepPage = getDefinition();
        String thisClassName = stepPage.getString(".pyClassName");
        String thisModelName = stepPage.getString(".pyModelName"); // note we search for supers
        String chainFromClass = getKeys().getString("pyClassName");

        // List of Collections of candidates (Collections) most proximate class first.
        List ancestorList = new ArrayList();
        // the actual class definition whose ancestor we want to chain to
        ClassDefinition classDef = PREngineProvider.getData().getClass(chainFromClass);

        Iterator iter = classDef.getAncestorIter();

        // skip classes up to and including the class for which this rule is defined
        boolean weHaveIteratedPastTheClassThatThisModelIsDefinedOn = thisClassName.equals(chainFromClass);

        while (iter.hasNext()) {
            ClassDefinition ancestorClass = (ClassDefinition) iter.next();
            String parentClassName = ancestorClass.getName();

            // skip interface and ancestor classes up to and including the class for which this rule is defined
            if (!weHaveIteratedPastTheClassThatThisModelIsDefinedOn) {
                weHaveIteratedPastTheClassThatThisModelIsDefinedOn = thisClassName.equals(parentClassName);
                continue;
            }

            // Ancestors without a name are skipped, since no rule key can be built for them.
            if ((parentClassName == null) || parentClassName.equals("")) {
                continue;
            }

            HashStringMap openKeys = new HashStringMap();
            openKeys.putString("pxObjClass", stepPage.getClassName()); // Equals Rule-Obj-Model
            openKeys.putString("pyClassName", parentClassName);
            openKeys.putString("pyModelName", thisModelName);
            Collection modelVersionsForClass;
            try {
                PegaDatabase database = (PegaDatabase) getDatabase();
                // Get the various versions of the super class rule
                modelVersionsForClass = database.openAllVersions(openKeys);
            } catch (DatabaseException de) {
                // We do have to generate an error to prevent the decomposition from taking place.
                stepPage.getProperty("pyCallSuperClassModel").addMessage(
                        "InvalidParameter\tError opening super class Data Transform.");
                // The error is written both as a property message and as generated code that
                // throws, and no further ancestors are tried.
                addCode("// Error opening super class Data Transform: " + de.toString() + "\n").append(
                "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"Unable to open superclass Data Transform instance\");\n");
                return;
            }

            // openAllVersions may return versions inherited from a higher class, so a level counts
            // only if its first candidate belongs to exactly this ancestor.
            if (modelVersionsForClass.size() > 0) {
                // If this is not the correct class, then do not add it to the list
                RuleCandidate peek = (RuleCandidate) modelVersionsForClass.iterator().next();
                String className = peek.getObjectClass().getName();
                if (className.equals(parentClassName)) {
                    // Got em!
                    ancestorList.add(modelVersionsForClass);
                }
            }
        }

        // Ancestors are chained when at least one has a version. The flag, set only when inlining
        // is on, makes the top model reset its pages and classes afterwards.
        mDoingChainingforSuperClass = (ancestorList.size() > 0) && !noInlining();
        if (ancestorList.size() > 0) {
            // Make sure that we apply in reverse order, so that the most proximate case occurs last.
            for (int count = ancestorList.size() - 1; count >= 0; count--) {
                generateCodeToSelectModel((Collection) ancestorList.get(count), count, aTopLevelCircumstance);
            }
        }
    }

    /**
     * Return the defined primary page class for a model
     */
    public String getDefinedPrimaryPageClass() {
        ClipboardPage stepPage = getDefinition();
        String thisClassName = stepPage.getString(".pyClassName");
        return thisClassName;
    }

    /**
     * Generate the code to select the proper model for the super chained case.
     *
     * @param aCandidates
     *            The list of candidates for this level.
     * @param aAncestorIndex
     *            The index of the level of the super class that we are considering here.
     * @param aTopLevelCircumstanceCount
     *            Used to compute the number of top level calls.
     */
    @SuppressWarnings("unchecked")
    private void generateCodeToSelectModel(final Collection aCandidates, final int aAncestorIndex,
            final int aTopLevelCircumstanceCount) {
        // The candidates are copied into an array in their given order; the duplicate scan below
        // relies on that order.
        RuleCandidate[] candidates = new RuleCandidate[aCandidates.size()];
        Iterator candidateIter = aCandidates.iterator();
        String templateName = null;
        int idx = 0;
        while (candidateIter.hasNext()) {
            candidates[idx] = (RuleCandidate) candidateIter.next();
            if (templateName == null) {
                // The template name is taken from the first candidate that has one. If none has
                // one, a generic chooser is created.
                templateName = candidates[idx].getTemplateName();
            }
            idx++;
        }

        String chooserVar = getUniqueID("ruleChooser");

        // If even the last candidate is qualified, no unqualified default exists, so every branch
        // needs a test and a final else has to throw. The method expects at least one candidate.
        boolean missingDefault = candidates[candidates.length - 1].isQualified();

        boolean isOnly = false;
        // A run-time chooser is needed only when there is a real choice: several candidates, or a
        // single one that is qualified.
        if ((candidates.length > 1) || missingDefault) {
            if (templateName == null) {
                // Note that we cannot truly tell what the overrides are, since the Model has no fixed type. instead,
                // we must replicate the applet
                addCode("RuleChooser ").append(chooserVar).append(
                        " = ((PegaDatabase) tools.getDatabase()).getRuleChooser(new Date(), tools.getThread());\n");
            } else {
                generateCodeToCreateTemplateRuleChooser(chooserVar);
            }
        } else {
            isOnly = true;
        }
        boolean firstIfClause = true;
        for (idx = 0; idx < candidates.length; idx++) {
            boolean isLast = (idx + 1) == candidates.length;
            RuleCandidate candidate = candidates[idx];

            PageDescriptor page = createPageDescriptor(null, candidate.getObjectClass().getName(), true, false, false);
            noteInstanceUsed(candidate.getPage((EngineDatabase) getDatabase()), page);

            // Check for duplicates!
            Collection duplicates = null;
            // Candidates that rank as good as this one are collected, and idx is moved past them
            // so they are not handled again. The scan stops at the first candidate that ranks
            // differently.
            if (!isLast) {
                // May not have any, or there may be some...
                for (int nextCandidateIdx = idx + 1; nextCandidateIdx < candidates.length; nextCandidateIdx++) {
                    RuleCandidate possibleDuplicate = candidates[nextCandidateIdx];
                    if (PREngineProvider.getData().invokeRuleChooserRulesAreAsGood(candidate, possibleDuplicate)) {
                        if (duplicates == null) {
                            duplicates = new ArrayList();
                        }
                        duplicates.add(possibleDuplicate);
                        // This may allow the for statement to break.
                        idx++;
                    } else {
                        // Since they are ordered, once we reach something that is clearly different, we can
                        // stop.
                        break;
                    }
                }
            }

            // This is a generator-only operation.
            addCode("/* handling ").append(idx).append(" of ").append(candidates.length).append(" models");
            addCode(isLast ? " (isLast) " : " ");
            addCode(isOnly ? " (isOnly) " : " ").append("*/\n");

            String circumstanceProperty = candidate.getCircumstanceProperty();
            String circumstanceVal = candidate.getCircumstanceVal();
            String circumstanceDateProperty = candidate.getCircumstanceDateProperty();
            Date circumstanceDate = candidate.getCircumstanceDate();
            Date startDate = candidate.getStartDate();
            Date endDate = candidate.getEndDate();
            RuleResolutionStatistics.CircumstanceType circumstanceType = candidate.getCircumstanceType();

            // Conditions are emitted as an if/else-if chain. For example, with 3 candidates and a
            // default present, the output is "if (c0)", "} else if (c1)" and "} else", and the
            // last else has no test. The brace at the end of the method closes the chain.
            if (!isOnly || missingDefault) {
                String ifString;
                if (firstIfClause) {
                    ifString = "if";
                    firstIfClause = false;
                } else {
                    if (isLast && !missingDefault) {
                        ifString = "} else";
                    } else {
                        ifString = "} else if";
                    }
                }
                addCode(ifString);

                // The last candidate gets no condition when it is the unqualified default, because
                // it is the fallback branch.
                if (!isLast || missingDefault) {
                    // Each characteristic is either quoted or the literal null, so it can be
                    // spliced straight into the generated constructor call. A missing circumstance
                    // type becomes the bare word NONE.
                    String circumstancePropertyString = circumstanceProperty == null ? "null" : ('\"' + circumstanceProperty + '\"');
                    String circumstanceValString = circumstanceVal == null ? "null" : ('\"' + circumstanceVal + '\"');
                    String circumstanceTypeString = circumstanceType == null ? "NONE" : ('\"' + circumstanceType.toString() + '\"');
                    String circumstanceDatePropertyString = circumstanceDateProperty == null ? "null" : ('\"' + circumstanceDateProperty + '\"');
                    String circumstanceDateString = circumstanceDate == null ? "null" : ('\"' + PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(circumstanceDate) + '\"');
                    String startDateString = startDate == null ? "null" : ('\"' + PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(startDate) + '\"');
                    String endDateString = endDate == null ? "null" : ('\"' + PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(endDate) + '\"');
                    addCode(" (").append(chooserVar).append(".ruleApplies(new RuleCharacteristicsImpl(")
                    .append(circumstancePropertyString).append(", ")
                    .append(circumstanceValString).append(", ")
                    .append(circumstanceDatePropertyString).append(", ")
                    .append("RuleResolutionStatistics.CircumstanceType.valueOf(")
                    .append(circumstanceTypeString).append("), ")
                    .append(circumstanceDateString).append(", ")
                    .append(startDateString).append(", ")
                    .append(endDateString)
                    .append(", tools)))");
                }
            }

            // A single candidate without a choice still gets a plain block, so the closing brace
            // at the end stays balanced.
            addCode("{\n");
            if (duplicates == null) {
                addCode("/* Instance ").append(candidate).append(" */\n");
                // A blocked version produces an empty branch, so choosing it applies nothing at
                // this ancestor level.
                if (candidate.getAvailability().equals("Blocked")) {
                    addCode("/* \tBlocked */");
                } else if (noInlining()) {
                    // Without inlining, apply the chained model by its keys at run time.
                    ClipboardPage def = candidate.getPage((EngineDatabase) getDatabase());
                    // Build an array of keys...
                    addCode("\tmodelKeys.putString(\"pyClassName\", \"" + def.getString("pyClassName") + "\");\n");
                    addCode("\tmodelKeys.putString(\"pyModelName\", \"" + def.getString("pyModelName") + "\");\n");
                    addCode("\ttools.applyModel(tools.getStepPage(), modelKeys, tools.getParameterPage());\n");
                } else {
                    // The chained method is only referenced here; its body is generated later in
                    // methodFinish.
                    ChainedModelAction model = new ChainedModelAction(this, candidate.getPage((EngineDatabase) getDatabase()),
                            aTopLevelCircumstanceCount);
                    addCode(model.generateMethodCallExpression(Collections.EMPTY_MAP)).append(";\n");
                    mChainedModels.add(model);
                }
            } else {
                // Versions that are equally good cannot be told apart, so the generated branch
                // throws at run time instead of picking one.
                addCode("/*\n* There are duplicate Rule versions:\t");
                addCode("\n*\t").append(candidate);
                Iterator duplicateIter = duplicates.iterator();
                while (duplicateIter.hasNext()) {
                    addCode("\n*\t").append(duplicateIter.next());
                }
                addCode("\n*/");
                addCode("FUAUtil.throwUnresolvedAssemblyError(\"There are multiple versions of Data Transform ").append(
                        candidate.getHandle()).append(" that are just as good\");");
            }
        }
        // The final else is reached only when no qualified version applies and no default exists;
        // it names the model from the first candidate.
        if (missingDefault) {
            addCode("} else {\n");
            addCode("FUAUtil.throwUnresolvedAssemblyError(\"There is no default version of Data Transform ").append(
                    candidates[0].getObjectClass().toString()).append(".").append(
                            candidates[0].getPage((EngineDatabase) getDatabase()).getString("pyModelName")).append("\");");
        }
        addCode("}\n");
    }

    // Output the goo necessary to call the versions

    /**
     * {@inheritDoc}
     */
    @Override
    public void methodCallVersion(final String aVersion) {
        // aVersion is the method name returned by methodVersionHeader.
        addCode(aVersion).append("();\n");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String methodVersionHeader(final int aVersion) {
        // A unique name per version keeps several version methods in one generated class from
        // clashing.
        String methodName = getUniqueID("applyModelVersion");
        addCode("/**\n");
        addCode(" * Version ").append(aVersion);
        addCode(" */\n");
        addCode("private void ").append(methodName).append("() {\n");
        return methodName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void methodVersionFinish(final int aVersion) {
        addCode("}\n");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void methodInit() {
        // this assembler does not make multiple methods
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void methodClose() {
        // this assembler does not make multiple methods
    }

    /**
     * The classes (in the generator) that augment this one
     */
    public Class<?> getExtensionClass() {
        return AbstractModel.class;
    }

    /**
     * Checks that an expression is an acceptable page list or page group expression, and in the edit environment adds
     * messages and guardrail warnings for invalid uses.
     */
    public boolean verifyAndValidatePageListOrGroupExpression(final GeneratedCode aTypeInfo,
            final ClipboardProperty aProperty,
            final AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression[] aValidTypeList) {

        // See if the resultant code looks suitable.
        boolean isValidType = Arrays.asList(aValidTypeList).contains(
                AssemblerHelperImpl.determineTypeOfPageListOrGroupExpression(aTypeInfo, this));

        // The trimmed text is used only by the edit-time checks below.
        String loopStringValue = aProperty.getStringValue().trim();

        // If we are in the edit env, make sure that we are mandating
        // things properly.
        if (isEditing()) {
            if (!isValidType) {
                StringBuilder message = new StringBuilder("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MustBePageListOrGroup\t");
                // An empty list of valid types is rejected only when an invalid type has to be
                // reported, because the message needs at least one name.
                if (aValidTypeList.length == 0) {
                    throw new IllegalArgumentException("Must specify at least one valid type");
                }
                // Build the string representation of the array in a language appropriate way.
                StringBuilder typeListPretty = new StringBuilder();
                // Types are joined with " or ". For example, [PageList, PageGroup] gives "PageList
                // or PageGroup".
                typeListPretty.append(aValidTypeList[0].getPrettyName());
                for (int typeListIdx = 1; typeListIdx < aValidTypeList.length; typeListIdx++) {
                    typeListPretty.append(" or ");
                    typeListPretty.append(aValidTypeList[typeListIdx].getPrettyName());
                }
                message.append(typeListPretty);
                aProperty.addMessage(message.toString());
            }
            ClassInfo loopClassInfo = aTypeInfo.getClassInfo();
            String propName = aTypeInfo.getPropName();

            // The lightweight check runs only when both the class and the property name of the
            // loop target are known.
            if ((aTypeInfo != null) && (propName != null) && (loopClassInfo != null)) {
                // Test to see if it is lightweight
                if (((EngineDictionary.I) getDictionary()).isLightweight(loopClassInfo.getClassName(), propName)) {
                    aProperty.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeLightweightList");
                }
            }

            // The following is only an advisory guardrail about the use of <append>.
            if (loopStringValue.toLowerCase().contains("<append>")) {
                PublicAPI tools = getThread().getPublicAPI();
                HashStringMap hsm = new HashStringMap();
                hsm.put("AppendToAction", Action.ActionType.APPEND_TO.getPrettyName(tools));
                hsm.put("AppendAndMapToAction", Action.ActionType.APPEND_AND_MAP_TO.getPrettyName(tools));
                hsm.put("ForEachPageInAction", Action.ActionType.FOR_EACH_PAGE_IN.getPrettyName(tools));

                AssemblerHelperImpl.addGuardrailMessage(null, "pxUseofAppend", hsm, null, getDefinition());
            }
            // A trailing ")" is taken to mean the target uses a subscript, which is not allowed
            // here.
            if (loopStringValue.endsWith(")")) {
                aProperty.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MustNotUseSubscript");
            }

        }
        // The result reflects only the type check; the messages added while editing do not change
        // it.
        return isValidType;
    }

    /**
     * Query to see of we either void or native return.
     */
    public boolean isVoidReturn() {
        return mVoidReturn;
    }

    //*
    // * The following accessors & mutators are used by the RepeatActionAssembler or other Action Assemblers that
    // * need to be broken out for decomposition
    /**
     * Set the repeat type, so that code can be generated properly. This boolean, when set, indicates that repeat=each.
     *
     * @param aValue
     *            Set if it this is a repeat=each instance. Unset if it is a repeat all instance.
     */
    public void setRepeatTypeIsForEach(final boolean aValue) {
        mRepeatTypeIsForEach = aValue;
    }

    /**
     * Does this Model have a foreach type generated?
     *
     * @return True, if we are in a foreach.
     */
    public boolean isRepeatTypeForEach() {
        return mRepeatTypeIsForEach;
    }

    /**
     * Generate the cleanForReuse method.  This is necessary for classes that may be reused
     * to ensure that they are properly re-initialized.  This method is specific to the model case, because in the model
     * case, the tools, pega, and myStepPage pointers may change.
     *
     */
    private void addCleanForReuseMethod() {
        // The method is written into the support section, and restoreFocus sends later code back
        // to where it was going before.
        focusOnSupport();
        addCode("public void cleanForReuse(").append("PegaAPI").append(" aContext) {\n");
        addCode("\t\ttools = aContext;\n");
        addCode("\t\tpega = aContext;\n");
        // myStepPage and the rule key are cleared, so a reused instance keeps no state from its
        // previous caller.
        addCode("\t\tmyStepPage = null;\n");
        addCode("\t\tpz_CurrentRuleKey = \"\";\n");
        addCode("}\n");
        restoreFocus();
    }

}
