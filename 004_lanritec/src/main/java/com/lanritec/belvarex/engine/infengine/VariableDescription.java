/*
 * Holds the static description of one inference-engine variable: the class and property it names,
 * its path as a PropertyReference, rule flavor, scope, evaluation mode and the dictionary-derived
 * mode, key and label. Instances are built from dictionary lookups on a thread, by copying another
 * description, from an atomic change reference plus its declarative rule, or from a designation
 * plus a network class name. The last path also derives the trackable and target flags and a
 * bracketed list of rule keys, which getRulesThatUseString instead fills lazily for scope 2 index
 * variables. Evaluation mode, path, network class name and full path stay mutable, and
 * getPropertyName counts its own calls.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeRule;
import com.lanritec.belvarex.engine.infengine.cbi.SyncVariableDesignationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.Iterator;

public class VariableDescription {

    /**
     * Resolves the class object through loadClass once and caches it in descriptionClass, which is
     * still null here because static fields initialise in textual order and it has no initializer.
     */
    private static final LogHelper oLog = new LogHelper(VariableDescription.descriptionClass == null ? (VariableDescription.descriptionClass = loadClass("com.lanritec.belvarex.engine.infengine.VariableDescription")) : VariableDescription.descriptionClass);

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: VariableDescription.java,v 1.43 2007/02/26 13:36:08 devuser Exp $");

    /**
     * Single-character evaluation mode codes; chainingEvaluationModeToString names each of them
     * except EVALUATE_DOES_NOT_APPLY, which it reports as "Unknown".
     */
    public static final char EVALUATE_DOES_NOT_APPLY = 'x';
    public static final char EVALUATE_WHEN_INPUTS_CHANGE = 'i';
    public static final char EVALUATE_WHEN_MISSING_OR_EMPTY = 'e';
    public static final char EVALUATE_WHEN_MISSING = 'm';
    public static final char EVALUATE_ALWAYS = 'a';
    public static final char EVALUATE_RULE_COLLECTION = 'c';

    public static final char DEFAULT_EVALUATE_MODE = EVALUATE_WHEN_INPUTS_CHANGE;

    private PropertyReference mPropertyPathRef;
    private final String mClassName;
    private final String mPropertyName;
    private final int mFlavor;
    private final int mScope;
    /**
     * Mutable through setEvaluationMode, unlike the identity fields above.
     */
    private char mEvaluationMode;
    private char mPropertyMode;
    private String mPropertyKey;
    private String mPropertyLabel;
    /**
     * mFullPropertyPath is the full property reference down to the final
     * property name.
     */
    private String mFullPropertyPath = "";
    private String mNetworkClassName;
    /**
     * Set only by the network-class constructor; false after every other constructor.
     */
    private boolean mShouldBeTrackable;

    /**
     * Whether this variable is a target, i.e. computed by some rule.
     */
    protected boolean mIsTarget = false;

    /**
     * Bracketed, comma-separated list of the keys of the rules related to
     * this variable.
     */
    protected String mRulesThatUseString = "";

    /**
     * count the number of times this var was accessed.
     */
    protected long mAccessCount = 0;

    private String mUnmodifiedPath;

    public String getScopeName() {
        // Scope codes 2 and 4 both report "commit"; any code other than 1, 2 or 4 reports
        // "unknown".
        switch (mScope) {
            case 1:
                return "step";
            case 2:
            case 4:
                return "commit";
            default:
                return "unknown";
        }
    }

    public long getAccessCount() {
        return mAccessCount;
    }

    /**
     * @param aClassName this is the name of the class that this is supposed to
     *                   be valid on.
     * @param aPropertyName this is the leaf name of the property
     * @param aPropertyPath this is the path yielding the property
     * @param aFlavor this is the flavor of the rule
     * @param aScope this is the scope of the rule
     * @param aEvaluationMode this is the evaluation mode, which may be changed later.
     */
    public VariableDescription(PRThread aThread, String aClassName, String aPropertyName, String aPropertyPath, int aFlavor, int aScope, char aEvaluationMode,
                               String aUnmodifiedPath) {

        mClassName = aClassName;
        mFlavor = aFlavor;
        mScope = aScope;
        mPropertyName = aPropertyName;

        mPropertyPathRef = PropertyReferencePool.get(aPropertyPath, true);

        mEvaluationMode = aEvaluationMode;
        mUnmodifiedPath = aUnmodifiedPath;
        ClassInfo ci = aThread.getDictionary().getClassInfo(aClassName);
        if (ci != null) {
                // fetch imm property info which may be for a superclass:
                ImmutablePropertyInfo pi = ((ClassInfoImpl)ci).getImmutablePropertyInfo(aPropertyName, true);
            if (pi == null) {
                // loop through all parent classes looking for imm property info
                        ClassDefinition classDef =
                                aThread.getDatabase().getClassDef(aClassName);
                        if (classDef != null) {
                            // Ancestors come from the database class definition; the first
                            // ancestor whose ClassInfo has immutable info for the property ends
                            // the search.
                            Iterator ancestorIter = classDef.getAncestorIter();
                            while (ancestorIter.hasNext()) {
                                ClassDefinition ancestor =
                                        (ClassDefinition) ancestorIter.next();
                                String parentClassName = ancestor.getName();
                                ci = aThread.getDictionary().getClassInfo(parentClassName);
                                if (ci != null) {
                                    pi = ((ClassInfoImpl) ci).getImmutablePropertyInfo(aPropertyName, true);
                                    if (pi != null) {
                                        // found a match, so use the parent class.
                                        break;
                                    }
                                }
                            }
                        }
            }
            if (pi != null) {
                mPropertyMode = pi.getMode();
                // Key and label are looked up with the original class name, even when the property
                // info came from an ancestor.
                mPropertyKey = DictionaryImpl.getDictionary().getInstanceKey(aClassName, aPropertyName);
                mPropertyLabel = DictionaryImpl.getDictionary().getLabel(aClassName, aPropertyName);
            } else {
                    mPropertyMode = '?';
            }
        }
    }

    /**
     * Copies identity and dictionary data but not the trackable flag, rule-key string or access
     * count, and resets the network class name to the empty string.
     */
    public VariableDescription(VariableDescription aSource) {
        mClassName = aSource.mClassName;
        mFlavor = aSource.mFlavor;
        mScope = aSource.mScope;
        mPropertyName = aSource.mPropertyName;
        mPropertyPathRef = aSource.mPropertyPathRef;
        mEvaluationMode = aSource.mEvaluationMode;
        mPropertyMode = aSource.mPropertyMode;
        mPropertyKey = aSource.mPropertyKey;
        mPropertyLabel = aSource.mPropertyLabel;
        mNetworkClassName = "";
        mIsTarget = aSource.mIsTarget;
        mFullPropertyPath = aSource.mFullPropertyPath;
        mUnmodifiedPath = aSource.mUnmodifiedPath;
    }

    public VariableDescription(IVariableDesignation aSource) {
        // Throws ClassCastException for any designation that is not a VariableDescription.
        this((VariableDescription)aSource);
    }

    /**
     * Creates a VariableDescription off of AtomicChangeReference data.
     *
     * @param aChangeRef the atomic change reference
     * @param aChangeMatch the actual declarative rule that held that change reference
     * @param aPropRef the full reference
     */
    public VariableDescription(AtomicChangeReference aChangeRef, DeclarativeRule aChangeMatch,
                               PropertyReference aPropRef) {

        mClassName = aChangeRef.getChangeClass();
        mFlavor = aChangeMatch.getLegacyFlavorConst();
        mScope = aChangeMatch.getScope();
        mPropertyName = aChangeRef.getChangeProperty();

        mPropertyPathRef = aPropRef;

        // mEvaluationMode comes from the associated change match data
        mEvaluationMode = aChangeMatch.getLegacyInvocationMode();

        // placeholder defaults for data not available from the change reference
        mPropertyMode = '?';
        mPropertyKey = "FROM ACR -- UNIMPLEMENTED";
        mPropertyLabel = "FROM ACR -- UNIMPLEMENTED";

        mNetworkClassName = "FROM ACR -- UNIMPLEMENTED";
        // The change counts as a target only when its change type is exactly "Will"; both path
        // fields take the reference's string form.
        mIsTarget = aChangeRef.getChangeType().equals("Will");

        mFullPropertyPath = aPropRef.toString();
        mUnmodifiedPath = aPropRef.toString();
    }

    public VariableDescription(IVariableDesignation aSourceGeneric, String aNetworkClassName) {
        // Same cast as the single-argument designation constructor; here the target flag is
        // derived from the designation instead of being copied.
        VariableDescription aSource = (VariableDescription)aSourceGeneric;

        mClassName = aSource.mClassName;
        mFlavor = aSource.mFlavor;
        mScope = aSource.mScope;
        mPropertyName = aSource.mPropertyName;

        mPropertyPathRef = aSource.mPropertyPathRef;

        mEvaluationMode = aSource.mEvaluationMode;
        mPropertyMode = aSource.mPropertyMode;
        mPropertyKey = aSource.mPropertyKey;
        mPropertyLabel = aSource.mPropertyLabel;

        mNetworkClassName = aNetworkClassName;

        mFullPropertyPath = aSource.mFullPropertyPath;
        mUnmodifiedPath = aSource.mUnmodifiedPath;

        if (aSource instanceof VariableDesignationImpl) {
            VariableDesignationImpl varDesig = (VariableDesignationImpl)aSource;

            // Trackable when the variable is an auto target or at least one rule uses it; a target
            // when it is an auto target or at least one rule computes it.
            mShouldBeTrackable = varDesig.isAutoTarget() || varDesig.getRulesThatUse().size() > 0;

            mIsTarget = varDesig.isAutoTarget() || varDesig.getRulesThatCompute().size() > 0;

            // trackable variables list the rules that use them, others the rules that compute them
            ListOfObject listToUse = null;

            if (mShouldBeTrackable) {
                listToUse = varDesig.getRulesThatUse();
            } else {
                listToUse = varDesig.getRulesThatCompute();
            }

            StringBuffer
                    inputRulesStringBuffer = StringBufferFactory.acquire(256 * listToUse.elementSize);

            try {
                inputRulesStringBuffer.append("[");

                // Scans elementSize slots of the raw valueTable and skips null slots; the comma
                // test uses the slot index, so keys A and B in slots 0 and 1 give "[A,B]".
                for (int i = 0; i < listToUse.elementSize; i++) {
                    RuleDesignation rd = (RuleDesignation)listToUse.valueTable[i];
                    if (rd == null) {
                        continue;
                    }

                    inputRulesStringBuffer.append(rd.getRuleKey());

                    if (i + 1 < listToUse.elementSize) {
                        inputRulesStringBuffer.append(",");
                    }
                }

                inputRulesStringBuffer.append("]");
            } finally {
                // Runs in finally, so mRulesThatUseString receives the buffer contents through
                // StringBufferFactory even if a rule key lookup throws.
                mRulesThatUseString = StringBufferFactory.exchangeForString(inputRulesStringBuffer);
            }
        } else if (aSource instanceof SyncVariableDesignationImpl) {
            oLog.fatal("ATTEMPTING TO PASS 5.3 OBJECT DOWN 5.2 CODE PATH");
        }
    }

    public String getRulesThatUseString() {
        // Built only for scope 2 and only while empty, then cached; even an empty purpose map
        // yields "[]", so a completed build is not repeated. A scope 2 instance must be an
        // IndexVariableDescription or the cast below throws.
        if (mScope == 2 && mRulesThatUseString.length() == 0) {
            StringBuffer sb = StringBufferFactory.acquire(256);
            sb.append("[");

            IndexVariableDescription ivd = (IndexVariableDescription)this;

            // The array comes from ObjectArrayFactory and is released in finally; its length, not
            // the map size, bounds the loop, and null slots are skipped.
            Object[] defs = ObjectArrayFactory.acquire(ivd.purposeMapSize());
            try {
                ivd.purposeMapToValueArray(defs);

                for (int i = 0; i < defs.length; i++) {
                    IndexDefinition id = (IndexDefinition)defs[i];
                    if (id == null) {
                        continue;
                    }

                    String key = id.getRuleKey();
                    sb.append(key);

                    if (i + 1 < defs.length) {
                        sb.append(",");
                    }
                }
            } finally {
                ObjectArrayFactory.release(defs);
            }

            sb.append("]");
            mRulesThatUseString = StringBufferFactory.exchangeForString(sb);
        }

        return mRulesThatUseString;
    }

    public boolean shouldBeTrackable() {
        return mShouldBeTrackable;
    }

    public String getPropertyPath() {
        return mPropertyPathRef.toString();
    }

    public PropertyReference getPropertyPathReference() {
        return mPropertyPathRef;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getPropertyName() {
        // Every call, including the one from toString, increments mAccessCount, which
        // getAccessCount reports.
        mAccessCount++;
        return mPropertyName;
    }

    public int getFlavor() {
        return mFlavor;
    }

    public int getScope() {
        return mScope;
    }

    public char getEvaluationMode() {
        return mEvaluationMode;
    }

    public boolean isTarget() {
        return mIsTarget;
    }

    public void setEvaluationMode(char aEvaluationMode) {
        mEvaluationMode = aEvaluationMode;
    }

    public static String chainingEvaluationModeToString(char aEvaluationMode) {
        switch (aEvaluationMode) {
            case EVALUATE_WHEN_INPUTS_CHANGE:
                return "When Inputs Change";
            case EVALUATE_WHEN_MISSING_OR_EMPTY:
                return "When Missing or Empty";
            case EVALUATE_WHEN_MISSING:
                return "When Missing";
            case EVALUATE_ALWAYS:
                return "Always";
            case EVALUATE_RULE_COLLECTION:
                return "When Invoked By Rule Collection";
        }
        return "Unknown";
    }

    public void setPropertyPath(String aPropertyPath) {
        // Replaces only the reference; mFullPropertyPath and mUnmodifiedPath keep their earlier
        // values.
        mPropertyPathRef = PropertyReferencePool.get(aPropertyPath, true);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("name: \"").append(getPropertyName()).append("\"");
        buf.append(", ref: \"").append(getPropertyPath()).append("\"");
        buf.append(", flavor: \"").append(InferenceEngine.getFlavorName(getFlavor())).append("\"");
        buf.append(", evaluate: \"").append(chainingEvaluationModeToString(getEvaluationMode())).append("\"");
        buf.append(", istarget: \"").append(isTarget()).append("\"");
        return buf.toString();
    }

    public char getPropertyMode() {
        return mPropertyMode;
    }

    public String getPropertyKey() {
        return mPropertyKey;
    }

    String getPropertyLabel() {
        return mPropertyLabel;
    }

    String getNetworkClassName() {
        return mNetworkClassName;
    }

    void setNetworkClassName(String aClassName) {
        mNetworkClassName = aClassName;
    }

    void setFullPropertyPath(String aPath) {
        // Null is ignored, so the field keeps its previous value, which starts as the empty
        // string.
        if (aPath != null) {
            mFullPropertyPath = aPath;
        }
    }

    String getFullPropertyPath() {
        return mFullPropertyPath;
    }

    protected String getUnmodifiedPath() {
        return mUnmodifiedPath;
    }

    /**
     * Cache for the class object used by the logger's static initializer.
     */
    static Class descriptionClass;

    /**
     * Loads a class by its full name, for use in static initializers.
     *
     * @param className the full class name
     * @return the Class object. Never null, but may throw.
     */
    static Class loadClass(String className) {
        // Converts the checked ClassNotFoundException into NoClassDefFoundError so callers in
        // static initializers need no try block.
        try {
            return Class.forName(className);
        }  catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
