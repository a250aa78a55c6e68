package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This is a collection of actions for a method. It will create action objects of
 * the appropriate types, and will generate code for each one, producing a series
 * of statements and method calls for the method's body.
 */

public class ActionCollection implements Action
{
    /**
     * Registering the file's revision string with ModuleVersion at class load makes the version
     * traceable at runtime; the field is not read here.
     */
    private static final String VERSION = ModuleVersion.register("$Id: ActionCollection.java 160811 2015-10-29 17:12:55Z SampleAuthor $");

    /**
     * The limit on actions per generated method: with 201 or more actions the body is split, so
     * 450 actions become methods of 200, 200 and 50.
     */
    final int SPLIT_LIMIT = 200;

    private String mName = null;

    /** The assembler we're using to generate code */
    protected final ModelAssembler mAssembler;

    /** The list of methods that we generate to support this action */
    private final List<ActionMethod> mMethods = new LinkedList<>();

    /** The action which created this action collection */
    private final Action mParentAction;

    /** Set if the method has an unguarded return statement */
    private final boolean mHasUnguardedReturn;

    /** The list of actions in the collection. */
    private final List<Action> mActions;

    /**
     * Creates an ActionIterator. An action iterator iterates over a list property, returning only the enabled actions.
     */
    public static class ActionIterator implements Iterator<ClipboardPage>
    {
        /**
         * The delegate iterator who iterates over the action list.
         */
        private final Iterator<ClipboardProperty> mDelegate;

        /**
         * The next enabled action to be returned.
         */
        private ClipboardPage mNextPage = null;

        /**
         * Create an action iterator bases on the list passed in.
         *
         * @param aActionList
         *      list for which the iterator is created.
         */
        public ActionIterator(ClipboardProperty aActionList)
        {
            // The first enabled action is fetched in the constructor so that hasNext() can answer
            // from mNextPage alone, without moving the delegate.
            mDelegate = aActionList.iterator();
            advance();
        }

        /**
         * Advances the iterator to the next enabled action (or to null if no more exist).
         */
        private void advance()
        {
            while (mDelegate.hasNext())
            {
                // Each list element is treated as a page value; a list entry whose value is not a
                // page is not handled here.
                ClipboardPage action = mDelegate.next().getPageValue();

                // Disabled actions and comment actions are skipped, so the state machine only ever
                // sees actions that produce code or change state.
                if (!action.getBoolean("pyDisabled") && ActionType.fromActionDefinition(action) != ActionType.COMMENT)
                {
                    mNextPage = action;
                    return;
                }
            }
            // Reaching the end of the list leaves mNextPage null, which is what makes hasNext()
            // return false.
            mNextPage = null;
        }

        /**
         * Test to see if there is a next enabled action in the list.
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext()
        {
            return mNextPage != null;
        }

        /**
         * Returns the next action in the list (or null if there isn't any).
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public ClipboardPage next()
        {
            try
            {
                // The current page is returned while the finally block moves one step ahead, so
                // mNextPage is always the page that the next call will return.
                return mNextPage;
            }
            finally
            {
                advance();
            }
        }

        /**
         * The remove() method is not supported.
         *
         * @throws IllegalStateException
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove()
        {
            throw new IllegalStateException(ActionIterator.class.getSimpleName() + " does not support remove()");
        }
    }

    /**
     * This class is used to process the iterator over the action list property. It starts from the first action in the list and processes each
     * action until the end of it. This implementation is decoupled throguh the use of the state machine. Every action owns a state and
     * transitions based on the work it carries outs.
     */

    static class ActionStateMachine
    {

        /**
         * Provides an enumeration to represent the various supported states.
         */
        enum State
        {
            /** start state for the state machine. */
            START,

            /** state to process and generate code for when action. */
            WHEN,

            /** end state for any action which transitions the state machine to bailout mode. */
            END
        }

        /**
         * List of actions constructed.
         */
        private List<Action> mActions = new ArrayList<>();

        /**
         * Builder used to generate the when action.
         */
        private ActionWhen.Builder mWhenBuilder = null;

        /**
         * Flag to indicate that an unguarded return statement has been reached.
         */
        private boolean mHasUnguardedReturn = false;

        /**
         * The assembler to be used for code generation.
         */
        private final ModelAssembler mAssembler;

        /**
         * State of the state machine.
         */
        private State mState = State.START;

