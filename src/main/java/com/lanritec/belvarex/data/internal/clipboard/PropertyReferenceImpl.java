/*
 * Parses a dot-separated clipboard reference such as "Page.List(2).Name" into an array of
 * name/subscript elements, then walks those elements over clipboard pages to read, write, test or
 * remove the property they address. initialize fills the element array, using either a fast path
 * for a single name or a character state machine. The public put, exists, remove, get, getString
 * and getIfPresent overloads end in doPut, doExists, doRemove, doGet and doGetString. Those share
 * resolveEmbeddedPages, which walks every element but the last, and then act on the last element's
 * name and subscript. Leading "Top" and "Parent" elements and the "<current>" subscript are
 * resolved as navigation unless settings turn that off. filter and filterInternal expand "()"
 * wildcard subscripts into sets of matching properties. The cached string form mString is nulled
 * by clear, add and remove so toString rebuilds it, and the cached shorter reference
 * mRefWithLastPropertyRemoved is filled at the end of each initialize.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoDatumImpl;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.NoSuchReferenceException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.VirtualPropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.ticker.Ticker;
import com.lanritec.platform.ticker.TickerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A parsed reference that can also act as an entry in a sequenced cache: touch and
 * setLoadTimeToMemory stamp it with ticker readings, and dropEntry always answers true. While
 * mReadOnly is set, clear, both initialize methods, add and remove throw ReadOnlyException. The
 * query and navigation methods only read the element array, apart from lazily filling mString in
 * toString.
 */
public class PropertyReferenceImpl extends BasicReferenceImpl implements SequencedEntry, PropertyReference.I
{
	/**
	 * Format string passed to String.format with the element name; resolveEmbeddedPages throws it
	 * when a named subscript is exactly "*".
	 */
	public static final String EMPTY_SUBSCRIPTS_ARE_NOT_VALID = "Empty subscripts are not valid for the element : %s";

	private static final String VERSION = ModuleVersion.register("$Id: PropertyReferenceImpl.java 201619 2016-07-01 09:08:58Z builduser $");
	
	private static final LogHelper oLog = new LogHelper(PropertyReferenceImpl.class);
	
	/**
	 * Starting length of mElementList, read once at class load from
	 * "/clipboard/initialReferenceSize" with 9 as the default; longer references grow the array
	 * through ensureCapacity.
	 */
	private static final int gInitialCapacity = PREngineProvider.getExec().getSettings().getAsInt("/clipboard/initialReferenceSize", 9);

	// The various states in the parsing state machine
	private static final int PS_REFBEGIN = 1;
	/**
	 * After each '.' the parser expects the first character of a new name; PS_INNAME then accepts
	 * identifier characters and '-', and ends on '.', '(' or the end of the string.
	 */
	private static final int PS_BEGINNAME = 2;
	private static final int PS_INNAME = 3;
	private static final int PS_BEGINSUBSCRIPT = 4;
	private static final int PS_INPAGESUBSCRIPT = 5;
	private static final int PS_INLISTSUBSCRIPT = 6;
	/**
	 * Entered after '<' opens a subscript; the next character must start an identifier, after
	 * which PS_INSYMBOLICSUBSCRIPT reads letters up to '>'.
	 */
	private static final int PS_BEGINSYMBOLICSUBSCRIPT = 7;
	private static final int PS_INSYMBOLICSUBSCRIPT = 8;
	/**
	 * Reached after ')' closes a subscript; only a '.' or the end of the string may follow.
	 */
	private static final int PS_AFTERSUBSCRIPT = 9;
	
	/**
	 * Clock used by touch and setLoadTimeToMemory; its kind comes from a setting through
	 * getConfiguredTickerType at class load.
	 */
	private static final Ticker TICKER =  getConfiguredTickerType(); 
	
	// the complete reference
	private String mString;
	/**
	 * Slots 0 to mElementListSize - 1 hold the live elements and the rest are null. Element 0 is
	 * the page name, or an element with no name when the reference starts with '.'.
	 */
	private ReferenceElement[] mElementList;
	private int mElementListSize;
	/**
	 * Set when the parser meets an empty "()" subscript, or a "*" in the pre-split form, while
	 * wildcards are allowed. containsWildcards returns it, and subReference, removeSubscript and
	 * replaceSubscript pass it to the pool so derived references accept wildcards too.
	 */
	private boolean mContainsEmptySubscript;
	/**
	 * Set when a subscript starts with '<', whether seen by the parser or in the pre-split array
	 * form; containsSymbolicSubscripts returns it.
	 */
	private boolean mContainsSymbolicSubscript;
	
	/**
	 * Package-visible guard: while true, the methods that change the elements throw
	 * ReadOnlyException instead.
	 */
	boolean mReadOnly;
	
	/**
	 * Lazily built result of removeLastProperty. toString and subReference return or reuse it when
	 * asked for elements [0, size - 1), so that prefix is not rebuilt or parsed again.
	 */
	private PropertyReferenceImpl mRefWithLastPropertyRemoved = null;

	/**
	 * volatile, so a time written by touch on one thread is seen by getAccessedTime on another.
	 */
	private volatile long mLastUse;
	
	private long mLoadTimeToMemory;
	
	/**
	 * When true, navigation is off: "Top", "Parent" and "<current>" get no special meaning during
	 * the walk, and the first element of a multi-element reference always goes through getTopPage.
	 */
	private static final boolean gDisableNavReferences = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/NoNavigationalReferences", false);
	/**
	 * When true, "Top" and "Parent" count as navigation only if isActuallySymbolicReference finds
	 * neither a property of that name on the page nor a dictionary definition for the page's
	 * class.
	 */
	private static final boolean gCheckForNavRefNamedProperties = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/CheckPropertyBeforeNavRef", false);
	/**
	 * Defaults to the value of the previous flag; when true, a page with an empty class name also
	 * makes "Top"/"Parent" count as property names.
	 */
	private static final boolean gCheckForNavRefNamedPropertiesAllowOnClasslessPage = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/CheckPropertyBeforeNavRefAllowOnClasslessPage", gCheckForNavRefNamedProperties);
	/**
	 * When true, the default, resolveEmbeddedPages uses getIfPresent instead of getProperty for
	 * lookups that must not create properties, so a read-only walk does not add intermediate
	 * properties.
	 */
	private static final boolean gUseBug2262 = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/UseBug2262", true);

	/**
	 * Runs once at class load and forces a warning into the log whenever a non-default
	 * compatibility mode is active, so the changed reference behaviour is visible.
	 */
	static
	{
		if (gDisableNavReferences)
			oLog.warnForced("Navigational reference support is DISABLED!");
		if (gCheckForNavRefNamedProperties)
			oLog.warnForced(StringUtils.concat(0, "Navigational reference property names checks are being performed", gCheckForNavRefNamedPropertiesAllowOnClasslessPage ? "; will treat as property name on classless pages." : "."));
	}
	
	/**
	 * Reports whether "Top"/"Parent" are first checked against real properties; StaticHelper
	 * forwards to this for callers that reach the class through PropertyReference.StaticI.
	 */
	public static final boolean isCheckForPropertyWithReservedNameEnabled()
	{
		return gCheckForNavRefNamedProperties;
	}
	
	/**
	 * Package-private; the shown code gets instances from PropertyReferenceFactory.acquire and
	 * PropertyReferencePoolImpl.get, and uses this constructor directly only for the empty
	 * placeholder in addMissingReferencesForPageList.
	 */
	PropertyReferenceImpl()
	{
		super();
	}

	/**
	 * Returns each live element to ReferenceElementFactory and nulls its slot, but keeps the
	 * array, so a later initialize can reuse its capacity. mString and the cached prefix are
	 * dropped so nothing stale survives.
	 */
	void clear()
	{
		if (mReadOnly)
			throw new ReadOnlyException("tried to clear read-only PropertyReference");
		if (mElementList != null)
		{
			for (int i = 0; i < mElementListSize; i++)
			{
				ReferenceElementFactory.release(mElementList[i]);
				mElementList[i] = null;
			}
		}
		mElementListSize = 0;
		mContainsEmptySubscript = false;
		mString = null;
		mRefWithLastPropertyRemoved = null;
	}

	/**
	 * Growth rule: new length is old * 3 / 2 + 1, raised to aRequired if that is still short; for
	 * example 9 grows to 14. Only the first mElementListSize entries are copied, since the slots
	 * above them are empty.
	 */
	private void ensureCapacity(int aRequired)
	{
		int nCurrentCapacity = mElementList.length;
		if (aRequired > nCurrentCapacity)
		{
			int nNewCapacity = (nCurrentCapacity * 3) / 2 + 1;
			if (nNewCapacity < aRequired)
				nNewCapacity = aRequired;
			ReferenceElement[] reNew = new ReferenceElement[nNewCapacity];
			System.arraycopy(mElementList, 0, reNew, 0, mElementListSize);
			mElementList = reNew;
		}
	}

	/**
	 * Appends at the end, allocating the array with gInitialCapacity on first use and growing it
	 * by one step when full.
	 */
	private void addToElementList(ReferenceElement aNewElement)
	{
		if (mElementList == null)
			mElementList = new ReferenceElement[gInitialCapacity];
		if (mElementList.length == mElementListSize)
			ensureCapacity(mElementListSize+1);
		mElementList[mElementListSize] = aNewElement;
		mElementListSize++;
	}

	/**
	 * Inserts at aAtPosition by shifting the tail one slot right. For example, with 3 elements an
	 * insert at 1 moves elements 1 and 2 to slots 2 and 3. Inserting at the end is handed to the
	 * plain append.
	 */
	private void addToElementList(int aAtPosition, ReferenceElement aNewElement)
	{
		if (aAtPosition == mElementListSize)
		{
			addToElementList(aNewElement);
			return;
		}

		if (mElementList == null)
			mElementList = new ReferenceElement[(aAtPosition > gInitialCapacity) ? aAtPosition + 2 : gInitialCapacity];
		if (mElementList.length == mElementListSize)
			ensureCapacity(mElementListSize+1);
		System.arraycopy(mElementList, aAtPosition, mElementList, aAtPosition + 1, mElementListSize - aAtPosition);
		mElementList[aAtPosition] = aNewElement;
		mElementListSize++;
	}
	/**
	 * Closes the gap by shifting the tail one slot left, then nulls the old last slot so it does
	 * not keep the removed element reachable.
	 */
	private void removeFromElementList(int aAtPosition)
	{
		if((mElementList == null) || (aAtPosition >= mElementList.length))
		{
			throw new IndexOutOfBoundsException("requested removal of index " + aAtPosition + " on list containing " + ((mElementList == null) ? 0 : mElementList.length) + " elements");
		}
		System.arraycopy(mElementList, aAtPosition + 1, mElementList, aAtPosition, mElementListSize - aAtPosition - 1);
		mElementList[mElementListSize-1] = null;
		mElementListSize--;
	}

	/**
	 * Turns a dictionary attribute into its entry code, fetches that property's info from
	 * DictionaryCacheImpl, and returns the embedded page class it specifies.
	 */
	public static final String getEmbeddedClassFromAttribute(String aAttribute)
	{
		String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(aAttribute);
		PropertyInfoBase propInfo = DictionaryCacheImpl.getPropertyInfo(entryCode);

		return propInfo.getSpecificEmbeddedPageClass();
	}

