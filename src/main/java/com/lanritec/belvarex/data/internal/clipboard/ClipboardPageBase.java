package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.decision.expr.PegaExpressionEvaluator;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.MergeStrategy;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.access.RulesetContextImpl;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.integration.config.external.PRIntegrationConfigProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for clipboard page implementations.
 * 
 * Infrequently used page data (messages, tenant id, back references, ...)
 * is kept in a compact array that only grows when a value is set.
 */

abstract class ClipboardPageBase extends ClipboardObjectImpl implements ClipboardPageAPI
{
     private static final String VERSION = ModuleVersion.register("$Id: ClipboardPageBase.java 207693 2016-08-11 23:17:59Z jsample $");
     
     private static final LogHelper oLog = new LogHelper(ClipboardPageBase.class);

    private static final boolean gUseBug4534 =
        PREngineProvider.getExec().getSettings()
            .getAsBoolean("Compatibility/CheckDictionaryBeforeGettingAttachedJavaObject", true);
    static final boolean gUseHFIX1522 = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/UseHFIX1522", false);
    
    protected static boolean gAutoListSubscript = PREngineProvider.getExec().getSettings().getAsBoolean("clipboard/autolistsubscript", false);
    
    private static final long IS_READ_ONLY = 32L;
    private static final long IS_IN_DECLARATIVE_LOAD = 64L;
    private static final long IS_SHORTCUT = 128L;
    private static final long IS_IN_XML = 256L;
    private static final long IS_USE_DICTIONARY_LOOKUP = 512L; // set to true in the constructor
    private static final long IS_PENDING_PASSIVATION = 1024L;
    protected static final long IS_JAVA_PAGE_UNKNOWN = 2048L;
    protected static final long IS_JAVA_PAGE = 4096L;
    protected static final long IS_SPL_JAVA_PAGE = 8192L;
    protected static final long EXTENDS_EMBED_JAVA_UNKNOWN = 16384L;
    protected static final long EXTENDS_EMBED_JAVA = 32768L;

    Date mDBOpenTime = null;
    
    String mName;

    private ChangedPropertyListsImpl mChangedPropertyLists;    
    
    static final boolean gRecRefProcCopy = 
            PREngineProvider.getExec().getSettings().getAsBoolean(
                    "/clipboard/ReconcileReferencePropsOnCopy",
                    true);
    
    static final String reconcileAutoPopulatePropOnCopy = 
        PREngineProvider.getExec().getSystemSettings().getDynamic(
                "Pega-Engine", 
                "clipboard/ReconcileAutoPopulatePropsOnCopy");
    
    /**
     * Returns the duplicator used for reference properties on copy,
     * depending on the ReconcileReferencePropsOnCopy setting.
     */
    protected ReferencePropertyDuplicator getConfiguredReferencePropertyDuplicator()
    {
        return gRecRefProcCopy ? AfterCopy_ReferencePropertyDuplicator.create()
                               : DoNothing_ReferencePropertyDuplicator.getInstance();
    }

    /**
     * Constructor for ClipboardPage
     */
    public ClipboardPageBase()
    {
        super();
        setUseDictionaryLookupFlag(true); // default to true
    }

    abstract int getValidity();

    /**
     * Set whether or not the Page (Topmost page of i_PegaObject) is in Declarative File Load 
     * 
     * @param aNewValue 
     */
    public void setInDeclarativeLoad(boolean aNewValue) 
    {
        setInDeclarativeLoadFlag(aNewValue);
    }
    
    /** 
     * Return the dictionary, or null if dictionary lookup is disabled for this page.
     * @return the dictionary
     */
    public EngineDictionary.I getDictionary() 
    { 
        return isUseDictionaryLookupFlag() ? super.getDictionary() : null; 
    }

    /**
     * Get a page/property class name.  For pages this method returns
     * pxObjClass. Properties return their class as part of the type code.
     */ 
    abstract String getClassName( String aReference );

    // Each index selects a 4-bit slot in mReferenceIndex holding the 1-based
    // position of the value in mInfrequentlyUsed (0 means not set)
    private long mReferenceIndex = 0;
    private Object[] mInfrequentlyUsed;
    
    /**
     * Slot n occupies bits n..n+3 of mReferenceIndex and holds the 1-based position of its value
     * in mInfrequentlyUsed; 0 means the slot was never assigned. For example, mReferenceIndex 0x21
     * maps shift 0 to array index 0 and shift 4 to array index 1.
     */
    private final int getArrayIndex(int index)
    {
        if (mReferenceIndex == 0)
            return -1;
        // index is a bit shift (a multiple of 4 from the indexes enum), not an ordinal.
        long y = mReferenceIndex >> index;
        y &= 0xFL;
        if (y==0L)
            return -1;
        return (int)(y-1L);
    }

    /**
     * Appends one cell to mInfrequentlyUsed and records its 1-based position in the slot at index.
     * The array grows by exactly one cell per distinct slot, so it never holds more entries than
     * slots in use.
     */
    private final int createRefInArray(int index)
    {
        int arrLength = 0;
        // The first assigned slot reuses the single cell that createWhenNeeded made, so the new
        // array length is 1 either way.
        if (mReferenceIndex == 0)
            arrLength = 1;
        else
            arrLength = mInfrequentlyUsed.length + 1;
        // The slot is still 0 here, because callers only come in when getArrayIndex returned -1,
        // so OR-ing in the length sets it without disturbing other slots.
        long mask = (long)arrLength << index;
        mReferenceIndex |= mask;

        Object[] newArray = new Object[arrLength];
        
        // Existing entries keep their positions, so the positions already stored in other slots
        // stay valid.
        System.arraycopy(mInfrequentlyUsed, 0, newArray, 0, mInfrequentlyUsed.length);

        mInfrequentlyUsed = newArray;
        
        return arrLength-1;
    }

    private void createWhenNeeded(Object obj)
    {
        // only make room once a value is actually set
        if (obj != null && mInfrequentlyUsed == null)
        {
            mInfrequentlyUsed = new Object[1];
        }
    }

    /**
     * Does nothing until createWhenNeeded has allocated the array. Callers must make room first.
     */
    private void addRefToArray(int index, Object obj)
    {
        if (mInfrequentlyUsed != null)
        {
            int arrIndex = getArrayIndex(index);
            if (arrIndex == -1)
                arrIndex = createRefInArray(index);
            mInfrequentlyUsed[arrIndex] = obj;
        }
    }
    
    /**
     * Each value is the bit shift of a 4-bit slot. Values must stay multiples of 4 and below 64 so
     * that slots don't overlap.
     */
    private static enum indexes
    {
        MESSAGES(0), // used to hold the messages, as such it will hold a list
        TENANT_ID(4), // used to hold the Tenant ID
        BACK_REF(8),
        DP_LOAD_TIME(12),
        NAMED_PAGE_FWD_REF_LINK(16),
        JAVA_OBJ(20),
        RS_CONTEXT(24),
        PageChangeIndicator(28);
        int index;
        indexes(int aIndex)
        {
            index = aIndex;
        }
    }

    private Object getFromArray(int index)
    {
        int arrIndex = getArrayIndex(index);
        
        return (arrIndex == -1) ? null : mInfrequentlyUsed[arrIndex];
    }

    /**
     * A null value does not free the slot or shrink the array. It only clears the cell, and
     * getFromArray then returns null for that slot.
     */
    private void addToReference(Object object, int index)
    {
        if (object != null)
        {
            createWhenNeeded(object);
            addRefToArray(index, object);
        }
        else
        {
            int arrIndex = getArrayIndex(index);
            // If nothing was ever stored for this slot, clearing is a no-op and allocates nothing.
            if (arrIndex != -1)
                mInfrequentlyUsed[arrIndex] = null;
        }
    }
    
    /**
     * Returns messages associated with the page
     */
    List getMessages()
    {
        return (mInfrequentlyUsed == null) ? null : (List)getFromArray(indexes.MESSAGES.index);
    }
    /**
     * Sets messages associated with the page
     */
    void setMessages( List aMessages )
    {
        addToReference( aMessages, indexes.MESSAGES.index);
    }
    
    // the back references are held in a HashSet to avoid duplicates
    Set<ReferencePropertyLink.I> getBackReferenceInformation(boolean aReturnCopyOfBackRefs)
    {
        Set<ReferencePropertyLink.I> backReferenceInformation = (mInfrequentlyUsed == null) ? null : (Set<ReferencePropertyLink.I>)getFromArray(indexes.BACK_REF.index);
        
        if (!aReturnCopyOfBackRefs)
            return backReferenceInformation;
        
        return (backReferenceInformation == null) ? Collections.<ReferencePropertyLink.I> emptySet() : new HashSet<ReferencePropertyLink.I>(backReferenceInformation);
    }

    void setBackReferenceInformation(Set<ReferencePropertyLink.I> aBackReferenceInformation)
    {
        addToReference( aBackReferenceInformation, indexes.BACK_REF.index);
    }

    /**
     * Returns true if the link was already present, and false if this call added it.
     */
    public boolean addBackLink(ReferencePropertyLink.I aBackLink)
    {
        boolean isBackLinkAlreadyPresent = false;
        Set<ReferencePropertyLink.I> backRefInfo = getBackReferenceInformation(false);
        if (backRefInfo == null)
        {
            backRefInfo = new HashSet<ReferencePropertyLink.I>();
            // The new set is registered before the add, so the page keeps the same instance that
            // is filled below.
            setBackReferenceInformation(backRefInfo);
        }
        if (backRefInfo.contains(aBackLink))
        {
            isBackLinkAlreadyPresent = true;
        }

        backRefInfo.add(aBackLink);
        return isBackLinkAlreadyPresent;
    }

    public Set getNamedPageReferenceForwardLinks()
    {
        return (mInfrequentlyUsed == null) ? null : (Set)getFromArray(indexes.NAMED_PAGE_FWD_REF_LINK.index);
    }

    public void setNamedPageReferenceForwardLinks(Set aNamedPageReferenceForwardLinks)
    {
        addToReference( aNamedPageReferenceForwardLinks, indexes.NAMED_PAGE_FWD_REF_LINK.index );
    }

    PRObjectWrapper getJavaPageObject()
    {
        return (mInfrequentlyUsed == null) ? null : (PRObjectWrapper)getFromArray(indexes.JAVA_OBJ.index);
    }

    void setJavaPageObject(PRObjectWrapper aJavaPageObject)
    {
        addToReference( aJavaPageObject, indexes.JAVA_OBJ.index);
    }

    RulesetContext getRuleSetContextInfo()
    {
        return (mInfrequentlyUsed == null) ? null : (RulesetContext)getFromArray(indexes.RS_CONTEXT.index);
    }

    void setRuleSetContextInfo(RulesetContext aRuleSetContext)
    {
        addToReference( aRuleSetContext, indexes.RS_CONTEXT.index);
    }

    public String getTenantId()
    {
        return (mInfrequentlyUsed == null) ? null : (String)getFromArray(indexes.TENANT_ID.index);
    }
    public void setTenantId(String aTenantId)
    {
        addToReference(aTenantId, indexes.TENANT_ID.index);
    }

    /**
     * Returns the declarative page load time, or 0 if none was set.
     */
    public long getDeclarePageLoadTime()
    {
        if (mInfrequentlyUsed == null)
            return 0L;
        Object val = getFromArray(indexes.DP_LOAD_TIME.index);
        // An unset load time reads as 0 rather than null.
        return (val != null) ? ((Long)val).longValue() :  0L;
    }

    /**
     * Sets the declarative load time.
     */
    public void setDeclarePageLoadTime(long aDeclarePageLoadTime)
    {
        // Long.valueOf is never null, so this always allocates the slot, even for 0.
        addToReference( Long.valueOf(aDeclarePageLoadTime), indexes.DP_LOAD_TIME.index );
    }


    /**
     * Clear the contents of the page.
     */
    public void clear()
    {
        clear( false, false );
    }


    /**
     * Get the Entry Handle for a givden Property Reference
     * @param aPropertyReference e.g. Work-.myProp.List(1,2).Group2.xyz
     * @return the Entry Handle, e.g. Work-.hjodfnsenlw
     */
    public String getEntryHandle(String aPropertyReference)
    {
        // relative references are resolved against the reference of this page
        String fullRef = null;
        // A leading "." is joined directly, e.g. "Page" + ".Prop"; otherwise a dot is inserted
        // between page and property. An unnamed page (empty reference) leaves the reference as
        // given.
        if (BasicReference.isRelative(aPropertyReference))
        {
            String thisPageRef = getReference();
            if (thisPageRef.length() > 0)
            {
            	    if (aPropertyReference.charAt(0) == '.')
            	    {
            	        fullRef = StringUtils.concat( 0, thisPageRef, aPropertyReference );
            	    }
            	    else
            	    {
            	        fullRef = StringUtils.concat( 0, thisPageRef, ".", aPropertyReference );
            	    }
            }
        }
        if ( fullRef == null )
        {
            fullRef = aPropertyReference;
        }
        PropertyReference.I ref = PropertyReferencePool.get( fullRef );
        return ref.getEntryHandle();
    }

    
    /**
     * (Implements the interface defined in Base.)
     * Replace the contents of this page with those of the source page.
     */
    public boolean replace( ClipboardPage aSource, boolean aAvoidChangeTracking )
    {    
        // Replacing a page with itself is a no-op; clearing first would otherwise wipe the source.
        if (this != aSource)
        {
            // The page is cleared before the copy so that no property of the old content survives.
            clear(aAvoidChangeTracking, false);
            
            putAllAndReconcileRefProps(aSource,
                                       (byte)1,
                                       aAvoidChangeTracking, // Should not do change tracking perf if aAvoidChangeTracking is true
                                       this,
                                       true);

            setDBOpenTime(((ClipboardPageAPI)aSource).getDBOpenTime());
    
            setValid(aSource.isValid());
            
            addMessages(aSource);
    
            setTenantId(((ClipboardPageAPI)aSource).getTenantId());
    
            // Forward links are merged into any existing set rather than replacing it.
            if (aSource instanceof ClipboardPageImpl)
            {
                
                Set pageRefFwdLinks = null;
                Set sourcePageRefFwdLinks = ((ClipboardPageImpl)aSource).getNamedPageReferenceForwardLinks();
                if (sourcePageRefFwdLinks != null)
                {
                    pageRefFwdLinks = getNamedPageReferenceForwardLinks();
                    if (pageRefFwdLinks == null)
                    {
                        pageRefFwdLinks = new HashSet();
                        setNamedPageReferenceForwardLinks(pageRefFwdLinks);
                    }
                    pageRefFwdLinks.addAll(sourcePageRefFwdLinks);
                }
            }

        }

        return true;
    }

    
    /**
     * This method is used to set the parent ClipboardObject on a page when it is
     * created.
     **/
    public void setParent( ClipboardObject aParent, boolean aIsInThreadFamily)
    {
        super.setParent( aParent, aIsInThreadFamily );
    }
    
    
    /** 
     * (implements interface defined in Base.)
     * Add all messages from a source page to this page.
     * @param aSourcePage ClipboardPage containing messages to
     * merge into this clipboard page.
     * @return true, success
     * @throws InvalidParameterException if aSourcePage is null
     */  
    public boolean addMessages(ClipboardPage aSourcePage)
    {
        if (aSourcePage == null)
        {
            throw new InvalidParameterException("aSourcePage", 
                    getClass().getName(),
                    "addMessages(ClipboardPage)",
                    "cannot be null.  page: " + this.getReference());
        }

        List sourceMsgList = ((ClipboardPageAPI)aSourcePage).getMessageListWithSourceIDs();
        
        boolean addedAMessage = false;
        if (sourceMsgList != null) {
    
            for(int i=0; i < sourceMsgList.size(); i++) {
                String[] entry = (String[]) sourceMsgList.get(i);
                addToMessageList( entry[0], entry[1] );
                addedAMessage = true;
            }
        }
        
        // Any copied message marks the page invalid and notifies the storage stream. Merging from
        // a page with no messages leaves the validity unchanged.
        if (addedAMessage) {
            setValid(false);
            StorageStream stream = getPropertyStream();
            if (stream != null) {
                stream.notePageMessageChanged();
            }
        }
        
        return true;
    }
    
