package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.NoSuchReferenceException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The PropertyReference class represents clipboard property references and
 * provides methods for manipulating the referenced clipboard pages and
 * properties.
 */
public class PropertyReference extends BasicReference implements MostRecentlyUsedEntry
{

	/** Copyright. */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/** Version info. */
	public static final String VERSION = ModuleVersion.register("$Id: PropertyReference.java,v 1.75 2007/03/02 13:58:24 jdoe Exp $");

	// logging
	private static final LogHelper oLog = new LogHelper(PropertyReference.class);

	/**
	 * Parser states for the reference state machine in initialize(). Each character moves the
	 * parser from one state to the next, and only PS_INNAME or PS_AFTERSUBSCRIPT may be the state
	 * at the end of the string.
	 */
	private static final int PS_REFBEGIN = 1;

	private static final int PS_BEGINNAME = 2;

	private static final int PS_INNAME = 3;

	private static final int PS_BEGINSUBSCRIPT = 4;

	private static final int PS_INPAGESUBSCRIPT = 5;

	private static final int PS_INLISTSUBSCRIPT = 6;

	private static final int PS_BEGINSYMBOLICSUBSCRIPT = 7;

	private static final int PS_INSYMBOLICSUBSCRIPT = 8;

	private static final int PS_AFTERSUBSCRIPT = 9;

	/**
	 * Disables navigational reference support (Top, Parent and &lt;current&gt;).
	 */
	private static final boolean gDisableNavReferences = Settings.getAsBoolean(
			"/Compatibility/NoNavigationalReferences", false);

	/**
	 * Flag to perform dictionary lookup for a mention of Top or Parent within a reference.
	 */
	private static final boolean gCheckForNavRefNamedProperties = Settings.getAsBoolean(
			"/Compatibility/CheckPropertyBeforeNavRef", false);

	/**
	 * Lets callers follow the same rule as this class, so that a property really named Top or
	 * Parent is not read as a navigation keyword.
	 */
	public static final boolean isCheckForPropertyWithReservedNameEnabled()
	{
		return gCheckForNavRefNamedProperties;
	}

	/**
	 * Number of elements returned by navigateToBasePage().
	 */
	public static final int NAVIGATE_RETURN_ARRAY_SIZE = 2;

	/**
	 * Index of the new base page returned by navigateToBasePage().
	 */
	public static final int NAVIGATE_NEW_BASEPAGE = 0;

	/**
	 * Index of the new reference returned by navigateToBasePage().
	 */
	public static final int NAVIGATE_NEW_REFERENCE = 1;

	/**
	 * These settings are read once when the class loads. A warning is logged whenever a
	 * compatibility switch changes how references resolve.
	 */
	static
	{
		if (gDisableNavReferences)
		{
			oLog.warnForced("Navigational reference support is DISABLED!");
		}
		if (gCheckForNavRefNamedProperties)
		{
			oLog.warnForced("Navigational reference property names checks are being peformed!");
		}
	}

	// parsing state
	private String mString; // only set if known

	/**
	 * Holds one ReferenceElement per dotted element. A leading dot adds an element with no name,
	 * so ".A" has two elements and "A" has one.
	 */
	private List           mElementList;                   // list of ReferenceElement entries
	/**
	 * Set when a subscript is empty, as in "Prop()". Internally that subscript is kept as "*".
	 */
	private boolean        mContainsEmptySubscript;
	private boolean        mContainsSymbolicSubscript;

	/**
	 * When true, clear(), initialize() and add() throw ReadOnlyException.
	 */
	boolean                mReadOnly;                      // if true, cannot be changed
	/**
	 * Cached result of removeLastProperty(). toString(0, size() - 1) and subReference(0, size() -
	 * 1) return this cache when it is set, so it must be reset whenever the elements change.
	 */
	private PropertyReference mRefWithLastPropertyRemoved = null;

	// MRE support
	private long mLastUse; // last used (system milliseconds)

	/**
	 * Default Constructor.
	 */
	PropertyReference()
	{
		mElementList = new ArrayList();
	}

	/**
	 * Clears the internal state of the object.
	 */
	void clear()
	{
		// A read-only reference may be shared, so it must not be emptied.
		if (mReadOnly)
			throw new ReadOnlyException("tried to clear read-only PropertyReference");

		for (int i = 0; i < mElementList.size(); i++)
		{
			// Elements go back to their factory before the list is cleared. A caller must not keep
			// a ReferenceElement after clear().
			ReferenceElementFactory.release((ReferenceElement) mElementList.get(i));
		}
		mElementList.clear();
		mContainsEmptySubscript = false;
		// The cached string and the removed-last reference describe the old elements, so both are
		// reset.
		mString = null;
		mRefWithLastPropertyRemoved = null;
	}

	/**
	 * Given the attribute name, this retrieves the embedded class name.
	 * 
	 * @param aAttribute - the property attribute
	 * @return java.lang.String the specific embedded page class of the property
	 */
	public static final String getEmbeddedClassFromAttribute(String aAttribute)
	{
		// Converts the attribute to a dictionary entry code and returns the specific embedded page
		// class recorded for that entry.
		String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(aAttribute);
		PropertyInfoBase propInfo = DictionaryCache.getPropertyInfo(entryCode);

		return propInfo.getSpecificEmbeddedPageClass();
	}

