package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClassInfoImpl implements ClassInfo
{
	/** Copyright notice */
	public static final String COPYRIGHT = "Copyright (c) 2003  Sample Software Ltd.";

	/** Version */
	public static final String VERSION = ModuleVersion.register("$Id: ClassInfoImpl.java,v 1.120 2007/03/26 14:34:21 jdoe Exp $");

    protected static boolean gB21550 = Settings.getAsBoolean("/Compatibility/UseB21550", true);
    private static final boolean gDisableReferenceProperties = Settings.getAsBoolean("Compatibility/DisableReferenceProperties", false);

	// A logger hook for the engine package
	private static final LogHelper oLog = new LogHelper(ClassInfoImpl.class);

	private class RuleRef
	{
		// The Rule to validate against
		protected String mObjClass;
		protected String mClassName;

		// The entry name of the referenced rule
		protected String mEntryName;

		private RuleRef()
		{
		}

		protected RuleRef(String aObjClass, String aClassName, String aEntryName)
		{
			mObjClass = aObjClass;
			mClassName = aClassName;
			mEntryName = aEntryName;
		}
	}

	private static final String sNoQualifier = "none";

	public static final HashMap mModeMap = new HashMap();

	public static final HashMap mTypeMap = new HashMap();

	private final boolean mUndefinedClass;

	private final boolean mClassless;

	private final boolean mAnyClass;

	private final DictionaryImpl mOwningDictionary;

	// Context this ClassInfo belongs to
	private final RulesetContextImpl mContext;

	// Note that the ClassDefinitionImpl object representing this class is immutable.
	private final ClassDefinitionImpl mClassDef;

	// This object is used as a clipboard buffer, and must therefore be SynchronizedClipboard
	private final ClipboardPage mClassDefinition;

	private final CacheBridge mCacheBridge;

	//INIT - We're going to create two static instances of the class and register a shutdown method
	static ClassInfoImpl gUndefinedClass;

	static ClassInfoImpl gClasslessClass;

 	static
	{
		// pzInitializeCII builds the same pair and registers shutdown; these two lines then
		// replace that pair. After shutdown clears them, the registered handler name is used to
		// build them again.
		pzInitializeCII();
		gUndefinedClass = new ClassInfoImpl(false, true);
		gClasslessClass = new ClassInfoImpl(true, false);
	}

	public static final void pzInitializeCII()
	{
		gUndefinedClass = new ClassInfoImpl(false, true);
		gClasslessClass = new ClassInfoImpl(true, false);
		Method lInitReflectionMethod = ShutdownHandlerRegistry.getHandlerMethod(ClassInfoImpl.class, "shutdown");
		ShutdownHandlerRegistry.register(lInitReflectionMethod, null, "pzInitializeCII");
	}

    public static final void shutdown()
	{
        mModeMap.clear();
        mTypeMap.clear();
        gClasslessClass = null;
        gUndefinedClass = null;
    }

	/**
	 * Validates a Page conforms to the expectations of the ClassInfo (Dictionary.isa). The ClassInfo does not have to
	 * match the Page class; this method validates the Page according to the constraints of the ClassInfo. The messages
	 * from the validation are attached to the page and its properties as appropriate.
	 * 
	 * <p>
	 * For an undefined class, the page is valid only if this ClassInfo stands for any class.
	 * 
	 * <p>
	 * If the parameter aExpandCollations is false, properties that have a property stream are skipped. If true, the
	 * stream is expanded first.
	 * 
	 * @param aExpandCollations
	 *            true if property streams should be expanded too
	 * @return true if the Page is valid.
	 */
	public final boolean validate(final ClipboardPage aPage, final boolean aExpandCollations)
	{
		// The shared undefined instance never has mAnyClass set, so it always fails. Only a "+"
		// instance built by get() can pass here, and this check comes before the classless one.
		if (mUndefinedClass)
		{
			((ClipboardPageAPI) aPage).setValid(mAnyClass);
			return mAnyClass;
		}
		if (mClassless)
		{
			((ClipboardPageAPI) aPage).setValid(true);
			return true;
		}
		if (aPage.containsKey("pxErrorList"))
		{
			try
			{
				aPage.remove("pxErrorList");
			}
			catch (RuntimeException aExc)
			{
			}
		}
		if (aPage.containsKey("pyIndexes"))
		{
			aPage.remove("pyIndexes");
		}
		// top-level page (no parent), but ClassInfo is for an Abstract or Embed- class
		if (aPage.getParentPage() == null && (!mClassDef.isConcrete() || mClassDef.getName().regionMatches(0, "Embed-", 0, "Embed-".length())))
		{
			aPage.addMessage(mClassDef.isConcrete() ? "InvalidClassForTopLevel\tEmbed-" : "InvalidClassForInstance\tAbstract", "pxObjClass");
			((ClipboardPageAPI) aPage).setValid(false);
			return false;
		}
		// doesn't check pre-defined pz properties.
		Set entries = aPage.entrySet();
		Iterator it = entries.iterator();
        boolean valid = true;
        String key = null;
        String refName = null;
        ClipboardPropertyAPI prop = null;
        ImmutablePropertyInfo pi = null;
		while (it.hasNext())
		{
			prop = (ClipboardPropertyAPI)((Map.Entry) it.next()).getValue();
			key = prop.getName();
			// Properties whose names start with "pz", in any case, are skipped, so they are never
			// validated or reported as undefined.
			if (key.regionMatches(true, 0, "pz", 0, 2))
			{
				continue;
			}
			refName = ".".concat(key);
			// Stream-backed properties are left unexpanded unless requested, and so they escape
			// validation.
			if (prop.hasPropertyStream())
			{
				if (!aExpandCollations)
					continue;
				prop.expandStream();
			}
			pi = getImmutablePropertyInfo(refName);
			if (pi == null)
			{
                // With the option fixed at 2, the default branch always runs. Empty undefined
                // properties are removed, typed ones are marked undefined, and the rest are
                // errors.
                final int aOption = 2; //TODO: FOR NOW HARD-CODED
				switch (aOption)
				{
					case 0:
						aPage.remove(refName);
						continue;
					case 1:
					default:
						if (prop.isEmpty())
						{
							prop.removeFromClipboard();
							continue;
						}
						if ((prop.checkMode() != '?') && (prop.getType() != '?'))
						{
							prop.setAttrUndefined();
							continue;
						}
                        prop.getParentPage().addMessage("ContainsUndefinedProperty\t" + prop.getReference());
						valid = false;
						continue;
				}
			}
			if (pi.validate(prop, aExpandCollations) == false)
				valid = false;
		}
		((ClipboardPageAPI) aPage).setValid(valid);
		if (!valid)
			aPage.addMessage("DictionaryValidate\tErrors Detected.");
		return valid;
	}

	/** Returns the class name (for debugging). */
	public String toString()
	{
		return getClassName();
	}

	DictionaryImpl getOwner()
	{
		return mOwningDictionary;
	}

	/**
	 * Validate a standalone property
	 */
	public final boolean validate(ClipboardProperty aProperty, boolean aExpandCollation)
	{
		ClipboardPageAPI page = (ClipboardPageAPI)aProperty.getParentPage();
		if (mUndefinedClass)
		{
			page.setValid(mAnyClass);
			return mAnyClass;
		}
		if (mClassless)
		{
			page.setValid(true);
			return true;
		}
		ImmutablePropertyInfo pi = getImmutablePropertyInfo(aProperty.getName());
		if (pi == null)
		{
			((ClipboardPropertyAPI) aProperty).setAttrUndefined();
			return false;
		}
		boolean valid = pi.validate(aProperty, aExpandCollation);
		// Page validity only moves from valid to invalid here, and the summary message is added
		// only on that change.
		if (page.isValid() && !valid)
		{
			page.setValid(valid);
			page.addMessage("DictionaryValidate\tErrors Detected.");
		}
		return valid;
	}

	public String fromDefinition(String aReference)
	{
		if (isClassless() || isUndefined())
            return "";
		if (mClassDefinition.isEmpty())
		{
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Obj-Class");
			keys.putString("pyClassName", mClassDef.getName());
            try
			{
                ClipboardPage unSynchedPage;
                // Without a ruleset context, look the class up through the current thread's database.
                if (mContext == null) {
                    PRThread currentThread = ThreadContainer.get();
                    if (currentThread == null) {
                        return "";
                    }
                             
                    unSynchedPage = ((DatabaseImpl) currentThread.getDatabase()).open(keys, false);
                } else {
                    unSynchedPage = mContext.open(keys);
                }
				if (unSynchedPage == null)
				{
					oLog.error("Unable to perform lookup of " + aReference + "; page could not be found given the following keys: " + DatabaseImpl.generateKeyListStatic(keys));
					return "";
				}
				// The definition is cached in the synchronized page on first use. Later calls read
				// it without another lookup, and a failed lookup is retried next call.
				mClassDefinition.replace(unSynchedPage);
			}
			catch (DatabaseException aErr)
			{
				oLog.warn("ClassInfo.fromDefinition()\tfailed to read the definition for class:" + mClassDef.getName());
				return "";
			}
		}
		return mClassDefinition.getString(aReference);
	}

	/**
	 * For convenience, this method locates the definition of a property in the PR rule base and returns the indicated
	 * property. The same as calling Dictionary.fromDefinition(className, propName, aReference).
	 * 
	 * @param aPropName
	 *            Property name, relative to present Page
	 * @param aReference
	 *            Definition reference, relative to the property.
	 * @return The indicated property value, or "" if the reference is not found.
	 */
	public String fromDefinition(String aPropName, String aReference)
	{
		return mOwningDictionary.fromDefinition(getClassName(), aPropName, aReference);
	}

	/**
	 * Determines whether the named class is the same class as this, including an exact ready name match.
	 * 
	 * @return true if they are the same class
	 */
	public final boolean isDefinitionOf(String aClassName)
	{
		if ((aClassName == null) || (aClassName.length() == 0))
            return false;
		if (this.mClassDef == null)
			return false;
		return aClassName.equals(mClassDef.getName());
	}

	/**
	 * Determines whether the class of the indicated Page is the same class as this, including an exact case match.
	 * 
	 * @param aPage
	 *            The Page to test.
	 * @return true if they are the same class
	 */
	public final boolean isDefinitionOf(ClipboardPage aPage)
	{
		if ((aPage == null) || (aPage.isEmpty()))
            return false;
		if (this.mClassDef == null)
			return false;
		String className = aPage.getString("pxObjClass");
		if (className.length() == 0)
            return false;
		return className.equals(mClassDef.getName());
	}

	/**
	 * Determines whether the class named in the parameter is directly parent of this class, including an exact ready
	 * name match.
	 * 
	 * @return true if it is a directed parent
	 */
	public final boolean isChildOf(String aClassName)
	{
		if ((aClassName == null) || (aClassName.length() == 0))
            return false;
        if (this.mClassDef == null)
			return false;
		ClassDefinition parentDef = mClassDef.getDirectedParent();
		if (parentDef == null)
            return false; // no parent!
		return aClassName.equals(parentDef.getName());
	}

	/**
	 * Determines whether the class of the indicated Page is the directed parent of this, including an exact case match.
	 * 
	 * @param aPage
	 *            The Page to test.
	 * @return true if it is a directed parent
	 */
	public final boolean isChildOf(ClipboardPage aPage)
	{
		if ((aPage == null) || (aPage.isEmpty()))
            return false;
		if (this.mClassDef == null)
			return false;
		String className = aPage.getString("pxObjClass");
		ClassDefinition parentDef = mClassDef.getDirectedParent();
		if (parentDef == null)
            return false; // no parent!
		return className.equals(parentDef.getName());
	}

	/**
	 * Determines whether the class named in the parameter is directly a child of this class, including an exact ready
	 * name match.
	 * 
	 * @return true if it is a directed child
	 */
	public final boolean isParentOf(String aClassName)
	{
		if ((aClassName == null) || (aClassName.length() == 0))
            return false;
		if (this.mClassDef == null)
			return false;
        ClassDefinitionImpl potentialChild = ClassDefinitionImpl.getClass(aClassName);
        if (potentialChild == null)
			return false;
		return mClassDef.getChildren().contains(potentialChild);
	}

	/**
	 * Determines whether the class of the indicated Page is directly a child of this, including an exact case match.
	 * 
	 * @param aPage
	 *            The Page to test.
	 * @return true if it is a directed child
	 */
	public final boolean isParentOf(ClipboardPage aPage)
	{
        if ((aPage == null) || (aPage.isEmpty()))
            return false;
		if (this.mClassDef == null)
			return false;
        String potentialChildName = aPage.getString("pxObjClass");
        if (potentialChildName.length() == 0)
            return false;
        ClassDefinitionImpl potentialChild = ClassDefinitionImpl.getClass(potentialChildName);
        if (potentialChild == null)
			return false;
		return mClassDef.getChildren().contains(potentialChild);
	}

	/**
	 * Determines whether the class named in the parameter inherits from this class.
	 * 
	 * @return true if this class is its directed parent, or parent's parent, or parent's parent's parent, et..
	 */
	public boolean isAncestorOf(String aClassName)
	{
        if ((aClassName == null) || (aClassName.length() == 0))
            return false;
		if (this.mClassDef == null)
			return false;
		return mClassDef.isAncestorOf(aClassName);
	}

	/**
	 * Determines whether the class of the indicated Page inherits from this class.
	 * 
	 * @param aPage
	 *            The Page to test.
	 * @return true if this class is its directed parent, or parent's parent, or parent's parent's parent, et..
	 */
	public boolean isAncestorOf(ClipboardPage aPage)
	{
        if ((aPage == null) || (aPage.isEmpty()))
            return false;
        String potentialDescendant = aPage.getClassName();
        if (potentialDescendant.length() == 0)
            return false;
		return isAncestorOf(potentialDescendant);
	}

	public final String getJavaWrapperClass()
	{
        if (mClassDef == null)
            return "";
		return mClassDef.getJavaWrapperClassName();
	}

	public final boolean isConcrete()
	{
        return ((mClassDef != null) && (mClassDef.isConcrete()));
	}

	/** True if the class is a known leaf, ie. does not have children. */
	public final boolean isFinal()
	{
        return (mClassDef != null && mClassDef.getChildren().isEmpty());
	}
	
	final public CacheBridge getCacheBridge() {
        return mCacheBridge;
    }

	public final String getClassName()
	{
		if (mClassDef == null)
            return "";
		String name = mClassDef.getName();
		if (name == null)
			return "";
		return name;
	}


	/**
	 * Return the name of the parent class, or the empty string
	 * if there is no parent (base class), or if this ClassInfo
	 * is classless.
	 */
	public final String getParentClassName()
	{
		if (mClassDef == null)
		{
			return "";
		}
		else if (mClassDef.getDirectedParent() == null)
		{
			return "";
		}
		String name = mClassDef.getDirectedParent().getName();
		if (name == null)
			return "";
		return name;
	}

	/**
	 * Returns true if ClassInfo denotes an unspecified, or Classless object. Bear in mind that this is not the same as
	 * a valid class name with no properties.
	 * 
	 * @return true if this ClassInfo represents the classless class
	 */
	public final boolean isClassless()
	{
		return mClassless;
	}

	/**
	 * Returns true of the indicated class name is not defined in our dictionary. If this is the case, any references
	 * using the name will fail.
	 * 
	 * @return true if the name does not represent a meaningful class or interface definition
	 */
	public final boolean isUndefined()
	{
		return mUndefinedClass;
	}

	public final PropertyInfo getPropertyInfo(String aRelativeReference)
	{
		PropertyInfoImpl immProp = (PropertyInfoImpl) getImmutablePropertyInfo(aRelativeReference);
		if (immProp == null)
            return null;
		return new PropertyInfoPublic(this, PropertyReference.getFirstProperty(aRelativeReference), immProp);
	}

	/**
	 * Retrieve the property info object for the reference, following embedded pages down to the "terminal" property.
	 */
	public final ImmutablePropertyInfo getImmutableTerminalPropertyInfo(String aRelativeReference)
	{
		return getImmutableTerminalPropertyInfo(aRelativeReference, false);
	}

	/**
	 * Retrieve the property info object for the reference, following embedded pages down to the "terminal" property.
	 * aReferenceMayContainWildCards indicate if reference contain * or [] pattern.
	 */
	public final ImmutablePropertyInfo getImmutableTerminalPropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards)
	{
		ImmutablePropertyInfo pi = getImmutablePropertyInfo(aRelativeReference, aReferenceMayContainWildCards);
		String reference = aRelativeReference;
		String className = null;
		ClassInfo ci = null;

		// Page modes are followed into the embedded class one segment at a time. The walk stops at
		// a non-page property, at the last segment, or at an unknown class (null).
		while (pi != null && (pi.isModePage() || pi.isModePageList() || pi.isModePageGroup()))
		{
			if (pi.isModePageList() || pi.isModePageGroup())
			{
				className = pi.getEmbeddedPageClass();
			}
			else if (pi.isModePage())
			{
				className = pi.getEmbeddedPageClass();
			}
			else
			{
				pi = null;
				break;
			}

			ci = mOwningDictionary.getClassInfo(className);
			if (ci == null)
			{
				pi = null;
				break;
			}

			// Removing the first segment of ".a.b" leaves ".b". An empty remainder returns the
			// page property itself.
			reference = PropertyReference.removeFirstProperty(reference);
			if (reference == null || reference.length() == 0)
				break;

			pi = ((ClassInfoImpl) ci).getImmutablePropertyInfo(reference, aReferenceMayContainWildCards);
		}

		return pi;
	}

	/**
	 * Retrieve that property info object for the reference.
	 */
	public final ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference)
	{
		return getImmutablePropertyInfo(aRelativeReference, false);
	}

	/**
	 * Retrieve that property info object for the reference. aReferenceMayContainWildCards indicate if reference contain
	 * * or [] pattern. Case is ignored during this lookup.
	 */
	public final ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards)
	{
		return getImmutablePropertyInfo(aRelativeReference, aReferenceMayContainWildCards, true);
	}

	/**
	 * Retrieve that property info object for the reference. aReferenceMayContainWildCards indicate if reference contain
	 * * or [] pattern.
	 */
	public final ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards, boolean aIgnoreCase)
	{
		if (mUndefinedClass)
            return null;
		if (aRelativeReference == null || aRelativeReference.length() == 0)
            return null;
		String propName = PropertyReference.getFirstProperty(aRelativeReference);
		if (propName == null || propName.length() == 0)
            return null;
		PropertyInfoImpl prop = (PropertyInfoImpl)(mOwningDictionary.getImmutablePropertyInfo(getClassName(), propName));
		if (prop != null) {
			if (!aIgnoreCase) {
				// For a case-sensitive lookup, the name must match the defined spelling exactly,
				// or the property counts as absent.
				if (!mOwningDictionary.getDefinedPropertyName(getClassName(), propName).equals(propName)) {
					prop = null;
				}
			}
		}
		if (prop != null)
		{
			String subscript = PropertyReference.getFirstSubscript(aRelativeReference);
			if (subscript != null)
			{
				// If there is a subscript (of any kind), then it is valid only for
				// scalar lists and groups
				if (prop.isModeList())
				{
					// Permit ".list[]" only if we are matching a WildCard reference.
					if (subscript.length() == 0 && aReferenceMayContainWildCards == false)
					{
						prop = null;
					}
				}
				else if (prop.isModeGroup())
				{
					// Fail if a subscript is present but isn't an
					// aggregate subscript, (ie. fail if the subscript is numeric
					// or if it is alphabetic and not "<current>")
					if (subscript.length() == 0)
					{ // "[]"
						if (aReferenceMayContainWildCards == false)
						{
							// Fail if not a wild card reference
							prop = null;
						}
					}
					else // there is a subscript
					if (PropertyReference.isIndex(subscript)
							|| (PropertyReference.isSymbolic(subscript) && !(subscript.equals("<current>"))))
					{
						// "." + prop + "[" + subscript + "]" is not a valid identifier
						prop = null;
					}
				}
				else
				{
					// is scalar property with unexpected subscript
					prop = null;
				}
				if (prop != null)
				{
					// A subscripted aggregate resolves to its element, so the mode is turned into
					// the scalar mode.
					prop = prop.changeMode(PropertyInfoImpl.convertAggregateModeToScalar(prop.getMode()));
				}
			}
		}
		if (prop != null)
		{
			// Only successful lookups are recorded against the class.
			mOwningDictionary.recordReference(getClassName(), propName);
		}
		return prop;
	}

	public ClipboardPage getPropertyDefinition(String aPropName)
	{
		return mOwningDictionary.getPropertyDefinition(getClassName(), aPropName);
	}
	
	/**
	 * Returns the entry code for the referenced property.
	 * 
	 * @param aRelativeReference
	 *            A reference to a property in this class
	 * @return The entry code, or null if the property is not a member.
	 */
	public final String getEntryCode(String aRelativeReference)
	{
		ImmutablePropertyInfo pi = getImmutablePropertyInfo(aRelativeReference);
		if (pi == null)
			return null;
		return pi.getEntryCode();
	}

	protected final ClassDefinitionImpl getPRClass()
	{
		return mClassDef;
	}

	/**
	 * Creates a ClassInfo object for the given class name.
	 * 
	 * @return the new ClassInfo for that class, or a shared classless or undefined one. NEVER returns null.
	 */
    final static ClassInfo get(DictionaryImpl aDictionary, String aClassName)
	{
        // This never returns null. A null or empty name gives the shared classless instance, and
        // an unknown name gives the shared undefined one.
        if (aClassName == null || aClassName.length() == 0)
			return gClasslessClass;
		if (aClassName.equals("+") || aClassName.equals("-") || ClassDefinitionImpl.getClass(aClassName) != null)
        {
            return new ClassInfoImpl(aDictionary, aClassName);
        }
		return gUndefinedClass;
	}

	/**
	 * Creates an unknown class or classless class.
	 * 
	 * @param aClasslessPage
	 *            true if this is the classless class (so no dictionary access is required)
	 * @param aUndefinedClass
	 *            true if there is no class definition in the dictionary for this class name
	 */
	private ClassInfoImpl(boolean aClasslessPage, boolean aUndefinedClass)
	{
		mContext = null;
		mClassless = aClasslessPage;
		mUndefinedClass = aUndefinedClass;
		mClassDef = null;
		mClassDefinition = null;
		mAnyClass = false;
		// These shared instances are bound to the default dictionary and have no context or
		// definition page, so fromDefinition returns "" right away.
		mOwningDictionary = DictionaryImpl.gDefaultInstance;
		mCacheBridge = new CacheBridge();
		mCacheBridge.setClassInfo(this);
	}

	private ClassInfoImpl(DictionaryImpl aDictionary, String aClassName)
	{
		// Mode and type maps fill lazily on the first named-class construction, only when both are
		// empty; shutdown clears both, so the next construction fills them again.
		if (mModeMap.isEmpty() && mTypeMap.isEmpty())
			initializeMaps();
        mCacheBridge = new CacheBridge();
        mCacheBridge.setClassInfo(this);
		mClassDefinition = ClipboardPageFactory.acquireSynchronized();
		mOwningDictionary = aDictionary;
		mContext = aDictionary.mRulesetContext;
		if (aClassName == null || aClassName.length() == 0)
		{
			mClassless = true;
			mUndefinedClass = false;
			mAnyClass = false;
			mClassDef = null;
			return;
		}
		if (aClassName.equals("+"))
			mAnyClass = true;
		else
		{
			mAnyClass = false;
			if (aClassName.equals("-"))
				aClassName = "@baseclass"; // "-" stands for the base class
		}
		if (aClassName.length() > 1)
			mClassDef = ClassDefinitionImpl.getClass(aClassName);
		else
			mClassDef = null;
		mUndefinedClass = (mClassDef == null);
		mClassless = false;
	}

	public final synchronized void destructor()
	{
		mCacheBridge.clear();
	}

	public Dictionary getDictionary()
	{
		return mOwningDictionary;
	}

	/**
	 * Fills in the EntryCode properties on the given clipboard page, but doesn't execute any of the side effects, such
	 * as setting the Reflection Status for Page and PageList properties, or adding referenced activities to the ruleset
	 * context.
	 */
	public static void setEntryCodeWithoutSideEffects(ClipboardPage aPropDef)
	{
		StringBuffer entryCode = StringBufferFactory.acquire(4);
		entryCode.append("??N"); // Default
		// Unlike checkPropertyDefinition, any class other than the qualifier class is treated as a
		// property, with no class check.
		boolean isProperty = !("Rule-Obj-Property-Qualifier".equals(aPropDef.getClassName()));
		if (!isProperty)
			entryCode.setCharAt(0, 's'); // Qualifier
		else
		{
            final String modeName = aPropDef.getStringIfPresent("pyPropertyMode");
			// An unknown or absent mode leaves '?' in the first character. The switch then falls
			// to default, and the code stays "??N".
			if (mModeMap.containsKey(modeName))
				entryCode.setCharAt(0, (Character) mModeMap.get(modeName));
		}

		if (isProperty)
		{ // third char is special status
            final String special = aPropDef.getStringIfPresent("pySpecial");
			if (special != null && special.length() > 0)
				entryCode.setCharAt(2, (special.equals("true")) ? 'Y' : 'N');
		}
 // The meaning of the rest depends on the mode
		char mode = entryCode.charAt(0);
		switch (mode)
		{
		case 'G':
		case 'L':
		case 'S':
            final String reflect = aPropDef.getStringIfPresent("pyReflectStatus");
            if ("false".equals(reflect))
				entryCode.setCharAt(1, '!');
			else
				entryCode.setCharAt(1, '*');
            String pageClass = aPropDef.getStringIfPresent("pyPageClass");
			if (pageClass == null || pageClass.length() == 0)
				pageClass = "$ANY"; // default
			if (pageClass.equalsIgnoreCase("$ANY"))
			{
			}
			else if (pageClass.equalsIgnoreCase("$CLASS"))
				entryCode.append('-');
			else
			{
				entryCode.append(pageClass);
				// Naming a concrete page class flags the third character: Y becomes B, anything
				// else becomes I. $ANY adds nothing and $CLASS adds '-'. For example, a Special
				// Page with page class Data-X gives "S*BData-X".
				entryCode.setCharAt(2, (entryCode.charAt(2) == 'Y') ? 'B' : 'I');
			}
			break;
		case 'J':
		case 'O':
		case 'o':
            String javaClass = aPropDef.getStringIfPresent("pyJavaObjectClass");
			if (javaClass != null)
				entryCode.append(javaClass);
			break;
		case 'g':
		case 'l':
		case 'r':
		case 's':
		case 'y':
            String type = aPropDef.getStringIfPresent("pyStringType");
            if (mTypeMap.containsKey(type))
				entryCode.setCharAt(1, (Character) mTypeMap.get(type));
            String maxLen = aPropDef.getStringIfPresent("pyMaxLength");
            // The max length is appended unparsed, then ".precision" from the qualifier page. For
            // example, an Integer with max 10 and precision 2 gives "sNN10.2".
            if (maxLen != null && maxLen.length() > 0)
				entryCode.append(maxLen);
            String sDecimalPrecision = null;
            ClipboardProperty qualProp = aPropDef.getIfPresent("pyQualifier");
            if (qualProp != null)
            {
                ClipboardPage qualPage = qualProp.getPageValue();
                ClipboardProperty dpQualProp = qualPage.getIfPresent("pyDecimalPrecision");
                if (dpQualProp != null)
                {
                    sDecimalPrecision = dpQualProp.getStringValue();
                }
            }
            if (sDecimalPrecision != null)
				entryCode.append("." + sDecimalPrecision);
			if (isProperty)
			{
                final String edit = aPropDef.getStringIfPresent("pyOnInput");
				if (edit != null && edit.length() > 0)
					entryCode.setCharAt(2, (entryCode.charAt(2) == 'Y') ? 'B' : 'I');
			}
            final String tempStr = aPropDef.getStringIfPresent("pyTableOption");
            if (tempStr != null && (tempStr.equals("LocalList") || tempStr.equals("PromptList") || tempStr.equals("RemoteList") || tempStr.equals("FieldValue") || tempStr.equals("ClassKeyValue")))
				entryCode.setCharAt(1, Character.toLowerCase(entryCode.charAt(1)));
			break;
		default:
			break;
		}
		// The buffer comes from StringBufferFactory and must be released after the string is
		// copied out.
		aPropDef.putString(".pzEntryCode", entryCode.substring(0, entryCode.length()));
		StringBufferFactory.release(entryCode);
	}

	/**
	 * Retrieve the immutable property alias object for the alias name.
	 */
	public final ImmutablePropertyAliasInfo getImmutablePropertyAliasInfo(String aAliasName)
	{
		if (mUndefinedClass)
            return null;
		if (aAliasName == null || aAliasName.length() == 0)
            return null;
		return (PropertyAliasInfoImpl) mOwningDictionary.getImmutablePropertyAliasInfo(getClassName(), aAliasName);
	}

    /**
     * Checks if the key properties for the property are valid
     *
     */
	public final void checkPropertyKeys(ClipboardPage aPropDef)
	{
		checkPropertyDefinition(aPropDef, true);
	}
	/**
	 * Checks the validity of the property definition and places the appropriate entry codes into the clipboard page.
	 * 
	 * @param aPropDef
	 *            A Clipboard page containing the property definition. This page is modified: invalid properties get
	 *            errors, and a .pzEntryCode property is generated.
	 */
	public final void checkPropertyDefinition(ClipboardPage aPropDef)
	{
		checkPropertyDefinition(aPropDef, false);
	}

	/**
	 * Checks the validity of the property definition and places the appropriate entry codes into the clipboard page.
	 * 
	 * @param aPropDef
	 *            A Clipboard page containing the property definition. This page is modified: invalid properties get
	 *            errors, and a .pzEntryCode property is generated.
     * @param aOnlyCheckKeys true if only keys needs to be validated
	 */
	public final void checkPropertyDefinition(ClipboardPage aPropDef, boolean aOnlyCheckKeys)
	{
		boolean keyOkay = true; // for errors only
		// tempPage is reused for every rule lookup below and is cleared before each use. It is
		// never released back to the factory here.
		ClipboardPage tempPage = ClipboardPageFactory.acquire();
        // ruleRefs collects RuleRef entries, which use identity equality. Nothing in this method
        // reads them after they are added.
        HashSet ruleRefs = new HashSet();
        StringBuffer entryCode = StringBufferFactory.acquire(4);

        entryCode.append("??N"); // Default

        String temp = aPropDef.getClassName();
		boolean isProperty = true;
		boolean isAlias = false;
		if (temp.equals("Rule-Obj-Property-Qualifier"))
		{
			isProperty = false;
			aPropDef.putString("pyPropertyMode", "String");
		}
		else if (temp.equals("Rule-Obj-Property-Alias"))
		{
			isAlias = true;
			aPropDef.putString("pyPropertyMode", "String");
		}
		else if (!temp.equals("Rule-Obj-Property"))
			aPropDef.addMessage("InvalidClassForPropertyDefinition\t" + temp);
		temp = aPropDef.getString("pxInstanceLockedRuleSet");
		// A non-empty locked ruleset takes precedence over pyRuleSet when deciding whether the
		// definition is Pega-owned. The "Pega-" prefix match ignores case.
		boolean checkedOut = (temp.length() > 0);
		if (!checkedOut)
			temp = aPropDef.getString("pyRuleSet");
		boolean fromPega = temp.regionMatches(true, 0, "Pega-", 0, 5);
		temp = aPropDef.getString("pyClassName");
		if (temp.length() == 0)
		{
			aPropDef.addMessage("MissingRequiredProperty\tClass Name", "pyClassName");
			keyOkay = false;
		}
		else if (mOwningDictionary.getClassInfo(temp).isUndefined())
		{
			aPropDef.addMessage("UnknownClass\t" + temp, "pyClassName");
			keyOkay = false;
		}
		char c1 = ' ';
		char c2 = ' ';
		String keyName = (isProperty ? "pyPropertyName" : "pyQualifierName");
		String keyValue = aPropDef.getString(keyName);
		if (keyValue.length() == 0)
		{
			aPropDef.addMessage("MissingRequiredProperty\t" + keyName, keyName);
			keyOkay = false;
		}
		else
		{
			// c1 and c2 stay ' ' for one-character names, so the prefix checks below treat such
			// names as having no px/py/pz prefix.
			if (keyValue.length() > 1)
			{
				c1 = Character.toLowerCase(keyValue.charAt(0));
				c2 = Character.toLowerCase(keyValue.charAt(1));
			}
			if (!PropertyReference.isValidIdentifier(keyValue))
			{
				aPropDef.addMessage("NameNotIdentifier\t" + keyValue, keyName);
				keyOkay = false;
			}
			else if (fromPega && !isAlias) // names in Pega- rulesets must start with px, py or pz
			{
				if ((c1 != 'p') || ((c2 != 'x') && (c2 != 'y') && (c2 != 'z')))
				{
					aPropDef.addMessage("PegaDefined\t" + keyValue, keyName);
					keyOkay = false;
				}
			}
			else
			{ // !fromRules
				if ((c1 == 'p') && (c2 == 'z'))
				{
					aPropDef.addMessage("ReservedName\t" + keyValue, keyName);
					keyOkay = false;
				}
			}
			if (!isProperty && keyValue.equalsIgnoreCase(sNoQualifier))
			{
				aPropDef.addMessage("ReservedQualifier\t" + keyValue, keyName);
			}
		}
		// aliases have no property information.
		if (!isAlias && keyOkay)
		{
			// When there is no earlier version to inherit from, the Special flag is forced from
			// the name prefix for Pega rulesets, and a px/py name is reported as reserved
			// elsewhere.
			if (!inheritedConstraints(aPropDef, isProperty, aOnlyCheckKeys))
			{
				if (fromPega)
				{
					if (isProperty && !isAlias)
					{
						if (c2 == 'x')
						{
                            if (!aPropDef.getString("pySpecial").equals("true"))
							{
								// A message is added only when pySpecial was explicitly set to a
								// conflicting value. If it was blank, the value is filled in
								// silently.
								boolean addMessage = !aPropDef.getProperty("pySpecial").isEmpty();
								if (!aOnlyCheckKeys) aPropDef.putString("pySpecial", "true");
								if (addMessage)
								{
									aPropDef.addMessage("Properties starting with 'px' in Pega- rulesets must be Special.", "pySpecial");
									if (!aOnlyCheckKeys) aPropDef.addMessage("ValueForced\tpySpecial\ttrue\t", "pySpecial");
								}
							}
						}
						else if (c2 == 'y')
						{
                            if (!aPropDef.getString("pySpecial").equals("false"))
							{
								boolean addMessage = !aPropDef.getProperty("pySpecial").isEmpty();
								if (!aOnlyCheckKeys) aPropDef.putString("pySpecial", "false");
								if (addMessage)
								{
									aPropDef.addMessage("Properties starting with 'py' in Pega- rulesets cannot be Special.", "pySpecial");
									if (!aOnlyCheckKeys) aPropDef.addMessage("ValueForced\tpySpecial\tfalse\t", "pySpecial");
								}
							}
						}
					}
				}
				else
				{
					if ((c1 == 'p') && ((c2 == 'x') || (c2 == 'y')))
						aPropDef.addMessage("ReservedName\t" + keyValue, "pyPropertyName");
				}
			}
            if (aPropDef.getProperty("pyLabel").isEmpty())
            {
    			// Default for Label
    			aPropDef.putString("pyLabel", keyValue);
            }
        }
		// A keys-only check stops here, before the mode, type and entry code are computed.
		if (aOnlyCheckKeys)
            return;
		temp = aPropDef.getString("pyPropertyMode");
		// Qualifiers are always forced to String mode, and so is any property with no mode given.
		if ((temp.length() == 0) || (!isProperty))
		{
			aPropDef.putString("pyPropertyMode", "String");
			entryCode.setCharAt(0, 's');
		}
		else
		{
			if (mModeMap.containsKey(temp))
				entryCode.setCharAt(0, (Character) mModeMap.get(temp));
			else
				aPropDef.addMessage("UnrecognizedPropertyMode\t" + temp, "pyPropertyMode");
		}
		if (isProperty)
		{
			temp = aPropDef.getString("pySpecial");
			if (temp.length() == 0)
			{
				aPropDef.putString("pySpecial", "false");
				entryCode.setCharAt(2, 'N');
			}
			else
				entryCode.setCharAt(2, (temp.equals("true")) ? 'Y' : 'N');
		}
		// The meaning of the rest depends on the mode
		char entryMode = entryCode.charAt(0);
		switch (entryMode)
		{
		case 'G':
		case 'L':
		case 'S':
			boolean isJavaPage = StringUtils.interpretBoolean(aPropDef.getString("pyIsJavaPage"));
			temp = aPropDef.getString("pyTableOption");
			if (temp.length() > 0)
				aPropDef.addMessage("TablesNotPermittedForMode\t" + PropertyInfoImpl.getModeName(entryMode), "pyTableOption");
			// pyReflectStatus defaults to true
			temp = aPropDef.getString("pyReflectStatus");
			if (temp.equals("true"))
				entryCode.setCharAt(1, '*');
			else if (temp.equals("false"))
				entryCode.setCharAt(1, '!');
			else
			{ // default, true
				aPropDef.putString("pyReflectStatus", "true");
				entryCode.setCharAt(1, '*');
			}
			if (!gDisableReferenceProperties)
			{
				temp = aPropDef.getStringIfPresent("pyIsReference");
				if (temp != null && temp.equals("true"))
				{
					if (isJavaPage)
					{
						aPropDef.addMessage("WrongMode\t" + aPropDef.getString("pyPropertyName") + "\t" + PropertyInfoImpl.getModeName(entryMode) + "\t"
							+ "ClassInfoImpl.checkPropertyDefinition()\ta non-Java Property\t"
							+ "Java Properties may not be embedded in pages that are Reference Properties", "pyMode");
					}
					temp = aPropDef.getStringIfPresent("pyIsLightweight");
					if (temp != null && temp.equals("true"))
					{
						aPropDef.addMessage("WrongMode\t" + aPropDef.getString("pyPropertyName") + "\t" + PropertyInfoImpl.getModeName(entryMode) + "\t"
							+ "ClassInfoImpl.checkPropertyDefinition()\tnon-lightweight list\t" + "Java Properties may not be embedded in lightweight lists", "pyMode");
					}
				}
			}
			String objChange = aPropDef.getString("pyOnObjChange");
			temp = aPropDef.getString("pyPageClass");
            if (temp.length() == 0)
			{
				temp = "$ANY";
				aPropDef.putString("pyPageClass", temp);
			}
			else
			{
				if (temp.equalsIgnoreCase("$ANY"))
				{
				}
				else if (temp.equalsIgnoreCase("$CLASS"))
					entryCode.append('-');
				else
				{
					// getClassInfo never returns null: it returns the shared undefined instance
					// for unknown names. The class name is case-corrected to the defined spelling
					// before being appended.
					ClassInfoImpl test = (ClassInfoImpl) mOwningDictionary.getClassInfo(temp);
					if (test.isUndefined())
						aPropDef.addMessage("UnknownClass\t" + aPropDef.getString("pyPageClass"), "pyPageClass");
					else
					{
						if (!test.getClassName().equalsIgnoreCase(temp))
						{
							temp = test.getClassName();
							aPropDef.putString("pyPageClass", temp);
						}
						entryCode.append(temp);
						ruleRefs.add(new RuleRef("Rule-Obj-Class", temp, ""));
						// If the pyOnObjChange activity exists, flag it in the entry code
						if (objChange.length() > 0)
						{
							tempPage.clear();
							tempPage.putString("pxObjClass", "Rule-Obj-Activity");
							tempPage.putString("pyClassName", temp);
							tempPage.putString("pyActivityName", objChange);
							RulesetContext ctx = null;
							ClipboardPage sampleRule = null;
							try
							{
								// ThreadContainer.get() is dereferenced directly. Only the
								// DatabaseException is swallowed, leaving ctx null and the rule
								// treated as missing.
								ctx = ThreadContainer.get().getDatabase().getRulesetContext(aPropDef);
							}
							catch (DatabaseException aIgnore)
							{
							}
							finally
							{
								if (ctx != null)
								{
									try
									{
										sampleRule = ctx.open(tempPage);
									}
									catch (DatabaseException aIgnore)
									{
									}
								}
							}
							if (sampleRule != null)
							{
								// The third entry-code character upgrades from Y to B, and from
								// anything else to I, to flag an attached activity or edit.
								entryCode.setCharAt(2, (entryCode.charAt(2) == 'Y') ? 'B' : 'I');
							}
							else
								aPropDef.addMessage("ActivityNotDefined\t" + temp + "." + objChange, "pyOnObjChange");
						}
					}
				}
			}
			if (objChange.length() > 0)
			{
				ruleRefs.add(new RuleRef("Rule-Obj-Activity", temp, objChange));
			}
			if (StringUtils.interpretBoolean(aPropDef.getString("pyIsJavaPage")))
			{
				ClassInfo embedJavaClass = mOwningDictionary.getClassInfo("Embed-Java-");
				if (!embedJavaClass.isAncestorOf(aPropDef.getString("pyPageClass")))
				{
					// the constraint is defined, but the Page class doesn't
					// inherit from it
					aPropDef.addMessage("ClassInheritanceError\t" + aPropDef.getString("pyPageClass") + "\t" + "Embed-Java-"
						+ "\t  Fix the Page Class field or uncheck the Java Page field.", "pyPageClass");
				}
			}
			break;
		case 'J':
		case 'O':
		case 'o':
			temp = aPropDef.getString("pyTableOption");
			if (temp.length() > 0)
				aPropDef.addMessage("TablesNotPermittedForMode\t" + PropertyInfoImpl.getModeName(entryMode), "pyTableOption");
			temp = aPropDef.getString("pyJavaObjectClass");
			int classLength = temp.length();
			if (classLength > 0)
			{
				// Checks a dotted Java class name. The first character must be an identifier
				// start, every later character must be an identifier part or '.', with no "..",
				// and the name may not end with a dot. Only the first bad character is reported.
				if (Character.isJavaIdentifierStart(temp.charAt(0)))
				{
					boolean lastCharWasDot = false;
					for (int i = 1; i < classLength; i++)
					{
						if (!(Character.isJavaIdentifierPart(temp.charAt(i)) || temp.charAt(i) == '.')
								|| (temp.charAt(i) == '.' && (lastCharWasDot || i == classLength - 1)))
						{
							aPropDef.addMessage("InvalidJavaIdentifier\t" + temp + "\t'" + temp.charAt(i) + "'", "pyJavaObjectClass");
							break;
						}
						lastCharWasDot = temp.charAt(i) == '.';
					}
				}
				else
				{
					aPropDef.addMessage("InvalidJavaIdentifier\t" + temp + "\t'" + temp.charAt(0) + "'", "pyJavaObjectClass");
				}
			}
			entryCode.append(temp);
			break;
		case 'g':
		case 'l':
		case 's':
			setPropertyType(aPropDef, entryCode);
			temp = aPropDef.getString("pyMaxLength");
			if (temp.length() != 0)
			{
				entryCode.append(temp);
				if (isProperty)
				{
					String expected = aPropDef.getString("pyExpectedSize");
					if (expected.length() > 0)
						if (Integer.parseInt(expected) > Integer.parseInt(temp))
						{
							StringBuffer msgDescr = new StringBuffer("LengthsConflict");
							msgDescr.append("\tExpected Size\t").append(expected).append("\tMaximum Length\t").append(temp);
							aPropDef.addMessage(msgDescr.toString(), "pyMaxLength");
							aPropDef.addMessage(msgDescr.toString(), "pyExpectedSize");
						}
				}
			}
            String sDecimalPrecision = null;
            ClipboardProperty qualProp = aPropDef.getIfPresent("pyQualifier");
            if (qualProp != null)
            {
                ClipboardPage qualPage = qualProp.getPageValue();
                ClipboardProperty dpQualProp = qualPage.getIfPresent("pyDecimalPrecision");
                if (dpQualProp != null)
                {
                    sDecimalPrecision = dpQualProp.getStringValue();
                }
            }
            if (sDecimalPrecision != null)
				entryCode.append("." + sDecimalPrecision);
			// getTypeFromEntryCode returns '?' when fewer than three characters have been built.
			// For a string mode the code has at least "??N", so this reads the type set by
			// setPropertyType.
			if (getTypeFromEntryCode(entryCode) == 'A')
			{// Amount No Longer Allowed
                String createYear = aPropDef.getString("pxCreateDateTime");
				// The first four characters of pxCreateDateTime are taken as the year. A value
				// shorter than four characters belongs to a rule not saved yet, which is created
				// now and so is refused as well, and a
				// non-digit one throws NumberFormatException. These early returns skip the
				// entry-code write and leave entryCode unreleased.
				if (createYear.length() < 4 || Integer.parseInt(createYear.substring(0,4)) > 2002)
				{
                    aPropDef.addMessage("AmountTypeNoLongerSupported", "pyStringType");
					return;
				}
			}
			if (getTypeFromEntryCode(entryCode) == 'N' && aPropDef.getString("pyStringType").equals("Number"))
			{ // Number No Longer Allowed
                String sCreateTStamp = aPropDef.getString("pxCreateDateTime");
				int nCreateYear = Integer.parseInt(sCreateTStamp.substring(0,4));
				// Characters 4 to 5 are the month. For example, "20030715..." gives year 2003 and
				// month 7, so the value is forced to Integer. 2004 with month 3 does not match,
				// because both conditions must hold.
				int nCreateMonth = Integer.parseInt(sCreateTStamp.substring(4,6));
				// Beginning June 2003, Number Type is now Integer
				if (nCreateYear >= 2003 && nCreateMonth > 5)
				{
					aPropDef.putString("pyStringType", "Integer");
                    aPropDef.addMessage("NumberTypeNoLongerSupported", "pyStringType");
					return;
				}
			}
			if (isProperty)
			{
                temp = aPropDef.getString("pyOnInput");
				if (temp.length() != 0)
				{
					tempPage.clear();
					tempPage.putString("pxObjClass", "Rule-Edit-Input");
					tempPage.putString("pyEditInputName", temp);

					RulesetContext ctx = null;
					ClipboardPage sampleRule = null;
					try
					{
						ctx = ThreadContainer.get().getDatabase().getRulesetContext(aPropDef);
					}
					catch (DatabaseException aIgnore)
					{
					}
					finally
					{
						if (ctx != null)
						{
							try
							{
								sampleRule = ctx.open(tempPage);
							}
							catch (DatabaseException aIgnore)
							{
							}
						}
					}
					if (sampleRule != null)
					{
						entryCode.setCharAt(2, (entryCode.charAt(2) == 'Y') ? 'B' : 'I');
						ruleRefs.add(new RuleRef("Rule-Edit-Input", "", temp));
					}
					else
						aPropDef.addMessage("EditInputNotDefined\t" + temp, "pyOnInput");
				}
			}
			temp = aPropDef.getString("pyEditValidate");
			if (temp.length() > 0)
			{
				StringMap keys = new HashStringMap();
				keys.putString("pxObjClass", "Rule-Edit-Validate");
				keys.putString("pyValidateName", temp);
				try
				{
					RulesetContext ctx = ThreadContainer.get().getDatabase().getRulesetContext(aPropDef);
					// Unlike the lookups above, a null context here throws NullPointerException
					// rather than being treated as not found.
					if (ctx.open(keys) == null)
					{
						aPropDef.addMessage("EditValidateNotDefined\t" + temp, "pyEditValidate");
						// don't use this for PropertyInfo.
						temp = "";
					}
					else
						ruleRefs.add(new RuleRef("Rule-Edit-Validate", "", temp));
				}
				catch (DatabaseException aErr)
				{
					aPropDef.addMessage(aErr.getMessage(), "pyEditValidate");
					temp = "";
				}
			}
			checkTableSpecs(aPropDef, entryCode, ruleRefs, temp);
			break;
		case 'r':
		case 'y':
			setPropertyType(aPropDef, entryCode);
			ClassInfo embedJavaClass = mOwningDictionary.getClassInfo("Embed-Java-");
			if (!embedJavaClass.isAncestorOf(aPropDef.getString("pyClassName")))
			{
				// the constraint is defined, but the Page class doesn't inherit
				// from it
				aPropDef.addMessage("WrongMode\t" + aPropDef.getString("pyPropertyName") + "\t" + PropertyInfoImpl.getModeName(entryMode) + "\t"
						+ "ClassInfoImpl.checkPropertyDefinition()\ta non-Java Property\t" + "Java Properties may only be embedded in pages that extend the Embed-Java- class.",
						"pyMode");
			}
			break;
		default:
			temp = aPropDef.getString("pyTableOption");
			if (temp.length() > 0)
				aPropDef.addMessage("TablesNotPermittedForMode\t" + PropertyInfoImpl.getModeName(entryMode), "pyTableOption");
			break;
		}
		if (isProperty)
		{
            temp = aPropDef.getString("pyStreamName");
            if (temp.length() > 0)
			{
				tempPage.clear();
				tempPage.putString("pxObjClass", "Rule-HTML-Property");
				tempPage.putString("pyStreamName", temp);

				RulesetContext ctx = null;
				ClipboardPage sampleStream = null;
				try
				{
					ctx = ThreadContainer.get().getDatabase().getRulesetContext(aPropDef);
				}
				catch (DatabaseException aIgnore)
				{
				}
				finally
				{
					if (ctx != null)
					{
						try
						{
							sampleStream = ctx.open(tempPage);
						}
						catch (DatabaseException aIgnore)
						{
						}
					}
				}
				if (sampleStream != null)
					ruleRefs.add(new RuleRef("Rule-HTML-Property", "", temp));
				else
					aPropDef.addMessage("UnknownStream\t" + temp, "pyStreamName");
			}
			checkQualifiers(aPropDef);
		}
		// The entry code is written only when the page has no errors. Either way the pooled buffer
		// goes back to StringBufferFactory exactly once on this path.
		if (!aPropDef.isValid())
        {
            StringBufferFactory.release(entryCode);
            return;
        }
		// Set the entry code
		aPropDef.putString(".pzEntryCode", entryCode.substring(0, entryCode.length()));
        StringBufferFactory.release(entryCode);
	}

	private static void setPropertyType(ClipboardPage aPropDef, StringBuffer aEntryCode)
	{
		String temp = aPropDef.getString("pyStringType");
		if (temp.length() == 0)
		{
			aPropDef.putString("pyStringType", "Text");
			aEntryCode.setCharAt(1, 'T');
		}
		else if (mTypeMap.containsKey(temp))
			aEntryCode.setCharAt(1, (Character) mTypeMap.get(temp));
		else
			aPropDef.addMessage("UnrecognizedPropertyType\t" + temp, "pyStringType");
	}

	@SuppressWarnings("unchecked")
	private void checkQualifiers(ClipboardPage aPropDef)
	{
		ClipboardProperty pyQualifier = aPropDef.getProperty("pyQualifier");
		if (pyQualifier.isEmpty())
		{
			// A property with no qualifiers always gets an empty "none" entry.
			pyQualifier.add(sNoQualifier, "");
			return;
		}

		Map qualifiers = new HashMap();
		ClipboardProperty remove = null;
		StringMap keys = new HashStringMap();
		ClipboardPage qualDef;
		keys.putString("pxObjClass", "Rule-Obj-Property-Qualifier");
		keys.putString("pyClassName", aPropDef.getString("pyClassName"));
		String temp;
		Iterator iter = pyQualifier.iterator();
		String msgDescr;
		ClipboardPropertyAPI oneQual;
		while (iter.hasNext())
		{
			oneQual = (ClipboardPropertyAPI) iter.next();
			// The reserved "none" name matches regardless of case. It must be empty, and it is
			// dropped when other qualifiers exist. A second empty "none" is reported as a
			// duplicate.
			if (oneQual.getName().equalsIgnoreCase(sNoQualifier))
			{
				if (!oneQual.isEmpty())
				{
					oneQual.addMessage("QualifierReserved");
					continue;
				}
				if (pyQualifier.size() > 1)
				{
					if (remove == null)
					{
						remove = oneQual;
						continue;
					}
					oneQual.addMessage("QualifierDuplicate\t" + sNoQualifier);
					continue;
				}
				// A wrongly cased lone "none" is queued to be re-added under the canonical
				// spelling.
				if (!oneQual.getName().equals(sNoQualifier))
					qualifiers.put(sNoQualifier, oneQual);
				continue;
			}
			if ((pyQualifier.size() == 1) && oneQual.isEmpty() && (oneQual.getName().length() == 0))
			{ // allow for a single unnamed, empty qualifier
				qualifiers.put(sNoQualifier, oneQual);
				continue;
			}
			keys.putString("pyQualifierName", oneQual.getName());
			try
			{
				qualDef = ((DatabaseImpl) ThreadContainer.get().getDatabase()).open(keys, mOwningDictionary.getRulesetList(), false);
				if (qualDef == null)
				{
					oneQual.addMessage("QualifierUnknown\t" + oneQual.getName());
					continue;
				}
				temp = qualDef.getString("pyQualifierName");
				if (qualifiers.containsKey(temp))
				{
					msgDescr = "QualifierDuplicate\t" + temp;
					oneQual.addMessage(msgDescr);
					// A duplicate clears the slot to null so that neither copy is renamed later.
					// The first copy gets the same message if it was queued.
					Object dupl = qualifiers.put(temp, null);
					if (dupl != null)
						((ClipboardProperty) dupl).addMessage(msgDescr);
				}
				else
				{
					// Correctly cased qualifiers store null, meaning nothing to rename. Others
					// store the property, to be re-added under the defined name.
					if (oneQual.getName().equals(temp)) // case correct
						qualifiers.put(temp, null);
					else
						qualifiers.put(temp, oneQual);
				}
				// check the qualification constraints and set the correct qualifier value in (or wipe out the value)
                PropertyInfoImpl qualChar = oneQual.getPropertyInfo();
				// The qualifier's own PropertyInfo is swapped in only while its value is
				// validated, then restored. The order of these three steps matters.
				PropertyInfoImpl qualInfo = createPropertyInfoFromQualfier(qualDef);
				oneQual.setPropertyInfo(qualInfo);
                if (!oneQual.getStringValue().equals(""))
				{
					PropertyInfoImpl.validateStringProperty(qualInfo, (ClipboardProperty) oneQual, null, null, null, null, qualDef);
				}
				oneQual.setPropertyInfo(qualChar);
				// warn user if qualifier has messages and it cannot be blank value
				if (oneQual.hasMessages() && oneQual.isEmpty()) 
				{
					oneQual.addMessage("If intended to be a runtime qualifier, this qualifier's validation must allow blank values.");
				}
			}
			catch (DatabaseException aErr)
			{
				oneQual.addMessage(aErr.getMessage());
			}
		}
		iter = qualifiers.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry item = (Map.Entry) iter.next();
			oneQual = (ClipboardPropertyAPI) item.getValue();
			if (oneQual != null)
			{
				temp = (String) item.getKey();
				// Each wrongly cased or unnamed qualifier is re-added under its defined name, and
				// then the original entry is removed.
				pyQualifier.add(temp, oneQual);
				oneQual.removeFromClipboard();
			}
		}
		if (remove != null)
			remove.removeFromClipboard();
	}

	/**
	 * Same as inheritedConstraints(aPropDef, aProp, false).
	 */
	private boolean inheritedConstraints(ClipboardPage aPropDef, boolean aProp)
	{
		return inheritedConstraints(aPropDef, aProp, false);
	}

	/**
	 * Applies the constraints inherited from the closest earlier version of the property definition: the case of the
	 * name, Special, Mode, the Page class, the string type and the maximum length. Values that conflict are marked
	 * with a message and replaced by the inherited value.
	 * 
	 * @return false if there is no earlier version to inherit from
	 */
	private boolean inheritedConstraints(ClipboardPage aPropDef, boolean aProp, boolean aKeysOnly)
	{
		boolean isBasis = false;
        ClipboardPage basis = null;
		try
		{
			RulesetContext ctx = ThreadContainer.get().getDatabase().getRulesetContext(aPropDef);
			basis = ctx.getClosestVersion(aPropDef);
			if (basis == null)
				return false;
		}
		catch (DatabaseException aErr)
		{
			return false;
		}
		// From here on a basis always exists, so the non-basis branches below ("Mismatch",
		// "Different", pz overrides) never run in this method.
		isBasis = true;
		// the first two are the current sibling's overrides, that are now errors.
		String pzLen = aPropDef.getString("pzMaxLength");
		String pzCls = aPropDef.getString("pzPageClass");
		aPropDef.remove("pzMaxLength");
		aPropDef.remove("pzPageClass");
        ClipboardProperty thisProp = aPropDef.getProperty(aProp ? "pyPropertyName" : "pyQualifierName");
        String thisValue = thisProp.getStringValue();
        String baseValue = basis.getString(thisProp.getName());
        boolean difference = false;
        // taking care of property name.
		if (!thisValue.equals(baseValue))
		{
			if (isBasis && !aKeysOnly)
			{
                ((ClipboardPropertyAPI) thisProp).setValueWithoutClearingMessages(baseValue);
				thisProp.addMessage("CaseCorrected\t" + thisValue + "\t" + baseValue);
			}
			else
			{
				thisProp.addMessage("CaseMismatch\t" + thisValue + "\t" + baseValue);
			}
			difference = true;
		}
		if (aKeysOnly)
		{
			if (difference)
			{
				StringBuffer msgDescr = StringBufferFactory.acquire(64);
				msgDescr.append("DifferenceFound").append((isBasis ? "Basis" : "Sibling")).append('\t').append(basis.getString("pyClassName")).append('\t').append(
						basis.getString("pyPropertyName")).append('\t').append(basis.getString("pxCreateDateTime"));
				aPropDef.addMessage(msgDescr.substring(0, msgDescr.length()));
				StringBufferFactory.release(msgDescr);
			}
			return true;
		}
		// taking care of Special and Mode
		if (aProp)
		{
			thisProp = aPropDef.getProperty("pySpecial");
			if (isBasis && basis.getString("pySpecial").equals("true") && !thisProp.getStringValue().equals("true"))
			{
                ((ClipboardPropertyAPI) thisProp).setValueWithoutClearingMessages("true");
				thisProp.addMessage("StaySpecial");
				difference = true;
			}
            thisProp = aPropDef.getProperty("pyPropertyMode");
		    thisValue = thisProp.getStringValue();
		    baseValue = basis.getString("pyPropertyMode");
			if (!thisValue.equals(baseValue))
			{
				if (isBasis)
				{
                    ((ClipboardPropertyAPI) thisProp).setValueWithoutClearingMessages(baseValue);
					thisProp.addMessage("ModeCorrected\t" + thisValue + "\t" + baseValue);
				}
				else
				{
					thisProp.addMessage("ModeMismatch\t" + thisValue + "\t" + baseValue);
				}
				difference = true;
			}
		}
		// taking care of ineritance for Page Classes and String Entries
		if (isBasis || thisValue.regionMatches(0, baseValue, 0, 1))
		{
			// The switch keys on the first letter of the basis mode name. 'P' covers Page,
			// PageList and PageGroup, and 'S' covers String, StringList and StringGroup.
			switch (baseValue.charAt(0))
			{
			case 'P': // Base is Page of some sort
                    thisProp = aPropDef.getProperty("pyPageClass");
                    thisValue = thisProp.getStringValue();
                    baseValue = basis.getString("pyPageClass");
				boolean classConflict = false;
                if (thisValue.equals(baseValue))
					break;
				if (isBasis)
				{
					if (!"$ANY".equalsIgnoreCase(baseValue))
					{
						if ("$CLASS".equalsIgnoreCase(baseValue))
							classConflict = (thisValue.length() == 0);
						else
						{
							ClassInfoImpl thisClass = (ClassInfoImpl) mOwningDictionary.getClassInfo(thisValue);
							if (!thisClass.isUndefined())
							{
								ClassInfoImpl baseClass = (ClassInfoImpl) mOwningDictionary.getClassInfo(baseValue);
								classConflict = !baseClass.isAncestorOf(thisValue);
							}
						}
						if (classConflict)
						{
                            ((ClipboardPropertyAPI) thisProp).setValueWithoutClearingMessages(baseValue);
							thisProp.addMessage("PageClassCorrected\t" + thisValue + "\t" + baseValue);
							difference = true;
						}
					}
				}
				else
				{
					if (!thisValue.equals(pzCls))
					{
						thisProp.addMessage("PageClassDifferent\t" + thisValue + "\t" + baseValue);
						difference = true;
					}
					aPropDef.putString("pzPageClass", thisValue);
				}
				break;
			case 'S': // Base is String of some size
			    thisProp = aPropDef.getProperty("pyStringType");
			    thisValue = thisProp.getStringValue();
			    baseValue = basis.getString("pyStringType");
				// A basis string type that is missing from mTypeMap yields null here, and unboxing
				// it to char throws NullPointerException. Only names listed in initializeMaps are
				// safe.
				char baseType = (Character) mTypeMap.get(baseValue);
				// An empty type on the current definition, or a name missing from the map, maps
				// to '?' before the narrowing check.
				char thisType = mTypeMap.containsKey(thisValue) ? (Character) mTypeMap.get(thisValue) : '?';
				if (!PropertyInfoPublic.isNarrowerType(baseType, thisType))
				{
					if (isBasis)
					{
                        ((ClipboardPropertyAPI) thisProp).setValueWithoutClearingMessages(baseValue);
						thisProp.addMessage("TypeCorrected\t" + thisValue + "\t" + baseValue);
					}
					else
					{
						thisProp.addMessage("TypeMismatch\t" + thisValue + "\t" + baseValue);
						difference = true;
					}
					difference = true;
				}
				// Now Max Length.
                thisProp = aPropDef.getProperty("pyMaxLength");
                baseValue = basis.getString("pyMaxLength");
                thisValue = thisProp.getStringValue();
                if (thisValue.equals(baseValue))
					break;
				if (!isBasis)
				{
					if (!thisValue.equals(pzLen))
					{
						thisProp.addMessage("MaxLengthDifferent\t" + thisValue + "\t" + baseValue);
						difference = true;
					}
					aPropDef.putString("pzMaxLength", thisValue);
					break;
				}
				if (baseValue.length() == 0 || thisValue.length() <= 0)
					break;
				// A narrower max length is allowed, but a wider one is reset to the basis length.
				// Both values must be decimal ints. For example, 50 over a basis of 30 is
				// corrected to 30.
				if (Integer.parseInt(thisValue) > Integer.parseInt(baseValue))
				{
                    ((ClipboardPropertyAPI) thisProp).setValueWithoutClearingMessages(baseValue);
					thisProp.addMessage("MaxLengthCorrected\t" + thisValue + "\t" + baseValue);
					difference = true;
				}
				break;
			default: // Other modes are inherited but not editable. No Errors.
				break;
			}
		}
		if (difference)
		{
			StringBuffer msgDescr = StringBufferFactory.acquire(64);
			msgDescr.append("DifferenceFound").append((isBasis ? "Basis" : "Sibling")).append('\t').append(basis.getString("pyClassName")).append('\t').append(
					basis.getString("pyPropertyName")).append('\t').append(basis.getString("pxCreateDateTime"));
			aPropDef.addMessage(msgDescr.substring(0, msgDescr.length()));
			StringBufferFactory.release(msgDescr);
		}
		return true;
	}

    private static char getTypeFromEntryCode(StringBuffer aEntryCode)
	{
        if (aEntryCode.length() == 0)
            return ' ';
		if (aEntryCode.length() < 3)
            return '?';
		return aEntryCode.charAt(1);
	}
	@SuppressWarnings("unused")
	private static char getModeFromEntryCode(StringBuffer aEntryCode)
	{
        if (aEntryCode.length() == 0)
		    return ' ';
		if (aEntryCode.length() < 3)
            return '?';
		return aEntryCode.charAt(0);
	}
	/**
	 * Checks the Table option settings of a property definition and lowers the type character of the entry code when
	 * a table is used.
	 * 
	 * @param aPropDef
	 *            A Clipboard page containing the property definition. This page is modified: invalid properties get
	 *            errors.
	 */
	private void checkTableSpecs(ClipboardPage aPropDef, StringBuffer aEntryCode, HashSet aRuleRefs, String aEditValidate)
	{
		String pzAgg = aPropDef.getString("pzTableAggregate");
        aPropDef.getString("pzTableProperty");
		aPropDef.remove("pzTableAggregate");
		aPropDef.remove("pzTableProperty");
        String tempStr = aPropDef.getString("pyTableOption");
        if (tempStr.length() == 0)
            return;
		if (!(tempStr.equals("LocalList") || tempStr.equals("PromptList") || tempStr.equals("RemoteList") || tempStr.equals("FieldValue") || tempStr.equals("ClassKeyValue")))
		{
			aPropDef.getProperty("pyTableOption").addMessage("BadTableOption\t" + tempStr);
			return;
		}
		// Types listed here cannot take a table. '?' covers an unrecognised type left over from
		// setPropertyType.
		char entryType = getTypeFromEntryCode(aEntryCode);
		if (entryType == 'P' || entryType == 'H' || entryType == 'A' || entryType == 'D' || entryType == 'M' || entryType == 'C' || entryType == 'S' || entryType == 'B' || entryType == '?')
		{
			aPropDef.getProperty("pyTableOption").addMessage("TablesNotPermittedForType\t" + PropertyInfoImpl.getTypeName(entryType));
			return;
		}
		ClipboardProperty tableRef;
        String tableProp;
		DictionaryImpl dict = mOwningDictionary;

		if (tempStr.equals("LocalList")) // Local List
		{
			ClipboardProperty tableList = aPropDef.getProperty("pyTableList");
			int size = tableList.size();
			// The list is one-based. A single blank entry counts as empty.
			if (size == 0 || (size == 1 && tableList.getPropertyValue(1).isEmpty()))
			{
				aPropDef.addMessage("LocalListEmpty", "pyTableList");
				return;
			}
			if (getTypeFromEntryCode(aEntryCode) == 'A' && !aPropDef.getString("pyTableAmountUnits").equals("false"))
			{
				// We are using amount units.
				Iterator it = aPropDef.getProperty("pyTableList").iterator();
				while (it.hasNext())
				{
					ClipboardProperty prop = (ClipboardProperty) it.next();
					String value = prop.getStringValue();
					if (value.length() > 0 && !PropertyReference.isValidIdentifier(value))
						prop.addMessage("InvalidAmountUnitsIdentifier\t" + value);
				}
			}
			else
			{	// go through and verify each table entry scalar value is valid
				Iterator it = aPropDef.getProperty("pyTableList").iterator();
				while (it.hasNext())
				{
					ClipboardPropertyAPI item = (ClipboardPropertyAPI) it.next();
					if (!item.isEmpty())
					{
						PropertyInfoImpl itemChar = DictionaryCache.getPropertyInfo(aEntryCode.toString());
						item.setPropertyInfo(itemChar.changeMode('s'));
						PropertyInfoPublic.validateStringPropertyEditAndTypeOnly(item, null, null, null, null, null, itemChar.getMaxLength(), aEditValidate);
					}
				}
			}
			// Lower-casing the type character marks the entry code as table-backed. It must run
			// after all validation that reads the upper-case type.
			aEntryCode.setCharAt(1, Character.toLowerCase(aEntryCode.charAt(1)));
			return;
		}
		if (tempStr.equals("PromptList")) // Prompt List
		{
            ClipboardProperty tableList = aPropDef.getProperty("pyPromptTableList");
			int size = tableList.size();
			if (size == 0 || (size == 1 && tableList.getPropertyValue(1).isEmpty()))
			{
				aPropDef.addMessage("LocalListEmpty", "pyPromptTableList");
				return;
			}
            if (getTypeFromEntryCode(aEntryCode) == 'A' && !aPropDef.getString("pyTableAmountUnits").equals("false"))
			{
				// We are using amount units.
                boolean haveValue = false;
                Iterator it = tableList.iterator();
                while (it.hasNext())
                {
                    ClipboardProperty prop = (ClipboardProperty) it.next();
                    String value = prop.getStringValue();
                    if (value.length() > 0)
                    {
                        haveValue = true;
                        if (!PropertyReference.isValidIdentifier(value))
                            prop.addMessage("InvalidAmountUnitsIdentifier\t" + value);
                    }
                }
				// Top test will not handle case of one entry that is empty.
                if (!haveValue && gB21550)
				{
                    aPropDef.addMessage("LocalListEmpty", "pyPromptTableList");
					return;
				}
			}
			else
			{
                // go through and verify each table entry scalar value is valid
                boolean haveValue = false;
                Iterator it = tableList.iterator();
                while (it.hasNext())
                {
                    ClipboardProperty entryPage = (ClipboardProperty) it.next();
                    ClipboardProperty entry = entryPage.getProperty("pyStandardValue");
                    if (!entry.isEmpty())
                    {
                        haveValue = true;
                        PropertyInfoImpl itemChar = DictionaryCache.getPropertyInfo(aEntryCode.toString());
                        ((ClipboardPropertyAPI) entry).setPropertyInfo(itemChar.changeMode('s'));

                        PropertyInfoPublic.validateStringPropertyEditAndTypeOnly(entry, null, null, null, null, null, itemChar.getMaxLength(), aEditValidate);
                    }
                }
                // Top test will not handle case of one entry that is empty.
                if (!haveValue && gB21550)
                {
                    aPropDef.addMessage("LocalListEmpty", "pyPromptTableList");
                    return;
                }
            }
			aEntryCode.setCharAt(1, Character.toLowerCase(aEntryCode.charAt(1)));
			return;
		}
		if (tempStr.equals("FieldValue")) // Field Value List
		{
			aEntryCode.setCharAt(1, Character.toLowerCase(aEntryCode.charAt(1)));
			return;
		}
		if (tempStr.equals("RemoteList")) // "RemoteList")
		{
			aEntryCode.setCharAt(1, Character.toLowerCase(aEntryCode.charAt(1)));
		}
		else if (tempStr.equals("ClassKeyValue")) // ClassKeyValue
		{
			aEntryCode.setCharAt(1, Character.toLowerCase(aEntryCode.charAt(1)));
		}
		else
		{
			aPropDef.getProperty("pyTableOption").addMessage("BadTableOption\t" + tempStr);
			return;
		}
		// Both Remote List and Class/Key combinations
		char which = tempStr.charAt(0);
		tempStr = aPropDef.getString("pyTableClass");
		if (tempStr.length() == 0)
		{
			aPropDef.getProperty("pyTableClass").addMessage("TableClassRequired");
			return;
		}
		// theClass is used below without a null check, so an unknown table class name throws
		// NullPointerException at canWriteInstances.
		ClassDefinitionImpl theClass = (ClassDefinitionImpl) ThreadContainer.get().getDatabase().getClassDef(tempStr);
		RulesetContext ctx = null;
		try
		{
			ctx = ThreadContainer.get().getDatabase().getRulesetContext(aPropDef);
		}
		catch (DatabaseException aErr)
		{
			aPropDef.getProperty("pyTableClass").addMessage("BadTableClass\t" + tempStr);
			return;
		}
		if ((!ctx.isClassVisible(tempStr)) || (!theClass.canWriteInstances()))
		{
			aPropDef.getProperty("pyTableClass").addMessage("BadTableClass\t" + tempStr);
			return;
		}
		if (!tempStr.equals(theClass.getName()))
		{
			tempStr = theClass.getName();
			aPropDef.putString("pyTableClass", tempStr);
		}
		aRuleRefs.add(new RuleRef("Rule-Obj-Class", tempStr, ""));
		RuleRef oneRef = new RuleRef(tempStr, "", "");
		// To reference the value
		int keyCount = theClass.getKeyPropertyList().size();
		if (which == 'C') // ClassKeyValue
		{
			if (theClass.usesInheritance())
			{
				keyCount--; // remove pyClassName
				// Changes this reference to refer to _that_ object
				oneRef.mClassName = aPropDef.getString("pyClassName");
			}
            ClipboardProperty selector = aPropDef.getProperty("pyTableSelector");
			switch (keyCount)
			{
			case 1: // Only the class key. No selector allowed
				if (!selector.isEmpty())
				{
					selector.clearValue();
					selector.addMessage("SelectorMustBeBlank");
				}
				break;
			case 2: // One real key - selector required
				if (selector.isEmpty())
					selector.setValue(aPropDef.getString("pyPropertyName"));
				oneRef.mEntryName = selector.getStringValue();
				break;
			default:
				aPropDef.getProperty("pyTableClass").addMessage("ClassKeyCount\t" + tempStr);
				return;
			}
			// We'll reference the component rules - unless it is a data class
			// (oneRef.class has modified properties at this point)
			if (theClass.isRule() && (oneRef.mClassName.length() != 0 || oneRef.mEntryName.length() != 0))
				aRuleRefs.add(oneRef);
			// The same RuleRef object is mutated and re-added in the loop. Because the set uses
			// identity, it holds one entry, ending with the last key name.
			oneRef.mClassName = oneRef.mObjClass;
			oneRef.mObjClass = "Rule-Obj-Property";
			// keyCount is recomputed from the full list, so the decrement above no longer applies.
			keyCount = theClass.getKeyPropertyList().size(); // In case we permitted remove of 'pyClassName' from
			Iterator it = theClass.getKeyPropertyList().iterator(); // the list.
			while (it.hasNext())
			{
				oneRef.mEntryName = (String) it.next();
				aRuleRefs.add(oneRef);
			}
		}
		else // RemoteList requires a sample instance to be found
		{
			boolean ruleTable = theClass.isRule();
			ClipboardProperty keySpecList = aPropDef.getProperty("pyTableKeys");
			List keyDefList = theClass.getKeyPropertyList();
			ClipboardPage sample = ClipboardPageFactory.acquire();
			sample.putString("pxObjClass", theClass.getName()); // Must be the actual base
			boolean valid = true; // optimist...
            String defKeyName;
            // keySpecList is read one-based while the key definitions are read zero-based. Entry
            // idx pairs with key idx-1.
            for (int idx = 1; idx <= keyCount; idx++)
			{
                ClipboardPage keySpec = keySpecList.getPageValue(idx);
                defKeyName = (String) keyDefList.get(idx - 1);
				// Key definitions don't have page qualification, so we correct that for matching purposes.
				if (defKeyName.indexOf('.') == -1)
					defKeyName = StringUtils.concat(0, ".", defKeyName);
				tempStr = keySpec.getProperty("pyKeyCaption").getStringValue();
				if (tempStr.length() == 0)
				{
					tempStr = defKeyName;
					keySpec.getProperty("pyKeyCaption").setValue(tempStr);
					// A blank caption is filled with the defined key name, but the whole spec is
					// still marked invalid, so the remote lookup is skipped.
					valid = false;
				}
				else if (tempStr.indexOf('.') == -1)
				{
					tempStr = StringUtils.concat(0, ".", tempStr);
					keySpec.getProperty("pyKeyCaption").setValue(tempStr);
				}
				if (!defKeyName.equals(tempStr))
				{
					if (!defKeyName.equalsIgnoreCase(tempStr))
					{ // Really screwy name would come here (like Pytablekeys without the Py)
						keySpec.getProperty("pyKeyCaption").addMessage("RemoteListBadKeyName\t" + tempStr + "\t" + defKeyName);
						valid = false;
					}
					else
					{
						((ClipboardPropertyAPI) keySpec.getProperty("pyKeyCaption")).setValueWithoutClearingMessages(defKeyName);
					}
				}
				tempStr = keySpec.getProperty("pyKeyValue").getStringValue();
				if (tempStr.length() == 0)
				{
					keySpec.getProperty("pyKeyValue").addMessage("RemoteListKeyValueRequired");
					valid = false;
				}
				sample.putString(defKeyName, tempStr);
				// We'll mark this key as reference in the calling class
				aRuleRefs.add(new RuleRef("Rule-Obj-Property", oneRef.mObjClass, tempStr));
			}
			if (valid)
			{ // we can look for the remote value.
				String msg = "RemoteListTableInstanceNotFound";
				try
				{
					// The sample page is used as the full key set. The instance must exist in the
					// dictionary's ruleset list.
					valid = (((DatabaseImpl) ThreadContainer.get().getDatabase()).open(sample, mOwningDictionary.getRulesetList(), false) != null);
				}
				catch (DatabaseException ex)
				{
					msg = StringUtils.concat(0, msg, "\t", ex.getMessage());
					valid = false;
				}
				finally
				{
					// The message is added in finally so that both a missing instance and a
					// database error report it, the latter with the exception text appended.
					if (!valid)
						aPropDef.addMessage(msg);
				}
			}
			if (ruleTable)
				aRuleRefs.add(oneRef);
			ClassInfoImpl ci = (ClassInfoImpl) dict.getClassInfo(oneRef.mObjClass);
			// Now check for validity of the table aggregate and table property
			tableRef = aPropDef.getProperty("pyTableAggregate");
			tempStr = tableRef.getStringValue();
			if (tempStr.length() == 0)
			{
				tableRef.addMessage("TableAggregateRequired");
			}
			else
			{
				if (tempStr.charAt(0) != '.')
				{
					tempStr = StringUtils.concat(0, ".", tempStr);
					((ClipboardPropertyAPI) tableRef).setValueWithoutClearingMessages(tempStr);
				}
                PropertyInfoImpl pi = (PropertyInfoImpl) ci.getImmutablePropertyInfo(tempStr);
				if (pi == null)
				{ // Not found
					tableRef.addMessage("TableAggregateNotDefined\t" + tempStr + "\t" + ci.getPRClass().getName());
				}
				else
				{ // We have a valid property. That must be a scalar property list, or it must be a PageList or PageGroup
					switch (pi.getMode())
					{
					// Mode ' ' is compared with the stored pzTableAggregate override. The current
					// value is always written back as the new override.
					case ' ':
						if (!pzAgg.equals(tempStr))
                        {
                            tableRef.addMessage("TableAggregateUnresolved\t" + tempStr);
                        }
                        aPropDef.putString("pzTableAggregate", tempStr);
						break;
					case '?':
						tableRef.addMessage("TableAggregateNotDefined\t" + tempStr);
						break;
					case 'L':
					case 'G':
                        ClipboardProperty tableScalarRef = aPropDef.getProperty("pyTableProperty");
						tempStr = tableScalarRef.getStringValue();
						if (tempStr.length() == 0) // Now it is required
						{
							tableScalarRef.addMessage("TablePropRequired");
							break;
						}
						if (tempStr.charAt(0) != '.')
						{
							tempStr = StringUtils.concat(0, ".", tempStr);
							((ClipboardPropertyAPI) tableScalarRef).setValueWithoutClearingMessages(tempStr);
						}
						// getClassInfo does not return null, so an unknown class gives the
						// undefined instance and is caught at the pi2 lookup instead.
						ClassInfoImpl ci2 = (ClassInfoImpl) dict.getClassInfo(pi.getDetail());
						if (ci2 == null)
						{
							tableScalarRef.addMessage("TableAggregatePropertyClassNotDefined\t" + pi.getDetail().getClass().getName());
							break;
						}
						ImmutablePropertyInfo pi2 = ci2.getImmutablePropertyInfo(tempStr);
						if (pi2 == null)
						{
							tableScalarRef.addMessage("TableAggregatePropertyNotDefined\t" + tableScalarRef.getStringValue());
							break;
						}
						if (pi2.getMode() != 's')
						{
							tableScalarRef.addMessage("TableAggregatePropertyBadMode\t" + PropertyInfoPublic.getModeName(pi2.getMode()));
						}
						break;
					case 'g':
                        tableRef = aPropDef.getProperty("pyTableProperty");
						tableProp = tableRef.getStringValue();
						if (tableProp.length() == 0 || tableProp.equals("Use-Group-Name"))
						{
						}
						else if (tableProp.equalsIgnoreCase("Use-Group-Name"))
						{ // fix case
							((ClipboardPropertyAPI) tableRef).setValueWithoutClearingMessages("Use-Group-Name");
						}
						else if (tableProp.equals(".pxSubscript"))
						{ // in own page, shortened and explicit.
						}
						else if (tableProp.equalsIgnoreCase(".pxSubscript"))
						{ // fix case
							((ClipboardPropertyAPI) tableRef).setValueWithoutClearingMessages(".pxSubscript");
						}
						else if (tableProp.equals("pxSubscript"))
						{ // If explicit property name was specified, make it a reference.
							tableProp = StringUtils.concat(0, ".", tableProp);
							((ClipboardPropertyAPI) tableRef).setValueWithoutClearingMessages(tableProp);
						}
						else if (tableProp.equalsIgnoreCase("pxSubscript"))
						{ // fix case and make it a reference
							((ClipboardPropertyAPI) tableRef).setValueWithoutClearingMessages(".pxSubscript");
						}
						else
						{
							tableRef.addMessage("TablePropertyDefinedStringGroupDoesntNeed\t" + aPropDef.getString("pyTableProperty") + "\t" + tempStr);
						}
						break;
					case 'l':
						if (aPropDef.getString("pyTableProperty").length() != 0)
						{
							aPropDef.addMessage("TablePropertyStringListDoesntNeed\t" + aPropDef.getString("pyTableProperty") + "\t" + tempStr);
						}
						break;
					default:
						tableRef.addMessage("TableAggregateBadMode\t" + tempStr); // Unexpected.
						break;
					}
				}
			}
		}
		aEntryCode.setCharAt(1, Character.toLowerCase(aEntryCode.charAt(1)));
		return;
	}

	private static void initializeMaps()
	{
		mModeMap.put("String", new Character('s'));
		mModeMap.put("StringList", new Character('l'));
		mModeMap.put("StringGroup", new Character('g'));
		mModeMap.put("Page", new Character('S'));
		mModeMap.put("PageList", new Character('L'));
		mModeMap.put("PageGroup", new Character('G'));
		mModeMap.put("JavaObject", new Character('J'));
		mModeMap.put("JavaObjectList", new Character('o'));
		mModeMap.put("JavaObjectGroup", new Character('O'));
		mModeMap.put("JavaProperty", new Character('r'));
		mModeMap.put("JavaPropertyList", new Character('y'));

		mTypeMap.put("Text", new Character('T'));
		mTypeMap.put("Identifier", new Character('I'));
		mTypeMap.put("Id String", new Character('i'));
		mTypeMap.put("Password", new Character('P'));
		mTypeMap.put("DateTime", new Character('M'));
		mTypeMap.put("Date", new Character('D'));
		mTypeMap.put("TimeOfDay", new Character('C'));
		mTypeMap.put("TrueFalse", new Character('S'));
		mTypeMap.put("YesOrNo", new Character('B'));
		mTypeMap.put("Number", new Character('N')); // For Legacy
		mTypeMap.put("Integer", new Character('N'));
		mTypeMap.put("Double", new Character('E'));
		mTypeMap.put("Decimal", new Character('R'));
		mTypeMap.put("Amount", new Character('A')); // For Legacy
		mTypeMap.put("TextEncrypted", new Character('H'));
	}

	private static PropertyInfoImpl createPropertyInfoFromQualfier(final ClipboardPage aQualDef)
	{
        // A qualifier with no stored entry code gets one computed and written onto aQualDef first.
        // This modifies the definition page.
        String entryCode = aQualDef.getString("pzEntryCode");
        if (entryCode.length() == 0)
        {
            setEntryCodeWithoutSideEffects(aQualDef);
            entryCode = aQualDef.getString("pzEntryCode");
        }
        return DictionaryCache.getPropertyInfo(entryCode);
	}
    
    public String getRuleSet()
    {
        return mClassDef.getRuleSetName();
        
    }

}
