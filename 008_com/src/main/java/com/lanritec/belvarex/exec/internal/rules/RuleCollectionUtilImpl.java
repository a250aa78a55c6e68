/*
 * Applies a collection rule to a clipboard page: it looks up the Rule-Declare-Collection instance
 * keyed by the page's class and a purpose, then runs it inside a pushed stack frame. Callers share
 * the single instance returned by getInstance, and every field is static final, so apply keeps no
 * state between calls.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.exec.external.rules.RuleCollectionUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Util class for Collections.
 *
 */
public final class RuleCollectionUtilImpl implements RuleCollectionUtil
    {
    private static final String VERSION = ModuleVersion.register("$Id: RuleCollectionUtilImpl.java 62020 2013-07-12 13:01:27Z DevUserC $");

    private static final LogHelper oLog
        = new LogHelper(RuleCollectionUtilImpl.class);

    /** Making constructor private to enforce the singleton check */
    private RuleCollectionUtilImpl()
        {
        }

    /** The one-and-only instance of RuleCollectionUtilImpl. */
    private static final RuleCollectionUtilImpl gInstance = new RuleCollectionUtilImpl();

    /** Factory method for the static utility class. */
    public static final RuleCollectionUtilImpl getInstance()
        {
        return gInstance;
        }

    /** {@inheritDoc} */
    public void apply( ClipboardPage aInstance, String aPurpose, ParameterPage aParams, PegaAPI aPega )
        {
        // The debug check avoids building the message string when debug logging is off.
        if (oLog.isDebugEnabled()) oLog.debug("Applying Collection Rule "+aPurpose+" to instance of class "+ aInstance.getClassName());
        try
            {
            // find the collection rule
            StringMap collectionKeys = new HashStringMap();
            // Together the three keys identify one rule: its object class, the target page's class
            // and the caller's purpose.
            collectionKeys.putString("pxObjClass",        "Rule-Declare-Collection");
            collectionKeys.putString("pyClassName",       aInstance.getClassName());
            collectionKeys.putString("pyPurpose",          aPurpose);

            // open the collection
            ClipboardPage collectionRule = aPega.getDatabase().open(collectionKeys, true);
            // A null result means no rule matched the keys, and the key map is put into the
            // message.
            if (collectionRule == null)
                {
                throw new PRRuntimeException("Could not find collection rule "+collectionKeys);
                }

            // The rule's own pyTrace flag decides whether the processing is traced.
            boolean runTrace = collectionRule.getBoolean("pyTrace");
            // The frame makes aParams the parameter page and aInstance the primary page while the
            // collection runs.
            PRStackFrame frame = aPega.pushStackFrame(aParams, aInstance, false, false, PRStackFrame.Type.DEFAULT, "Apply Collection ", aPurpose);
            try
                {
                RuleCollection.processCollection(collectionRule, aInstance,runTrace,aPega);
                }
            finally
                {
                // Popping in finally keeps the stack balanced even when processing throws.
                aPega.popStackFrame(frame,false);
                }
            }
        catch (DatabaseException ex)
            {
            // Only database failures are wrapped here; the PRRuntimeException for a missing rule
            // passes through unchanged.
            throw new PRRuntimeException(ex);
            }
        }

    }
