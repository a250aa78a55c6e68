package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;

/**
 * Represents the interface methods and data contained within the rule type
 * Rule-Declare-Constraints.
 *
 */
public class ConstraintRule extends DeclarativeRule {

    /** Copyright message. */
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

    /** The version information for the class. */
    public static final String VERSION = ModuleVersion.register(
        "$Id: ConstraintRule.java,v 1.4 2007/05/01 23:55:15 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(ConstraintRule.class);

    private StringMap[] mActivityKeys;

    /**
     * Constructor.
     * @param aThread the executing thread
     * @param aDefinition the definition keyStringMap for the constraints rule.
     * @throws DatabaseException - if unable to retrieve from database
     */
    public ConstraintRule(PRThreadImpl aThread, StringMap aDefinition) throws DatabaseException {
        super(aThread, aDefinition);
    }

    /**
     * Get the functional type of the underlying rule.
     * @return type of rule that inherits from this class
     */
    public final String getObjClass() {
        return ("Rule-Declare-Constraints");
    }

    /**
     * Returns a boolean indicating if the basic definition being passed in is a stub.
     * A stub is defined by its lack of a constraint list.
     * @param aDefinition a definition to check for being a stub or not.
     * @return a boolean indicating if the passed in definition is a stub
     */
    protected boolean isStubDefinition(ClipboardPage aDefinition) {
        // A definition is a stub only when .pyConstraintList is absent; a present but empty list
        // is not a stub.
        return (aDefinition.getIfPresent(".pyConstraintList") == null);
    }

    /**
     * Identifies the scope of definitions that can be included in the rule
     * through the caching API.
     * @return the scope associated with the underlying rule type.
     */
    public int getScope() {
        return 1;
    }

    /**
     * Loads the activity keys for each non-empty constraint of the definition.
     * @param aDefinition the clipboard page containing the definitional information from the Page-New of the instance
     */
    protected void applyFullImplDefinition(ClipboardPage aDefinition) {
        ClipboardProperty propConstraintsDefs = aDefinition.getIfPresent(".pyConstraintList");
        // An empty constraint list leaves mActivityKeys as an empty array, so getEntryCount
        // returns zero after this warning.
        if (propConstraintsDefs == null || propConstraintsDefs.size() == 0) {
            oLog.warn("Malformed Rule-Declare-Contraints definition (no values for pyConstraintList): " + getInsKey());
            synchronized (this) {
                mActivityKeys = new StringMap[0];
            }
            return;
        }

        // The array is replaced under the same lock that getActivityKeys and getEntryCount take,
        // so readers see either the old array or the new one complete.
        synchronized (this) {
            mActivityKeys = new StringMap[propConstraintsDefs.size()];

            for (int i = 0; i < propConstraintsDefs.size(); i++) {
                // Clipboard page lists are 1-based, hence i + 1 while the array slot stays i.
                ClipboardPage cpDefinition = propConstraintsDefs.getPageValue(i + 1);

                if (cpDefinition.getString(".pyExpression").length() == 0) {
                    if (oLog.isDebugEnabled()) oLog.debug("Constraint #" + (i + 1) + " is empty in rule definition " + getInsKey());
                    // Empty constraints leave a null slot in mActivityKeys, so getActivityKeys can
                    // return null for that index.
                    continue;
                }
                HashStringMap hsmKeys = new HashStringMap();
                // Every non-empty constraint gets the same keys, taken from the rule definition
                // page and not from the constraint.
                hsmKeys.putString("pxObjClass", aDefinition.getClassName());
                hsmKeys.putString("pyClassName", aDefinition.getString("pyClassName"));
                hsmKeys.putString("pyPurpose", aDefinition.getString("pyPurpose"));
                mActivityKeys[i] = hsmKeys;
            }
        }
    }

    /**
     * Retrieve a set of references from the clipboard page instance that represent 
     * the 'When' clauses contained within a rule instance.
     * @param aThread the executing thread
     * @param aInstance the clipboard page containing the definitional information from the Page-New of the instance
     * @return a list of the references used to 'watch' on changes
     */
    protected ArrayList extractWatchReferencesForDeclarativeRule(PRThreadImpl aThread, ClipboardPage aInstance) {
        ArrayList alResults = new ArrayList();
        ClipboardProperty propConstraintsDefs = aInstance.getIfPresent(".pyConstraintList");
        if (propConstraintsDefs == null || propConstraintsDefs.size() == 0) {
            oLog.warn("Malformed Rule-Declare-Contraints definition (no values for pyConstraintList): " + getInsKey());
            return alResults;
        }

        for (int i = 0; i < propConstraintsDefs.size(); i++) {
            ClipboardPage cpDefinition = propConstraintsDefs.getPageValue(i + 1);

            // This skips the same empty-expression constraints as applyFullImplDefinition, so no
            // watch is created for them.
            if (cpDefinition.getString(".pyExpression").length() == 0) {
                if (oLog.isDebugEnabled())
                    oLog.debug("Constraint #" + (i + 1) + " is empty in rule definition " + getInsKey());
                continue;
            }

            ClipboardProperty propCollection = cpDefinition.getProperty(".pyWhenChange");
            // Each page in .pyWhenChange becomes a "When" BoundReference rooted at the rule's
            // applies-to class; a missing property would fail here.
            for (int j = 0; j < propCollection.size(); j++) {
                // These references never match BoundReference.isTargetMatch(String) because that
                // method accepts only the "Will" change type.
                alResults.add(new BoundReference(this, getAppliesTo(), propCollection.getPageValue(j + 1), "When"));
            }
        }

        return alResults;
    }

    /**
     * Specifies the integer version of the 'Flavor' xref previously recorded for the specified rule type.
     * @return an integer indicating the legacy value to indicate the type of declarative rule
     */
    public int getLegacyFlavorConst() {
        return 2;
    }

    /**
     * Specifies the method to translate from a Clipboard property reference to a committable property reference 
     * for the class cache.
     * @return character representing the type of inversion to perform.
     */
    public char getLegacyInvocationMode() {
        return 'i';
    }

    /**
     * Method to lookup the set of exposed single values for the index.
     * @param aIndex the index of loaded rule information to retrieve
     * @return a string map containing the set of definitional values to retrieve via expose - indicating a firing.
     */
    public StringMap getActivityKeys(int aIndex) {
        synchronized (this) {
            return (mActivityKeys[aIndex]);
        }
    }

    /**
     * Method to lookup the number of entries loaded within the index.
     * @return the count of the number of rule entries bound within the current cached instance.
     */
    public int getEntryCount() {
        synchronized (this) {
            // The count includes the null slots left for empty constraints.
            return mActivityKeys.length;
        }
    }

    public StringMap getWhenRuleKeys() {
        return null;
    }
    
    protected boolean isForwardChaining() {
        // Being forward chaining, these references pass getMatchingForwardChaininingRules and
        // always fail isAutoChainMatch.
        return true;
    }
}