    abstract public void addToMessageList( String aSourceId, String aMessage );
    
    
    /**
     * (Implements the interface that is defined in ClipboardPage.)
     * Gets the string value for the provided key, avoiding auto-chaining if the IExecutable instance does.
     * @return the string value of the key
     */
    public String getString(PegaAPI aPega, String aReference)
    {
        IExecutable exec = (IExecutable) aPega;
        
        boolean aAvoidAutoChain = false;
        if (exec.isAutoChainAvoided())
        {
        	aAvoidAutoChain = true;
        }
        return getString(aPega, aReference, aAvoidAutoChain);
    }
    

    /**
     * (Implements the interface that is defined in ClipboardPage.)
     * Gets the string value for the provided key. Uses the IExecutable instance if it is a backward chaining request.
     * @return the string value of the key
     */
    public String getString(PegaAPI aPega, String aReference, boolean aAvoidAutoChain)
    {

        if( aPega == null )
        {
            return getString( aReference, aAvoidAutoChain );
        }

        IExecutable exec = (IExecutable) aPega;
        if (exec.isBackwardChaining())
        {
        	return exec.getStringValueForChaining(getProperty(aReference));
        }
        else
        {
            return getString( aReference, aAvoidAutoChain );
        }
    }

    /**
     * Gets the String value of a property whose value indirectly points to another property's value.
     * A value starting with '=' is treated as a reference; otherwise quotes are stripped.
     *
     * @param aReference - the name of the property holding the indirect property reference
     * @return the String value of an indirectly referenced property.
     */
    public String getStringIndirect(String aReference)
    {
        // Example: value "=MyPage.Prop" reads MyPage.Prop; value "\"abc\"" yields abc. Values of
        // length 0 or 1 are returned unchanged.
        String value = getString(aReference);
        if (value.length() > 1)
        {
            if ('=' == value.charAt(0))
            {
                value = value.substring(1);
                int pos = value.indexOf('.');
                if (pos != -1)
                {
                    String pageName = value.substring(0,pos);
                    if (pageName.length() > 0)
                    {
                        PRThread prThread = getThread();
                        if (prThread != null)
                        {
                            // A parameterized data page reference (name containing "[") cannot be
                            // checked with pageExists, so it is evaluated as an expression on a
                            // scratch rule page instead.
                            if (ClipboardUtilitiesImpl.isDataPageName(pageName) && pageName.contains("["))
                            {
                                PublicAPI tools = prThread.getPublicAPI();
                                ClipboardPage rulePage = tools.createPage("Rule-Obj-When", "");
                                // push stack frame for library reference
                                PRStackFrame frame = ((PegaAPI)tools).pushStackFrame(null, 
                                                                                     rulePage, 
                                                                                     true, 
                                                                                     true, 
                                                                                     PRStackFrame.Type.DEFAULT,
                                                                                     null);
                                // The frame pushed above is always popped in finally, even when
                                // evaluation fails.
                                try
                                {
                                    Object result = PegaExpressionEvaluator.getInstance(tools).evaluate(value, rulePage, rulePage);
                                    return result.toString();
                                }
                                catch (Exception ex)
                                {
                                    throw new InvalidReferenceException('=' + value, "Parameterized data page (" + pageName + ") was not found.");
                                }
                                finally
                                {
                                    // pop the stack frame as done with library reference
                                    ((PegaAPI)tools).popStackFrame(frame, false);
                                }
                            }
                            else
                            if (!prThread.pageExists(pageName))
                            {
                                throw new InvalidReferenceException('=' + value, "Page name (" +  pageName + ") from indirect reference was not found."); 
                            }
                        }
                    }
                }
                value = getString(value);
            }
            else
            {
                value = StringUtils.stripQuotes(value);
            }
        }
        return value;
    }
    
    /**
     * Change the name of the ClipboardPage
     * @param aNewPageName new name of ClipboardPage.  If the page is in the private
     * list for some activity, then the activity must also be locked.
     * @return true, if successful.
     * @throws ReadOnlyException if the current pagename is reserved.  
     * @throws InvalidParameterException if page is embedded or newpagename is invalid, reserved or symbolic.  
     */
    public boolean rename( String aNewPageName )
    {
        return rename( aNewPageName, false);
    }


    
    /** 
     * Attach a Java Object to a Java Page
     * @param aJavaObject the Java Object to attach to this page
     * @return true (unless an exception is thrown)
     * @throws InvalidParameterException if aJavaObject is null
     * @throws ReadOnlyException if page is read-only           
     */  
    public boolean attachJavaObject(PRObjectWrapper aJavaObject)
    {
        if (isReadOnly())
        {
            throw new ReadOnlyException(getReference(), 
                                        getClass().getName(), 
                                        "attachJavaObject(PRObjectWrapper)");
        }

        return attachJavaObjectHelper(aJavaObject); 
    }


    public boolean attachJavaObjectHelper(PRObjectWrapper aJavaObject)
    {
        return attachJavaObjectHelper(aJavaObject, null);
    }

    public boolean attachJavaObjectHelper(PRObjectWrapper aJavaObject, ClipboardPropertyImpl aProp)
    {
        if (aJavaObject == null)
        {
            throw new InvalidParameterException("aJavaObject", 
                                                getClass().getName(), 
                                                "attachJavaObject(PRObjectWRapper)",
            		                            "cannot attach null object to page: " + getReference());
        }
        
        PRObjectWrapper previousJavaObject = getJavaPageObject();
        boolean setJavaPageObject = true;
        if (previousJavaObject != null)
        {
            // an attached object can only be merged with another extended wrapper
            boolean wrapperMergeAllowed = false;
            // Only two extended wrappers can be merged. Any other combination with an already
            // attached object throws.
            if (previousJavaObject instanceof PRObjectWrapperExtended && aJavaObject instanceof PRObjectWrapperExtended)
            {
                setJavaPageObject = false;
                wrapperMergeAllowed = copyWrapperData((PRObjectWrapperExtended)aJavaObject);
            }
                      
            if (!wrapperMergeAllowed)
            {
                throw new PRRuntimeException("Java object already attached to "+ getReference() +
                                          ".  Use clear() before attaching another object.");
            }                
        }
        else if (isSpecialJavaPage() && aJavaObject instanceof PRObjectWrapperExtended)
        {
            // For a special Java page, the data is copied into the page when possible; the wrapper
            // itself is attached only if that copy does not succeed.
            setJavaPageObject = !copyWrapperData((PRObjectWrapperExtended)aJavaObject);
        }
        
        if (setJavaPageObject)
        {
            if (aJavaObject instanceof PRObjectWrapperExtended)
            {
            		// Without a property the object is treated as reference based
            		if( aProp != null )
            		{
            			if( !aProp.isDefinedAsReference() )
            			{
	                    setAsSpecialJavaPage(true, false);
            			}
            			else
            			{
            				setAsSpecialJavaPage(true, true);
            			}
            		}
            		else
            		{
            			setAsSpecialJavaPage(true, true);
            		}
            }
            
            setJavaPageObject(aJavaObject);
        }

        // Attaching changes the parent property's value, so its storage-stream, change and AJAX
        // tracking are updated.
        ClipboardPropertyBase parentProp = (ClipboardPropertyBase) getParentProperty();
        if (parentProp != null)
        {
            parentProp.trackChangesForStorageStream(null, false);
            parentProp.trackChange(null);
            parentProp.trackChangeForAJAXStreams(null);
        }

        return true;
    }
    