	/**
	 * Retrieves the property indicated by this PropertyReference, relative to the given page.
	 * Missing properties are created.
	 * <p>
	 * If <code>parentPage</code> contains a property named "Dude" and a page "NextLevel" that
	 * contains a property named "ThatOtherProp", you could invoke <code>get()</code> like this:
	 * 
	 * <pre>
	 * ClipboardProperty prop = PropertyReferencePool.get(&quot;Dude&quot;).get(parentPage);
	 * assertEquals(&quot;Dude&quot;, prop.getName());
	 * // or...
	 * prop = PropertyReferencePool.get(&quot;NextLevel.ThatOtherProp&quot;).get(parentPage);
	 * assertEquals(&quot;ThatOtherProp&quot;, prop.getName());
	 * </pre>
	 * 
	 * @param aBasePage <code>ClipboardPage</code> to access (origin page for relative references).
	 *        Cannot be <code>null</code>.
	 * @return ClipboardProperty the property object representation of this reference; <code>null</code>
	 *         if the property could not be retrieved
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 * @throws NoSuchReferenceException if the property cannot be created
	 * @throws InvalidReferenceException indexed a non-list property
	 */
	public final ClipboardProperty get(ClipboardPage aBasePage)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(),
					"get(ClipboardPage)", "cannot be null");

		// Named pages are looked up in the page's own directory, or in the thread's container when
		// the page has none.
		Object dir = aBasePage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		return doGet((PageDirectory) dir, aBasePage, true, false, false);
	}

	/**
	 * Returns the page named by the text before the first dot. When there is no such name, the
	 * relative page itself is returned.
	 */
	private final static ClipboardPage getNamedOrSymbolicBasePage(ClipboardPage aRelativePage, String aReference)
	{
		final String basePageName = getFirstPage(aReference);
		// An empty first name means the reference is relative, for example ".A.B".
		if (basePageName.length() == 0)
		{
			return aRelativePage;
		}
		Object dir = aRelativePage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		return getTopPage(aRelativePage, (PageDirectory) dir, basePageName);
	}

	/**
	 * Returns the reference from its first dot onward, using the same two-argument StringPool.add
	 * form that initialize() uses to take a tail. A reference with no dot, or one that starts with
	 * a dot, is returned unchanged. Example: "Page.A.B" becomes ".A.B".
	 */
	private final static String removeTopLevelPageName(final String aReference)
	{
		if ((aReference == null) || (aReference.length() == 0))
		{
			return aReference;
		}
		// find the first separator
		final int firstPeriodPos = aReference.indexOf('.');
		if (firstPeriodPos <= 0)
		{
			return aReference;
		}
		return StringPool.add(aReference, firstPeriodPos);
	}

	/**
	 * Determine the top-level page for the reference and adjust the reference to account for "top",
	 * "parent" and "<current>" references.
	 * 
	 * @param aRelativePage The page to use as the starting point for resolving the reference.
	 * @param aReference The reference to be resolved.
	 * @param aResults An array to hold the results of resolving the reference. If there are no errors, the
	 *            first entry in the
	 *            array will contain the base page for the reference and the second entry will contain the
	 *            adjusted
	 *            reference.
	 * @throws NoSuchParentForReferenceException
	 * @throws InvalidReferenceException
	 */
	public final static void navigateToBasePage(
			ClipboardPage aRelativePage, String aReference, Object[] aResults)
	{
		// With navigation disabled, the first name is always treated as a page name or a symbolic
		// page, and the rest is passed on unchanged.
		if (gDisableNavReferences)
		{
			aResults[0] = getNamedOrSymbolicBasePage(aRelativePage, aReference);
			aResults[1] = removeTopLevelPageName(aReference);
			return;
		}

		// ************* Nav Refs Support **************
		// Top, Parent and <current> compatibility support - navigation
		// Empty string indicates the base page
		int nPropSep = aReference.indexOf('.');
		// The position of the first '(' decides whether the leading name is a collection property,
		// as in "List(1).X", or a page name, as in "Page.X".
		int nCollectionSep = aReference.indexOf('(');

		// Starting values: by default the base page is the relative page and the reference is
		// passed on as it is.
		ClipboardPage cpCurrentBasePage = aRelativePage;
		String sCurrentReference = aReference;
		// This becomes false once a named page other than the relative page is chosen. Any
		// <current> found after that point has no context and is rejected.
		boolean bCurrentApplicable = true;
		// One-based element position, used only in error messages.
		int nReferenceElementNumber = 1;

		// Check to see if this is a top-level only reference; leading "current"
		// qualifiers don't make sense as we don't have any context
		if (nPropSep == -1)
		{
			// A single bare element with no dot and no parenthesis.
			if (nCollectionSep == -1)
			{
				// "Top" alone resolves to the top-level page with an empty reference, meaning the
				// page itself.
				if (aReference.equalsIgnoreCase("Top"))
				{
					aResults[0] = ((ClipboardObject) aRelativePage).getTopLevelPage("Code-");
					aResults[1] = "";
					return;
				}
				else if (aReference.equalsIgnoreCase("Parent"))
				{
					// With the check enabled, a "Parent" property on the page, or one defined for
					// the page's class in the dictionary, takes priority over the keyword.
					if (gCheckForNavRefNamedProperties)
					{
						ClipboardProperty cpNestedPage = aRelativePage.getIfPresent("Parent");
						if (cpNestedPage != null)
						{
							aResults[0] = aRelativePage;
							aResults[1] = aReference;
							return;
						}
						String sPageClass = aRelativePage.getClassName();
						ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary()
								.getImmutablePropertyInfo(sPageClass, "Parent");
						if (ipiRef != null)
						{
							aResults[0] = aRelativePage;
							aResults[1] = aReference;
							return;
						}
					}

					// "Parent" alone resolves to the parent page with an empty reference. A
					// top-level page has no parent, so the reference fails.
					ClipboardPage cpParent = aRelativePage.getParentPage();
					if (cpParent == null)
						throw new NoSuchParentForReferenceException("Unable to evaluate reference \""
								+ aReference + "\"; the first reference element, \"Parent\", "
								+ "could not be evaluated as this is a top level page.");
					aResults[0] = cpParent;
					aResults[1] = "";
					return;
				}
				else
				{
					// no significant (first) separator... just a page name
					aResults[0] = aRelativePage;
					// Any other bare name is resolved against the relative page.
					aResults[1] = aReference;
					return;
				}
			}
			// check to see if the collection property qualifier to the left of the
			// collection operator of the first reference (eg: CollectionProp(<current>))
			// is "<current>". This is invalid on the first element in any reference
			int nCollectionEndSep = aReference.indexOf(')', nCollectionSep);
			// A '(' without a matching ')' is passed through unchanged. Parsing rejects it later.
			if (nCollectionEndSep == -1)
			{
				// no significant (first) separator... just a page name
				aResults[0] = aRelativePage;
				aResults[1] = aReference;
				return;
			}
			// Example: for "List(<current>)" this is "<current>". A first element has no enclosing
			// context from which to take a current value.
			String sQualValue = aReference.substring(nCollectionSep + 1, nCollectionEndSep);
			if (sQualValue.equalsIgnoreCase("<current>"))
			{
				throw new InvalidReferenceException(aReference,
						"Invalid use of \"<current>\" qualifier; the staring reference ("
								+ aRelativePage.getReference() + ") provides no value for this context");
			}
			// A first element with an ordinary subscript, such as "List(3)", is resolved against
			// the relative page.
			aResults[0] = aRelativePage;
			aResults[1] = aReference;
			return;
		}
		else if (nPropSep == 0)
		{
			// leading dot: the reference is relative to aRelativePage
		}
		else
		{
			// non-leading member, check to see if there is separator for a
			// collection qualifier before the start separator. If the separator
			// does occur before the first property separator, check to see
			// if the first element before the qualifier is "<current>".
			if ((nCollectionSep != -1) && (nCollectionSep <= nPropSep))
			{
				// add a starting separator to the property and process
				sCurrentReference = StringUtils.concat(0, ".", aReference);
			}
			else
			{
				// This is the page name (or top/parent keyword)
				String sPageName;
				// The text before the first dot. It can be Top, Parent or a directory page name.
				sPageName = aReference.substring(0, nPropSep);

				if (sPageName.equalsIgnoreCase("Top"))
				{
					// Example: "Top.A.B" becomes the top-level page with ".A.B".
					cpCurrentBasePage = ((ClipboardObject) aRelativePage).getTopLevelPage("Code-");
					sCurrentReference = aReference.substring(nPropSep);
				}
				else if (sPageName.equalsIgnoreCase("Parent"))
				{
					// Example: "Parent.A" becomes the parent page with ".A". There is no
					// dictionary check here, unlike the bare "Parent" case.
					cpCurrentBasePage = aRelativePage.getParentPage();
					if (cpCurrentBasePage == null)
						throw new NoSuchParentForReferenceException("Unable to evaluate reference \""
								+ aReference + "\"; the reference element, \"Parent\", at position "
								+ nReferenceElementNumber + ", could not be evaluated as this is at a top level page.");
					sCurrentReference = aReference.substring(nPropSep);
				}
				else
				{
					// resolve the top-level page name into a page instance for the
					// subsequent reference resolution process
					Object dir = aRelativePage.getDirectory();

					if (dir == null)
						dir = ThreadContainer.get();

					// The name is resolved through the directory. <current> is allowed afterwards
					// only if the lookup returns the relative page itself.
					cpCurrentBasePage = getTopPage(aRelativePage, (PageDirectory) dir, sPageName);
					if (cpCurrentBasePage != aRelativePage)
					{
						bCurrentApplicable = false;
					}
					sCurrentReference = aReference.substring(nPropSep);
				}
				// The page name counts as element 1, so the scan below starts its numbering at 2.
				nReferenceElementNumber++;
			}
		}

		// Check for <current> along the reference path after the top-level page
		ArrayList alRewrittenRefParts = null;
		// Position where the next unwritten part of sCurrentReference begins. It is -1 once a
		// rewritten element is the last one.
		int nLastReferenceFragmentStart = 0;
		ArrayList alCurrentProperties = null;
		ArrayList alCurrentValues = null;

		// sCurrentReference always starts with '.' here. Each pass reads the element between
		// nStartAt and the next dot, or the end of the string.
		int nStartAt = 0;
		int nEndAt = sCurrentReference.indexOf('.', nStartAt + 1);
		while (nStartAt != -1)
		{
			String sElementName;
			if (nEndAt != -1)
			{
				sElementName = sCurrentReference.substring(nStartAt + 1, nEndAt);
			}
			else
			{
				sElementName = sCurrentReference.substring(nStartAt + 1);
			}

			boolean bIsSymbolicReference = false;
			// Top is accepted only as the first element. A later Top is an error unless the check
			// finds a real property with that name.
			if (sElementName.equalsIgnoreCase("Top"))
			{
				bIsSymbolicReference = true;

				// a property actually named "Top" is not a navigational reference
				if (gCheckForNavRefNamedProperties)
				{
					ClipboardProperty cpNestedPage = cpCurrentBasePage.getIfPresent("Top");
					if (cpNestedPage != null)
					{
						bIsSymbolicReference = false;
					}
					else
					{
						// The dictionary is checked using the class of the relative page, not the
						// class of the current base page.
						String sPageClass = aRelativePage.getClassName();
						ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary()
								.getImmutablePropertyInfo(sPageClass, "Top");
						if (ipiRef != null)
						{
							bIsSymbolicReference = false;
						}
					}
				}

				if (bIsSymbolicReference)
				{
					// Must be leading element
					throw new InvalidReferenceException(aReference,
							"The use of the \"Top\" reference element at position "
									+ nReferenceElementNumber + " is invalid; \"Top\" "
									+ "can only be used at the start of a reference");
				}
			}
			else if (sElementName.equalsIgnoreCase("Parent"))
			{
				// A series of leading Parent elements climbs one page for each element. Once any
				// element has been rewritten, Parent is no longer accepted.
				bIsSymbolicReference = true;

				// a property actually named "Parent" is not a navigational reference
				if (gCheckForNavRefNamedProperties)
				{
					ClipboardProperty cpNestedPage = cpCurrentBasePage.getIfPresent("Parent");
					if (cpNestedPage != null)
					{
						bIsSymbolicReference = false;
					}
					else
					{
						String sPageClass = aRelativePage.getClassName();
						ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary()
								.getImmutablePropertyInfo(sPageClass, "Parent");
						if (ipiRef != null)
						{
							bIsSymbolicReference = false;
						}
					}
				}

				if (bIsSymbolicReference)
				{
					// Must be leading element(s)
					if ((alRewrittenRefParts != null) && (alRewrittenRefParts.size() != 0))
						throw new InvalidReferenceException(aReference,
								"The use of the \"Parent\" reference element at position "
										+ nReferenceElementNumber + " is invalid; \"Parent\" "
										+ "can only be used at the start of a reference");
					// Climbing past the top-level page fails instead of returning null.
					cpCurrentBasePage = cpCurrentBasePage.getParentPage();
					if (cpCurrentBasePage == null)
						throw new NoSuchParentForReferenceException("Unable to evaluate reference \""
								+ aReference + "\"; the reference element, \"Parent\", at position "
								+ nReferenceElementNumber + ", could not be evaluated as this is at a top level page.");
				}
			}

			if (!bIsSymbolicReference)
			{
				// Only a subscript that is exactly "<current>", compared without regard to case,
				// is rewritten. Any other subscript is left as written.
				int nCollectionStart = sElementName.indexOf('(');
				if (nCollectionStart != -1)
				{
					int nCollectionEnd = sElementName.indexOf(')', nCollectionStart);
					if (nCollectionEnd != -1)
					{
						String sQualifierValue = sElementName.substring(nCollectionStart + 1,
								nCollectionEnd);
						if (sQualifierValue.equalsIgnoreCase("<current>"))
						{
							String sCollectionPropertyName = sElementName.substring(0, nCollectionStart);

							if (!bCurrentApplicable)
							{
								throw new InvalidReferenceException(aReference,
										"The use of <current> in position "
												+ nReferenceElementNumber + " cannot be evaluated "
												+ "this reference is on a different page than the starting reference");
							}

							// The current-value table depends only on the relative page, so it is
							// built once per call.
							if ((alCurrentProperties == null) || (alCurrentValues == null))
							{
								alCurrentProperties = new ArrayList();
								alCurrentValues = new ArrayList();
								calculateCurrentQualifierValues(aRelativePage, alCurrentProperties,
										alCurrentValues);
							}

							// Determine how many levels to adjust for this collection
							// by counting the levels from the target page to the page on
							// which the collection property will be located (ignoring
							// the target sub-page (if necessary)
							ClipboardPage cpStartingPoint = cpCurrentBasePage;
							// Counts the ancestors of the base page. A top-level page gives 0, and
							// that is the index into the table, which is ordered from the top
							// down.
							int nLevels = -1;
							while (cpStartingPoint != null)
							{
								cpStartingPoint = cpStartingPoint.getParentPage();
								++nLevels;
							}
							// The table has one entry per level above the relative page. A deeper
							// level has no current value.
							if (nLevels >= alCurrentProperties.size())
							{
								throw new InvalidReferenceException(
										aReference,
										"No context for <current> value on property \""
												+ sCollectionPropertyName
												+ "\" at position "
												+ nReferenceElementNumber
												+ "; this property is further embedded than original reference");
							}
							String sCurrentInfoPropertyName = (String) alCurrentProperties.get(nLevels);

							if (sCurrentInfoPropertyName == null)
							{
								throw new InvalidReferenceException(aReference,
										"No context for <current> value on property \""
												+ sCollectionPropertyName + "\" at position "
												+ nReferenceElementNumber
												+ "; unable to locate state information for this nested level");
							}
							// The collection named in the reference must be the one the relative
							// page actually sits in at that level.
							if (!sCurrentInfoPropertyName.equalsIgnoreCase(sCollectionPropertyName))
							{
								throw new InvalidReferenceException(aReference,
										"No value for <current> qualifier on property \""
												+ sCollectionPropertyName + "\" at position "
												+ nReferenceElementNumber
												+ "; this property was not part of the starting context "
												+ aRelativePage.getParentProperty().getReference());
							}

							String sCurrentPropertyValue = (String) alCurrentValues.get(nLevels);

							// A null value means that level is an embedded page, not a list or
							// group element.
							if (sCurrentPropertyValue == null)
							{
								throw new InvalidReferenceException(aReference,
										"No context for <current> value on property \""
												+ sCollectionPropertyName + "\" at position "
												+ nReferenceElementNumber
												+ "; this property is not a list or group.");
							}

							// Rebuild the reference
							if (alRewrittenRefParts == null)
								alRewrittenRefParts = new ArrayList();

							// We need to add 1 to account for the "." separator character
							sElementName = StringUtils.concat(0, sCurrentReference.substring(
									nLastReferenceFragmentStart, nStartAt + 1),
									sCollectionPropertyName, "(", sCurrentPropertyValue, ")");
							// Rewritten parts are kept in order and joined after the scan.
							alRewrittenRefParts.add(sElementName);

							// Update the indexes for the next loop-around
							nLastReferenceFragmentStart = nEndAt;
						}
					}
				}
			}

			// Moves to the next dot. When nEndAt is -1 the loop ends after this element.
			nStartAt = nEndAt;
			if (nStartAt != -1)
			{
				nEndAt = sCurrentReference.indexOf('.', nStartAt + 1);
			}

			// Bump up the element number
			nReferenceElementNumber++;
		}

		// Create the new reference
		if (alRewrittenRefParts != null)
		{
			StringBuffer sbNewReference = StringBufferFactory.acquire();
			while (alRewrittenRefParts.size() != 0)
			{
				// Each part is removed from the front of the list, so the parts are appended in
				// the order they were added.
				sbNewReference.append((String) alRewrittenRefParts.remove(0));
			}

			// Add the remaining portion (if necessary)
			if (nLastReferenceFragmentStart != -1)
			{
				// When a rewritten <current> was the last element, nLastReferenceFragmentStart is
				// -1 and nothing is left to append.
				sbNewReference.append(sCurrentReference.substring(nLastReferenceFragmentStart));
			}

			sCurrentReference = StringBufferFactory.exchangeForString(sbNewReference);
		}

		// On success the results array always holds the page at NAVIGATE_NEW_BASEPAGE and the
		// adjusted string at NAVIGATE_NEW_REFERENCE.
		aResults[0] = cpCurrentBasePage;
		aResults[1] = sCurrentReference;
	}

	/*
	 * Collects, from the top level down, the name of the collection property and the <current>
	 * value (group key or list index) for each level of the page's ancestry. Levels that are not
	 * list or group elements get the property name and a null value.
	 */
	private static void calculateCurrentQualifierValues(
			ClipboardPage aBasePage, ArrayList aCurrentProperties, ArrayList aCurrentValues)
	{
		// Walks up from the page. Entries are inserted at index 0, so the finished lists are
		// ordered from the top level down, with one entry per level.
		ClipboardPage cpCurrent = aBasePage;
		ClipboardPage cpTopPage = ((ClipboardObject) cpCurrent).getTopLevelPage("Code-");
		ClipboardProperty propCurrent = cpCurrent.getParentProperty();
		while (propCurrent != null)
		{
			// A group element records the group property's name and this element's key. The walk
			// then continues from the group property.
			if (propCurrent.isGroupElement())
			{
				aCurrentProperties.add(0, propCurrent.getParentProperty().getName());
				aCurrentValues.add(0, propCurrent.getName());
				// Next level up is the property hosting the group
				propCurrent = propCurrent.getParentProperty();
			}
			else if (propCurrent.isListElement())
			{
				aCurrentProperties.add(0, propCurrent.getParentProperty().getName());
				// A list element records its one-based index as a string.
				aCurrentValues.add(0, Integer.toString(propCurrent.indexOf()));
				// Next level up is the property hosting the list
				propCurrent = propCurrent.getParentProperty();
			}
			else
			{
				// A plain embedded page records its own property name with a null value. That null
				// is what the "not a list or group" error detects.
				aCurrentProperties.add(0, propCurrent.getName());
				aCurrentValues.add(0, null);
			}

			// Climb up the assembly
			if (cpTopPage == cpCurrent)
			{
				// Must be top-most page in this assembly
				propCurrent = null;
			}
			else
			{
				// Climbs to the page that holds the property. A detached property with no parent
				// page ends the walk.
				cpCurrent = propCurrent.getParentPage();
				if (cpCurrent == null)
				{
					propCurrent = null;
				}
				else
				{
					propCurrent = cpCurrent.getParentProperty();
				}
			}
		}
	}

	/**
	 * Retrieves the property indicated by the reference in the PropertyReference instance, resolving
	 * the top-level page through <code>aDirectory</code>. Missing properties are created.
	 * 
	 * @param aDirectory directory context
	 * @return a <code>ClipboardProperty</code> for this reference
	 * @throws NoSuchReferenceException if the reference cannot be resolved using the specified
	 *             <code>aDirectory</code>
	 * @throws InvalidReferenceException if the reference is invalid
	 * @see ClipboardPage
	 * @see ClipboardProperty
	 * @see PropertyReferencePool
	 */
	public final ClipboardProperty get(PageDirectory aDirectory)
	{
		// No base page is given, so relative references cannot resolve. The first element must
		// name a page in aDirectory.
		return doGet(aDirectory, null, true, false, false);
	}

	/**
	 * Retrieves the property indicated by this PropertyReference, relative to the given page, using
	 * <code>aDirectory</code> to look up named pages. Missing properties are created.
	 * 
	 * @param aBasePage <code>ClipboardPage</code> to access (origin page for relative references)
	 * @param aDirectory <code>PageDirectory</code> to search for pages
	 * @return <code>ClipboardProperty</code> the property object representation of this reference,
	 *         <code>null</code>
	 *         if the property could not be retrieved
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 * @throws NoSuchReferenceException if the property cannot be created.
	 */
	public final ClipboardProperty get(ClipboardPage aBasePage, PageDirectory aDirectory)
	{
		return doGet(aDirectory, aBasePage, true, false, false);
	}

	/**
	 * Retrieves the value of the property indicated by this PropertyReference as a String, relative
	 * to the given page. Missing properties are created.
	 * 
	 * @param aBasePage <code>ClipboardPage</code> to access (origin page for relative references).
	 *        Cannot be null
	 * @return String the property value as a string
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 * @throws NoSuchReferenceException if the property cannot be retrieved.
	 */
	public final String getString(ClipboardPage aBasePage)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(),
					"get(ClipboardPage)", "cannot be null");

		Object dir = aBasePage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		return doGetString((PageDirectory) dir, aBasePage, true);
	}

	/**
	 * Retrieves the value of the property indicated by this PropertyReference as a String, relative
	 * to the given page, without creating missing properties.
	 * 
	 * @param aBasePage <code>ClipboardPage</code> to access (origin page for relative references).
	 *        Cannot be null
	 * @return String the property value as a string, or null if the property is not present
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final String getStringIfPresent(ClipboardPage aBasePage)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(),
					"get(ClipboardPage)", "cannot be null");

		Object dir = aBasePage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		return doGetString((PageDirectory) dir, aBasePage, false);
	}

	/**
	 * Returns the parent page for this reference relative to <code>aTopLevelPage</code>, i.e. the
	 * page holding the last element of the reference. Missing pages are created.
	 * <p>
	 * For example, let <code>cp1</code> be a <code>ClipboardPage</code>, under which the following
	 * structure is present:<br>
	 * <ul>
	 * <li><code>cp1</code> (top-level page)<br>
	 * <li><code>cp1</code>.SObjectProp1 (list property)<br>
	 * <li><code>cp1</code>.SObjectProp1(4) (list element page)<br>
	 * <li><code>cp1</code>.SObjectProp1(4).NestedPageProp1 (embedded page)<br>
	 * <li><code>cp1</code>.SObjectProp1(4).NestedPageProp1.DeepProp2
	 * </ul>
	 * Setting
	 * 
	 * <pre>
	 * PropertyReference pr = PropertyReferencePool.get(&quot;SObjectProp1(4).NestedPageProp1.DeepProp2&quot;);
	 * ClipboardPage parentPage = pr.getParentPage(cp1);
	 * </pre>
	 * 
	 * , the value of <code>parentPage</code> is
	 * <code>cp1</code>.SObjectProp1(4).NestedPageProp1
	 * 
	 * @param aTopLevelPage the clipboard page used as the context for resolution of embedded references in
	 *            the property reference
	 * @return the parent page referenced by this property reference
	 */
	public final ClipboardPage getParentPage(ClipboardPage aTopLevelPage)
	{
		Object dir = aTopLevelPage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		// Missing pages along the path are created. The last element is not resolved.
		return (ClipboardPage) resolveEmbeddedPages((PageDirectory) dir, aTopLevelPage, true,
				false);
	}

	// resolves an index or symbolic subscript on a list property
	static ClipboardProperty getListElement(ClipboardProperty aListProp, String aSubscript,
			String aFullReference, boolean aOnlyIfPresent)
	{
		ClipboardProperty listElement = null;
		// A numeric subscript reads the one-based element at that index.
		if (isIndex(aSubscript))
		{
			if (aOnlyIfPresent)
			{
				// When only present elements are wanted, an index past the end gives null instead
				// of being created.
				if (aListProp.size() < stringToIndex(aSubscript))
					return null;
			}
			listElement = aListProp.getPropertyValue(stringToIndex(aSubscript));
		}
		else if (aSubscript.equalsIgnoreCase("<last>"))
		{
			// <last> on an empty list creates element 1 unless only present elements are wanted,
			// in which case it gives null.
			int size = aListProp.size();
			if (size > 0)
			{
				listElement = aListProp.getPropertyValue(size);
			}
			else if (!aOnlyIfPresent)
			{
				listElement = aListProp.getPropertyValue(1);
			}
		}
		else if (aSubscript.equalsIgnoreCase("<append>"))
		{
			if (!aOnlyIfPresent)
			{
				// Index -1 asks the list property for a new element at the end.
				listElement = aListProp.getPropertyValue(-1);
			}
		}
		else if (aSubscript.equalsIgnoreCase("<prepend>"))
		{
			if (!aOnlyIfPresent)
			{
				// <prepend> inserts a new property at position 1, so every existing element moves
				// down by one.
				aListProp.add(1, ClipboardPropertyFactory.acquire((ClipboardObject) aListProp));
				listElement = aListProp.getPropertyValue(1);
			}
		}
		else if (aSubscript.regionMatches(true, 0, "<insert>", 0, "<insert>".length()))
		{
			try
			{
				if (!aOnlyIfPresent)
				{
					// The number after <insert> is the one-based position. Example: "<insert>2"
					// inserts at 2. A missing or non-numeric number is reported as an invalid
					// reference.
					int insertPos = getSymbolicIndex(aSubscript);
					aListProp.add(insertPos, ClipboardPropertyFactory.acquire((ClipboardObject) aListProp));
					listElement = aListProp.getPropertyValue(insertPos);
				}
			}
			catch (NumberFormatException nfe)
			{
				throw new InvalidReferenceException(aFullReference, "subscript " + aSubscript
						+ " missing index for property " + aListProp.getName());
			}
		}
		else
		{
			// Only <last>, <append>, <prepend> and <insert>n are recognised.
			throw new InvalidReferenceException(aFullReference,
					"unrecognized symbolic " + aSubscript + " subscript");
		}

		return listElement;
	}

	/**
	 * Reads or creates a property off of a page.
	 * 
	 * @param aDirectory the <code>PageDirectory</code> used to look up named pages
	 * @param aBasePage the base page
	 * @param createMissingProps <code>true</code> if missing properties should be created in the
	 *            page;
	 *            false if <code>null</code> should be returned for missing properties
	 * @return ClipboardProperty the property corresponding to the reference
	 * @throws NoSuchReferenceException the <code>PropertyReference</code> cannot resolve to the
	 *             last
	 *             <code>ClipboardProperty</code> in its list of elements.
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	private ClipboardProperty doGet(
			PageDirectory aDirectory, ClipboardPage aBasePage, boolean createMissingProps,
			boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup)
	{
		// Resolves the page that holds the last element. It is null only when a page is missing
		// and creation is off.
		ClipboardPage curPage = (ClipboardPage) resolveEmbeddedPages(aDirectory, aBasePage,
				createMissingProps, false);
		if (curPage == null)
			return null;

		// The last element carries the property name and any subscript to apply.
		ReferenceElement curElement = getElement(size() - 1);

		// Get the property (or return null if it doesn't exist)
		ClipboardProperty curProperty = null;

		if (createMissingProps)
		{
			// In create mode getProperty is expected to create a missing property, so null here is
			// a failure, not absence.
			curProperty = curPage.getProperty(curElement.getName());
			if (curProperty == null)
			{
				throw new NoSuchReferenceException(toString()
						+ "\tProblem detected during retrieval of " + curElement.getName());
			}
			if (curElement.getSubscript().length() == 0)
				return curProperty;
			if (isSymbolic(curElement.getSubscript()))
			{

				// A property whose mode is '?' may be indexed as if it were a list.
				if (curProperty.isList() || ((ClipboardPropertyAPI) curProperty).checkMode() == '?')
				{
					return getListElement(curProperty, curElement.getSubscript(), toString(), false);
				}
				else
					throw new InvalidReferenceException(toString(), "non-list property '"
							+ curElement.getName() + "' has a subscript");

			}
			if (isIndex(curElement.getSubscript()))
			{
				if (curProperty.isList() || ((ClipboardPropertyAPI) curProperty).checkMode() == '?')
				{
					// Index subscripts are one-based.
					return curProperty.getPropertyValue(stringToIndex(curElement.getSubscript()));
				}
				else
					throw new InvalidReferenceException(toString(), "non-list property '"
							+ curElement.getName() + "' has a subscript");

			}
			// group subscript: get the named entry
			if (((ClipboardPropertyAPI) curProperty).checkMode() == '?')
				((ClipboardPropertyAPI) curProperty).setMode('U');

			curProperty = curProperty.getPropertyValue(curElement.getSubscript());

		}
		else
		{
			// The avoid flags are passed to the page's lookup only on this read path.
			curProperty = ((ClipboardPageAPI) curPage).getIfPresent(curElement.getName(),
					aAvoidAutoChain, aAvoidJavaPropLookup);
			if (curProperty == null)
				return null;
			if (isSymbolic(curElement.getSubscript()))
			{
				// These subscripts name an element that does not exist yet, so a read finds
				// nothing.
				if (curElement.getSubscript().equalsIgnoreCase("<append>")
						|| curElement.getSubscript().equalsIgnoreCase("<prepend>")
						|| curElement.getSubscript().regionMatches(true, 0, "<insert>", 0,
								"<insert>".length()))
				{
					// This is valid because it is a get and if the get was triggered,
					// an append obviously won't match.
					return null;
				}
				else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
				{
					if (curProperty.size() > 0)
						return curProperty.getPropertyValue(curProperty.size());
					else
						return null;
				}
				else
				{
					// unrecognized symbolic subscript
					throw new InvalidReferenceException(toString(), "unrecognized symbolic "
							+ curElement.getSubscript() + " subscript for property "
							+ curElement.getName());
				}
			}
			else if (isIndex(curElement.getSubscript()))
			{
				if (curProperty.isList() || ((ClipboardPropertyAPI) curProperty).checkMode() == '?')
				{
					int desiredIndex = stringToIndex(curElement.getSubscript());
					// An index past the end gives null instead of growing the list.
					if (curProperty.size() >= desiredIndex)
					{
						curProperty = curProperty.getPropertyValue(desiredIndex);
					}
					else
						return null;
				}
				else
					throw new InvalidReferenceException(toString(), "non-list property '"
							+ curElement.getName() + "' has a subscript");
			}
			else
			{
				// A group key is read as a property of the page value, without creating it.
				if (curElement.getSubscript().length() > 0)
				{
					curPage = curProperty.getPageValue();
					curProperty = ((ClipboardPageAPI) curPage).getIfPresent(
							curElement.getSubscript(), aAvoidAutoChain, aAvoidJavaPropLookup);
				}
			}
		}

		return curProperty;
	}

	/**
	 * Reads or creates a property off of a page and returns its value as a string.
	 * 
	 * @param aDirectory the <code>PageDirectory</code> used to look up named pages
	 * @param createMissingProps <code>true</code> if missing properties should be created in the
	 *            page;
	 *            false if <code>null</code> should be returned for missing properties
	 * @return String the property contents corresponding to the reference
	 * @throws InvalidReferenceException the <code>PropertyReference</code> tries to index a
	 *             non-list
	 *             collection property or uses an unrecognized symbolic subscript
	 * @throws NoSuchReferenceException the <code>PropertyReference</code> cannot resolve to the
	 *             last
	 *             <code>ClipboardProperty</code> in its list of elements
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	private String doGetString(
			PageDirectory aDirectory, ClipboardPage aBasePage, boolean createMissingProps)
	{
		// Passing true lets the walk stop at a lightweight list, so a row and column value can be
		// read without building element pages.
		ClipboardObject curObject = resolveEmbeddedPages(aDirectory, aBasePage, createMissingProps,
				true);
		if (curObject == null)
			return null;

		if (curObject instanceof ClipboardProperty)
		{
			// lightweight list: read the value directly from the list row
			ReferenceElement curElement = getElement(size() - 2);
			ClipboardProperty curProperty = (ClipboardProperty) curObject;
			String stringRow = curElement.getSubscript();
			// Symbolic subscripts other than <last> leave the row at 0.
			int row = 0;
			if (isSymbolic(stringRow))
			{
				if (stringRow.equalsIgnoreCase("<last>"))
					row = curProperty.size();
			}
			else
				row = stringToIndex(stringRow);
			return curProperty.getStringValue(row, getNodeName(size() - 1));
		}
		else
		{
			ClipboardPage curPage = (ClipboardPage) curObject;
			ReferenceElement curElement = getElement(size() - 1);

			if (createMissingProps)
			{
				// A plain property is read through the page, which creates it if it is missing.
				if (curElement.getSubscript().length() == 0)
				{
					return curPage.getString(curElement.getName());
				}

				// get and set the property if it doesn't yet exist

				ClipboardProperty curProperty = curPage.getProperty(curElement.getName());
				if (curProperty == null)
				{
					throw new NoSuchReferenceException(toString()
							+ "\tProblem detected during retrieval of " + curElement.getName());
				}

				if (isSymbolic(curElement.getSubscript()))
				{
					if (!curProperty.isList()
							&& ((ClipboardPropertyAPI) curProperty).checkMode() != '?')
					{
						throw new InvalidReferenceException(toString(), "non-list property '"
								+ curElement.getName() + "' has a subscript");
					}
					if (curElement.getSubscript().equalsIgnoreCase("<last>"))
					{
						if (curProperty.size() > 0)
						{
							return curProperty.getStringValue(curProperty.size());
						}

						// If list is empty, and <last> is specified, an empty element is added.
						curProperty.add(ClipboardPropertyFactory.acquire((ClipboardObject) curProperty));
						return curProperty.getStringValue(1);
					}
					else if (curElement.getSubscript().equalsIgnoreCase("<append>"))
					{
						// Index -1 asks the list property for a new element at the end.
						return curProperty.getStringValue(-1);
					}
					else if (curElement.getSubscript().equalsIgnoreCase("<prepend>"))
					{
						curProperty.add(1, ClipboardPropertyFactory.acquire((ClipboardObject) curProperty));
						return curProperty.getStringValue(1);
					}
					else if (StringUtils.toLowerCase(null, curElement.getSubscript()).startsWith(
							StringUtils.toLowerCase(null, "<insert>")))
					{
						try
						{
							int insertPos = getSymbolicIndex(curElement.getSubscript());
							curProperty.add(insertPos,
									ClipboardPropertyFactory.acquire((ClipboardObject) curProperty));
							return curProperty.getStringValue(insertPos);
						}
						catch (NumberFormatException nfe)
						{
							throw new InvalidReferenceException(toString(), "subscript "
									+ curElement.getSubscript() + " missing index for property "
									+ curElement.getName());
						}
					}
					else
					{
						throw new InvalidReferenceException(toString(), "unrecognized symbolic "
								+ curElement.getSubscript() + " subscript");
					}
				}
				else if (isIndex(curElement.getSubscript()))
				{
					if (!curProperty.isList()
							&& ((ClipboardPropertyAPI) curProperty).checkMode() != '?')
					{
						throw new InvalidReferenceException(toString(), "non-list property '"
								+ curElement.getName() + "' has a subscript");
					}
					return curProperty.getStringValue(stringToIndex(curElement.getSubscript()));
				}
				// Group key: mode '?' becomes 'U', then the key is read as a property of the page
				// value.
				if (((ClipboardPropertyAPI) curProperty).checkMode() == '?')
					((ClipboardPropertyAPI) curProperty).setMode('U');
				curPage = curProperty.getPageValue();
				return curPage.getString(curElement.getSubscript());
			}
			else
			{
				if (curElement.getSubscript().length() == 0)
				{
					// get the requested property, without creating one
					return curPage.getStringIfPresent(curElement.getName());
				}

				// get the collection property
				ClipboardProperty curProperty = curPage.getIfPresent(curElement.getName());
				if (curProperty == null)
				{
					return null;
				}

				if (isSymbolic(curElement.getSubscript()))
				{
					if (curElement.getSubscript().equalsIgnoreCase("<append>")
							|| curElement.getSubscript().equalsIgnoreCase("<prepend>")
							|| curElement.getSubscript().regionMatches(true, 0, "<insert>", 0,
									"<insert>".length()))
					{
						// these subscripts refer to no existing element
						return null;
					}
					else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
					{
						// return last element only if there's one, else null
						if (curProperty.size() > 0)
							return curProperty.getStringValue(curProperty.size());
						else
							return null;
					}
					else
					{
						// unrecognized symbolic subscript
						throw new InvalidReferenceException(toString(), "unrecognized symbolic "
								+ curElement.getSubscript() + " subscript for property "
								+ curElement.getName());
					}
				}
				else if (isIndex(curElement.getSubscript()))
				{
					if (!curProperty.isList()
							&& ((ClipboardPropertyAPI) curProperty).checkMode() != '?')
					{
						throw new InvalidReferenceException(toString(), "non-list property '"
								+ curElement.getName() + "' has a subscript");
					}
					int desiredIndex = stringToIndex(curElement.getSubscript());
					// One-based index. Reading past the end gives null.
					if (curProperty.size() >= desiredIndex)
					{
						return curProperty.getStringValue(desiredIndex);
					}
					else
						return null;
				}
				curPage = curProperty.getPageValue();
				return curPage.getStringIfPresent(curElement.getSubscript());
			}
		}
	}

	/**
	 * Reads a property off a page. If the property does not exist, <code>null</code> is returned.
	 * 
	 * @param aBasePage the base page
	 * @return ClipboardProperty the property corresponding to the reference
	 * @throws InvalidParameterException <code>aBasePage</code> is <code>null</code>
	 * @throws InvalidReferenceException the <code>PropertyReference</code> tries to index a
	 *             non-list
	 *             collection property
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage)
	{

		// Reads without creating, with both lookup avoid flags off.
		return getIfPresent(aBasePage, false, false);
	}

	/**
	 * Reads a property off a page. If the property does not exist, <code>null</code> is returned.
	 * Named pages are looked up in <code>aDirectory</code>.
	 * 
	 * @param aDirectory the <code>PageDirectory</code> to search for pages
	 * @return <code>ClipboardProperty</code> the property object representation of this reference,
	 *         <code>null</code> if the property could not be retrieved
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final ClipboardProperty getIfPresent(PageDirectory aDirectory)
	{

		return getIfPresent(aDirectory, false, false);
	}

	/**
	 * Reads a property off a page. If the property does not exist, <code>null</code> is returned.
	 * 
	 * @param aBasePage the base page
	 * @param aDirectory the <code>PageDirectory</code> to search for pages
	 * @return ClipboardProperty the property corresponding to the reference
	 * @throws InvalidReferenceException the <code>PropertyReference</code> tries to index a
	 *             non-list
	 *             collection property
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, PageDirectory aDirectory)
	{
		return getIfPresent(aBasePage, aDirectory, false, false);
	}

	/**
	 * Reads a property off a page. If the property does not exist, <code>null</code> is returned.
	 * 
	 * @param aBasePage the base page
	 * @return ClipboardProperty the property corresponding to the reference
	 * @throws InvalidParameterException <code>aBasePage</code> is <code>null</code>
	 * @throws InvalidReferenceException the <code>PropertyReference</code> tries to index a
	 *             non-list
	 *             collection property
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final ClipboardProperty getIfPresent(
			ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(),
					"getIfPresent(ClipboardPage)", "cannot be null");

		Object dir = aBasePage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		return doGet((PageDirectory) dir, aBasePage, false, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	/**
	 * Reads a property off a page. If the property does not exist, <code>null</code> is returned.
	 * 
	 * @param aDirectory the <code>PageDirectory</code> to search for pages
	 * @return ClipboardProperty the property corresponding to the reference
	 * @throws InvalidReferenceException the <code>PropertyReference</code> tries to index a
	 *             non-list
	 *             collection property
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final ClipboardProperty getIfPresent(PageDirectory aDirectory, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup)
	{
		return doGet(aDirectory, null, false, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	/**
	 * Reads a property off a page. If the property does not exist, <code>null</code> is returned.
	 * Named pages are looked up in <code>aDirectory</code>.
	 * 
	 * @param aBasePage the <code>ClipboardPage</code> (origin page for relative
	 *        references)
	 * @param aDirectory the <code>PageDirectory</code> to search for pages
	 * @return ClipboardProperty the property corresponding to the reference
	 * @throws InvalidReferenceException the <code>PropertyReference</code> tries to index a
	 *             non-list
	 *             collection property
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final ClipboardProperty getIfPresent(
			ClipboardPage aBasePage, PageDirectory aDirectory, boolean aAvoidAutoChain,
			boolean aAvoidJavaPropLookup)
	{
		return doGet(aDirectory, aBasePage, false, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	/**
	 * Walks all but the last element of the reference and returns the page holding the last
	 * element, resolving Top, Parent and &lt;current&gt;. If <code>aAllowLightweightListAtEnd</code>
	 * is set and the next-to-last element indexes a lightweight list, that list property is returned.
	 * 
	 * @return the resolved page (or lightweight list property), or <code>null</code> if a page is
	 *         missing and <code>aCreateMissingProps</code> is false
	 */
	private ClipboardObject resolveEmbeddedPages(
			PageDirectory aDirectory, ClipboardPage aBasePage, boolean aCreateMissingProps,
			boolean aAllowLightweightListAtEnd)
	{
		// With navigation disabled, the first element is always resolved as a page name up front
		// and the walk starts at element 1.
		ClipboardPage curPage = gDisableNavReferences ? getTopPage(aBasePage, aDirectory) : aBasePage;
		if (gDisableNavReferences && curPage == null)
			return null;

		ReferenceElement curElement = null;
		ClipboardProperty curProperty = null;
		// With navigation enabled, the walk starts at element 0 so that Top, Parent and the page
		// name are handled inside the loop.
		int elementIndex = gDisableNavReferences ? 1 : 0;
		// Becomes false once a named page is chosen, because <current> only has meaning relative
		// to aBasePage.
		boolean bAllowCurrentSubscript = true;
		ArrayList alCurrentPropertyNames = null;
		ArrayList alCurrentPropertyValues = null;

		// Every element except the last names a page on the path. The last element is resolved by
		// the caller.
		while (!isLastElement(elementIndex))
		{
			curElement = getElement(elementIndex);
			if (!gDisableNavReferences)
			{
				if (curElement.getName().equalsIgnoreCase("Top"))
				{
					boolean bIsSymbolicReference = true;
					if (gCheckForNavRefNamedProperties)
					{
						if (curPage.getIfPresent("Top") != null)
						{
							bIsSymbolicReference = false;
						}
						else
						{
							String sPageClass = curPage.getClassName();
							ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary()
									.getImmutablePropertyInfo(sPageClass, "Top");
							if (ipiRef != null)
							{
								bIsSymbolicReference = false;
							}
						}
					}
					if (bIsSymbolicReference)
					{
						// A symbolic Top moves to the top-level page and uses up the element.
						curPage = ((ClipboardObject) curPage).getTopLevelPage("Code-");
						elementIndex++;
						continue;
					}
				}
				else if (curElement.getName().equalsIgnoreCase("Parent"))
				{
					boolean bIsSymbolicReference = true;
					if (gCheckForNavRefNamedProperties)
					{
						if (curPage.getIfPresent("Parent") != null)
						{
							bIsSymbolicReference = false;
						}
						else
						{
							String sPageClass = curPage.getClassName();
							ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary()
									.getImmutablePropertyInfo(sPageClass, "Parent");
							if (ipiRef != null)
							{
								bIsSymbolicReference = false;
							}
						}
					}
					if (bIsSymbolicReference)
					{
						// A symbolic Parent climbs one page. It can repeat, so "Parent.Parent.X"
						// climbs two pages.
						curPage = curPage.getParentPage();
						if (curPage == null)
							throw new NoSuchParentForReferenceException(
									"The Parent reference at position "
											+ (elementIndex + 1)
											+ " in reference "
											+ mString
											+ " is invalid since the current context is a top level page");
						elementIndex++;
						continue;
					}
				}
				else if (elementIndex == 0 && size() > 1)
				{
					// the first element names the top-level page
					curPage = getTopPage(aBasePage, aDirectory);
					bAllowCurrentSubscript = false;
					if (curPage == null)
						return null;
					elementIndex++;
					continue;
				}
			}

			// getProperty creates a missing property, so the walk builds pages even when creation
			// is off. Only the list branches below check aCreateMissingProps.
			curProperty = curPage.getProperty(curElement.getName());
			((ClipboardPropertyBase) curProperty).lookupDictionaryDefinition();
			// A page property that is defined as a reference is resolved before its page value is
			// used.
			if (!ClipboardPropertyBase.gDisableReferenceProperties && curProperty.isPage()
					&& curProperty.isDefinedAsReference())
			{
				((ClipboardPropertyAPI) curProperty).resolveReferenceProperty();
			}

			String sCurrentElementSubscript = curElement.getSubscript();
			// An element with no subscript must be a single page. A list needs an index in order
			// to reach a page.
			if (sCurrentElementSubscript.length() == 0)
			{
				if (curProperty.isList())
					throw new InvalidReferenceException(toString(), "list property '"
							+ curElement.getName() + "' must have an index");
				curPage = curProperty.getPageValue();
			}
			else
			{
				// <current> is replaced by the relative page's own key or index at the matching
				// level.
				if (!gDisableNavReferences && sCurrentElementSubscript.equalsIgnoreCase("<current>"))
				{
					if (!bAllowCurrentSubscript)
					{
						throw new InvalidReferenceException(
								mString,
								"Unable to determine value for <current>; "
										+ "reference is to a named page different from the starting context");
					}

					// Only need to calculate once
					if ((alCurrentPropertyNames == null) || (alCurrentPropertyValues == null))
					{
						alCurrentPropertyNames = new ArrayList();
						alCurrentPropertyValues = new ArrayList();
						calculateCurrentQualifierValues(
								aBasePage,
								alCurrentPropertyNames,
								alCurrentPropertyValues);
					}

					// count the levels from the current page up to the top level
					ClipboardPage cpStartingPoint = curPage;
					// Levels are counted from the page that holds this property, which serves as
					// the index into the top-down table.
					int nLevels = -1;
					while (cpStartingPoint != null)
					{
						cpStartingPoint = cpStartingPoint.getParentPage();
						++nLevels;
					}
					if (nLevels >= alCurrentPropertyNames.size())
					{
						throw new InvalidReferenceException(mString,
								"No context for <current> value on property \"" + curElement.getName()
										+ "\"; this property is further embedded than original reference");
					}
					String sCurrentInfoPropertyName = (String) alCurrentPropertyNames.get(nLevels);

					if (sCurrentInfoPropertyName == null)
					{
						throw new InvalidReferenceException(mString,
								"No context for <current> value on property \"" + curElement.getName()
										+ "\"; unable to locate state information for this nested level");
					}
					if (!sCurrentInfoPropertyName.equalsIgnoreCase(curElement.getName()))
					{
						throw new InvalidReferenceException(
								mString,
								"No context for <current> value on property \""
										+ curElement.getName()
										+ "\"; "
										+ "this property was not part of the starting context "
										+ aBasePage.getParentProperty().getReference());
					}

					String sCurrentPropertyValue = (String) alCurrentPropertyValues.get(nLevels);
					if (sCurrentPropertyValue == null)
					{
						throw new InvalidReferenceException(mString,
								"No context for <current> value on property \"" + curElement.getName()
										+ "\"; this property is not a list or group.");
					}
					// From here on the current value acts as if it had been written as the
					// subscript. The group branch below still passes the original subscript to
					// resolveReferenceProperty.
					sCurrentElementSubscript = sCurrentPropertyValue;
				}

				// Only lists, groups and properties in mode 'S' or '?' may take a subscript.
				if (!curProperty.isList() && !curProperty.isGroup()
						&& ((ClipboardPropertyAPI) curProperty).checkMode() != 'S'
						&& ((ClipboardPropertyAPI) curProperty).checkMode() != '?')
				{
					throw new InvalidReferenceException(toString(), "non-list property '"
							+ curElement.getName() + "' has a subscript");
				}

				// A subscript that is neither an index nor symbolic is a group key.
				if (!isIndex(sCurrentElementSubscript) && !isSymbolic(sCurrentElementSubscript))
				{
					// group subscript
					if (!curProperty.isGroup() && ((ClipboardPropertyAPI) curProperty).checkMode() != 'S'
							&& ((ClipboardPropertyAPI) curProperty).checkMode() != '?')
					{
						throw new InvalidReferenceException(toString(),
								"invalid index for list property " + curElement.getName());
					}
					// An untyped property indexed by a key becomes a group, mode 'G'.
					if (((ClipboardPropertyAPI) curProperty).checkMode() == '?')
						((ClipboardPropertyAPI) curProperty).setMode('G');
					if (!ClipboardPropertyBase.gDisableReferenceProperties && curProperty.isDefinedAsReference())
					{
						((ClipboardPropertyAPI) curProperty).resolveReferenceProperty(curElement.getSubscript());
					}
					curPage = curProperty.getPageValue();
					// The group entry is read as a page of the group's page value.
					curPage = curPage.getPage(sCurrentElementSubscript);
				}
				else
				{
					// list subscript
					if (!curProperty.isList() && ((ClipboardPropertyAPI) curProperty).checkMode() != '?')
					{
						throw new InvalidReferenceException(toString(),
								"invalid subscript for non-list property " + curElement.getName());
					}
					// Lists in mode 'l', 'o' or 'y' hold no pages, so no element can follow them.
					if (((ClipboardPropertyAPI) curProperty).checkMode() == 'l'
							|| ((ClipboardPropertyAPI) curProperty).checkMode() == 'o'
							|| ((ClipboardPropertyAPI) curProperty).checkMode() == 'y')
					{
						throw new InvalidReferenceException(toString(), "Non-Page List property '"
								+ curElement.getName() + "'cannot be further dereferenced");
					}

					if (isSymbolic(sCurrentElementSubscript))
					{
						if (sCurrentElementSubscript.equalsIgnoreCase("<last>"))
						{
							// The lightweight list is returned only when the caller allows it and
							// the next element is the last one.
							if (aAllowLightweightListAtEnd && isLastElement(elementIndex + 1)
									&& curProperty.isLightweight())
							{
								return (ClipboardObject) curProperty;
							}
							if (curProperty.size() > 0)
							{
								curPage = curProperty.getPageValue(curProperty.size());
							}
							else
							{
								if (!aCreateMissingProps)
									return null;
								// <last> on an empty list in create mode adds an element in mode
								// 'S' and continues into it.
								curProperty.add(ClipboardPropertyFactory.acquire((ClipboardObject) curProperty, 'S'));
								curPage = curProperty.getPageValue(1);
							}
						}
						else if (sCurrentElementSubscript.equalsIgnoreCase("<append>"))
						{
							if (!aCreateMissingProps)
								return null;
							// Index -1 asks the list property for a new element at the end.
							curPage = curProperty.getPageValue(-1);
						}
						else if (sCurrentElementSubscript.equalsIgnoreCase("<prepend>"))
						{
							if (!aCreateMissingProps)
								return null;
							// <prepend> inserts at position 1, so every existing element moves
							// down by one.
							curProperty.add(1, ClipboardPropertyFactory.acquire((ClipboardObject) curProperty, 'S'));
							curPage = curProperty.getPageValue(1);
						}
						else if (sCurrentElementSubscript.regionMatches(true, 0, "<insert>", 0,
								"<insert>".length()))
						{
							if (!aCreateMissingProps)
								return null;
							try
							{
								// <insert>n inserts at one-based position n. A missing number is
								// reported as an invalid reference.
								int insertPos = getSymbolicIndex(sCurrentElementSubscript);
								curProperty.add(insertPos,
										ClipboardPropertyFactory.acquire((ClipboardObject) curProperty, 'S'));
								curPage = curProperty.getPageValue(insertPos);
							}
							catch (NumberFormatException nfe)
							{
								throw new InvalidReferenceException(toString(), "subscript "
										+ sCurrentElementSubscript + " missing index for property "
										+ curElement.getName());
							}
						}
						else
						{
							throw new InvalidReferenceException(toString(), "unrecognized symbolic "
									+ sCurrentElementSubscript + " subscript for property "
									+ curElement.getName());
						}
					}
					else
					{
						if (aAllowLightweightListAtEnd && isLastElement(elementIndex + 1)
								&& curProperty.isLightweight())
						{
							return (ClipboardObject) curProperty;
						}
						int index = stringToIndex(sCurrentElementSubscript);
						// In read mode an index past the end stops the walk with null.
						if (curProperty.size() < index && !aCreateMissingProps)
							return null;
						// Only the needed element of a reference list is resolved.
						if (curProperty.isDefinedAsReference())
						{
							((ClipboardPropertyAPI) curProperty).resolveReferenceProperty(index);
						}
						curPage = curProperty.getPageValue(index);
					}
				}
			}
			elementIndex++;
		}

		// This is a page unless the lightweight-list return above was taken.
		return (ClipboardObject) curPage;
	}

	/**
	 * A one-element reference has no page name, so it resolves to aBasePage.
	 */
	private ClipboardPage getTopPage(ClipboardPage aBasePage, PageDirectory aDirectory)
	{
		String topPageName = "";
		if (size() > 1)
			topPageName = getNodeName(0);

		return getTopPage(aBasePage, aDirectory, topPageName);
	}

	/**
	 * Resolves a top-level page name: "parent" and "top" are resolved relative to
	 * <code>aBasePage</code>, other names are looked up in <code>aDirectory</code>. An empty name
	 * returns <code>aBasePage</code>.
	 */
	private static ClipboardPage getTopPage(ClipboardPage aBasePage, PageDirectory aDirectory, String aPageName)
	{
		ClipboardPage topPage = aBasePage;
		// An empty name always returns aBasePage, which may itself be null.
		if (aPageName.length() > 0)
		{
			if (aPageName.equalsIgnoreCase("parent"))
			{
				// Parent and Top need a base page. Without one they give null instead of failing.
				if (aBasePage == null)
				{
					topPage = null;
				}
				else
				{
					topPage = aBasePage.getParentPage();
					if (topPage == null)
						throw new NoSuchParentForReferenceException("Top level page 'parent' cannot be resolved.");
				}
			}
			else if (aPageName.equalsIgnoreCase("top"))
			{
				if (aBasePage == null)
				{
					topPage = null;
				}
				else
				{
					topPage = ((ClipboardObject) aBasePage).getTopLevelPage("Code-");
				}
			}
			else
			{
				// Only named pages need a directory. A null directory fails here even when
				// aBasePage is given.
				if (aDirectory == null)
					throw new InvalidParameterException("aDirectory", "PropertyReference",
							"getTopPage(ClipboardPage, PageDirectory, ClipboardPage)", "cannot be null");

				topPage = aDirectory.getPage(aPageName);
			}
		}
		return topPage;
	}

	/**
	 * Sets a value off a page. This resolves the possibly nested hierarchy of pages named by the
	 * PropertyReference and sets the value of the target property.
	 * 
	 * @param aBasePage <code>ClipboardPage</code> to access (origin page for relative references).
	 *            Cannot be <code>null</code>.
	 * @param aValue new value to set
	 * @throws InvalidReferenceException if the reference cannot be resolved
	 */
	public final void put(ClipboardPage aBasePage, Object aValue)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(),
					"put(ClipboardPage, Object)", "cannot be null");

		Object dir = aBasePage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		doPut((PageDirectory) dir, aBasePage, aValue);
	}

	/**
	 * Replaces the subscript of the given element of a reference.
	 * 
	 * @param aReference the reference
	 * @param aNode index of the element whose subscript is replaced
	 * @param aNewSubscript the new list index
	 * @return the new reference string
	 */
	public static final String replaceSubscript(String aReference, int aNode, int aNewSubscript)
	{
		// The pooled reference is not modified. The result comes from a separate pooled reference.
		PropertyReference ref = PropertyReferencePool.get(aReference);
		ref = ref.replaceSubscript(aNode, aNewSubscript);
		return ref.toString();
	}

	/**
	 * Replaces the subscript of the last element of a reference.
	 * 
	 * @param aReference the reference
	 * @param aNewSubscript the new list index
	 * @return the new reference string
	 */
	public static final String replaceLastSubscript(String aReference, int aNewSubscript)
	{
		PropertyReference ref = PropertyReferencePool.get(aReference);
		// The last element is replaced. Example: ("Page.L(2)", 5) gives "Page.L(5)".
		ref = ref.replaceSubscript(ref.size() - 1, aNewSubscript);
		return ref.toString();
	}

	/**
	 * Sets a value off a page. This resolves the possibly nested hierarchy of pages named by the
	 * PropertyReference and sets the value of the target property.
	 * 
	 * @param aDirectory Page-holding <code>PageDirectory</code> used to resolve
	 *            the first <code>ClipboardPage</code> of this property reference
	 * @param aValue new value to set
	 * @throws InvalidReferenceException if the reference cannot be resolved
	 */
	public final void put(PageDirectory aDirectory, Object aValue)
	{
		doPut(aDirectory, null, aValue);
	}

	private void doPut(PageDirectory aDirectory, ClipboardPage aBasePage, Object aValue)
	{
		// A put always creates missing pages along the path.
		ClipboardPage curPage =
				(ClipboardPage) resolveEmbeddedPages(aDirectory, aBasePage, true, false);

		if (curPage == null)
			throw new InvalidReferenceException(toString(), "put failed");

		ReferenceElement curElement = getElement(size() - 1);

		if (isSymbolic(curElement.getSubscript()))
		{
			ClipboardProperty curProperty = curPage.getProperty(curElement.getName());
			// <append> adds the value at the end of the list.
			if (curElement.getSubscript().equalsIgnoreCase("<append>"))
				curProperty.add(aValue);
			else if (curElement.getSubscript().equalsIgnoreCase("<prepend>"))
				curProperty.add(1, aValue);
			else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
			{
				// <last> replaces the last element by removing it and appending the value. On an
				// empty list it simply appends.
				int sizeOfList = curProperty.size();
				if (sizeOfList > 0)
				{
					curProperty.remove(sizeOfList);
				}
				curProperty.add(aValue);
			}
			else if (StringUtils.toLowerCase(null, curElement.getSubscript()).startsWith(
					StringUtils.toLowerCase(null, "<insert>")))
			{
				try
				{
					// <insert>n adds the value at one-based position n.
					int insertPos = getSymbolicIndex(curElement.getSubscript());
					curProperty.add(insertPos, aValue);
				}
				catch (NumberFormatException nfe)
				{
					throw new InvalidReferenceException(toString(), "subscript "
							+ curElement.getSubscript() + " missing index for property "
							+ curElement.getName());
				}
			}
			else
			{
				// unrecognized symbolic subscript
				throw new InvalidReferenceException(toString(), "unrecognized symbolic "
						+ curElement.getSubscript() + " subscript for property "
						+ curElement.getName());
			}
		}
		else if (isIndex(curElement.getSubscript()))
		{
			ClipboardProperty curProperty = curPage.getProperty(curElement.getName());
			// Index subscript: the element at that one-based index receives the value.
			ClipboardProperty elementProp =
					curProperty.getPropertyValue(stringToIndex(curElement.getSubscript()));
			elementProp.setValue(aValue);
		}
		else
		{
			// A property object is stored under the name through the page, not copied in with
			// setValue.
			if (aValue instanceof ClipboardPropertyAPI)
			{
				String propName = curElement.getName();
				if (curElement.getSubscript().length() > 0)
				{
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) curPage.getProperty(curElement
							.getName());

					// group subscript: Prop(Key)
					if (prop.checkMode() == '?')
					{
						prop.setMode('U');
					}

					curPage = prop.getPageValue();
					propName = curElement.getSubscript();
				}
				curPage.put(propName, aValue);
			}
			else
			{

				String propName = curElement.getName();

				if (curElement.getSubscript().length() > 0)
				{
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) curPage.getProperty(curElement.getName());

					// group subscript: Prop(Key)
					if (prop.checkMode() == '?')
					{
						prop.setMode('U');
					}

					curPage = prop.getPageValue();
					propName = curElement.getSubscript(); // the key names the property
				}

				// A plain value is written to the property, which is created if it does not exist.
				ClipboardProperty curProperty = curPage.getProperty(propName);

				curProperty.setValue(aValue);
			}
		}

	}

	/**
	 * Determines if the property referenced by this PropertyReference exists, relative to the given
	 * page.
	 * 
	 * @param aBasePage <code>ClipboardPage</code> to access (origin page for relative references).
	 *            Cannot be <code>null</code>.
	 * @return boolean <code>true</code> if the reference exists, otherwise <code>false</code>.
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @throws InvalidParameterException <code>aBasePage</code> is <code>null</code>
	 * @throws InvalidReferenceException an &lt;append&gt;, &lt;prepend&gt;, &lt;insert&gt; or
	 *             unrecognized symbolic subscript was used
	 */
	public final boolean exists(ClipboardPage aBasePage)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(),
					"exists(ClipboardPage)", "cannot be null");

		Object dir = aBasePage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		return doExists((PageDirectory) dir, aBasePage);
	}

	/**
	 * Determines if the property referenced by this PropertyReference exists, resolving the
	 * top-level page through <code>aDirectory</code>.
	 * 
	 * @param aDirectory the <code>PageDirectory</code> used to look up named pages
	 * @return boolean <code>true</code> if the reference exists, otherwise <code>false</code>.
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @throws InvalidReferenceException an &lt;append&gt;, &lt;prepend&gt;, &lt;insert&gt; or
	 *             unrecognized symbolic subscript was used
	 */
	public final boolean exists(PageDirectory aDirectory)
	{

		return doExists(aDirectory, null);
	}

	/**
	 * Determines if the property referenced by this PropertyReference exists.
	 * 
	 * @param aDirectory the <code>PageDirectory</code> used to look up named pages
	 * @param aBasePage <code>ClipboardPage</code> to access (origin page for relative references);
	 *            can be <code>null</code>
	 * @return <code>true</code> if the reference exists
	 * @throws InvalidReferenceException an &lt;append&gt;, &lt;prepend&gt;, &lt;insert&gt; or
	 *             unrecognized symbolic subscript was used
	 */
	private boolean doExists(PageDirectory aDirectory, ClipboardPage aBasePage)
	{
		// Fast path for a single directory page name with no base page and no subscript. The
		// directory is asked directly.
		ReferenceElement curElement = getElement(0);
		if ((aBasePage == null) && (aDirectory != null) && (size() == 1) && (curElement.getName().length() > 0)
				&& (curElement.getSubscript().length() == 0))
		{
			// This is a quick way to resolve a top level page without embedded references
			return aDirectory.pageExists(curElement.getName());
		}

		// Nothing is created while checking, so a missing page gives false.
		ClipboardPage curPage =
				(ClipboardPage) resolveEmbeddedPages(aDirectory, aBasePage, false, false);

		if (curPage == null)
			return false;

		curElement = getElement(size() - 1);

		ClipboardProperty curProperty = null;
		if (isSymbolic(curElement.getSubscript()))
		{
			// These subscripts never name an existing element, so asking about them is an error
			// rather than false.
			if (curElement.getSubscript().equalsIgnoreCase("<append>")
					|| curElement.getSubscript().equalsIgnoreCase("<prepend>")
					|| curElement.getSubscript().regionMatches(true, 0, "<insert>", 0,
							"<insert>".length()))
			{
				throw new InvalidReferenceException(toString(), "symbolic "
						+ curElement.getSubscript() + " subscript for property "
						+ curElement.getName() + " not valid for equals()");
			}
			else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
			{
				// containsKey is checked first so that getProperty does not create the property.
				if (curPage.containsKey(curElement.getName()))
				{
					curProperty = curPage.getProperty(curElement.getName());
				}

				// the list must have at least one element
				if ((curProperty != null) && curProperty.isList())
				{
					if (curProperty.size() > 0)
					{
						return true;
					}
				}
				return false;
			}
			else
			{
				// unrecognized symbolic subscript
				throw new InvalidReferenceException(toString(), "unrecognized symbolic "
						+ curElement.getSubscript() + " subscript for property "
						+ curElement.getName());
			}
		}
		else if (isIndex(curElement.getSubscript()))
		{
			if (curPage.containsKey(curElement.getName()))
			{
				curProperty = curPage.getProperty(curElement.getName());
			}

			// the index must be within the list
			if ((curProperty != null) && curProperty.isList())
			{
				int index = stringToIndex(curElement.getSubscript());

				// Index subscripts are one-based. Example: with 3 elements, indexes 1 to 3 exist
				// and 0 or 4 do not.
				if ((index >= 1) && (index <= curProperty.size()))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			// Normal property without subscript can have null value
			String propName = curElement.getName();
			// A property that is present but holds a null value still counts as existing.
			if (curElement.getSubscript().length() > 0)
			{
				// Group key: the key is looked up as a property of the group's page.
				curPage = curPage.getPage(curElement.getName());

				// the group key names the property
				propName = curElement.getSubscript();
			}
			return curPage.containsKey(propName);
		}
	}

	/**
	 * Removes a property (or list element) off a page. Always returns <code>null</code>.
	 * 
	 * @param aBasePage the base page; cannot be <code>null</code>
	 * @return <code>null</code>
	 * @throws InvalidParameterException <code>aBasePage</code> is <code>null</code>
	 * @throws InvalidReferenceException remove() tries to index a non-list property or uses an
	 *             &lt;append&gt;, &lt;prepend&gt;, &lt;insert&gt; or unrecognized symbolic subscript
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final Object remove(ClipboardPage aBasePage)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(),
					"remove(ClipboardPage)", "cannot be null");

		Object dir = aBasePage.getDirectory();

		if (dir == null)
			dir = ThreadContainer.get();

		return doRemove((PageDirectory) dir, aBasePage);
	}

	/**
	 * Removes a property (or list element) off a page. Always returns <code>null</code>.
	 * 
	 * @param aDirectory the <code>PageDirectory</code> used to look up named pages
	 * @return <code>null</code>
	 * @throws InvalidReferenceException remove() tries to index a non-list property or uses an
	 *             &lt;append&gt;, &lt;prepend&gt;, &lt;insert&gt; or unrecognized symbolic subscript
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
	 * @see com.lanritec.belvarex.engine.clipboard.PropertyReferencePool
	 */
	public final Object remove(PageDirectory aDirectory)
	{
		return doRemove(aDirectory, null);
	}

	private Object doRemove(PageDirectory aDirectory, ClipboardPage aBasePage)
	{
		// Removing never creates anything. A missing page makes the call do nothing.
		ClipboardPage curPage =
				(ClipboardPage) resolveEmbeddedPages(aDirectory, aBasePage, false, false);
		if (curPage == null)
			return null;

		// Get the last element in the reference
		ReferenceElement curElement = getElement(size() - 1);

		// Get the property (or return null if it doesn't exist)
		if (isIndex(curElement.getSubscript()) || isSymbolic(curElement.getSubscript()))
		{
			// containsKey is checked first so that getProperty does not create the property it is
			// about to remove.
			if (!curPage.containsKey(curElement.getName()))
			{
				// Property doesn't exist
				return null;
			}

			ClipboardProperty curProperty = curPage.getProperty(curElement.getName());
			if (curProperty == null)
			{
				return null;
			}

			if (curProperty.isList())
			{
				if (isSymbolic(curElement.getSubscript()))
				{
					if (curElement.getSubscript().equalsIgnoreCase("<append>")
							|| curElement.getSubscript().equalsIgnoreCase("<prepend>")
							|| curElement.getSubscript().regionMatches(true, 0, "<insert>", 0,
									"<insert>".length()))
					{
						throw new InvalidReferenceException(toString(), "symbolic "
								+ curElement.getSubscript() + " subscript for property "
								+ curElement.getName() + " not valid for remove()");
					}
					else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
					{
						// <last> on an empty list removes nothing.
						if (curProperty.size() > 0)
							curProperty.remove(curProperty.size());
					}
					else
					{
						// unrecognized symbolic subscript
						throw new InvalidReferenceException(toString(), "unrecognized symbolic "
								+ curElement.getSubscript() + " subscript for property "
								+ curElement.getName());
					}
				}
				else
				{
					// Removes the element at the given one-based index.
					curProperty.remove(stringToIndex(curElement.getSubscript()));
				}
			}
			else
				throw new InvalidReferenceException(toString(), "non-list property '"
						+ curElement.getName() + "' has a subscript");
			return null;
		}
		else
		{
			String propName = curElement.getName();
			if (curElement.getSubscript().length() > 0)
			{
				// Group key: the key is removed as a property of the group's page.
				curPage = curPage.getPage(curElement.getName());

				// Use the subscript as the page property name
				propName = curElement.getSubscript();
			}

			curPage.remove(propName);
			return null;
		}
	}

	/**
	 * Filters the properties matched by this PropertyReference, starting at the given page.
	 * Wildcard subscripts match all elements.
	 * 
	 * @param aSourcePage source page to filter from
	 * @return a PropertyCollection with the properties matching the last element of the reference, or
	 *         <code>null</code> if there are none
	 * @throws InvalidReferenceException - if the reference is invalid
	 * @throws NoSuchParentForReferenceException - if unable to satisfy the parent reference
	 */
	public final ClipboardPropertyCollection filter(ClipboardPage aSourcePage)
	{

		ClipboardPropertyCollection currentMatches = null;

		// Top, Parent and <current> compatibility support - page navigation
		ClipboardPage sourcePage = gDisableNavReferences ? getTopPage(aSourcePage, null) : aSourcePage;

		// <current> is allowed only when navigation started from aSourcePage through Top or
		// Parent.
		boolean bAllowCurrentCalculations = false;
		Collection potentialMatches = null;
		int i = 0;
		if (gDisableNavReferences)
		{
			// Skips the page-name element, but only when there is more than one element.
			i = (size() > 1 ? 1 : 0);
		}
		else
		{
			if (size() > 1)
			{
				ReferenceElement reLeading = getElement(i);
				// Unlike resolveEmbeddedPages, these keyword checks are case-sensitive.
				if (reLeading.getName().equals("Top"))
				{
					boolean bIsSymbolicReference = true;

					// a property actually named "Top" is not a navigational reference
					if (gCheckForNavRefNamedProperties)
					{
						ClipboardProperty cpNestedPage = sourcePage.getIfPresent("Top");
						if (cpNestedPage != null)
						{
							bIsSymbolicReference = false;
						}
						else
						{
							String sPageClass = sourcePage.getClassName();
							ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary()
									.getImmutablePropertyInfo(sPageClass, "Top");
							if (ipiRef != null)
							{
								bIsSymbolicReference = false;
							}
						}
					}
					if (bIsSymbolicReference)
					{
						bAllowCurrentCalculations = true;
						// Top moves to the top-level page of aSourcePage.
						sourcePage = ((ClipboardObject) aSourcePage).getTopLevelPage("Code-");

						i++;
					}
				}
				else if (reLeading.getName().equals("Parent"))
				{
					bAllowCurrentCalculations = true;
					boolean bIsSymbolicReference = true;
					// Climbs one page for each leading Parent. The loop stops at the first element
					// that is not Parent, or at a Parent that is a real property.
					do
					{
						if (gCheckForNavRefNamedProperties)
						{
							ClipboardProperty cpNestedPage = sourcePage.getIfPresent("Parent");
							if (cpNestedPage != null)
							{
								bIsSymbolicReference = false;
							}
							else
							{
								String sPageClass = sourcePage.getClassName();
								ImmutablePropertyInfo ipiRef =
										DictionaryImpl.getDictionary().getImmutablePropertyInfo(
												sPageClass,
												"Parent");
								if (ipiRef != null)
								{
									bIsSymbolicReference = false;
								}
							}
						}

						if (bIsSymbolicReference)
						{
							sourcePage = sourcePage.getParentPage();
							if (sourcePage == null)
								throw new NoSuchParentForReferenceException(
										"The Parent reference at position "
												+ (i + 1)
												+ " in reference "
												+ mString
												+ " is invalid since the current context is a top level page");

							i++;

							// Allow for chained Parent references
							reLeading = getElement(i);
						}
					} while (reLeading.getName().equals("Parent") && bIsSymbolicReference);
				}
				else
				{
					// Any other first element is looked up as a page name with no directory.
					sourcePage = getTopPage(aSourcePage, null);
				}
			}
		}

		potentialMatches = sourcePage.values();
		final int firstElementIndex = i;
		ArrayList alCurrentPropertyNames = null;
		ArrayList alCurrentPropertyValues = null;

		for (; i < size(); i++)
		{
			currentMatches = new ClipboardPropertyCollectionImpl();
			ReferenceElement element = getElement(i);

			String elementName = element.getName();

			// Elements 0 and 1, and the first element after navigation, are matched directly on the
			// source page. Later elements are matched on the page values of the previous matches.
			if (i <= 1 || i == firstElementIndex)
			{
				ClipboardProperty prop = sourcePage.getIfPresent(elementName);

				if (prop != null)
					currentMatches.add(prop);
			}
			else
			{
				for (Iterator iterator = potentialMatches.iterator(); iterator.hasNext();)
				{
					ClipboardProperty prop = (ClipboardProperty) iterator.next();
					if (prop.isPage())
					{
						ClipboardPage page = prop.getPageValue();
						prop = page.getIfPresent(elementName);

						if (prop != null)
							currentMatches.add(prop);
					}
				}
			}

			// add subscripts looping through current match ClipboardProperties
			String subscriptName = element.getSubscript();

			if (subscriptName.length() > 0)
			{
				// The name matches become the candidates for the subscript step.
				potentialMatches = (Collection) currentMatches;
				currentMatches = new ClipboardPropertyCollectionImpl();

				if (!gDisableNavReferences && subscriptName.equalsIgnoreCase("<current>"))
				{
					if (!bAllowCurrentCalculations)
					{
						throw new InvalidReferenceException(
								mString,
								"Unable to determine value for <current>; "
										+ "reference is to a named page different from the starting context");
					}

					// Only need to calculate once
					if ((alCurrentPropertyNames == null) || (alCurrentPropertyValues == null))
					{
						alCurrentPropertyNames = new ArrayList();
						alCurrentPropertyValues = new ArrayList();
						calculateCurrentQualifierValues(
								aSourcePage,
								alCurrentPropertyNames,
								alCurrentPropertyValues);
					}

					// Determine how many levels to adjust for this collection
					// by counting the levels from the target page to the page on
					// which the collection property will be located (ignoring
					// the target sub-page (if necessary)
					ClipboardPage cpStartingPoint = sourcePage;
					// Levels are counted from the source page, not from each candidate.
					int nLevels = -1;
					while (cpStartingPoint != null)
					{
						cpStartingPoint = cpStartingPoint.getParentPage();
						++nLevels;
					}
					if (nLevels >= alCurrentPropertyNames.size())
					{
						throw new InvalidReferenceException(mString,
								"No context for <current> value on property \"" + elementName
										+ "\"; this property is further embedded than original reference");
					}
					String sCurrentInfoPropertyName = (String) alCurrentPropertyNames.get(nLevels);

					if (sCurrentInfoPropertyName == null)
					{
						throw new InvalidReferenceException(mString,
								"No context for <current> value on property \"" + elementName
										+ "\"; unable to locate state information for this nested level");
					}
					if (!sCurrentInfoPropertyName.equalsIgnoreCase(elementName))
					{
						throw new InvalidReferenceException(
								mString,
								"No context for <current> value on property \""
										+ elementName
										+ "\"; "
										+ "this property was not part of the starting context "
										+ aSourcePage.getParentProperty().getReference());
					}

					String sCurrentPropertyValue = (String) alCurrentPropertyValues.get(nLevels);
					if (sCurrentPropertyValue == null)
					{
						throw new InvalidReferenceException(mString,
								"No context for <current> value on property \"" + elementName
										+ "\"; this property is not a list or group.");
					}
					subscriptName = sCurrentPropertyValue;
				}

				for (Iterator iterator = potentialMatches.iterator(); iterator.hasNext();)
				{
					ClipboardProperty prop = (ClipboardProperty) iterator.next();
					// wildcard: take all elements
					if (subscriptName.equals("*"))
					{
						if (prop.isPage() || prop.isList())
						{
							for (Iterator propIterator = prop.iterator(); propIterator.hasNext();)
							{
								currentMatches.add(propIterator.next());
							}
						}

						continue;
					}

					ClipboardProperty elementProp = null;

					if (isIndex(subscriptName))
					{

						if (prop.isList())
						{

							int index = stringToIndex(subscriptName);
							// One-based index. Candidates that are too short are skipped instead
							// of failing.
							if (prop.size() >= index)
							{
								elementProp = prop.getPropertyValue(index);
							}
						}
					}
					else
					{
						// A key subscript matches a property with that name inside a page match.
						if (prop.isPage())
						{
							ClipboardPage page = prop.getPageValue();
							elementProp = page.getIfPresent(subscriptName);
						}
					}

					if (elementProp != null)
					{
						currentMatches.add(elementProp);
					}

				}

			}
			// The matches of this element become the candidates for the next element.
			potentialMatches = (Collection) currentMatches;

		}

		// An empty result gives null. A reference with no elements also gives null, because no
		// collection is ever built.
		if (currentMatches != null && currentMatches.size() == 0)
			return null;

		return currentMatches;
	}

	/**
	 * Filters the properties matched by this PropertyReference, keeping only properties of the given
	 * mode or of unknown mode.
	 * 
	 * @param aSourcePage source page
	 * @param aMode desired mode (type) of properties
	 * @return a PropertyCollection with the matching properties or null if the
	 *         filter returned no properties.
	 * @throws InvalidReferenceException - if the reference is invalid
	 * @throws NoSuchParentForReferenceException - if unable to satisfy the parent reference
	 */
	public final ClipboardPropertyCollection filter(ClipboardPage aSourcePage, char aMode)
	{
		ClipboardPropertyCollection matches = filter(aSourcePage);
		if (matches != null && matches.size() > 0)
		{
			for (Iterator i = matches.iterator(); i.hasNext();)
			{
				ClipboardProperty prop = (ClipboardProperty) i.next();
				char propMode = prop.getMode();

				// Properties whose mode is '?' pass every mode filter.
				if (propMode != aMode && propMode != '?') // properties of unknown mode are kept
					i.remove();
			}
		}

		if (matches != null && matches.size() > 0)
			return matches;
		else
			return null;
	}

	/**
	 * Checks if this property reference contains an empty (wildcard) subscript, e.g. Prop().
	 * 
	 * @return <code>true</code> if this reference contains a wildcard subscript
	 */

	public final boolean containsWildcards()
	{
		return mContainsEmptySubscript;
	}

	/**
	 * Checks if there is symbolic subscripts like <last>, <append>, <insert> is passed as an index
	 */
	public final boolean containsSymbolicSubscripts()
	{
		return mContainsSymbolicSubscript;
	}

	/**
	 * Checks if the reference matches a ClipboardProperty.
	 * 
	 * @param aLastProperty ending property to branch up the tree from
	 * @return <code>true</code> if the reference matches the last property
	 */
	public final boolean matches(ClipboardProperty aLastProperty)
	{
		return matches(aLastProperty, null);
	}

	/**
	 * Checks if the reference matches a ClipboardProperty.
	 * 
	 * @param aLastProperty ending property to branch up the tree from
	 * @param aRelativeTo if property's parent page matches this value, the page name is omitted
	 * @return <code>true</code> if the reference matches the last property
	 */
	final boolean matches(ClipboardProperty aLastProperty, ClipboardPage aRelativeTo)
	{
		// An empty reference matches every property.
		if (size() == 0)
			return true;

		String firstPage = getNodeName(0);
		// Parent cannot be matched when walking up from a property, so it is rejected instead of
		// compared.
		if (firstPage.equalsIgnoreCase("parent"))
			throw new InvalidReferenceException(toString(), "reserved page name '" + firstPage
					+ "' cannot be used with PropertyReference.match() against property '"
					+ aLastProperty.getReference() + "'");

		ClipboardPropertyAPI curProperty = (ClipboardPropertyAPI) aLastProperty;
		boolean advanceToParent = true;
		int refIndex = 0;
		refIndex = size() - 1;
		// Matching runs backwards, from the last element up the property's ancestry.
		for (; refIndex >= 0; refIndex--)
		{
			// We only support leading top references, not the other parent keyword references.
			if (refIndex == 0 && firstPage.equalsIgnoreCase("top"))
			{
				// A leading Top matches only when the remaining property has no top-level page
				// above it.
				if (curProperty != null && curProperty.getTopLevelPage("Code-") != null)
					return false;
				else
					return true;
			}

			if (curProperty == null)
			{
				// Running out of properties is a match only when the unmatched element is the
				// empty page name of a relative reference.
				if (refIndex == 0 && firstPage.length() == 0)
					return true; // relative reference fully matched
				else
					return false; // out of properties
			}

			ReferenceElement curElement = getElement(refIndex);

			String curSubscript = curElement.getSubscript();
			if (curSubscript.length() > 0)
			{
				// a wildcard subscript matches any element
				if (!curSubscript.equals("*"))
				{
					if (isIndex(curSubscript))
					{

						// An index subscript must match a list element at exactly that one-based
						// index.
						if (!((ClipboardPropertyImpl) curProperty).mIsListElement) // not an element
							return false;

						if (curProperty.indexOf() != Integer.parseInt(curSubscript))
							return false;
					}
					else
					{
						// is a list element, but doesn't match property type subscript (i.e. "Prop(key1)")
						if (((ClipboardPropertyImpl) curProperty).mIsListElement)
							return false;

						// the group key must match the property name
						if (!curProperty.getName().equals(curSubscript))
							return false;

					}
				}
				else if (refIndex == size() - 1 && curProperty.getName().equals(curElement.getName())
						&& (curProperty.isUnknown() || curProperty.isList() || curProperty.isGroup()))
				{
					// the collection property itself matches a trailing wildcard
					advanceToParent = false;
				}

				// move to parent property
				if (advanceToParent)
				{
					// Stops at aRelativeTo, so a page-relative reference matches without a page
					// name.
					if (aRelativeTo != null && curProperty.getParent() == aRelativeTo)
						curProperty = null;
					else
						curProperty = (ClipboardPropertyAPI) curProperty.getParentProperty();

					if (curProperty == null)
						return false;
				}
				advanceToParent = true; // reset for the next element
			}

			String curName = curElement.getName();
			if (curName.length() <= 0)
				return false; // something went wrong

			// make sure the names match
			if (!curName.equals(curProperty.getName()))
				return false;

			// With a relative page, the property for element 1 must sit directly on aRelativeTo.
			if (refIndex == 1)
				if (aRelativeTo != null && aRelativeTo != curProperty.getParentPage())
					return false;

			// move from property to page
			if (aRelativeTo != null && curProperty.getParentPage() == aRelativeTo)
				curProperty = null;
			else
				curProperty = (ClipboardPropertyAPI) curProperty.getParentProperty();
		}

		// Properties still remain above the first element, so the reference matched only a tail of
		// the path.
		if (refIndex < 0 && curProperty != null)
			return false; // out of elements

		return true;
	}

	/**
	 * Returns a copy of this reference with the last property removed. If the reference has two
	 * elements, the empty reference is returned.
	 * 
	 * @return PropertyReference
	 */
	public final PropertyReference removeLastProperty()
	{
		if (mRefWithLastPropertyRemoved == null)
		{
			// Empty references return themselves. A two-element reference leaves only a page name,
			// which returns the empty reference.
			if (size() == 0)
				mRefWithLastPropertyRemoved = this;
			else if (size() == 2)
				mRefWithLastPropertyRemoved = PropertyReferencePool.get("");
			else
				mRefWithLastPropertyRemoved = subReference(0, size() - 1);
		}
		return mRefWithLastPropertyRemoved;
	}

	/**
	 * Returns a copy of this reference with the subscript removed from the final property in the
	 * reference.
	 * 
	 * @return PropertyReference
	 */
	public final PropertyReference removeSubscript()
	{
		if (size() == 0)
			return this;

		// A reference with no subscript on its last element is returned as it is.
		if (getElement(size() - 1).getSubscript().length() == 0)
			return this;

		// Cuts at the last '('. Example: "Page.L(3)" becomes "Page.L". The wildcard flag is
		// carried over.
		return PropertyReferencePool.get(toString().substring(0, toString().lastIndexOf('(')),
				mContainsEmptySubscript);
	}

	/**
	 * Return true if the reference contains a symbolic subscript.
	 */
	public final boolean hasSymbolicSubscript()
	{
		return hasSymbolicSubscript(toString());
	}

	/**
	 * Initialize PropertyReference.
	 * 
	 * @param aReference String
	 * @param aAllowEmptySubscripts whether empty (wildcard) subscripts are allowed
	 * @throws InvalidReferenceException if the reference format is wrong or if the reference contains an
	 *             invalid page name
	 */
	void initialize(String aReference, boolean aAllowEmptySubscripts)
	{
		if (mReadOnly)
			throw new ReadOnlyException("tried to initialize read-only PropertyReference");

		if (aReference == null)
			throw new InvalidReferenceException("[not specified]", "null reference");

		boolean done = false;

		// strip trailing spaces
		mString = trimTrailingSpaces(aReference);

		// check for empty string
		if (mString.length() == 0)
			done = true;

		// check for likely property name lists that cannot be embedded property
		// references and have no embedded spaces
		if (!done)
		{
			String propName = mString;
			boolean leadingPeriod = false;

			// allow a simple name preceded by a period
			if (aReference.charAt(0) == '.')
			{
				// check for no simple name after period
				if (aReference.length() == 1)
				{
					throw new InvalidReferenceException(aReference,
							"reference must contain property name");
				}

				propName = StringPool.get(mString, 1);
				leadingPeriod = true;
			}

			if (isAtomicName(propName))
			{
				// The leading dot becomes an empty page-name element, so ".A" has two elements.
				if (leadingPeriod)
					mElementList.add(ReferenceElementFactory.acquire(null, null));

				// check if property name is legal
				if (!Character.isUnicodeIdentifierStart(propName.charAt(0)))
				{
					throw new InvalidReferenceException(toString(),
							"property name starts with invalid character");
				}

				int nameLength = propName.length();
				for (int i = 1; i < nameLength; i++)
				{
					if (!Character.isUnicodeIdentifierPart(propName.charAt(i)))
					{
						throw new InvalidReferenceException(toString(),
								"property name contains invalid character at position " + i);
					}
				}

				// passed all tests, no need for state machine processing to parse this
				// reference
				mElementList.add(ReferenceElementFactory.acquire(propName, null));
				done = true;
			}
		}

		if (!done)
		{
			// reference has external handle, convert
			mString = entryHandle2Reference(mString);
			char curChar;
			char[] charArray = null;
			int charArrayLen = 0;
			int nameStart = -1;
			int nameEnd = -1;
			int subscriptStart = -1;
			int subscriptEnd = -1;
			int state = PS_REFBEGIN;

			try // to make sure we release the charArray
			{
				// copy the reference into a char array and parse it with a state machine
				charArrayLen = mString.length();
				// The buffer comes from a pool. The finally block returns it even when parsing
				// throws.
				charArray = CharArrayFactory.acquire(charArrayLen);
				mString.getChars(0, charArrayLen, charArray, 0);

				// check for spaces that are embedded in the reference string
				if (mString.indexOf(' ') >= 0)
				{
					// remove the embedded spaces
					charArrayLen = removeEmbeddedSpaces(charArray, charArrayLen);

					// rebuild the reference string without spaces
					mString = StringPool.get(charArray, 0, charArrayLen);
				}

				for (int curIndex = 0; curIndex < charArrayLen; curIndex++)
				{
					curChar = charArray[curIndex];

					switch (state)
					{
					case PS_REFBEGIN:
						if (Character.isUnicodeIdentifierStart(curChar))
						{
							nameStart = curIndex;
							state = PS_INNAME;
						}
						else if (curChar == '.')
						{
							// A leading dot adds the empty page-name element.
							mElementList.add(ReferenceElementFactory.acquire(null, null));
							state = PS_BEGINNAME;
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex
									+ ", expected start of name or a dot");
						}
						break;

					case PS_BEGINNAME:
						if (Character.isUnicodeIdentifierStart(curChar))
						{
							nameStart = curIndex;
							state = PS_INNAME;
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex
									+ ", expected start of name");
						}
						break;

					case PS_INNAME:
						if (Character.isUnicodeIdentifierPart(curChar))
						{
							// name continues to next character
						}
						else if (curChar == '.')
						{
							nameEnd = curIndex;
							// add the name to the list
							mElementList.add(ReferenceElementFactory.acquire(StringPool.add(mString,
									nameStart, nameEnd), null));
							state = PS_BEGINNAME;
						}
						else if (curChar == '(')
						{
							nameEnd = curIndex;
							state = PS_BEGINSUBSCRIPT;
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex + ", expected end of name");
						}
						break;

					case PS_BEGINSUBSCRIPT:
						// The first character decides the subscript kind: a letter begins a key, a
						// digit an index, '<' a symbolic subscript and ')' an empty one.
						subscriptStart = curIndex;
						if (Character.isUnicodeIdentifierStart(curChar))
						{
							state = PS_INPAGESUBSCRIPT;
						}
						else if (Character.isDigit(curChar))
						{
							state = PS_INLISTSUBSCRIPT;
						}
						else if (curChar == '<')
						{
							state = PS_BEGINSYMBOLICSUBSCRIPT;
							mContainsSymbolicSubscript = true;
						}
						else if (curChar == ')')
						{
							// "Prop()" is accepted only when wildcards are allowed. It is stored
							// as "*".
							if (aAllowEmptySubscripts)
							{
								subscriptEnd = curIndex;
								mContainsEmptySubscript = true;
								state = PS_AFTERSUBSCRIPT;
							}
							else
							{
								throw new InvalidReferenceException(mString,
										"unexpected character '" + curChar + "' at position "
												+ curIndex
												+ ", expected subscript (wildcards not allowed)");
							}
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex
									+ ", expected subscript");
						}
						break;

					case PS_INPAGESUBSCRIPT:
						if (Character.isUnicodeIdentifierPart(curChar))
						{
							// subscript continues to next character
						}
						else if (curChar == ')')
						{
							subscriptEnd = curIndex;
							state = PS_AFTERSUBSCRIPT;
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex
									+ ", expected number or end of subscript");
						}
						break;

					case PS_INLISTSUBSCRIPT:
						if (Character.isDigit(curChar))
						{
							// subscript continues to next character
						}
						else if (curChar == ')')
						{
							subscriptEnd = curIndex;
							state = PS_AFTERSUBSCRIPT;
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex
									+ ", expected end of subscript");
						}
						break;

					case PS_BEGINSYMBOLICSUBSCRIPT:
						if (Character.isUnicodeIdentifierStart(curChar))
						{
							state = PS_INSYMBOLICSUBSCRIPT;
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex
									+ ", expected symbolic subscript");
						}
						break;

					case PS_INSYMBOLICSUBSCRIPT:
						if (Character.isUnicodeIdentifierPart(curChar))
						{
							// subscript continues to next character
						}
						else if (curChar == '>')
						{
							// Digits may follow '>', so "<insert>3" parses as a single subscript.
							state = PS_INLISTSUBSCRIPT; // digits or the closing parenthesis may follow
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex
									+ ", expected end of symbolic subscript");
						}
						break;

					case PS_AFTERSUBSCRIPT:
						if (curChar == '.')
						{
							String subscript;

							// An empty subscript has its end at or before its start. It is stored
							// as "*".
							if (subscriptEnd <= subscriptStart)
							{
								if (aAllowEmptySubscripts)
								{
									mContainsEmptySubscript = true;
									subscript = "*"; // allow empty subscripts, but then replace by asterisk.
								}
								else
								{
									throw new InvalidReferenceException(mString,
											"unexpected character '" + curChar + "' at position "
													+ curIndex
													+ ", expected subscript (wildcards not allowed)");
								}
							}
							else
							{
								subscript = StringPool.add(mString, subscriptStart, subscriptEnd);
							}

							// add the name/subscript to the list
							mElementList.add(ReferenceElementFactory.acquire(StringPool.add(mString,
									nameStart, nameEnd), subscript));
							state = PS_BEGINNAME;
						}
						else
						{
							throw new InvalidReferenceException(mString, "unexpected character '"
									+ curChar + "' at position " + curIndex + ", expected dot");
						}
						break;
					}
				}

				// take care of things left over at the end loop...
				if (state == PS_INNAME)
				{
					// A trailing name without a dot is added using the tail form of
					// StringPool.add.
					mElementList.add(ReferenceElementFactory.acquire(StringPool.add(mString,
							nameStart), null));
				}
				else if (state == PS_AFTERSUBSCRIPT)
				{
					// last element has a subscript
					mElementList.add(ReferenceElementFactory.acquire(StringPool.add(mString,
							nameStart, nameEnd), subscriptEnd > subscriptStart ? StringPool.add(
							mString, subscriptStart, subscriptEnd) : "*"));
				}
				else
				{
					// Ending inside a subscript or right after a dot is an error. Example: "A." or
					// "A(1".
					throw new InvalidReferenceException(mString,
							"unexpected end of reference string");
				}

				// With more than one element, the first is a page name and may not have a
				// subscript.
				if (mElementList.size() > 1)
				{
					// there is more than one element, so the first cannot be subscripted
					if (!((ReferenceElement) mElementList.get(0)).getSubscript().equals(""))
					{
						throw new InvalidReferenceException(mString,
								"page name (first element) cannot be subscripted");
					}
				}
			}
			finally
			{
				CharArrayFactory.release(charArray);
			}
		}

		// Built eagerly, so toString(0, size() - 1) and subReference can return it without parsing
		// again.
		this.mRefWithLastPropertyRemoved = removeLastProperty();

	}

	/**
	 * Inserts an element into the list in this object.
	 * 
	 * @param aIndex index at which the element should be added
	 * @param aName String
	 * @param aSubscript the subscript
	 * @throws ReadOnlyException if this is a read-only reference
	 */
	final void add(int aIndex, String aName, String aSubscript)
	{
		if (mReadOnly)
			throw new ReadOnlyException("this reference is read-only and cannot be modified");

		// A structural change makes the cached string and the removed-last reference stale.
		mElementList.add(aIndex, ReferenceElementFactory.acquire(aName, aSubscript));
		mString = null;
		mRefWithLastPropertyRemoved = null;
	}

	final PropertyReference replaceSubscript(int aIndex, int aNewSubscript)
	{
		// Rebuilds the string around the new index. The result is pooled separately, so this
		// reference is not changed.
		String beforeReplacement = toString(0, aIndex);
		String afterReplacement = toString(aIndex + 1);
		StringBuffer buff = StringBufferFactory.acquire(256);
		buff.append(beforeReplacement).append('.');
		buff.append(getNodeName(aIndex)).append('(').append(Integer.toString(aNewSubscript))
				.append(')');
		buff.append(afterReplacement);
		return PropertyReferencePool.get(StringBufferFactory.exchangeForString(buff),
				mContainsEmptySubscript);
	}

	public final String toString()
	{
		return toString(0);
	}

	public int hashCode()
	{
		// The hash comes from the string form of the reference.
		return toString().hashCode();
	}

	public final String toString(int aStartingElement)
	{
		return toString(aStartingElement, size());
	}

	/**
	 * Converts the reference into a String from aStartElement up to, but not including, aEndElement.
	 * 
	 * @param aStartElement to start with
	 * @param aEndElement to finish before
	 * @return reference string
	 */
	public final String toString(int aStartElement, int aEndElement)
	{
		if (aStartElement == aEndElement)
			return "";

		String stringRef = mString;

		// The cached string is used only for the full range. Subranges, or a missing cache, are
		// built element by element.
		if (aStartElement > 0 || aEndElement < size() || mString == null)
		{
			// reference is a subrange or not cached, so we cannot use the fast path
			if ((aStartElement == 0) && (aEndElement == (size() - 1))
					&& (mRefWithLastPropertyRemoved != null))
			{
				return mRefWithLastPropertyRemoved.toString();
			}

			StringBuffer refBuffer = StringBufferFactory.acquire((size() - aStartElement) * 32);
			for (int i = aStartElement; i < aEndElement; i++)
			{
				// Every element after position 0 gets a dot, so a subrange that starts after 0
				// begins with '.'. Example: toString(1) of "Page.A.B" is ".A.B".
				if (i > 0)
					refBuffer.append('.');

				ReferenceElement curElement = getElement(i);

				if (curElement.getName().length() > 0)
				{
					refBuffer.append(curElement.getName());
				}

				String subscript = curElement.getSubscript();
				if (subscript.length() > 0)
				{
					// represent the internal representation of wildcards with "*" by an empty string.
					if (subscript.equals("*"))
						subscript = "";

					refBuffer.append('(').append(subscript).append(')');
				}
			}
			stringRef = StringPool.add(refBuffer);
			StringBufferFactory.release(refBuffer);

			// internal caching aspect of reference.
			if (aStartElement == 0 && aEndElement == size())
			{
				mString = stringRef;
			}
		}

		return stringRef;
	}

	/**
	 * Accessor to get a reference element.
	 * 
	 * @param aIndex reference element index
	 * @return nth reference element
	 */
	final ReferenceElement getElement(int aIndex)
	{
		// Negative indexes are not checked here. They fail in the list itself.
		if (aIndex >= size())
			throw new InvalidParameterException("aIndex", getClass().getName(),
					"getElement(int, boolean)", "value of " + aIndex
							+ " is greater than the number of elements in '" + toString() + "'");

		return (ReferenceElement) mElementList.get(aIndex);
	}

	/**
	 * Return the number of reference elements.
	 * 
	 * @return integer elements count (can be zero)
	 */
	public final int size()
	{
		return mElementList.size();
	}

	/**
	 * Get the entry handle: "$P" before the page name, "$p" before property names and page
	 * subscripts, "$l" before list subscripts and "$g" before group subscripts.
	 * 
	 * @return entry handle (may be zero-length)
	 */
	public final String getEntryHandle()
	{
		StringBuffer result = StringBufferFactory.acquire(512);

		int arraySize = size();
		// Element 0 gets "$P". Later names and other subscripts get "$p", and the inferred mode
		// changes the subscript separator.
		final String normalSeparator = "$p";

		for (int i = 0; i < arraySize; i++)
		{
			ReferenceElement el = (ReferenceElement) mElementList.get(i);

			// The first element must be a page name, and a reference that is only a page name has
			// no entry handle.
			if (i == 0)
			{
				if (el.getName().length() == 0)
				{
					throw new InvalidReferenceException(toString(),
							"Entry handle must have a page name specified.");
				}

				// prohibit single element page name only references
				if (arraySize == 1)
				{
					throw new InvalidReferenceException(toString(),
							"Entry handle must have more than just a page name specified.");
				}

				// add 1st node name only if it has something
				if (el.getName().length() > 0)
				{
					result.append("$P").append(el.getName());
				}
			}
			else
			{
				if (el.getName().length() > 0)
				{
					result.append(normalSeparator).append(el.getName());
				}
			}

			String temp = el.getSubscript();

			if (temp.length() > 0)
			{
				String sep = normalSeparator;

				// Inferred mode 3 writes "$l" and mode 4 writes "$g". Any other mode keeps "$p".
				switch (el.getInferredMode())
				{
				case 3:
					sep = "$l";
					break;
				case 4:
					sep = "$g";
					break;
				default:
					break;
				}

				if (temp.length() > 0)
				{
					result.append(sep).append(temp);
				}
			}
		}

		String value = StringBufferFactory.exchangeForString(result);

		return value;
	}

	/**
	 * Get a "right of" string representation from the specified aIndex.
	 * 
	 * @param aIndex starting index
	 * @return a string (possibly zero length)
	 */
	public final String rightOf(int aIndex)
	{
		StringBuffer result = StringBufferFactory.acquire(512);

		int arraySize = size();

		// Every element is written with a leading dot. Example: rightOf(1) of "Page.A(2).B" is
		// ".A(2).B".
		for (int i = aIndex; i < arraySize; i++)
		{
			ReferenceElement el = (ReferenceElement) mElementList.get(i);

			result.append(".").append(el.getName());

			String temp = el.getSubscript();

			if (temp.length() > 0)
			{
				if (temp.equals("*"))
				{
					temp = "";
				}
				result.append("(").append(temp).append(")");
			}
		}

		String value = StringBufferFactory.exchangeForString(result);

		return value;
	}

	/**
	 * Get the string representation of the second element of the reference (or of the only
	 * element, if there is just one), including its subscript. If the reference has no elements, a
	 * string of length zero is returned.
	 * 
	 * @return the element string
	 */
	public final String leftOf()
	{
		int size = size();
		if (size == 0)
			return "";

		// For more than one element, element 1 is used, the first after the page name.
		int elementIndex = 1;
		if (size == 1)
			elementIndex = 0;

		ReferenceElement el = (ReferenceElement) mElementList.get(elementIndex);

		String qualifier = el.getSubscript();
		if (qualifier.length() > 0)
		{
			StringBuffer result = StringBufferFactory.acquire(512);

			result.append(el.getName());

			if (qualifier.equals("*"))
			{
				qualifier = "";
			}
			result.append("(").append(qualifier).append(")");

			String value = StringBufferFactory.exchangeForString(result);

			return value;
		}
		else
		{
			return el.getName();
		}
	}

	/**
	 * Get the string representation of the top level page's name.
	 * 
	 * @return String
	 */
	public final String getTopLevelPageName()
	{
		// we check if greater than one because there must be a page AND a property
		if (size() <= 1)
		{
			return "";
		}
		return getElement(0).getName();
	}

	/**
	 * Checks whether the given index is at or past the last element.
	 */
	final boolean isLastElement(int aIndex)
	{
		// Also true for indexes past the end, and for every index when the reference is empty.
		return aIndex >= size() - 1;
	}

	/**
	 * Determines if this PropertyReference starts with the given reference.
	 * 
	 * @param aReference the leading reference
	 */
	public final boolean startsWith(PropertyReference aReference)
	{
		// Uses equals, so a wildcard in either reference matches any subscript.
		return aReference.equals(subReference(0, aReference.size()));
	}

	/**
	 * Compares element names and subscripts; a wildcard subscript matches any subscript.
	 * 
	 * @param aCompareTo - the Object to compare to
	 * @return <code>true</code> if the references match; <code>false</code> otherwise
	 */
	public final boolean equals(Object aCompareTo)
	{
		if (aCompareTo instanceof PropertyReference)
		{
			PropertyReference prCompareTo = (PropertyReference) aCompareTo;
			if (size() != prCompareTo.size())
				return false;
			else
			{
				for (int i = 0; i < size(); i++)
				{
					// compare nodes and subscripts of reference
					if (!getNodeName(i).equals(prCompareTo.getNodeName(i)))
						return false;

					// compare subscripts, but make sure none of the two is a "*"
					// before doing so, since wildcards by definition must be true
					if (!getSubscript(i).equals("*") && !prCompareTo.getSubscript(i).equals("*"))
					{
						if (!getSubscript(i).equals(prCompareTo.getSubscript(i)))
							return false;
					}
				}
				return true;
			}
		}
		else
			return false;
	}

	/**
	 * Returns a copy of this reference starting at aFirst and ending at aLast, exclusive.
	 * 
	 * @param aFirstIndex index of first element to include in the subreference
	 * @param aLastIndex index of the element after the last one to include
	 * @return PropertyReference the reference containing a subset of this reference
	 * @throws IndexOutOfBoundsException if aFirstIndex or aLastIndex are out of bounds
	 */
	public final PropertyReference subReference(int aFirstIndex, int aLastIndex)
	{
		if ((aFirstIndex < 0) || (aLastIndex > size()) || (aFirstIndex > aLastIndex))
			throw new IndexOutOfBoundsException();

		// An empty range gives the pooled empty reference.
		if (aFirstIndex == aLastIndex)
			return PropertyReferencePool.get("");

		if (aFirstIndex == 0 && aLastIndex == size() - 1 && mRefWithLastPropertyRemoved != null)
			return mRefWithLastPropertyRemoved;

		String subRef = toString(aFirstIndex, aLastIndex);

		return PropertyReferencePool.get(subRef, containsWildcards());

	}

	/**
	 * Returns the name of the indicated node.
	 * 
	 * @param aIndex the number of the reference element
	 * @return the node name
	 * @throws InvalidParameterException aIndex is greater than the number of reference elements
	 */
	public final String getNodeName(int aIndex)
	{
		ReferenceElement el = getElement(aIndex);
		return el.getName();
	}

	/**
	 * @param aIndex - the 0-based index of the reference element
	 * @return <code>true</code> if there is a subscript at this index in this reference; <code>false</code>
	 *         otherwise
	 */
	public final boolean hasSubscript(int aIndex)
	{
		return getElement(aIndex).hasSubscript();
	}

	/**
	 * Returns the subscript at the specified reference element.
	 * 
	 * @return an Integer for index subscripts, otherwise the subscript String
	 * @throws InvalidParameterException aIndex is greater than the number of reference elements
	 */
	public final Object getSubscript(int aIndex)
	{
		String subscript = getElement(aIndex).getSubscript();
		if (isIndex(subscript))
		{
			// Index subscripts come back as Integer from the pool. Every other subscript comes
			// back as its string.
			return IntegerPool.get(Integer.parseInt(subscript));
		}
		else
		{
			return subscript;
		}
	}

	/**
	 * Returns the part of this reference that follows the given higher level reference, as a relative
	 * reference. If the higher level reference ends without a subscript where this reference has a
	 * group subscript, the group key becomes the leading property.
	 * 
	 * @param aHigherLevelReference the leading part of this reference
	 * @return the remaining part of this reference after the specified higher level reference, or the
	 *         empty string if the references were equal
	 * @throws InvalidParameterException if <code>aHigherLevelReference</code> is not a leading part of
	 *             this reference, or ends at a list element
	 */
	public final String getRelativeTo(String aHigherLevelReference)
	{
		// Wildcards are allowed in the higher reference.
		PropertyReference higherRef = PropertyReferencePool.get(aHigherLevelReference, true);
		if (higherRef.size() > size())
			throw new InvalidParameterException("aHigherLevelReference", getClass().getName(),
					"getRelativeTo(String)", aHigherLevelReference + " is not subset of "
							+ toString());

		String groupSubscriptToBecomeLeadingProperty = null;
		int lastIndexInHigherRef = higherRef.size() - 1;

		for (int i = 0; i <= lastIndexInHigherRef; i++)
		{
			if (!higherRef.getNodeName(i).equals(getNodeName(i)))
				throw new InvalidParameterException("aHigherLevelReference", getClass().getName(),
						"getRelativeTo(String)", aHigherLevelReference + " is not subset of "
								+ toString());

			// the group subscript of the last matched element becomes the leading property
			if ((i == lastIndexInHigherRef)
					&& higherRef.getSubscriptString(i).equals("")
					&& (getSubscriptString(i).length() > 0)
					&& !getSubscriptString(i).equals("*"))
			{
				groupSubscriptToBecomeLeadingProperty = getSubscriptString(i);
				// A list index cannot become a property name.
				if (!isValidGroupSubscript(groupSubscriptToBecomeLeadingProperty))
				{
					throw new InvalidParameterException("aHigherLevelReference", getClass()
							.getName(), "getRelativeTo(String)",
							"cannot return relative reference from list element: "
									+ aHigherLevelReference + " relative to " + toString());
				}
			}

			// Once a group key is taken it replaces the subscript comparison. Otherwise the
			// subscripts must be equal unless one of them is "*".
			if ((groupSubscriptToBecomeLeadingProperty == null)
					&& !higherRef.getSubscriptString(i).equals(getSubscriptString(i))
					&& !higherRef.getSubscriptString(i).equals("*")
					&& !getSubscriptString(i).equals("*"))
			{
				throw new InvalidParameterException("aHigherLevelReference", getClass().getName(),
						"getRelativeTo(String)", aHigherLevelReference + " is not subset of "
								+ toString());
			}
		}

		StringBuffer buff = StringBufferFactory.acquire(256);
		if (groupSubscriptToBecomeLeadingProperty != null)
		{
			buff.append('.').append(groupSubscriptToBecomeLeadingProperty);
		}

		if (higherRef.size() < size())
		{
			// The remaining elements are appended with a leading dot. Example: "Page.A.B" relative
			// to "Page.A" gives ".B".
			buff.append(toString(higherRef.size()));
		}

		String result = StringPool.add(buff);
		StringBufferFactory.release(buff);

		return result;
	}

	/**
	 * Returns last property in the reference, if the reference is not empty. The default is that the
	 * reference will have its subscript truncated.
	 * 
	 * @return String the last property in the reference
	 */
	public final String getLastProperty()
	{
		return getLastProperty(true, false);
	}

	/**
	 * Returns last property in the reference, if the reference is not empty.
	 * 
	 * @param aTruncateSubscript true if the subscript should not be appended
	 * @param aReturnSubscriptAsProperty true if the subscript should be returned "as is" (without parenthesis
	 * or
	 *            page name)
	 * @return String the last property in the reference
	 */
	public final String getLastProperty(boolean aTruncateSubscript, boolean aReturnSubscriptAsProperty)
	{
		if (size() == 0)
			return "";

		ReferenceElement element = getElement(size() - 1);

		if (!aTruncateSubscript)
		{
			if (element.getSubscript().length() > 0)
			{
				// Returns "Key" for "Grp(Key)", or the element's own string form when the
				// subscript is kept.
				if (aReturnSubscriptAsProperty)
					return element.getSubscript();
				else
					return element.toString();
			}
		}

		return element.getName();
	}

	/**
	 * If the last reference element has a subscript, this method will return it, otherwise <code>null</code>
	 * will be returned.
	 */
	public final String getLastSubscript()
	{
		if (size() == 0)
			return null;

		String subscript = getSubscriptString(size() - 1);
		if (subscript.length() == 0)
			return null;

		return subscript;
	}

	/**
	 * Returns the subscript at the specified reference element, expecting that the reference element
	 * is an integer.
	 * 
	 * @return the element's subscript.
	 * @throws NumberFormatException if the subscript cannot be converted to an integer
	 * @throws InvalidParameterException aIndex is greater than the number of reference elements
	 */
	public final int getSubscriptInt(int aIndex)
	{
		String subscript = getElement(aIndex).getSubscript();
		// Symbolic and key subscripts throw NumberFormatException here.
		return Integer.parseInt(subscript);
	}

	/**
	 * Returns the subscript at the specified reference element.
	 * 
	 * @return the subscript, possibly a zero-length string
	 * @throws InvalidParameterException aIndex is greater than the number of reference elements
	 */
	public final String getSubscriptString(int aIndex)
	{
		return getElement(aIndex).getSubscript();
	}

	public boolean dropEntry()
	{
		// Removes this reference from the pool under its string form.
		return PropertyReferencePool.remove(toString());
	}

	public long getAccessedTime()
	{
		return mLastUse;
	}

	public synchronized void touch()
	{
		// Records the last use for most-recently-used bookkeeping in the pool.
		mLastUse = System.currentTimeMillis();
	}

	public boolean endsWith(PropertyReference aEndSubset, boolean aMatchSubscripts)
	{

		if (aEndSubset.size() > size())
		{
			oLog.debug("endsWith Failure: subset size greater than source");
			return false; // subset size is greater than main Reference
		}

		// Compares from the end backwards. The first element of aEndSubset is never compared.
		for (int i = 0; i < aEndSubset.size() - 1; i++)
		{
			if (!aEndSubset.getNodeName(aEndSubset.size() - i - 1).equals(
					getNodeName(size() - i - 1)))
			{
				if (oLog.isDebugEnabled())
					oLog.debug("endsWith Failure: subset("
							+ aEndSubset.getNodeName(aEndSubset.size() - i - 1) + ") vs main("
							+ getNodeName(size() - i - 1) + ")");
				return false; // names do not match in backwards iteration
			}
			if (aMatchSubscripts)
			{
				// Index subscripts compare as Integer and all others as strings, so "*" is not
				// treated as a wildcard here.
				if (!aEndSubset.getSubscript(aEndSubset.size() - i - 1).equals(
						getSubscript(size() - i - 1)))
				{

					if (oLog.isDebugEnabled())
						oLog.debug("endsWith subscript Failure: subset("
								+ aEndSubset.getSubscript(aEndSubset.size() - i - 1) + ") vs main("
								+ getSubscript(size() - i - 1) + ")");
					return false; // subscripts do not match in backwards iteration
				}
			}
		}

		return true;
	}

}
