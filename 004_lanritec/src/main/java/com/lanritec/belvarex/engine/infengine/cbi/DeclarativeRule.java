/*
 * Abstract base for declarative rules that keeps the rule's page context, page context class and
 * purpose, read from the definition page, and lets subclasses supply the rest. applyFullDefinition
 * stores these three values under the object's lock and then hands the page to the subclass hook.
 * The getters read the same fields under the same lock. The watch-reference builder adds
 * references derived from the page context to the subclass's own list. isApplicableInThisContext
 * uses the page context, the applies-to class and the runtime class cache to decide whether the
 * rule applies to an evaluation context.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;

public abstract class DeclarativeRule extends BaseRule
{
    protected DeclarativeRule(PRThreadImpl aThread, StringMap aDefinition) throws DatabaseException
    {
        super(aThread, aDefinition);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void applyFullDefinition(ClipboardPage aDefinition)
    {
        // The fields are written under the same lock the getters take, so a reader sees all three
        // values from one definition together.
        synchronized (this)
        {
            mPageContext = aDefinition.getString("pyPageContext");
            mPageContextClass = aDefinition.getString("pyPageContextClass");
            mPurpose = aDefinition.getString("pyPurpose");                
        }
        // The subclass hook runs after the lock is released and only once the page-context fields
        // are set, so it can already call getPageContext.
        applyFullImplDefinition(aDefinition);
    }
    
    abstract public int getScope();
    
    abstract protected void applyFullImplDefinition(ClipboardPage aDefinition);
    
    abstract public int getLegacyFlavorConst();
    
    abstract public char getLegacyInvocationMode();

    abstract public StringMap getActivityKeys(int aFlavor);
    
    abstract public StringMap getWhenRuleKeys();
    
    final public String getPageContext()
    {
        synchronized (this)
        {
            return mPageContext;
        }
    }

    final public String getPageContextClass()
    {
        synchronized (this)
        {
            return mPageContextClass;
        }
    }
    
    public String getPurpose()
    {
        // Unlike the two page-context getters, this runs validateUse before it reads the field.
        validateUse();
        synchronized (this)
        {
            return mPurpose;
        }
    }    
    
    @SuppressWarnings("unchecked")
    abstract protected ArrayList extractWatchReferencesForDeclarativeRule(PRThreadImpl aThread, ClipboardPage aDefinition) throws DatabaseException;

    
    /**
     * Builds the subclass's watch list first, then appends one reference for each part of the page
     * context path. The list the subclass returns is the one that is extended.
     */
    @SuppressWarnings("unchecked")
    protected final ArrayList extractWatchReferencesForRuleType(PRThreadImpl aThread, ClipboardPage aDefinition) throws DatabaseException
    {
        ArrayList alWatchRefs = extractWatchReferencesForDeclarativeRule(aThread, aDefinition);
        
        String sPageContext = getPageContext();
        // An empty page context adds no references, and the subclass list is returned as it is.
        if (!sPageContext.equals(""))
        {
            ReferenceEmitter rePageContext = new ReferenceEmitter(((ClipboardPageAPI)aDefinition).getRulesetContext(), getAppliesTo(), "", getAppliesTo(), sPageContext, null);
            List lstRefParts = rePageContext.getReferenceParts();
            for (int i = 0 ; i < lstRefParts.size(); i++)
            {
                // Each part of the page context becomes a reference bound to this rule against the
                // applies-to class, tagged "When".
                alWatchRefs.add(new BoundReference(this, getAppliesTo(), (ReferencePart)lstRefParts.get(i), "When"));
            }            
        }
        
        return alWatchRefs;
    }
    
    /**
     * Returns true only when four checks pass in order: the page context matches the end of the
     * context reference, the context is top level or exactly the page context, the top-level page
     * class is or descends from the applies-to class, and the runtime class for that page
     * considers this rule's key.
     */
    protected boolean isApplicableInThisContext(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aEvaluationContextReference)
    {
        // If a page context is defined, it must match the end of the evaluation context reference.
        String sPageContext = getPageContext();
        PropertyReference prPageContext = null;
        if (!sPageContext.equals(""))
        {
            // Does the page context match the end of the evaluation context reference?
            prPageContext = PropertyReferencePool.get(sPageContext, true);
            if (!aEvaluationContextReference.endsWith(prPageContext, false))
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug(new StringBuffer().append("Not including ").append(getInsKey())
                            .append(", as the eval context reference (").append(aEvaluationContextReference)
                            .append(") does not match the rule's page context (").append(prPageContext).append(")")
                            .toString());
                }
                return false;
            }
        }
        
        // Without a page context, the evaluation reference may have at most one element. With one,
        // a suffix match is not enough, and the whole reference must equal the page context;
        // otherwise the method falls through to false.
        if (   (prPageContext == null && aEvaluationContextReference.size() <= 1)
            || (prPageContext != null && prPageContext.equals(aEvaluationContextReference)))
        {
            // Do the top level page class and the applies-to class match up?
            String sTopLevelPageClass = aTopLevelPage.getClassName();
            ClassInfo ciAppliesTo = aThread.getDictionary().getClassInfo(getAppliesTo());
            if (   sTopLevelPageClass.equals(getAppliesTo())
                || ciAppliesTo.isAncestorOf(aTopLevelPage))
            {
                // Retrieve the runtime class, determine whether it considers this rule.
                RuntimeDeclarativeClass rdcClassCheck = DeclarativeCacheManager.getRuntimeClass(aThread, sTopLevelPageClass);
                // A null runtime class, meaning none was found for the top-level page class, makes
                // the rule not applicable.
                if (rdcClassCheck != null && rdcClassCheck.considersInsKey(getInsKey()))
                {
                    return true;
                }
            }
        }

        return false;
    }
    
    abstract protected boolean isForwardChaining();
    
    /**
     * Backward chaining is defined as the negation of forward chaining, so a rule is always
     * exactly one of the two.
     */
    protected boolean isBackwardChaining()
    {
        return !isForwardChaining();
    }

    private String mPageContext;
    private String mPageContextClass;

    private String mPurpose;

    /* ==========================[ Logging ]========================== */
	
    private static final LogHelper oLog = new LogHelper(DeclarativeRule.class);
	
    /* =======================[ Versioning ]======================== */
	   
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register ("$Id: DeclarativeRule.java,v 1.7 2007/05/02 21:04:08 devuser1 Exp $");
}