    /**
     * Copies the wrapper's data into this page. If the thread has no PublicAPI, a temporary
     * executable is created and then popped in finally, so no stack entry leaks.
     */
    private boolean copyWrapperData(PRObjectWrapperExtended aJavaObject)  
    {
        PublicAPI tools = null;
        boolean isExecutableCreated = false;
        try
        {
            PRThread thread = getThread();
            if (thread != null)
            {   
                tools = thread.getPublicAPI();
                
                if (tools == null)
                {
                    tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
                    isExecutableCreated = true;
                }
            }
            
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Copying wrapper data for : " + this.getReference());
            }
            
            return aJavaObject.prPutAll(tools, this);
        }
        catch (Exception e)
        {
            throw new PRRuntimeException("Unable to copy wrapper data for Page : " + this.getReference(), e);
        }
        finally
        {
            if (isExecutableCreated && tools != null)
                ((IExecutable)tools).pop();
        }
    }


    
    /** 
     * Get the Java Object attached to this Java Page
     * @return the Java Object associated with this page
     */  
    public PRObjectWrapper getAttachedJavaObject()
    {
        return getAttachedJavaObject(true);
    }


    /** 
     * Get the Java Object attached to this Java Page
     * @return the Java Object associated with this page
     */  
    public PRObjectWrapper getAttachedJavaObjectIfPresent()
    {
        return getJavaPageObject();
    }


    // will create if aCreateIfMissing is true
    //
    public PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing)
    {
        // A cached object short-circuits all lookups below.
        PRObjectWrapper javaPageObj = getJavaPageObject();
        if (javaPageObj != null)
            return javaPageObj;

        // With the dictionary check enabled, a page that is neither special Java nor of an
        // Embed-Java class never looks up a parent object.
        if (gUseBug4534 && !isSpecialJavaPage() && !extendsEmbedJavaClass())
            return null;

        ClipboardPageAPI parentPage = (ClipboardPageAPI) getParentPage();

        PRObjectWrapper parentObject = null;
        if (parentPage != null)
        {
            parentObject = parentPage.getAttachedJavaObject(aCreateIfMissing);

            if (parentObject != null)
            {
                ClipboardProperty parentProp = getParentProperty();
                PRObjectWrapper objectFromParent = null;
                boolean isExecutableCreated = false;
                PublicAPI tools = null;
                try
                {
                    PRThread thread = getThread();
                    if (thread != null)
                    {   
                        tools = thread.getPublicAPI();
                        
                        if (tools == null)
                        {
                            tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
                            isExecutableCreated = true;
                        }
                    }
                    
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("getting embedded Java object for " + this.getReference());
                    }
                    if ( ((ClipboardPropertyBase)parentProp).isListElement() )
                    {
                        // The clipboard list index is 1-based, while prGetObject takes a 0-based
                        // index, hence -1.
                        objectFromParent = parentObject.prGetObject(tools, parentProp, parentProp.getParentProperty().getName(), parentProp.indexOf()-1);
                    }
                    else 
                    {
                    		if(((ClipboardPropertyBase)parentProp).isGroupElement() && isSpecialJavaPage()) 
                    		{
                    			objectFromParent = ((PRObjectWrapperExtended)parentObject).prGetObject(tools, 
                    					parentProp, parentProp.getParentProperty().getName(), getSubscript() );
                    		}
                    		else
                    		{
	                        objectFromParent = parentObject.prGetObject(tools, parentProp, parentProp.getName());
	                    }
                    }
                } 
                catch (PRRuntimeException ex)
                {
                    throw ex;
                }
                catch (Exception ex)
                {
                    throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prGetObject() for "
                            + "Java Property " + this.getReference() + ".  Message: " + ex.getMessage(),
                            ex);
                }
                finally
                {
                    if (isExecutableCreated && tools != null)
                        ((IExecutable)tools).pop();
                }

                javaPageObj = objectFromParent;
                // The object obtained from the parent is cached, so later calls skip the parent
                // lookup.
                setJavaPageObject(javaPageObj);
            }
        }

        // The creation step is reached only when the parent could not supply an object.
        if ((javaPageObj == null) &&
                aCreateIfMissing &&
                !isSpecialJavaPage() &&
                extendsEmbedJavaClass())
        {
            IPRThread thread = (IPRThread)getThread();
            if (thread == null  ||  thread.getJavaPageObjectGenerationEnabled())
                createJavaPageObject(thread);
        }

        return getJavaPageObject();
    }


    // Creates the wrapper object configured for this page's class and sets it on the parent Java object.
    //
    public void createJavaPageObject(PRThread aThread)
    {
        // Without a thread no wrapper is created, and the page keeps no Java object.
        if (aThread == null)
            return;

        ClipboardPageAPI parentPage = (ClipboardPageAPI) getParentPage();

        PRObjectWrapper parentObject = null;
        if (parentPage != null)
            parentObject = parentPage.getAttachedJavaObject(true);

        // If this page is supposed to be an embed-java class, check if there is a mapped wrapper
        // class for the adjacent java class. If there is one create an instance an plug it in
        //
        ClassInfo ci = getClassInfo();
        if (ci != null)
        {
            String javaWrapperClassName = ci.getJavaWrapperClass();
            if (javaWrapperClassName != null && javaWrapperClassName.length() > 0)
            {
                PRObjectWrapper javaPageObj = null;

                try
                {
                    javaPageObj = ((PRIntegrationConfigProvider) PREngineProvider.getIntegrationConfiguration())
                            .getPRObjectWrapperFactory().getWrapper(javaWrapperClassName);

                    setJavaPageObject(javaPageObj);
                }
                catch (PRObjectWrapperException ex)
                {
                    throw new PRRuntimeException("caught PRObjectWrapperException while attempting to create new instance of "
                        + javaWrapperClassName
                        + " to attach to Java Page " + this.getReference(), ex);
                }

                if (parentObject != null)
                {
                    ClipboardProperty parentProp = getParentProperty();
                    PublicAPI tools = null;
                    boolean isExecutableCreated = false;
                    try
                    {
                        // aThread is known to be non-null after the guard at the top of this
                        // method.
                        if (aThread != null)
                        {   
                            tools = aThread.getPublicAPI();
                            
                            if (tools == null)
                            {
                                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)aThread);
                                isExecutableCreated = true;
                            }
                        }
                        
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("setting embedded Java object for " + this.getReference());
                        }
                        if ( ((ClipboardPropertyBase)parentProp).isListElement() )
                        {
                            // 1-based list position converted to the 0-based index used by the
                            // wrapper.
                            parentObject.prSet(tools, parentProp,
                                    parentProp.getParentProperty().getName(), parentProp.indexOf()-1, javaPageObj);
                        }
                        else
                        {
                            parentObject.prSet(tools, parentProp, parentProp.getName(), javaPageObj);
                        }
                    }
                    catch (PRRuntimeException ex)
                    {
                        throw ex;
                    }
                    catch (Exception ex)
                    {
                        throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prGetObject() for "
                                + "Java Property " + this.getReference() + ".  Message: " + ex.getMessage(),
                                ex);
                    }
                    finally
                    {
                        if (isExecutableCreated && tools != null)
                            ((IExecutable)tools).pop();
                    }
                }
            }
        }
    }


    /**
     * (implements method defined in ClipboardPage.)
     * This method indicates if the page is a "special" java page
     *
     * @return          Java page or not.
     */
    public boolean isSpecialJavaPage()
    {
        return getBooleanFlag(IS_SPL_JAVA_PAGE);
    }


    /*
     * Used to flag the page as a special java page
     * (implements method defined in ClipboardPage.)
     *
     */
    public abstract void setAsSpecialJavaPage(boolean isSpecialJavaPage, boolean isDefinedAsReference);




    /**
     * (implements method defined in ClipboardPage.)
     * Returns all messages associated with an object including
     * messages associated with nested properties, objects, and lists.
     *
     * @return          concatenation of all messages at any level 
     * below this one.
     */
    public String getMessagesAll()
    {
        return getMessagesAll(this);
    }


    /**
     * (implements method defined in ClipboardPage.)
     * Returns all messages associated with an object
     * relative to a given context page.
     *
     * @param aTopPage context page
     * @return messages associated with the this object and
     * all objects below it.  Messages are separated by a new line.
     */
    public String getMessagesAll( ClipboardPage aTopPage )
    {
        // Auto-populate is disabled while messages are gathered, so reading properties does not
        // trigger data loads. Only the state that was there before is restored.
        StringBuilder message = StringBuilderFactory.acquire(1024);
        boolean originalState = false;
        PRThread thread = null;
        try 
        {
            thread = getThread();
            if (thread != null) {
                originalState = thread.getDisableAutoPopulate();
                if (!originalState) {
                    thread.setDisableAutoPopulate(true);
                }
            }
            getMessagesAll(aTopPage, message);
        }
        finally
        {
            if (thread != null) {
                thread.setDisableAutoPopulate(originalState); // restore original state, do not just set it to false
            }
        }
        return StringBuilderFactory.exchangeForString(message);
    }

    public void getMessagesAll( ClipboardPage aTopPage, StringBuilder aMessageBuffer )
    {
        String objectMsgs = getMessagesObject();
        if (objectMsgs.length() > 0) {

            if (aMessageBuffer.length() > 0) {
                aMessageBuffer.append("\n");
            }

            if (!this.equals(aTopPage)) {
                ClipboardPropertyAPI parent = (ClipboardPropertyAPI)getParentProperty();
                if (parent != null) {
                    aMessageBuffer.append(parent.getReference(aTopPage)).append(": ");
                }
            }

            aMessageBuffer.append(objectMsgs);
        }

        Iterator it = null;
        StorageStream stream = ((ClipboardPageAPI)aTopPage).getPropertyStream();
        // For a V7 direct stream, properties with messages are expanded first, and values(true) is
        // then iterated so that those expanded properties are included.
        if (stream != null && stream instanceof DirectStreamContainerV7) {
            try {
                ((DirectStreamContainerV7)stream).expandPropertiesWithMessages(false, aTopPage);
                it = this.values(true).iterator();
            } catch (BadStreamDataException e) {
                throw new PRRuntimeException("Bad stream encountered while expanding pages with messages", e);
            }
        } else {
            it = this.values().iterator();
        }
        while (it.hasNext()) {

            ClipboardPropertyAPI prop = (ClipboardPropertyAPI)it.next();

            String propMsg = prop.getMessages();
            if (propMsg.length() > 0) {

                if (aMessageBuffer.length() > 0) {
                    aMessageBuffer.append("\n");
                }

                aMessageBuffer.append(prop.getReference(aTopPage)).append(": ").append(propMsg);
            }

            if (prop.isPage()) {
                ClipboardPage page = prop.getPageValue();
                if (page instanceof ClipboardPageBase)
                {
                    ((ClipboardPageBase)page).getMessagesAll(aTopPage, aMessageBuffer);
                }
                else 
                {
                    ((ClipboardPageAPI)prop.getPageValue()).getMessagesAll(prop.getReference(aTopPage), aMessageBuffer);
                }
            } 
            else if (prop.isList() && (!prop.isLightweight()))
            {
                Iterator listIterator = prop.iterator();
                while (listIterator.hasNext())
                {
                    ClipboardPropertyAPI listProp = (ClipboardPropertyAPI)listIterator.next();
                    propMsg = listProp.getMessages();
                    if (propMsg.length() > 0) 
                    {

                        if (aMessageBuffer.length() > 0) 
                        {
                            aMessageBuffer.append("\n");
                        }

                        aMessageBuffer.append(listProp.getReference(aTopPage)).append(": ").append(propMsg);
                    }

                    if (listProp.isPage())
                    {
                        // unwrap virtual pages before recursing
                        ClipboardPage page = listProp.getPageValue();
                        // A virtual page wrapper is unwrapped to the real page, which is a
                        // ClipboardPageBase.
                        if (page instanceof VirtualClipboardPageImplWrapper)
                            page = ((VirtualClipboardPageImplWrapper)page).getPageValue();
                        ((ClipboardPageBase)page).getMessagesAll(aTopPage, aMessageBuffer);
                    }
                }
            }
        }
    }


    /**
     * (implements method defined in ClipboardPage.)
     * Builds a hashmap of messages associated with an object including
     * messages associated with nested properties, objects, and lists.
     * Properties that do not have messages are not included in the map.
     * 
     * Note that RELATIVE references will be returned.
     *
     * @return map of properties to messages
     */
    public Map getMessagesMap() 
    {
        return getMessagesMap(this, false, false);
    }


    /**
     * (implements method defined in ClipboardPage.)
     * Like getMessagesMap(), but allows page messages to be included in the result 
     * always with an index, i.e.,
     * {".":["Message 1","Message 2"]}
     *    =>
     * {".0":"Message 1",".1":"Message 2"}
     *
     * @param aSeparatePageMessages - if true, page messages are added with an index
     *                                to the map
     * @return map of properties to messages
     */
    public Map getMessagesMap(boolean aSeparatePageMessages) 
    {
        return getMessagesMap(this, false, aSeparatePageMessages);
    }


    /**
     * (implements method defined in ClipboardPage.)
     * Builds a hashmap of messages associated with an object including
     * messages associated with nested properties, objects, and lists.
     * Properties that do not have messages are not included in the map.
     * The result uses the entry handles of each property or page.
     *
     * @return map of entry handles to messages
     */
    public Map getMessagesMapByEntryHandle() 
    {
        return getMessagesMap(this, true, false);
    }


    /**
     * Same auto-populate guard as getMessagesAll: it is set only if it was off, and the prior
     * state is always restored.
     */
    protected Map getMessagesMap(ClipboardPage aInitialPage, boolean aReturnEntryHandles, boolean aSeparatePageMessages) 
    {
        boolean originalState = false;
        PRThread thread = null;
        try 
        {
            thread = getThread();
            if (thread != null) 
            { 
                originalState = thread.getDisableAutoPopulate();
                if (!originalState) 
                {
                    thread.setDisableAutoPopulate(true);
                }
            }
            return getMessagesMapInner(aInitialPage, aReturnEntryHandles, aSeparatePageMessages);
        }
        finally
        {
            if (thread != null) 
            {
                thread.setDisableAutoPopulate(originalState);
            }
        }
    }


    /**
     * Implementation of getMessagesMap(...). Separated just as convenience
     * for the necessary following "restore" of "disable auto populate" state.
     */    
    private Map getMessagesMapInner(ClipboardPage aInitialPage, boolean aReturnEntryHandles, boolean aSeparatePageMessages) 
    {
        // The map stays null when no message exists anywhere below this page. Callers must check
        // for null rather than for an empty map.
        HashMap msgsMap = null;
        String objectMsgs = getMessagesObject();
        
        if (objectMsgs.length() > 0)
        {
            if (msgsMap == null)
            {
                msgsMap = new HashMap();
            }
            
            String thisRef = "";
            ClipboardPropertyAPI parent = (ClipboardPropertyAPI)getParentProperty();
            if (parent != null)
            {
                // Entry-handle keys are used even for the initial page; reference keys use "" for
                // the initial page itself.
                if (aReturnEntryHandles)
                {
                    thisRef = parent.getEntryHandle();
                }
                else if (!this.equals(aInitialPage))
                {
                    thisRef = parent.getReference(aInitialPage);
                }
            }

            // separate messages only if not using entry handles
            if (aSeparatePageMessages && !aReturnEntryHandles)
            {
                List l = getMessageList();
                List tempList = new ArrayList(1);
                Iterator li = l.iterator();
                int idx = 0;
                while (li.hasNext())
                {
                    String message = (String)li.next();
                    tempList.add(message);
                    String processedMessage = ClipboardUtilitiesImpl.messageListToString(tempList, true);
                    msgsMap.put(StringUtils.concat(0, thisRef, Integer.valueOf(idx)), processedMessage);
                    tempList.clear();
                    idx++;
                }
            }
            else
            {
                msgsMap.put(thisRef, objectMsgs);
            }
        }
        
        Iterator it = null;

        StorageStream stream = getPropertyStream();
        if (stream != null && stream instanceof DirectStreamContainerV7)
        {
            try 
            {
                ((DirectStreamContainerV7)stream).expandPropertiesWithMessages(false, this);
            } 
            catch (BadStreamDataException e)
            {
                throw new PRRuntimeException("Bad stream encountered while expanding pages with messages", e);
            }
            it = this.values(true).iterator();
        }
        else
        {
            it = this.values().iterator();
        }

        while (it.hasNext()) 
        {

            ClipboardPropertyAPI prop = (ClipboardPropertyAPI)it.next();

            String propMsg = prop.getMessages();
            if (propMsg.length() > 0) 
            {
                if (msgsMap == null)
                {
                    msgsMap = new HashMap();
                }
                
                msgsMap.put(aReturnEntryHandles ? prop.getEntryHandle() :
                                                  prop.getReference(aInitialPage), 
                             propMsg);
			}
			
            if (prop.isPage()) 
            {
                ClipboardPageBase page = (ClipboardPageBase)prop.getPageValue();
                
                Map subMap = page.getMessagesMap(aInitialPage, aReturnEntryHandles, aSeparatePageMessages);
                if (subMap != null)
                {
                    if (msgsMap == null)
                    {
                        msgsMap = new HashMap();
                    }
                    msgsMap.putAll(subMap);
                }
            }
            else if (prop.isList() && (!prop.isLightweight()))
            {
                Iterator listIterator = prop.iterator();
                while (listIterator.hasNext())
                {
                    ClipboardPropertyAPI listProp = (ClipboardPropertyAPI)listIterator.next();
                    
                    propMsg = listProp.getMessages();
                    if (propMsg.length() > 0) 
                    {
                        if (msgsMap == null)
                        {
                            msgsMap = new HashMap();
                        }
                        
                        msgsMap.put(aReturnEntryHandles ? listProp.getEntryHandle() :
                                                          listProp.getReference(aInitialPage), 
                                     propMsg);
                    }

                    if (listProp.isPage())
                    {
                        // unwrap virtual pages before recursing
                        ClipboardPage page = listProp.getPageValue();
                        if (page instanceof VirtualClipboardPageImplWrapper)
                        {
                            page = ((VirtualClipboardPageImplWrapper)page).getPageValue();
                        }
                        
                        Map subMap = ((ClipboardPageBase)page).getMessagesMap(aInitialPage, aReturnEntryHandles, aSeparatePageMessages);
                        if (subMap != null)
                        {
                            if (msgsMap == null)
                            {
                                msgsMap = new HashMap();
                            }
                            msgsMap.putAll(subMap);
                        }
                    }
                }
            }
        }
        return msgsMap;
    }


    abstract void put( String aReference, ClipboardProperty aProperty , boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aAddToWrapper);

    void put( String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly )
    { 
        put( aReference, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly, true );
    } 
    

    /**
     * (Implements the interface defined in Base.)
     * Get the change lists 
     * @return An object representing the change lists
     */
    public ChangedPropertyLists getChangeLists()
    {
        return mChangedPropertyLists;
    }


    /**
     * (Implements the interface defined in Base.)
     * Clear the change list.
     *
     * @see ClipboardPage#getChangeLists()
     */
    public void clearChangeLists()
    {
        mChangedPropertyLists = new ChangedPropertyListsImpl();
    }


    /** 
     * (implements interface defined in Base.)
     * Add all properties from a source map to this page.
     * @param aSource Map containing properties to
     * merge into this clipboard page.  Can also be another 
     * clipboard page.  In that case the map entries are copied,
     * not the following elements.
     * @throws InvalidParameterException if the value for a key 
     * in the source map is not of type ClipboardProperty.
     */  
    public void putAll(Map aSource)
    {
        putAll(aSource, (byte)1);
    }
    public void putAll(Map aSource, byte aPutAllOption )
    {
         putAllAndReconcileRefProps(  aSource,   aPutAllOption,   false,          null,                  false  );
    }

    public void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking, PegaClipboardPage aTopLevelDestinationPage )
    {
        ReferencePropertyDuplicator referencePropertyDuplicator = getConfiguredReferencePropertyDuplicator();
        
            
    	    putAll(aSource, 
    	    		  MergeStrategy.convertToStrategy(aPutAllOption), 
    	           aAvoidChangeTracking, 
    	          (ClipboardPageBase)aTopLevelDestinationPage,
    	          false,
    	          referencePropertyDuplicator); 
        // Reference properties are reconciled only after the whole copy, and only when the source
        // is a page.
        if (aSource instanceof ClipboardPage)            
        {
            referencePropertyDuplicator.execute();
        }
    }
        
    /**
     * (Implements the interface that is defined in ClipboardPage.)
     * Puts properties inside a page.
     * @param aProperty ClipboardProperty to put in this page.
     * This method does not convert primitive properties(e.g. int) to its object wrappers
     * @throws InvalidParameterException if aProperty is null
     */
    public void put( ClipboardProperty aProperty )
    {
        put(aProperty, true);
    }
    public void put( ClipboardProperty aProperty, boolean aAddToWrapper)
    {
        if (aProperty == null)
        {
            throw new InvalidParameterException("aProperty", 
                                                getClass().getName(), 
                                                "put(ClipboardProperty)", 
                                                "cannot be null.  page: " + getReference() );
        }        
        put(true, aProperty.getName(), aProperty, true, false, false, false, aAddToWrapper);
    }
    
    abstract void put(boolean aCheckReference, String aName, ClipboardProperty aProperty, boolean aTrackChange, 
        boolean aFromStorageForm, boolean aBypassReadOnly, boolean aCheckProperty, boolean aAddToWrapper);

    /**
     * Puts a property under the given reference.
     * The reference must be a String and the value a ClipboardProperty.
     * 
     * @return always null
     */
    public Object put(Object aReference, Object aValue)
    {
        return put(aReference, aValue, true);
    }
    public Object put(Object aReference, Object aValue, boolean aAddToWrapper)
    {
        if (!(aReference instanceof String))
        {
            throw new InvalidParameterException("aReference", 
                                                getClass().getName(), 
                                                "put(Object, Object)", 
                                                "must be a String.  page: " + getReference() );
        }
        if (!(aValue instanceof ClipboardPropertyAPI))
        {
            throw new InvalidParameterException("aValue", 
                                                getClass().getName(), 
                                                "put(Object, Object)", 
                                                "must be a ClipboardProperty.  page: " + getReference() );
        }

        put((String)aReference, (ClipboardProperty)aValue, true, false, false, aAddToWrapper);
        return null;
    }

    /**
     * (implements method defined in ClipboardPage.)
     * Removes a page from Clipboard.  If the page is in the private
     * list for some activity, then the activity must also be locked.
     *
     * @param aOverrideReserved If true, override pagename reservation.
     * @return true, success.  Returns false if the page is in declarative load,
     * is not a top-level page, or its name is reserved and aOverrideReserved is not true.
     */
    public boolean removeFromClipboard(boolean aOverrideReserved)
    {
    	    // By default, authorized input references for the page name are cleared when removal
    	    // succeeds.
    	    return removeFromClipboard(aOverrideReserved, true);
    }
    
    public boolean removeFromClipboard(boolean aOverrideReserved, boolean aClearAuthorizedInputRefsForPage)
    {
        // Pages in declarative load are never removed.
        if (isInDeclarativeLoadFlag())
        {
            return false;
        }

        // read-only data pages are flushed through the declarative page utilities
        boolean isPageRemoved = false;
        
        // Read-only data pages are flushed through the declarative page utilities instead of being
        // removed from the page directory.
        if(mName != null && DeclarativePageConstantsAPI.gEnabled && 
        		 PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(mName)){ 
            IPRThread thread = (IPRThread)ThreadContainer.get();
            if( thread != null){
                PegaAPI api = (PegaAPI)thread.getPublicAPI();
                DeclarativePageDefinition dpDef = null;
                if (api != null)
                {
                    dpDef = thread.getRequestor().getDataPageDefinition(mName, thread);
                }
                if (dpDef != null && dpDef.getType() == DeclarativePageConstantsAPI.Type.readonly){
                    isPageRemoved = (api.getDeclarativePageUtils().flushPage(mName, dpDef));
                    if(isPageRemoved) {
                    	    thread.clearAuthorizedInputRefsForPage(mName);
                    }
                }
            }
        }
        // The page-directory removal runs only if no flush happened. Only top-level pages (parent
        // is a PageDirectory) can be removed here.
        if(!isPageRemoved){
	        ClipboardObject parent = getParent();
	        if ( parent instanceof PageDirectory )
	        {
	            if ( aOverrideReserved || !BasicReferenceImpl.reservedPageName(this.getName()) )
	            {
	                removeExpandedPage();
	                isPageRemoved = ((PageDirectory)parent).removePage( mName );
	                if (isPageRemoved && aClearAuthorizedInputRefsForPage)
	                {
	                	    IPRThread thread = (IPRThread)ThreadContainer.get();
		            		clearAuthorizedInputRefsForPage(thread);
	                }
	            }
	        }
        }
        // Back links are dropped only when the page was actually removed.
        if (isPageRemoved)
            setBackReferenceInformation(null);
        
        return isPageRemoved;
    }
    
    private void clearAuthorizedInputRefsForPage(IPRThread thread) {
        // clear the authorized input references held for this page
		if (thread != null) {
			thread.clearAuthorizedInputRefsForPage(mName);
		}
	}

    /**
     * (implements method defined in ClipboardPageImp.)
     * Checks all forward links, and removes any entries for pages that no longer exist
     */

    abstract public void checkNamedPageForwardLinks();
    

    /**
     * ((implements method defined in ClipboardPageImp.)
     * Returns true if the property referenced by aReference has
     * attribute R (hidden or reserved).
     * @return true if property has access reserved.
     */
    public final boolean hasAccessReserved(String aReference)
    {
        try
        {
            return PropertyInfoBase.hasAccessReserved(PropertyReferenceUtilities.getLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter()));
        }
        catch (BadReferenceException ex)
        {
            throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
        }
    }


    /**
     * ((implements method defined in ClipboardPageImp.)
     * Returns true if the property referenced by aReference has
     * attribute @P (protected).
     * @return true if property is protected.
     */
    public boolean hasAttrProtected( final String aReference )
    {
        return PropertyInfoBase.isAttributePresent(getAttribute(aReference), "@P");
    }


    /**
     * (implements interface defined in Base.)
     * Checks if an object is empty.  This method will ignore
     * unloaded and internal properties (i.e, pxObjClass)when
     * determining emptiness.
     * 
     * @param aReference reference within this object to test for emptiness.
     *        A reference of "" indicates this object.  In any case that a lower-level
     *        object exists, the lower-level object will be tested.  Otherwise,
     *        the primary object will be tested.
     * @return boolean, true if property does not exist or its value
     * is null.
     */
    public abstract boolean isEmpty(String aReference);
    
    
    /**
     * (implements interface defined in Base.)
     * Convenience implementation if get(String).
     */
    public Object get(Object aReference)
    {
        if (!(aReference instanceof String))
        {
            throw new InvalidParameterException("aReference", 
                                                getClass().getName(), 
                                                "get(Object)", 
                                                "must be a String.  page: " + getReference() );
        }

        return getProperty((String)aReference);
    }


    /**
     * (implements method defined in ClipboardPageImp.)
     * Retains only properties of this clipboard page that
     * are contained in aCollection.  To construct a sublist
     * for a list property, include a String of the form
     * listName.subscript in aCollection.  To construct a subgroup,
     * make aCollection a list of String containing
     * groupName.profileName.  For a list of pages, use "*"
     * to transfer all properties in this list, e.g., *.pyID.
     * Any duplicates in aCollection will be retained.
     * @param aRetainCollection Collection containing references
     * to retain in this page.  If a list of objects is supplied, either
     * all must be ClipboardProperty objects or all references.
     *
     * @return true if the content of the page was changed.
     *
     * @param aTracked True, implies change tracking for DSS streams and
     * DSS-CTs.  False, no tracking.
     */
    public boolean retainAll(Collection aRetainCollection, boolean aTracked)
    {
        return retainAll(aRetainCollection, aTracked, 1);
    }


    /**
     * This is the recursive method to implement the public retainAll.
     * It takes an additional aRecursionLevel argument to indicate
     * which nesting level of Page/Group the property should
     * be retained.  Compared the public retainAll is always called
     * at level 1.
     */
    private boolean retainAll(Collection aRetainCollection, boolean aTracked, int aRecursionLevel)
    {
        if (aRetainCollection == null)
        {
            throw new InvalidParameterException("aRetainCollection", 
                                                getClass().getName(), 
                                                "retainAll(Collection)", 
                                                "cannot be null.  page: " + getReference() );
        }

        // An empty retain collection clears the page and always reports a change.
        if (aRetainCollection.size() == 0)
        {
            clear();
            return true;
        }

        boolean changedContent = false;

        // Create a map using the property name as a hash key
        // which will later be used to test if it is contained
        // in the retain collection.  Entries with reference put
        // into the map are a list of references for that first-level
        // name.  Entries with property objects are themselves
        // and the recursive retainAll routine will see them
        // as last levels.
        boolean retainUsingProperties = false;
        Map retainMap = new HashMap();
        Iterator iterator = aRetainCollection.iterator();
        PropertyReferenceImpl propRef;
        ClipboardProperty prop;
        String propName;
        ArrayList refList;
        boolean firstTime = true;
        while (iterator.hasNext())
        {
            Object retainEntry = iterator.next();

            // Determine if entries in the collection are references
            // or actual properties, and check that all entries
            // are of the same type.
            if (firstTime)
            {
                if (retainEntry instanceof ClipboardProperty)
                {
                    retainUsingProperties = true;
                }
                firstTime = false;
            }

            if ((retainEntry instanceof String))
            {
                if (retainUsingProperties)
                {
                    throw new InvalidParameterException("aRetainCollection", 
                            getClass().getName(), 
                            "retainAll(Collection)", 
                            "must contain either all String or all ClipboardProperty objects.  page: " + getReference() );
                }

                propName = BasicReferenceImpl.getNameIfAtomic((String)retainEntry);

                // handle atomic entries as map entries with null target.
                if (propName != null)
                {
                    // An atomic name keeps a null target, meaning "retain whole property"; a later
                    // non-atomic reference to the same name still replaces it with a list.
                    if (retainMap.get(propName) == null)
                    {
                        retainMap.put(propName, null);
                    }
                }
                else
                {
                    propRef = PropertyReferencePoolImpl.get((String)retainEntry, true);
                    propName = propRef.getNodeName(1);
                    refList = (ArrayList)retainMap.get(propName);
                    if (refList == null)
                    {
                        refList = new ArrayList();
                        retainMap.put(propName, refList);
                    }
                    refList.add(propRef);
                }
            }
            else if (retainEntry instanceof PropertyReferenceImpl)
            {
                propRef = (PropertyReferenceImpl)retainEntry;

                // Every Reference needs to be examined at the level where it exists;
                // thus skip examining it at levels higher than the level it occurs.
                if (propRef.size() > aRecursionLevel)
                {
                    propName = propRef.getNodeName(aRecursionLevel);
                    refList = (ArrayList)retainMap.get(propName);
                    if (refList == null)
                    {
                        refList = new ArrayList();
                        retainMap.put(propName, refList);
                    }
                    refList.add(propRef);
                }
            }
            else if (retainEntry instanceof ClipboardProperty)
            {
                if (!retainUsingProperties)
                {
                    throw new InvalidParameterException("aRetainCollection", 
                            getClass().getName(), 
                            "retainAll(Collection)", 
                            "must contain either all String or all ClipboardProperty objects.  page: " + getReference() );
                }
                retainMap.put(((ClipboardProperty)retainEntry).getName(), retainEntry);
            }
            else
            {
                throw new InvalidParameterException("aRetainCollection", 
                                                    getClass().getName(), 
                                                    "retainAll(Collection)", 
                                                    "must contain only String or ClipboardProperty objects.  page: " + getReference() );
            }
        }

        ClipboardPageBase prevPage;
        ClipboardProperty retainProp;
        ClipboardProperty elementProp;
        char propMode;
        iterator = this.keySet().iterator();
        while (iterator.hasNext())
        {
            propName = (String)iterator.next();
            if (!retainMap.containsKey(propName))
            {
                // Removing while iterating over keySet relies on removeOverride not invalidating
                // this iterator.
                removeOverride(propName, true, aTracked, false);
                changedContent = true;
            }
            else if (!retainUsingProperties)
            {
                refList = (ArrayList)retainMap.get(propName);
                if (refList != null) // Null refList means the first level should exist, but not be examined any further
                {
                    prop = getProperty(propName);
                    propMode = prop.getMode();
                    if (PropertyInfoBase.isModeGroup(propMode))
                    {
                        // Walk the refList that points towards the level below
                        // Make a list for each potential profile name (subscript)
                        HashMap subscriptMap = new HashMap();
                        Iterator iter = refList.iterator();
                        {
                            while (iter.hasNext())
                            {
                                propRef = (PropertyReferenceImpl)iter.next();
                                String subscript = propRef.getSubscriptString(aRecursionLevel);
    
                                // If one of the references towards one of the properties below
                                // doesn't have a subscript, it means the group itself should remain,
                                // but no sub-profile - thus we simply can skip the reference.
                                //
                                if (subscript.length() > 0)
                                {
                                    ArrayList subscriptList = (ArrayList)subscriptMap.get(subscript);
                                    if (subscriptList == null)
                                    {
                                        subscriptList = new ArrayList();
                                        subscriptMap.put(subscript, subscriptList);
                                    }
                                    subscriptList.add(propRef);
                                }
                            }
                        }

                        // "*" as subscript retains all elements
                        ArrayList wildcardRefs = (ArrayList)subscriptMap.get("*");
                        iter = prop.iterator();
                        while (iter.hasNext())
                        {
                            elementProp = (ClipboardProperty)iter.next();

                            // A "*" subscript keeps every group element. Otherwise only named
                            // profiles are kept.
                            if (wildcardRefs != null || subscriptMap.containsKey(elementProp.getName()))
                            {
                                if (PropertyInfoBase.isModePageGroup(propMode))
                                {
                                    // The map is indexed by the name of the profile (for a group).  Thus, we can obtain
                                    // the entry directly without having to search. The wildcard references
                                    // are added to the references of each profile.
                                    ArrayList subscriptList = (ArrayList)subscriptMap.get(elementProp.getName());

                                    if (wildcardRefs != null)
                                    {
                                        if (subscriptList == null)
                                        {
                                            subscriptList = wildcardRefs;
                                        }
                                        else 
                                        {
                                            subscriptList.addAll(wildcardRefs);
                                        }
                                    }
                                    changedContent |= ((ClipboardPageBase)elementProp.getPageValue()).retainAll(subscriptList, aTracked, aRecursionLevel+1);
                                }
                            }
                            else
                            {
                                ((ClipboardPageBase)prop.getPageValue()).removeOverride(elementProp.getName(), true, aTracked, false);
                                changedContent = true;
                            }
                        }
                    }
                    else
                    {
                        if (prop.isPage())
                        {
                            changedContent |= ((ClipboardPageBase)prop.getPageValue()).retainAll(refList, aTracked, aRecursionLevel+1);
                        }
                        else
                        {
                            if (PropertyInfoBase.isModeList(propMode))
                            {
                                // Walk the refList that points towards the level below
                                // Make a list for each potential list index (subscript)
                                HashMap subscriptMap = new HashMap();
    
                                Iterator iter = refList.iterator();
                                {
                                    while (iter.hasNext())
                                    {
                                        propRef = (PropertyReferenceImpl)iter.next();
                                        String subscript = propRef.getSubscriptString(aRecursionLevel);
                                        
                                        // If one of the references towards one of the properties below
                                        // doesn't have a subscript, it means the list itself should remain,
                                        // but no element - thus we simply can skip the reference.
                                        //
                                        if (subscript.length() > 0)
                                        {
                                            ArrayList subscriptList = (ArrayList)subscriptMap.get(subscript);
                                            if (subscriptList == null)
                                            {
                                                subscriptList = new ArrayList();
                                                subscriptMap.put(subscript, subscriptList);
                                            }
                                            subscriptList.add(propRef);
                                        }
                                    }
                                }

                                // "*" as subscript retains all elements
                                ArrayList wildcardRefs = (ArrayList)subscriptMap.get("*");
    
                                iter = prop.iterator();
                                {
                                    // List subscripts are 1-based and refer to the original
                                    // positions, so each removal shifts the live index. Example:
                                    // list of 3, retain ".L(2)": position 1 is removed via
                                    // remove(1), position 2 is kept, position 3 is removed via
                                    // remove(3-1)=remove(2).
                                    int propsExamined = 1;
                                    int propsRemoved = 0;
    
                                    while (iter.hasNext())
                                    {
                                        elementProp = (ClipboardProperty)iter.next();

                                        if (wildcardRefs == null && !subscriptMap.containsKey(Integer.toString(propsExamined)))
                                        {
                                            prop.remove(propsExamined - propsRemoved);
                                            propsRemoved++;
                                            changedContent = true;
                                        }
                                        else if (PropertyInfoBase.isModePageList(propMode))
                                        {
                                            // The map is indexed by the original list index. The wildcard
                                            // references are added to the references of each element.
                                            ArrayList subscriptList = (ArrayList)subscriptMap.get(Integer.toString(propsExamined));
                                            
                                            if (wildcardRefs != null)
                                            {
                                                if (subscriptList == null)
                                                {
                                                    subscriptList = wildcardRefs;
                                                }
                                                else 
                                                {
                                                    subscriptList.addAll(wildcardRefs);
                                                }
                                            }
                                            // Each kept page element is pruned recursively with
                                            // the references for its original index plus any
                                            // wildcard references.
                                            changedContent |= ((ClipboardPageBase)elementProp.getPageValue()).retainAll(subscriptList, aTracked, aRecursionLevel+1);
                                        }
                                        propsExamined++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else // retainUsingProperties
            {
                retainProp = (ClipboardProperty)retainMap.get(propName);
                propMode = getMode(propName);
                // With property entries, only page or group properties are trimmed recursively.
                // Scalar properties that are named are kept as they are.
                if (retainProp.isPage() && (PropertyInfoBase.isModePage(propMode) || PropertyInfoBase.isModeGroup(propMode)))
                {
                    prevPage = (ClipboardPageBase)getProperty(propName).getPageValue();
                    changedContent |= prevPage.retainAll(retainProp.getPageValue().values(), aTracked);
                }
            }
        }
        return changedContent;
    }
    
    abstract void removeExpandedPage();
    
    /** 
     * ((implements interface defined in Base.)
     * Retains only properties of this clipboard page that
     * are contained in aCollection.  To construct a sublist
     * for a list property, include a String of the form
     * listName.index in aCollection.  To construct a subgroup,
     * make aCollection a list of String containing
     * groupName.profileName.
     *
     * For property lists that are the target of a retainAll(),
     * the retained entry must be a property reference of the
     * form listName.index, starting with index 1.
     *
     * @param aRetainCollection Collection containing references
     * to retain in this page.  If a list of objects is supplied, either
     * all must be ClipboardProperty objects or all references.
     *
     * @return boolean.  false, if everything is retained.
     */
    public boolean retainAll( Collection aRetainCollection )
    {
        return retainAll(aRetainCollection, true);
    }


    /**
     * ((implements interface defined in Base.)
     * Replace this clipboard page contents with those
     * of the source page.
     * 
     */
    public boolean replace( ClipboardPage aSource )
    {
        if (aSource == null)
        {
            throw new InvalidParameterException("aSource", 
                                                getClass().getName(), 
                                                "replace(ClipboardPage)", 
                                                "cannot be null.  page: " + getReference() );
        }

        // this method already does all the checks required
        return replace( aSource, false );
    }


    /**
     * (implements method defined in ClipboardPageImp.)
     * Prune the properties of this page and remove those that are empty afterwards.
     * Embed- pages and properties of mode 'r' are skipped.
     */
    public void prune()
    {
        if (!isReadOnly() && !isEmpty())
        {
            final Iterator iter = values().iterator();
            while (iter.hasNext())
            {
                final ClipboardPropertyBase prop = (ClipboardPropertyBase) iter.next();
                // do not remove embed pages
                if (prop.isPage() && prop.getPageValue().getClassName().startsWith("Embed-"))
                {
                    continue;
                }
                
                if (prop.checkMode() != 'r')
                {
                    prop.prune();
                    if (prop.isEmpty())
                    {
                        removeOverride(prop.getName(), true, true, false);
                    }
                }
            }
        }
    }
    
    /**
     * Assuming a change has been made in the top-level page, recurse
     * upwards to adjust the parent property (which contains the page in its value).
     *
     * Relevant to DSS and the hierarchical StorageStream.  Both the page itself
     * and its parent property containing its value need to be marked as dirty.
     *
     * @param aProperty
     * @return none
     */
    void trackChange(ClipboardProperty aProperty)
    {
        ClipboardPage topLevelPage = getTopLevelPage("Code-");

        // Without a Code- top-level page there is nothing to track against.
        if (topLevelPage == null) // top-level page missing - no change tracking possible
        {
            return;
        }

        // If this page is a group, the property tracked has to be the parent property
        // containing the page
        //
        if (isGroup())
        {
            ((ClipboardPropertyBase)getParentProperty()).trackChange(null);
        }
        else
        {
            ((ClipboardPropertyBase)aProperty).trackChange(null, this, null, null);
        }
    }

    /**
     * Marks all first-level properties of this page as changed.
     *
     * @return none  */
    abstract void trackAllFirstLevelProperties();


    /**
     * Assuming a property has been removed, we must record the change.
     *
     * Relevant to the DSS.  Otherwise a removed property is simply nulled (i.e. deleted).
     *
     * @param aReferenceBeforeDeletion
     * @param aProperty
     * @return none
     */
    void trackDeletion(List<ReferenceAndContext> aReferenceBeforeDeletion, ClipboardProperty aProperty)
    {
        ClipboardPage topLevelPage = getTopLevelPage("Code-");

        if (topLevelPage == null) // top-level page missing - no change tracking possible
        {
            return;
        }

        if (isGroup())
        {
            ClipboardPropertyBase parentProp = (ClipboardPropertyBase)getParentProperty();

            parentProp.trackDeletion(aReferenceBeforeDeletion, parentProp.getParentPage(), parentProp);
        }
        else
        {
            ((ClipboardPropertyBase)aProperty).trackDeletion(aReferenceBeforeDeletion, this, null);
        }
    }

    abstract void putStringOverride(String aName, String aValue, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aAddToWrapper);
    abstract public void putStringOverride( String aName, String aValue, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aAddToWrapper, boolean aCheckReadOnly);

    /**
     * (implements method defined in ClipboardPage.)
     * Sets the name of the ClipboardPage.   If the page is in the private
     * list for some activity, then the activity must also be locked.
     * If the page is embedded in a property, return false without change.
     *
     * @param aNewPageName new name of ClipboardPage.
     * @return true, if successful.
     * @throws ReadOnlyException if current pagename is reserved.
     * @throws InvalidParameterException if page is embedded, new pagename is invalid,
     * reserved or symbolic.    
     */
    public boolean rename(String aNewPageName, boolean aOverrideReserved)
    {
        if (!aOverrideReserved && BasicReferenceImpl.reservedPageName(this.getName()))
        {
            throw new ReadOnlyException(getReference(), 
                                        getClass().getName(), 
                                        "rename(String)", 
                                        "current page name '" + this.getName() + "' is reserved");
        }
        else if (isEmbedded())
        {
            throw new InvalidParameterException("aNewPageName", 
                                                getClass().getName(), 
                                                "rename(String)", 
                                                "cannot rename embedded page: " + getReference());
        }

        if (aNewPageName != null)
        {
            if (BasicReferenceImpl.symbolicPageName(aNewPageName))
            {
                throw new InvalidParameterException("aNewPageName", 
                                                    getClass().getName(), 
                                                    "rename(String)", 
                                                    "new page name '" + aNewPageName + "' is symbolic");
            }

            else if (!aOverrideReserved && BasicReferenceImpl.reservedPageName(aNewPageName))
            {
                throw new InvalidParameterException("aNewPageName", 
                                                    getClass().getName(), 
                                                    "rename(String)", 
                                                    "new page name '" + aNewPageName + "' is reserved");
            }

            else if (aNewPageName != null 
                 && aNewPageName.length() > 0 
                 && !BasicReferenceImpl.validPageName(aNewPageName))
            {
                throw new InvalidParameterException("aNewPageName", 
                                                    getClass().getName(), 
                                                    "rename(String)", 
                                                    "invalid page name: " + aNewPageName);
            }
        }

        // Top-level page - only if it is not adjacent to a parent property
        // (Especially clipboard elements of page lists)
        //
        ClipboardObject parent = getParent();
        // Embedded pages, and list or group elements whose parent is a property, cannot be
        // renamed; false is returned with no change.
        if (parent != null && !(parent instanceof PageDirectory))
        {
            return false;
        }
        
        // An unparented page is attached to the current thread before renaming, which makes it a
        // top-level page.
        if (parent == null) {
            setParent((IPRThread)this.getThread());
            parent = getParent();
        }

        ((PageDirectory)parent).renamePage( this, aNewPageName );
        mName = aNewPageName;
        return true;
    }


    /**
     * (implements method defined in ClipboardPage.)
     * Get a property (creating it if necessary) and
     * set its entry codes.
     * @param aReference - a property reference
     * @param aEntryCodes - the entry codes for the property.
     * @return the ClipboardProperty from this page.
     * @see #getProperty(String)
     */
    public ClipboardProperty getProperty( String aReference, String aEntryCodes )
    {
        ClipboardProperty prop = getProperty( aReference );
        prop.setEntryCode( aEntryCodes );
        return prop;
    }

    /**
     * (implements method defined in ClipboardPage.)
     *
     * @return      Subscript of the group if the page is inside a Group property
     */
    public String getSubscript() 
    {
        ClipboardObject parentProp = getParent();
        if ( parentProp != null && parentProp instanceof ClipboardPropertyBase )
        {
            ClipboardObject groupPage = parentProp.getParent();
    
            if ( groupPage != null && groupPage instanceof ClipboardPage )
            {
                return ((ClipboardPropertyBase)parentProp).getName();
            }
        }

        throw new WrongModeException("Page " + getReference() + " is not an element of a Page or Group.");
    }

    void putAll(Map aSource, byte option, boolean aAvoidChangeTracking, ClipboardPageBase aTopLevelDestinationPage, boolean aBypassReadOnly,ReferencePropertyDuplicator referencePropertyDuplicator)
    {
         putAll(aSource, MergeStrategy.convertToStrategy(option), aAvoidChangeTracking, aTopLevelDestinationPage, aBypassReadOnly, referencePropertyDuplicator);
    }

    abstract void putAll(Map aSource, 
                         MergeStrategy aReplaceoption,
                         boolean aAvoidChangeTracking, 
                         ClipboardPageBase aTopLevelDestinationPage, 
                         boolean aBypassReadOnly,
                         ReferencePropertyDuplicator referencePropertyDuplicator);

    abstract void putAllAndReconcileRefProps(Map aSource, 
                                             byte aPutAllOption,
                                             boolean aAvoidChangeTracking, 
                                             ClipboardPageBase aTopLevelDestinationPage, 
                                             boolean aBypassReadOnly);
    
    
    /**
     * Sets the name of the logical clipboard page object 
     * @param aName - The name of the page
     */
    public void setName(String aName)
    {
        setName( aName, false);
    }
    public void setName(String aName, boolean aSkipValidIdentifierCheck)
    {
        if (!aSkipValidIdentifierCheck)
        {
            if (!BasicReferenceImpl.isValidIdentifier(aName))
            {
                throw new InvalidParameterException("aName", 
                                                    getClass().getName(), 
                                                    "setName(String)", 
                                                    "invalid page name: " + aName);
            }
        }
        mName = aName;
    }


    /**
     * (implements the interface that is defined by ClipboardPage.)
     * Make a copy of a clipboard page.  The new copy will have no name.
     * @param aReadOnlyCopy true, copy will be made read-only regardless
     *        of the read-only status of the original.  false, copy will have the
     *        same readonly status of the original.   
     * @param aProspectiveParent The prospective parent of the copy
     * @return new ClipboardPage
     */
    public ClipboardPage copy(boolean aReadOnlyCopy, ClipboardObject aProspectiveParent)
    {
        return copy(aReadOnlyCopy, false, aProspectiveParent);
    }
    
    
    /**
     * (implements the interface that is defined by ClipboardPage.)
     * Make a copy of a clipboard page.  The new copy will have no name
     * and will be read-write.
     * @return new ClipboardPage
     */
    public ClipboardPage copy()
    {
        return copy(false);
    }

    
    /**
     * (implements the interface that is defined by ClipboardPage.)
     * Make a copy of a clipboard page.  The new copy will have no name.
     * @param aReadOnlyCopy true, copy will be made read-only regardless
     *        of the read-only status of the original.  false, copy will have the
     *        same readonly status of the original. 
     * @return new ClipboardPage
     */
    public ClipboardPage copy(boolean aReadOnlyCopy)
    {
        return copy(aReadOnlyCopy, false);
    }


    /**
     * (Implements the interface defined in ClipboardPage)
     * @return true if this page is its own top-level Code- page, or is an
     *         unparented page of a Code- class; false otherwise.
     */
    public boolean checkSafetyOfAutoChainAvoidance()
    {
        // True when this page is its own Code- top-level page, or is an unparented page of a Code-
        // class.
        boolean avoidChangeTracking = getTopLevelPage("Code-") == this; 
        if (!avoidChangeTracking)
        {
            String className = getClassName();
            if (className != null)
            {
                avoidChangeTracking = className.startsWith("Code-") && (getParentPage() == null);
            }
        }

        return avoidChangeTracking;
    }

    /**
     * Sets whether dictionary lookup is used for this page.
     * @param aValue
     * @return the previous value
     */
    public boolean setUseDictionaryLookup(boolean aValue)
    {
        boolean oldValue = isUseDictionaryLookupFlag();
        setUseDictionaryLookupFlag(aValue);
        return oldValue;
    }
    
    public boolean useDictionaryLookup()
    {
        return isUseDictionaryLookupFlag();
    }
    
    public void copyParameterValues(ParameterPage aParmPage)
    {
        // copy each parameter into a property of this page
        if (aParmPage == null)
        {
            throw new InvalidParameterException("aParmPage", 
                                                getClass().getName(), 
                                                "copyParameterValues(ParameterPage)", 
                                                "cannot be null.  page: " + getReference());
        }
        if (aParmPage.size() > 0)
        {
            for (Iterator iterator = aParmPage.keySet().iterator(); iterator.hasNext(); )
            {
                String key = (String)iterator.next();
                Object value = aParmPage.getParameterValue(key);
                ClipboardProperty prop = getProperty(key);
                prop.setValue(value);
            }
        }
    }
    


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public char getMode( String aReference )
    {
        char mode = ' ';
        String attr = getAttribute( aReference );
        if ( attr != null )
        {
            mode = PropertyInfoBase.getModeFromAttribute(attr);
        }
        return mode;
    }

    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public char getType( String aReference )
    {
        char type = '?';

        String attr = getAttribute( aReference );
        if ( attr != null )
        {
            type = PropertyInfoBase.getTypeFromAttribute(attr);
        }
        return type;
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public BigDecimal getBigDecimal( String aReference )
    {
        return getBigDecimal( aReference, false );
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public BigDecimal getBigDecimal(String aReference, boolean aAvoidAutoChain)
    {
        return (BigDecimal) getValue(aReference, aAvoidAutoChain, ClipboardObject.DefaultValueForType.BIGDECIMAL);
    }


    public boolean isShortcut()
    {
        return isShortcutFlag();
    }


    public void setIsShortcut( boolean aValue )
    {
        setIsShortcutFlag(aValue);
    }


    /**
     * Returns the time this page was opened from the Database.
     * @return DBOpenTime; null if not set.
     */
    public Date getDBOpenTime()
    {
        return mDBOpenTime;
    }


    /**
     * Get the name of this Clipboardpage.  Will return the empty
     * string if the page has not yet been named.
     * @return name of the top-level page (empty string if not named)
     */
    public String getName()
    {
        return mName == null ? "" : mName;
    }


    /**
     * Sets the DBOpenTime.  Should only be used when a top-level page
     * is read in.
     * @param aDBOpenTime - Date when it is read in
     */
    public void setDBOpenTime(Date aDBOpenTime)
    {
        mDBOpenTime = aDBOpenTime;
    }


    private Object getValue(String aReference, boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType)
    {
        Object theValue = null;
        char iType = '?';
        ClipboardProperty theProp = null;
        Object iRet = null;

        iRet = getValueInType(aReference, aAvoidAutoChain, null, aTargetType.getType(), false);
        // A missing value yields the type's default value rather than null.
        if (iRet == null)
           return aTargetType.getDefaultValue();

        if (iRet instanceof ClipboardPropertyAPI )
        {
            theProp = (ClipboardPropertyAPI)iRet;
      
            if (((ClipboardPropertyAPI)theProp).checkType()=='?')
                   iType = theProp.getType();

            theValue = ((ClipboardPropertyAPI)iRet).getNativeValue(aAvoidAutoChain, aTargetType);
            
            return theValue;
        }

        if (iRet instanceof String )
        {
                    // A raw String is converted using the property type that the page attributes
                    // report for the reference.
                    iType = getType(aReference);
                       return PRStringFormat.pegaToAny(iType, (String)iRet, null, aTargetType.getType());
        }
        
        return iRet;

    }


    /*----- Native Value Getters ----- */

    
    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public int getInteger( String aReference )
    {
        return getInteger( aReference, false );
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public int getInteger( String aReference, boolean aAvoidAutoChain )
    {
        if (aReference == null)
        {
            throw new InvalidParameterException("aReference", 
                                                getClass().getName(), 
                                                "getInteger(String)", 
                                                "cannot be null.  page: " + getReference());
        }
        // The unboxing relies on getValue returning an Integer for the INTEGER target type,
        // including the default.
        return (Integer) getValue(aReference, aAvoidAutoChain, ClipboardObject.DefaultValueForType.INTEGER);
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public double getDouble( String aReference )
    {
        return getDouble( aReference, false );
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public double getDouble( String aReference, boolean aAvoidAutoChain )
    {
        if (aReference == null)
        {
            throw new InvalidParameterException("aReference", 
                                                getClass().getName(), 
                                                "getDouble(String)", 
                                                "cannot be null.  page: " + getReference());
        }
        return (Double) getValue(aReference, aAvoidAutoChain, ClipboardObject.DefaultValueForType.DOUBLE);
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public Date getDate( String aReference )
    {
        return getDate( aReference, false );
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public Date getDate(String aReference, boolean aAvoidAutoChain)
    {
        if (aReference == null)
        {
            throw new InvalidParameterException("aReference", 
                                                getClass().getName(), 
                                                "getDate(String)", 
                                                "cannot be null.  page: " + getReference());
        }
        return (Date) getValue(aReference, aAvoidAutoChain, ClipboardObject.DefaultValueForType.DATE);
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public boolean getBoolean( String aReference )
    {
        return getBoolean( aReference, false );
    }


    /**
     * (implements the method that is defined by ClipboardPage.)
     *
     */
    public boolean getBoolean( String aReference, boolean aAvoidAutoChain )
    {
        if (aReference == null)
        {
            throw new InvalidParameterException("aReference", 
                                                getClass().getName(), 
                                                "getBoolean(String)", 
                                                "cannot be null.  page: " + getReference());
        }
        return (Boolean) getValue(aReference, aAvoidAutoChain, ClipboardObject.DefaultValueForType.BOOLEAN);
    }


    /*----- aPega-Based Native Value Getters ----- */        
    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getInteger(PegaAPI, String)
     */
    public int getInteger(PegaAPI aPega, String aReference)
    {
        IExecutable exec = (IExecutable) aPega;
        boolean aAvoidAutoChain = false;
        if (exec != null && exec.isAutoChainAvoided())
        {
        	aAvoidAutoChain = true;
        }
        return getInteger(aPega, aReference, aAvoidAutoChain);
    }


    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getInteger(PegaAPI, String, boolean)
     */
    public int getInteger( PegaAPI aPega, String aReference, boolean aAvoidAutoChain )
    {
        if(aPega == null)
        {  
            return getInteger(aReference, aAvoidAutoChain);
        }
               
        IExecutable exec = (IExecutable) aPega;
        if (exec.isBackwardChaining())
        {
            return exec.getIntegerValueForChaining(getProperty(aReference));
        }
        else
        {
            return getInteger(aReference, aAvoidAutoChain);
        }
    }


    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getDouble(PegaAPI, String)
     */
    public double getDouble( PegaAPI aPega, String aReference )
    { 
        // aPega must be non-null here, unlike the three-argument overload, which accepts null.
        IExecutable exec = (IExecutable) aPega;
        boolean aAvoidAutoChain = false;
        if (exec.isAutoChainAvoided())
        {
        	aAvoidAutoChain = true;
        }
        return getDouble(aPega, aReference, aAvoidAutoChain);
    }


    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getDouble(PegaAPI, String, boolean)
     */
    public double getDouble(PegaAPI aPega, String aReference, boolean aAvoidAutoChain)
    {
        if(aPega == null)
        {  
            return getDouble(aReference, aAvoidAutoChain);
        }
             
        IExecutable exec = (IExecutable) aPega;
        if (exec.isBackwardChaining())
        {
        	return exec.getDoubleValueForChaining(getProperty(aReference));
        }
        else
        {
        	return getDouble(aReference, aAvoidAutoChain);
        }
    }


    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getDate(PegaAPI, String)
     */
    public Date getDate(PegaAPI aPega, String aReference)
    {
        IExecutable exec = (IExecutable) aPega;
        boolean aAvoidAutoChain = false;
        if (exec.isAutoChainAvoided())
        {
        	aAvoidAutoChain = true;
        }
        return getDate(aPega, aReference, aAvoidAutoChain);
    }

    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getDate(PegaAPI, String, boolean)
     */
    public Date getDate( PegaAPI aPega, String aReference, boolean aAvoidAutoChain )
    {
        if(aPega == null)
        {  
            return getDate(aReference, aAvoidAutoChain);
        }
               
        IExecutable exec = (IExecutable) aPega;
        if (exec.isBackwardChaining())
        {
            return exec.getDateValueForChaining(getProperty(aReference));
        }
        else
        {
            return getDate(aReference, aAvoidAutoChain);
        }
    }


    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getBoolean(PegaAPI, String)
     */
    public boolean getBoolean(PegaAPI aPega, String aReference)
    {
        IExecutable exec = (IExecutable) aPega;
        boolean aAvoidAutoChain = false;
        if (exec.isAutoChainAvoided())
        {
        	aAvoidAutoChain = true;
        }
        return getBoolean(aPega, aReference, aAvoidAutoChain);
    }


    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getBoolean(PegaAPI, String, boolean)
     */
    public boolean getBoolean( PegaAPI aPega, String aReference, boolean aAvoidAutoChain )
    {
        if(aPega == null)
        { 
            return getBoolean(aReference, aAvoidAutoChain);
        }
        IExecutable exec = (IExecutable) aPega;
        if (exec.isBackwardChaining())
        {
            return exec.getBooleanValueForChaining(getProperty(aReference));
        }
        else
        {
            return getBoolean(aReference, aAvoidAutoChain);
        }
    }


    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getBigDecimal(PegaAPI, String)
     */
    public BigDecimal getBigDecimal(PegaAPI aPega, String aReference)
    {
        IExecutable exec = (IExecutable) aPega;
        boolean aAvoidAutoChain = false;
        if (exec.isAutoChainAvoided())
        {
        	aAvoidAutoChain = true;
        }
        return getBigDecimal(aPega, aReference, aAvoidAutoChain);
    }


    /**
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getBigDecimal(PegaAPI, String, boolean)
     */
    public BigDecimal getBigDecimal( PegaAPI aPega, String aReference, boolean aAvoidAutoChain )
    {
        if(aPega == null)
        { 
            return getBigDecimal(aReference, aAvoidAutoChain);
        }
            
        IExecutable exec = (IExecutable) aPega;
        if (exec.isBackwardChaining())
        {
        	return exec.getBigDecimalValueForChaining(getProperty(aReference));
        }
        else
        {
        	return getBigDecimal(aReference, aAvoidAutoChain);
        }
    }

    public RulesetContext getRulesetContext() throws DatabaseException
    {
        // the RulesetContext is cached at the top-level page
        ClipboardPageBase topLevelPage = (ClipboardPageBase)getTopLevelPageOfClass("Rule-");
        if(topLevelPage == null) {
        	   throw new BadInputException("Trying to set up a RuleSet context from an instance of non-rule class " + 
        			   getClassName() + " that is not contained in a rule page");
       }
        RulesetContext rsContext = topLevelPage.getRuleSetContextInfo();
        // A cached context is discarded and rebuilt when the rule's ruleset no longer matches the
        // one on the page.
        if (rsContext != null && 
            !((IRulesetContext)rsContext).compareRuleSetOfRuleWithRuleSetOnPage(topLevelPage))
        {
            rsContext = null;
            topLevelPage.setRuleSetContextInfo(null);
        }
        if (rsContext == null)
        {
            rsContext = new RulesetContextImpl(topLevelPage, (EngineDatabase)getThread().getDatabase());
            topLevelPage.setRuleSetContextInfo(rsContext);
        }
        
        return rsContext;
    }

    public RulesetContext getRulesetContext(
        String aRuleSetNameProperty,
        String aRuleSetVersionProperty) throws DatabaseException
    {
        // the RulesetContext is cached at the top-level page
        ClipboardPageBase topLevelPage = (ClipboardPageBase)getTopLevelPage("Code-");
        // Unlike the no-argument form, the cached context is never revalidated, and the property
        // names are used only when it is first built.
        RulesetContext rsContext = topLevelPage.getRuleSetContextInfo();
        if (rsContext == null)
        {
            rsContext = new RulesetContextImpl(
                   topLevelPage, 
                   aRuleSetNameProperty, 
                   aRuleSetVersionProperty,
                   (EngineDatabase)getThread().getDatabase());
            topLevelPage.setRuleSetContextInfo(rsContext);
        }
        return rsContext;
    }


    /**
     * Get the workbench XML representation of this page, or of the
     * property referenced by aReference.
     *
     * @param aReference property reference, or null for the whole page
     * @return XML representation
     */
    public String getXML(String aReference)
    {
        StringBuilder sbTarget = StringBuilderFactory.acquire(60000);
        try
        {
            Writer wTarget = (Writer)PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
            new WorkbenchXMLStream(this, aReference, false, false, wTarget);
            String sReturnValue = StringBuilderFactory.exchangeForString(sbTarget);
            // Nulling the builder after exchangeForString keeps finally from releasing a builder
            // that has already been handed back.
            sbTarget = null;
            return sReturnValue;
        }
        catch (IOException ioEx)
        {
            oLog.fatal("ASSERTION FAILED: StringBuilderWriter threw I/O Exception", ioEx);

            throw new RuntimeException("ASSERTION FAILED: StringBuilderWriter threw I/O Exception");
        }
        finally
        {
            if (sbTarget != null)
                StringBuilderFactory.release(sbTarget);
        }
    }


    /**
     * Get XML for page, depending on XML format option.
     *
     * @param aXMLOption Determines the information included in the output.  
     * @return XML representation of this page and its properties.
     */
    public String getXML(byte aXMLOption)
    {
        return getXML(aXMLOption, false, false);
    }


    /**
     * Get XML for page, depending on XML format option.
     *
     * @param aXMLOption Determines the information included in the output.  
     * @param aForDisplay - passed on as the flag to serialize Java properties
     * @return XML representation of this page and its properties.
     */
    public String getXML(byte aXMLOption, boolean aForDisplay)
    {
        return getXML(aXMLOption, false, aForDisplay, true, true, null, null, true);
    }


    /**
     * Get XML for page, depending on XML format option.
     *
     * @param aXMLOption Determines the information included in the output.  
     * @param aSortProperties True to sort properties alphabetically on a page.  False, no sort.
     * @param aSerializeJavaProperties True to serialize the properties in a Java Page object.  False not to serialize.
     * @return XML representation of this page and its properties.
     */
    public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties)
    {
        return getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, true, true, null, null, true);
    }

    /**
     * Returns the XML Stream without its header.
     * 
     * @param aXMLOption
     * @return
     */
    public String _getXMLNoHeader(byte aXMLOption)
    {
        return getXML(aXMLOption, false, false, true, false, null, null, true);
    }
    public void writeXMLNoHeader(byte aXMLOption, Collection<String> aRetainProperties, Writer aWriter)
    {
        getXML(aXMLOption, false, false, true, false, aRetainProperties, aWriter, true);
    }


    /**
     * This method has an additional parameter to indicate if rule messages should also be processed.
     */
    public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, 
                         boolean aProcessRuleMessages)
    {
        return getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, true, true, null, null, aProcessRuleMessages);
    }


    /**
     * This method has an additional parameter to indicate if Java object attachments should be serialized.
     */
    public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, 
        boolean aProcessRuleMessages, boolean serializeJavaObjects)
    {
        return getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, true, true, null, null, aProcessRuleMessages, serializeJavaObjects);
    }
    

    public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, 
                         boolean aExpandReferenceProperties, boolean aIncludeHeader, Collection<String> aRetainProperties,
                         Writer aWriter, boolean aProcessRuleMessages)
    {
        return getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, aIncludeHeader,
                      aRetainProperties, aWriter, aProcessRuleMessages, true);
    }

    /**
     * Returns the XML data, optionally without header
     * @param aXMLOption
     * @param aSortProperties True to sort properties alphabetically on a page.  False, no sort.
     * @return XML representation of this page and its properties.
     */
    public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, 
                         boolean aExpandReferenceProperties, boolean aIncludeHeader, Collection<String> aRetainProperties,
                         Writer aWriter, boolean aProcessRuleMessages, boolean serializeJavaObjects)
    {
        return ClipboardUtilitiesImpl.getXML(this, aXMLOption, aSortProperties, aSerializeJavaProperties,
                                             aExpandReferenceProperties, aIncludeHeader, aRetainProperties,
                                             aWriter, aProcessRuleMessages, serializeJavaObjects);
    }
 
    /**
     * (implements method defined in ClipboardPage.)
     * Get JSON representation of page that contains metadata.
     * @return JSON representation of this page and its properties, with metadata.
     */
    public String getJSONWithMetaData()
    {
        return getJSON(null, false, false, false, true);
    }


    /**
     * Get JSON representation of page.
     * @param aEncode true if the result should be passed through the cross scripting filter
     * @return JSON representation of this page and its properties.
     */
    public String getJSON(boolean aEncode)
    {
        return getJSON(null, aEncode);
    }


    /**
     * Get JSON representation of page.
     * @param aEncode true if the result should be passed through the cross scripting filter
     * @return JSON representation of this page and its properties.
     */
    public String getJSON( String aReference, boolean aEncode )
    {
        return getJSON( aReference, aEncode, false );
    }


    /**
     * Like getJSON, except options map is used
     *
     * @param aOptions
     * @return JSON representation of this page and its properties.
     */
    public String getJSON(StringMap aOptions)
    {
        return getJSON(false, aOptions);
    }


    /**
     * This method has an additional parameter to indicate whether data
     * will be used for display purpose only.
     */
    public String getJSON(boolean aForDisplay, StringMap aOptions)
    {
        // The in-XML flag on the top-level page is set only while reference logging is enabled,
        // and it is cleared in the outer finally.
        if (ClipboardObject.oLogReferenceInformation.isInfoEnabled())     
            ((ClipboardPageBase)getTopLevelPage()).setIsInXMLFlag( true );

        try
        {
            String sReturnValue;

            StringBuilder sbTarget = null;

            sbTarget = StringBuilderFactory.acquire(60000);

            try
            {
                Writer wTarget = (Writer)PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);

                String aReference = aOptions.getString(PegaClipboardPage.JsonFormatOptions.PropertyReference.toString());

                String encodeString = aOptions.getString(PegaClipboardPage.JsonFormatOptions.Encode.toString());
                String expandString = aOptions.getString(PegaClipboardPage.JsonFormatOptions.ExpandReferenceProperties.toString());
                boolean expandRef = Boolean.parseBoolean(expandString);
                boolean aEncode = Boolean.parseBoolean(encodeString);
                boolean valueListAsIndexBasedKeys =
                        Boolean.parseBoolean(aOptions.getString(PegaClipboardPage.JsonFormatOptions.ValueListAsIndexBasedKeys.toString()));
                // The reference and encode options are consumed here and removed before the
                // options reach the JSON stream, because encoding is applied afterwards by
                // crossScriptingFilter.
                aOptions.remove(PegaClipboardPage.JsonFormatOptions.PropertyReference.toString());
                aOptions.remove(PegaClipboardPage.JsonFormatOptions.Encode.toString());
                boolean withMetaData = Boolean.parseBoolean(aOptions.getString(PegaClipboardPage.JsonFormatOptions.ENCODE_WITH_METADATA.toString()));
                boolean expandRefProp = aForDisplay || expandRef;
                // Metadata output always expands reference properties.
                if(withMetaData) {
                	expandRefProp = true;
                }
                                
                if (aForDisplay)
                {
                    JSONStreamFactory.getJSONStream(this, aReference, false, true, expandRefProp, true, wTarget, true, aOptions, withMetaData, valueListAsIndexBasedKeys);
                }
                else
                {
                    JSONStreamFactory.getJSONStream(this, aReference, true, false, expandRefProp, true, wTarget, false, aOptions, withMetaData, valueListAsIndexBasedKeys);
                }

                sReturnValue = StringBuilderFactory.exchangeForString(sbTarget);

                sbTarget = null;

                if (aEncode)
                    sReturnValue = StringUtils.crossScriptingFilter(sReturnValue);

                return sReturnValue;
            }
            catch (IOException ioEx)
            {
                oLog.fatal("ASSERTION FAILED: StringBuilderWriter threw I/O Exception", ioEx);

                throw new RuntimeException("ASSERTION FAILED: StringBuilderWriter threw I/O Exception");
            }
            finally
            {
                if (sbTarget != null)
                    StringBuilderFactory.release(sbTarget);
            }

        }
        finally
        {
            if (ClipboardObject.oLogReferenceInformation.isInfoEnabled())     
                ((ClipboardPageBase)getTopLevelPage()).setIsInXMLFlag( false );
        }
    }

    /**
     * Get JSON representation of page.
     * @param aEncode true if the result should be passed through the cross scripting filter
     * @param aAllowEmptyProperties Indicates whether empty values should be allowed as part of the JSON object.
     * @return JSON representation of this page and its properties.
     */
    public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties)
    {
    	  return getJSON(aReference, aEncode, aAllowEmptyProperties, false);
    }


    public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties, boolean aEnableNumericJsonData)
    {
        return getJSON(aReference, aEncode, aAllowEmptyProperties, aEnableNumericJsonData, false);
    }


    public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties, boolean aEnableNumericJsonData, boolean aAddMetaData)
    {
        return getJSON(aReference, aEncode, aAllowEmptyProperties, aEnableNumericJsonData, aAddMetaData, true);
    }
    
    public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties, boolean aEnableNumericJsonData, boolean aAddMetaData, boolean aExpandRef)
    {
        StringMap options = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
        if (aReference != null)
        {
            options.putString(PegaClipboardPage.JsonFormatOptions.PropertyReference.toString(), aReference);
        }
        options.putString(PegaClipboardPage.JsonFormatOptions.Encode.toString(), Boolean.toString(aEncode));
        options.putString(PegaClipboardPage.JsonFormatOptions.ALLOW_EMPTY_PROPERTIES.toString(), Boolean.toString(aAllowEmptyProperties));
        options.putString(PegaClipboardPage.JsonFormatOptions.RenderNumericValues.toString(), Boolean.toString(aEnableNumericJsonData));
        options.putString(PegaClipboardPage.JsonFormatOptions.ENCODE_WITH_METADATA.toString(), Boolean.toString(aAddMetaData));
        options.putString(PegaClipboardPage.JsonFormatOptions.ExpandReferenceProperties.toString(), Boolean.toString(aExpandRef));
        return getJSON(options);
    }


    /**
     * Check if current clipboard page is in a Java class.
     *
     * @return is java page
     */
    public boolean isJavaPage()
    {
        // The result is cached only when the class name and the dictionary are known, so an
        // unnamed page or one with no dictionary is checked again on every call.
        if (getBooleanFlag(IS_JAVA_PAGE_UNKNOWN))
        {
            boolean cacheResult = true;

            boolean isJavaPage;
            if(isGroup()) {
                isJavaPage =  false;
            }
            else
            {
                String className = getClassName();
                if (className.equals(""))
                {
                    isJavaPage = false;
                    cacheResult = false;
                }
                else
                {
                    Dictionary dictionary = getDictionary();
                    if (dictionary == null)
                    {
                        cacheResult = false;
                    }
                    isJavaPage = ClipboardUtilitiesImpl.extendsEmbedJava(dictionary, className);
                }
            }
            
            if (cacheResult)
            {
                setJavaFlag(isJavaPage);
            }
            
            return isJavaPage;
        }

        return getBooleanFlag(IS_JAVA_PAGE);
    }
    

    boolean isJavaProperty( String aPropName )
    {
        // An existing property is checked first; otherwise the dictionary is consulted.

        if ((aPropName == null) || aPropName.equals("pxObjClass") )
            return false;

        if (! extendsEmbedJavaClass()  )
            return false;

        ClipboardProperty prop = getIfPresent( aPropName, true, true );

        // An existing property decides by its own mode, without consulting the dictionary.
        if (prop != null)
            return ((prop.getMode() == 'r'));

        Dictionary dict = getDictionary();
        ImmutablePropertyInfo propInfo = null;

        if (dict != null)
            propInfo = dict.getImmutablePropertyInfo(getClassName(), aPropName);

        if (propInfo == null)
            return false;

        return (propInfo.getMode() == 'r');
    }


    /**
     * Check if current clipboard page's class extends an Embed-Java class.
     * The result is cached once the class name and the dictionary are known.
     *
     * @return true if the class extends an Embed-Java class
     */
    public boolean extendsEmbedJavaClass()
    {
        if (getBooleanFlag(EXTENDS_EMBED_JAVA_UNKNOWN))
        {
            boolean isExtendsEmbedJava = false;
            if(!isGroup())
            {
            
                Dictionary dictionary = getDictionary();
                // With no dictionary, false is returned and the flag stays unknown, so the check
                // is repeated later.
                if (dictionary == null)
                {
                    return false;
                }
                
                String className = getClassName();
                // With an empty class name, the flag stays unknown and the cached
                // EXTENDS_EMBED_JAVA value is returned.
                if (!className.equals(""))
                {
                    isExtendsEmbedJava = ClipboardUtilitiesImpl.extendsEmbedJava(dictionary, className);
                    if(isExtendsEmbedJava)
                    {
                        this.setExtendsEmbedJavaFlag(true);
                    }
                    else 
                    {
                        this.setExtendsEmbedJavaFlag(false);
                    }
                }
            }
        }
        
        return getBooleanFlag(EXTENDS_EMBED_JAVA);
    }
    
    /**
     * @return true if it is not yet known whether this page extends an Embed-Java class,
     *         the page is not a group and a dictionary is available.
     */
    public boolean extendsEmbedJavaClassUnknown()
    {
        return getBooleanFlag(EXTENDS_EMBED_JAVA_UNKNOWN) && (!isGroup() && getDictionary() != null);
    }

    boolean isSpecialJavaProperty( String aPropName )
    {
        // pzJavaPageObject refers to the internal implementation-defined Java Object
        if (aPropName.equals("pzJavaPageObject"))
            return false;

        return isSpecialJavaPage();
    }


    // checks the dictionary for an association property of this page's class
    //
    boolean isAssocProperty( String aPropName )
    {
        if (!ClipboardSettings.gEnableAutoPopulate)
            return false;

        if (aPropName.equals("pxObjClass") )
            return false;

        Dictionary dict = getDictionary();

        if (dict != null)
        {
            String className = getClassName();
            if (className.length() > 0 &&
                    ((EngineDictionary.I)dict).isAssociation( className, aPropName))
            {
                return true;
            }
        }

        return false;
    }


    //
    // check java-related property illegal operations
    //
    boolean isJavaPropertyOrPage( String aPropName )
    {
        if ((aPropName == null)
                || aPropName.equals("")
                || aPropName.equals("pxObjClass"))
            return false;

        if (! extendsEmbedJavaClass()  )
            return false;

        Dictionary dict = getDictionary();
        ImmutablePropertyInfo propInfo = null;

        if (dict != null)
            propInfo = dict.getImmutablePropertyInfo(getClassName(), aPropName);

        if (propInfo == null)
            return false;

        char mode = propInfo.getMode();
        // Java-bound modes 'r' and 'y' count directly. Page modes count only when the embedded
        // class extends Embed-Java.
        if ( mode == 'r' || mode == 'y')
            return true;

        // now check to see if the class of the page property is an Embed-Java class
        if ((PropertyInfoBase.isModePage(mode) ||
                PropertyInfoBase.isModePageList(mode) ||
                PropertyInfoBase.isModePageGroup(mode)) &&
                ClipboardUtilitiesImpl.extendsEmbedJava(dict, ((PropertyInfoImpl)propInfo).getSpecificEmbeddedPageClass()))
            return true;

        return false;
    }
    
    
    /**
     * (implements the interface defined in Base.)
     * Get the workbench XML representation of page.
     * 
     * @return XML representation of this page and its properties.
     */
    public String getXML()
    {
        return getXML(null);
    }


    /**
     * (implements method defined in ClipboardPage.)
     * Removes a page from Clipboard.  If the page is in the private
     * list for some activity, then the activity must also be locked.
     * 
     * @return true, success.  Returns false if the page could not be removed.
     */
    public boolean removeFromClipboard()
    {
        return removeFromClipboard(false);
    }


    /**
     * (implements the interface defined in Base.)
     * Write the workbench XML for page to the target stream.
     *
     * @param aTarget - Target OutputStream
     * @throws IOException
     */
    public void writeXML(OutputStream aTarget) throws IOException
    {
        writeXML(aTarget, (byte)'*', null);
    }


    /**
     * (implements the interface defined in Base.)
     * Write the XML for page to the target stream.
     * @param aTarget Target OutputStream.
     * @param aXMLFormat Determines the XML format: 42 - workbench, 1 - Cpax, 2 - BIX.
     * @throws IOException
     */
    public void writeXML(OutputStream aTarget, byte aXMLFormat) throws IOException
    {
        writeXML(aTarget, aXMLFormat, null);
    }


    /*----- XML Conversion methods ----- */


    /**
     * (implements the interface defined in Base.)
     * Write the XML for page to the target stream.
     * @param aTarget Target OutputStream.
     * @param aXMLFormat Determines the XML format: 42 - workbench, 1 - Cpax, 2 - BIX.
     *                   Other values write nothing.
     * @param aEncoding Expected character encoding for the target output.
     * @throws IOException
     */
    public void writeXML(OutputStream aTarget, byte aXMLFormat, String aEncoding) throws IOException
    {
        String sEncoding = PRFileUtil.getJavaEncoding(aEncoding);
        Writer wTarget = null;
        if (sEncoding == "UTF8")
        {
            wTarget = (Writer)PREngineProvider.getExec().ctorUTF8OutputStreamWriter(aTarget);
        }
        else
        {
            wTarget = new OutputStreamWriter(aTarget, sEncoding);
        }
        // 42 is the byte for '*', which the one-argument writeXML passes in to get the workbench
        // format.
        if(aXMLFormat == 42)
        {
            new WorkbenchXMLStream(this, null, false, false, wTarget);
        }
        else if (aXMLFormat == 1)
        {
            new CpaxXMLStream(this, false, false, wTarget);
        }
        else if (aXMLFormat == 2)
        {
            new BIXXMLStream(this, null, true, false, true, wTarget);
        }

        // The writer is flushed but not closed, so aTarget remains open for the caller.
        wTarget.flush();
    }


    /**
     * Return whether the page or property is currently being serialized.
     *
     * @return true if the in-XML flag is set, false otherwise.
     */
    public boolean isInXML()
    {
        return isInXMLFlag();
    }


    /**
     * For the clipboard, this will always return unsupported as the
     * return type.
     *
     * @return unsupported
     */
    public String getXSD()
    {
        return "unsupported";
    }

  
    /**
     * (implements the method defined in ClipboardPage.)
     * Sets the value of a flag indicates whether the clipboard page is
     * *pending passivtion*.
     *
     * @param aPending True or False
     * @return none
     */
    public void setPendingPassivation(boolean aPending)
    {
        setPendingPassivationFlag(aPending);
    }


    /**
     * Get the flag of *pending passivation*.
     * @return true, *pending passivation*
     */
    public boolean getPendingPassivation()
    {
        return isPendingPassivationFlag();
    }


    protected void trackChangeForAJAXStreams(ClipboardProperty aProperty)
    {
        if (isGroup())
        {
            ((ClipboardPropertyBase)getParentProperty()).trackChangeForAJAXStreams(null);
        }
        else
        {
            ((ClipboardPropertyBase)aProperty).trackAddOrDeleteForAJAXStreams(null, this, null);
        }
    }


    protected void trackDeletionForAJAXStreams(List<ReferenceAndContext> aReferenceBeforeDeletion, ClipboardProperty aProperty)
    {
        if (isGroup())
        {
            ClipboardPropertyBase parentProp = (ClipboardPropertyBase)getParentProperty();

            parentProp.trackAddOrDeleteForAJAXStreams(aReferenceBeforeDeletion, parentProp.getParentPage(), parentProp);
        }
        else
        {
            ((ClipboardPropertyBase)aProperty).trackAddOrDeleteForAJAXStreams(aReferenceBeforeDeletion, this, null);
        }
    }
    
     
    /**
     * @return true if the page is in a read-only state, false otherwise.
     */
    public boolean isReadOnlyFlag()
    {
        return getBooleanFlag(IS_READ_ONLY);
    }

    
    /**
     * Set the read-only flag for the given page.
     * @param aFlag - true for read-only, false for read-write
     */
    public void setReadOnlyFlag(boolean aFlag)
    {
        setBooleanFlag(IS_READ_ONLY, aFlag);
    }
    
    /**
     * Get whether or not the Page (Topmost page of i_PegaObject) is in Declarative File Load
     * 
     * @return true if top most page (page not part of i_PegaObject) is in declarative file load.
     */
    public boolean isInDeclarativeLoadFlag() 
    {
        return getBooleanFlag(IS_IN_DECLARATIVE_LOAD);
    }
    
    /**
     * Set whether or not the Page (Topmost page of i_PegaObject) is in Declarative File Load 
     * 
     * @param aFlag 
     */
    public void setInDeclarativeLoadFlag(boolean aFlag) 
    {
        setBooleanFlag(IS_IN_DECLARATIVE_LOAD, aFlag);
    }

    public boolean isShortcutFlag()
    {
        return getBooleanFlag(IS_SHORTCUT);
    }

    public void setIsShortcutFlag(boolean aFlag)
    {
        setBooleanFlag(IS_SHORTCUT, aFlag);
    }

    public boolean isInXMLFlag()
    {
        return getBooleanFlag(IS_IN_XML);
    }


    public void setIsInXMLFlag(boolean aFlag)
    {
        setBooleanFlag(IS_IN_XML, aFlag);
    }
    
    /**
     * @return value of the <b>UseDictionaryDataLookup</b> flag.
     */
    public boolean isUseDictionaryLookupFlag()
    {
        return getBooleanFlag(IS_USE_DICTIONARY_LOOKUP);
    }
    
    /**
     * Set/UnSet the flag indicating whether dictionary data should be used.
     * 
     * @param aFlag - true if Dictionary should be used, false if it should not
     * @return Previous value of the flag.
     */
    public boolean setUseDictionaryLookupFlag(boolean aFlag)
    {
        // The previous value is read before the flag is overwritten.
        boolean oldValue = useDictionaryLookup();
        setBooleanFlag(IS_USE_DICTIONARY_LOOKUP, aFlag);
        return oldValue;
    }
    
    public boolean isPendingPassivationFlag()
    {
        return getBooleanFlag(IS_PENDING_PASSIVATION);
    }


    public void setPendingPassivationFlag(boolean aFlag)
    {
        setBooleanFlag(IS_PENDING_PASSIVATION, aFlag);
    }
    

    /**
     * Caches whether this page is a java page and marks the value as known.
     * 
     * @param aFlag 			true if java page, false if not
     */
    private void setJavaFlag(boolean aFlag)
    {
        setBooleanFlag(IS_JAVA_PAGE, aFlag);
        // Marks the cached java-page value as known, so isJavaPage stops recomputing.
        setBooleanFlag(IS_JAVA_PAGE_UNKNOWN, false);
    }


    /**
     * Used to indicate if we are extending an embedded java class
     *
     * @return none
     */
    private void setExtendsEmbedJavaFlag(boolean aIsExtendsEmbedJava)
    {
        setBooleanFlag(EXTENDS_EMBED_JAVA_UNKNOWN, false);
        setBooleanFlag(EXTENDS_EMBED_JAVA, aIsExtendsEmbedJava);
    }

    void addClipboardChangeIndicatorMap(Object i_MapIdEntry)
    {
        addToReference( i_MapIdEntry, indexes.PageChangeIndicator.index);        
    }
    Object getClipboardChangeIndicator()
    {
        return getFromArray( indexes.PageChangeIndicator.index );
    }

    
    private void convertDateTime( char mode, String key, ClipboardProperty prop )
    {
        try 
        {
            Date date = PRDateFormat.parseXSDDateTime(prop.getStringValue());

            if ( date != null ) {
                // For single-value properties the value is rewritten as an internal-format string.
                // For list and group elements the Date object is set instead.
                if ( mode == 's' )
                    putString( key, PRDateFormat.formatInternalDateTime(date) );
                else
                    prop.setValue( date );
            } else {
                oLog.warn( "Could not convert "+key+" datetime, value is null or an empty string." );
            } 
        } 
        catch (IllegalArgumentException iae) {
            oLog.warn( "Could not convert "+key+" datetime, value "+prop.getStringValue()+" is an illegal ISO format" );
        }
    }


    /**
     * Converts all ISO format date and date-time values on this page (and embedded pages)
     * to the engine internal date / date-time format. This changes the values on the page.
     */
    public void convertISODateTimeToPegaInternalFormat()
    {
        Collection properties = values();
        Iterator it = properties.iterator();
        ClipboardPropertyAPI prop = null; 

        String key = null; char mode = '?';
        char type = '?';
        
        while( it.hasNext() ) 
        {
            prop = (ClipboardPropertyAPI) it.next();
            key = prop.getName();
            mode = prop.getMode();
        
            switch ( mode ) {
                case 's' :
                    type = prop.getType();
                    switch ( type ) {
                        case 'D' : 
                            String dateValue = prop.getStringValue();
                            // Only values in yyyy-... form (a dash at position 4) are converted;
                            // other values are left unchanged and a warning is logged.
                            if(dateValue.indexOf('-')==4){
                                putString( key, PRDateFormat.formatInternalDate(PRDateFormat.parseXSDDate(prop.getStringValue())));
                            }else{
                                oLog.warn( "Input date format is an illegal ISO format" );                            }
                            break;
                        case 'M' : convertDateTime( mode, key, prop ); break;
                    }
                    break;
                case 'l' :
                case 'g' : 
                    Iterator valueIt = prop.iterator();
                    while( valueIt.hasNext() ) {
                        ClipboardProperty cProp = (ClipboardProperty) valueIt.next();
                        char valueType = cProp.getType();
 
                        switch ( valueType ) {
                            case 'D' : 
                                String dateValue = cProp.getStringValue();
                                if(dateValue.indexOf('-')==4){
                                    cProp.setValue(PRDateFormat.formatInternalDate(PRDateFormat.parseXSDDate(cProp.getStringValue())));
                                }else{
                                    oLog.warn( "Input date format is an illegal ISO format" );                            }
                                break;
                            case 'M' : convertDateTime( mode, key, cProp ); break;
                        }
                    }
                    break;
                // Embedded pages and page lists or groups are converted recursively, so the whole
                // subtree changes.
                case 'S':
                    ClipboardPageAPI page = (ClipboardPageAPI) prop.getPageValue();
                    page.convertISODateTimeToPegaInternalFormat();
                    break;
                case 'L' :
                case 'G' :
                    Iterator itr = prop.iterator();
                    while( itr.hasNext() ) {
                        ClipboardPageAPI cPage = (ClipboardPageAPI) ((ClipboardProperty)itr.next()).getPageValue();
                        cPage.convertISODateTimeToPegaInternalFormat();
                    }
            }
        }       
    }
    

}
