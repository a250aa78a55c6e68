/*
 * Parses dotted clipboard references such as P.L(2).X into a list of name and subscript elements,
 * then uses that list to read, write, test for, remove and pattern-match properties on clipboard
 * pages. initialize builds the list, using a fast path for a bare name and a character state
 * machine otherwise, and also caches the text and the reference without its last element. The
 * public accessors choose a page directory (the base page's, else the thread container) and call a
 * private do* method. That method relies on resolveEmbeddedPages to turn the first element into a
 * page and walk every middle element to the page holding the last one, then applies the last
 * element's subscript itself: numeric, symbolic (<last>, <append>, <prepend>, <insert>n) or a
 * group member name. filter searches forward from a page, matches climbs back from a property, and
 * the remaining methods derive texts or pooled references from the element list, with mReadOnly
 * guarding every mutator.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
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
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implements MostRecentlyUsedEntry through getAccessedTime, touch and dropEntry. The subscript
 * helpers it calls without qualification (isIndex, isSymbolic, stringToIndex, getSymbolicIndex,
 * isAtomicName and others) are inherited through BasicReference.
 */
public class PropertyReference extends BasicReference implements MostRecentlyUsedEntry {
    public final static String COPYRIGHT                = "Copyright (c) 2003  Example Software Corp.";
    public final static String VERSION                  = ModuleVersion.register("$Id: PropertyReference.java,v 1.68 2006/06/02 17:59:30 devuser Exp $");
    private static final LogHelper          oLog                = new LogHelper(PropertyReference.class);

    /**
     * Parser states used by initialize; each state says what the next character may be. A symbolic
     * subscript such as <insert>3 passes through PS_BEGINSYMBOLICSUBSCRIPT, PS_INSYMBOLICSUBSCRIPT
     * and then PS_INLISTSUBSCRIPT, which is why digits are accepted after the closing '>'.
     */
    private static final int                PS_REFBEGIN             = 1;
    private static final int                PS_BEGINNAME            = 2;
    private static final int                PS_INNAME               = 3;
    private static final int                PS_BEGINSUBSCRIPT       = 4;
    private static final int                PS_INPAGESUBSCRIPT      = 5;
    private static final int                PS_INLISTSUBSCRIPT      = 6;
    private static final int                PS_BEGINSYMBOLICSUBSCRIPT = 7;
    private static final int                PS_INSYMBOLICSUBSCRIPT  = 8;
    private static final int                PS_AFTERSUBSCRIPT       = 9;
    /**
     * Cached text of the whole reference. initialize stores the trimmed, space-free text; add and
     * clear set it to null, and toString(0, size()) rebuilds and re-caches it.
     */
    private String          mString;
    /**
     * ReferenceElement objects acquired from ReferenceElementFactory and handed back in clear.
     * With two or more elements, element 0 is the top page name, empty for a leading-dot relative
     * reference; a one-element reference is a bare property looked up on the base page.
     */
    private List            mElementList;
    /**
     * Set when an empty subscript () is parsed; that subscript is stored as "*" and written back
     * as (). containsWildcards reports it, and it is passed to PropertyReferencePool when
     * subReference, removeSubscript and replaceSubscript derive new references.
     */
    private boolean         mContainsEmptySubscript;
    /**
     * Set by the parser as soon as a subscript opens with '<'; reported by
     * containsSymbolicSubscripts.
     */
    private boolean         mContainsSymbolicSubscript;
    /**
     * Package-visible so other classes in this package can freeze an instance; clear, initialize
     * and both add methods throw ReadOnlyException while it is set.
     */
    boolean                 mReadOnly;
    /**
     * Reference without the last element, filled at the end of initialize through
     * removeLastProperty and reset by clear. toString(0, size()-1) and subReference(0, size()-1)
     * return it or its text instead of rebuilding.
     */
    private PropertyReference mRefWithLastPropertyRemoved = null;

    /**
     * Millisecond timestamp written by touch and returned by getAccessedTime for
     * most-recently-used bookkeeping.
     */
    private long          mLastUse;

    /**
     * Package-private: instances start with an empty element list and get their content from
     * initialize.
     */
    PropertyReference() {
        mElementList = new ArrayList();
    }

    /**
     * Resets the instance for reuse. Every element goes back to ReferenceElementFactory before the
     * list is emptied, so no element taken from this reference may be used after the call.
     */
    void clear() {
		if (mReadOnly) {
			throw new ReadOnlyException("tried to clear read-only PropertyReference");
		}
		for (int i = 0; i < mElementList.size(); i++) {
			ReferenceElementFactory.release((ReferenceElement)mElementList.get(i));
		}
		mElementList.clear();
		mContainsEmptySubscript = false;
		mString = null;
        mRefWithLastPropertyRemoved = null;
	}

    /**
     * Maps a dictionary attribute to its entry code, looks that entry up in DictionaryCache and
     * returns the specific embedded page class recorded for it.
     */
    public static final String getEmbeddedClassFromAttribute(String aAttribute)
    {
        String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(aAttribute);
        PropertyInfoBase propInfo = DictionaryCache.getPropertyInfo(entryCode);
        return propInfo.getSpecificEmbeddedPageClass();
    }

    /**
     * Writes aValue at this reference relative to aBasePage. Named top pages come from the base
     * page's directory; when the page has none, the ThreadContainer value is cast to PageDirectory
     * instead. exists, remove, get, getString, getStringIfPresent, getParentPage and getIfPresent
     * repeat this fallback.
     */
    public final void put(ClipboardPage aBasePage, Object aValue)
    {
        if (aBasePage == null) {
            throw new InvalidParameterException("aBasePage", getClass().getName(), "put(ClipboardPage, Object)", "cannot be null");
        }

        Object directory = aBasePage.getDirectory();
        if (directory == null) {
            directory = ThreadContainer.get();
        }
        doPut((PageDirectory) directory, aBasePage, aValue);
    }

    /**
     * Parses aReference through the pool, rewrites the subscript of element aNode and returns the
     * new text. For "P.L(2).X" with aNode 1 and 7 the result is "P.L(7).X"; the element does not
     * need to have had a subscript before.
     */
    public static final String replaceSubscript(String aReference, int aNode, int aNewSubscript) {
        PropertyReference ref = PropertyReferencePool.get(aReference);
        ref = ref.replaceSubscript(aNode, aNewSubscript);
        return ref.toString();
    }

    /**
     * Applies replaceSubscript to the last element, so "P.L(3)" with 9 becomes "P.L(9)".
     */
    public static final String replaceLastSubscript(String aReference, int aNewSubscript) {
        PropertyReference ref = PropertyReferencePool.get(aReference);
        ref = ref.replaceSubscript(ref.size() - 1, aNewSubscript);
        return ref.toString();
    }

    /**
     * Write with no base page: the first element must name a page in aDirectory. A relative,
     * parent or top reference resolves to no page here, and doPut then throws
     * InvalidReferenceException.
     */
    public final void put(PageDirectory aDirectory, Object aValue)
    {
        doPut(aDirectory, null, aValue);
    }

