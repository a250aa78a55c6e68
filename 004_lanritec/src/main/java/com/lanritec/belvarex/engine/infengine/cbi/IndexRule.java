/*
 * Holds a declarative index rule. applyFullImplDefinition reads a definition page into a list of
 * source-to-index property mappings, the class to write, a blank-handling flag and optional
 * when-rule keys. The getters each call validateUse and then read those fields under the object's
 * monitor. extractWatchReferencesForDeclarativeRule turns each mapping's source property into
 * BoundReference entries tagged "When", binding simple references directly and resolving the rest
 * part by part through a ReferenceEmitter.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.engine.infengine.IndexDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IndexRule extends DeclarativeRule
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: IndexRule.java,v 1.4 2007/05/01 23:55:15 jdoe Exp $");
    /**
     * Assigned once in the static block at the end of the class.
     */
    private static final LogHelper oLog;
    private String mIndexClass;
    private boolean mIndexEvenIfBlank;
    /**
     * Rebuilt by each applyFullImplDefinition call as a synchronized list of IndexPropertyMapEntry
     * source/target pairs; it stays empty when the definition has no maps.
     */
    private List mPropertyMappings;
    private IndexDefinition mLegacyForm;
    /**
     * Stays null unless a non-blank pyIndexWhen was read; then it holds the class, pyClassName and
     * pyPurpose keys.
     */
    private StringMap mWhenKeys;
    /**
     * Cached Class object, loaded by name the first time the logger is built.
     */
    static Class indexRuleClass;

    public IndexRule(PRThreadImpl aThread, StringMap aDefinition)
        throws DatabaseException
    {
        super(aThread, aDefinition);
    }

    public final String getObjClass()
    {
        return "Rule-Declare-Index";
    }

    protected void applyFullImplDefinition(ClipboardPage aDefinition)
    {
        // A fresh list replaces any earlier one, so applying a definition again does not add to
        // old entries.
        mPropertyMappings = Collections.synchronizedList(new ArrayList());
        ClipboardProperty propIndexMappings = aDefinition.getIfPresent(".pyPropertyMaps");
        if (propIndexMappings == null || propIndexMappings.size() == 0)
        {
            oLog.warn(new StringBuffer().append("Malformed Rule-Declare-Index definition (no values for pyPropertyMaps): ").append(getInsKey()).toString());
        }
        else
        {
            for (int i = 0; i < propIndexMappings.size(); i++)
            {
                // Clipboard page lists are 1-based, so a list of size 2 is read as pages 1 and 2.
                ClipboardPage cpIndexPropMap = propIndexMappings.getPageValue(i + 1);
                mPropertyMappings.add(new IndexPropertyMapEntry(cpIndexPropMap.getString("pySourcePageProperty"), cpIndexPropMap.getString("pyIndexClassProperty")));
            }

        }
        // The scalar fields are written under the same monitor the getters use, so a reader sees
        // them only before or after this block runs.
        synchronized (this)
        {
            String sWhen = aDefinition.getString("pyIndexWhen");
            // With a blank pyIndexWhen, mWhenKeys is not assigned here.
            if (sWhen.length() > 0)
            {
                mWhenKeys = new HashStringMap();
                mWhenKeys.putString("pxObjClass", aDefinition.getClassName());
                mWhenKeys.putString("pyClassName", aDefinition.getString("pyClassName"));
                mWhenKeys.putString("pyPurpose", aDefinition.getString("pyPurpose"));
            }
            mIndexClass = aDefinition.getString("pyClassToWrite");
            mIndexEvenIfBlank = aDefinition.getProperty("pyCanIndexWithSomePropBlank").toBoolean(true);
        }
   }

    protected boolean isStubDefinition(ClipboardPage aDefinition)
    {
        // Only a missing pyPropertyMaps counts as a stub; a present but empty list is treated as a
        // full definition and only logged as malformed.
        return aDefinition.getIfPresent(".pyPropertyMaps") == null;
    }

    public int getScope()
    {
        return 2;
    }

    protected ArrayList extractWatchReferencesForDeclarativeRule(PRThreadImpl aThread, ClipboardPage aInstance)
        throws DatabaseException
    {
        ArrayList alResults = new ArrayList();
        ClipboardProperty propIndexMappings = aInstance.getIfPresent(".pyPropertyMaps");
        if (propIndexMappings == null || propIndexMappings.size() == 0)
        {
            oLog.warn(new StringBuffer().append("Malformed Rule-Declare-Index definition (no values for pyPropertyMaps): ").append(getInsKey()).toString());
        }
        else
        {
            // Built on the first reference that needs resolving, then reused for later mappings.
            RulesetContext rcEnv = null;
            String sPageContext = getPageContext();
            String sPageContextClass = getPageContextClass();
            // With no page context class, the rule's own pyClassName serves as the context class.
            if (sPageContextClass.equals(""))
                sPageContextClass = aInstance.getString("pyClassName");
            List lstPageNames = ReferenceEmitter.extractPageNames(aInstance);
            for (int i = 0; i < propIndexMappings.size(); i++)
            {
                ClipboardPage cpIndexPropMap = propIndexMappings.getPageValue(i + 1);
                String sWatchedReference = cpIndexPropMap.getString(".pySourcePageProperty");
                // Quoted literals are constants, not property references to watch
                if (sWatchedReference.startsWith("\"") && sWatchedReference.endsWith("\""))
                    continue;
                int nLastSep = sWatchedReference.lastIndexOf('.');
                // A reference without any period is rewritten, for example "Total" into ".Total",
                // with nLastSep set to 0 so it is handled as a top-level property.
                if (nLastSep == -1)
                {
                    oLog.warn(new StringBuffer().append("Watch property reference \"").append(sWatchedReference).append("\" does not start with a leading period. Rewriting reference!").toString());
                    sWatchedReference = new StringBuffer().append('.').append(sWatchedReference).toString();
                    nLastSep = 0;
                }
                // A top-level reference such as ".Total" with no page context binds directly to
                // the applies-to class; a nested one such as ".Order.Total", or any reference
                // under a page context, goes to the ReferenceEmitter, which yields one
                // BoundReference per part.
                if (nLastSep == 0 && sPageContext.equals(""))
                {
                    alResults.add(new BoundReference(this, getAppliesTo(), sWatchedReference, "When"));
                } else
                {
                    if (rcEnv == null)
                        rcEnv = new RulesetContextImpl(aInstance, (DatabaseImpl)aThread.getDatabase());
                    try
                    {
                        ReferenceEmitter reCollect = new ReferenceEmitter(rcEnv, aInstance.getString("pyClassName"), getPageContext(), sPageContextClass, sWatchedReference, lstPageNames);
                        List lstParts = reCollect.getReferenceParts();
                        for (int j = 0; j < lstParts.size(); j++)
                        {
                            ReferencePart rpEntry = (ReferencePart)lstParts.get(j);
                            alResults.add(new BoundReference(this, getAppliesTo(), rpEntry, "When"));
                        }

                    }
                    catch (DatabaseException dbEx)
                    {
                        oLog.error(new StringBuffer().append("Unable to process Declare Index Reference: ").append(sWatchedReference).toString(), dbEx);
                    }
                }
            }

        }
        // The list is empty when the definition has no maps or every source is a quoted literal.
        return alResults;
    }

    public int getLegacyFlavorConst()
    {
        return 3;
    }

    public char getLegacyInvocationMode()
    {
        return 'i';
    }

    public StringMap getActivityKeys(int aIndex)
    {
        // The exception is thrown on every call, whatever the index.
        throw new IllegalStateException("Should never be called");
    }

    public StringMap getWhenRuleKeys()
    {
        // validateUse runs before the field is read; what it checks is decided in the base class.
        validateUse();
        StringMap stringmap;
        synchronized (this)
        {
            stringmap = mWhenKeys;
        }
        return stringmap;
    }

    public String getIndexClass()
    {
        validateUse();
        String s;
        synchronized (this)
        {
            s = mIndexClass;
        }
        return s;
    }

    public boolean getIndexEvenIfBlank()
    {
        validateUse();
        boolean flag;
        synchronized (this)
        {
            flag = mIndexEvenIfBlank;
        }
        return flag;
    }

    public List getIndexPropertyMapEntries()
    {
        validateUse();
        List list;
        synchronized (this)
        {
            // The shared list itself is returned, not a copy; under the
            // Collections.synchronizedList contract, callers that iterate it must synchronize on
            // the list.
            list = mPropertyMappings;
        }
        return list;
    }

    public IndexDefinition getLegacyForm()
    {
        validateUse();
        IndexDefinition indexdefinition;
        synchronized (this)
        {
            // Built on the first call and then reused; doing this under the monitor means
            // concurrent first callers get the same instance.
            if (mLegacyForm == null)
                mLegacyForm = new IndexDefinition(this);
            indexdefinition = mLegacyForm;
        }
        return indexdefinition;
    }

    protected boolean isForwardChaining()
    {
        return true;
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Turning the checked exception into an Error lets the static initializer call this
            // method without a throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static
    {
        // indexRuleClass is null on the first class load, so loadClass runs once and the result is
        // cached for the logger.
        oLog = new LogHelper(indexRuleClass == null ? (indexRuleClass = loadClass("com.lanritec.belvarex.engine.infengine.cbi.IndexRule")) : indexRuleClass);
    }
}
