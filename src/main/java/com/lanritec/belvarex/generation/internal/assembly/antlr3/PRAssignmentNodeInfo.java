package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Node representing an assignment of a source expression to a target reference.
 * 
 */
public class PRAssignmentNodeInfo extends PRNodeInfo {

    private static final String VERSION = ModuleVersion
            .register("$Id: PRAssignmentNodeInfo.java 50824 2013-04-03 22:42:35Z DeveloperFive $");

    private static final LogHelper oLog = new LogHelper(PRAssignmentNodeInfo.class);

    private PRNodeInfo mSourceExpression;

    private PRNodeInfo mTargetReference;

    private String mSourceContextName;

    private String mTargetContextName;

    private boolean mValidateAfterAssignment;

    /**
     * Whether the assignment's left-hand side is a parameter rather than a property.
     */
    private boolean mLHSIsParam = false;

    /*
     * Note that mUsesDeclarativeInput == true implies that this AssignNode
     * includes the declarative context is the source of some or all of its
     * property references. This does not necessarily mean the context is
     * declarative; see the note in mUsesDeclarativePage for more details.
     */
    private boolean mUsesDeclarativeInput = false;

    /*
     * Note that mUsesDeclarativePage==true implies that this AssignNode's source
     * context is read from a declarative page, OR that at least one of its
     * input qualifiers is a declarative page. Also note that for FowardUntil,
     * the assignment to the CurrentItem index variable is considered
     * declarative. (This is perhaps induced from the fact that $.__CurrentItem
     * is already declarative.) This means that mUsesDeclarativePage==false
     * implies that there is no declarative part of the context.
     * mUsesDeclarativePage==true means that the context may be declarative, but
     * this is not guaranteed by its meaning alone.
     */
    private boolean mUsesDeclarativePage = false;

    /**
     * Set when the source reads a property written earlier in the same block; this also makes the
     * node an optimization boundary.
     */
    private boolean mUsesPropertyPreviouslySetInBlock = false;

    /**
     * Only getInstance creates instances, so text is always set to empty.
     */
    private PRAssignmentNodeInfo() {

    }

    /**
     * Neither the target nor the source is checked for null; describe prints empty text for a
     * missing one.
     */
    public static PRAssignmentNodeInfo getInstance(String aAssignmentContext, PRNodeInfo aTargetReference,
            PRNodeInfo aSourceExpression) {

        PRAssignmentNodeInfo ni = new PRAssignmentNodeInfo();
        // mAssignmentContext is inherited from PRNodeInfo; it is the name printed as the
        // identifier.
        ni.mAssignmentContext = aAssignmentContext;
        ni.mSourceExpression = aSourceExpression;
        ni.mTargetReference = aTargetReference;
        ni.setText("");

        return ni;
    }

    @Override
    public String describe(int aLevel) {
        StringBuilder returnValue;

        returnValue = new StringBuilder(256);
        Constants.tabs(returnValue, aLevel);
        // The child nodes are described at the same level, not indented further, and their output
        // lines run on after this one.
        returnValue.append("[PRAssignmentNode] identifier: ").append(mAssignmentContext == null ? "" : mAssignmentContext)
                .append(" source: ").append(mSourceExpression == null ? "" : mSourceExpression.describe(aLevel))
                .append(" target: ").append(mTargetReference == null ? "" : mTargetReference.describe(aLevel))
                .append("\n");

        return returnValue.toString();
    }

    /**
     * @return the sourceExpression
     */
    public PRNodeInfo getSourceExpression() {
        return mSourceExpression;
    }

    /**
     * @param aSourceExpression
     *            the sourceExpression to set
     */
    public void setSourceExpression(PRNodeInfo aSourceExpression) {
        mSourceExpression = aSourceExpression;
    }

    /**
     * @return the targetReference
     */
    public PRNodeInfo getTargetReference() {
        return mTargetReference;
    }

    /**
     * @param aTargetReference
     *            the targetReference to set
     */
    public void setTargetReference(PRNodeInfo aTargetReference) {
        mTargetReference = aTargetReference;
    }

    @Override
    public ClipboardPage generateAnalysisPage() {
        // Returns a fresh empty page; unlike constant nodes, no analysis properties are written.
        ClipboardPage cpInfo = ClipboardPageFactory.acquire();
        return cpInfo;
    }

    /**
     * @return the SourceContextName
     */
    public String getSourceContextName() {
        return mSourceContextName;
    }

    /**
     * @param aSourceContextName
     *            the SourceContextName to set
     */
    public void setSourceContextName(String aSourceContextName) {
        mSourceContextName = aSourceContextName;
    }

    /**
     * @return the TargetContextName
     */
    public String getTargetContextName() {
        return mTargetContextName;
    }

    /**
     * @param aTargetContextName
     *            the TargetContextName to set
     */
    public void setTargetContextName(String aTargetContextName) {
        mTargetContextName = aTargetContextName;
    }

    /**
     * @return the ValidateAfterAssignment
     */
    public boolean isValidateAfterAssignment() {
        return mValidateAfterAssignment;
    }

    /**
     * @param aValidateAfterAssignment
     *            the ValidateAfterAssignment to set
     */
    @Override
    public void setValidateAfterAssignment(boolean aValidateAfterAssignment) {
        // Overrides the PRNodeInfo version so the flag is stored on this node.
        mValidateAfterAssignment = aValidateAfterAssignment;
    }

    /**
     * @return the LHSIsParam
     */
    public boolean isLHSIsParam() {
        return mLHSIsParam;
    }

    /**
     * @param aLHSIsParam
     *            the LHSIsParam to set
     */
    public void setLHSIsParam(boolean aLHSIsParam) {
        mLHSIsParam = aLHSIsParam;
    }

    /**
     * @return the UsesDeclarativeInput
     */
    public boolean usesDeclarativeInput() {
        return mUsesDeclarativeInput;
    }

    /**
     * @param aUsesDeclarativeTarget
     *            the UsesDeclarativeInput to set
     */
    public void setUsesDeclarativeInput(boolean aUsesDeclarativeTarget) {
        mUsesDeclarativeInput = aUsesDeclarativeTarget;
    }

    /**
     * @return the UsesDeclarativePage
     */
    public boolean usesDeclarativePage() {
        return mUsesDeclarativePage;
    }

    /**
     * @param aUsesDeclarativePage
     *            the UsesDeclarativePage to set
     */
    public void setUsesDeclarativePage(boolean aUsesDeclarativePage) {
        mUsesDeclarativePage = aUsesDeclarativePage;
    }

    /**
     * @return the UsesPropertyPreviouslySetInBlock
     */
    public boolean usesPropertyPreviouslySetInBlock() {
        return mUsesPropertyPreviouslySetInBlock;
    }

    /**
     * @param aUsesPropertyPreviouslySetInBlock
     *            the UsesPropertyPreviouslySetInBlock to set
     */
    public void setUsesPropertyPreviouslySetInBlock(boolean aUsesPropertyPreviouslySetInBlock) {
        mUsesPropertyPreviouslySetInBlock = aUsesPropertyPreviouslySetInBlock;
    }

    /**
     * @return whether this node uses a property previously set in the block
     */
    public boolean isOptimizationBoundary() {
        return mUsesPropertyPreviouslySetInBlock;
    }
}
