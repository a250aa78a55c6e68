/*
 * Describes one variable of the declarative engine. It holds a class name, a property name, a
 * pooled path reference, a flavor, a scope and an evaluation mode, plus derived data: property
 * mode, key, label, network class, target and tracking flags. Each constructor fills these fields
 * from a different source: a serialized change, a dictionary lookup that walks class ancestors,
 * another description, or an atomic change matched by a rule. After construction the object is
 * mostly read through getters. getPropertyName and toString both advance an access counter.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableDescription;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AtomicChangeReferenceImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.EagerDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.SyncVariableDesignationImpl;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;

/**
 * Implementation of {@link com.lanritec.belvarex.exec.external.declare.infengine.VariableDescription VariableDescription}.
 */
public class VariableDescriptionImpl extends EagerDeclarativeCacheManagerMember
        implements VariableDescription {

    /**
     * Logger; used only to report a SyncVariableDesignationImpl reaching the network-class
     * constructor.
     */
    private static final LogHelper oLog = new LogHelper(VariableDescriptionImpl.class);

    /**
     * Registered with ModuleVersion once, when the class loads.
     */
    static final private String VERSION = ModuleVersion.register("$Id: VariableDescriptionImpl.java 153685 2015-09-15 08:56:15Z devuser $");        //NON-NLS-1$

    /**
     * Whether the list of rules that use this variable is rendered into mRulesThatUseString.
     */
    static private final boolean gEvalRulesThatUseString = PREngineProvider.getExec().getSettings().getAsBoolean("/declarative/RulesThatUseDiag", false);


    /**
     * Marked transient, so default Java serialization skips it. Constructors obtain it from
     * PropertyReferencePool; the change-match constructor takes it from its caller.
     */
    private transient PropertyReference.I mPropertyPathRef;
    private final String mClassName;
    private final String mPropertyName;
    private final int mFlavor;
    private final int mScope;
    /**
     * One of the codes decoded by chainingEvaluationModeToString. Unlike the final fields above,
     * setEvaluationMode can change it after construction.
     */
    private char mEvaluationMode;

    //Derived from the state above.
    private char   mPropertyMode;
    /**
     * Set to '?' when the dictionary has no property info. Stays the char default when the class
     * itself has no class info.
     */
    private String mPropertyKey;
    private String mPropertyLabel;
    /**
     * Starts as "" and is overwritten by each constructor; setFullPropertyPath ignores null.
     */
    private String mFullPropertyPath = "";
    private String mNetworkClassName;
    /**
     * Only the network-class constructor assigns this; every other constructor leaves it false.
     */
    private boolean mShouldBeTrackable;

    /**
     * Whether this variable is a target.
     */
    protected boolean mIsTarget = false;

    /**
     * Holds either the serialized value or a bracketed, comma-separated list of rule keys. The
     * list is built only when the RulesThatUseDiag setting was true at class load; otherwise it
     * stays "".
     */
    protected String  mRulesThatUseString = "";

    /*
     * Incremented on each call to getPropertyName().
     */
    protected long mAccessCount = 0;

    /**
     * Counts getPropertyName calls, including the one inside toString. The serialized-change
     * constructor restores the count; all other constructors start it at 0.
     */
    public long getAccessCount()
    {
        return mAccessCount;
    }

    private String mUnmodifiedPath;


    /**
     * Restores a description from a SerializableVariableChange. Most fields, including access
     * count and rules string, are copied directly; only the path reference is rebuilt.
     */
    public VariableDescriptionImpl(IPRThread aThread, SerializableVariableChange aSerializableVariableChange, DeclarativeCacheManagerImpl aManager) {
        super(aManager);
        
        mPropertyKey = aSerializableVariableChange.getPropertyKey();
        mClassName = aSerializableVariableChange.getClassName();
        mFlavor = aSerializableVariableChange.getFlavor();
        mScope = aSerializableVariableChange.getScope();
        mPropertyName = aSerializableVariableChange.getPropertyName();
        mPropertyMode = aSerializableVariableChange.getPropertyMode();
        mEvaluationMode = aSerializableVariableChange.getEvaluationMode();
        // Both path fields come from the same serialized full path, so they start out equal.
        mUnmodifiedPath = aSerializableVariableChange.getFullPropertyPath();
        mFullPropertyPath = aSerializableVariableChange.getFullPropertyPath();

        mIsTarget = aSerializableVariableChange.isTarget();
        mRulesThatUseString = aSerializableVariableChange.getRulesThatUseString();

        mAccessCount = aSerializableVariableChange.getAccessCount();
        
        // Resolves the restored full path to a pooled reference, so getPropertyPath returns its
        // string form.
        mPropertyPathRef = PropertyReferencePool.get(mFullPropertyPath, true);
        
        // Label and network class are not looked up here.
        mPropertyLabel = "FROM ACR -- UNIMPLEMENTED";
        mNetworkClassName = "FROM ACR -- UNIMPLEMENTED";
    }

    /**
     * Constructor. Determine the mode, labels, keys, etc. by studying the changed property.
     *
     * @param aThread           thread
     * @param aClassName        class name
     * @param aPropertyName     property name
     * @param aPropertyPath     property path
     * @param aFlavor           flavor
     * @param aScope            scope
     * @param aEvaluationMode   evaluation mode
     * @param aUnmodifiedPath   unmodified path
     * @param aManager DeclarativeCacheManagerImpl
     */
    public VariableDescriptionImpl(PRThread aThread, String aClassName, String aPropertyName, String aPropertyPath, int aFlavor, int aScope, char aEvaluationMode, String aUnmodifiedPath, DeclarativeCacheManagerImpl aManager) {
        // Builds a description from dictionary metadata; mode, key and label are overwritten below
        // only when property info is found.
        super(aManager);
        mPropertyKey = "FROM ACR -- UNIMPLEMENTED";
        mPropertyLabel = "FROM ACR -- UNIMPLEMENTED";
        mNetworkClassName = "FROM ACR -- UNIMPLEMENTED";
        
        mClassName = aClassName;

        mFlavor = aFlavor;
        mScope = aScope;
        mPropertyName = aPropertyName;
        // The reference may come back null, which is checked just below.
        mPropertyPathRef = PropertyReferencePool.get(aPropertyPath, true);
        mEvaluationMode = aEvaluationMode;
        mUnmodifiedPath = aUnmodifiedPath;

        ///
        // Set mFullPropertyPath as well as mUnmodifiedPath
        ///
        if(mPropertyPathRef != null)
        {
            // When a reference exists, its string form replaces both paths, so the aUnmodifiedPath
            // argument is kept only when the pool returns null.
            mFullPropertyPath = mPropertyPathRef.toString();
            mUnmodifiedPath = mPropertyPathRef.toString();
        }

        // Lookup order: the property on aClassName itself, then on each ancestor in the iterator's
        // order, stopping at the first class that defines it. No lookup happens at all when
        // aClassName has no class info.
        ClassInfo ci = aThread.getDictionary().getClassInfo(aClassName);
        if (ci != null) {
            ImmutablePropertyInfo pi = ((EngineClassInfo)ci).getImmutablePropertyInfo(aPropertyName,true);

            if (pi == null) {
                ClassDefinition classDef = aThread.getDatabase().getClassDef(aClassName);
                if(classDef != null) {
                    // Ancestors without class info are skipped, not treated as failures.
                    Iterator ancestorIter = classDef.getAncestorIter();
                    while (ancestorIter.hasNext()) {
                        ClassDefinition ancestor = (ClassDefinition) ancestorIter.next();
                        String parentClassName = ancestor.getName();
                        ci = aThread.getDictionary().getClassInfo(parentClassName);
                        if (ci != null){
                            pi = ((EngineClassInfo)ci).getImmutablePropertyInfo(aPropertyName,true);
                            if (pi != null ) {
                                break;
                            }
                        }
                    }
                }
            }

            if (pi != null) {
                mPropertyMode = pi.getMode();

                // Key and label are requested for aClassName, even when the property was found on
                // an ancestor.
                mPropertyKey = EngineDictionary.getInstance().getInstanceKey(aClassName, aPropertyName);
                mPropertyLabel = EngineDictionary.getInstance().getLabel(aClassName, aPropertyName);
            } else {
                // '?' marks a property found neither on the class nor on any ancestor.
                mPropertyMode = '?';
            }
        }
    }

    /**
     * Copy constructor.
     *
     * @param aSource source description
     * @param aManager DeclarativeCacheManagerImpl
     */
    public VariableDescriptionImpl(VariableDescriptionImpl aSource, DeclarativeCacheManagerImpl aManager) {
        // Copies identity, path and derived fields. The network class name becomes "", and access
        // count, rules string and tracking flag keep their defaults (0, "", false).
        super(aManager);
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


    /**
     * A copy constructor of sorts.
     *
     * @param aSource source of the variable reference
     * @param aManager DeclarativeCacheManagerImpl
     */
    public VariableDescriptionImpl(IVariableReference aSource, DeclarativeCacheManagerImpl aManager) {
         // Delegates to the copy constructor; a source of any other IVariableReference
         // implementation fails the cast with ClassCastException.
         this((VariableDescriptionImpl)aSource, aManager);
    }

    /**
     * Constructor from a change-match.
     *
     * @param aChangeRef      atomic change reference
     * @param aChangeMatch    a match rule
     * @param aPropRef        property reference
     * @param aManager        local manager instance
     */
    public VariableDescriptionImpl(AtomicChangeReferenceImpl aChangeRef, DeclarativeRuleImpl aChangeMatch, PropertyReference.I aPropRef, DeclarativeCacheManagerImpl aManager) {
        // Builds a description from a matched atomic change. Flavor and evaluation mode use the
        // rule's legacy constants, and the property mode is always '?'.
        super(aManager);
        mClassName = aChangeRef.getChangeClass();
        mFlavor = aChangeMatch.getLegacyFlavorConst();
        mScope = aChangeMatch.getScope();
        mPropertyName = aChangeRef.getChangeProperty();
        mPropertyPathRef = aPropRef;
        mEvaluationMode = aChangeMatch.getLegacyInvocationMode();
        mPropertyMode = '?';
        mPropertyKey = "FROM ACR -- UNIMPLEMENTED";
        mPropertyLabel = "FROM ACR -- UNIMPLEMENTED";
        mNetworkClassName = "FROM ACR -- UNIMPLEMENTED";
        // A target exactly when the change type is "Will".
        mIsTarget = aChangeRef.getChangeType().equals("Will");
        // aPropRef must be non-null here because toString is called on it.
        mFullPropertyPath = aPropRef.toString();
        mUnmodifiedPath = aPropRef.toString();
    }

    /**
     * Copies the source description and sets the network class name.
     *
     * @param aSourceGeneric source
     * @param aNetworkClassName network
     * @param aManager DeclarativeCacheManagerImpl
     */
    public VariableDescriptionImpl(IVariableReference aSourceGeneric,
                                   String aNetworkClassName, DeclarativeCacheManagerImpl aManager) {
        // Copies the source like the copy constructor but keeps the given network class name. A
        // VariableDesignationImpl source also recomputes the tracking and target flags.
        super(aManager);
        final VariableDescriptionImpl aSource = (VariableDescriptionImpl) aSourceGeneric;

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

        // A VariableDesignationImpl source also supplies tracking, target and dependent-rule information.
        if ((Object) aSource instanceof VariableDesignationImpl) {
            VariableDesignationImpl varDesig = (VariableDesignationImpl) (Object) aSource;

            // Trackable when auto-target or used by rules; a target when auto-target or computed by rules.
            mShouldBeTrackable = varDesig.isAutoTarget() || varDesig.getRulesThatUse().size() > 0;
            mIsTarget = varDesig.isAutoTarget() || varDesig.getRulesThatCompute().size() > 0;

            ListOfObjectImpl listToUse = null;
            // A trackable variable renders its using rules; otherwise its computing rules are
            // rendered. The string field may therefore list computing rules.
            if (mShouldBeTrackable) {
                listToUse = varDesig.getRulesThatUse();
            }
            else {
                listToUse = varDesig.getRulesThatCompute();
            }

            if (gEvalRulesThatUseString) {
                // Initial capacity is 256 characters per listed rule.
                StringBuilder inputRulesStringBuilder = StringBuilderFactory.acquire(256*listToUse.getElementSize());
                try {
                    inputRulesStringBuilder.append("[");
                    // Walks the value table only up to the element count. Null entries are
                    // skipped, and a comma follows each key whose index is not the last one, e.g.
                    // keys R1 and R2 give "[R1,R2]".
                    for (int i = 0; i < listToUse.getElementSize(); i++) {
                        RuleDesignation rd = (RuleDesignation) listToUse.getValueTable()[i];
                            if (rd != null) {
                            inputRulesStringBuilder.append(rd.getRuleKey());
                                if (i+1 < listToUse.getElementSize()){
                                    inputRulesStringBuilder.append(",");
                                }
                            }
                        }
                    inputRulesStringBuilder.append("]");
                }
                finally {
                    // Runs in finally, so the pooled builder is always exchanged back, and
                    // whatever it holds is stored even if the loop throws, for example on the
                    // RuleDesignation cast.
                    mRulesThatUseString = StringBuilderFactory.exchangeForString(inputRulesStringBuilder);
                }
            }
        }
        else if (aSource instanceof SyncVariableDesignationImpl) {
            // Only logs; construction still completes with the fields copied above.
            oLog.fatal("ATTEMPTING TO PASS 5.3 OBJECT DOWN 5.2 CODE PATH");
        }
    }

    /**
     * Getter for the property path.
     *
     * @return property path.
     */
    @Override
    public String getPropertyPath() {
        // Reads the reference, not mFullPropertyPath; after setPropertyPath the two can differ.
        return mPropertyPathRef.toString();
    }

    @Override
    public PropertyReference.I getPropertyPathReference() {
        return mPropertyPathRef;
    }

    @Override
    public String getClassName() {
        return mClassName;
    }

    @Override
    public String getPropertyName(){
        // Incremented on every call, including the one made by toString.
        mAccessCount++;
        return mPropertyName;
    }

    public int getFlavor() {
        return mFlavor;
    }

    @Override
    public int getScope() {
        return mScope;
    }

    @Override
    public char getEvaluationMode() {
        return mEvaluationMode;
    }

    public boolean isTarget() {
        return mIsTarget;
    }

    /**
     * Changes only the mode; flags and paths computed at construction are not revisited.
     */
    public void setEvaluationMode(char aEvaluationMode) {
        mEvaluationMode = aEvaluationMode;
    }

    /**
     * Maps a mode code to display text, e.g. 'i' gives "When Inputs Change"; any unlisted code,
     * such as 'x', gives "Unknown".
     */
    public static String chainingEvaluationModeToString(char aEvaluationMode) {
        switch (aEvaluationMode) {
            case 'a':
                return "Always";
            case 'e':
                return "When Missing or Empty";
            case 'c':
                return "When Invoked By Rule Collection";
            case 'i':
                return "When Inputs Change";
            case 'm':
                return "When Missing";
            case 'p':
                return "When invoked procedurally";
        }

        return "Unknown";
    }

    @Override
    public void setPropertyPath(String aPropertyPath) {
        // Replaces only the reference; mFullPropertyPath and mUnmodifiedPath keep their earlier
        // values.
        mPropertyPathRef = PropertyReferencePool.get(aPropertyPath, true);
    }

    @Override
    public String toString() {
        // Calling getPropertyName here raises the access count. The flavor name comes from the
        // manager's inference engine, so mManager must be set.
        StringBuilder buf = new StringBuilder();
        buf.append("name: \"").append(getPropertyName()).append("\"");
        buf.append(", ref: \"").append(getPropertyPath()).append("\"");
        buf.append(", flavor: \"").append(mManager.getInferenceEngine().getFlavorName(getFlavor())).append("\"");
        buf.append(", evaluate: \"").append(chainingEvaluationModeToString(getEvaluationMode())).append("\"");
        buf.append(", istarget: \"").append(isTarget()).append("\"");

        return buf.toString();
    }

    /**
     * Taken from the dictionary, copied from a source, or '?' when unresolved.
     */
    public char getPropertyMode() {
        return mPropertyMode;
    }

    public String getPropertyKey() {
        return mPropertyKey;
    }

    /**
     * Package-private setter; a null argument leaves the current path unchanged.
     */
    void setFullPropertyPath(final String aPath){
        if ( aPath != null ) {
            mFullPropertyPath = aPath;
        }
    }

    /**
     * Returns the path set at construction or by setFullPropertyPath, not the current reference
     * string.
     */
    String getFullPropertyPath(){
        return mFullPropertyPath;
    }

}
