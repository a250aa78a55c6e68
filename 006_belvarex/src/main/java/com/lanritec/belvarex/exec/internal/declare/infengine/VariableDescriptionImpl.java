/*
 * Holds the metadata of one tracked variable: its class and property names, a pooled property-path
 * reference, flavor, scope, evaluation mode, and the property's mode, key and label. Five
 * constructors fill these fields from different sources: a dictionary lookup that walks the
 * class's ancestors, a plain copy, an atomic change reference with its matching rule, a
 * serializable change record, and a copy bound to a network class. That last constructor derives
 * the tracking and target flags from a designation's rule lists. Getters expose the fields, and
 * getPropertyName counts its calls, so toString also raises that count.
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
 * An internal implementation of the external class which represents the variable
 * being tracked and/or the metadata required to locate rules which are capable of changing the
 * variable (a "variable description").
 */

public class VariableDescriptionImpl extends EagerDeclarativeCacheManagerMember implements VariableDescription
{
	private static final LogHelper oLog = new LogHelper(VariableDescriptionImpl.class);
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: VariableDescriptionImpl.java 0 2019-10-10 14:59:00Z - $");

	/**
	 * Read once, when the class loads, from the exec settings with a default of false; it decides
	 * whether the network-class constructor builds mRulesThatUseString.
	 */
	private static final boolean gEvalRulesThatUseString = PREngineProvider.getExec().getSettings().getAsBoolean("/declarative/RulesThatUseDiag",false);

	/**
	 * Marked transient, so Java serialization skips it; the serializable-change constructor
	 * resolves it again from the full path through PropertyReferencePool.
	 */
	private transient PropertyReference.I mPropertyPathRef;
	private final String mClassName;
    private final String mPropertyName;
	private final int mFlavor;
	private final int mScope;
	private char mEvaluationMode;
	private char mPropertyMode;
	private String mPropertyKey;
	private String mPropertyLabel;
	/**
	 * Starts empty and stays empty in the dictionary constructor when the pool returns no
	 * reference.
	 */
	private String mFullPropertyPath = "";

	private String mNetworkClassName;

	/**
	 * Set only by the network-class constructor when its source is a VariableDesignationImpl; it
	 * picks which rule list is rendered into mRulesThatUseString.
	 */
	private boolean mShouldBeTrackable;

	/**
	 * The count includes the calls toString makes through getPropertyName.
	 */
	public long getAccessCount() { return mAccessCount; }

	/**
	 * Whether the variable is a target of a rule.
	 */
	protected boolean mIsTarget = false;

	/* Bracketed, comma-separated keys of the rules that use (or compute) this variable,
	 * built only when the rules-that-use diagnostic setting is enabled.
	 */
	protected String mRulesThatUseString = "";

	/**
	 * Number of calls to getPropertyName.
	 */
	protected long mAccessCount = 0;
	
	private String mUnmodifiedPath;

