package com.lanritec.belvarex.generation.internal.assembly.jspwhen;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.Constants;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;
import java.util.TreeMap;

/** Parse tree node for a keyword reference. */
public class PRKeywordNodeInfo extends PRNodeInfo {

    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion.register("$Id: PRKeywordNodeInfo.java 161957 2015-11-05 19:02:10Z AlexSample $");
    /** The Constant oLog. */
    private static final LogHelper oLog = new LogHelper(PRKeywordNodeInfo.class);

    /** The Constant gStreamKeywordLookup - map of keywords. */
    private static final Map<String, StreamKeywords> gStreamKeywordLookup = new TreeMap<String, StreamKeywords>(String.CASE_INSENSITIVE_ORDER);
    static {
        // Keys are stored case-insensitively, so lookups ignore case; if two keywords' names
        // differed only by case, the later one would replace the earlier.
        for (StreamKeywords key : StreamKeywords.values()) {
            gStreamKeywordLookup.put(key.getKeyName(), key);
        }
    }

    /**
     * Gets the keyword for.
     *
     * 
     * @param aName the name of the keyword - case-insensitive
     * @return the keyword
     */
    public static StreamKeywords getKeywordFor(String aName) {

        // A null name returns null, because a TreeMap with this comparator would throw on a null
        // key.
        StreamKeywords key = (aName == null) ? null : gStreamKeywordLookup.get(aName);

        return key;
    }

    /** The keyword name. */
    private String mKeywordName;

    /** The keyword parameter text. */
    private String mKeywordParam;
    /** The reference parameter, if a property or other reference. */
    private PRReferenceNodeInfo mReferenceParam;

    /** The qualifying reference, if part of a qualified reference chain. */
    private PRReferenceNodeInfo mQualReference;
    /** The fully qualified reference string, if able to be (similar to base reference if not). */
    private String mQualifiedRefString;
    
    /** The is java method. */
    private boolean mIsJavaMethod;
    /** Set to true if this is for a reference parameter. */
    private boolean mIsReferenceMethod;
    /** The keyword. */
    private StreamKeywords mKeyword;

    /**
     * Instantiates a new keyword node info.
     *
     * @param aKeyword the keyword if one is provided
     * @param aKeywordParam the keyword parm
     * @param aReferenceParam the reference param
     * @param aQualReference the reference qualified by
     * @param aQualifiedRefString the fully qualified reference string content
     */
    public PRKeywordNodeInfo(String aKeyword, String aKeywordParam, PRReferenceNodeInfo aReferenceParam, PRReferenceNodeInfo aQualReference, String aQualifiedRefString) {
        super();
        initialize();
        mKeywordName = aKeyword;
        mKeywordParam = aKeywordParam;
        mReferenceParam = aReferenceParam;
        mQualReference = aQualReference;
        // Any keyword parameter, even an empty one, marks this as a Java method.
        mIsJavaMethod = (mKeywordParam != null);
        // A reference method needs no keyword name, a reference parameter and a keyword parameter.
        mIsReferenceMethod = (aKeyword == null && aReferenceParam != null && aKeywordParam != null);
        mQualifiedRefString = aQualifiedRefString;
        mKeyword = getKeywordFor(mKeywordName);
    }

    /**
     * Describe the node.
     * @see com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo#describe(int)
     * @param aLevel Indicates how many tabs to indent
     * @return String
     */
    @Override
    public String describe(int aLevel) {
        StringBuilder returnValue = new StringBuilder(256);
        Constants.tabs(returnValue, aLevel);
        returnValue.append("[PRKeywordNode] ").append(mKeywordName).append(" -> ").append((mReferenceParam == null) ? "" : mReferenceParam.getText()).append(" : ").append((mKeywordParam == null) ? "" : mKeywordParam).append((mQualReference == null) ? "" : ", has qualified reference on keyword").append("\n");
        return returnValue.toString();
    }

    /**
     * Create analysis nodes.
     * @see com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo#generateAnalysisPage()
     * @return ClipboardPage
     */
    @Override
    public ClipboardPage generateAnalysisPage() {
        // No analysis page is produced for keyword nodes.
        return null;
    }

    /**
     * Overide to reset the text containing the 'master' item.  This is done to
     * address the issue where a mixed-case item is typed where the syntax
     * determination is done in a case-insensitive way, so mis-matches will not
     * be noted in the parse.
     * @see com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo#setText(java.lang.String)
     *      
     * @param aText The text to set.
     */
    @Override
    public void setText(String aText) {
        // When the text starts with the keyword in any case, that prefix is replaced by the
        // canonical spelling. For example "$MODE-input..." becomes "$mode-input..." if that is the
        // registered name. aText must not be null when a keyword was matched.
        if ((mKeyword != null) && (aText.regionMatches(true, 0, mKeywordName, 0, mKeywordName.length()))) {
            aText = mKeyword.getKeyName() + aText.substring(mKeyword.getKeyName().length());
        }
        super.setText(aText);
    }

    /**
     * Gets the keyword.
     *
     * 
     * @return the keyword
     */
    public StreamKeywords getKeyword() {
        return mKeyword;
    }

    /**
     * Gets the keyword name.
     *
     * 
     * @return the keywordName
     */
    public String getKeywordName() {
        return mKeywordName;
    }

    /**
     * Gets the keyword param.
     *
     * 
     * @return the keywordParam
     */
    public String getKeywordParam() {
        return mKeywordParam;
    }

    /**
     * Gets the reference param.
     *
     * 
     * @return the mReferenceParam
     */
    public PRReferenceNodeInfo getReferenceParam() {
        return mReferenceParam;
    }

    /**
     * Gets the qual reference.
     *
     * 
     * @return the qualReference
     */
    public PRReferenceNodeInfo getQualReference() {
        return mQualReference;
    }

    /**
     * Gets the fully qualified reference string content.
     *
     * 
     * @return the mQualifiedRefString
     */
    public String getQualifiedRefString() {
        return mQualifiedRefString;
    }

    /**
     * Checks if is java method.
     *
     * 
     * @return the mIsJavaMethod
     */
    public boolean isIsJavaMethod() {
        return mIsJavaMethod;
    }

    /**
     * Checks if is reference method.
     *
     * 
     * @return the mIsReferenceMethod
     */
    public boolean isIsReferenceMethod() {
        return mIsReferenceMethod;
    }

}
