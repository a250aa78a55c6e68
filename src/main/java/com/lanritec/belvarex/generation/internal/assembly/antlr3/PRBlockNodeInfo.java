package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;

/**
 * Block node that holds a list of nodes to process, together with page and
 * property usage maps for variables on the LHS or RHS.
 * <ul>
 * <li>Key is the variable name
 * <li>Value is a list of reference nodes
 * 
 * </ul>
 * 
 */
public class PRBlockNodeInfo extends PRNodeInfo {

    private static final String VERSION = ModuleVersion
            .register("$Id: PRBlockNodeInfo.java 161957 2015-11-05 19:02:10Z DeveloperSix $");
    private static final LogHelper oLog = new LogHelper(PRBlockNodeInfo.class);

    private String mSourceContext;
    private String mTargetContext;
    private List<PRNodeInfo> mBlockBody;
    /**
     * The maps and the variable-to-page map stay null until their setters run; callers must handle
     * null.
     */
    private Map<String, List<PRReferenceNodeInfo>> mLHSPageUsage;
    private Map<String, List<PRReferenceNodeInfo>> mRHSPageUsage;
    private Map<String, List<PRReferenceNodeInfo>> mLHSPropertySet;
    private Map<String, List<PRReferenceNodeInfo>> mPropertyUsage;
    private Map<String, String> mVarToPageMap;
    private boolean mHasSourceScope;
    private boolean mHasTargetScope;

    /**
     * Private constructor; instances are created through getInstance
     */
    private PRBlockNodeInfo() {
    } // PRBlockNodeInfo

    /**
     * Holds the given list itself and takes the raw List unchecked, so its items must be
     * PRNodeInfo.
     */
    public static PRBlockNodeInfo getInstance(String aSourceContext, String aTargetContext, List aBlockBody) {

        PRBlockNodeInfo ni = new PRBlockNodeInfo();
        ni.mSourceContext = aSourceContext;
        ni.mTargetContext = aTargetContext;
        ni.mBlockBody = aBlockBody;
        ni.setText("");

        return ni;
    } // getInstance

    /*
     * (non-Javadoc)
     * 
     * @see com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo#describe(int)
     */
    @Override
    public String describe(int aLevel) {
        StringBuilder returnValue;
        returnValue = new StringBuilder(256);
        Constants.tabs(returnValue, aLevel);

        // The block body is not part of this text; only the source and target names are printed.
        returnValue.append("[PRBlockNode] source: ").append(mSourceContext == null ? "" : mSourceContext)
                .append(" target: ").append(mTargetContext == null ? "" : mTargetContext).append("\n");

        return returnValue.toString();
    }

    /**
     * @return the sourceContext
     */
    public String getSourceContextName() {
        return mSourceContext;
    } // getSourceContext

    public String getTargetContextName() {
        return mTargetContext;
    }

    /**
     * @return the blockBody
     */
    public List<PRNodeInfo> getBlockBody() {
        return mBlockBody;
    } // getBlockBody

    /**
     * Replace the list of nodes held by this block.
     * 
     * @param aBlockBody
     */
    public void setBlockBody(List<PRNodeInfo> aBlockBody) {
        mBlockBody = aBlockBody;
    } // setBlockBody

    @Override
    public ClipboardPage generateAnalysisPage() {
        // Returns an empty page; block contents are not described in it.
        ClipboardPage cpInfo = ClipboardPageFactory.acquire();
        return cpInfo;
    } // generateAnalysisPage

    /**
     * @return the mLHSPageUsage
     */
    public Map<String, List<PRReferenceNodeInfo>> getLHSPageUsage() {
        return mLHSPageUsage;
    } // getLHSPageUsage

    /**
     * @param aLHSPageUsage
     *            the mLHSPageUsage to set
     */
    public void setLHSPageUsage(Map<String, List<PRReferenceNodeInfo>> aLHSPageUsage) {
        this.mLHSPageUsage = aLHSPageUsage;
    } // setLHSPageUsage

    /**
     * @return the RHSPageUsage
     */
    public Map<String, List<PRReferenceNodeInfo>> getRHSPageUsage() {
        return mRHSPageUsage;
    } // getRHSPageUsage

    /**
     * @param aRHSPageUsage
     *            the mRHSPageUsage to set
     */
    public void setRHSPageUsage(Map<String, List<PRReferenceNodeInfo>> aRHSPageUsage) {
        this.mRHSPageUsage = aRHSPageUsage;
    } // setRHSPageUsage

    /**
     * @return the mLHSPropertySet
     */
    public Map<String, List<PRReferenceNodeInfo>> getLHSPropertySet() {
        return mLHSPropertySet;
    } // getLHSPropertySet

    /**
     * @param aLHSPropertySet
     *            the mLHSPropertySet to set
     */
    public void setLHSPropertySet(Map<String, List<PRReferenceNodeInfo>> aLHSPropertySet) {
        this.mLHSPropertySet = aLHSPropertySet;
    } // setLHSPropertySet

    /**
     * @return the mPropertyUsage
     */
    public Map<String, List<PRReferenceNodeInfo>> getPropertyUsage() {
        return mPropertyUsage;
    } // getPropertyUsage

    /**
     * @param aPropertyUsage
     *            the mPropertyUsage to set
     */
    public void setPropertyUsage(Map<String, List<PRReferenceNodeInfo>> aPropertyUsage) {
        this.mPropertyUsage = aPropertyUsage;
    } // setPropertyUsage

    /**
     * @return the hasSourceScope
     */
    public boolean hasSourceScope() {
        return mHasSourceScope;
    } // hasSourceScope

    /**
     * @param aHasSourceScope
     *            the hasSourceScope to set
     */
    public void setHasSourceScope(boolean aHasSourceScope) {
        this.mHasSourceScope = aHasSourceScope;
    } // setHasSourceScope

    /**
     * @return the hasTargetScope
     */
    public boolean hasTargetScope() {
        return mHasTargetScope;
    } // hasTargetScope

    /**
     * @param aHasTargetScope
     *            the hasTargetScope to set
     */
    public void setHasTargetScope(boolean aHasTargetScope) {
        this.mHasTargetScope = aHasTargetScope;
    } // setHasTargetScope

    /**
     * Convenience routine to indicate whether we are scoped
     * 
     * @return
     */
    public boolean isScoped() {
        return mHasSourceScope || mHasTargetScope;
    } // isScoped

    /**
     * @return the VarToPageMap
     */
    public Map<String, String> getVarToPageMap() {
        return mVarToPageMap;
    } // getVarToPageMap

    /**
     * @param aMap
     *            the mVarToPageMap to set
     */
    public void setVarToPageMap(Map<String, String> aMap) {
        this.mVarToPageMap = aMap;
    } // setVarToPageMap

}