	/**
	 * Create a VariableDescription for the given property path, looking up the
	 * property's mode, key and label in the dictionary (searching the ancestors
	 * of the class if the class itself does not define the property).
	 * 
	 * @param aThread
	 * @param aClassName
	 * @param aPropertyName
	 * @param aPropertyPath
	 * @param aFlavor
	 * @param aScope
	 */
    public VariableDescriptionImpl(PRThread aThread,
								   String aClassName,
								   String aPropertyName,
								   String aPropertyPath,
								   int aFlavor,
								   int aScope,
								   char aEvaluationMode,
								   String aUnmodifiedPath,
								   DeclarativeCacheManagerImpl aManager)
	{
		super(aManager);
		// Key, label and network class name start with this fixed text; key and label are replaced
		// only when the property info is found below.
		mPropertyKey = "FROM ACR -- UNIMPLEMENTED";
		mPropertyLabel = "FROM ACR -- UNIMPLEMENTED";
		mNetworkClassName = "FROM ACR -- UNIMPLEMENTED";
		mClassName = aClassName;
		mFlavor = aFlavor;
		mScope = aScope;
		mPropertyName = aPropertyName;
		mPropertyPathRef = PropertyReferencePool.get(aPropertyPath, true);
		mEvaluationMode = aEvaluationMode;
		mUnmodifiedPath = aUnmodifiedPath;
		// With a pooled reference, both paths take its string form, overriding aUnmodifiedPath;
		// without one, mFullPropertyPath stays "" and mUnmodifiedPath keeps the argument.
		if (mPropertyPathRef != null)
		{
			mFullPropertyPath = mPropertyPathRef.toString();
			mUnmodifiedPath  = mPropertyPathRef.toString();
		}

		// If the dictionary has no info for the class, the whole lookup is skipped and
		// mPropertyMode keeps the char default of zero.
		ClassInfo ci = aThread.getDictionary().getClassInfo(aClassName);
		if (ci != null)
		{
			// The cast requires the dictionary to hand back EngineClassInfo instances.
			ImmutablePropertyInfo pi = ((EngineClassInfo)ci).getImmutablePropertyInfo(aPropertyName, true);
			if (pi == null)
			{
				// walk hierarchy to find property
				ClassDefinition classDef = aThread.getDatabase().getClassDef(aClassName);
				if (classDef != null)
				{
					// Ancestors are scanned in iterator order, and the first one whose class info
					// defines the property wins; ancestors without class info are skipped.
					for (Iterator ancestorIter = classDef.getAncestorIter(); ancestorIter.hasNext();)
					{
						ClassDefinition ancestor = (ClassDefinition)ancestorIter.next();
						String parentClassName = ancestor.getName();
						ci = aThread.getDictionary().getClassInfo(parentClassName);
						if (ci != null)
						{
							pi = ((EngineClassInfo)ci).getImmutablePropertyInfo(aPropertyName, true);
							if (pi != null)
							{
								break;
							}
						}
					}
				}
			}

			if (pi != null)
			{
				mPropertyMode = pi.getMode();
				// Key and label are looked up under aClassName even when the property was found on
				// an ancestor.
				mPropertyKey = EngineDictionary.getInstance().getInstanceKey(aClassName, aPropertyName);
				mPropertyLabel = EngineDictionary.getInstance().getLabel(aClassName, aPropertyName);
			}
			else
			{
				// '?' marks a class the dictionary knows whose hierarchy does not define the
				// property.
				mPropertyMode = '?';
			}
		}
		return;
	}