	/**
	 * A non-null base page is required. Its own directory is preferred, and the thread's container
	 * stands in for pages that are not attached to one.
	 */
	@Override
	public final void put(ClipboardPage aBasePage, Object aValue)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(), "put(ClipboardPage, Object)", "cannot be null");

		PageDirectory directory = aBasePage.getDirectory();
		if (directory == null)
			directory = ThreadContainer.get();

		doPut(directory, aBasePage, aValue);
	}

	/**
	 * Static helper working on the string form. For example, replaceSubscript("A.B(1).C", 1, 4)
	 * fetches the pooled reference, swaps element 1's subscript and returns "A.B(4).C".
	 */
	public static final String replaceSubscript(String aReference, int aNode, int aNewSubscript)
	{
		PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);

		ref = ref.replaceSubscript(aNode, aNewSubscript);
		return ref.toString();
	}

	/**
	 * Replaces the subscript of the final element. For example, "P.L(2)" has size 2, so element 1
	 * is changed and a new subscript of 7 gives "P.L(7)".
	 */
	public static final String replaceLastSubscript(String aReference, int aNewSubscript)
	{
		PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);

		ref = ref.replaceSubscript(ref.size() - 1, aNewSubscript);
		return ref.toString();
	}

	/**
	 * With no base page, the first element must name a top-level page, which resolveEmbeddedPages
	 * looks up in aDirectory.
	 */
	@Override
	public final void put(PageDirectory aDirectory, Object aValue)
	{
		doPut(aDirectory, null, aValue);
	}

	/**
	 * Writes aValue at the place the reference names. resolveEmbeddedPages, allowed to create
	 * missing properties, yields the page that holds the last element; the last element's
	 * subscript then picks between list positions, a list index, a group entry or a plain
	 * property.
	 */
	private void doPut(PageDirectory aDirectory, ClipboardPage aBasePage, Object aValue)
	{
		// get the top page for the reference
		ClipboardPageAPI curPage = (ClipboardPageAPI)resolveEmbeddedPages(aDirectory, aBasePage, true, /*aAllowLightweightListAtEnd:*/false);
		// Null means the top page could not be found, or a step of the walk returned nothing even
		// though creation was allowed.
		if (curPage == null)
			throw new InvalidReferenceException(toString(), "put failed");
		// Gateway pages take no writes through references.
		if (curPage.isGatewayPage())
			throw new InvalidReferenceException(toString(), "Not allowed to set values in a gateway property page.");
		// by now we know the top-most page
		ReferenceElement curElement = getElement(size() - 1);
		// Symbolic subscripts name list positions counted from 1. "<append>" adds at the end,
		// "<prepend>" adds at position 1, "<last>" replaces the final entry, and "<insert>N"
		// inserts at N. Any other symbolic tag is rejected.
		if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
		{
			ClipboardProperty curProperty = curPage.getProperty(/*aCreatePageIfMissing:*/true, curElement.getName());
			if (curElement.getSubscript().equalsIgnoreCase("<append>"))
				curProperty.add(aValue);
			else if (curElement.getSubscript().equalsIgnoreCase("<prepend>"))
				curProperty.add(1, aValue);
			else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
			{
				// "<last>" on an empty list skips the remove and simply adds the first entry.
				int sizeOfList = curProperty.size();
				if (sizeOfList > 0) curProperty.remove(sizeOfList);
				curProperty.add(aValue);
			}
			else if (StringUtils.toLowerCase(null, curElement.getSubscript()).startsWith(StringUtils.toLowerCase(null, "<insert>")))
			{
				/* result based on converting index to subscript */
				try
				{
					// getSymbolicIndex reads the number after the tag. A bare "<insert>" makes it
					// throw NumberFormatException, which is reported as a missing index.
					int insertPos = getSymbolicIndex(curElement.getSubscript());
					curProperty.add(insertPos, aValue);
				}
				catch (NumberFormatException nfe)
				{
					throw new InvalidReferenceException(toString(), "subscript " + curElement.getSubscript() + " missing index for property " + curElement.getName());
				}
			}
			else
			{
				throw new InvalidReferenceException(toString(), "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
			}
		}
		else if (PropertyReferenceUtilities.isIndex(curElement.getSubscript()))
		{
			// A numeric subscript addresses an existing list slot; the value is set on the element
			// property returned for that index rather than on the list.
			ClipboardProperty curProperty = curPage.getProperty(/*aCreatePageIfMissing:*/true, curElement.getName());
			ClipboardProperty elementProp = curProperty.getPropertyValue(stringToIndex(curElement.getSubscript()));
			elementProp.setValue(aValue);
		}
		else
		{
			// If the curElement.getSubscript() is empty, then the property is at the page level.
			if (aValue instanceof ClipboardPropertyAPI)
			{
				// When the value is itself a property object, it is put onto the page under the
				// name, instead of copying a value into an existing property.
				String propName = curElement.getName();

				if (curElement.getSubscript().length() > 0)
				{
					// A named subscript such as "G(key)" is a group entry: the value goes onto G's
					// page under the name "key". A property whose mode reads '?' is set to 'U'
					// first, as doGet does before getPageValue.
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) curPage.getProperty(/*aCreatePageIfMissing:*/true, curElement.getName());
					if (prop.checkMode() == '?')
						prop.setMode('U');
					curPage = (ClipboardPageAPI)prop.getPageValue();
					propName = curElement.getSubscript();
				}

				curPage.put(propName, aValue);
			}
			else
			{
				// Same group handling as above, but a plain value is copied into the target
				// property with setValue, creating the property if it is missing.
				String propName = curElement.getName();
				if (curElement.getSubscript().length() > 0)
				{
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI)curPage.getProperty(/*aCreatePageIfMissing:*/true, curElement.getName());
					if (prop.checkMode() == '?')
						prop.setMode('U');
					curPage = (ClipboardPageAPI)prop.getPageValue();
					propName = curElement.getSubscript();
				}
				ClipboardProperty curProperty = curPage.getProperty(/*aCreatePageIfMissing:*/true, propName);
				curProperty.setValue(aValue);
			}
		}
	}

	/**
	 * Same base-page and directory fallback as put, then doExists.
	 */
	@Override
	public final boolean exists(ClipboardPage aBasePage)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(), "exists(ClipboardPage)", "cannot be null");

		PageDirectory directory = aBasePage.getDirectory();
		if (directory == null)
			directory = ThreadContainer.get();

		return doExists(directory, aBasePage);
	}

	@Override
	public final boolean exists(PageDirectory aDirectory)
	{
		return doExists(aDirectory, null);
	}

	/**
	 * Answers without creating anything; symbolic subscripts that name a position to be created
	 * make it throw.
	 */
	private boolean doExists(PageDirectory aDirectory, ClipboardPage aBasePage)
	{
		// a plain page name can be answered by the directory alone
		ReferenceElement curElement = getElement(0);

		// Shortcut for a bare page name with no base page: the directory answers directly, so no
		// page is looked up or created.
		if ((aBasePage == null) && (aDirectory != null) && (size() == 1) && (curElement.getName().length() > 0) && (curElement.getSubscript().length() == 0))
			return aDirectory.pageExists(curElement.getName());

		// get the top page for the reference
		ClipboardPageAPI curPage = (ClipboardPageAPI)resolveEmbeddedPages(aDirectory, aBasePage, /*aCreateMissingProps:*/false, /*aAllowLightweightListAtEnd:*/false);
		// A missing intermediate property means the reference cannot exist.
		if (curPage == null)
			return false;

		// by now we know the top-most page
		curElement = getElement(size() - 1);
		ClipboardProperty curProperty = null;
		if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
		{
			// "<append>", "<prepend>" and "<insert>" point at a slot that does not exist yet, so
			// asking whether it exists is treated as an invalid reference.
			if (curElement.getSubscript().equalsIgnoreCase("<append>") || curElement.getSubscript().equalsIgnoreCase("<prepend>") || curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length()))
				throw new InvalidReferenceException(toString(), "symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName() + " not valid for equals()");
			else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
			{
				// containsKey is checked first because getProperty here is called with creation
				// on. "<last>" is true only for a list property that has at least one entry.
				if (curPage.containsKey(curElement.getName())) curProperty = curPage.getProperty(/*aCreateMissingProps:*/true, curElement.getName());
				if (curProperty != null && curProperty.isList() && curProperty.size() > 0)
					return true;
				else
					return false;
			}
			else
				throw new InvalidReferenceException(toString(), "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
		}
		else if (PropertyReferenceUtilities.isIndex(curElement.getSubscript()))
		{
			// An index exists when it lies from 1 to the list size. For example, with 3 entries
			// "(3)" is true and "(0)" or "(4)" is false.
			if (curPage.containsKey(curElement.getName())) curProperty = curPage.getProperty(/*aCreateMissingProps:*/true, curElement.getName());
			if (curProperty != null && curProperty.isList())
			{
				int index = stringToIndex(curElement.getSubscript());

				if (index < 1 || index > curProperty.size())
					return false;
				else
					return true;
			}
			else
				return false;
		}
		else
		{
			// A named subscript means a group entry, so the key is looked up on the group
			// property's page.
			if (curElement.getSubscript().length() > 0)
			{
				curPage = (ClipboardPageAPI)curPage.getPage(curElement.getName());
				return curPage.containsKey(curElement.getSubscript());
			}
			else
				return curPage.containsKey(curElement.getName());
		}
	}

	/**
	 * Same base-page and directory fallback as put, then doRemove.
	 */
	@Override
	public final Object remove(ClipboardPage aBasePage)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(), "remove(ClipboardPage)", "cannot be null");

		PageDirectory directory = aBasePage.getDirectory();
		if (directory == null)
			directory = ThreadContainer.get();

		return doRemove(directory, aBasePage);
	}

	@Override
	public final Object remove(PageDirectory aDirectory)
	{
		return doRemove(aDirectory, null);
	}

	/**
	 * Deletes the addressed property or list entry and always returns null. Nothing is created
	 * while resolving; a missing path or property just returns null.
	 */
	private Object doRemove(PageDirectory aDirectory, ClipboardPage aBasePage)
	{
		ClipboardPage curPage = (ClipboardPage)resolveEmbeddedPages(aDirectory, aBasePage, /*aCreateMissingProps:*/false, /*aAllowLightweightListAtEnd:*/false);
		if (curPage == null)
			return null;
		ReferenceElement curElement = getElement(size() - 1);
		// A list subscript needs an existing list property; a subscript on a non-list property is
		// an invalid reference.
		if (PropertyReferenceUtilities.isIndex(curElement.getSubscript()) || PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
		{
			// Verify that target element is not null.
			if (curPage.containsKey(curElement.getName()) == false)
			{
				return null;
			}
			ClipboardProperty curProperty = curPage.getProperty(curElement.getName());
			if (curProperty == null)
			{
				return null;
			}
			if (curProperty.isList())
			{
				if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
				{
					if (curElement.getSubscript().equalsIgnoreCase("<append>") || curElement.getSubscript().equalsIgnoreCase("<prepend>") ||
									curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length()))
						throw new InvalidReferenceException(toString(), "symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName() + " not valid for remove()");
					else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
					{
						// "<last>" on an empty list does nothing rather than failing.
						if (curProperty.size() > 0) curProperty.remove(curProperty.size());
					}
					else
						throw new InvalidReferenceException(toString(), "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
				}
				else
					curProperty.remove(stringToIndex(curElement.getSubscript()));
			}
			else
				throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName() + "' has a subscript");
		}
		else
		{
			// Without a list subscript, the name is removed from the page, or, for "G(key)", "key"
			// is removed from G's page.
			String propName = curElement.getName();
			if (curElement.getSubscript().length() > 0)
			{
				curPage = curPage.getPage(curElement.getName());
				propName = curElement.getSubscript();
			}
			curPage.remove(propName);
		}
		return null;
	}

	/**
	 * Forwards with auto-chaining allowed and the embedded pages resolved, always creating missing
	 * properties.
	 */
	@Override
	public final ClipboardProperty get(ClipboardPage aBasePage)
	{
		return get(aBasePage, /*aAvoidAutoChain:*/false);
	}

	@Override
	public final ClipboardProperty get(ClipboardPage aBasePage, boolean aAvoidAutoChain)
	{
		return get(aBasePage, aAvoidAutoChain, true);
	}
	
	
	/**
	 * When aResolveEmbededPages is false, no directory is looked up and aBasePage is taken as the
	 * page holding the last element, so only the last element is evaluated.
	 */
	public final ClipboardProperty get(ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aResolveEmbededPages)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(), "get(ClipboardPage)", "cannot be null");
		
		PageDirectory directory = null;
		// A directory is needed only when the walk may have to find a named top-level page.
		if(aResolveEmbededPages)
		{
			directory = aBasePage.getDirectory();
			if (directory == null)
				directory = ThreadContainer.get();
		}

		return doGet(directory, aBasePage, /*aCreateMissingProps:*/true, /*aAvoidAutoChain:*/aAvoidAutoChain, false,aResolveEmbededPages);
	}

	/**
	 * An empty first page name means the reference is relative, so the relative page is the base.
	 * Otherwise getTopPage maps "Top"/"Parent" or fetches the named page from the directory,
	 * creating it if missing.
	 */
	private static final ClipboardPage getNamedOrSymbolicBasePage(ClipboardPage aRelativePage, String aReference)
	{
		String basePageName = getFirstPage(aReference);
		if (basePageName.length() == 0)
			return aRelativePage;

		PageDirectory directory = aRelativePage.getDirectory();
		if (directory == null)
			directory = ThreadContainer.get();
		return getTopPage(aRelativePage, directory, null, basePageName);
	}

	/**
	 * Drops the leading page name but keeps its period, for example "Page.Prop" gives ".Prop". A
	 * reference with no period, or one already starting with '.', is returned unchanged.
	 */
	private static final String removeTopLevelPageName(String aReference)
	{
		if (aReference == null ||
			aReference.length() == 0)
			return aReference;

		int firstPeriodPos = aReference.indexOf('.');
		if (firstPeriodPos <= 0)
			return aReference;

		return aReference.substring(firstPeriodPos);
	}

	/**
	 * Fills aResults[0] with the page to start from and aResults[1] with the rest of the reference
	 * relative to that page, so aResults needs at least two slots. For example, "Top" gives the
	 * top-level page and "", "Parent.X" gives the parent page and ".X", and "List(1).X" stays on
	 * aRelativePage as ".List(1).X". "<current>" subscripts are replaced by the starting page's
	 * own position, so with aRelativePage at Items(2) under the top page,
	 * "Parent.Items(<current>).Qty" yields the top page and ".Items(2).Qty".
	 */
	public static final void navigateToBasePage(ClipboardPage aRelativePage, String aReference, Object[] aResults)
	{
		if (gDisableNavReferences)
		{
			aResults[0] = getNamedOrSymbolicBasePage(aRelativePage, aReference);
			aResults[1] = removeTopLevelPageName(aReference);
			return;
		}
		// For a single element (no '.'):
		//    1) "Top" or "Parent" resolve to that page
		//    2) with a subscript, "<current>" cannot be resolved and is rejected;
		//       anything else is returned relative to the starting page
		int nPropSep = aReference.indexOf('.');
		int nCollectionSep = aReference.indexOf('(');
		ClipboardPage cpCurrentBasePage = aRelativePage;
		String sCurrentReference = aReference;
		boolean bCurrentApplicable = true;
		int nReferenceElementNumber = 1;
		// No period: a single element, either a navigation word, a page or property name, or a
		// name with a subscript.
		if (nPropSep == -1)
		{
			if (nCollectionSep == -1)
			{
				// no separators in reference
				if (aReference.equalsIgnoreCase("Top"))
				{
					aResults[0] = ((ClipboardObject)aRelativePage).getTopLevelPage("Code-");
					aResults[1] = "";
					return;
				}

				if (aReference.equalsIgnoreCase("Parent"))
				{
					if (gCheckForNavRefNamedProperties && !isActuallySymbolicReference(aRelativePage, "Parent"))
					{
						aResults[0] = aRelativePage;
						aResults[1] = aReference;
						return;
					}

					ClipboardPage cpParent = aRelativePage.getParentPage();
					if (cpParent == null)
						throw new NoSuchParentForReferenceException("Unable to evaluate reference \"" + aReference + "\"; the first reference element, \"Parent\", could not be evaluated as this is a top level page.");

					aResults[0] = cpParent;
					aResults[1] = "";
					return;
				}
				// just the page name, or just the property/collection name
				aResults[0] = aRelativePage;
				aResults[1] = aReference;
				return;
			}
			// else we have a property/collection name, and there may be a subscript
			int nCollectionEndSep = aReference.indexOf(')', nCollectionSep);

			// An unclosed '(' is passed on unchanged, so the later parse reports the error.
			if (nCollectionEndSep == -1)
			{
				// no separators in reference, with an open paren
				aResults[0] = aRelativePage;
				aResults[1] = aReference;
				return;
			}

			// In a one-element reference "<current>" has no enclosing step to take a value from,
			// so it is rejected here.
			if (aReference.substring(nCollectionSep + 1, nCollectionEndSep).equalsIgnoreCase("<current>"))
				throw new InvalidReferenceException(aReference, "Invalid use of \"<current>\" qualifier; the staring reference (" + aRelativePage.getReference() + ") provides no value for this context");

			// no separators in reference, with an open and closed paren
			aResults[0] = aRelativePage;
			aResults[1] = aReference;
			return;
		}
		// else, there is a period somewhere in the reference
		if (nPropSep != 0)
		{
			// there is a period, but it is not first
			if ((nCollectionSep != -1) && (nCollectionSep <= nPropSep))
			{
				// there is a collection separator before the first property separator, push starting point in by one element
				sCurrentReference = StringUtils.concat(0, ".", aReference);
			}
			else
			{
				// property separator comes before possible open paren
				// determine the first property name
				String sPageName = aReference.substring(0, nPropSep);
				// The text before the first period is a page name: "Top" and "Parent" move
				// relative to the starting page, and any other name is looked up as a top-level
				// page.
				if (sPageName.equalsIgnoreCase("Top"))
				{
					cpCurrentBasePage = ((ClipboardObject)aRelativePage).getTopLevelPage("Code-");
					sCurrentReference = aReference.substring(nPropSep);
				}
				else if (sPageName.equalsIgnoreCase("Parent"))
				{
					cpCurrentBasePage = aRelativePage.getParentPage();
					if (cpCurrentBasePage == null)
						throw new NoSuchParentForReferenceException("Unable to evaluate reference \"" + aReference + "\"; the reference element, \"Parent\", at position " + nReferenceElementNumber + ", could not be evaluated as this is at a top level page.");

					sCurrentReference = aReference.substring(nPropSep);
				}
				else
				{
					PageDirectory pdContainedIn = aRelativePage.getDirectory();
					if (pdContainedIn == null)
						pdContainedIn = ThreadContainer.get();
					// The named page comes from the directory and is created if missing.
					// "<current>" is allowed later only if that page turns out to be the starting
					// page itself.
					cpCurrentBasePage = getTopPage(aRelativePage, pdContainedIn, null, sPageName);
					// <current> only applies when the named page is the starting page
					if (cpCurrentBasePage != aRelativePage)
						bCurrentApplicable = false;
					sCurrentReference = aReference.substring(nPropSep);
				}
				// multiple elements
				nReferenceElementNumber++;
			}
		}
		// at this point sCurrentReference starts with a period
		ArrayList alRewrittenRefParts = null;
		// Index in sCurrentReference after the last rewritten element; text from here on is copied
		// unchanged when the reference is rebuilt.
		int nLastReferenceFragmentStart = 0;
		ArrayList alCurrentProperties = null;
		ArrayList alCurrentValues = null;

		int nStartAt = 0;
		// Each pass takes the element between the period at nStartAt and the next period at
		// nEndAt, which is -1 for the last element.
		int nEndAt = sCurrentReference.indexOf('.', nStartAt + 1);

		while (nStartAt != -1)
		{
			// if there is no separator at end of entire reference, will have -1
			String sElementName = (nEndAt != -1) ? sCurrentReference.substring(nStartAt + 1, nEndAt) : sCurrentReference.substring(nStartAt + 1);
			boolean bIsSymbolicReference = false;
			// A "Top" after the first element is an error, unless the property-name check finds a
			// real property called "Top".
			if (sElementName.equalsIgnoreCase("Top"))
			{
				bIsSymbolicReference = true;
				if (gCheckForNavRefNamedProperties)
					bIsSymbolicReference = isActuallySymbolicReference(cpCurrentBasePage, "Top");

				if (bIsSymbolicReference)
				{
					// "Top" cannot be used second
					throw new InvalidReferenceException(aReference, "The use of the \"Top\" reference element at position " + nReferenceElementNumber + " is invalid; \"Top\" can only be used at the start of a reference");
				}
			}
			else if (sElementName.equalsIgnoreCase("Parent"))
			{
				bIsSymbolicReference = true;
				if (gCheckForNavRefNamedProperties)
					bIsSymbolicReference = isActuallySymbolicReference(cpCurrentBasePage, "Parent");

				if (bIsSymbolicReference)
				{
					// "Parent" throws once a "<current>" rewrite has been recorded; otherwise it
					// moves the base page up one level.
					if (alRewrittenRefParts != null)
					{
						if (alRewrittenRefParts.size() != 0)
							throw new InvalidReferenceException(aReference, "The use of the \"Parent\" reference element at position " + nReferenceElementNumber + " is invalid; \"Parent\" can only be used at the start of a reference");
					}
					cpCurrentBasePage = cpCurrentBasePage.getParentPage();
					if (cpCurrentBasePage == null)
						throw new NoSuchParentForReferenceException("Unable to evaluate reference \"" + aReference + "\"; the reference element, \"Parent\", at position " + nReferenceElementNumber + ", could not be evaluated as this is at a top level page.");
				}
			}
			if (!bIsSymbolicReference)
			{
				// an ordinary element; rewrite a <current> subscript with the actual value
				int nCollectionStart = sElementName.indexOf('(');
				// Only ordinary elements whose subscript is exactly "<current>" are rewritten; all
				// others pass through unchanged.
				if (nCollectionStart != -1)
				{
					int nCollectionEnd = sElementName.indexOf(')', nCollectionStart);
					if (nCollectionEnd != -1)
					{
						String sQualifierValue = sElementName.substring(nCollectionStart+1, nCollectionEnd);
						if (sQualifierValue.equalsIgnoreCase("<current>"))
						{
							String sCollectionPropertyName = sElementName.substring(0, nCollectionStart);
							if (!bCurrentApplicable)
								throw new InvalidReferenceException(aReference, "The use of <current> in position " + nReferenceElementNumber + " cannot be evaluated this reference is on a different page than the starting reference");
							// use <current> to rewrite sElementName
							if (alCurrentProperties == null || alCurrentValues == null)
							{
								// The starting page's chain of positions is computed once, on the
								// first "<current>", and reused for later ones.
								alCurrentProperties = new ArrayList();
								alCurrentValues = new ArrayList();
								calculateCurrentQualifierValues(aRelativePage, alCurrentProperties, alCurrentValues);
							}

							ClipboardPage cpStartingPoint = cpCurrentBasePage;
							// nLevels counts the pages above cpCurrentBasePage, so a top-level
							// page gives 0; it indexes the outermost-first lists from
							// calculateCurrentQualifierValues.
							int nLevels = -1;
							while (cpStartingPoint != null)
							{
								cpStartingPoint = cpStartingPoint.getParentPage();
								nLevels += 1;
							}
							// The property must sit at the same depth and have the same name as in
							// the starting context, and that level must have a list index or group
							// key; otherwise there is no value to substitute.
							if (nLevels >= alCurrentProperties.size())
								throw new InvalidReferenceException(aReference, "No context for <current> value on property \"" + sCollectionPropertyName + "\" at position " + nReferenceElementNumber + "; this property is further embedded than original reference");
							String sCurrentInfoPropertyName = (String)alCurrentProperties.get(nLevels);
							if (sCurrentInfoPropertyName == null)
								throw new InvalidReferenceException(aReference, "No context for <current> value on property \"" + sCollectionPropertyName + "\" at position " + nReferenceElementNumber + "; unable to locate state information for this nested level");
							if (!sCurrentInfoPropertyName.equalsIgnoreCase(sCollectionPropertyName))
								throw new InvalidReferenceException(aReference, "No value for <current> qualifier on property \"" + sCollectionPropertyName + "\" at position " + nReferenceElementNumber + "; this property was not part of the starting context " + aRelativePage.getParentProperty().getReference());
							String sCurrentPropertyValue = (String)alCurrentValues.get(nLevels);
							if (sCurrentPropertyValue == null)
								throw new InvalidReferenceException(aReference, "No context for <current> value on property \"" + sCollectionPropertyName + "\" at position " + nReferenceElementNumber + "; this property is not a list or group.");

							if (alRewrittenRefParts == null)
								alRewrittenRefParts = new ArrayList();
							// The rebuilt piece is the untouched text since the last rewrite, up
							// to and including this element's period, followed by "Name(value)".
							// For example, ".Items(<current>)" becomes ".Items(2)".
							sElementName = StringUtils.concat(0, sCurrentReference.substring(nLastReferenceFragmentStart, nStartAt + 1), sCollectionPropertyName, "(", sCurrentPropertyValue, ")");
							alRewrittenRefParts.add(sElementName);
							// Rest of the reference is copied from here; when this was the last
							// element nEndAt is -1 and nothing more is appended.
							nLastReferenceFragmentStart = nEndAt;
						}
					}
				}
			}
			// Moves to the next period; the loop ends after the element whose end is -1.
			nStartAt = nEndAt;
			if (nStartAt != -1)
				nEndAt = sCurrentReference.indexOf('.', nStartAt + 1);
			nReferenceElementNumber += 1;
		}

		if (alRewrittenRefParts != null)
		{
			StringBuilder sbNewReference = StringBuilderFactory.acquire();
			while (alRewrittenRefParts.size() != 0)
				sbNewReference.append((String)alRewrittenRefParts.remove(0));
			// Adds the unchanged tail after the last rewritten element.
			if (nLastReferenceFragmentStart != -1)
				sbNewReference.append(sCurrentReference.substring(nLastReferenceFragmentStart));
			sCurrentReference = StringBuilderFactory.exchangeForString(sbNewReference);
		}

		aResults[0] = cpCurrentBasePage;
		aResults[1] = sCurrentReference;
	}

	/**
	 * Walks from aBasePage up to its top-level page and records, for each embedding level, the
	 * holding property's name and its position: the group key, the list index as a string, or null
	 * for a plain page property. Entries are inserted at index 0, so both lists end up outermost
	 * first. For example, a page at Items(2) on a top page gives names ["Items"] and values ["2"].
	 */
	private static void calculateCurrentQualifierValues(ClipboardPage aBasePage, ArrayList aCurrentProperties, ArrayList aCurrentValues)
	{
		ClipboardPage cpCurrent = aBasePage;
		ClipboardPage cpTopPage = ((ClipboardObject)cpCurrent).getTopLevelPage("Code-");
		ClipboardProperty propCurrent = cpCurrent.getParentProperty();
		while (propCurrent != null)
		{
			// add the property
			if (propCurrent.isGroupElement())
			{
				// For a group or list element, the entry is named after the parent property, and
				// the walk continues from that parent so it is not counted twice.
				aCurrentProperties.add(0, propCurrent.getParentProperty().getName());
				aCurrentValues.add(0, propCurrent.getName());
				propCurrent = propCurrent.getParentProperty();
			}
			else if (propCurrent.isListElement())
			{
				aCurrentProperties.add(0, propCurrent.getParentProperty().getName());
				aCurrentValues.add(0, Integer.toString(propCurrent.indexOf()));
				propCurrent = propCurrent.getParentProperty();
			}
			else
			{
				// A plain embedded page property has no subscript, so its value slot is null and a
				// "<current>" on it is rejected.
				aCurrentProperties.add(0, propCurrent.getName());
				aCurrentValues.add(0, null);
			}
			// The walk stops at the top-level page, or when a property has no parent page.
			if (cpTopPage == cpCurrent)
				propCurrent = null;
			else
			{
				cpCurrent = propCurrent.getParentPage();
				if (cpCurrent == null)
					propCurrent = null;
				else
					propCurrent = cpCurrent.getParentProperty();
			}
		}
	}

	/**
	 * Directory-only read, creating missing properties along the path and at the end.
	 */
	@Override
	public final ClipboardProperty get(PageDirectory aDirectory)
	{
		return doGet(aDirectory, null, /*aCreateMissingProps:*/true, /*aAvoidAutoChain:*/false, /*aAvoidJavaPropLookup:*/false);
	}

	@Override
	public final ClipboardProperty get(ClipboardPage aBasePage, PageDirectory aDirectory)
	{
		return doGet(aDirectory, aBasePage, /*aCreateMissingProps:*/true, /*aAvoidAutoChain:*/false, /*aAvoidJavaPropLookup:*/false);
	}

	@Override
	public final ClipboardProperty get(ClipboardPage aBasePage, PageDirectory aDirectory, ParameterPage aParameterPage)
	{
		return doGet(aDirectory, aBasePage, aParameterPage, /*aCreateMissingProps:*/true, /*aAvoidAutoChain:*/false, /*aAvoidJavaPropLookup:*/false, /*aResolveEmbededPages:*/true);
	}
	
	
	/**
	 * Reads the string value with the reference fully resolved and missing properties created.
	 */
	@Override
	public final String getString(ClipboardPage aBasePage, PageDirectory aDirectory)
	{
		return doGetString(aDirectory, aBasePage, /*aCreateMissingProps:*/true, /*aAvoidAutoChain:*/false, /*aResolveEmbededPages*/true,null);
	}

	@Override
	public final String getString(ClipboardPage aBasePage)
	{
		return getString(aBasePage, /*aAvoidAutoChain:*/false);
	}
	@Override
	public final String getString(ClipboardPage aBasePage,boolean aAvoidAutoChain)
	{
		return getString(aBasePage,aAvoidAutoChain,true);
	}
	/**
	 * Same base-page and directory handling as get; missing properties are created.
	 */
	public final String getString(ClipboardPage aBasePage,boolean aAvoidAutoChain,boolean aResolveEmbededPages)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(), "get(ClipboardPage)", "cannot be null");
		
		PageDirectory directory = null;
		if(aResolveEmbededPages)
		{
			directory = aBasePage.getDirectory();
			if (directory == null)
				directory = ThreadContainer.get();
		}
		return doGetString(directory, aBasePage, /*aCreateMissingProps:*/true, aAvoidAutoChain,aResolveEmbededPages,null);
	}
	
	/**
	 * Unlike getString, nothing is created; a missing path or property gives null.
	 */
	@Override
	public final String getStringIfPresent(ClipboardPage aBasePage)
	{
		return getStringIfPresent(aBasePage, /*aAvoidAutoChain:*/false, /*aFeature:*/ null);
	}
	
	
	@Override
	public final String getStringIfPresent(ClipboardPage aBasePage, boolean aAvoidAutoChain, AtomicInteger aFeature)
	{
		return getStringIfPresent(aBasePage,aAvoidAutoChain,true,aFeature);
	}
	
	
	/**
	 * aFeatureApplicable, when given, receives the feature flags of the property read, or 1 once a
	 * reference or association property is crossed on the way.
	 */
	public final String getStringIfPresent(ClipboardPage aBasePage, boolean aAvoidAutoChain,boolean aResolveEmbededPages,AtomicInteger aFeatureApplicable)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(), "get(ClipboardPage)", "cannot be null");
		
		PageDirectory directory = null;
		if(aResolveEmbededPages)
		{
			directory = aBasePage.getDirectory();
			if (directory == null)
				directory = ThreadContainer.get();
		}
		return doGetString(directory, aBasePage, /*aCreateMissingProps:*/false, aAvoidAutoChain,aResolveEmbededPages,aFeatureApplicable);
	}

	/**
	 * Resolves every element but the last, creating what is missing, and returns the page that
	 * holds the last element.
	 */
	@Override
	public final ClipboardPage getParentPage(ClipboardPage aTopLevelPage)
	{
		PageDirectory directory = aTopLevelPage.getDirectory();
		if (directory == null)
			directory = ThreadContainer.get();
		return (ClipboardPage)resolveEmbeddedPages(directory, aTopLevelPage, /*aCreateMissingObjects:*/true, /*aAllowLightweightListAtEnd:*/false);
	}

	/**
	 * Returns the list entry a subscript names. When aOnlyIfPresent is true, only existing entries
	 * are returned and null replaces creation. Indexes beyond the size give null then, and
	 * "<last>" on an empty list gives null instead of entry 1. "<append>", "<prepend>" and
	 * "<insert>N" return null without adding anything. "<delete>N" removes entry N whatever the
	 * flag and always returns null.
	 */
	static ClipboardProperty getListElement(ClipboardProperty aListProp, String aSubscript, String aFullReference, boolean aOnlyIfPresent)
	{
		ClipboardProperty listElement = null;
		if (PropertyReferenceUtilities.isIndex(aSubscript))
		{
			if (aOnlyIfPresent)
			{
				/* return null if desired index > listSize */
				if (aListProp.size() < stringToIndex(aSubscript)) return null;
			}
			// getPropertyValue is given the index as is; when aOnlyIfPresent is false, indexes
			// beyond the size are left for it to handle.
			listElement = aListProp.getPropertyValue(stringToIndex(aSubscript));
		}
		else if (aSubscript.equalsIgnoreCase("<last>"))
		{
			int size = aListProp.size();
			if (size > 0)
				listElement = aListProp.getPropertyValue(size);
			else if (! aOnlyIfPresent)
				listElement = aListProp.getPropertyValue(1);
		}
		else if (aSubscript.equalsIgnoreCase("<append>"))
		{
			if (!aOnlyIfPresent)
			{
				// Passes -1 to getPropertyValue, the same value doGetString uses for "<append>".
				listElement = aListProp.getPropertyValue(-1);
			}
		}
		else if (aSubscript.equalsIgnoreCase("<prepend>"))
		{
			if ( ! aOnlyIfPresent)
			{
				// A new entry built by ClipboardPropertyFactory is inserted at position 1 before
				// being returned, so existing entries move down by one.
				aListProp.add(1, ClipboardPropertyFactory.acquire((ClipboardObject)aListProp));
				listElement = aListProp.getPropertyValue(1);
			}
		}
		else if (aSubscript.regionMatches(true, 0, "<insert>", 0, "<insert>".length()))
		{
			/* result based on converting symbolic index to subscript */
			try
			{
				if (!aOnlyIfPresent)
				{
					// "<insert>N" inserts a new entry at N and returns it; a missing number is
					// reported as an invalid reference.
					int insertPos = getSymbolicIndex(aSubscript);
					aListProp.add(insertPos, ClipboardPropertyFactory.acquire((ClipboardObject)aListProp));
					listElement = aListProp.getPropertyValue(insertPos);
				}
			}
			catch (NumberFormatException nfe)
			{
				throw new InvalidReferenceException(aFullReference, "subscript " + aSubscript + " missing index for property " + aListProp.getName());
			}
		}
		else if (aSubscript.regionMatches(true, 0, "<delete>", 0, "<delete>".length()))
		{
			/* result based on converting symbolic index to subscript */
			try
			{
				int deletePos = getSymbolicIndex(aSubscript);
				// A list whose mode still reads '?' gets its dictionary definition applied before
				// the removal.
				if (((ClipboardPropertyAPI)aListProp).checkMode() == '?')
				{
					// Retrieve and apply a definition to save time later.
					((ClipboardPropertyAPI)aListProp).lookupDictionaryDefinition();
				}
				aListProp.remove(deletePos);
				listElement = null;
			}
			catch (NumberFormatException nfe)
			{
				throw new InvalidReferenceException(aFullReference, "subscript " + aSubscript + " missing index for property " + aListProp.getName());
			}
		}
		else
		{
			throw new InvalidReferenceException(aFullReference, "unrecognized symbolic " + aSubscript + " subscript");
		}
		return listElement;
	}

	private ClipboardProperty doGet(PageDirectory aDirectory, ClipboardPage aBasePage, boolean createMissingProps, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup)
	{
		return doGet(aDirectory, aBasePage, createMissingProps, aAvoidAutoChain, aAvoidJavaPropLookup, true);
	}
		
	private ClipboardProperty doGet(PageDirectory aDirectory, ClipboardPage aBasePage, boolean createMissingProps, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup, boolean aResolveEmbededPages)
	{
		return doGet(aDirectory, aBasePage, null, createMissingProps, aAvoidAutoChain, aAvoidJavaPropLookup, aResolveEmbededPages);
	}
	
	/**
	 * Shared body of all get and getIfPresent overloads. resolveEmbeddedPages finds the page
	 * holding the last element, then the last element's name and subscript are applied. With
	 * createMissingProps true, absent properties are created and symbolic subscripts may add list
	 * entries. With it false, anything missing gives null and "<append>", "<prepend>" and
	 * "<insert>" give null, so the caller can decide whether to create.
	 */
	private ClipboardProperty doGet(PageDirectory aDirectory, ClipboardPage aBasePage, ParameterPage aParameterPage, boolean createMissingProps, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup, boolean aResolveEmbededPages)
	{
		ClipboardPage curPage = aBasePage;
		// get the top page for the reference
		if(aResolveEmbededPages)
		{
			// Without resolution, aBasePage itself is the page holding the last element.
			curPage = (ClipboardPage)resolveEmbeddedPages(aDirectory, aBasePage, aParameterPage, createMissingProps, /*aAllowLightweightListAtEnd:*/false, null,aAvoidAutoChain);
		}

		if (curPage == null)
			return null;

		// by now we know the top-most page
		int index = size() - 1;
		// An empty reference has no last element to read.
		if (index < 0)
			return null;
		ReferenceElement curElement = getElement(index);
		// Create branch: getProperty makes the property if it is missing, so only a null from the
		// page itself leads to NoSuchReferenceException.
		if (createMissingProps)
		{
			// get the property as we want to create missing properties
			ClipboardProperty curProperty = null;
			// Gateway page property should be fetched from Gateway datacache.
			if (((ClipboardPageAPI)curPage).isGatewayPage())
			{
				// On a gateway page the property is fetched with getIfPresent first.
				curProperty = ((ClipboardPageAPI)curPage).getIfPresent(/*aCreatePageIfMissing:*/true, curElement.getName(), aAvoidAutoChain, aAvoidJavaPropLookup);
				if (curProperty == null)
				{
					// Unset the isReadOnly and set it back to restrict only for property cache.
					((ClipboardPageAPI)curPage).setIsReadOnly(false);
					curProperty = ((PegaClipboardPage)curPage).getProperty(curElement.getName(), aAvoidAutoChain);
					((ClipboardPageAPI)curPage).setIsReadOnly(true);
				}
			}
			if (curProperty == null)
			{
				curProperty = ((PegaClipboardPage)curPage).getProperty(curElement.getName(), aAvoidAutoChain);
			}
			
			if (curProperty == null)
				throw new NoSuchReferenceException(toString() + "\tProblem detected during retrieval of " + curElement.getName());
			// we have the property
			if (curElement.getSubscript().length() == 0)
			{
				// no subscript, return this property
				return curProperty;
			}
			// there is a subscript
			if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
			{
				// A property whose mode reads '?' is let through, so getListElement can decide how
				// to treat the subscript.
				if (!curProperty.isList() && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
				{
					throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName() + "' has a subscript");
				}
				return getListElement(curProperty, curElement.getSubscript(), toString(), false);
			}
			else if (PropertyReferenceUtilities.isIndex(curElement.getSubscript()))
			{
				if (!curProperty.isList() && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
				{
					throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName() + "' has a subscript");
				}
				// Numeric subscript: the element at that 1-based index, which getPropertyValue may
				// create.
				return curProperty.getPropertyValue(stringToIndex(curElement.getSubscript()));
			}
			else
			{
				// Named subscript on a group: a '?' mode is set to 'U' so getPropertyValue raises
				// the right exception for a non-group property.
				if (((ClipboardPropertyAPI)curProperty).checkMode() == '?') {
				    // the getPropertyValue will throw any appropriate exception
				    ((ClipboardPropertyAPI)curProperty).setMode('U');
                }			
                return curProperty.getPropertyValue(curElement.getSubscript());
			}
		}
		else
		{
			// don't create missing properties, trying to get last element
			ClipboardProperty curProperty = ((ClipboardPageAPI)curPage).getIfPresent(/*aCreatePageIfMissing*/true, curElement.getName(), aAvoidAutoChain, aAvoidJavaPropLookup);
			// Read-only branch: no property, no result.
			if (curProperty == null)
				return null;
			// Of the symbolic tags only "<last>" can be read without creating; it gives the final
			// entry, or null for an empty list.
			if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
			{
				// the subscript is symbolic <last>, <append> or <prepend>
				if (curElement.getSubscript().equalsIgnoreCase("<append>") || curElement.getSubscript().equalsIgnoreCase("<prepend>") || curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length()))
				{
					// append and prepend are invalid for this method
					// return null and have caller create new if they want to
					return null;
				}
				else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
				{
					// if list, get last element
					if (curProperty.size() > 0)
						return curProperty.getPropertyValue(curProperty.size());
					else
						return null;
				}
				else
					throw new InvalidReferenceException(toString(), "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
			}
			else if (PropertyReferenceUtilities.isIndex(curElement.getSubscript()))
			{
				if (!curProperty.isList() && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
				{
					throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName() + "' has a subscript");
				}
				// An index past the end gives null instead of growing the list; for example, "(5)"
				// on a 3-entry list returns null.
				int desiredIndex = stringToIndex(curElement.getSubscript());
				if (curProperty.size()>= desiredIndex)
					return curProperty.getPropertyValue(desiredIndex);
				else
					return null;
			}
			else
			{
				// "G(key)" reads "key" from G's page, again without creating it.
				if (curElement.getSubscript().length() > 0)
				{
					curPage = curProperty.getPageValue();
					curProperty = ((ClipboardPageAPI)curPage).getIfPresent(/*aCreatePageIfMissing*/true, curElement.getSubscript(), aAvoidAutoChain, aAvoidJavaPropLookup);
				}
				return curProperty;
			}
		}
	}

	/**
	 * Works like doGet but returns the string value. A virtual base page with a relative reference
	 * answers the whole reference itself. Otherwise the walk may stop at a lightweight list
	 * property, whose cell is then read by row and column without building element pages.
	 */
	private String doGetString(PageDirectory aDirectory, ClipboardPage aBasePage, boolean aCreateMissingProps, boolean aAvoidAutoChain,boolean aResolveEmbededPages, AtomicInteger featureApplicable)
	{
		if(aBasePage != null && ((ClipboardPageAPI)aBasePage).isVirtualPage() && isRelative(mString))
		{
			return aCreateMissingProps ? aBasePage.getString(mString, aAvoidAutoChain) : aBasePage.getStringIfPresent(mString, aAvoidAutoChain);
		}
		// When resolution is skipped, aBasePage is taken as the object holding the last element.
		ClipboardObject curObject = (ClipboardObject)aBasePage;
		// get the top page for the reference
		if(aResolveEmbededPages)
		{
			// aAllowLightweightListAtEnd lets the walk return the list property itself when the
			// second-to-last element is a lightweight list with an index or "<last>" subscript.
			curObject = resolveEmbeddedPages(aDirectory, aBasePage, aCreateMissingProps, /*aAllowLightweightListAtEnd:*/true, featureApplicable);
		}

		if (curObject == null)
			return null;

		// see if the object is a property (lightweight property probably)
		if (curObject instanceof ClipboardProperty)
		{
			// The list sits at the second-to-last element and the last element names the column.
			// For example, "P.Rows(3).Amt" reads row 3, column "Amt"; "<last>" uses the current
			// size as the row.
			ReferenceElement curElement = getElement(size() - 2);
			ClipboardProperty curProperty = (ClipboardProperty) curObject;
			String stringRow = curElement.getSubscript();
			int row = 0;
			if (PropertyReferenceUtilities.isSymbolic(stringRow))
			{
				if (stringRow.equalsIgnoreCase("<last>"))
				{
					row = curProperty.size();
				}
			}
			else
			{
				row = stringToIndex(stringRow);
			}
			// A flag already set to 1 is kept; otherwise it takes the list property's own
			// features.
			if(featureApplicable != null && featureApplicable.get() != 1){
				featureApplicable.set(((ClipboardPropertyAPI)curProperty).getFeaturesApplicable());
			}
			return curProperty.getStringValue(row, getNodeName(size() - 1));
		}

		// else it is not just a property, it is a page
		ClipboardPageAPI curPage = (ClipboardPageAPI) curObject;
		// From here curObject is a page holding the last element.
		ReferenceElement curElement = getElement(size() - 1);


		// If aCreateMissingProps is true then getStringValue() is being used instead of getStringIfPresent().
		if (aCreateMissingProps)
		{
			// With no subscript the page returns the string directly, creating the property if
			// missing.
			if (curElement.getSubscript().length() == 0)
			{
				return curPage.getString(/*aCreateIfMissing:*/true, curElement.getName(), aAvoidAutoChain);
			}
			ClipboardPropertyAPI curProperty = (ClipboardPropertyAPI)curPage.getProperty(curElement.getName());
			if (curProperty == null)
				throw new NoSuchReferenceException(toString() + "\tProblem detected during retrieval of " + curElement.getName());
			if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
			{
				// <last>, <append>, <prepend>, <insert-n> are allowed
				if (!curProperty.isList() && curProperty.checkMode() != '?')
				{
					throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName() + "' has a subscript");
				}

				if (curElement.getSubscript().equalsIgnoreCase("<last>"))
				{
					// "<last>" on an empty list adds a first entry, built by
					// ClipboardPropertyFactory with mode 's' and the list's feature flags, and
					// returns its value.
					if (curProperty.size() > 0)
						return curProperty.getStringValue(curProperty.size());
					else
					{
						// if <last> is empty, add new element and create property
						curProperty.add(ClipboardPropertyFactory.acquire(curProperty, 's', curProperty.getFeaturesApplicable()));
						return curProperty.getStringValue(1);
					}
				}
				else if (curElement.getSubscript().equalsIgnoreCase("<append>"))
					return curProperty.getStringValue(-1);
				else if (curElement.getSubscript().equalsIgnoreCase("<prepend>"))
				{
					// "<prepend>" inserts a new entry at position 1 and returns its value;
					// "<insert>N" does the same at N.
					curProperty.add(1, ClipboardPropertyFactory.acquire(curProperty, 's', curProperty.getFeaturesApplicable()));
					return curProperty.getStringValue(1);
				}
				else if (StringUtils.toLowerCase(null, curElement.getSubscript()).startsWith(StringUtils.toLowerCase(null, "<insert>")))
				{
					/* result based on converting index to subscript */
					try
					{
						int insertPos = getSymbolicIndex(curElement.getSubscript());
						curProperty.add(insertPos, ClipboardPropertyFactory.acquire(curProperty, 's', curProperty.getFeaturesApplicable()));
						return curProperty.getStringValue(insertPos);
					}
					catch (NumberFormatException nfe)
					{
						throw new InvalidReferenceException(toString(), "subscript " + curElement.getSubscript() + " missing index for property " + curElement.getName());
					}
				}
				else
				{
					throw new InvalidReferenceException(toString(), "unrecognized symbolic " + curElement.getSubscript() + " subscript");
				}
			}
			else if (PropertyReferenceUtilities.isIndex(curElement.getSubscript()))
			{
				// Index read; getStringValue gets the index as is, and missing entries are left
				// for it to handle.
				if (!curProperty.isList() && curProperty.checkMode() != '?')
				{
					throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName() + "' has a subscript");
				}
				return curProperty.getStringValue(stringToIndex(curElement.getSubscript()));
			}
			else
			{
				// Group read through the group page; a '?' mode is set to 'U' first, as in doGet.
				if (curProperty.checkMode() == '?'){ // ensure that the getPageValue will throw any appropriate exceptions
				    curProperty.setMode('U');
                }
                return curProperty.getPageValue().getString(curElement.getSubscript());
			}
		}

		// else, doGetString is not create-missing

		if (curElement.getSubscript().length() == 0)
		{
			// no subscript: read the property directly from the page
			if(featureApplicable != null && featureApplicable.get() != 1){
				// When feature flags are wanted and not yet 1, the property's datum on the page's
				// class is looked up, passed to getPropertyInfoFromDatum, and its features are
				// copied into the flag.
				EngineClassInfo classInfo = (EngineClassInfo)curPage.getClassInfo();
				if(classInfo != null)
				{
					PropertyInfoDatumImpl propInfoDatum = ( PropertyInfoDatumImpl ) classInfo.getPropertyInfoDatum(curElement.getName(), curElement.getName(), null);
					if(propInfoDatum != null){
						classInfo.getPropertyInfoFromDatum(propInfoDatum, curElement.getName(), curElement.getName(), false, true);
						featureApplicable.set(propInfoDatum.getFeaturesApplicable());
					}
				}
			}
			// Plain read: null if the property is missing.
			return curPage.getStringIfPresent(curElement.getName(), aAvoidAutoChain);
		}
		
	
		// Read-only branch mirrors doGet's: a missing property, an out-of-range index or a
		// creating symbolic tag gives null.
		ClipboardProperty curProperty = curPage.getIfPresent(/*aCreatePageIfMissing*/true, curElement.getName());
		if (curProperty == null)
			return null;
		if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
		{
			// "<append>", "<prepend>" and "<insert>" need an entry to be created, so a
			// non-creating read returns null for them.
			if (curElement.getSubscript().equalsIgnoreCase("<append>") || curElement.getSubscript().equalsIgnoreCase("<prepend>") || curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length()))
			{
				// append and prepend are invalid for this method
				// return null and have caller create new if they want to
				return null;
			}
			else if (curElement.getSubscript().equalsIgnoreCase("<last>"))
			{
				// if list, get last element
				if (curProperty.size() > 0)
					return curProperty.getStringValue(curProperty.size());
				else
					return null;
			}
			else
				throw new InvalidReferenceException(toString(), "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
		}
		else if (PropertyReferenceUtilities.isIndex(curElement.getSubscript()))
		{
			if (!curProperty.isList() && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
			{
				throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName() + "' has a subscript");
			}
			// For example, "(4)" on a 3-entry list gives null rather than growing the list.
			int desiredIndex = stringToIndex(curElement.getSubscript());
			if (curProperty.size()>= desiredIndex)
				return curProperty.getStringValue(desiredIndex);
			else
				return null;
		}
		else
		{
			// Group entry read from the group's page without creating it.
			curPage = (ClipboardPageAPI) curProperty.getPageValue();
			return curPage.getStringIfPresent(curElement.getSubscript());
		}
	}

	@Override
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage)
	{
		return getIfPresent(aBasePage, /*aAvoidAutoChain:*/false, /*aAvoidJavaPropLookup:*/false);
	}

	@Override
	public final ClipboardProperty getIfPresent(PageDirectory aDirectory)
	{
		return getIfPresent(aDirectory, /*aAvoidAutoChain:*/false, /*aAvoidJavaPropLookup:*/false);
	}

	@Override
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, PageDirectory aDirectory)
	{
		return getIfPresent(aBasePage, aDirectory, /*aAvoidAutoChain:*/false, /*aAvoidJavaPropLookup:*/false);
	}

	@Override
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, PageDirectory aDirectory, ParameterPage aParameterPage)
	{
		return getIfPresent(aBasePage, aDirectory, aParameterPage, /*aAvoidAutoChain:*/false, /*aAvoidJavaPropLookup:*/false);
	}

	@Override
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup)
	{
		return getIfPresent(aBasePage, aAvoidAutoChain, aAvoidJavaPropLookup, true);
	}
	
	/**
	 * When resolution is skipped, no directory is needed and only the last element is applied to
	 * aBasePage.
	 */
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup,boolean aResolveEmbededPages)
	{
		if (aBasePage == null)
			throw new InvalidParameterException("aBasePage", getClass().getName(), "getIfPresent(ClipboardPage)", "cannot be null");

		PageDirectory directory = null;
		if(aResolveEmbededPages)
		{
			directory = getPageDirectory(aBasePage);
		}
		return doGet(directory, aBasePage, /*aCreateMissingProps:*/false, aAvoidAutoChain, aAvoidJavaPropLookup,aResolveEmbededPages);
	}

	/**
	 * Same fallback as the inline code elsewhere: the page's own directory, else the thread's
	 * container.
	 */
	private PageDirectory getPageDirectory(ClipboardPage aBasePage){
	    PageDirectory directory = aBasePage.getDirectory();
	    if (directory == null) {
	        directory = ThreadContainer.get();
        }
	    return directory;
    }

	@Override
	public final ClipboardProperty getIfPresent(PageDirectory aDirectory, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup)
	{
		return doGet(aDirectory, null, /*aCreateMissingProps:*/false, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	@Override
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, PageDirectory aDirectory, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup)
	{
		return doGet(aDirectory, aBasePage, /*aCreateMissingProps:*/false, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	@Override
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, PageDirectory aDirectory, ParameterPage aParameterPage, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup)
	{
		return doGet(aDirectory, aBasePage, aParameterPage, /*aCreateMissingProps:*/false, aAvoidAutoChain, aAvoidJavaPropLookup, /*aResolveEmbededPages:*/ true);
	}

	/**
	 *  Returns a ClipboardObject of either ClipboardPage or ClipboardProperty that is the last element in this reference.
	 */
	public ClipboardObject resolveEmbeddedPages(PageDirectory aDirectory, ClipboardPage aBasePage, boolean aCreateMissingProps, boolean aAllowLightweightListAtEnd, AtomicInteger aFeatures)
	{
		// Forwards with no parameter page and auto-chaining allowed.
		return resolveEmbeddedPages(aDirectory, aBasePage,null, aCreateMissingProps, aAllowLightweightListAtEnd, aFeatures, false);
	}

	public ClipboardObject resolveEmbeddedPages(PageDirectory aDirectory, ClipboardPage aBasePage, boolean aCreateMissingProps, boolean aAllowLightweightListAtEnd)
	{
		return resolveEmbeddedPages(aDirectory, aBasePage, aCreateMissingProps, aAllowLightweightListAtEnd, null);
	}
	/**
	 *  Returns a ClipboardObject of either ClipboardPage or ClipboardProperty that is the last element in this reference.
	 */
	public ClipboardObject resolveEmbeddedPages(PageDirectory aDirectory, ClipboardPage aBasePage, ParameterPage aParameterPage, boolean aCreateMissingProps, boolean aAllowLightweightListAtEnd, AtomicInteger aFeatures, boolean aAvoidAutoChain)
	{
		// with navigational references disabled, the first element always names the top page
		// NOTE: aBasePage might be null
		ClipboardPageAPI curPage = (ClipboardPageAPI) (gDisableNavReferences
			? getTopPage(aBasePage, aDirectory, aParameterPage, getTopPageName(aBasePage), aCreateMissingProps)
			: aBasePage);

		// Walks every element except the last and returns the page holding it, or, with
		// aAllowLightweightListAtEnd, the lightweight list property itself. With navigation off,
		// the walk starts from the top page named by element 0, or from aBasePage when
		// getTopPageName returns "". With navigation on, it starts from aBasePage, and "Top",
		// "Parent" or a leading page name move it. A null result means something needed was
		// missing and, for read-only walks, was not created.
		if ((gDisableNavReferences) && (curPage == null))
			return null;

		ReferenceElement curElement = null;
		ClipboardProperty curProperty = null;

		// with navigational references disabled, element 0 was already used to find the top page
		int elementIndex = (gDisableNavReferences ? 1 : 0);
		// "<current>" stays allowed only while the walk starts from aBasePage; naming a different
		// top page clears it.
		boolean bAllowCurrentSubscript = true;
		ArrayList alCurrentPropertyNames = null;
		ArrayList alCurrentPropertyValues = null;

		// isLastElement stops before the last element, so a one-element reference returns the
		// start page untouched.
		while (!isLastElement(elementIndex))
		{
			curElement = getElement(elementIndex);
			boolean bIsSymbolicReference = false;

			// If gDisableNavReferences is true, the logic will prevent attempts to check for "Top" or "Parent" here
			if (!gDisableNavReferences)
			{
				if (curElement.getName().equalsIgnoreCase("Top"))
				{
					// "Top" needs a page to climb from; with no base page there is none.
					if (curPage == null)
						return null;

					bIsSymbolicReference = true;

					// if not in strict mode (which should be the normal) then we have to check if this is actually a symbolic reference
					if (gCheckForNavRefNamedProperties)
						bIsSymbolicReference = isActuallySymbolicReference(curPage, "Top");

					// if current name is "Top", then go to top level page
					if (bIsSymbolicReference)
					{
						// Jumps to the top-level page and moves to the next element.
						curPage = (ClipboardPageAPI) curPage.getTopLevelPage("Code-");
						elementIndex++;
						continue;
					}
				}
				else if (curElement.getName().equalsIgnoreCase("Parent"))
				{
					bIsSymbolicReference = true;
					// if not in strict mode (which should be the normal) then we have to check if this is actually a symbolic reference
					if (gCheckForNavRefNamedProperties)
						bIsSymbolicReference = isActuallySymbolicReference(curPage, "Parent");

					if (bIsSymbolicReference)
					{
						// A top-level page has no parent, so "Parent" there is an error rather
						// than null.
						curPage = (ClipboardPageAPI) curPage.getParentPage();
						if (curPage == null)
							throw new NoSuchParentForReferenceException("The Parent reference at position " + (elementIndex + 1) + " in reference " + mString + " is invalid since the current context is a top level page");

						elementIndex++;
						continue;
					}
				}
				// the first element of a multi-element reference names the top page
				else if ((elementIndex == 0) && (size() > 1))
				{
					// Only element 0 of a multi-element reference can name a page. When aBasePage
					// is writable and carries that same name, getTopPageName returns "" and the
					// walk stays on aBasePage.
					curPage = (ClipboardPageAPI) getTopPage(aBasePage, aDirectory, aParameterPage, getTopPageName(aBasePage), aCreateMissingProps);
					bAllowCurrentSubscript = false;
					if (curPage == null)
						return null;
					elementIndex++;
					continue;
				}
			}

			// read-only lookups and gateway pages must not create the property
			curProperty = ((!aCreateMissingProps && gUseBug2262) || curPage.isGatewayPage()) ?
				curPage.getIfPresent(/*aDeepLook:*/true, curElement.getName(), aAvoidAutoChain, /*aAvoidJavaPropLookup:*/false)
				:
				curPage.getProperty(/*aDeepLook:*/true, curElement.getName());
			// The property was fetched with getIfPresent when not creating (if the compatibility
			// flag is on) or on a gateway page, and with getProperty otherwise; null here ends the
			// walk.
			if (curProperty == null)
				return null;

			// Applying the dictionary definition first lets isPage, isDefinedAsReference and the
			// mode checks below see the defined type.
			if( !((ClipboardPropertyAPI)curProperty).isVirtualProperty()){
				((ClipboardPropertyAPI)curProperty).lookupDictionaryDefinition();
			}
			// only reference or association page properties need to be resolved
			if (( !ClipboardPropertyBase.gDisableReferenceProperties && curProperty.isPage() && curProperty.isDefinedAsReference()) ||
					(ClipboardSettings.gEnableAutoPopulate && curProperty.isPage() && ((ClipboardPropertyAPI)curProperty).isDefinedAsAssociation())){
				// Reference and association page properties are loaded before their page is read,
				// and the features flag is set to 1 so callers know such a property was crossed.
				indicateFeaturesPresent(aFeatures);
				((ClipboardPropertyAPI)curProperty).resolveReferenceProperty(aDirectory instanceof PegaThread ?
																			 (IPRThread)aDirectory :
																			 null);
			}

			String sCurrentElementSubscript = curElement.getSubscript();
			// Without a subscript the element must be a single page: a list property here is an
			// error, and a link property is turned into its gateway page.
			if (sCurrentElementSubscript.length() == 0)
			{
				// a list property must be addressed with a subscript
				if (curProperty.isList())
				{
					throw new InvalidReferenceException(toString(), "list property '" + curElement.getName() + "' must have an index");
				}

				// a link property ('s' mode) resolves to a gateway page
				if ( ((ClipboardPropertyAPI) curProperty).checkMode() == 's' )
				{
					// For a link property the dictionary gives the gateway class and its key map
					// for the page class and property name. The map's values are evaluated against
					// the current page by cookGatewayMap, and the thread supplies the gateway
					// page.
					String className = null;
					Map gatewayMap = null;
					String gatewayClass = null;
					Dictionary dir = null;
					PegaThread thread = (aDirectory instanceof PegaThread ?
										 (PegaThread)aDirectory :
										 (PegaThread)ThreadContainer.get());

					if(thread != null)
					{
						dir = thread.getDictionary();

						if(curPage != null)
							className = curPage.getClassName();

						if(dir!=null && className != null && ! "".equals(className))
						{
							gatewayClass = dir.getGatewayClass(className,curElement.getName());
							if(gatewayClass != null && !"".equals(gatewayClass))
							{
								gatewayMap = dir.getGatewayPropertyMap(className,curElement.getName());
								gatewayMap = cookGatewayMap(curPage, gatewayMap);
							}
						}

						// No gateway class means the property is a plain string, so a page is
						// wrong for it; a class without a usable map is a resolution failure.
						if(gatewayMap==null)
						{
							if(gatewayClass == null || "".equals(gatewayClass))
								throw new WrongModeException(curProperty.getName(), "String", className, "resolveEmbeddedPages", "Page");
							else
								throw new PRRuntimeException(StringUtils.concat(0, "Unable to resolve link property ", curProperty.getName(),"for class name ",className));
						}
						else
						{
							curPage = (ClipboardPageAPI)thread.getGatewayPage(gatewayClass,gatewayMap);
						}
					}
				}
				else
				{
					// this takes care of the case where the last element on the reference is a page or a object property
					boolean isGatewayParent = curPage.isGatewayPage();
					// A page reached from a gateway page is flagged as a gateway page too, so
					// doPut refuses writes below it as well.
					curPage = (ClipboardPageAPI)curProperty.getPageValue();
					if(isGatewayParent)
						curPage.setGatewayPage(isGatewayParent);
				}
			}
			else
			{
				if (!gDisableNavReferences && sCurrentElementSubscript.equalsIgnoreCase("<current>"))
				{
					// replace <current> with the subscript of the starting context at this level
					if (!bAllowCurrentSubscript)
						throw new InvalidReferenceException(mString, "Unable to determine value for <current>; reference is to a named page different from the starting context");

					// As in navigateToBasePage, the starting page's list and group positions are
					// computed once and matched by depth and property name.
					if (alCurrentPropertyNames == null || alCurrentPropertyValues == null)
					{
						alCurrentPropertyNames = new ArrayList();
						alCurrentPropertyValues = new ArrayList();
						calculateCurrentQualifierValues(aBasePage, alCurrentPropertyNames, alCurrentPropertyValues);
					}

					// make sure that the current property name at this level, and at the level within this rewrite is the same
					ClipboardPage cpStartingPoint = curPage;
					// Depth of the current page, with 0 for a top-level page, used as the index
					// into the outermost-first lists.
					int nLevels = -1;
					while (cpStartingPoint != null)
					{
						cpStartingPoint = cpStartingPoint.getParentPage();
						nLevels += 1;
					}
					if (nLevels >= alCurrentPropertyNames.size())
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + curElement.getName() + "\"; this property is further embedded than original reference");
					String sCurrentInfoPropertyName = (String)alCurrentPropertyNames.get(nLevels);
					if (sCurrentInfoPropertyName == null)
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + curElement.getName() + "\"; unable to locate state information for this nested level");
					if (!sCurrentInfoPropertyName.equalsIgnoreCase(curElement.getName()))
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + curElement.getName() + "\"; this property was not part of the starting context " + aBasePage.getParentProperty().getReference());
					String sCurrentPropertyValue = (String)alCurrentPropertyValues.get(nLevels);
					if (sCurrentPropertyValue == null)
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + curElement.getName() + "\"; this property is not a list or group.");

					// From here "<current>" is treated as the substituted subscript, for example
					// "2" or a group key.
					sCurrentElementSubscript = sCurrentPropertyValue;
				}

				// has subscript so must be list or group;
				// if not defined and ? mode then cannot have subscript
				if (!curProperty.isList() && !curProperty.isGroup() && ((ClipboardPropertyAPI)curProperty).checkMode() != 'S' && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
				{
					// Only lists, groups and properties whose mode reads 'S' or '?' may carry a
					// subscript.
					throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName() + "' has a subscript");
				}
				if (!PropertyReferenceUtilities.isIndex(sCurrentElementSubscript) && !PropertyReferenceUtilities.isSymbolic(sCurrentElementSubscript))
				{
					// named subscript: a group element
					if (!curProperty.isGroup() && ((ClipboardPropertyAPI)curProperty).checkMode() != 'S' && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
					{
						throw new InvalidReferenceException(toString(), "invalid index for list property " + curElement.getName());
					}
					// A named subscript settles a '?' mode property as a group, mode 'G'.
					if (((ClipboardPropertyAPI)curProperty).checkMode() == '?')
						((ClipboardPropertyAPI)curProperty).setMode('G');
					// A wildcard cannot be walked through, because it names no single page.
					if ("*".equals(sCurrentElementSubscript))
						throw new InvalidReferenceException(toString(), String.format(EMPTY_SUBSCRIPTS_ARE_NOT_VALID, curElement.getName()));
					// A read-only walk stops with null if the group has no entry with that key.
					if (!aCreateMissingProps)
					{
						ClipboardPage tempPage = curProperty.getPageValue();
						ClipboardProperty tempProp = ((ClipboardPageAPI)tempPage).getIfPresent(true, sCurrentElementSubscript, false, false);
						if (tempProp == null)
							return null;
					}
					if (!ClipboardPropertyBase.gDisableReferenceProperties && curProperty.isDefinedAsReference())
						((ClipboardPropertyAPI)curProperty).resolveReferenceProperty(sCurrentElementSubscript);
					// The group's page holds one page per key; the key selects the next page.
					curPage = (ClipboardPageAPI)curProperty.getPageValue();
					curPage = (ClipboardPageAPI)curPage.getPage(sCurrentElementSubscript);
				}
				else
				{
					// index and symbolic OK for Defined List
					// can be null if property mode is ?
					if (!curProperty.isList() && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
					{
						throw new InvalidReferenceException(toString(), "invalid subscript for non-list property " + curElement.getName());
					}
					// Per the error message, lists in modes 'l', 'o' and 'y' do not hold pages, so
					// a walk cannot continue through them.
					if (((ClipboardPropertyAPI)curProperty).checkMode() == 'l' ||
						((ClipboardPropertyAPI)curProperty).checkMode() == 'o' ||
						((ClipboardPropertyAPI)curProperty).checkMode() == 'y')
						throw new InvalidReferenceException(toString(), "Non-Page List property '" + curElement.getName() + "'cannot be further dereferenced");

					if (PropertyReferenceUtilities.isSymbolic(sCurrentElementSubscript))
					{
						if (sCurrentElementSubscript.regionMatches(true, 0, "<last>", 0, "<last>".length()))
						{
							// With aAllowLightweightListAtEnd, and when only the column element
							// remains, the lightweight list itself is returned so doGetString can
							// read one cell.
							if(aAllowLightweightListAtEnd && isLastElement(elementIndex + 1) && curProperty.isLightweight())
							{
								return (ClipboardObject)curProperty;
							}
							
							// "<last>" goes to the final page entry; an empty list gets a first
							// 'S' entry only when creating, otherwise null.
							if (curProperty.size() > 0)
								curPage = (ClipboardPageAPI)curProperty.getPageValue(curProperty.size());
							else
							{
								// property is empty list
								if (aCreateMissingProps)
								{
									curProperty.add(ClipboardPropertyFactory.acquire((ClipboardObject)curProperty, 'S'));
									curPage = (ClipboardPageAPI)curProperty.getPageValue(1);
								}
								else
								{
									return null;
								}
							}
						}
						else if (sCurrentElementSubscript.regionMatches(true, 0, "<append>", 0, "<append>".length()))
						{
							if (aCreateMissingProps)
							{
								// "<append>" passes -1 to getPageValue, and is honoured only when
								// creating.
								curPage = (ClipboardPageAPI)curProperty.getPageValue(-1);
							}
							else
							{
								return null;
							}
						}
						else if (sCurrentElementSubscript.regionMatches(true, 0, "<prepend>", 0, "<prepend>".length()))
						{
							if (aCreateMissingProps)
							{
								// "<prepend>" inserts a new page entry at position 1 and continues
								// into it.
								curProperty.add(1, ClipboardPropertyFactory.acquire((ClipboardObject)curProperty, 'S'));
								curPage = (ClipboardPageAPI)curProperty.getPageValue(1);
							}
							else
							{
								return null;
							}
						}
						else if (sCurrentElementSubscript.regionMatches(true, 0, "<delete>", 0, "<delete>".length()))
						{
							// result based on converting symbolic index to subscript
							try
							{
								// "<delete>N" removes entry N even on read-only walks and ends the
								// walk with null, so nothing is resolved past it.
								int deletePos = getSymbolicIndex(sCurrentElementSubscript);
								curProperty.remove(deletePos);
								return null;
							}
							catch (NumberFormatException nfe)
							{
								throw new InvalidReferenceException(toString(), "subscript " + sCurrentElementSubscript + " missing index for property " + curElement.getName());
							}
						}
						else if (sCurrentElementSubscript.regionMatches(true, 0, "<insert>", 0, "<insert>".length()))
						{
							if (aCreateMissingProps)
							{
								try
								{
									// "<insert>N" inserts a new page entry at N and continues into
									// it; read-only walks return null.
									int insertPos = getSymbolicIndex(sCurrentElementSubscript);
									curProperty.add(insertPos, ClipboardPropertyFactory.acquire((ClipboardObject)curProperty, 'S'));
									curPage = (ClipboardPageAPI)curProperty.getPageValue(insertPos);
								}
								catch (NumberFormatException nfe)
								{
									throw new InvalidReferenceException(toString(), "subscript " + sCurrentElementSubscript + " missing index for property " + curElement.getName());
								}
							}
							else
							{
								return null;
							}
						}
						else
						{
							throw new InvalidReferenceException(toString(), "unrecognized symbolic " + sCurrentElementSubscript + " subscript for property " + curElement.getName());
						}
					}
					else
					{
						// A lightweight list with only the column element left is returned as is,
						// as for "<last>".
						if(aAllowLightweightListAtEnd && isLastElement(elementIndex + 1) && curProperty.isLightweight())
						{
							return (ClipboardObject)curProperty;
						}
						int index = stringToIndex(sCurrentElementSubscript);

						// An index past the end ends a read-only walk with null; when creating,
						// getPageValue is asked for that index.
						if (curProperty.size() < index && !aCreateMissingProps)
							return null;

						// A reference list loads only the addressed entry before its page is read.
						boolean isReference = curProperty.isDefinedAsReference();
						if(isReference)
						{
							((ClipboardPropertyAPI)curProperty).resolveReferenceProperty(index);
						}
						curPage = (ClipboardPageAPI)curProperty.getPageValue(index);
					}
				}
			}

			// move to the next reference element
			elementIndex++;
		}
		// The page that holds the last element.
		return curPage;
	}

	
	/**
	 * Sets the flag to 1 when it is given; doGetString then leaves a flag that is already 1 alone.
	 */
	private void indicateFeaturesPresent(AtomicInteger aFeatures){
		if(aFeatures != null && aFeatures.get() != 1)
			aFeatures.set(1);
	}
	
	/**
	 * In the process of evalutating the gateway map, the values may denote a property chain, which should be evaluated if found
	 */
	public static Map cookGatewayMap(ClipboardPage curPage, Map gatewayMap)
	{
		// Builds a new map of key to literal value. Each non-null source is trimmed, and
		// surrounding double quotes are passed through StringUtils.unquote. A value starting with
		// '.' is read as a property of curPage when present. For example, ".CustomerID" becomes
		// that property's string value, while "ABC", or a '.' path with no property, is kept as
		// text. Null sources are left out.
		Map cookedMap = new HashMap();
		Set<String> set = gatewayMap.keySet();
		Iterator<String> iter = set.iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			String source = (String)gatewayMap.get(key);
			if(source!= null)
			{
				source = source.trim();
				if(source.length()>0 && source.charAt(0)=='\"'&& source.charAt(source.length()-1)=='\"')
				{
					source = StringUtils.unquote(source);
				}

				ClipboardProperty prop = null;
				if(source.startsWith("."))
					prop = curPage.getIfPresent(source);

				if(prop!=null)
					cookedMap.put(key,prop.getStringValue());
				else
					cookedMap.put(key,source);
			}
		}
		return cookedMap;
	}
	
	/**
	 * Returns false if the name is a property on the given page or is defined as a property of its class
	 * (or the page is classless and that is allowed), otherwise true.
	 */
	private static boolean isActuallySymbolicReference(ClipboardPage curPage, String aName)
	{
		// Starts from "symbolic" and clears it when the page already has the property or the
		// page's class defines it. When the classless setting is on, a page with an empty class
		// name clears it as well.
		boolean bIsSymbolicReference = true;

		if (((ClipboardPageAPI)curPage).getIfPresent(/*aCreateIfMissing*/true, aName) != null)
		{
			// property present on the page
			bIsSymbolicReference = false;
		}
		else
		{
			String sPageClass = curPage.getClassName();

			if (gCheckForNavRefNamedPropertiesAllowOnClasslessPage && sPageClass.length() == 0)
			{
				bIsSymbolicReference = false;
			}
			else
			{
				// a defined property of that name is not symbolic
				ImmutablePropertyInfo ipiRef = DictionaryImpl.getDictionary().getImmutablePropertyInfo(sPageClass, aName);
				if (ipiRef != null)
					bIsSymbolicReference = false;
			}
		}

		return bIsSymbolicReference;
	}

	/** Returns the top level page of the specified base page.
	 * @param aBasePage The initial base page to start the search from.
	 * @return The top page.
	 */
	private ClipboardPage getTopPage(ClipboardPage aBasePage, PageDirectory aDirectory)
	{
		// Uses the first-element rule of getTopPageName and passes no parameter page.
		return getTopPage(aBasePage, aDirectory, null, getTopPageName(aBasePage));
	}


	/**
	 * Same as the two-argument form, but passes a parameter page through to the directory lookup.
	 */
	private ClipboardPage getTopPage(ClipboardPage aBasePage, PageDirectory aDirectory, ParameterPage aParameterPage){
		return getTopPage(aBasePage, aDirectory, aParameterPage, getTopPageName(aBasePage));
	}

	/**
	 * Gives the name of the top-level page to look up, or "" to keep the base page. A
	 * single-element reference always gives "". Otherwise element 0 is used unless aBasePage is
	 * writable and has exactly that name. For example, "Work.Amount" on a writable base page named
	 * "Work" gives "", and on one named "Other" gives "Work".
	 */
	private String getTopPageName(ClipboardPage aBasePage){
		String topPageName = "";
		if (size() > 1)
			{
			// the first element names a top-level page unless it is the name of a
			// writable, named base page

			String firstPageName = getNodeName(0);

			if ((aBasePage == null)
					|| (aBasePage.getName() == null)
					|| (aBasePage.isReadOnly())
					|| (!aBasePage.getName().equals(firstPageName)))
				{
				topPageName = firstPageName;
				}
			}
		return topPageName;
	}

	/**
	 * Creates the named page if the directory lacks it.
	 */
	private static ClipboardPage getTopPage(ClipboardPage aBasePage, PageDirectory aDirectory, ParameterPage aParameterPage, String aPageName)
	{
		return getTopPage(aBasePage, aDirectory, aParameterPage, aPageName, /*aCreateIfMissing*/true);
	}

	/** Returns the top level page of the specified base page.
	 * @param aBasePage The initial base page to start the search from.
	 * @return The top page.
	 */
	private static ClipboardPage getTopPage(ClipboardPage aBasePage, PageDirectory aDirectory, ParameterPage aParameterPage, String aPageName, boolean aCreateIfMissing)
	{
		// An empty name returns aBasePage unchanged. "Parent" and "Top" climb from aBasePage and
		// give null without one; "Parent" on a top-level page throws. Any other name comes from
		// aDirectory, which is then required.
		ClipboardPage topPage = aBasePage;
		if (aPageName.length() > 0)
		{
			if (aPageName.equalsIgnoreCase("Parent"))
			{
				if (aBasePage == null)
					topPage = null;

				else
				{
					topPage = aBasePage.getParentPage();
					if (topPage == null)
						throw new NoSuchParentForReferenceException("Top level page 'parent' cannot be resolved.");
				}
			}
			else if (aPageName.equalsIgnoreCase("Top"))
			{
				if (aBasePage == null)
					topPage = null;

				else
					topPage = ((ClipboardObject)aBasePage).getTopLevelPage("Code-");
			}
			else
			{
				if (aDirectory == null)
					throw new InvalidParameterException("aDirectory", "PropertyReference", "getTopPage(ClipboardPage, PageDirectory, ClipboardPage, String, boolean)", "cannot be null");
				topPage = aDirectory.getPage(aPageName, aParameterPage, aCreateIfMissing);
			}
		}
		return topPage;
	}

	@Override
	public final ClipboardPropertyCollection filter(ClipboardPage aSourcePage)
	{
		return filter(aSourcePage, /* Not required*/ false);
	}

	@Override
	public final ClipboardPropertyCollection filter(ClipboardPage aSourcePage, boolean aAddMissingPropertyRef)
	{
		// Collects every property the reference matches, expanding "()" wildcards, and returns
		// null when nothing matches. potentialMatches holds the properties found for the previous
		// element and currentMatches those for the current one.
		if (size() == 0)
			return null;

		ClipboardPropertyCollection currentMatches = null;
		// With navigation off, the source page comes from getTopPage with no directory.
		ClipboardPageAPI sourcePage = (ClipboardPageAPI) (gDisableNavReferences
			? getTopPage(aSourcePage, null)
			: aSourcePage);
		Collection potentialMatches = null;
		String subscriptName;
		ReferenceElement element;

		// leading "Top", "primary" or "Parent" elements move the source page
		boolean bAllowCurrentCalculations = false;
		int i = 0;
		// With navigation off, element 0 of a multi-element reference is the page name and is
		// skipped.
		if (gDisableNavReferences)
		{
			if (size() > 1)
				i++;
		}
		else if (size() > 1)
		{
			// Here "Top" and "Parent" must match in exact case, while "primary" matches in any
			// case and moves to the page returned by getTopLevelPage().
			ReferenceElement reLeading = getElement(i);
			if (reLeading.getName().equals("Top"))
			{
				boolean bIsSymbolicReference = true;

				// if not in strict mode (which should be the normal) then we have to check if this is actually a symbolic reference
				if (gCheckForNavRefNamedProperties)
					bIsSymbolicReference = isActuallySymbolicReference(sourcePage, "Top");

				if (bIsSymbolicReference)
				{
					bAllowCurrentCalculations = true;
					sourcePage = (ClipboardPageAPI) ((ClipboardObject)aSourcePage).getTopLevelPage("Code-");
					i++;
				}
			}
			else if (reLeading.getName().equalsIgnoreCase("primary"))
			{
				bAllowCurrentCalculations = true;
				// replace tentative top-level with true primary
				sourcePage = (ClipboardPageAPI)((ClipboardObject) aSourcePage).getTopLevelPage();
				i++;
			}
			else if (reLeading.getName().equals("Parent"))
			{
				bAllowCurrentCalculations = true;

				boolean bIsSymbolicReference = true;
				// Consumes consecutive "Parent" elements, climbing one page each time, and stops
				// at the first element that is not "Parent" or is a real property of that name.
				do
				{
					if (gCheckForNavRefNamedProperties)
					{
						bIsSymbolicReference = isActuallySymbolicReference(sourcePage, "Parent");
					}

					if (bIsSymbolicReference)
					{
						sourcePage = (ClipboardPageAPI) sourcePage.getParentPage();
						if (sourcePage == null)
							throw new NoSuchParentForReferenceException("The Parent reference at position " + (i+1) + " in reference " + mString + " is invalid since the current context is a top level page");

						i++;
						reLeading = getElement(i);
					}
				} while (reLeading.getName().equals("Parent") && bIsSymbolicReference);
			}
			else
			{
				// getTopPage() returns current page if property name string matches current page name
				ClipboardPage topLevelPage = aSourcePage.getTopLevelPage();
				PageDirectory pageDirectory = null;
				
				if(topLevelPage != null) {
				    pageDirectory = ((ClipboardObject)topLevelPage).getDirectory();
                    if (pageDirectory == null) {
                        pageDirectory = ThreadContainer.get();
                    }
				}
				sourcePage = (ClipboardPageAPI) getTopPage(aSourcePage, pageDirectory);
			}
		}

		// The first element after the leading ones (past several Parent elements, i > 1) is looked
		// up on the page they moved to, like elements 0 and 1.
		final int firstElementIndex = i;
		// The first element after the leading ones is looked up on the moved-to page. Elements 0
		// and 1 are also looked up there, so for a named page element 1's result replaces element
		// 0's.
		ArrayList alCurrentPropertyNames = null;
		ArrayList alCurrentPropertyValues = null;
		for (; i < size(); i++)
		{

			currentMatches = new ClipboardPropertyCollectionImpl();
			element = getElement(i);
			String elementName = element.getName();
			// Later elements are looked up on the page of each property matched for the previous
			// element.
			if (i <= 1 || i == firstElementIndex)
			{
				// look up the element directly on the source page
				ClipboardProperty prop = sourcePage.getIfPresent(/*aCreatePageIfMissing*/true, elementName);
				if (prop != null)
					currentMatches.add(prop);
			}
			else
			{
				// look up the element on each page found for the previous element
				for (Iterator iter = potentialMatches.iterator(); iter.hasNext();)
				{
					final ClipboardProperty prop = (ClipboardProperty) iter.next();

					if (prop.isPage())
					{
						ClipboardPageAPI page = (ClipboardPageAPI) prop.getPageValue();
						ClipboardProperty elementProp = page.getIfPresent(/*aCreatePageIfMissing*/true, elementName);
						if (elementProp != null)
							currentMatches.add(elementProp);
					}
					else
					{
						// else, may be a link property
						IPRThread thread = (IPRThread) ThreadContainer.get();
						// A non-page match may be a link property: the gateway class and key map
						// come from the dictionary for the source page's class and this property's
						// name, and the element is then read from the gateway page.
						String lpClass = thread.getDictionary().getGatewayClass(aSourcePage.getClassName(),prop.getName());
						if(lpClass != null && !"".equals(lpClass))
						{
							Map gatewayMap = null;
							Dictionary dir = thread.getDictionary();

							gatewayMap = dir.getGatewayPropertyMap(aSourcePage.getClassName(),prop.getName());
							gatewayMap = cookGatewayMap(aSourcePage, gatewayMap);
							if(gatewayMap != null)
							{
								ClipboardPageAPI page = (ClipboardPageAPI)thread.getGatewayPage(lpClass,gatewayMap);
								ClipboardProperty elementProp = page.getIfPresent(/*aCreatePageIfMissing*/true, elementName);
								if (elementProp != null)
									currentMatches.add(elementProp);
							}
						}
					}
				}
			}
			// A subscript narrows the matches: "*" takes every entry of each page or list match,
			// an index takes that entry when it is in range, and a name takes that entry from a
			// page match.
			subscriptName = element.getSubscript();
			// check subscript
			if (subscriptName.length() > 0)
			{
				potentialMatches = currentMatches;
				currentMatches = new ClipboardPropertyCollectionImpl();

				if (!gDisableNavReferences && subscriptName.equalsIgnoreCase("<current>"))
				{
					if (!bAllowCurrentCalculations)
						throw new InvalidReferenceException(mString, "Unable to determine value for <current>; reference is to a named page different from the starting context");

					if (alCurrentPropertyNames == null || alCurrentPropertyValues == null)
					{
						alCurrentPropertyNames = new ArrayList();
						alCurrentPropertyValues = new ArrayList();
						calculateCurrentQualifierValues(aSourcePage, alCurrentPropertyNames, alCurrentPropertyValues);
					}

					// make sure that the current property name at this level, and at the level within this rewrite is the same
					ClipboardPage cpStartingPoint = sourcePage;
					// "<current>" is replaced by the starting page's subscript at this depth, with
					// the same checks as in resolveEmbeddedPages.
					int nLevels = -1;
					while (cpStartingPoint != null)
					{
						cpStartingPoint = cpStartingPoint.getParentPage();
						nLevels += 1;
					}
					if (nLevels >= alCurrentPropertyNames.size())
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + elementName + "\"; this property is further embedded than original reference");
					String sCurrentInfoPropertyName = (String)alCurrentPropertyNames.get(nLevels);
					if (sCurrentInfoPropertyName == null)
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + elementName + "\"; unable to locate state information for this nested level");
					if (!sCurrentInfoPropertyName.equalsIgnoreCase(elementName))
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + elementName + "\"; this property was not part of the starting context " + aSourcePage.getParentProperty().getReference());
					String sCurrentPropertyValue = (String)alCurrentPropertyValues.get(nLevels);
					if (sCurrentPropertyValue == null)
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + elementName + "\"; this property is not a list or group.");

					subscriptName = sCurrentPropertyValue;
				}

				for (Iterator iter = potentialMatches.iterator(); iter.hasNext();)
				{
					final ClipboardProperty prop = (ClipboardProperty) iter.next();
					ClipboardProperty elementProp = null;
					// Wildcards over lightweight lists are allowed only on the last element.
					if (subscriptName.equals("*"))
					{
						if (prop.isPage() || prop.isList())
						{
							checkIfWildcardsAreAllowed(i, elementName, prop);

							for (final Iterator propIterator = prop.iterator(); propIterator.hasNext();)
							{
								currentMatches.add(propIterator.next());
							}
						}
					}
					else if (PropertyReferenceUtilities.isIndex(subscriptName))
					{
						// An index past a list's end just drops that candidate; for example, "(4)"
						// on a 3-entry list adds nothing.
						if (prop.isList())
						{
							int index = stringToIndex(subscriptName);

							if (prop.size() >= index)
								elementProp = prop.getPropertyValue(index);
						}
					}
					else
					{
						// named subscript: look it up on the embedded page
						if (prop.isPage())
						{
							ClipboardPageAPI page = (ClipboardPageAPI) prop.getPageValue();
							elementProp = page.getIfPresent(/*aCreatePageIfMissing*/true, subscriptName);
						}
					}
					if (elementProp != null)
						currentMatches.add(elementProp);
				}
			}
			potentialMatches = currentMatches;
		}

		// if got no match, return null
		if (currentMatches != null && currentMatches.size() == 0)
			return null;

		// Null is returned when the final element matched nothing. On request, placeholders for
		// skipped list indexes are then added in order.
		if(aAddMissingPropertyRef) {
			currentMatches = addMissingReferencesForPageList(currentMatches, sourcePage);
		}

		return currentMatches;
	}

	/**
	 * A wildcard over a lightweight list is allowed only on the final element; anywhere else it
	 * throws VirtualPropertyException.
	 */
	private void checkIfWildcardsAreAllowed(int elementIndex, String elementName, ClipboardProperty property)
	{
		if (isLightweightListProperty(property) && ! isLastElement(elementIndex))
			throw new VirtualPropertyException("PropertyReferenceImpl.filter() does not support wildcard references on lightweight list properties. " +
				"Full reference is \"" + toString() + "\". List element is \"" + elementName + "\"");
	}

	/**
	 * True only for lists whose flag reports them as lightweight.
	 */
	private boolean isLightweightListProperty(ClipboardProperty property)
	{
		return property.isList() && ((ClipboardPropertyAPI)property).isLightWeightList();
	}

	/**
	 * Same matching as filter, but into pooled ListOfObject buffers, and without the "primary"
	 * shortcut or the link-property path. With a named first element the source page comes from
	 * getTopPage with no directory.
	 */
	@Override
	public final ListOfObject filterInternal(ClipboardPage aSourcePage)
	{
	    if (size() == 0)
            return null;

        ClipboardPageAPI sourcePage = (ClipboardPageAPI) ( gDisableNavReferences
            ? getTopPage(aSourcePage, null)
            : aSourcePage);

        // leading "Top" or "Parent" elements move the source page
        boolean bAllowCurrentCalculations = false;
        int i = 0;
        if (gDisableNavReferences)
        {
            if (size() > 1)
                i++;
        }
        else if (size() > 1)
        {
            ReferenceElement reLeading = getElement(i);
            if (reLeading.getName().equals("Top"))
            {
                boolean bIsSymbolicReference = true;

                // if not in strict mode (which should be the normal) then we have
                // to check if this is actually a symbolic reference
                if (gCheckForNavRefNamedProperties)
                    bIsSymbolicReference = isActuallySymbolicReference(sourcePage, "Top");

                if (bIsSymbolicReference)
                {
                    bAllowCurrentCalculations = true;
                    sourcePage = (ClipboardPageAPI) ( (ClipboardObject) aSourcePage ).getTopLevelPage("Code-");
                    i++;
                }
            }
            else if (reLeading.getName().equals("Parent"))
            {
                bAllowCurrentCalculations = true;

                boolean bIsSymbolicReference = true;
                do
                {
                    if (gCheckForNavRefNamedProperties)
                    {
                        bIsSymbolicReference = isActuallySymbolicReference(sourcePage, "Parent");
                    }

                    if (bIsSymbolicReference)
                    {
                        sourcePage = (ClipboardPageAPI) sourcePage.getParentPage();
                        if (sourcePage == null)
                            throw new NoSuchParentForReferenceException("The Parent reference at position " + (i+1) + " in reference " + mString + " is invalid since the current context is a top level page");

                        i++;
                        reLeading = getElement(i);
                    }
                }
                while (reLeading.getName().equals("Parent") && bIsSymbolicReference);
            }
            else
            {
                // getTopPage() returns current page if property name string matches
                // current page name
                sourcePage = (ClipboardPageAPI)getTopPage(aSourcePage, null);
            }
        }

		// Two pooled buffers of initial size 16: looPotential holds the previous element's matches
		// and looCurrent the current ones; their contents are copied across with
		// replaceContentsWith instead of allocating new lists.
		ListOfObject looPotential = PREngineProvider.getExec().acquireListOfObject(16);
		ListOfObject looCurrent = PREngineProvider.getExec().acquireListOfObject(16);
		// the first element after the leading ones is looked up on the page they moved to
		final int firstElementIndex = i;

		ArrayList alCurrentPropertyNames = null;
		ArrayList alCurrentPropertyValues = null;
		String elementName = null;
		for (; i < size(); i++)
		{
			// looCurrent is emptied at the start of every element, so after the loop it holds only
			// the last element's matches.
			looCurrent.clear();
			ReferenceElement element = getElement(i);
			elementName = element.getName();
			if (i <= 1 || i == firstElementIndex)
			{
				// look up the element directly on the source page
				ClipboardProperty prop = sourcePage.getIfPresent(true,elementName);
			    if (prop != null)
					looCurrent.add(prop);
			}
			else // i > 1
			{
				// look through next level on each of the potential list
				for (int j = 0; j < looPotential.size(); j++)
				{
					final ClipboardProperty prop = (ClipboardProperty) looPotential.get(j);
					if (prop.isPage())
					{
						// get the page that is the property's value
						ClipboardPageAPI page = (ClipboardPageAPI)prop.getPageValue();
						ClipboardProperty elementProp = page.getIfPresent(true,elementName);
						if (elementProp != null)
							looCurrent.add(elementProp);
					}
				}
			}

			// check subscript
			String subscriptName = element.getSubscript();
			// Before a subscript is applied, the unfiltered matches move to looPotential and
			// looCurrent is refilled with the selected entries.
			if (subscriptName.length() > 0)
			{
				// we have a subscript, so put the 'current' list elements into looPotential
				looPotential.replaceContentsWith(looCurrent);
				// clear 'current' list
				looCurrent.clear();

				if (!gDisableNavReferences && subscriptName.equalsIgnoreCase("<current>"))
				{
					if (!bAllowCurrentCalculations)
						throw new InvalidReferenceException(mString, "Unable to determine value for <current>; reference is to a named page different from the starting context");

					if (alCurrentPropertyNames == null || alCurrentPropertyValues == null)
					{
						alCurrentPropertyNames = new ArrayList();
						alCurrentPropertyValues = new ArrayList();
						calculateCurrentQualifierValues(aSourcePage, alCurrentPropertyNames, alCurrentPropertyValues);
					}
					// make sure that the current property name at this level, and at the level within this rewrite is the same
					ClipboardPage cpStartingPoint = sourcePage;
					int nLevels = -1;
					while (cpStartingPoint != null)
					{
						cpStartingPoint = cpStartingPoint.getParentPage();
						nLevels += 1;
					}
					if (nLevels >= alCurrentPropertyNames.size())
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + elementName + "\"; this property is further embedded than original reference");
					String sCurrentInfoPropertyName = (String)alCurrentPropertyNames.get(nLevels);
					if (sCurrentInfoPropertyName == null)
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + elementName + "\"; unable to locate state information for this nested level");
					if (!sCurrentInfoPropertyName.equalsIgnoreCase(elementName))
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + elementName + "\"; this property was not part of the starting context " + aSourcePage.getParentProperty().getReference());
					String sCurrentPropertyValue = (String)alCurrentPropertyValues.get(nLevels);
					if (sCurrentPropertyValue == null)
						throw new InvalidReferenceException(mString, "No context for <current> value on property \"" + elementName + "\"; this property is not a list or group.");

					subscriptName = sCurrentPropertyValue;
				}

				for (int j = 0; j < looPotential.size(); j++)
				{
					final ClipboardProperty prop = (ClipboardProperty)looPotential.get(j);

					// "*" appends every entry of each page or list match through
					// appendValuesToList.
					if (subscriptName.equals("*"))
					{
						if (prop.isPage() || prop.isList())
							((ClipboardPropertyAPI)prop).appendValuesToList(looCurrent);
					}
					else
					{
						ClipboardProperty elementProp = null;
						if (PropertyReferenceUtilities.isIndex(subscriptName))
						{
							if (prop.isList())
							{
								int index = stringToIndex(subscriptName);

								if (prop.size() >= index)
									elementProp = prop.getPropertyValue(index);
							}
						}
						else
						{
							if (prop.isPage())
							{
								ClipboardPageAPI page = (ClipboardPageAPI) prop.getPageValue();
								elementProp = page.getIfPresent(true, subscriptName);
							}
						}
						if (elementProp != null)
							looCurrent.add(elementProp);
					}
				}
			}

			// prepare for the next reference element
			if (i+1 != size())
			{
				// copy the looCurrent to the looPotential so it can be used in the next pass.
				looPotential.replaceContentsWith(looCurrent);
			}
		}

		// An empty final buffer is reported as null; otherwise the buffer itself is returned.
		if (looCurrent.size() == 0)
			return null;

		return looCurrent;
	}

	/**
	 * Keeps only matches whose mode equals aMode or reads '?', removing the others through the
	 * iterator; null when none remain.
	 */
	@Override
	public final ClipboardPropertyCollection filter(ClipboardPage aSourcePage, char aMode)
	{
		ClipboardPropertyCollection matches = filter(aSourcePage);
		if (matches != null && matches.size() > 0)
		{
			for (Iterator i = matches.iterator(); i.hasNext();)
			{
				ClipboardProperty prop = (ClipboardProperty) i.next();
				char propMode = prop.getMode();
				if (propMode != aMode && propMode != '?')
				{
					i.remove();
				}
			}
		}
		if (matches == null || matches.size() <= 0)
			return null;
		return matches;
	}

	/**
	 * Case-sensitive comparison against every element name, including the page name in element 0.
	 */
	@Override
	public final boolean containsPropertyNamed(String aPropertyName)
	{
		for (int i = 0; i < size(); i++)
		{
			if (getNodeName(i).equals(aPropertyName))
				return true;
		}
		return false;
	}

	@Override
	public final boolean containsWildcards()
	{
		return mContainsEmptySubscript;
	}

	@Override
	public final boolean containsSymbolicSubscripts()
	{
		return mContainsSymbolicSubscript;
	}

	@Override
	public final boolean matches(ClipboardProperty aLastProperty)
	{
		return matches(aLastProperty, null);
	}

	/**
	 * Checks whether aLastProperty sits at the place this reference names. It walks the elements
	 * from last to first while climbing from the property to its parent properties. With
	 * aRelativeTo, the walk also stops when a property's parent is that page. For example,
	 * ".Items(2).Qty" matches a Qty property inside the second Items entry of a top-level page.
	 */
	final boolean matches(ClipboardProperty aLastProperty, ClipboardPage aRelativeTo)
	{
		if (size() == 0)
			return true;

		// "parent" cannot be matched by climbing, so it is rejected as the first element.
		String firstPage = getNodeName(0);
		if (firstPage.equalsIgnoreCase("parent"))
			throw new InvalidReferenceException(toString(), "reserved page name '" + firstPage + "' cannot be used with PropertyReference.match() against property '" + aLastProperty.getReference() + "'");

		ClipboardPropertyAPI curProperty = (ClipboardPropertyAPI)aLastProperty;

        boolean advanceToParent = true;

		int refIndex = 0;
		for (refIndex = size() - 1; refIndex >= 0; refIndex--)
		{
			// A leading "top" matches only when the climb has reached a property with no top-level
			// page, or no property at all.
			if ((refIndex == 0) && (firstPage.equalsIgnoreCase("top")))
			{
				// No more property elements to test - if we haven't hit the root page, we have a match
				if (curProperty != null)
					if (curProperty.getTopLevelPage("Code-") != null)
						return false;
				return true;
			}
			// Out of properties: a match only if this is element 0 and it has no name, that is a
			// reference starting with '.'.
			if (curProperty == null)
			{
				if ((refIndex == 0) && (firstPage.length() == 0))
					return true;

				return false; /* the property names at the current location don't match */
			}
			ReferenceElement curElement = getElement(refIndex);
			String curSubscript = curElement.getSubscript();
			if (curSubscript.length() > 0)
			{
				/*	subscript handling:
				 *		'*'   - matches anything; on the last element a list, group or untyped
				 *		        property of that name is itself the match (no move to its parent)
				 *		index - the property must be a list element with that index
				 *		name  - the property must not be a list element and must have that name
				 */
				if (curSubscript.equals("*"))
				{
					// A wildcard on the last element that names a list, group or untyped property
					// matches the property itself, so the climb to its parent is skipped once.
					if ((refIndex == size() - 1) && (curProperty.getName().equals(curElement.getName())))
						if (curProperty.isUnknown() || curProperty.isList() || curProperty.isGroup())
						{
							advanceToParent = false;
						}
				}
				else if (PropertyReferenceUtilities.isIndex(curSubscript))
				{
					// A numeric subscript needs a list entry with that index, for example indexOf
					// 2 for "(2)".
					if (((ClipboardPropertyImpl)curProperty).isListElementFlag())
					{
						// compare with indexOf()
						if (curProperty.indexOf() != Integer.parseInt(curSubscript))
							return false; /* the property name matches, but the index does not so no match */
					}
					else
					{
						return false; /* the property name matches, but curProperty does not have an index */
					}
				}
				else // else, we have a name as the subscript
				{
					// A named subscript matches a non-list entry whose own name is the key.
					if (((ClipboardPropertyImpl)curProperty).isListElementFlag())
						return false;
					// if names match, then proceed, otherwise fail
					if (!curProperty.getName().equals(curSubscript))
						return false;
				}
                // After a subscript is checked, the entry is left and its holding property becomes
                // current; running out of parents means no match.
                if ( advanceToParent )
                {
                    // if there is no relative value specified, or the 'current' reference
                	// property is not contained in the specified relative object
					if ((aRelativeTo == null) || (curProperty.getParent() != aRelativeTo))
						curProperty = (ClipboardPropertyAPI)curProperty.getParentProperty();
					else
						curProperty = null;
					if (curProperty == null)
						return false; /* Ran out of parent properties to check against */
                }
                else
                {
                    advanceToParent = true;
                }
			}
			String curName = curElement.getName();
			// Walk up the hierarchy
			if (curName.length() > 0)
			{
				// The element name must equal the current property's name, and the climb then
				// moves to its parent property.
				if (curName.equals(curProperty.getName()))
				{
					// With aRelativeTo given, the property under element 1 must sit directly on
					// that page.
					if (refIndex == 1)
					{
						// If aRelativeTo is specified and it isn't the parent page of this reference
						if ((aRelativeTo != null) && (aRelativeTo != curProperty.getParentPage()))
							return false; /* the page name doesn't match the parent page */
					}
                    // if there is no relative value specified, or the 'current' reference
                    // property is not contained in the specified relative object
                    if ((aRelativeTo != null) && (curProperty.getParentPage() == aRelativeTo))
                        curProperty = null;
                    else
                        curProperty = (ClipboardPropertyAPI)curProperty.getParentProperty();
                }
                else
                    return false; /* the property names at the current location don't match */
			}
			else // There is no name to compare against - fail
				return false;

		}
		// A property still left after all elements are used means the property path is longer than
		// the reference.
		if ((refIndex < 0) && (curProperty != null))
			return false; /* Page path and property references not same length */
		return true;
	}

	/**
	 * Cached after the first call. An empty reference returns itself and a two-element one returns
	 * the pooled empty reference. Otherwise the last element is dropped, so "A.B.C" gives "A.B"
	 * and a one-element reference gives "".
	 */
	@Override
	public final PropertyReferenceImpl removeLastProperty()
	{
		// The cache is still null while the first build runs, so subReference and toString do not
		// read it during that build.
		if (mRefWithLastPropertyRemoved == null)
		{
			if (size() == 0)
				mRefWithLastPropertyRemoved = this;
			else if (size() == 2)
				mRefWithLastPropertyRemoved = PropertyReferencePoolImpl.get("");
			else
				mRefWithLastPropertyRemoved = subReference(0, size() - 1);
		}
		return mRefWithLastPropertyRemoved;
	}

	/**
	 * Cuts the string at the last '(' and fetches that reference from the pool; for example,
	 * "A.L(3)" gives "A.L". Without a final subscript, this reference itself is returned.
	 */
	@Override
	public final PropertyReferenceImpl removeSubscript()
	{
		if (size() == 0)
			return this;
		if (getElement(size() - 1).getSubscript().length() == 0)
			return this;
		return PropertyReferencePoolImpl.get(toString().substring(0, toString().lastIndexOf('(')), mContainsEmptySubscript);
	}

	@Override
	public final boolean hasSymbolicSubscript()
	{
		return hasSymbolicSubscript(toString());
	}

	/**
	 * Builds a new factory-made reference element by element through add, so its string form is
	 * rebuilt when first asked for.
	 */
	@Override
	public final PropertyReferenceImpl createWritableCopy()
	{
		PropertyReferenceImpl copy = PropertyReferenceFactory.acquire();
		for (int i = 0; i < size(); i++)
		{
			// add copy of each element
			copy.add(i, getNodeName(i), getSubscriptString(i));
		}
		return copy;
	}

	/**
	 * Fills the element list from aReference; aAllowEmptySubscripts decides whether "()" is
	 * accepted as a wildcard. The result is an empty element list, one element from the fast path,
	 * or the elements found by the state machine. It ends by filling the cached prefix.
	 */
	void initialize(String aReference, boolean aAllowEmptySubscripts)
	{
		if (mReadOnly)
			throw new ReadOnlyException("tried to initialize read-only PropertyReference");
		if (aReference == null)
			throw new InvalidReferenceException("[not specified]", "null reference");

		// trailing spaces are dropped from the reference
		boolean done = false;
		// Trailing spaces are dropped, so "A.B  " and "A.B" give the same elements.
		mString = trimTrailingSpaces(aReference);

		// An empty reference stays with zero elements.
		if (mString.length() == 0)
			done = true;

		// for improved performance, check if there are no separators
		if (!done)
		{
			// either a property name reference from THIS, or the name of a page
			String propName = mString;
			boolean leadingPeriod = false;
			// A leading '.' means the reference is relative to a page that has no name.
			if (aReference.charAt(0) == '.')
			{
				if (aReference.length() == 1)
					throw new InvalidReferenceException(aReference, "reference must contain property name");
				propName = mString.substring(1);
				leadingPeriod = true;
			}
			// if name of top-level property, then quick-initialize
			if (isAtomicName(propName))
			{
				// a leading period stands for an unnamed page element
				if (leadingPeriod)
					addToElementList(ReferenceElementFactory.acquire(null, null));

				// Fast path for a single name: the first character must start an identifier and
				// the rest must be identifier characters or '-'. For example, ".Amount" gives an
				// unnamed element and "Amount", while "Amount" alone gives one element.
				if (!Character.isUnicodeIdentifierStart(propName.charAt(0)))
					throw new InvalidReferenceException(toString(), "property name starts with invalid character");
				int nameLength = propName.length();
				for( int i = 1; i < nameLength; i++ ){
					char curChar = propName.charAt(i);
					if (curChar == '-' || Character.isUnicodeIdentifierPart(curChar))
						continue;
					else
						throw new InvalidReferenceException(toString(), "property name contains invalid character at position " + i);
				}
				addToElementList(ReferenceElementFactory.acquire(propName, null));
				done = true;
			}
		}
		// else, run the full parser
		if (!done)
		{
			// Full parse: mString is first passed through entryHandle2Reference.
			mString = entryHandle2Reference(mString);

			// Page parameters in brackets are not accepted in property references.
			if (mString.indexOf('[') >= 0)
				throw new InvalidReferenceException(aReference, "declare page parameters not supported by PropertyReference");

			int state = PS_REFBEGIN;
			// State variables used below
			char[] charArray = null;
			int charArrayLen = 0;
			int nameStart = -1;
			int nameEnd = -1;
			int subscriptStart = -1;
			int subscriptEnd = -1;

			try
			{
				charArrayLen = mString.length();
				// The pooled char array is released in the finally block, even when a parse error
				// is thrown.
				charArray = CharArrayFactory.acquire(charArrayLen);
				mString.getChars(0, charArrayLen, charArray, 0);
				// do a naive, quick-read for embedded spaces and drop if so
				if (mString.indexOf(' ') >= 0)
				{
					// Spaces are squeezed out of the array and mString is rebuilt from it, so
					// substring positions taken during the scan match the array.
					charArrayLen = removeEmbeddedSpaces(charArray, charArrayLen);
					mString = new String(charArray, 0, charArrayLen);
				}

				// Scans one character at a time. For example, "Page.L(2).X" adds "Page" at the
				// first '.', ("L", "2") at the '.' after ')', and "X" at the end, for 3 elements.
				// After the loop, only PS_INNAME or PS_AFTERSUBSCRIPT are valid end states, so
				// "Page." or "L(2" are rejected.
				for (int curIndex = 0; curIndex < charArrayLen; curIndex++)
				{
					char curChar = charArray[curIndex];
					switch (state)
					{
						case PS_REFBEGIN :
						{
							// At the beginning of the reference, next should be either a '.' or the name of a page or property
							if (Character.isUnicodeIdentifierStart(curChar))
							{
								nameStart = curIndex;
								state = PS_INNAME;
							}
							else if (curChar == '.')
							{
								addToElementList(ReferenceElementFactory.acquire(null, null));
								state = PS_BEGINNAME;
							}
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected start of name or a dot");
							break;
						}
						case PS_BEGINNAME :
						{
							// At the beginning of a new name (page or property), expecting a character
							if (Character.isUnicodeIdentifierStart(curChar))
							{
								nameStart = curIndex;
								state = PS_INNAME;
							}
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected start of name");
							break;
						}
						case PS_INNAME :
						{
							if (Character.isUnicodeIdentifierPart(curChar))
							{
								// do nothing
							}
							else if (curChar == '-')
							{
								// Dash is legal in a name
							}
							else if (curChar == '.')
							{
								nameEnd = curIndex;
								addToElementList(ReferenceElementFactory.acquire(mString.subSequence(nameStart, nameEnd).toString(), null));
								state = PS_BEGINNAME;
							}
							else if (curChar == '(')
							{
								// Got name, now on to subscripts!
								nameEnd = curIndex;
								state = PS_BEGINSUBSCRIPT;
							}
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected end of name");
							break;
						}
						case PS_BEGINSUBSCRIPT :
						{
							// At the beginning of a subscript, expecting a character
							subscriptStart = curIndex;
							// subscriptStart is the first character inside the parentheses; its
							// kind picks a name, number or symbolic subscript.
							if (Character.isUnicodeIdentifierStart(curChar))
								// Found a character - a page subscript
								state = PS_INPAGESUBSCRIPT;
							else if (Character.isDigit(curChar))
								// Found a digit - an index subscript
								state = PS_INLISTSUBSCRIPT;
							else if (curChar == '<')
							{
								// start of a symbolic subscript
								state = PS_BEGINSYMBOLICSUBSCRIPT;
								mContainsSymbolicSubscript = true;
							}
							else if (curChar == ')')
							{
								// Blank subscript for wildcard
								if (aAllowEmptySubscripts)
								{
									// ")" straight after "(" leaves subscriptEnd equal to
									// subscriptStart, which later becomes the "*" wildcard
									// subscript.
									subscriptEnd = curIndex;
									mContainsEmptySubscript = true;
									state = PS_AFTERSUBSCRIPT;
								}
								else
									throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected subscript (wildcards not allowed)");
							}
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected subscript");
							break;
						}
						case PS_INPAGESUBSCRIPT :
						{
							if (Character.isUnicodeIdentifierPart(curChar))
							{
								// do nothing
							}
							else if (curChar == ')')
							{
								// Got page name subscript, done
								subscriptEnd = curIndex;
								state = PS_AFTERSUBSCRIPT;
							}
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected number or end of subscript");
							break;
						}
						case PS_INLISTSUBSCRIPT :
						{
							if (Character.isDigit(curChar))
							{
								// do nothing
							}
							else if (curChar == ')')
							{
								// Got list index subscript, done
								subscriptEnd = curIndex;
								state = PS_AFTERSUBSCRIPT;
							}
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected end of subscript");
							break;
						}
						case PS_BEGINSYMBOLICSUBSCRIPT :
						{
							if (Character.isUnicodeIdentifierStart(curChar))
								state = PS_INSYMBOLICSUBSCRIPT;
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected symbolic subscript");
							break;
						}
						// After '>' the state moves to the number state, so digits may follow
						// before ')', as in "<insert>3".
						case PS_INSYMBOLICSUBSCRIPT :
						{
							if (Character.isUnicodeIdentifierPart(curChar))
								// do nothing
								;
							else if (curChar == '>')
								state = PS_INLISTSUBSCRIPT;
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected end of symbolic subscript");
							break;
						}
						case PS_AFTERSUBSCRIPT :
						{
							// Already ended the subscript, so only a dot character is legal
							if (curChar == '.')
							{
								String subscript;
								// An empty span is a wildcard and is stored as "*"; toString
								// prints it back as "()".
								if (subscriptEnd <= subscriptStart)
								{
									if (aAllowEmptySubscripts)
									{
										mContainsEmptySubscript = true;
										subscript = "*";
									}
									else
										throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected subscript (wildcards not allowed)");
								}
								else
									subscript = mString.substring(subscriptStart, subscriptEnd);
								addToElementList(ReferenceElementFactory.acquire(mString.substring(nameStart, nameEnd), subscript));
								state = PS_BEGINNAME;
							}
							else
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar + "' at position " + curIndex + ", expected dot");
							break;
						}
					}
				}
			}
			finally
			{
				// The array is released even when parsing throws.
				CharArrayFactory.release(charArray);
			}

			// Validate that the loop ended on an acceptable state
			if (state == PS_INNAME)
				addToElementList(ReferenceElementFactory.acquire(mString.substring(nameStart), null));
			else if (state == PS_AFTERSUBSCRIPT)
				// must still cover internal substring
				addToElementList(ReferenceElementFactory.acquire(mString.substring(nameStart, nameEnd), subscriptEnd > subscriptStart ?
						mString.substring(subscriptStart, subscriptEnd) : "*"));
			else
				throw new InvalidReferenceException(mString, "unexpected end of reference string");
			// In a multi-element reference the first element is the page name, so "L(1).X" is
			// rejected; "L(1)" on its own is accepted.
			if (mElementListSize > 1 && !mElementList[0].getSubscript().equals(""))
			{
				throw new InvalidReferenceException(mString, "page name (first element) cannot be subscripted");
			}
		}
	    // Building the prefix now means toString and subReference can reuse it later.
	    mRefWithLastPropertyRemoved = removeLastProperty();
	}

	/** Initializes the reference from already parsed name/subscript pairs, without reparsing.
	 * @param aFullReference
	 * @param aReference
	 */
	void initialize(String aFullReference, String[] aReference, boolean aAllowEmptySubscripts)
	{
		// Fills the elements from pre-split parts: aReference[0] is the page name, slot 1 is not
		// read, then each pair of slots holds a name and its subscript. aFullReference is needed
		// only for messages and to spot "()" empty subscripts by character position. The array
		// must be non-empty and of even length.
		if (mReadOnly)
			throw new ReadOnlyException("tried to initialize read-only PropertyReference");

		if ((aFullReference == null) || (aReference == null))
			throw new InvalidReferenceException("[not specified]", "null reference");

		// the array holds name/subscript pairs
		if ((aReference.length == 0) || ((aReference.length % 2) != 0))
			throw new InvalidReferenceException(aFullReference, "(internal error) invalid String[] reference content");


		// A leading space is only logged; it stays in the reference.
		if (aFullReference.charAt(0) == ' ')
			oLog.error("Detected leading space for:'" + aFullReference + "'");

		mString = trimTrailingSpaces(aFullReference);

		if (aReference != null && aReference.length > 0)
		{
			String prop = aReference[0];
			// positionInRef tracks where the next name starts in mString. For example, in
			// "P.L(3).X" it is 2 after "P", becomes 3 after "L", 6 after "(3)" adds 1 + 2, and 7
			// at "X" once the period is counted.
			int positionInRef = prop.length() + 1;

			if (prop.length() == 0)
				prop = null;
			addToElementList(ReferenceElementFactory.acquire(prop, null));

			// Element 0 never gets a subscript here, whatever the array holds there.
			for (int idx = 2; idx < aReference.length; idx += 2)
			{
				prop = aReference[idx];
				positionInRef += prop.length();

				String subscript = aReference[idx + 1];
				if (subscript.length() > 0)
				{
					// The two added characters cover the parentheses around the subscript.
					positionInRef += subscript.length() + 2;
					if ("*".equals(subscript))
					{
						if (aAllowEmptySubscripts)
						{
							subscript = "*";
							mContainsEmptySubscript = true;
						}
						else
							throw new InvalidReferenceException(mString, "(wildcard subscripts not allowed)");
					}
					else
					{
						char curChar = subscript.charAt(0);
						if (curChar == '<')
							mContainsSymbolicSubscript = true;
						else if (Character.isDigit(curChar) && !PropertyReferenceUtilities.isIndex(subscript))
							throw new InvalidReferenceException(mString, "invalid numeric subscript");
						// drop embedded spaces from the subscript
						if (subscript.indexOf(' ') >= 0)
						{
							char[] tmp = null;
							try
							{
								tmp = CharArrayFactory.acquire(subscript.length());
								subscript.getChars(0, subscript.length(), tmp, 0);
								int len = removeEmbeddedSpaces(tmp, subscript.length());
								subscript = new String(tmp, 0, len);
							}
							finally
							{
								CharArrayFactory.release(tmp);
							}
						}
					}
				}
				// an empty subscript with "()" in the reference is a wildcard
				else if (mString.length() > positionInRef && mString.charAt(positionInRef) == '(')
					if (aAllowEmptySubscripts)
					{
						mContainsEmptySubscript = true;
						subscript = "*";
					}
					else
						throw new InvalidReferenceException(mString, "(wildcard subscripts not allowed)");
				else
					subscript = null;

				// An empty subscript without "()" in the text is stored as null.
				addToElementList(ReferenceElementFactory.acquire(prop, subscript));

				positionInRef += 1;
			}
		}
		mRefWithLastPropertyRemoved = removeLastProperty();
	}

	/**
	 * Inserts an element at aIndex; mString is nulled so toString rebuilds the string form.
	 */
	final void add(int aIndex, String aName, String aSubscript)
	{
		if (mReadOnly)
			throw new ReadOnlyException("this reference is read-only and cannot be modified");

		addToElementList(aIndex, new ReferenceElement(aName, aSubscript));
		mString = null;
	}

	/**
	 * Removes the element at aIndex and nulls mString for the same reason.
	 */
	final void remove(int aIndex)
	{
		if (mReadOnly)
			throw new ReadOnlyException("this reference is read-only and cannot be modified");

		removeFromElementList(aIndex);
		mString = null;
	}

	@Override
	public final PropertyReferenceImpl replaceSubscript(int aIndex, int aNewSubscript)
	{
		return replaceSubscript(aIndex, Integer.toString(aNewSubscript));
	}

	/**
	 * Builds the new string from the text before the element, the element name with the new
	 * subscript, and the text after it, then fetches the result from the pool. For example,
	 * "A.B(1).C" with index 1 and "4" gives "A" + "." + "B(4)" + ".C".
	 */
	@Override
	public final PropertyReferenceImpl replaceSubscript(int aIndex, String aNewSubscript)
	{
		String beforeReplacement = toString(0, aIndex);
		String afterReplacement = toString(aIndex + 1);

		StringBuilder buff = StringBuilderFactory.acquire(256);
		buff.append(beforeReplacement).append('.');

		buff.append(getNodeName(aIndex)).append('(').append(aNewSubscript).append(')');

		buff.append(afterReplacement);

		return PropertyReferencePoolImpl.get(StringBuilderFactory.exchangeForString(buff), mContainsEmptySubscript);
	}

	@Override
	public final String toString()
	{
		return toString(0);
	}

	
	/**
	 * Follows the string form, so references with the same text hash the same.
	 */
	@Override
	public int hashCode() {
		return(toString().hashCode());
	}
	
	
	/**
	 * Appends the elements from aStartingElement onward to aRemainingReference.
	 */
	public final String toString(StringBuilder aRemainingReference, int aStartingElement)
	{
		// Appends the elements from aStartingElement to the end into the given builder.
		return toString(aRemainingReference, aStartingElement, size());
	}

	/**
	 *  Returns the reference from the given element onward as a string.
	 *  @param aStartingElement The start element of the reference to read string representation from
	 *  @return A String containing the sub-set of the reference.
	 */
	@Override
	public final String toString(int aStartingElement)
	{
		// Elements from aStartingElement to the end.
		return toString(aStartingElement, size());
	}

	/*
	 * mString caches the string for the full range [0, size()).
	 */
	@Override
	public final String toString(int aStartElement, int aEndElement)
	{
		// Gives elements [aStartElement, aEndElement) as text, with a '.' before every element
		// after index 0. For example, "A.B(2).C" gives ".B(2).C" for the range 1 to 3. An empty
		// range gives "".
		if (aStartElement == aEndElement)
			return "";
		// The full range is answered from mString when it is cached and non-empty.
		String stringRef = mString;
		// if reference not empty and the reference represents the entire path
		if (aStartElement == 0 && aEndElement == size() && stringRef != null && !"".equals(stringRef))
			return stringRef;

		if ((aStartElement > 0 || aEndElement < size()) || (mString == null))
		{
			// The range that stops before the last element reuses the cached prefix.
			if (aStartElement == 0 && aEndElement == size() - 1 && mRefWithLastPropertyRemoved != null)
				return mRefWithLastPropertyRemoved.toString();

			// A "*" subscript is printed as "()". The rebuilt text is cached in mString only when
			// it covers the full range.
			StringBuilder refBuffer = StringBuilderFactory.acquire((size() - aStartElement) * 32);
			for (int i = aStartElement; i < aEndElement; i++)
			{
				if (i > 0)
					refBuffer.append('.');
				ReferenceElement curElement = getElement(i);
				if (curElement.getName().length() > 0)
					refBuffer.append(curElement.getName());
				String subscript = curElement.getSubscript();
				if (subscript.length() > 0)
				{
					if (subscript.equals("*"))
						// name without subscript is legal to represent wildcard subscript
						subscript = "";
					refBuffer.append('(').append(subscript).append(')');
				}
			}
			stringRef = StringBuilderFactory.exchangeForString(refBuffer);
			// if reference represents the entire path
			if (aStartElement == 0 && aEndElement == size())
				mString = stringRef;
		} // endif
		return stringRef;
	}

	/**
	 * Writes into the caller's refBuffer; the return value is "" in every case except the prefix
	 * shortcut. For the full range with mString already set, nothing is appended. For [0, size -
	 * 1) with a cached prefix, the prefix text is returned and nothing is appended.
	 */
	public final String toString(StringBuilder refBuffer, int aStartElement, int aEndElement)
	{
		if (aStartElement == aEndElement)
			return "";
		String stringRef = "";

		if ((aStartElement > 0 || aEndElement < size()) || (mString == null))
		{
			if (aStartElement == 0 && aEndElement == size() - 1 && mRefWithLastPropertyRemoved != null)
				return mRefWithLastPropertyRemoved.toString();

			for (int i = aStartElement; i < aEndElement; i++)
			{
				if (i > 0)
					refBuffer.append('.');
				ReferenceElement curElement = getElement(i);
				if (curElement.getName().length() > 0)
					refBuffer.append(curElement.getName());
				String subscript = curElement.getSubscript();
				if (subscript.length() > 0)
				{
					if (subscript.equals("*"))
						// name without subscript is legal to represent wildcard subscript
						subscript = "";
					refBuffer.append('(').append(subscript).append(')');
				}
			}
		} // endif
		return stringRef;
	}

	/**
	 * Only the upper bound is checked here; an index past the live elements throws
	 * InvalidParameterException.
	 */
	final ReferenceElement getElement(int aIndex)
	{
		if (aIndex >= mElementListSize)
			throw new InvalidParameterException("aIndex", getClass().getName(), "getElement(int, boolean)", "value of " + aIndex + " is greater than the number of elements in '" + toString() + "'");
		return mElementList[aIndex];
	}

	/**
	 *  Return count of reference elements. For example, "employer.name" will return 2.
	 */
	@Override
	public final int size()
	{
		return mElementListSize;
	}

	/**
	 * Builds the entry handle of this reference: "$P" before the page name, "$p" before each
	 * property name, and "$p", "$l" or "$g" before a subscript, with symbolic subscripts in brackets.
	 * Also notes the reference and its prefixes as input properties on the current thread.
	 *  @return The entry handle of the reference.
	 */
	@Override
	public final String getEntryHandle()
	{
		// The builder is turned into a string in the finally block, so the pooled builder goes
		// back even when a name check throws. Each element adds its name with "$P" for the page or
		// "$p" for properties, so "Work.Amount" gives "$PWork$pAmount". A subscript then adds a
		// separator from its inferred mode and the subscript in entry-handle form.
		String value = "";
		StringBuilder result = null;
		try
		{
			result = StringBuilderFactory.acquire(512);

			for (int i = 0; i < mElementListSize; i++)
			{
				ReferenceElement el = mElementList[i];
				appendReferenceElementNameToResult(result, el.getName(), i == 0);

				if (el.getSubscript().length() > 0)
				{
					result.append(getSeparatorForEntryHandle(el)).append(getSubscriptForEntryHandle(el));
				}
			}
		}
		finally
		{
			value = StringBuilderFactory.exchangeForString(result);
		}
		
		// After the handle is built, the reference and its prefixes are recorded as input
		// properties on the current thread.
		noteAsInputProperty();
		
		return value;
	}

	/**
	 * Notes the full reference, then by turns drops the final subscript or the final property. For
	 * example, "A.L(2).X" notes "A.L(2).X", "A.L(2)" and "A.L". It stops when one element or fewer
	 * remains, and does nothing without a thread.
	 */
	private void noteAsInputProperty() {
		IPRThread thread = (IPRThread) ThreadContainer.get();
		if(thread != null)
		{
			PropertyReferenceImpl ref = this;
			while (ref.size() > 1)	// only property references, not the bare page name
			{
				thread.noteInputProperty(ref.toString());
				if (ref.hasSubscript(ref.size() - 1))
					ref = ref.removeSubscript();
				else
					ref = ref.removeLastProperty();
			}
		}
	}

	/**
	 * The first element must be a named page, and a bare page name is not a valid entry handle.
	 */
	private void appendReferenceElementNameToResult(StringBuilder result, String referenceElementName, boolean isFirstElement)
	{
		if (isFirstElement)
		{
			if (referenceElementName.length() == 0)
				throw new InvalidReferenceException(toString(), "Entry handle must have a page name specified.");
			if (size() == 1)
				throw new InvalidReferenceException(toString(), "Entry handle must have more than just a page name specified.");

			if (referenceElementName.length() > 0)
				result.append("$P").append(referenceElementName);
		}
		else
		{
			if (referenceElementName.length() > 0)
				result.append("$p").append(referenceElementName);
		}
	}

	/**
	 * Symbolic tags become bracket tags, followed by the number getSymbolicIndex reads when one is
	 * present. For example, "<insert>3" gives "[insert]3" and "<last>" gives "[last]". The tests
	 * are case-sensitive; any other subscript is kept as is.
	 */
	private String getSubscriptForEntryHandle(ReferenceElement el)
	{
		String temp = el.getSubscript();

		if (temp.startsWith("<append>"))
		{
			if (!temp.equals("<append>"))
				temp = "[append]" + getSymbolicIndex(temp);
			else
				temp = "[append]";
		}
		else if (temp.startsWith("<prepend>"))
		{
			if (!temp.equals("<prepend>"))
				temp = "[prepend]" + getSymbolicIndex(temp);
			else
				temp = "[prepend]";
		}
		else if (temp.startsWith("<insert>"))
		{
			if (!temp.equals("<insert>"))
				temp = "[insert]" + getSymbolicIndex(temp);
			else
				temp = "[insert]";
		}
		else if (temp.equals("<last>"))
		{
			temp = "[last]";
		}
		else if (temp.startsWith("<delete>"))
		{
			if (!temp.equals("<delete>"))
				temp = "[delete]" + getSymbolicIndex(temp);
			else
				temp = "[delete]";
		}
		return temp;
	}

	private String getSeparatorForEntryHandle(ReferenceElement el)
	{
		//$p for regular property
		//$l for list
		//$g for group
		String sep = "$p";

		// Inferred mode 3 selects "$l" and 4 selects "$g"; any other value keeps "$p".
		switch (el.getInferredMode())
		{
			case 3:
				sep = "$l";
				break;
			case 4:
				sep = "$g";
				break;
			default :
				break;
		}
		return sep;
	}
	

	/**
	 * Every element from aIndex on is written with a leading '.'. For example, "A.L(2).X" gives
	 * ".L(2).X" for 1 and ".A.L(2).X" for 0. A "*" subscript prints as "()".
	 */
	@Override
	public final String rightOf(int aIndex)
	{
		StringBuilder result = StringBuilderFactory.acquire(512);
		for (int i = aIndex, arraySize = size(); i < arraySize; i++)
		{
			ReferenceElement el = mElementList[i];
			result.append(".").append(el.getName());
			String temp = el.getSubscript();

			if (temp.length() > 0)
			{
				if (temp.equals("*"))
				{
					// name without subscript is legal to represent wildcard subscript
					temp = "";
				}

				result.append("(").append(temp).append(")");
			}
		}

		String value = StringBuilderFactory.exchangeForString(result);
		return value;
	}

	/**
	 * Returns the second element (or the only element) of the reference, with its subscript if any.
	 */
	@Override
	public final String leftOf()
	{
		int size = size();
		if (size == 0)
			return "";

		// Element 1 is used, or element 0 when it is the only one. For example, "A.L(2).X" gives
		// "L(2)" and "X" gives "X".
		int elementIndex = 1;
		if (size == 1)
			elementIndex = 0;
		ReferenceElement el = mElementList[elementIndex];
		String qualifier = el.getSubscript();

		if (qualifier.length() > 0)
		{
			StringBuilder result = StringBuilderFactory.acquire(512);
			result.append(el.getName());
			if (qualifier.equals("*"))
				// name without subscript is legal to represent wildcard subscript
				qualifier = "";
			result.append("(").append(qualifier).append(")");

			String value = StringBuilderFactory.exchangeForString(result);
			return value;
		}
		//this element has no subscript so simply return the element name.
		return el.getName();
	}

	/**
	 *  Returns the name of the first element when the reference has more than one element, otherwise "".
	 */
	@Override
	public final String getTopLevelPageName()
	{
		// A single element is taken as a property, not a page, so it has no page name.
		if (size() <= 1)
			return "";
		return getElement(0).getName();
	}

	/**
	 * True for the last index and anything beyond it, so loops written as "while not last element"
	 * never visit the final element.
	 */
	final boolean isLastElement(int aIndex)
	{
		return (aIndex >= (size() - 1));
	}

	/**
	 * Compares with equals, so wildcard and missing-subscript rules apply; an argument longer than
	 * this reference makes subReference throw IndexOutOfBoundsException.
	 */
	@Override
	public final boolean startsWith(PropertyReference.I aReference)
	{
		return aReference.equals(subReference(0, aReference.size()));
	}

	/**
	 * Compares element names and subscripts; a wildcard subscript matches any subscript.
	 */
	@Override
	public final boolean equals(Object aCompareTo)
	{
		// Needs the same number of elements and equal names. A "*" on either side matches any
		// subscript, and a missing subscript on this side matches any subscript on the other, but
		// not the reverse. For example, "A.L" equals "A.L(3)", but "A.L(3)" does not equal "A.L".
		if (aCompareTo instanceof PropertyReferenceImpl)
		{
			PropertyReference.I prCompareTo = (PropertyReference.I) aCompareTo;
			if (size() != prCompareTo.size())
				return (false);
			// else, number of elements equal so check each one
			for (int i = 0; i < this.size(); i++)
			{
				if (!getNodeName(i).equals(prCompareTo.getNodeName(i)))
				{
					return false; // element names not equal
				}
				else if (getSubscript(i).equals("*") || prCompareTo.getSubscript(i).equals("*"))
				{
					// wildcard subscript matches
				}
				else if ("".equals(getSubscript(i)))
				{
					// no subscript on this side matches
				}
				else if (!getSubscript(i).equals(prCompareTo.getSubscript(i)))
				{
					return false; // names are the same but subscripts are not
				}
			}
			// else, element names and subscripts are identical
			return true;
		}
		return false;
	}

	/**
	 *  Returns a new PropertyReference whose elements are a subset of the elements of this PropertyReference.
	 *  @param aFirstIndex The index of the first element in the sub-reference.
	 *  @param aLastIndex The index after the last element in the sub-reference.
	 *  @return The sub-reference extracted from this reference.
	 */
	@Override
	public final PropertyReferenceImpl subReference(int aFirstIndex, int aLastIndex)
	{
		// For example, "A.B.C" gives "A.B" for (0, 2) and the pooled empty reference for (1, 1).
		// The range that stops before the last element returns the cached prefix. Out-of-range
		// bounds throw IndexOutOfBoundsException.
		if ((aFirstIndex >= 0) && (aLastIndex <= size()) && (aFirstIndex <= aLastIndex))
		{
			if (aFirstIndex == aLastIndex)
				return PropertyReferencePoolImpl.get("");
			if (aFirstIndex == 0 && aLastIndex == (size() - 1) && mRefWithLastPropertyRemoved != null)
			{
				return mRefWithLastPropertyRemoved;
			}
			String subRef = toString(aFirstIndex, aLastIndex);
			return PropertyReferencePoolImpl.get(subRef, containsWildcards());
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public final String getNodeName(int aIndex)
	{
		ReferenceElement el = getElement(aIndex);
		return el.getName();
	}

	@Override
	public final boolean hasSubscript(int aIndex)
	{
		return getElement(aIndex).hasSubscript();
	}

	@Override
	public final boolean hasSubscripts()
	{
		// Stops at the first element that has a subscript.
		boolean hasSubscripts = false;
		for (int i = 0; !hasSubscripts && i < size(); i++)
			hasSubscripts = getElement(i).hasSubscript();
		return hasSubscripts;
	}

	// true if at most one element has a subscript and that subscript is simple
	private boolean hasNoMoreThanOneSimpleSubscript()
	{
		// Fails as soon as it meets a subscript that is not simple or a second subscript of any
		// kind.
		boolean alreadyFoundSimpleSubscripts = false;
		for (int i = 0; i < size(); i++)
		{
			if (getElement(i).hasSubscript())
			{
				if (!getElement(i).hasSimpleSubscript())
					return false;
				if (alreadyFoundSimpleSubscripts)
					return false;
				alreadyFoundSimpleSubscripts = true;
			}
		}
		return true;
	}

	@Override
	public final Object getSubscript(int aIndex)
	{
		// index subscripts are returned as Integer, others as String
		String subscript = getElement(aIndex).getSubscript();
		// Numeric subscripts come back as pooled Integer objects, all others as the stored String,
		// so callers comparing them must expect both types.
		if (PropertyReferenceUtilities.isIndex(subscript))
			return IntegerPool.get(Integer.parseInt(subscript));
		return subscript;
	}

	/**
	 * Returns the part of this reference below the given higher level reference.
	 * A group subscript on the last matching element becomes the leading property.
	 */
	@Override
	public final String getRelativeTo(String aHigherLevelReference)
	{
		// Gives the part of this reference below aHigherLevelReference; both must agree element by
		// element, with "*" matching any subscript. When the higher reference ends without a
		// subscript where this one has a group key, the key becomes the leading property. For
		// example, "A.G(key).X" relative to "A.G" gives ".key.X", and "A.L(2).X" relative to
		// "A.L(2)" gives ".X".
		PropertyReference.I higherRef = PropertyReferencePoolImpl.get(aHigherLevelReference, /*aAllowEmptySubscripts:*/true);
		if (higherRef.size() > size())
			throw new InvalidParameterException("aHigherLevelReference", this.getClass().getName(), "getRelativeTo(String)", aHigherLevelReference + " is not subset of " + toString());

		String groupSubscriptToBecomeLeadingProperty = null;
		int lastIndexInHigherRef = higherRef.size() - 1;

		for (int i = 0; i <= lastIndexInHigherRef; i++)
		{
			// the two reference paths names must be the same at this level
			if (! higherRef.getNodeName(i).equals(getNodeName(i)))
				throw new InvalidParameterException("aHigherLevelReference", this.getClass().getName(), "getRelativeTo(String)", aHigherLevelReference + " is not subset of " + toString());

			// The key is checked with isValidGroupSubscript, which rejects list positions with an
			// exception.
			if (((i == lastIndexInHigherRef) && (higherRef.getSubscriptString(i).equals("")))
				  && (getSubscriptString(i).length() > 0)
				  && !getSubscriptString(i).equals("*"))
			{
				groupSubscriptToBecomeLeadingProperty = getSubscriptString(i);
				if (!isValidGroupSubscript(groupSubscriptToBecomeLeadingProperty))
					throw new InvalidParameterException("aHigherLevelReference", this.getClass().getName(), "getRelativeTo(String)", "cannot return relative reference from list element: " + aHigherLevelReference + " relative to " + toString());
			}

			// if group subscript not already found
			if ((groupSubscriptToBecomeLeadingProperty == null)
				&& (!higherRef.getSubscriptString(i).equals(getSubscriptString(i)))
				// once again, wildcard matches anything
				&& (!higherRef.getSubscriptString(i).equals("*"))
					&& (!getSubscriptString(i).equals("*")))
			{
				// Outside that group-key case, any subscript difference not covered by "*" means
				// the higher reference is not a prefix of this one.
				throw new InvalidParameterException("aHigherLevelReference", this.getClass().getName(), "getRelativeTo(String)", aHigherLevelReference + " is not subset of " + toString());
			}
		}

		StringBuilder buff = StringBuilderFactory.acquire(256);

		// The result starts with '.', so it can be applied to the page reached by the higher
		// reference.
		if (groupSubscriptToBecomeLeadingProperty != null)
		{
			buff.append('.').append(groupSubscriptToBecomeLeadingProperty);
		}

		if (higherRef.size() < size())
		{
			buff.append(this.toString(higherRef.size()));
		}

		return StringBuilderFactory.exchangeForString(buff);
	}

	@Override
	public final String getLastProperty()
	{
		return this.getLastProperty(true, false);
	}
	
	/**
	 * Returns the name of the last element, or optionally its subscript or the element with its subscript.
	 */
	@Override
	public final String getLastProperty(boolean aTruncateSubscript, boolean aReturnSubscriptAsProperty)
	{
		// An empty reference gives "".
		if (size() == 0)
			return "";
		ReferenceElement element = getElement(size() - 1);
		// Without truncation the result is the subscript alone or the element's own toString; with
		// no subscript it is always the name.
		if (aTruncateSubscript || element.getSubscript().length() == 0)
			return element.getName();
		else if (aReturnSubscriptAsProperty)
			return element.getSubscript();
		else
			return element.toString();
	}

	@Override
	public final String getLastSubscript()
	{
		// Null, not "", is returned when there are no elements or the final element has no
		// subscript.
		if (size() == 0)
			return null;
		String subscript = getSubscriptString(size() - 1);
		if (subscript.length() == 0)
			return null;
		return subscript;
	}

	@Override
	public final int getSubscriptInt(int aIndex)
	{
		// Integer.parseInt throws NumberFormatException for symbolic, named or empty subscripts.
		String subscript = getElement(aIndex).getSubscript();
		return Integer.parseInt(subscript);
	}

	@Override
	public final String getSubscriptString(int aIndex)
	{
		return getElement(aIndex).getSubscript();
	}

	@Override
	public boolean dropEntry()
	{
		return true;
	}

	@Override
	public long getAccessedTime()
	{
		return mLastUse;
	}

	@Override
	public long getLoadTimeToMemory()
	{
		return mLoadTimeToMemory;
	}
	
	@Override
	public void setLoadTimeToMemory()
	{
		// Ticker reading taken when the entry is loaded.
		this.mLoadTimeToMemory = TICKER.read();
	}

	@Override
	public void touch()
	{
		// Ticker reading taken on each use; getAccessedTime returns it.
		mLastUse = TICKER.read();
		
	}
	/**
	 * Returns true if this reference ends with the element names of aEndSubset
	 * (and, if aMatchSubscripts is set, with the same subscripts).
	 */
	@Override
	public boolean endsWith(PropertyReference.I aEndSubset, boolean aMatchSubscripts){
		// A longer subset cannot be a suffix.
		if(aEndSubset.size()>this.size()){
			if(oLog.isDebugEnabled()) oLog.debug("endsWith Failure: subset size greater than source");
			return false;
		}

		// Compares the subset from its last element backwards against this reference's last
		// elements. The loop stops before the subset's element 0, which is never compared.
		// Subscripts are compared only when aMatchSubscripts is set, as Integer or String values
		// from getSubscript.
		for(int i = 0; i < aEndSubset.size()-1; i++){
			if(aEndSubset.getNodeName(aEndSubset.size()-i-1).equals(getNodeName(size()-i-1))){
				if(aMatchSubscripts){
					if(!aEndSubset.getSubscript(aEndSubset.size()-i-1).equals(getSubscript(size()-i-1))){
						if(oLog.isDebugEnabled()) oLog.debug("endsWith subscript Failure: subset("+aEndSubset.getSubscript(aEndSubset.size()-i-1)+") vs main("+getSubscript(size()-i-1)+")");
						return false;
					}
				}
			}else{
				if(oLog.isDebugEnabled()) oLog.debug("endsWith Failure: subset("+aEndSubset.getNodeName(aEndSubset.size()-i-1)+") vs main("+getNodeName(size()-i-1)+")");
				return false;
			}

		}
		return true;

	}

	/**
	 * Returns the approximate size of the object in bytes,
	 * including mRefWithLastPropertyRemoved, mString and the reference elements.
	 */
	@Override
	public int estimateSize() {
		int size = 0;

		// Adds a fixed allowance of eight fields, then the cached prefix, the string form and each
		// non-null element in the array, including slots beyond the live count.
		size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 8;

		size += PREngineProvider.getExec().getMemoryEstimator().estimatePropertyReference(mRefWithLastPropertyRemoved);

		// Estimate the size of mString, and add it to the size
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mString, true, false);

		// add the elements of mElementList
		if (mElementList != null) {
			for (ReferenceElement elem : mElementList) {
				if (elem != null) {
					size += elem.estimateSize();
				}
			}
		}

		return size;
	}

	/** Static helper class for returning static boolean methods from the shared flyweights */
	public static class StaticHelper implements PropertyReference.StaticI
	{
		/**
		* @return true if flag has be set.
	    */
	   @Override
	   public boolean isCheckForPropertyWithReservedNameEnabled()
	   {
	       // Forwards to the static flag so callers holding the helper get the same value.
	       return PropertyReferenceImpl.isCheckForPropertyWithReservedNameEnabled();
	   }
	}
	/**
	 * Returns the matches in order, with placeholder reference strings added for list indexes
	 * skipped between matches. For example, matches at "P.Items(1).X" and "P.Items(4).X" give that
	 * first property, "P.Items(2)", "P.Items(3)", then the second property. The result mixes
	 * property objects with strings, and a LinkedHashSet keeps the insertion order and drops
	 * duplicate strings.
	 */
	private ClipboardPropertyCollection addMissingReferencesForPageList(ClipboardPropertyCollection aPropColl, ClipboardPage aSourcePage){

		// use LinkedHashSet to keep insertion order
		Set elemColl = new LinkedHashSet();
		
			// An empty reference that stands for "no previous match"; prev points to it whenever
			// the previous match cannot set a starting index.
			PropertyReferenceImpl blankRef = null; 
				
			blankRef = new PropertyReferenceImpl();	
			
			PropertyReferenceImpl prev = blankRef;
			PropertyReferenceImpl curr = null;
			
			for ( Iterator<ClipboardPropertyAPI> itr = aPropColl.iterator(); itr.hasNext() ; )
			{
				//extract next property 
				ClipboardPropertyAPI currProp = itr.next(); 
				// Each match's reference is rebuilt relative to the source page, so its elements
				// can be compared with the previous match's.
				curr = PropertyReferencePoolImpl.get(currProp.getReference(aSourcePage));
				
				for (int i=0; i < curr.size(); i++)
				{
					
					// get current element from reference
					ReferenceElement elem = curr.getElement(i); 
					// get the previous element at the same level as the current element
					ReferenceElement prevElement = (prev.size() > i) ? (ReferenceElement) prev.getElement(i) : null;
					if (elem != null)
					{
						// A non-index element with a different subscript from the previous match
						// at the same level resets prev.
						if (!PropertyReferenceUtilities.isIndex(elem.getSubscript()))
						{
							// a different subscript at this level resets the previous reference
							if(prev.size() > i && prev.getElement(i)!=null)
							{
								ReferenceElement prevEle = prev.getElement(i);
								if (!prevEle.getSubscript().equals(elem.getSubscript()))
								{
									prev = blankRef;
								}
							}
						}
						else // elem is a list subscript
						{
							// An index of 1 needs no placeholders. A higher one fills from 1, or
							// from the previous match's index + 1 when that match has an index at
							// the same level.
							int currIdx = stringToIndex(elem.getSubscript());

							if(currIdx != 1)
							{
								int startIdx = 1;
								
								// reset the startIdx, if the previous property is also a list object
								if (prev.size() > i && PropertyReferenceUtilities.isIndex(prev.getElement(i).getSubscript()))
									startIdx = stringToIndex(prev.getElement(i).getSubscript()) + 1; //start from the prev idx + 1

								// add a placeholder reference for every missing index before currIdx
								for (int j=startIdx; j < currIdx ;j++)
								{
									// Placeholder text is the reference up to this element with
									// its subscript replaced by j, for example "P.Items" + "(2)".
									elemColl.add(StringUtils.concat(0, curr.subReference(0, i+1).removeSubscript().toString(), "(", String.valueOf(j), ")"));
									prev=blankRef;
								}
							
								// a different list at this level resets the previous reference
								if (prevElement != null)
								{
									if (!prevElement.equals(elem))
									{
										prev=blankRef;
									}
								}
							}
						}
					}
				}
				// The real match follows its placeholders and becomes prev for the next match.
				elemColl.add(currProp);
				prev=curr;
			}
		
		ClipboardPropertyCollection updatedColl = new ClipboardPropertyCollectionImpl();
		updatedColl.addAll(elemColl);
		
		return updatedColl; 
		
	}
	
	/**
	 * Used to get the ticker type  from the settings file
	 */
	private static Ticker getConfiguredTickerType(){
		// COARSE_TICKER is the default when the setting is absent.
		TickerType tickerType = TickerType.COARSE_TICKER;
		try
		{
			String configuredTickerType = PREngineProvider.getExec().getSettings().getSetting("propertyreference/default/tickerstrategy", "COARSE_TICKER");
			 
			// The setting is upper-cased and matched to a TickerType name; an unknown value is
			// logged and the coarse ticker is kept.
			tickerType = TickerType.valueOf(configuredTickerType.toUpperCase());
		}
		catch (IllegalArgumentException exception)
		{
			oLog.warn("Attempted to configure invalid ticker strategy. Setting the ticker strategy to COARSE_TICKER");
		}
		return PREngineProvider.getExec().getTickerStrategy().getTicker(tickerType);
	}
}