    /**
     * Creates any missing intermediate pages, then applies the last element. A symbolic subscript
     * edits the list, a numeric index overwrites that list entry, a name subscript writes into the
     * group member's page, and no subscript writes the property directly.
     */
    private void doPut(PageDirectory aDirectory, ClipboardPage aBasePage, Object aValue)
    {
        ClipboardPage         curPage;
        ClipboardProperty     curProperty;
        ClipboardProperty     elementProp;
        ReferenceElement      curElement;

        // Creation is on, so <append>, <prepend>, <insert> and an empty <last> in middle elements
        // add entries along the way; lightweight lists are not returned on this path.
        curPage = (ClipboardPage) resolveEmbeddedPages(aDirectory, aBasePage, true, false);
        if (curPage == null) {
            throw new InvalidReferenceException(toString(), "put failed");
        }
        curElement = getElement(size() - 1);
        if (isSymbolic(curElement.getSubscript())) {
            curProperty = curPage.getProperty(curElement.getName());
            // Symbolic subscripts are compared case-insensitively, so <APPEND> and <append> behave
            // alike.
            if (curElement.getSubscript().equalsIgnoreCase("<append>")) {
                curProperty.add(aValue);
            } else if (curElement.getSubscript().equalsIgnoreCase("<prepend>")) {
                // List positions are 1-based here, as the bounds test in doExists (1..size) shows,
                // so adding at 1 places aValue before every existing entry.
                curProperty.add(1, aValue);
            } else if (curElement.getSubscript().equalsIgnoreCase("<last>")) {
				// Replaces rather than appends: with three entries, remove(3) drops the last one
				// and add puts aValue in its place. An empty list just receives aValue as entry 1.
				int sizeOfList = curProperty.size();
				if (sizeOfList > 0) {
					curProperty.remove(sizeOfList); // replace the last element
				}
                curProperty.add(aValue);
            } else if (StringUtils.toLowerCase(null, curElement.getSubscript()).startsWith(StringUtils.toLowerCase(null, "<insert>"))) {
                try {
                    // A NumberFormatException from getSymbolicIndex is rethrown as
                    // InvalidReferenceException carrying the reference text, the subscript and the
                    // property name.
                    int insertPos = getSymbolicIndex(curElement.getSubscript());
                    curProperty.add(insertPos, aValue);
                } catch (NumberFormatException nfe) {
                    throw new InvalidReferenceException(toString(),
                            "subscript " + curElement.getSubscript() + " missing index for property " + curElement.getName());
                }
            } else {
                throw new InvalidReferenceException(toString(),
                        "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
            }
        } else if (isIndex(curElement.getSubscript())) {
            curProperty = curPage.getProperty(curElement.getName());
            // stringToIndex gives the 1-based position; the entry's value is overwritten in place,
            // so the list size does not change.
            elementProp = curProperty.getPropertyValue(stringToIndex(curElement.getSubscript()));
            elementProp.setValue(aValue);
        } else {
            // Values that are themselves properties are stored with page.put instead of setValue.
            // In both branches a name subscript such as G(Sub) switches curPage to G's page value
            // and uses Sub as the target name.
            if (aValue instanceof ClipboardPropertyAPI) {
                String  propName = curElement.getName();
                if (curElement.getSubscript().length() > 0) {
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) curPage.getProperty(curElement.getName());
					if (prop.checkMode() == '?') { // undetermined mode: treat as page
						prop.setMode('U');
					}
                    curPage = ((ClipboardProperty) prop).getPageValue();
                    propName = curElement.getSubscript();
                }
				curPage.put(propName, aValue);
			} else {
				String propName = curElement.getName();
				if (curElement.getSubscript().length() > 0) {
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) curPage.getProperty(curElement.getName());
					if (prop.checkMode() == '?') {
						prop.setMode('U');
					}
					curPage = ((ClipboardProperty) prop).getPageValue();
					propName = curElement.getSubscript();
				}			
				curProperty = curPage.getProperty(propName);
				curProperty.setValue(aValue);
			} 
		}
	}

    /**
     * True when the reference reaches an existing property; nothing is created along the way, and
     * aBasePage is required.
     */
    public final boolean exists(ClipboardPage aBasePage)
    {
        if (aBasePage == null) {
            throw new InvalidParameterException("aBasePage", getClass().getName(), "exists(ClipboardPage)", "cannot be null");
        }

        Object directory = aBasePage.getDirectory();
        if (directory == null) {
            directory = ThreadContainer.get();
        }

        return doExists((PageDirectory) directory, aBasePage);
    }

    /**
     * Check with no base page; doExists answers a plain page-name first element from the directory
     * alone.
     */
    public final boolean exists(PageDirectory aDirectory)
    {
        return doExists(aDirectory, null);
    }

    /**
     * Answers without creating anything: intermediate resolution runs with creation off, so a
     * missing page on the way gives false instead of an exception.
     */
    private boolean doExists(PageDirectory aDirectory, ClipboardPage aBasePage)
    {
        ClipboardPage		curPage;
        ClipboardProperty	curProperty;
        ReferenceElement	curElement;

        curElement = getElement(0);
        // Shortcut with no base page: when the first element names a page and has no subscript,
        // the result is the directory's pageExists for that name, decided before any later element
        // is examined.
        if (aBasePage == null && aDirectory != null && curElement.getName().length() > 0
            && curElement.getSubscript().length() == 0)
        {
            return aDirectory.pageExists(curElement.getName());
        }

        curPage = (ClipboardPage) resolveEmbeddedPages(aDirectory, aBasePage, false, false);
        if (curPage == null) {
            return false;
        }
        curElement = getElement(size() - 1);
        curProperty = null;
        // <append>, <prepend> and <insert> name positions that do not exist yet, so they are
        // rejected with an exception instead of answering false.
        if (isSymbolic(curElement.getSubscript())) {
            if (curElement.getSubscript().equalsIgnoreCase("<append>")
                || curElement.getSubscript().equalsIgnoreCase("<prepend>")
                || curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length())) {
                throw new InvalidReferenceException(toString(),
                    "symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName() + " not valid for equals()");
            } else if (curElement.getSubscript().equalsIgnoreCase("<last>")) {
                // containsKey is checked before getProperty, so a missing list property reports
                // false; <last> is true only for a list with at least one entry.
                if (curPage.containsKey(curElement.getName())) {
                    curProperty = (ClipboardProperty) curPage.getProperty(curElement.getName());
                }
                if (curProperty != null && curProperty.isList() && curProperty.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                throw new InvalidReferenceException(toString(),
                    "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
            }
        } else if (isIndex(curElement.getSubscript())) {
            if (curPage.containsKey(curElement.getName())) {
                curProperty = (ClipboardProperty) curPage.getProperty(curElement.getName());
            }
            if (curProperty != null && curProperty.isList()) {
				// The index must lie in 1..size: for a three-entry list (3) is true while (0) and
				// (4) are false. A non-list property with an index gives false, not an exception.
				int index = stringToIndex(curElement.getSubscript());
                if (index >= 1 && index <= curProperty.size()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // A name subscript such as G(Sub) tests whether G's page holds Sub; with no subscript
            // the last name is tested on curPage itself.
            String propName = curElement.getName();
            if (curElement.getSubscript().length() > 0) {
                curPage = curPage.getPage(curElement.getName());
                propName = curElement.getSubscript();
            }

            return curPage.containsKey(propName);
        }
    }

    /**
     * Removes the target named by this reference; unlike get, the walk to it creates no missing
     * pages.
     */
    public final Object remove(ClipboardPage aBasePage) {
        if (aBasePage == null) {
            throw new InvalidParameterException("aBasePage", getClass().getName(), "remove(ClipboardPage)", "cannot be null");
        }

        Object directory = aBasePage.getDirectory();
        if (directory == null) {
            directory = ThreadContainer.get();
        }

        return doRemove((PageDirectory) directory, aBasePage);
    }

    public final Object remove(PageDirectory aDirectory) {
        return doRemove(aDirectory, null);
    }

    /**
     * Every path that does not throw returns null, so the removed value is never handed back. A
     * missing intermediate page, or a list property absent from its page, makes the call a no-op.
     */
    private Object doRemove(PageDirectory aDirectory, ClipboardPage aBasePage) {
        ClipboardPage   curPage;
        ClipboardProperty curProperty;
        ReferenceElement   curElement;

        curPage = (ClipboardPage) resolveEmbeddedPages(aDirectory, aBasePage, false, false);
        if (curPage == null) {
            return null;
        }
        curElement = getElement(size() - 1);
        // Numeric and symbolic subscripts are accepted only on list properties; a non-list
        // property with one raises InvalidReferenceException.
        if (isIndex(curElement.getSubscript()) || isSymbolic(curElement.getSubscript())) {
            if (!curPage.containsKey(curElement.getName())) {
                return null;
            }
            curProperty = (ClipboardProperty) curPage.getProperty(curElement.getName());
            if (curProperty == null)
                return null;
            if (curProperty.isList()) {
                if (isSymbolic(curElement.getSubscript())) {
                    if (curElement.getSubscript().equalsIgnoreCase("<append>")
                        || curElement.getSubscript().equalsIgnoreCase("<prepend>")
                        || curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length())) {
                        throw new InvalidReferenceException(toString(),
                            "symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName() + " not valid for remove()");
                    } else if (curElement.getSubscript().equalsIgnoreCase("<last>")) {
                        // <last> on an empty list removes nothing; otherwise remove(size) drops
                        // the final entry.
                        if (curProperty.size() > 0)
                            curProperty.remove(curProperty.size());
                    } else {
                        throw new InvalidReferenceException(toString(),
                            "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
                    }
                } else {
                    // No range check is made here; the list's own remove deals with the position.
                    curProperty.remove(stringToIndex(curElement.getSubscript()));
                }
            } else {
                throw new InvalidReferenceException(toString(),
                    "non-list property '" + curElement.getName() + "' has a subscript");
            }
        } else {
            String    propName;

            propName = curElement.getName();
            // For G(Sub) the member Sub is removed from G's page; without a subscript the named
            // property is removed from curPage.
            if (curElement.getSubscript().length() > 0) {
                curPage = curPage.getPage(curElement.getName());
                propName = curElement.getSubscript();
            }
            curPage.remove(propName);
        }
        return null;
    }

    /**
     * Read that creates missing pages and properties. aAvoidAutoChain is fixed at true, although
     * doGet only consults it on the non-creating path.
     */
    public final ClipboardProperty get(ClipboardPage aBasePage) {
        if (aBasePage == null) {
            throw new InvalidParameterException("aBasePage", getClass().getName(), "get(ClipboardPage)", "cannot be null");
        }

        Object directory = aBasePage.getDirectory();
        if (directory == null) {
            directory = ThreadContainer.get();
        }
        return doGet((PageDirectory) directory, aBasePage, true, true);
    }

    /**
     * Returns the page a reference string starts from. When getFirstPage yields an empty name this
     * is the relative page itself; otherwise it is the parent, the top page, or a directory page
     * resolved by the static getTopPage.
     */
    public static final ClipboardPage getNamedOrSymbolicBasePage(ClipboardPage aRelativePage, String aReference) {
		String basePageName = getFirstPage(aReference);
		if (basePageName.length() == 0) {
			return aRelativePage;
		} else {
			Object directory = aRelativePage.getDirectory();
			if (directory == null) {
				directory = ThreadContainer.get();
			}
			return getTopPage(aRelativePage, (PageDirectory)directory, basePageName);
		}
	}

    /**
     * Read with no base page: relative, parent and top references resolve to no page here, so
     * doGet returns null for them.
     */
    public final ClipboardProperty get(PageDirectory aDirectory) {
        return doGet(aDirectory, null, true, true);
    }

    /**
     * Takes the base page and the directory for named top pages from the caller, instead of
     * reading the directory from the page.
     */
    public final ClipboardProperty get(ClipboardPage aBasePage, PageDirectory aDirectory) {
        return doGet(aDirectory, aBasePage, true, true);
    }

    /**
     * Returns the value as a string, creating missing pages and properties on the way; the
     * exception names get(ClipboardPage) as the method.
     */
    public final String getString(ClipboardPage aBasePage)
    {
        if (aBasePage == null) {
            throw new InvalidParameterException("aBasePage", getClass().getName(), "get(ClipboardPage)", "cannot be null");
        }
		
        Object directory = aBasePage.getDirectory();
        if (directory == null) {
            directory = ThreadContainer.get();
        }

        return doGetString((PageDirectory) directory, aBasePage, true);
    }

	/**
	 * String read that creates nothing and returns null when any part of the path is missing.
	 */
	public final String getStringIfPresent(ClipboardPage aBasePage)
	{
		if (aBasePage == null) {
			throw new InvalidParameterException("aBasePage", getClass().getName(), "get(ClipboardPage)", "cannot be null");
		}

		Object directory = aBasePage.getDirectory();
		if (directory == null) {
			directory = ThreadContainer.get();
		}

		return doGetString((PageDirectory) directory, aBasePage, false);
	}

    /**
     * Returns the page holding the last element, creating missing intermediate pages.
     * aTopLevelPage must not be null because it is dereferenced immediately.
     */
    public final ClipboardPage getParentPage(ClipboardPage aTopLevelPage) {
        Object directory = aTopLevelPage.getDirectory();
        if (directory == null) {
            directory = ThreadContainer.get();
        }

        return (ClipboardPage) resolveEmbeddedPages((PageDirectory) directory, aTopLevelPage, true, false);
    }

    /**
     * Applies a list subscript to aListProp and returns the entry. With aOnlyIfPresent set, the
     * list is never changed: an index beyond size, an empty <last>, and <append>, <prepend> or
     * <insert> all give null. aFullReference is used only in exception messages.
     */
    static ClipboardProperty getListElement(ClipboardProperty aListProp, String aSubscript,
                                            String aFullReference, boolean aOnlyIfPresent) {
        int size;
        int insertPos;
        ClipboardProperty listElement = null;

        if (isIndex(aSubscript)) {
            // Only the upper bound is tested: for a list of size 2, (3) gives null while (2)
            // reaches getPropertyValue.
            if (aOnlyIfPresent && aListProp.size() < stringToIndex(aSubscript)) {
                return null;
            }
            listElement = aListProp.getPropertyValue(stringToIndex(aSubscript));
        } else if (aSubscript.equalsIgnoreCase("<last>")) {
            size = aListProp.size();
            if (size > 0) {
                listElement = aListProp.getPropertyValue(size);
            } else if (!aOnlyIfPresent) {
                // list is empty: create the element at index 1
                listElement = aListProp.getPropertyValue(1);
            }
        } else if (aSubscript.equalsIgnoreCase("<append>")) {
            if (!aOnlyIfPresent) {
                // -1 is the argument every <append> branch in this class passes to
                // getPropertyValue or getStringValue.
                listElement = aListProp.getPropertyValue(-1);
            }
        } else if (aSubscript.equalsIgnoreCase("<prepend>")) {
            if (!aOnlyIfPresent) {
                // A fresh property from ClipboardPropertyFactory, created with the list as its
                // owner, is added at position 1 and read back, so the result is the new first
                // entry.
                aListProp.add(1, ClipboardPropertyFactory.acquire((ClipboardObject) aListProp));
                listElement = aListProp.getPropertyValue(1);
            }
        } else if (aSubscript.regionMatches(true, 0, "<insert>", 0, "<insert>".length())) {
            try {
                if (!aOnlyIfPresent) {
                    insertPos = getSymbolicIndex(aSubscript);
                    // Same add-then-read pattern at the parsed position: for <insert>3 the new
                    // entry is added and returned from position 3.
                    aListProp.add(insertPos, ClipboardPropertyFactory.acquire((ClipboardObject) aListProp));
                    listElement = aListProp.getPropertyValue(insertPos);
                }
            } catch (NumberFormatException nfe) {
                throw new InvalidReferenceException(aFullReference,
                        "subscript " + aSubscript + " missing index for property " + aListProp.getName());
            }
        } else {
            throw new InvalidReferenceException(aFullReference,
                    "unrecognized symbolic " + aSubscript + " subscript");
        }
        return listElement;
    }

    /**
     * Works in two modes. With createMissingProps, missing pages, properties and list entries are
     * built, and a page that still yields no property raises NoSuchReferenceException. Without it,
     * nothing is created and null is returned for anything absent. aAvoidAutoChain reaches only
     * getIfPresent on the second path.
     */
    private ClipboardProperty doGet(PageDirectory aDirectory, ClipboardPage aBasePage,
                                    boolean createMissingProps, boolean aAvoidAutoChain)
    {
        ClipboardPage       curPage;
        ClipboardProperty   curProperty;
        ReferenceElement    curElement;

        curPage = (ClipboardPage) resolveEmbeddedPages(aDirectory, aBasePage, createMissingProps, false);
        if (curPage == null) {
            return null;
        }

        curElement = getElement(size() - 1);

        if (createMissingProps) {
            curProperty = curPage.getProperty(curElement.getName());
            if (curProperty == null) {
                throw new NoSuchReferenceException(toString() +
                    "\tProblem detected during retrieval of " + curElement.getName());
            }
            // With no subscript the property itself is returned, whatever its type.
            if (curElement.getSubscript().length() == 0) {
                return curProperty;
            }
            if (isSymbolic(curElement.getSubscript())) {
                // A property in mode '?' is accepted like a list, so a subscript can be applied
                // before its type is settled.
                if (curProperty.isList() || ((ClipboardPropertyAPI)curProperty).checkMode() == '?'){
                    // apply symbolic subscript
                    return getListElement(curProperty, curElement.getSubscript(), toString(), false);
                } else {
                    // symbolic subscript on non-list property (invalid)
                    throw new InvalidReferenceException(toString(),
                        "non-list property '" + curElement.getName() + "' has a subscript");
                }
            } else if (isIndex(curElement.getSubscript())) {
                if (curProperty.isList() || ((ClipboardPropertyAPI)curProperty).checkMode() == '?') {
                    // apply index to list property
                    return curProperty.getPropertyValue(stringToIndex(curElement.getSubscript()));
                } else {
                    // apply index to non-list property (invalid)
                    throw new InvalidReferenceException(toString(),
                        "non-list property '" + curElement.getName() + "' has a subscript");
                }
			} else {
				// A name subscript applies the same mode change as doPut, then fetches the member
				// by name through getPropertyValue(String).
				if (((ClipboardPropertyAPI)curProperty).checkMode() == '?' ) {
					((ClipboardPropertyAPI)curProperty).setMode('U');
				}
				return curProperty.getPropertyValue(curElement.getSubscript());
			}
        } else {
            // Lookup that creates nothing; aAvoidAutoChain is forwarded to
            // ClipboardPageAPI.getIfPresent.
            curProperty = ((ClipboardPageAPI) curPage).getIfPresent(curElement.getName(), aAvoidAutoChain);
            if (curProperty == null) {
                return null;
            }
            if (isSymbolic(curElement.getSubscript())) {
                if (curElement.getSubscript().equalsIgnoreCase("<append>")
                    || curElement.getSubscript().equalsIgnoreCase("<prepend>")
                    || curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length())) {
                    // for append and insert, return null (if autoviv false)
                    return null;
                } else if (curElement.getSubscript().equalsIgnoreCase("<last>")) {
                    // An empty list under <last> gives null here, whereas the creating branch
                    // above builds entry 1 through getListElement.
                    if (curProperty.size() > 0) {
                        return curProperty.getPropertyValue(curProperty.size());
                    } else {
                        return null;
                    }
                } else {
                    throw new InvalidReferenceException(toString(),
                        "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
                }
            } else if (isIndex(curElement.getSubscript())) {
                // an index on a non-list property is invalid
                if (curProperty.isList() || ((ClipboardPropertyAPI)curProperty).checkMode() == '?') {
                    // Only the upper bound is compared: for size 3, (4) gives null.
                    int desiredIndex = stringToIndex(curElement.getSubscript());
                    if (curProperty.size() >= desiredIndex) {
                        return curProperty.getPropertyValue(desiredIndex);
                    } else {
                        return null;
                    }
                } else {
                    throw new InvalidReferenceException(toString(),
                        "non-list property '" + curElement.getName() + "' has a subscript");
                }
            } else {
                // For G(Sub), member Sub is read from G's page, again without creating it.
                if (curElement.getSubscript().length() > 0) {
                    curPage = (ClipboardPage) curProperty.getPageValue();
                    curProperty = ((ClipboardPageAPI) curPage).getIfPresent(curElement.getSubscript(), aAvoidAutoChain);
                }
                return curProperty;
            }
        }
    }  // doGet()

	/**
	 * Mirrors doGet but returns strings. Resolution may stop at a lightweight list, in which case
	 * the value is read with getStringValue(row, name) on that list property.
	 */
	private String doGetString(PageDirectory aDirectory, ClipboardPage aBasePage, boolean createMissingProps)
	{
		ClipboardPage 			curPage;
		ClipboardProperty 		curProperty;
		ReferenceElement 		curElement;
		Object                  curObject;

        // resolution may stop at a lightweight list property just before the last element
        curObject = resolveEmbeddedPages(aDirectory, aBasePage, createMissingProps, true);
        if (curObject == null) {
            return null;
        }
        if (curObject instanceof ClipboardProperty) {
            String           stringRow;
            int              row;

            // The returned list is the second-to-last element, so its subscript gives the row and
            // the last element's name gives the column: for P.L(2).X the call is getStringValue(2,
            // "X"). <last> maps to the current size, and any other symbolic subscript leaves the
            // row at 0.
            curElement = getElement(size() - 2);
            curProperty = (ClipboardProperty) curObject;
            stringRow = curElement.getSubscript();
            row = 0;
            if (isSymbolic(stringRow)) {
                if (stringRow.equalsIgnoreCase("<last>")) {
                    row = curProperty.size();
                }
            } else {
                row = stringToIndex(stringRow);
            }
            return curProperty.getStringValue(row, getNodeName(size() - 1));
        } else {
            curPage = (ClipboardPage) curObject;
            curElement = getElement(size() - 1);
            if (createMissingProps) {
                // With no subscript the page's own string accessor reads the property.
                if (curElement.getSubscript().length() == 0)
                    return curPage.getString(curElement.getName());
                curProperty = curPage.getProperty(curElement.getName());
                if (curProperty == null) {
                    throw new NoSuchReferenceException(toString() +
                        "\tProblem detected during retrieval of " + curElement.getName());
                }
                if (isSymbolic(curElement.getSubscript())) {
                    if (curProperty.isList()|| ((ClipboardPropertyAPI)curProperty).checkMode() == '?') {
                        if (curElement.getSubscript().equalsIgnoreCase("<last>")) {
                            if (curProperty.size() > 0) {
                                return curProperty.getStringValue(curProperty.size());
                            } else {
                                // For an empty list under <last>, a new entry is added and its
                                // string is read as entry 1, so this read adds data.
                                curProperty.add(ClipboardPropertyFactory.acquire((ClipboardObject) curProperty));
                                return curProperty.getStringValue(1);
                            }
                        } else if (curElement.getSubscript().equalsIgnoreCase("<append>")) {
                            // Uses the same -1 append argument as getListElement.
                            return curProperty.getStringValue(-1);
                        } else if (curElement.getSubscript().equalsIgnoreCase("<prepend>")) {
                            curProperty.add(1, ClipboardPropertyFactory.acquire((ClipboardObject) curProperty));
                            return curProperty.getStringValue(1);
                        } else if (StringUtils.toLowerCase(null, curElement.getSubscript()).startsWith(StringUtils.toLowerCase(null, "<insert>"))) {
                            try {
                                int insertPos = getSymbolicIndex(curElement.getSubscript());
                                curProperty.add(insertPos, ClipboardPropertyFactory.acquire((ClipboardObject) curProperty));
                                return curProperty.getStringValue(insertPos);
                            } catch (NumberFormatException nfe) {
                                throw new InvalidReferenceException(toString(),
                                        "subscript " + curElement.getSubscript() + " missing index for property " + curElement.getName());
                            }
                        }
                        // Reached when a symbolic subscript matched none of the four forms above.
                        throw new InvalidReferenceException(toString(),
                            "unrecognized symbolic " + curElement.getSubscript() + " subscript");
                    }
                    throw new InvalidReferenceException(toString(),
                        "non-list property '" + curElement.getName() + "' has a subscript");
                } else if (isIndex(curElement.getSubscript())) {
                    // An index on a list or '?' property reads that entry's string; bounds are
                    // left to getStringValue.
                    if (curProperty.isList() || ((ClipboardPropertyAPI)curProperty).checkMode() == '?') {
                        return curProperty.getStringValue(stringToIndex(curElement.getSubscript()));
                    }
                    throw new InvalidReferenceException(toString(),
                        "non-list property '" + curElement.getName() + "' has a subscript");
                } else {
					// A name subscript applies the same '?' to 'U' change as doGet, then member
					// Sub of G's page is read with getString.
					if (((ClipboardPropertyAPI)curProperty).checkMode() == '?' ) {
						((ClipboardPropertyAPI)curProperty).setMode('U');
					}
                    curPage = (ClipboardPage) curProperty.getPageValue();
                    return curPage.getString(curElement.getSubscript());
                }
            } else {
                // Non-creating branch: null for a missing property, an empty <last>, any <append>,
                // <prepend> or <insert>, or an index above size.
                if (curElement.getSubscript().length() == 0)
                    return curPage.getStringIfPresent(curElement.getName());
                curProperty = curPage.getIfPresent(curElement.getName());
                if (curProperty == null)
                    return null;
                if (isSymbolic(curElement.getSubscript())) {
                    if (curElement.getSubscript().equalsIgnoreCase("<append>")
                        || curElement.getSubscript().equalsIgnoreCase("<prepend>")
                        || curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length())) {
                        return null;
                    } else if (curElement.getSubscript().equalsIgnoreCase("<last>")) {
                        if (curProperty.size() > 0) {
                            return curProperty.getStringValue(curProperty.size());
                        } else {
                            return null;
                        }
                    } else {
                        throw new InvalidReferenceException(toString(),
                            "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
                    }
                } else if (isIndex(curElement.getSubscript())) {
                    if (curProperty.isList() || ((ClipboardPropertyAPI)curProperty).checkMode() == '?') {
                        int desiredIndex = stringToIndex(curElement.getSubscript());
                        if (curProperty.size() >= desiredIndex) {
                            return curProperty.getStringValue(desiredIndex);
                        } else {
                            return null;
                        }
                    } else {
                        throw new InvalidReferenceException(toString(),
                            "non-list property '" + curElement.getName() + "' has a subscript");
                    }
                } else {
                    // For G(Sub), member Sub of G's page is read without creating it.
                    curPage = (ClipboardPage) curProperty.getPageValue();
                    return curPage.getStringIfPresent(curElement.getSubscript());
                }
            }
        }
    }  // doGetString()

	/**
	 * The getIfPresent overloads without a flag default aAvoidAutoChain to false, whereas get
	 * passes true.
	 */
	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage) {
		return getIfPresent(aBasePage, false);
	}

	public final ClipboardProperty getIfPresent(PageDirectory aDirectory) {
		return getIfPresent(aDirectory, false);
	}

	public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, PageDirectory aDirectory)
    {
		return getIfPresent(aBasePage, aDirectory, false);
	}

    /**
     * Non-creating lookup relative to aBasePage that returns null instead of building anything
     * missing.
     */
    public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, boolean aAvoidAutoChain)
    {
		if (aBasePage == null) {
			throw new InvalidParameterException("aBasePage", getClass().getName(), "getIfPresent(ClipboardPage)", "cannot be null");
		}

		Object directory = aBasePage.getDirectory();
		if (directory == null) {
			directory = ThreadContainer.get();
		}

		return doGet((PageDirectory) directory, aBasePage, false, aAvoidAutoChain);
	}
												 
    public final ClipboardProperty getIfPresent(PageDirectory aDirectory, boolean aAvoidAutoChain)
	{
		return doGet(aDirectory, null, false, aAvoidAutoChain);
	}

    public final ClipboardProperty getIfPresent(ClipboardPage aBasePage, PageDirectory aDirectory,
                                                boolean aAvoidAutoChain) {
        return doGet(aDirectory, aBasePage, false, aAvoidAutoChain);
    }

    // Walks the intermediate elements of the reference and returns the page that holds the
    // last element (or a lightweight list property, if allowed).
    private ClipboardObject resolveEmbeddedPages(PageDirectory aDirectory, ClipboardPage aBasePage, boolean aCreateMissingProps,
                                         boolean aAllowLightweightListAtEnd) {
       ClipboardPage          curPage;
       ClipboardProperty      curProperty;
       ReferenceElement       curElement = null;
       int                    elementIndex;
       int    insertPos, index;

       // Element 0 goes to getTopPage, the loop visits elements 1 through size-2, and the last
       // element is always left to the caller. For P.A.B.C the loop visits A and B; for P.A, or
       // for a one-element reference, it does not run and the top page itself is returned.
       curPage = getTopPage(aBasePage, aDirectory);
       // A null top page ends resolution with null; this happens when a relative, parent or top
       // reference has no base page.
       if (curPage == null) {
           return null;
       }

       elementIndex = 1;                     // Start with the ref[1] element - elements 0 is the page name
       curProperty = null;

       while (!isLastElement(elementIndex)) {
           curElement = getElement(elementIndex);
           // getProperty is used at every step regardless of aCreateMissingProps, and
           // lookupDictionaryDefinition runs on each intermediate property before the type tests
           // below.
           curProperty = (ClipboardProperty) curPage.getProperty(curElement.getName());
           ((ClipboardPropertyBase)curProperty).lookupDictionaryDefinition();

           if (curElement.getSubscript().length() == 0) {
               // A list reached with no subscript is refused, since there is no single page to
               // continue from.
               if (curProperty.isList()) {
                   throw new InvalidReferenceException(toString(),
                           "list property '" + curElement.getName() + "' must have an index");
               }
               curPage = (ClipboardPage) curProperty.getPageValue();
           }
           else
           {
               // First gate: any subscript requires a list, a group, or mode 'S' or '?'. The
               // checks below narrow this by the kind of subscript.
               if (! (curProperty.isList() || curProperty.isGroup() || ((ClipboardPropertyAPI)curProperty).checkMode() == 'S' || ((ClipboardPropertyAPI)curProperty).checkMode() == '?')) {
                   throw new InvalidReferenceException(toString(),
                       "non-list property '" + curElement.getName() + "' has a subscript");
               }
               if (isIndex(curElement.getSubscript()) || isSymbolic(curElement.getSubscript())) {
                   // Index and symbolic subscripts need a list or mode '?'; a group written G(2)
                   // fails here with "invalid subscript for non-list property".
                   if (!(curProperty.isList() || ((ClipboardPropertyAPI)curProperty).checkMode() == '?'))  {
                       throw new InvalidReferenceException(toString(),
                               "invalid subscript for non-list property " + curElement.getName());
                   }
                   // Lists in mode 'l', 'o' or 'y' are refused with the message that a non-page
                   // list cannot be dereferenced further.
                   if (((ClipboardPropertyAPI)curProperty).checkMode() == 'l'
					   || ((ClipboardPropertyAPI)curProperty).checkMode() == 'o'
					   || ((ClipboardPropertyAPI)curProperty).checkMode() == 'y') {
                       throw new InvalidReferenceException(toString(),
                           "Non-Page List property '" + curElement.getName() + "'cannot be further dereferenced");
                   }
                   if (isSymbolic(curElement.getSubscript())) {
                       if (curElement.getSubscript().equalsIgnoreCase("<last>")) {
                           // When the caller allows it and the next element is the last, a
                           // lightweight list is returned as is for doGetString. This test comes
                           // before the size test, so an empty lightweight list is returned too.
                           if (aAllowLightweightListAtEnd && isLastElement(elementIndex + 1) &&
                               curProperty.isLightweight()) {
                               return (ClipboardObject)curProperty;
                           } else if (curProperty.size() > 0) {
                               curPage = (ClipboardPage) curProperty.getPageValue(curProperty.size());
                           } else {
                               // Without creation, an empty list ends the walk with null; with
                               // creation, a new entry acquired in mode 'S' is added and its page
                               // is used.
                               if (!aCreateMissingProps) {
                                   return null;
                               }
                               curProperty.add((ClipboardPropertyImpl) ClipboardPropertyFactory.acquire((ClipboardObject) curProperty, 'S'));
                               curPage = (ClipboardPage) curProperty.getPageValue(1);
                           }
                       } else if (curElement.getSubscript().equalsIgnoreCase("<append>")) {
                           // <append>, <prepend> and <insert> always add an entry, so without
                           // aCreateMissingProps they end resolution with null.
                           if (!aCreateMissingProps) {
                               return null;
                           }
                           curPage = (ClipboardPage) curProperty.getPageValue(-1);
                       } else if (curElement.getSubscript().equalsIgnoreCase("<prepend>")) {
                           if (!aCreateMissingProps) {
                               return null;
                           }
                           curProperty.add(1, ClipboardPropertyFactory.acquire((ClipboardObject) curProperty, 'S'));
                           curPage = (ClipboardPage) curProperty.getPageValue(1);
                       } else if (curElement.getSubscript().regionMatches(true, 0, "<insert>", 0, "<insert>".length())) {
                           if (!aCreateMissingProps) {
                               return null;
                           }
                           try {
                               insertPos = getSymbolicIndex(curElement.getSubscript());
                               curProperty.add(insertPos, ClipboardPropertyFactory.acquire((ClipboardObject) curProperty, 'S'));
                               curPage = (ClipboardPage) curProperty.getPageValue(insertPos);
                           } catch (NumberFormatException nfe) {
                               throw new InvalidReferenceException(toString(),
                                   "subscript " + curElement.getSubscript() + " missing index for property " + curElement.getName());
                           }
                       } else {
                           throw new InvalidReferenceException(toString(),
                               "unrecognized symbolic " + curElement.getSubscript() + " subscript for property " + curElement.getName());
                       }
                   } else { // index != <last>, <append>, <prepend>, <insert>
                       if (aAllowLightweightListAtEnd && isLastElement(elementIndex + 1) &&
                           curProperty.isLightweight())
                       {
                           return (ClipboardObject)curProperty;
                       }
                       index = stringToIndex(curElement.getSubscript());
                       // Past the end, for example size 2 with (5), the result is null when not
                       // creating; when creating, getPageValue(5) is asked for the page.
                       if (curProperty.size() < index && !aCreateMissingProps) {
                           return null;
                       } else {
                           curPage = (ClipboardPage) curProperty.getPageValue(index);
                       }
                   }
               } else {
					// A name subscript such as G(Sub) reaches this point only for a list, a group,
					// or mode 'S' or '?', and lists are turned away here with "invalid index for
					// list property".
					if (!curProperty.isGroup() && ((ClipboardPropertyAPI)curProperty).checkMode() != 'S'
							&& ((ClipboardPropertyAPI)curProperty).checkMode() != '?') {
						throw new InvalidReferenceException(toString(),
							"invalid index for list property " + curElement.getName());
					}
					// An undetermined property used with a name subscript is fixed to mode 'G'
					// before its page value is read; the subscript then names a page inside that
					// page.
					if (((ClipboardPropertyAPI)curProperty).checkMode() == '?' ) {
						((ClipboardPropertyAPI)curProperty).setMode('G');
					}
					curPage = (ClipboardPage) curProperty.getPageValue();                    
					curPage = curPage.getPage(curElement.getSubscript());
               }      // group subscript
            }
            elementIndex++;
        }             // end loop over non-last elements
		return (ClipboardObject)curPage;
	}

    // get the top level ClipboardPage object corresponding to this property reference's first (page) element
    // this method needs to work for property references that don't start with an actual page name
    private ClipboardPage getTopPage(ClipboardPage aBasePage, PageDirectory aDirectory) {
        String topPageName = ""; // default: top level is relative
        // Only references with two or more elements have a page element. "P.X" gives "P" and ".X"
        // gives "" (relative); the one-element "X" also gives "", so X is looked up on the base
        // page.
        if (size() > 1) {
            topPageName = getNodeName(0);
        }
        return getTopPage(aBasePage, aDirectory, topPageName);
    }

    // get top level page that the aPageName reference shorthand represents
    private static ClipboardPage getTopPage(ClipboardPage aBasePage, PageDirectory aDirectory, String aPageName) {
        ClipboardPage topPage = aBasePage; // default: .property is relative to base page
        if (aPageName.length() > 0) { // not a relative reference (.property)
            // The reserved names parent and top are matched case-insensitively. parent requires
            // the base page to have a parent page; otherwise NoSuchParentForReferenceException is
            // thrown.
            if (aPageName.equalsIgnoreCase("parent")) {
                if (aBasePage == null) {
                    topPage = null; // can't have a .parent reference from a null base page
                } else {
                    topPage = aBasePage.getParentPage();
                    if (topPage == null) {
                        throw new NoSuchParentForReferenceException("Top level page 'parent' cannot be resolved.");
                    }
                }
            } else if (aPageName.equalsIgnoreCase("top")) {
                if (aBasePage == null) {
                    topPage = null; // null base page produces null .top reference value
                } else {
                    // top is resolved from the base page through ClipboardObject.getTopLevelPage;
                    // a null result makes callers treat the reference as unresolved.
                    topPage = ((ClipboardObject) aBasePage).getTopLevelPage("Code-");
                }
            } else {
                // Any other name is an ordinary page and must come from the directory; a null
                // directory raises InvalidParameterException here.
                if (aDirectory == null) {
                    throw new InvalidParameterException("aDirectory", "PropertyReference", "getTopPage(ClipboardPage, PageDirectory, ClipboardPage)",
                                                        "cannot be null");
                }
                topPage = aDirectory.getPage(aPageName);
            }
        }
        return topPage;
    }

    /**
     * Collects every property the reference can denote under aSourcePage, treating () as a
     * wildcard. Candidates are narrowed element by element: each step maps the previous matches to
     * their same-named members and then applies the subscript. Returns null when nothing matches
     * or the reference is empty.
     */
    public final ClipboardPropertyCollection filter(ClipboardPage aSourcePage) {
        ClipboardProperty prop;
        ClipboardPage page;
        ClipboardPropertyCollection currentMatches = null;
        // No directory is passed, so a first element naming an ordinary page raises
        // InvalidParameterException; only relative, parent and top references can be filtered.
        ClipboardPage sourcePage = getTopPage((ClipboardPage)aSourcePage, null);
        Collection potentialMatches = (Collection)sourcePage.values(); // the set of properties that may be ref. by the 1st elem
        String elementName, subscriptName;
        ReferenceElement element;
        Iterator i;

        // Starts after the page element when there is one, so a one-element reference is filtered
        // from element 0.
        for (int refElem = size() > 1 ? 1 : 0; refElem < size(); refElem++) {
            currentMatches = new ClipboardPropertyCollectionImpl();
            element = getElement(refElem);
            elementName = element.getName();
            // The first property element is looked up directly on the source page. Later elements
            // are looked up in the page value of each page-typed candidate, and non-page
            // candidates drop out.
            if (refElem <= 1) { // 1st prop beyond "page" name, or 1st prop of relative ref
                prop = sourcePage.getIfPresent(elementName);
                if (prop != null) {
                   currentMatches.add(prop);
                }
            } else {
                for (i = potentialMatches.iterator(); i.hasNext(); ) {
                    prop = (ClipboardProperty) i.next();
                    if (prop.isPage()) {
                        page = (ClipboardPage)prop.getPageValue();
                        prop = page.getIfPresent(elementName);
                        if (prop != null) {
                            currentMatches.add(prop);
                        }
                    }
                }
            }
            // now apply any subscript
            subscriptName = element.getSubscript();
            if (subscriptName.length() > 0) {
                // loop over currentMatches and extract subscripted elements
                potentialMatches = (Collection) currentMatches;
                currentMatches = new ClipboardPropertyCollectionImpl();
                for (i = potentialMatches.iterator(); i.hasNext(); ) {
                    prop = (ClipboardProperty) i.next();
                    // The wildcard "*" (parsed from an empty ()) replaces each page or list
                    // candidate with everything its iterator yields; other candidates are dropped.
                    if (subscriptName.equals("*")) {
                        if (prop.isPage() || prop.isList()) {
                            for (Iterator po = prop.iterator(); po.hasNext(); ) {
                                currentMatches.add(po.next());
                            }
                        }
                        continue;
                    }
                    ClipboardProperty elementProp = null;
                    // A numeric subscript keeps only list candidates that have that entry: with
                    // lists of sizes 1 and 3 and subscript (2), only the second list contributes.
                    if (isIndex(subscriptName)) {
                        if (prop.isList()) {
							int index = stringToIndex(subscriptName);
                            if (prop.size() >= index) {
							    elementProp = prop.getPropertyValue(index);
                            }
                        }
                    } else { // not list or numeric subscript
                        // qualifying a page property with subscript
                        if (prop.isPage()) {
                            page = (ClipboardPage)prop.getPageValue();
                            elementProp = page.getIfPresent(subscriptName);
                        }
                    }
                    if (elementProp != null) {
                        currentMatches.add(elementProp);
                    }
                }
            }
            // The survivors of this element become the candidates for the next one.
            potentialMatches = (Collection) currentMatches;
        }
        if (currentMatches != null && currentMatches.size() == 0) {
            return null;
        } else {
            return currentMatches;
        }
    }

    /**
     * Keeps matches whose mode equals aMode or is '?', and turns an empty outcome into null.
     */
    public final ClipboardPropertyCollection filter(ClipboardPage aSourcePage, char aMode) {
        ClipboardPropertyCollection matches = filter(aSourcePage);
        if (matches != null && matches.size() > 0) { // subtract any elements that don't meet mode requirement
            for (Iterator i = matches.iterator(); i.hasNext(); ) {
                ClipboardProperty prop = (ClipboardProperty) i.next();
                char propMode = prop.getMode();
                if (propMode != aMode && propMode != '?') {
                    i.remove();
                }
            }
        }
        if (matches != null && matches.size() > 0) {
            return matches;
        } else {
            return null;
        }
    }

    /**
     * Reports the () wildcard flag set during parsing.
     */
    public final boolean containsWildcards() {
        return mContainsEmptySubscript;
    }

    public final boolean containsSymbolicSubscripts() {
        return mContainsSymbolicSubscript;
    }

    // see if aProperty matches this property reference, either absolute or
    // relative to another top-level page
    public final boolean matches(ClipboardProperty aLastProperty) {
        return matches(aLastProperty, null);
    }

    // returns true if aLastProperty matches this reference, and if aRelativeTo not
    //  null, requires any relative reference elements to consume exactly to
    //  aRelativeTo
    final boolean matches(ClipboardProperty aLastProperty, ClipboardPage aRelativeTo) {
        // An empty reference matches any property.
        if (size() == 0) {
            return true; // if ref has no elements, considered to match any property
        }
        String firstPage = getNodeName(0);
        // A reference beginning with parent is refused with InvalidReferenceException rather than
        // answered false.
        if (firstPage.equalsIgnoreCase("parent")) {
            throw new InvalidReferenceException(toString(), "reserved page name '" + firstPage +
                "' cannot be used with PropertyReference.match() against property '" + aLastProperty.getReference() + "'");
        }
        ClipboardPropertyAPI curProperty = (ClipboardPropertyAPI) aLastProperty; // cast for calls to protected methods
        // loop over property ref elements, right to left, comparing names/subscripts against
        //   current property in property chain
        boolean advanceToParent = true; // hack in case name-qualified property repeats for * qualifier
        int refIndex;
        // Walks from the last element to the first while curProperty climbs the property's
        // ancestry, each element consuming one level. For a list element L(2), the index is
        // compared with the element's position and then the name L with its parent.
        for (refIndex = size() - 1; refIndex >= 0; refIndex--) {
            // if reference refIndex is .top and there is an enclosing page, it doesn't match
            if (refIndex == 0 && firstPage.equalsIgnoreCase("top")) {
                // For a leading top element, the match succeeds only when getTopLevelPage finds no
                // page above the remaining property.
                if (curProperty == null || curProperty.getTopLevelPage("Code-") == null) {
                    return true; // no enclosing page above
                } else {
                    return false;
                }
            }
            // The ancestry has run out while elements remain; only the empty page element of a
            // relative reference may be left over.
            if (curProperty == null) { // ref elements but no more props (except metadata, maybe)
                if (refIndex == 0 && firstPage.length() == 0) {
                    return true; // root relative ref, leading elem is missing
                } else {
                    return false;
                }
            }
            ReferenceElement curElement = getElement(refIndex);
            String curSubscript = curElement.getSubscript();
            if (curSubscript.length() > 0) { // subscript to match
                if (!curSubscript.equals("*")) {
                    // subscript is not a wildcard
                    if (isIndex(curSubscript)) {
                        // prop must be list element and subscript must match property index
                        if (!((ClipboardPropertyImpl) curProperty).mIsListElement) {
                            return false;
                        }
                        // Numeric subscripts are compared as integers with indexOf, so (02) and
                        // (2) match the same entry.
                        if (curProperty.indexOf() != Integer.parseInt(curSubscript)) {
                            return false;
                        }
                    } else { // page or group
                        // prop must not be a list element *and* subscript must match prop name
                        if (((ClipboardPropertyImpl) curProperty).mIsListElement) {
                            return false;
                        }
                        if (!curProperty.getName().equals(curSubscript)) {
                            return false;
                        }
                    }
                } else { // *
                    // wildcard must correspond to final ref element, and curProperty must match prop name
                    // and must be of unknown, group or list type
                    if (refIndex == size() - 1 && curProperty.getName().equals(curElement.getName()) &&
                        (curProperty.isUnknown() || curProperty.isList() || curProperty.isGroup())) {
                        // OK - wildcard consumes entire property, but need to match to parent
                        //      this flag used to un-do advanceToParent call in next section
                        advanceToParent = false;
                    }
                }
                // now advance property pointer up to containing property if consuming this element is correct
                if (advanceToParent) { // i.e., always true except wildcard case
                    // With aRelativeTo, reaching a property whose parent is aRelativeTo clears
                    // curProperty and the match fails, because this element's name part is still
                    // unconsumed.
                    if (aRelativeTo != null && curProperty.getParent() == aRelativeTo) {
                        curProperty = null; // matched reference required to consume up to parent page of rel
                    } else {
                        // otherwise we can advance to get parent page of containing page or list page
                        curProperty = (ClipboardPropertyAPI) curProperty.getParentProperty();
                    }
                    if (curProperty == null) {
                        return false;
                    }
                }
                // The wildcard suppresses only one climb; the flag is restored for the next
                // element.
                advanceToParent = true; // reset
            }
            // compare point in reference to point in chain of enclosing properties
            String curName = curElement.getName();
            if (curName.length() > 0) {
                // check for match and return if no match
                // (even if we don't require relative refs to specifically consume to aRelativeTo, no point
                //  continuing since curProperty is at relative level)
                if (!curName.equals(curProperty.getName())) {
                    return false;
                }
            } else { // ref name empty
                // An empty-named element reached while a property remains fails the match.
                if (curProperty != null) {
                    return false;
                }
            }
            if (refIndex == 1 && aRelativeTo != null && aRelativeTo != curProperty.getParentPage()) {
                // if relative reference ending in some elements terminates at an intervening page, it doesn't match
                return false;
            }
            // at this point (assuming reference still matching chain), if at least to level of relative
            //  base, get parent property of relative base
            if (aRelativeTo != null && curProperty.getParentPage() == aRelativeTo) {
                curProperty = null;
            } else {
                curProperty = (ClipboardPropertyAPI) curProperty.getParentProperty();
            }
        }
        // if refIndex < 0 or all ref elements consumed, matched if currentProperty null and required to
        //   consume up to relative base, non-null if not required to consume
        if (refIndex < 0 && curProperty != null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the cached parent reference, computing it on first use. An empty reference maps to
     * itself, a page plus one property maps to the empty reference, and P.A.B maps to P.A. A
     * one-element reference also yields the empty reference through subReference(0, 0).
     */
    public final PropertyReference removeLastProperty() {
        if (mRefWithLastPropertyRemoved == null) {
            if (size() == 0) {
                mRefWithLastPropertyRemoved = this;
            } else if (size() == 2) { // if have page and one prop, remove to page with null/empty prop name
                mRefWithLastPropertyRemoved = PropertyReferencePool.get("");
            } else {
                mRefWithLastPropertyRemoved = subReference(0, size() - 1);
            }
        }
        return mRefWithLastPropertyRemoved;
    }

    /**
     * Drops the last element's subscript by cutting the text at its last '(', so P.L(3) becomes
     * P.L. A reference whose last element has no subscript is returned unchanged.
     */
    public final PropertyReference removeSubscript() {
        if (size() == 0) {
            return this;
        }
        if (getElement(size() - 1).getSubscript().length() == 0) {
            return this;
        } else {
            return PropertyReferencePool.get(toString().substring(0, toString().lastIndexOf('(')),
                containsWildcards());
        }
    }

    public final boolean hasSymbolicSubscript() {
        return hasSymbolicSubscript(toString());
    }

    /**
     * Handles grunt work associated with constructors
     */
    void initialize(String aReference, boolean aAllowEmptySubscripts) {
		if (mReadOnly) {
			throw new ReadOnlyException("tried to initialize read-only PropertyReference");
		}
		
		if (aReference == null) {
            throw new InvalidReferenceException(aReference, "null reference");
		}
		boolean done = false;
		
		// Only trailing spaces are trimmed here; embedded spaces are removed later on the
		// full-syntax path. An empty string gives a reference with no elements.
		mString = trimTrailingSpaces(aReference);

        if (mString.length() == 0) {
			// empty reference, nothing to parse
			done = true;
		} 
		String propName = mString;
		boolean leadingPeriod = false;

		// A leading dot marks a relative reference. "." alone is rejected, and the name after the
		// dot is what the fast-path test examines.
		if (!done && aReference.charAt(0) == '.') { // skip leading period, if present
			if (aReference.length() == 1) {
				throw new InvalidReferenceException(aReference, "reference must contain property name");
			}
			propName = StringPool.get(mString, 1);
			leadingPeriod = true;
		}
		// fast path for a plain property name, skipping the state machine below
		if (!done && isAtomicName(propName)) {
			// Fast-path result: ".X" becomes an empty page element plus X, while "X" becomes a
			// single element. Each character is checked with the same Unicode identifier rules the
			// state machine uses.
			if (leadingPeriod) {
				mElementList.add(ReferenceElementFactory.acquire(null, null)); // add empty page element first
			}
			if (!Character.isUnicodeIdentifierStart(propName.charAt(0))) {
				throw new InvalidReferenceException(toString(), "property name starts with invalid character");
			}
			final int nameLength = propName.length(); // verify the rest of the name
			for (int i = 1; i < nameLength; i++) {
				if (!Character.isUnicodeIdentifierPart(propName.charAt(i))) {
					throw new InvalidReferenceException(toString(), "property name contains invalid character at position " + i);
				}
			}
			mElementList.add(ReferenceElementFactory.acquire(propName, null));
			done = true;
		}
		if (!done) { // full reference syntax
            // The full parser works on the text returned by entryHandle2Reference and on a pooled
            // char array, which the finally block returns to CharArrayFactory even when parsing
            // throws.
            mString = entryHandle2Reference(mString);
            char[] charArray = null;
            int charArrayLen = 0;
            int nameStart = -1;
            int nameEnd = -1;
            int subscriptStart = -1;
            int subscriptEnd = -1;
            int state = PS_REFBEGIN;
            int start = 0;
            try {
				charArrayLen = mString.length();
                charArray = CharArrayFactory.acquire(charArrayLen);
                mString.getChars(0, charArrayLen, charArray, 0);  // avoid another string copy
                // Spaces are removed before the loop and mString is replaced with the compacted
                // text, so positions in parse errors refer to the text without spaces.
                if (mString.indexOf(' ') >= 0) {  // only need to remove spaces if they exist in the reference
				    charArrayLen = removeEmbeddedSpaces(charArray, charArrayLen);
				    mString = StringPool.get(charArray, 0, charArrayLen);
                }
                // Trace for P.L(2).X: P enters PS_INNAME, and '.' emits element P and moves to
                // PS_BEGINNAME. After L, '(' records the name end, '2' selects PS_INLISTSUBSCRIPT
                // and ')' records the subscript end. The next '.' emits L with subscript 2, and X
                // is left in PS_INNAME to be emitted after the loop.
                for (int curIndex = start; curIndex < charArrayLen; curIndex++) // no spaces at this point
                {
                    char curChar = charArray[curIndex];

                    switch (state) {
                        case PS_REFBEGIN:
                            if (Character.isUnicodeIdentifierStart(curChar)) {
                                nameStart = curIndex;
                                state = PS_INNAME;
                            } else if (curChar == '.') {
                                // A leading dot emits an empty page element, which is the relative
                                // form.
                                mElementList.add(ReferenceElementFactory.acquire(null, null));
                                state = PS_BEGINNAME;
                            } else {
                                throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
									"' at position " + curIndex + ", expected start of name or a dot");
                            }
							break;
						case PS_BEGINNAME:
							if (Character.isUnicodeIdentifierStart(curChar)) {
								nameStart = curIndex;
								state = PS_INNAME;
							} else {
								throw new InvalidReferenceException(mString, "unexpected character '" +
									curChar + "' at position " + curIndex + ", expected start of name");
							}
							break;

						case PS_INNAME:
							if (Character.isUnicodeIdentifierPart(curChar)) {
								break;
							} else if (curChar == '.') {
								nameEnd = curIndex;
								mElementList.add(ReferenceElementFactory.acquire(StringPool.add(mString, nameStart, nameEnd), null));
								state = PS_BEGINNAME;
							} else if (curChar == '(') {
								nameEnd = curIndex;
								state = PS_BEGINSUBSCRIPT;
							} else {
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
									"' at position " + curIndex + ", expected end of name");
							}

							break;

						// subscriptStart is set at the first subscript character, so a symbolic
						// subscript keeps its angle brackets in the stored text, for example
						// <last> or <insert>3.
						case PS_BEGINSUBSCRIPT:
							subscriptStart = curIndex;
							if (Character.isUnicodeIdentifierStart(curChar)) {
								state = PS_INPAGESUBSCRIPT;
							} else if (Character.isDigit(curChar)) {
								state = PS_INLISTSUBSCRIPT;
							} else if (curChar == '<') {
								state = PS_BEGINSYMBOLICSUBSCRIPT;
								mContainsSymbolicSubscript = true;
							} else if (curChar == ')') {
								if (!aAllowEmptySubscripts) {
									throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
										"' at position " + curIndex + ", expected subscript (wildcards not allowed)");
								} else {
									subscriptEnd = curIndex;
									mContainsEmptySubscript = true;
									state = PS_AFTERSUBSCRIPT;
								}
							} else {
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
									"' at position " + curIndex + ", expected subscript");
							}

							break;

						case PS_INPAGESUBSCRIPT:
							if (Character.isUnicodeIdentifierPart(curChar)) {
								break;
							} else if (curChar == ')') {
								subscriptEnd = curIndex;
								state = PS_AFTERSUBSCRIPT;
							} else {
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
									"' at position " + curIndex + ", expected number or end of subscript");
							}

							break;

						case PS_INLISTSUBSCRIPT:
							if (Character.isDigit(curChar)) {
								break;
							} else if (curChar == ')') {
								subscriptEnd = curIndex;
								state = PS_AFTERSUBSCRIPT;
							} else {
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
									"' at position " + curIndex + ", expected end of subscript");
							}

							break;

						case PS_BEGINSYMBOLICSUBSCRIPT:
							if (Character.isUnicodeIdentifierStart(curChar)) {
								state = PS_INSYMBOLICSUBSCRIPT;
							} else {
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
									"' at position " + curIndex + ", expected symbolic subscript");
							}

							break;

						case PS_INSYMBOLICSUBSCRIPT:
							if (Character.isUnicodeIdentifierPart(curChar)) {
								break;
							} else if (curChar == '>') {
								// After '>' the parser reuses the numeric-subscript state, so
								// digits may follow, as in <insert>3, before ')' closes the
								// subscript.
								state = PS_INLISTSUBSCRIPT;
							} else {
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
									"' at position " + curIndex + ", expected end of symbolic subscript");
							}

							break;

						case PS_AFTERSUBSCRIPT:
							if (curChar == '.') {
								String subscript;
								if (subscriptEnd <= subscriptStart) { // empty subscript () is a wildcard
									if (!aAllowEmptySubscripts) {
										throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
											"' at position " + curIndex + ", expected subscript (wildcards not allowed)");
									}
									mContainsEmptySubscript = true;
									subscript = "*";
								} else {
									subscript = StringPool.add(mString, subscriptStart, subscriptEnd);
								}
								mElementList.add(ReferenceElementFactory.acquire(StringPool.add(mString, nameStart, nameEnd), subscript));
								state = PS_BEGINNAME;
							} else {
								throw new InvalidReferenceException(mString, "unexpected character '" + curChar +
									"' at position " + curIndex + ", expected dot");
							}

							break;
					}  // end switch
				}  // end for

            } finally {
                CharArrayFactory.release(charArray);
            }  // end try/finally

            // Only PS_INNAME and PS_AFTERSUBSCRIPT are valid final states. Ending after a dot,
            // inside a subscript or right after '(' raises "unexpected end of reference string".
            if (state == PS_INNAME) {
                mElementList.add(ReferenceElementFactory.acquire(StringPool.add(mString, nameStart), null));
            } else if (state == PS_AFTERSUBSCRIPT) {
                mElementList.add(ReferenceElementFactory.acquire(
                                        StringPool.add(mString, nameStart, nameEnd),
                                        (subscriptEnd > subscriptStart ?
                                            StringPool.add(mString, subscriptStart, subscriptEnd) : "*" )));
            } else {
                throw new InvalidReferenceException(mString, "unexpected end of reference string");
            }
            // A subscript on the first element is refused only when more elements follow, since
            // that element is then the page name; a lone L(2) stays valid.
            if (mElementList.size() > 1 && !((ReferenceElement) mElementList.get(0)).getSubscript().equals("")) {
                throw new InvalidReferenceException(mString, "page name (first element) cannot be subscripted");
            }
        }
        // The parent reference is computed now, so a newly parsed reference already has it cached
        // for toString and subReference.
        mRefWithLastPropertyRemoved = removeLastProperty();
    }

    /**
     * Mutators set mString to null so the next toString rebuilds it from the element list.
     */
    private void add(ReferenceElement aNewElement) {
        if (mReadOnly) {
            throw new ReadOnlyException("this reference is read-only and cannot be modified");
        }
        mElementList.add(aNewElement);
        mString = null;
    }

    final void add(int aIndex, String aName, String aSubscript) {
        if (mReadOnly) {
            throw new ReadOnlyException("this reference is read-only and cannot be modified");
        }
        mElementList.add(aIndex, ReferenceElementFactory.acquire(aName, aSubscript));
        mString = null;
    }

    /**
     * Rebuilds the text around element aIndex and obtains a new pooled reference, leaving this one
     * unchanged. toString(aIndex + 1) begins with a dot, so for P.L(2).X with aIndex 1 and value 7
     * the pieces are "P", ".L(7)" and ".X".
     */
    final PropertyReference replaceSubscript(int aIndex, int aNewSubscript) {
        String beforeReplacement = toString(0, aIndex);
        String afterReplacement = toString(aIndex + 1);
        StringBuffer buff = StringBufferFactory.acquire(256);

        buff.append(beforeReplacement).append('.');
        buff.append(getNodeName(aIndex)).append('(').append(Integer.toString(aNewSubscript)).append(')');
        buff.append(afterReplacement);
        return PropertyReferencePool.get(StringBufferFactory.exchangeForString(buff), mContainsEmptySubscript);
    }

    public final String toString()
    {
        return toString(0);
    }

    /**
     * The hash follows the text, but equals(PropertyReference) is an overload with wildcard rules
     * rather than an override of Object.equals.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public final String toString(int aStartingElement) {
        return toString(aStartingElement, size());
    }

    /**
     * Text for elements aStartElement through aEndElement-1, with a dot before every element
     * except element 0. For P.L(2).X, (1,3) gives ".L(2).X" and (0,2) gives "P.L(2)".
     */
    public final String toString(int aStartElement, int aEndElement)
    {
        if (aStartElement == aEndElement) {
            return "";
        }

        String stringRef = mString;  // Assume string is right.
        // The cached mString is used only for the full range; the prefix that lacks just the last
        // element is served from mRefWithLastPropertyRemoved.
        if (aStartElement > 0 || aEndElement < size() || mString == null) {
            if (aStartElement == 0 && aEndElement == size() - 1 && mRefWithLastPropertyRemoved != null)
                return mRefWithLastPropertyRemoved.toString();

            StringBuffer refBuffer = StringBufferFactory.acquire((size() - aStartElement) * 32);
            String subscript;
            for (int i = aStartElement; i < aEndElement; i++) {
                if (i > 0) {
                    refBuffer.append('.');
                }
                ReferenceElement curElement = getElement(i);
                if (curElement.getName().length() > 0) {
                    refBuffer.append(curElement.getName());
                }
                subscript = curElement.getSubscript();
                if (subscript.length() > 0) {
                    // The internal "*" is written back as (), so the text parses back into the
                    // same reference.
                    if (subscript.equals("*")) {
                        subscript = "";
                    }
                    refBuffer.append('(').append(subscript).append(')');
                }
            }
            stringRef = StringPool.add(refBuffer);
            StringBufferFactory.release(refBuffer);
            if (aStartElement == 0 && aEndElement == size()) {
                mString = stringRef;     // If they wanted whole string cache it.
            }
        }
        return stringRef;
    }

    final ReferenceElement getElement(int aIndex)
    {
        // Only the upper bound is checked; a negative index is left to the List's own exception.
        if (aIndex >= size()) {
            throw new InvalidParameterException("aIndex", getClass().getName(), "getElement(int, boolean)",
                        "value of " + aIndex + " is greater than the number of elements in '" + toString() + "'");
        }
        return (ReferenceElement) mElementList.get(aIndex);
    }

    public final int size() {
        return mElementList.size();
    }

    /**
     * Encodes the reference as an entry handle: $P before the page name, $p before each property
     * name, and each subscript after $l, $g or $p depending on the element's inferred mode. For
     * Page.L(2).X with default modes this gives $PPage$pL$p2$pX. A relative reference, or one
     * holding only a page name, is refused.
     */
    public final String getEntryHandle() {
        StringBuffer result = StringBufferFactory.acquire(512);
        int arraySize = size();
        for (int i = 0; i < arraySize; i++) {
            ReferenceElement el = (ReferenceElement) mElementList.get(i);

            if (i == 0) {
                if (el.getName().length() == 0) {
                    throw new InvalidReferenceException(toString(), "Entry handle must have a page name specified.");
                }
                if (arraySize == 1) {
                    throw new InvalidReferenceException(toString(), "Entry handle must have more than just a page name specified.");
                }
                if (el.getName().length() > 0)
                    result.append("$P").append(el.getName());
            } else {
                if (el.getName().length() > 0)
                    result.append("$p").append(el.getName());
            }
            // we also have to handle the cases of index and embedded page
            String temp = el.getSubscript();
            if (temp.length() > 0) {
                String sep = "$p";
                switch (el.getInferredMode()) {
                    case 3:
                        sep = "$l";     // lightweight list.
                        break;
                    case 4:
                        sep = "$g";    // Group page.
                        break;
                    default:
                        break;
                }
                if (temp.length() > 0)
                    result.append(sep).append(temp);
            }
        }
        String value = StringBufferFactory.exchangeForString(result);
        return value;
    }

    // Builds the reference text from element aIndex onward, each element preceded by a dot
    public final String rightOf(int aIndex) {
        StringBuffer result = StringBufferFactory.acquire(512);
        int arraySize = size();
        for (int i = aIndex; i < arraySize; i++) {
            ReferenceElement el = (ReferenceElement) mElementList.get(i);
            // Each element is prefixed with a dot, so rightOf(1) of P.L(2).X is .L(2).X, a
            // relative form.
            result.append(".").append(el.getName());
            // we also have to handle the cases of index and embedded page
            String temp = el.getSubscript();
            if (temp.length() > 0) {
                if (temp.equals("*")) {
                    temp = "";
                }
                result.append("(").append(temp).append(")");
            }
        }
        String value = StringBufferFactory.exchangeForString(result);
        return value;
    }

    // returns the first property element (or the page name if it is the only element),
    //   with its subscript if it has one; a wildcard subscript is written as ()
    public final String leftOf() {
        // For P.L(2).X the result is L(2); for ".A" it is A, because element 1 is used and the
        // empty page element is skipped.
        int size = size();
        if (size == 0) {
            return "";
        }
        int elementIndex = 1; // default element is after page name
        if (size == 1) { // if only page name is in reference
            elementIndex = 0; // use the page name
        }
        String qualifier;
        ReferenceElement el = (ReferenceElement) mElementList.get(elementIndex);
        qualifier = el.getSubscript();
        if (qualifier.length() > 0) {
            StringBuffer result = StringBufferFactory.acquire(512);
            result.append(el.getName());
            if (qualifier.equals("*")) {
                qualifier = "";
            }
            result.append("(").append(qualifier).append(")");
            String value = StringBufferFactory.exchangeForString(result);
            return value;
        } else {
            return el.getName();
        }
    }

    /**
     * Returns element 0's name only when a page element exists; the result is empty for a relative
     * reference and for any one-element reference.
     */
    public final String getTopLevelPageName()
    {
        if (size() <= 1) {
            return "";
        }
        return getElement(0).getName();
    }

    /**
     * Also true for any index past the end, which stops the resolve loop from running beyond the
     * elements.
     */
    final boolean isLastElement(int aIndex) {
        return aIndex >= size() - 1;
    }

    /**
     * Compares aReference with the leading part of this reference, honoring wildcards.
     *
     * @return  true if this reference starts with aReference, else false.
     **/
    public final boolean startsWith(PropertyReference aReference) {
        // An aReference longer than this one makes subReference throw IndexOutOfBoundsException
        // instead of returning false.
        return aReference.equals(subReference(0, aReference.size()));
    }

    /**
     * Names must match exactly, case included. A "*" subscript on either side matches any
     * subscript, including none.
     */
    public final boolean equals(PropertyReference aReference)
    {
        if (size() != aReference.size())
            return false;
        for (int i = 0; i < size(); i++)
        {
            if (! getNodeName(i).equals(aReference.getNodeName(i)))
                return false;

            // A wildcard subscript on either side matches any subscript.
            if ((! getSubscript(i).equals("*")) &&
                (! aReference.getSubscript(i).equals("*")) &&
                (! getSubscript(i).equals(aReference.getSubscript(i))))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires 0 <= first <= last <= size(). An empty range gives the pooled empty reference, the
     * prefix without the last element comes from the cache, and any other range is reparsed from
     * its text. A range starting past 0 therefore becomes a relative reference: (1,3) of P.A.B is
     * .A.B.
     */
    public final PropertyReference subReference(int aFirstIndex, int aLastIndex) {
        if (aFirstIndex < 0 || aLastIndex > size() || aFirstIndex > aLastIndex) {
            throw new IndexOutOfBoundsException();
        }
        if (aFirstIndex == aLastIndex) {
            return PropertyReferencePool.get("");
        }
		if (aFirstIndex == 0 && aLastIndex == size() - 1 && mRefWithLastPropertyRemoved != null) {
			return mRefWithLastPropertyRemoved; 
        }
        String subRef = toString(aFirstIndex, aLastIndex);
        return PropertyReferencePool.get(subRef, containsWildcards());
    }

    public final String getNodeName(int aIndex)
    {
        ReferenceElement el = getElement(aIndex);
        return el.getName();
    }

    public final boolean hasSubscript(int aIndex)
    {
        return getElement(aIndex).hasSubscript();
    }

    /**
     * Numeric subscripts come back as pooled Integer objects and all others as strings, so a
     * wildcard is returned as "*" and a missing subscript as a zero-length string.
     */
    public final Object getSubscript(int aIndex) {
        String subscript = getElement(aIndex).getSubscript();
        if (isIndex(subscript)) {
            return IntegerPool.get(Integer.parseInt(subscript));
        } else {
            return subscript;
        }
    }

    public final String getRelativeTo(String aHigherLevelReference) {
        /*
         * The higher-level reference must be a leading part of this
         * reference. If it ends without a subscript where this reference
         * has a group subscript, that subscript becomes the leading
         * property of the result.
         */
        PropertyReference higherRef = PropertyReferencePool.get(aHigherLevelReference, true);        // Allow wildcard.
        // Worked examples: P.A.B relative to P.A gives .B, and P.G(Sub).X relative to P.G gives
        // .Sub.X, where the group subscript becomes the first property. Names must agree element
        // by element, and subscripts must be equal unless either one is a wildcard.
        if (higherRef.size() > size()) {
            throw new InvalidParameterException("aHigherLevelReference", getClass().getName(), "getRelativeTo(String)",
                aHigherLevelReference + " is not subset of " + toString());
        }
        String groupSubscriptToBecomeLeadingProperty = null;
        int lastIndexInHigherRef = higherRef.size() - 1;
        for (int i = 0; i <= lastIndexInHigherRef; i++) {
            if (!higherRef.getNodeName(i).equals(getNodeName(i))) {
                throw new InvalidParameterException("aHigherLevelReference", getClass().getName(),
                    "getRelativeTo(String)", aHigherLevelReference + " is not subset of " + toString());
            }
            if (i == lastIndexInHigherRef && higherRef.getSubscriptString(i).equals("") &&
                    getSubscriptString(i).length() > 0 &&
                    !getSubscriptString(i).equals("*")) {
                // subscript is present here and not in the higher-level reference
                groupSubscriptToBecomeLeadingProperty = getSubscriptString(i);
                // The exception reports a list element when isValidGroupSubscript rejects the
                // subscript that would become the leading property.
                if (!isValidGroupSubscript(groupSubscriptToBecomeLeadingProperty)) {
                    throw new InvalidParameterException("aHigherLevelReference", getClass().getName(),
                        "getRelativeTo(String)", "cannot return relative reference from list element: " + aHigherLevelReference + " relative to " + toString());
                }
            }

            if (groupSubscriptToBecomeLeadingProperty == null &&
                !higherRef.getSubscriptString(i).equals(getSubscriptString(i)) &&
                !higherRef.getSubscriptString(i).equals("*") && !getSubscriptString(i).equals("*")) {
                throw new InvalidParameterException("aHigherLevelReference", getClass().getName(),
                        "getRelativeTo(String)", aHigherLevelReference + " is not subset of " + toString());
            }
        }

        StringBuffer buff = StringBufferFactory.acquire(256);
        if (groupSubscriptToBecomeLeadingProperty != null) {
            buff.append('.').append(groupSubscriptToBecomeLeadingProperty);
        }
        // toString(n) already begins with a dot, so the remaining elements are appended directly.
        // Equal lengths yield either the empty string or just the leading group member.
        if (higherRef.size() < size()) {
            buff.append(toString(higherRef.size()));
        }
        String result = StringPool.add(buff);
        StringBufferFactory.release(buff);
        return result;
    }

    public final String getLastProperty()
    {
        return getLastProperty(true, false);
    }

    // If the last element has a subscript, then the aTruncateSubscript parm
    //  determines whether or not the subscript is stripped off
    // If aTruncateSubscript is false then aReturnSubscriptAsProperty tells
    // whether just the subscript is returned or the whole element (name and subscript)

    final public String getLastProperty(boolean aTruncateSubscript, boolean aReturnSubscriptAsProperty)
    {
        // For P.L(2): (true, any) gives L, (false, true) gives 2, and (false, false) gives the
        // element's own toString. An element without a subscript always gives its name.
        if (size() == 0) {
            return "";
        }
        ReferenceElement element = getElement(size() - 1);
        if (aTruncateSubscript || (element.getSubscript().length() == 0))
        {
            return element.getName();
        }
        else if (aReturnSubscriptAsProperty)
        {
            return element.getSubscript();
        }
        else
        {
            return element.toString();
        }
    }

    /**
     * Returns null, not an empty string, when there is no element or the last one has no
     * subscript; a wildcard comes back as "*".
     */
    final public String getLastSubscript() {
        if (size() == 0) {
            return null;
        }
        String subscript = getSubscriptString(size() - 1);
        if (subscript.length() == 0) {
            return null;
        }
        return subscript;
    }

    /**
     * Integer.parseInt throws NumberFormatException for symbolic, name or wildcard subscripts, so
     * this suits numeric subscripts only.
     */
    public final int getSubscriptInt(int aIndex) {
        String subscript = getElement(aIndex).getSubscript();
        return Integer.parseInt(subscript);
    }

    public final String getSubscriptString(int aIndex) {
        return getElement(aIndex).getSubscript();
    }

    /**
     * Removes this reference's text from PropertyReferencePool and returns the pool's answer.
     */
    public boolean dropEntry()
    {
        return PropertyReferencePool.remove(toString());
    }

    public long getAccessedTime()
    {
        return mLastUse;
    }

    /**
     * Records the current time in milliseconds as the last use.
     */
    public synchronized void touch()
    {
        mLastUse = System.currentTimeMillis();
    }

}
