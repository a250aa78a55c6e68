/*
 * Generates Java source text for a conditional block made of a when branch, any otherwise-when
 * branches and an optional otherwise branch. The text is written into a ModelAssembler, and the
 * ActionMethod objects created along the way are returned. The Builder reads each branch from a
 * ClipboardPage, or takes properties directly for a precondition, checks its ActionType and wraps
 * it in a WhenDefinition whose generator emits the branch body. generate() emits the branches in
 * order (when, then each otherwise-when in insertion order, then otherwise), because each later
 * branch starts with "else" and must follow the previous closing brace. Blank condition values and
 * relation mismatches are reported as messages on clipboard properties, while missing required
 * properties are rejected with exceptions.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ActionWhen implements Action {

    private static final String VERSION = ModuleVersion.register("$Id: ActionWhen.java 93988 2014-06-17 07:35:04Z jdoe $");

    /**
     * Null when addOtherwiseWhen was never called; otherwise the list order is the order of the
     * else-if chain in the generated code.
     */
    private final List<WhenDefinition> mOtherwiseWhens;
    private final ModelAssembler       mAssembler;
    /**
     * Null when setOtherwise was never called, in which case no trailing else block is emitted.
     */
    private final WhenDefinition       mOtherwise;
    private final WhenDefinition       mWhen;
    /**
     * Passed to every condition's generateMethodCallExpression; it is null when the instance comes
     * from the no-argument build().
     */
    final Map<String, String>          mArgs;

    /**
     * Collects branch definitions before construction. setWhen must be called before build, and
     * calling setWhen or setOtherwise again replaces the earlier definition, while
     * addOtherwiseWhen appends.
     */
    public static class Builder {
        private List<WhenDefinition>  mOtherwiseWhens = null;
        private WhenDefinition        mOtherwise      = null;
        final ModelAssembler          mAssembler;
        private WhenDefinition        mWhen           = null;

        public Builder(ModelAssembler aAssembler) {
            mAssembler = aAssembler;
        }

        /**
         * Creates a new ActionWhen
         * 
         * @return a new {@link ActionWhen}
         */
        public ActionWhen build() {
            // A when branch is the one mandatory part, since generate() always emits it first as
            // the opening if.
            if (mWhen == null) {
                throw new IllegalStateException("Cannot create a ActionWhen with a null When action");
            }
            return new ActionWhen(mAssembler, mWhen, mOtherwiseWhens, mOtherwise);
        }

        /**
         * Same as build() except that aArgs is kept and forwarded to each condition call
         * expression.
         */
        public ActionWhen build(Map<String, String> aArgs) { 
            if (mWhen == null) {
                throw new IllegalStateException("Cannot create a ActionWhen with a null When action");
            }
            return new ActionWhen(mAssembler, mWhen, mOtherwiseWhens, mOtherwise, aArgs);
        }
        
        /**
         * Sets the Definition for the when action being generated
         * 
         * @param aWhenDefinition
         *            - The Definition - note that this must be of type {@link ActionType#WHEN}
         * @param aActionIndex
         *            - The index from the MainDiagram
         * @return The current {@link Builder}
         */
        public Builder setWhen(ClipboardPage aWhenDefinition, String aActionIndex) {
            // The type is read from the page itself, so a page of any other action type is
            // rejected before a definition is built.
            ActionType type = ActionType.fromActionDefinition(aWhenDefinition);
            if (type != ActionType.WHEN) {
                throw new IllegalArgumentException("aWhenDefinition must be of type " + ActionType.WHEN);
            }
            mWhen = createWhenDefinitionFromClipboardPage(aWhenDefinition, type, aActionIndex);

            return this;
        }

        /**
         * Builds the when branch directly from properties with a caller-supplied generator and
         * marks it as a precondition, so generateConditions emits no prolog or epilog trace calls
         * around it. Unlike the page-based path, the error property here is separate from the
         * target.
         */
        public Builder setWhen(ClipboardProperty aTarget, ClipboardProperty aRelation,
                ClipboardProperty aSource, ClipboardProperty aErrorProperty, Map<String, String> aContextClasses, String aActionId, Action aGenerator) {
            mWhen = new WhenDefinition(ActionType.WHEN, aTarget, aRelation, aSource, aErrorProperty, aContextClasses, aActionId, aGenerator);
            mWhen.setIsPrecondition(true);

            return this;
        }
        
        /**
         * Adds an OtherwiseWhen definition
         * 
         * @param aOtherwiseWhenDefinition
         *            - The Definition - note that this must be of type {@link ActionType#OTHERWISE_WHEN}
         * @param aActionIndex
         *            - The index from the MainDiagram
         * @return The current {@link Builder}
         */
        public Builder addOtherwiseWhen(ClipboardPage aOtherwiseWhenDefinition, String aActionIndex) {
            ActionType type = ActionType.fromActionDefinition(aOtherwiseWhenDefinition);
            if (type != ActionType.OTHERWISE_WHEN) {
                throw new IllegalArgumentException("aOtherwiseWhenDefinition must be of type "
                                                   + ActionType.OTHERWISE_WHEN);
            }
            // The list is created lazily and stays null if no otherwise-when is added; generate()
            // relies on that null check.
            if (mOtherwiseWhens == null) {
                mOtherwiseWhens = new ArrayList<WhenDefinition>();
            }
            mOtherwiseWhens.add(createWhenDefinitionFromClipboardPage(aOtherwiseWhenDefinition, type, aActionIndex));

            return this;
        }

        /**
         * Sets the Definition for the otherwise action being generated
         * 
         * @param aOtherwiseDefinition
         *            - The Definition - note that this must be of type {@link ActionType#OTHERWISE}
         * @param aActionIndex
         *            - The index from the MainDiagram
         * @return The current {@link Builder}
         */
        public Builder setOtherwise(ClipboardPage aOtherwiseDefinition, String aActionIndex) {
            ActionType type = ActionType.fromActionDefinition(aOtherwiseDefinition);
            if (type != ActionType.OTHERWISE) {
                throw new IllegalArgumentException("aOtherwiseDefinition must be of type " + ActionType.OTHERWISE);
            }
            mOtherwise = createWhenDefinitionFromClipboardPage(aOtherwiseDefinition, type, aActionIndex);

            return this;
        }

        /**
         * The target property is also passed as the error property, so a page-based branch whose
         * target and source are both blank gets its error message on pyPropertiesName.
         */
        private WhenDefinition createWhenDefinitionFromClipboardPage(final ClipboardPage aDefinition, final ActionType aType, String aActionIndex) {
            // The ActionType is passed on to ActionMethodCollection and ActionMethodCondition
            // instead of being re-evaluated there.
            // An otherwise action has no relation, source or target properties.
            ClipboardProperty relationProperty = (aType == ActionType.OTHERWISE) ? null : aDefinition.getProperty("pyRelationNameWhen");
            // OTHERWISE gets null relation, source and target; the WhenDefinition constructor only
            // validates WHEN and OTHERWISE_WHEN, so these nulls pass.
            ClipboardProperty sourceProperty = (aType == ActionType.OTHERWISE) ? null : aDefinition.getProperty("pyPropertiesValue");
            ClipboardProperty targetProperty = (aType == ActionType.OTHERWISE) ? null : aDefinition.getProperty("pyPropertiesName");

            return new WhenDefinition(aType, targetProperty, relationProperty,
                    sourceProperty, targetProperty, Collections.EMPTY_MAP, aActionIndex, new Action() {

                        // Runs later, inside generateConditions between the prolog and epilog, so
                        // the call statement it adds lands inside the branch braces. It builds one
                        // ActionMethodCollection from .pyProperties using the prefix "when",
                        // "otherwiseWhen" or "otherwise" and returns it as the only method.
                        public List<ActionMethod> generate() {
                            String metodPrefix = "when";
                            switch (aType) {
                                case OTHERWISE_WHEN:
                                    metodPrefix = "otherwiseWhen";
                                    break;
                                case OTHERWISE:
                                    metodPrefix = "otherwise";
                                    break;
                                default:
                                    break;
                            }

                            ActionMethodCollection children = new ActionMethodCollection(
                                    mAssembler, aType, aDefinition.getProperty(".pyProperties"), metodPrefix);
                            mAssembler.addCode(children.generateMethodCallStatement());
                            return Collections.singletonList((ActionMethod) children);
                        }
                    });
        }
    };

    
    /**
     * Holds one branch: its condition properties, the parsed relation, the generator for its body
     * and whether trace calls are skipped.
     */
    private static class WhenDefinition {
        final Map<String, String> mContextClasses;
        final ClipboardProperty   mErrorProperty;
        final ClipboardProperty   mRelation;
        final ClipboardProperty   mSource;
        final ClipboardProperty   mTarget;
        final Relation            mRelationType;
        final Action              mGenerator;
        final ActionType          mType;
        final String              mActionIndex;
        /**
         * False by default; only the property-based setWhen sets it to true.
         */
        boolean                   mIsPrecondition;

        WhenDefinition(ActionType aType, ClipboardProperty aTarget, ClipboardProperty aRelation,
                ClipboardProperty aSource, ClipboardProperty aErrorProperty, Map<String, String> aContextClasses, String aActionIndex, 
                Action aGenerator) {
            // Example: target present, source null and relation null is accepted; target and
            // source both present with relation null throws.
            if (aType == ActionType.WHEN || aType == ActionType.OTHERWISE_WHEN) {
                if (aTarget == null && aSource == null) {
                    throw new IllegalArgumentException("Must provide either target property, a source property, or both");
                }
                if (aErrorProperty == null) {
                    throw new IllegalArgumentException("The error property cannot be null");
                }
                if (aTarget != null && aSource != null && aRelation == null) {
                    throw new IllegalArgumentException("When a source and target property are provided, the relation property cannot be null");
                }
            }
            mContextClasses = aContextClasses;
            mErrorProperty = aErrorProperty;
            mGenerator = aGenerator;
            mRelation = aRelation;
            mSource = aSource;
            mTarget = aTarget;
            mType = aType;
            mActionIndex = aActionIndex;
            
            Relation relation = Relation.BLANK;
            if (aRelation != null) {
                // Blank text gives BLANK; otherwise the trimmed text must equal a constant name
                // exactly, such as "AND" or "OR", or Enum.valueOf throws IllegalArgumentException.
                String relationString = aRelation.getStringValue().trim();
                if (relationString.length() > 0) {
                    relation = Relation.valueOf(relationString);
                }
            }
            mRelationType = relation;
        }
        
        public void setIsPrecondition(boolean aIsPrecondition) {
            mIsPrecondition = aIsPrecondition;
        }
    }

    public static enum Relation {
        AND, OR, BLANK
    }
    
    ActionWhen(ModelAssembler aAssembler, WhenDefinition aWhen, List<WhenDefinition> aOtherwiseWhens,
            WhenDefinition aOtherwise) {
        mOtherwiseWhens = aOtherwiseWhens;
        mOtherwise = aOtherwise;
        mAssembler = aAssembler;
        mWhen = aWhen;
        mArgs = null;
    }
    
    ActionWhen(ModelAssembler aAssembler, WhenDefinition aWhen, List<WhenDefinition> aOtherwiseWhens,
            WhenDefinition aOtherwise, Map<String, String> aArgs) {
        mOtherwiseWhens = aOtherwiseWhens;
        mOtherwise = aOtherwise;
        mAssembler = aAssembler;
        mWhen = aWhen;
        mArgs = aArgs;
    }

    /**
     * Results accumulate in branch order, and each branch contributes its condition methods
     * followed by the methods from its generator.
     */
    public List<ActionMethod> generate() {
        List<ActionMethod> results = new ArrayList<ActionMethod>();
        generateConditions(mWhen, results);
        if (mOtherwiseWhens != null) {
            for (WhenDefinition mOtherwiseWhen : mOtherwiseWhens) {
                generateConditions(mOtherwiseWhen, results);
            }
        }
        if (mOtherwise != null) {
            generateConditions(mOtherwise, results);
        }
        // Ends the line after the last closing brace, since generateConditions emits none after
        // "}".
        mAssembler.addCode("\n");
        return results;
    }

    /**
     * Emits one branch: the if, else-if or else opening, the optional prolog, the body from the
     * branch's generator, the optional epilog and the closing brace.
     */
    private void generateConditions(WhenDefinition aConditionAction, List<ActionMethod> aResults) {
        if (aConditionAction.mType == ActionType.WHEN
                || aConditionAction.mType == ActionType.OTHERWISE_WHEN) {
            
            // Generate the conditions - the following cases must be validated:
            
            //   1. When the target and source properties are both null or empty 
            //      then an error message must be added
            //   2. When only one of target and source is provided, a method call is
            //      generated for it and no relation may be specified
            //   3. When both target and source are provided, then a method call is generated
            //      for each, and these methods are joined with (&& or ||) as defined by the developer
            
            String targetString = (aConditionAction.mTarget != null) ? aConditionAction.mTarget.getStringValue().trim() : null;
            // Blank means a null property, an empty value after trimming, or the two-character
            // literal of an empty quoted string.
            boolean isTargetStringBlank = targetString == null || targetString.equals("") || targetString.equals("\"\""); 

            String sourceString = (aConditionAction.mSource != null) ? aConditionAction.mSource.getStringValue().trim() : null;
            boolean isSourceStringBlank = sourceString == null || sourceString.equals("") || sourceString.equals("\"\"");
                        
            // BLANK is also the value when the relation property is null, so a true result here
            // implies mRelation is non-null.
            boolean specifiedRelation = aConditionAction.mRelationType != Relation.BLANK;

            // The leading space in " else if (" makes it join the previous branch's "}" as "} else
            // if (".
            String ifDecl = "if (";
            String metodName = "whenCondition";
            if (aConditionAction.mType == ActionType.OTHERWISE_WHEN) {
                ifDecl = " else if (";
                metodName = "otherwiseWhenCondition";
            }
                
            ActionMethodCondition targetCondition = null;
            ActionMethodCondition sourceCondition = null;

            // These checks only add messages; generation continues below in every case, so code is
            // still emitted for the branch.
            if (isTargetStringBlank && isSourceStringBlank){
                aConditionAction.mErrorProperty.addMessage("\t[Rule-Obj-Model.pyMessageLabel]Invalid-WhenActionsMustSpecifyTargetOrSource");
            } else if(isTargetStringBlank || isSourceStringBlank){
                // Reached only with a non-BLANK relation, so mRelation cannot be null at this
                // point.
                if (specifiedRelation)
                    aConditionAction.mRelation.addMessage("\t[Rule-Obj-Model.pyMessageLabel]Invalid-WhenActionRelationNotAllowed");
            } else{
                // Both values are non-blank, so both properties exist and the constructor then
                // required a non-null relation.
                if (!specifiedRelation)
                    aConditionAction.mRelation.addMessage("\t[Rule-Obj-Model.pyMessageLabel]Invalid-WhenActionRelationRequired");
            }

            // Each condition is created and added to the results before its call expression is
            // used below.
            if (!isTargetStringBlank){
                aResults.add(targetCondition = new ActionMethodCondition(mAssembler, aConditionAction.mType, aConditionAction.mTarget,
                        "TARGET", metodName, aConditionAction.mContextClasses, aConditionAction.mActionIndex));
            }
            
            if (!isSourceStringBlank){
                aResults.add(sourceCondition = new ActionMethodCondition(mAssembler, aConditionAction.mType, aConditionAction.mSource,
                        "SOURCE", metodName, aConditionAction.mContextClasses, aConditionAction.mActionIndex));
            }
            
            // OR joins with " || ", and both AND and BLANK join with " && ". Example: relation OR
            // gives "if (targetCall || sourceCall) {".
            if(!isTargetStringBlank && !isSourceStringBlank){
                mAssembler.addCode(ifDecl).
                append(targetCondition.generateMethodCallExpression(mArgs)).
                append((aConditionAction.mRelationType.equals(Relation.OR) ? " || " :" && ")).
                append(sourceCondition.generateMethodCallExpression(mArgs)).
                append(") {\n");
            }else if (!isTargetStringBlank){
                mAssembler.addCode(ifDecl).append(targetCondition.generateMethodCallExpression(mArgs)).append(") {\n");
            } else if(!isSourceStringBlank){
                mAssembler.addCode(ifDecl).append(sourceCondition.generateMethodCallExpression(mArgs)).append(") {\n");
            }  else {
                // Reached only when both values are blank; emitting an opening brace keeps the
                // braces balanced with the "}" added at the end.
                mAssembler.addCode("/* no valid if condition */ {\n");
            }   
            
        } else {
            // An otherwise branch has no condition and attaches to the previous "}" as "} else {".
            mAssembler.addCode(" else {\n");
        }

        String traceTargetContext = null;

        // The unique variable holds the TARGET step context, and the same name is passed to both
        // prolog and epilog so the two trace calls refer to the same page.
        if (!aConditionAction.mIsPrecondition) {
            // add prolog action call
            traceTargetContext = mAssembler.getUniqueID("target");
            mAssembler.addCode("ClipboardPage " + traceTargetContext + " =pega.getScopedStepContext(\"TARGET\");");        
            AssemblerHelperImpl.addModelActionProlog(mAssembler, aConditionAction.mActionIndex, aConditionAction.mType.getActionName(), null, traceTargetContext);
        }

        // generate the code for this action
        aResults.addAll(aConditionAction.mGenerator.generate());

        // add epilog action call 
        if (!aConditionAction.mIsPrecondition) {
            AssemblerHelperImpl.addModelActionEpilog(mAssembler, aConditionAction.mActionIndex, aConditionAction.mType.getActionName(), null, traceTargetContext);        
        }

        // No newline follows, so the next branch's " else" continues on the same line.
        mAssembler.addCode("}");
    }
}
