package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.ArrayList;
import java.util.List;

/**
 * Expression processing context
 */
public class TranslatorContext
{
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Example Corp.";
    /** Version. */
    public static final String VERSION = ModuleVersion.register("$Id: TranslatorContext.java,v 1.15 2006/04/26 21:10:39 devuser Exp $");

//  control variables -- there are a lot of them
    private List mErrorList = null;
    private List mWarningList = null;
    private List mInfoList = null;
    private FirstUseAssembler mFUA = null;
    private GeneratedCode mExpectedTypeInfo = null;
    private String mExpression = null;
    private ArrayList mDeclarativeReferences = null;

    //when the following is true, an unqualified class name is returned in generated code
    private boolean mRefNameOnly = false;

    //when the following is true, the PAndC lookup is forced
    private boolean mForcePAndCLookup = false;

    // temporary variable to control debug behavior
    // default is to NOT debug
    private int mDebugFlags = 0;
    // debug flag: show the parse tree
    static public final int DF_SHOW_PARSE_TREE             = 0x0001;

    /**
     * This function lets the user specify the expected type of the final
     * expression or rule.  For each use of the translator, expected type info
     * must be specified.
     * @param aFUA The First Use Assembler being used.  May be null for functional use.
     * @param aExpectedType Values wanted by the caller
     * @param aExpression Full expression
     */
    public TranslatorContext(FirstUseAssembler aFUA,
                             GeneratedCode aExpectedType,
                             String aExpression)
    {
        super();
        // The list is created here once and only cleared afterwards, so reset() can call clear()
        // on it without a null check.
        mDeclarativeReferences = new ArrayList();
        // Sets every field through reinit, so a new context and a reused one start from the same
        // state.
        reinit(aFUA, aExpectedType, aExpression);
    }

    /**
     * This function lets the user reinitialize the translator context.  For each
     * use of the reinit call, expected type info must be specified.
     * @param aFUA The First Use Assembler being used.  May be null for functional use.
     * @param aExpectedType Values wanted by the caller
     * @param aExpression Full expression
     */
    public void reinit(FirstUseAssembler aFUA, GeneratedCode aExpectedType,
                         String aExpression)
    {
        // Clears everything first, so nothing from the previous expression carries over, including
        // debug flags and any collected messages.
        reset();
        mFUA = aFUA;
        mExpectedTypeInfo = aExpectedType;
        mExpression = aExpression;
        // With no expected type, mRefNameOnly keeps the false value set by reset().
        if (aExpectedType!=null) mRefNameOnly = aExpectedType.getRefNameOnly();
        if (aFUA!=null) {
            // Declarative rules, and rules invoked declaratively, always force the PAndC lookup
            // whatever the expected type says.
            mForcePAndCLookup = aFUA.isDeclarativeRule() || aFUA.isDeclarativeInvoked();
        }
        // The expected type is consulted only when the FUA has not already forced the lookup, so
        // it can turn it on but never off.
        if (!mForcePAndCLookup&&(aExpectedType!=null)) {
            mForcePAndCLookup = aExpectedType.getForcePAndCLookup();
        }
    }

    // ------------------------------------------------------------------------

    /**
     * This function clears all state held by the context,
     *  except the context itself.
     */
    public void reset()
    {
        // The message lists go back to null rather than empty; the getters then return null until
        // a message is added.
        mErrorList = null;
        mWarningList = null;
        mInfoList = null;
        // Cleared in place rather than replaced, so a list returned earlier by
        // getDeclarativeReferences stays intact, since that getter hands out a copy.
        mDeclarativeReferences.clear();

        mFUA = null;
        mExpectedTypeInfo = null;
        mExpression = null;
        mRefNameOnly = false;
        mForcePAndCLookup = false;
        mDebugFlags = 0;
    }

    /**
     * Get error list for processing expression
     */
    public List getErrorList()
    {
        // Returns null, not an empty list, when no error was added; use hasErrors() to test for
        // errors.
        return mErrorList;
    }

    /**
     * Get expected type info
     */
    public GeneratedCode getExpectedTypeInfo()
    {
        return mExpectedTypeInfo;
    }

    /**
     * Get expression being processed
     */
    public String getExpression()
    {
        return mExpression;
    }

    /**
     * Get first use assembler
     */
    public FirstUseAssembler getFUA()
    {
        return mFUA;
    }