        /**
         * Constructor for state machine.
         *
         * @param aAssembler
         *      assembler used to for code generation.
         */
        public ActionStateMachine(ModelAssembler aAssembler)
        {
            mAssembler = aAssembler;
        }

        /**
         * Used to add when-action to list of actions.
         */
        private void addWhenToActions()
        {
            mActions.add(mWhenBuilder.build());
            mWhenBuilder = null;
        }

        /**
         * Provides a List of actions constructed using the state machine.
         *
         * @return list of processed actions.
         */
        public List<Action> getActions()
        {
            return mActions;
        }

        /**
         * Returns information if there is an unguarded return statement in the code.
         *
         * @return boolean flag to indicate if an unguarded return statement has been found.
         */
        public boolean hasUnguardedReturn()
        {
            return mHasUnguardedReturn;
        }

        /**
         * Used to process the list and generate a series of actions.
         *
         * @param aActionList
         *      iterator over the actions list.
         * @param aParentAction
         *      parent action.
         */
        public void process(ClipboardProperty aActionList, Action aParentAction)
        {
            // Actions are read through ActionIterator, so disabled and comment entries never reach
            // the state switch.
            Iterator<ClipboardPage> actions = new ActionIterator(aActionList);

            while (actions.hasNext())
            {
                ClipboardPage action = actions.next();
                ActionType type = ActionType.fromActionDefinition(action);

                switch (mState)
                {
                case START:
                    processStart(type, action, aParentAction);
                    break;

                case WHEN:
                    processWhen(type, action, aParentAction);
                    break;

                case END:
                    processEnd(type, action);
                    break;
                }
            }

            // process completed and if when action buffered, add when action to actions.
            if (mState == State.WHEN)
            {
                // A when block is only completed when the next non-when action arrives or an
                // otherwise is read; this flushes a when that ends the list.
                addWhenToActions();
            }
        }

        /**
         * After an exit action, every following action is dropped, because the generated return
         * makes those actions unreachable.
         */
        private void processEnd(ActionType aType, ClipboardPage aAction)
        {
            // Intentionally dropped all actions once end state is reached.
        }