    /**
     * Copies the source's fields and shares its path reference; the network class name becomes "",
     * while the rules string, access count and tracking flag keep their field defaults.
     */
    public VariableDescriptionImpl(VariableDescriptionImpl aSource, DeclarativeCacheManagerImpl aManager)
    {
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

	public VariableDescriptionImpl(IVariableReference aSource,
	                               DeclarativeCacheManagerImpl aManager)
	{
		// The cast throws ClassCastException for any IVariableReference that is not a
		// VariableDescriptionImpl.
		this((VariableDescriptionImpl)aSource,aManager);
	}

	/**
	 * Creates a partially-populated VariableDescription from an atomic change reference.
	 * 
	 * @param aChangeRef
	 * @param aChangeMatch
	 * @param aPropRef
	 */
	public VariableDescriptionImpl(AtomicChangeReferenceImpl aChangeRef,
								   DeclarativeRuleImpl aChangeMatch,
								   PropertyReference.I aPropRef,
								   DeclarativeCacheManagerImpl aManager)
	{
		super(aManager);
		mClassName = aChangeRef.getChangeClass();
		// Flavor, scope and evaluation mode come from the matched rule, while class and property
		// come from the change reference.
		mFlavor = aChangeMatch.getLegacyFlavorConst();
		mScope = aChangeMatch.getScope();
		mPropertyName = aChangeRef.getChangeProperty();
		mPropertyPathRef = aPropRef;
		mEvaluationMode = aChangeMatch.getLegacyInvocationMode();
		mPropertyMode = '?';
		mPropertyKey = "FROM ACR -- UNIMPLEMENTED";
		mPropertyLabel = "FROM ACR -- UNIMPLEMENTED";
		mNetworkClassName = "FROM ACR -- UNIMPLEMENTED";
		// The variable counts as a target only when the change type is exactly "Will".
		mIsTarget = aChangeRef.getChangeType().equals("Will");
		// aPropRef must be non-null here, because toString is called on it.
		mFullPropertyPath = aPropRef.toString();
		mUnmodifiedPath = aPropRef.toString();
		return;
	}


	/**
	 * Restores the access count and rules string that the other constructors reset, then rebuilds
	 * the transient path reference from the full path.
	 */
	public VariableDescriptionImpl(IPRThread aThread,
										   SerializableVariableChange aSerializableVariableChange,
										   DeclarativeCacheManagerImpl aManager)
    {
        super(aManager);
		mPropertyKey = aSerializableVariableChange.getPropertyKey();
		mClassName = aSerializableVariableChange.getClassName();
		mFlavor = aSerializableVariableChange.getFlavor();
		mScope = aSerializableVariableChange.getScope();
		mPropertyName = aSerializableVariableChange.getPropertyName();
		mPropertyMode = aSerializableVariableChange.getPropertyMode();
		mEvaluationMode = aSerializableVariableChange.getEvaluationMode();
		mUnmodifiedPath = aSerializableVariableChange.getFullPropertyPath();
		mFullPropertyPath = aSerializableVariableChange.getFullPropertyPath();
		mIsTarget = aSerializableVariableChange.isTarget();
		mRulesThatUseString = aSerializableVariableChange.getRulesThatUseString();
		mAccessCount = aSerializableVariableChange.getAccessCount();

		mPropertyPathRef = PropertyReferencePool.get(mFullPropertyPath, true);

		mPropertyLabel = "FROM ACR -- UNIMPLEMENTED";
		mNetworkClassName = "FROM ACR -- UNIMPLEMENTED";
	}

    /**
	 * Creates a copy of the given variable reference for the given network class name;
	 * when the source is a variable designation, the target flag and the rules string
	 * are derived from its rule lists.
	 * 
	 * @param aSourceGeneric*/

	public VariableDescriptionImpl(IVariableReference aSourceGeneric, 
									String aNetworkClassName,
									DeclarativeCacheManagerImpl aManager)
    {
		// Copies the source like the copy constructor but records aNetworkClassName; the extra
		// flag work below runs only for designations.
		super(aManager);
		VariableDescriptionImpl aSource = (VariableDescriptionImpl)aSourceGeneric;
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

		if (aSource instanceof VariableDesignationImpl)
		{
			VariableDesignationImpl varDesig = (VariableDesignationImpl)aSource;
			// Example: not auto-target, two rules that use and none that compute gives tracking
			// true and target false, so the use list is rendered; with no users the compute list
			// is used instead.
			mShouldBeTrackable = varDesig.isAutoTarget() || (varDesig.getRulesThatUse().size() > 0);
			mIsTarget = varDesig.isAutoTarget() || (varDesig.getRulesThatCompute().size() > 0);
			
			ListOfObjectImpl listToUse = null;
			if (mShouldBeTrackable)
			{
				listToUse = varDesig.getRulesThatUse();
			}
			else
			{
				listToUse = varDesig.getRulesThatCompute();
			}			   
			
			if (gEvalRulesThatUseString) 
			{
				// The builder is sized at 256 characters per list slot, so an empty list asks for
				// zero capacity.
				StringBuilder inputRulesStringBuilder = StringBuilderFactory.acquire(256 * listToUse.getElementSize());
				try
				{
					inputRulesStringBuilder.append("[");
					for (int i=0; i < listToUse.getElementSize(); i++)
					{
						// Reads the backing table directly up to getElementSize and skips null
						// slots; two keys r1 and r2 render as "[r1,r2]".
						RuleDesignation rd = (RuleDesignation) listToUse.getValueTable()[i];
						if (rd != null)
						{
							inputRulesStringBuilder.append(rd.getRuleKey());
							if ( (i+1) < listToUse.getElementSize())
							{
								inputRulesStringBuilder.append(",");
							}
						}
					}
					inputRulesStringBuilder.append("]");
				}
				finally
				{
					// Inside finally, the builder always goes back to the factory, and its text,
					// possibly partial, is stored.
					mRulesThatUseString = StringBuilderFactory.exchangeForString(inputRulesStringBuilder);
				}
			}
		}
		else if (aSource instanceof SyncVariableDesignationImpl)
		{
			// For this source type, only a log entry is written; mShouldBeTrackable, mIsTarget and
			// mRulesThatUseString keep their defaults.
			oLog.fatal("ATTEMPTING TO PASS 5.3 OBJECT DOWN 5.2 CODE PATH");
		}
    }

    /**
     * Returns the property path reference as a string.
     */
	public String getPropertyPath()
	{
		return mPropertyPathRef.toString();
	}

	public PropertyReference.I getPropertyPathReference()
	{
		return mPropertyPathRef;
	}

	public String getClassName()
	{
		return mClassName;
	}

	public String getPropertyName()
	{
		// Every call raises the counter, including calls from toString and from equality checks in
		// subclasses.
		mAccessCount++;
		return mPropertyName;
	}

	public int getFlavor()
	{
		return mFlavor;
	}

	public int getScope()
	{
		return mScope;
	}

	public char getEvaluationMode()
	{
		return mEvaluationMode;
	}

	public boolean isTarget()
	{
		return mIsTarget;
	}

	public void setEvaluationMode(char aEvaluationMode)
	{
		mEvaluationMode = aEvaluationMode;
	}

	/**
	 * Maps the one-letter chaining codes to display text; any other code, including the zero
	 * default, yields "Unknown".
	 */
	static public String chainingEvaluationModeToString(char aEvaluationMode)
	{
		switch (aEvaluationMode)
		{
			case 'a':
				return "Always";
			case 'm':
				return "When Missing";
			case 'e':
				return "When Missing or Empty";
			case 'i':
				return "When Inputs Change";
			case 'p':
				return "When invoked procedurally";
			case 'c':
				return "When Invoked By Rule Collection";
		}
		return "Unknown";
	}
	
	public void setPropertyPath(String aPropertyPath)
	{
		// Replaces only the reference; mFullPropertyPath and mUnmodifiedPath keep their earlier
		// values.
		mPropertyPathRef = PropertyReferencePool.get(aPropertyPath, true);
		return;
	}

	public String toString()
	{
		StringBuilder buf = new StringBuilder();

		// Using getPropertyName here raises mAccessCount each time the object is printed.
		buf.append("name: \"").append(getPropertyName()).append("\"");
		buf.append(", ref: \"").append(getPropertyPath()).append("\"");
		// The flavor name comes from the inference engine of the inherited manager, so printing
		// needs mManager to be set.
		buf.append(", flavor: \"").append(mManager.getInferenceEngine().getFlavorName(getFlavor())).append("\"");
		buf.append(", evaluate: \"").append(chainingEvaluationModeToString(getEvaluationMode())).append("\"");
		buf.append(", istarget: \"").append(isTarget()).append("\"");
		return buf.toString();
	}

	public char getPropertyMode()
	{
		return mPropertyMode;
	}

	public String getPropertyKey()
	{
		return mPropertyKey;
	}

    void setFullPropertyPath(String aPath) 
    { 
    	// A null argument is ignored and the previous path is kept.
    	if (aPath != null) {
    		mFullPropertyPath = aPath;
    	}
    }

    
    String getFullPropertyPath()
    {
    	return mFullPropertyPath;
    }
}