    /**
     * Get info list for processing expression
     */
    public List getInfoList()
    {
        return mInfoList;
    }

    /**
     * Get warning list for processing expression
     */
    public List getWarningList()
    {
        return mWarningList;
    }

    /**
     * True if caller should return unqualified class name.
     */
    public boolean getRefNameOnly()
    {
        return mRefNameOnly;
    }

    /**
     * Set expected type info
     */
    public void setExpectedTypeInfo(GeneratedCode aExpectedTypeInfo)
    {
        mExpectedTypeInfo = aExpectedTypeInfo;
    }

    /**
     * Set expression being processed
     */
    public void setExpression(String aExpression)
    {
        mExpression = aExpression;
    }

    /**
     * Set first use assembler
     */
    public void setFUA(FirstUseAssembler aFUA)
    {
        mFUA = aFUA;
    }

    /**
     * Set info list for processing expression
     */
    public void setInfoList(List aInfoList)
    {
        mInfoList = aInfoList;
    }

    /**
     * Set if caller should return unqualified class name.
     */
    public void setRefNameOnly(boolean aValue)
    {
        mRefNameOnly = aValue;
    }

    /**
     * Add an error to the list for processing this expression
     */
    public void addError(String aMessage)
    {
        // The list is created on the first error, so a context with no errors holds no list at
        // all.
        if (mErrorList == null)
        {
            mErrorList = new ArrayList();
        }
        mErrorList.add(aMessage);
    }

    /**
     * Add an error to the list for processing this expression
     */
    public void addError(List aMessage)
    {
        // A null or empty list adds nothing and leaves mErrorList null, so hasErrors() stays
        // false.
        if ((aMessage == null) || (aMessage.size() == 0)) return;
        if (mErrorList == null)
        {
           mErrorList = new ArrayList();
        }
        mErrorList.addAll(aMessage);
    }

    /**
     * Add a warning to the list for processing this expression
     */
    public void addWarning(String aMessage)
    {
        if (mWarningList == null)
        {
            mWarningList = new ArrayList();
        }
        mWarningList.add(aMessage);
    }

    /**
     * Add an informational message to the list for processing this expression
     */
    public void addInfo(String aMessage)
    {
        if (mInfoList == null)
        {
            mInfoList = new ArrayList();
        }
        mInfoList.add(aMessage);
    }

    /**
     * Detect error condition
     */
    public boolean hasErrors()
    {
        // A null list means no error was ever recorded.
        if (mErrorList == null)
        {
            return false;
        }
        return (!mErrorList.isEmpty());
    }

    //--------------------------------------------------------------------------
    // must be package-visible
    //--------------------------------------------------------------------------
    void addDeclarativeReference(DeclarativeReference aReference)
    {
        // The constructor always creates this list, so the null branch guards only against a later
        // change to that order.
        if (mDeclarativeReferences==null) {
            mDeclarativeReferences = new ArrayList();
        }
        mDeclarativeReferences.add(aReference);
    }

    /**
     * This call retrieves the list of all references to properties, pages,
     * others objects, or methods this rule makes.
     * @return A List containing instances of the class DeclarativeReference.
     */
    public List getDeclarativeReferences()
    {
        if (mDeclarativeReferences==null) {
            return null;
        }
        // Returns a shallow copy, so callers can change the returned list without touching the
        // context's own references.
        return (List)( mDeclarativeReferences.clone() );
    }

    //--------------------------------------------------------------------------

    /**
     * True if the PAndC lookup should always be used.
     */
    public boolean getForcePAndCLookup()
    {
        return mForcePAndCLookup;
    }

    public void setForcePAndCLookup(boolean aForcePAndCLookup)
    {
        mForcePAndCLookup=aForcePAndCLookup;
    }

    /**
     * @return Returns the mDebugFlags.
     */
    public int getDebugFlags()
    {
        return mDebugFlags;
    }

    /**
     * @param aDebugFlags The mDebugFlags to set.
     */
    public void setDebugFlags(int aDebugFlags)
    {
        this.mDebugFlags = aDebugFlags;
    }

    /**
     * True if any of the given debug flags is set.
     * @param aDebugFlags
     */
    public boolean hasDebugFlags(int aDebugFlags)
    {
        // True when any bit of the mask is set, not all; for example, flags 0x0003 tested with
        // DF_SHOW_PARSE_TREE (0x0001) gives true.
        return (this.mDebugFlags & aDebugFlags)!=0;
    }


}