        /**
         * Used to handle the actions at the start of the state machine.
         *
         * @param aType
         *      type of action to be created.
         * @param aAction
         *      page representing the action.
         * @param aParentAction
         *      parent action.
         */
        private void processStart(ActionType aType, ClipboardPage aAction, Action aParentAction)
        {
            // The state is reset here because processWhen falls back to this method for a non-when
            // action after flushing its builder.
            mState = State.START;

            switch (aType)
            {
            case SET:
                mActions.add(new ActionSet(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                break;

            case REMOVE:
                mActions.add(new ActionRemove(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                break;

            case UPDATE_PAGE:
                mActions.add(new ActionUpdatePage(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                break;

            case APPLY_MODEL:
                mActions.add(new ActionApplyModel(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                break;

            case SORT:
                mActions.add(new ActionSort(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                break;

            case APPEND_AND_MAP_TO:
                mActions.add(new ActionAppendAndMapTo(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                break;

            case APPEND_TO:
                mActions.add(new ActionAppendTo(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                break;

            case FOR_EACH_PAGE_IN:
                // Unlike the other actions, a for-each is built without the parent action.
                mActions.add(new ActionForEach(mAssembler, aAction, calculateActionIndex(aAction)));
                break;

            case WHEN:
                // A when switches the machine into the WHEN state, so the following otherwise-when
                // and otherwise steps join its builder.
                processWhen(aType, aAction, aParentAction);
                break;

            case EXIT_FOR_EACH:
                mActions.add(new ActionExitForEach(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                // An exit ends the method unconditionally at this level, so later steps are
                // ignored and the collection reports an unguarded return.
                transitionToEnd(aType);
                break;

            case EXIT_MODEL:
                mActions.add(new ActionExitModel(mAssembler, aAction, calculateActionIndex(aAction), aParentAction));
                transitionToEnd(aType);
                break;

            case OTHERWISE_WHEN:
            case OTHERWISE:
                // An otherwise-when or otherwise without a preceding when gets an error message on
                // the action name and adds no action.
                aAction.getProperty("pyActionName").addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidStructure-IllegalOtherwiseWhenOtherwisePlacement\t"
                        + aType.getPrettyName(mAssembler.getThread().getPublicAPI()));
                break;
            }
        }

        /**
         * Used to handle the actions in the when state.
         *
         * @param aType
         *      type of action to be created.
         * @param aAction
         *      page representing the action.
         * @param aParentAction
         *      parent action.
         */
        private void processWhen(ActionType aType, ClipboardPage aAction, Action aParentAction)
        {
            mState = State.WHEN;

            switch (aType)
            {
            case WHEN:
                // Two when steps in a row are two separate blocks: the earlier one is built and
                // added before the new builder starts.
                if (mWhenBuilder != null)
                {
                    addWhenToActions();
                }
                mWhenBuilder = new ActionWhen.Builder(mAssembler);
                mWhenBuilder.setWhen(aAction, calculateActionIndex(aAction));
                break;

            case OTHERWISE_WHEN:
                // In the WHEN state mWhenBuilder is always set, because the state is entered only
                // through the WHEN case, which creates a builder first.
                mWhenBuilder.addOtherwiseWhen(aAction, calculateActionIndex(aAction));
                break;

            case OTHERWISE:
                mWhenBuilder.setOtherwise(aAction, calculateActionIndex(aAction));
                // An otherwise closes the block, so a later otherwise-when starts from START and
                // is reported as misplaced.
                addWhenToActions();
                mState = State.START;
                break;

            default:
                // Any other action ends the when block; it is flushed first so that the action
                // list keeps the source order, and then the action is handled as in START.
                addWhenToActions();
                processStart(aType, aAction, aParentAction);
            }
        }

        /**
         * Used to transition to end state.
         *
         * @param aEndingAction
         *      type of action which triggered the transition to end.
         */
        private void transitionToEnd(ActionType aEndingAction)
        {
            // Only exit actions reach this method, so the flag marks a return that no when guards
            // at this level.
            mHasUnguardedReturn = true;
            mState = State.END;
        }

        /**
         * Used to calculate the case index.
         *
         * @param aAction
         *      page used to get the .pyPropertyStepId.
         * @return action step id for the page.
         */
        private String calculateActionIndex(ClipboardPage aAction)
        {
            // The step id is used as the action index in trace prologs and in batched index
            // ranges.
            return aAction.getString(".pyPropertyStepId");
        }
    }

    /**
     * A null method name becomes "perform", and a null action list gives an empty collection with
     * no unguarded return.
     */
    public ActionCollection(ModelAssembler aAssembler, ClipboardProperty aActionList, String aMethodname, Action aParentAction)
    {
        mAssembler = aAssembler;
        mParentAction = aParentAction;
        mName = aMethodname;
        if (aMethodname == null)
            mName = "perform";

        if (aActionList == null)
        {
            mActions = Collections.emptyList();
            mHasUnguardedReturn = false;
        }
        else
        {
            ActionStateMachine machine = new ActionStateMachine(aAssembler);
            machine.process(aActionList, aParentAction);
            mActions = machine.getActions();
            mHasUnguardedReturn = machine.hasUnguardedReturn();
        }
    }

    /**
     * Wraps actions that are already built; no parent is set, so generateBatchedSets takes the
     * non-append branch for the source context.
     */
    public ActionCollection(ModelAssembler aAssembler, List<Action> aActionList)
    {
        mAssembler = aAssembler;
        mParentAction = null;

        if (aActionList == null)
            mActions = Collections.emptyList();
        else
            mActions = aActionList;

        mHasUnguardedReturn = false;
    }

    @Override
    public List<ActionMethod> generate()
    {
        // Splitting places the statements in child methods that are generated later in
        // generateSupport; either way this method returns an empty list.
        if (needSplit())
        {
            generateSplittedCode();
        }
        else
        {
            // Generate code for each action
            for (Action action : mActions)
            {
                // The support methods of each action are kept and generated later by
                // generateSupport, not returned to the caller.
                mMethods.addAll(action.generate());
            }
        }

        return Collections.emptyList();
    }

    void generateBatchedSets(List<ActionSet> batch)
    {
        if (batch == null || batch.size() == 0)
            return;

        if (batch.size() == 1)
        {
            ActionSet action = batch.get(0);
            // A single set is generated on its own, without a batch block or trace wrapper.
            action.generate();
        }
        else
        {
            StringBuilder singleAssignment = null, codeBlock = null;
            ClipboardProperty cpWarnings = null;
            Map<String, ClipboardPage> actionPages = new HashMap<>();
            List<String> errors = new ArrayList<>();

            try
            {
                // The capacity is only an estimate of 256 characters per assignment; a 4-set batch
                // starts at 1024.
                codeBlock = StringBuilderFactory.acquire(256 * batch.size());

                // fixed assignment context (target("TARGET") = source("SOURCE")
                codeBlock.append("targetcontext (TARGET) sourcecontext ( SOURCE ) ");
                codeBlock.append("{\n");
                // Generate an assignment statement. The pyPropertiesValue may be an expression (i.e. upper(foo)) so that's
                // how handle it here. The pyPropertiesName just need to be a property, it can't be an expression.

                ActionSet action = null;
                String index = null;

                for (int i = 0; i < batch.size(); i++)
                {
                    action = batch.get(i);

                    // The trace index spans the first and last step ids, for example "3-7"; with
                    // one action the index would be only "3".
                    if (i == 0)
                    {
                        index = action.getActionIndex();
                    }
                    else if (i == (batch.size() - 1))
                    {
                        index = index + "-" + action.getActionIndex();
                    }

                    // The page hash is the key that links each assignment context in the block to
                    // its page in actionPages, for use by translateCodeBlock.
                    String id = String.valueOf(action.mPage.hashCode());
                    actionPages.put(id, action.mPage);
                    singleAssignment = StringBuilderFactory.acquire(256);
                    singleAssignment.append("#assignmentcontext (").append(id).append(") : ");

                    ClipboardProperty clipboardPropLeft = action.mPage.getProperty("pyPropertiesName");
                    // Errors are collected into the shared list; it is cleared after each failed
                    // side so that one action's errors are not reported on the next.
                    String lhs = mAssembler.preprocessExpression(clipboardPropLeft.getStringValue().trim(), null, errors);

                    if (errors.size() > 0)
                    {
                        clipboardPropLeft.addMessage(errors.toString());
                        errors.clear();
                        continue;
                    }

                    if (lhs == null || lhs.length() == 0)
                    {
                        clipboardPropLeft.addMessage("PegaEL-InvalidExpression\tThe left hand side of a Property-Set cannot be empty");
                        continue;
                    }

                    char c0 = lhs.charAt(0);
                    // A left side that starts with a quote or a digit is a literal, so it cannot
                    // be assigned to.
                    if (c0 == '"' || Character.isDigit(c0))
                    {
                        clipboardPropLeft.addMessage("PegaEL-InvalidExpression\tThe left hand side of a Property-Set cannot be a constant value");
                        continue;
                    }

                    singleAssignment.append(lhs);
                    singleAssignment.append(" := ");

                    ClipboardProperty clipboardPropRight = action.mPage.getProperty("pyPropertiesValue");
                    String rhs = clipboardPropRight.getStringValue();

                    if (rhs == null || rhs.trim().length() == 0)
                    {
                        // pega to java strings
                        rhs = "\"\"";
                    }

                    rhs = mAssembler.preprocessExpression(rhs, null, errors);

                    if (errors.size() > 0)
                    {
                        clipboardPropRight.addMessage(errors.toString());
                        errors.clear();
                        continue;
                    }

                    singleAssignment.append(rhs);

                    singleAssignment.append(";\n");

                    // refactoring information is only generated while editing
                    if (mAssembler.isEditing())
                    {
                        if (cpWarnings == null)
                        {
                            // The warnings are copied once, before the first refactoring call,
                            // because that call may change them; the copy is put back after the
                            // loop.
                            cpWarnings = ((ClipboardPropertyAPI)mAssembler.getDefinition().getProperty("pxWarningsToDisplay")).copy();
                        }

                        PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(clipboardPropLeft, clipboardPropRight, mAssembler, false, null, "TARGET", "SOURCE");

                        // Any message on either side leaves the assignment out of the block, while
                        // the messages stay on the properties.
                        if (clipboardPropLeft.getMessageCount() > 0 || clipboardPropRight.getMessageCount() > 0)
                        {
                            // the messages stay on clipboardPropLeft/clipboardPropRight; the assignment is left out of the batch
                            continue;
                        }
                    }

                    // we finally have a potential candidate for ActionSetBatch
                    codeBlock.append(StringBuilderFactory.exchangeForString(singleAssignment));
                }

                codeBlock.append("}\n");

                if (cpWarnings != null)
                {
                    // restore warnings
                    mAssembler.getDefinition().put("pxWarningsToDisplay", cpWarnings);
                }

                // nothing special, just plug the batched sets in the code
                String traceStep = "Set Actions";
                String traceSourceContext = mAssembler.getUniqueID("source");
                String tracerTargetContext = mAssembler.getUniqueID("target");

                // For an append parent the source context depends on the relation: none for a new
                // page, a required SOURCE for the current source page, and an optional SOURCE
                // otherwise.
                if (mParentAction instanceof AbstractAppendAction)
                {
                    if (AbstractAppendAction.Relation.NEW_PAGE.equals(((AbstractAppendAction)mParentAction).getRelation()))
                    {
                        mAssembler.addCode("ClipboardPage " + traceSourceContext + " =null;\n");
                    }
                    else if (AbstractAppendAction.Relation.CURRENT_SOURCE_PAGE.equals(((AbstractAppendAction)mParentAction).getRelation()))
                    {
                        mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContext(\"SOURCE\");");
                    }
                    else
                    {
                        mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContextIfPresent(\"SOURCE\");");
                    }
                }
                else
                {
                    mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContextIfPresent(\"SOURCE\");");
                }
                mAssembler.addCode("ClipboardPage " + tracerTargetContext + " =pega.getScopedStepContextIfPresent(\"TARGET\");");

                // The prolog and the epilog wrap the translated block with the same index and
                // contexts, so the trace covers the whole batch as one step.
                AssemblerHelperImpl.addModelActionProlog(mAssembler, index, traceStep, traceSourceContext, tracerTargetContext);

                String aCode = mAssembler.translateCodeBlock(StringBuilderFactory.exchangeForString(codeBlock), actionPages, false, errors);

                mAssembler.addCode(aCode);
                mAssembler.addCode("\n");

                AssemblerHelperImpl.addModelActionEpilog(mAssembler, index, traceStep, traceSourceContext, tracerTargetContext);

            }
            finally
            {
                // The release in finally returns pooled builders even when translation throws.
                if (singleAssignment != null)
                {
                    StringBuilderFactory.release(singleAssignment);
                }

                if (codeBlock != null)
                {
                    StringBuilderFactory.release(codeBlock);
                }
            }
        }
    }

    boolean needSplit()
    {
        // Large action lists are generated in separate methods of at most SPLIT_LIMIT actions each.
        return mActions.size() > SPLIT_LIMIT;
    }

    int endIndex(int beginIndex)
    {
        int end = beginIndex + SPLIT_LIMIT;
        if (end > mActions.size())
            end = mActions.size();

        return end;
    }

    List<ActionMethod> generateSplittedCode()
    {
        Map<String, MultiStepContextAssembler.ScopedContext> scope = new HashMap<>(2);
        MultiStepContextAssembler.ScopedContextProvider provider = mAssembler.createScopedContextProviderFromScopedContexts(scope);

        // The loop steps by endIndex, so the last chunk is cut short at the list size and is never
        // empty.
        for (int begin = 0; begin < mActions.size(); begin = endIndex(begin))
        {
            int end = endIndex(begin);

            List<Action> actions = new ArrayList<>();

            for (int i = begin; i < end; i++)
            {
                actions.add(mActions.get(i));
            }

            // Each chunk becomes a child method that shares the scoped context classes of a single
            // provider, so every chunk sees the same contexts.
            ActionMethodCollection children = new ActionMethodCollection(mAssembler, null, actions, mName, Collections.<String, String> emptyMap(),
                    provider.getContextClasses(), false);

            mAssembler.addCode(children.generateMethodCallStatement());

            mMethods.addAll(Collections.singletonList(children));
        }

        return Collections.emptyList();

    }

    protected void generateSupport()
    {
        // Items are removed before generate() runs, so methods added during generation are also
        // handled before the loop ends.
        while (mMethods.size() > 0)
        {
            mMethods.remove(0).generate();
        }
    }

    /**
     * Used to determine if the action collection generates a statement that is an unguarded return.
     *
     * @return boolean flag representing whether the method generates an unguarded return statement.
     */
    public boolean hasUnguardedReturn()
    {
        return mHasUnguardedReturn;
    }
}
