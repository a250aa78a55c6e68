package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativePageDefinition;
import com.lanritec.belvarex.engine.infengine.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** Utility functions for supporting PageDirectory-related behavior.
 *
 */

@SuppressWarnings({ "all", "unchecked" })
public class PageDirectoryImpl {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: PageDirectoryImpl.java,v 1.5 2006/04/26 21:10:52 devuser Exp $") ;

    // Never returns null: a null page or one not in the directory yields "".
    static String findName(Map aDirectory, ClipboardPage aPage) {

            String theName = null ;

            if (aPage != null) {

                    Map.Entry theEntry = findPage(aDirectory,aPage);

                    if (theEntry != null) {

                            theName = (String)theEntry.getKey();
                    }
            }

            if (theName == null) {

                    theName = "" ;
            }

            return theName ;
    }

   /** do a get / create operation on a directory, using a given name.
    *
    *
    */

    static ClipboardPage getPage(Map aDirectory,
                                 Map aAltDirectory1,
                                 Map aAltDirectory2,
                                 ClipboardObject aOwner,
                                 String aName) {

        ClipboardPage thePage = null ;
        String useName = null ;

        // Null or empty names skip every lookup and go straight to creation as an unnamed page.
        if ((aName != null) && (aName.length() > 0)) {

                useName = aName.trim() ;

                /* allow messages to use legit property references as page names
                 */

                if (useName.length() > 0) {

                        // Property-reference names are tried before the directory, so a name
                        // resolving through a property wins over a same-named directory entry.
                        thePage = getRelativePage(useName,aOwner);
                }

                /* check our primary directory first
                 */

                if (thePage == null) {

                        // Lookup order is primary, then alternate 1, then alternate 2; the first
                        // hit wins.
                        thePage = (ClipboardPage)aDirectory.get(useName) ;
                }

                /* if there is an alternate directory 1 , check that
                 */

                if ((thePage == null) && (aAltDirectory1 != null)) {

                        thePage = (ClipboardPage)aAltDirectory1.get(useName) ;
                }

                /* if there is an alternate directory 2 , check that
                 */

                if ((thePage == null) && (aAltDirectory2 != null)) {

                        thePage = (ClipboardPage)aAltDirectory2.get(useName) ;
                }
        }

        /* page wasn't found. create it
         */

        if (thePage == null) {

                /* ensure that the owner is a page directory
                 */

                if (!(aOwner instanceof PageDirectory)) {

                        // Only reached when creating; an existing page is returned even when the
                        // owner is not a PageDirectory.
                        throw new InvalidParameterException("aOwner","com.lanritec.belvarex.engine.context.PageDirectoryImpl",
                            "getPage(Map, Map, Map, ClipboardObjectImpl, String)",
                                    "must be a PageDirectory");
                }

                /* ensure the page name is fully specifed correctly (no indirect
                 * page targets). This will prevent us from ever creating a page called '.foo' or '[name]' or '.foo[name]'
                 */

                if (PropertyReference.symbolicPageName(useName)) {

                        // Rejects names like ".foo", "[name]" or ".foo[name]" so an indirect
                        // reference is never stored as a literal page name.
                        throw new InvalidParameterException("aName","com.lanritec.belvarex.engine.context.PageDirectoryImpl",
                                        "getPage(Map, Map, Map, ClipboardObjectImpl, String)",
                                        "page name " + aName + " is symbolic and cannot be used") ;
                }

                // A page created from an empty or blank name is returned but never entered in any
                // directory.
                thePage = ClipboardPageFactory.acquire(aOwner);
                ((ClipboardObject)thePage).setParent(aOwner);

                /* assign it a name (if requested), without a rename notification
                 */

                if ((useName != null) && (useName.length() > 0)) {

                        ((ClipboardPageAPI)thePage).setName(useName);
                        // New pages go only into the primary directory, never into the alternates.
                        aDirectory.put(useName,thePage) ;

                }
        }

        return thePage ;
    }

    /** put a page into a directory under the given name
     *
     * @param aDirectory
     * @param aOwner ClipboardObjectImpl
     * @param aPage
     * @param aName
     */
    static void putPage(Map aDirectory,ClipboardObject aOwner,ClipboardPage aPage,String aName) {

        // Unlike getPage, a null or empty name is an error here rather than creating an unnamed
        // page.
        String useName = null ;

        if ((aName != null) && (aName.length() > 0)) {

                useName = aName.trim() ;

                /* make sure the owner is a page-directory
                 */

                if (aOwner instanceof PageDirectory) {

                        /* ensure the page name is fully specifed correctly (no indirect
                         * page targets). This will prevent us from ever creating a page called '.foo' or '[name]' or '.foo[name]'
                         */

                        if (PropertyReference.symbolicPageName(useName)) {

                                throw new InvalidParameterException("aName","com.lanritec.belvarex.engine.context.PageDirectoryImpl",
                                                "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)",
                                                "page name " + aName + " is symbolic and cannot be used") ;
                        }

                        /* ensure the page is not already embedded
                         */

                        ClipboardPageAPI page = (ClipboardPageAPI)aPage ;

                        // A page may have only one parent; it must be detached before it can be
                        // put here.
                        if (page.getParent() != null) {

                                throw new InvalidParameterException("aPage","com.lanritec.belvarex.engine.context.PageDirectoryImpl",
                                                "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)",
                                                "page is already embedded: " + aPage.getReference()) ;
                        }

                        /* we can add it -- clean up first
                         */

                        if (aDirectory.containsKey(useName)) {

                                /* page is already here (overwriting). detach the old one
                                 */

                                ClipboardPageAPI oldPage = (ClipboardPageAPI)aDirectory.get(useName) ;
                                // The displaced page is detached so it no longer points at this
                                // owner after being replaced.
                                oldPage.setParent(null) ;
                        }

                        // Parent is set before rename so the rename notification sees the page
                        // inside its new owner.
                        page.setParent(aOwner);
                        page.rename(useName, true);
                        aDirectory.put(useName,aPage);

                }
                else {

                        throw new InvalidParameterException("aOwner","com.lanritec.belvarex.engine.context.PageDirectoryImpl",
                            "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)",
                                    "must be a PageDirectory");
                }
        }
        else {

                throw new InvalidParameterException("aName","com.lanritec.belvarex.engine.context.PageDirectoryImpl",
                                "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)",
                                "page name " + aName + " is invalid") ;
        }
    }

    /** probe a page to see if it exists
     */

    static boolean pageExists(Map aDirectory, Map aAltDirectory1, Map aAltDirectory2, PageDirectory aOwner, String aName) {

        String useName = null ;

        // The trimmed name is not rechecked for the alternates, so an all-blank name is looked up
        // there.
        if ((aName != null) && (aName.length() > 0)) {

                useName = aName.trim() ;

                /* check primary directory
                 */

                if ((useName.length() > 0) && aDirectory.containsKey(useName)) {

                        return true ;
                }

                /* if there is an alternate directory 1, check that
                 */

                if ((aAltDirectory1 != null) && aAltDirectory1.containsKey(useName)) {

                        return true ;
                }

                /* if there is an alternate directory 2, check that
                 */

                if ((aAltDirectory2 != null) && aAltDirectory2.containsKey(useName)) {

                        return true ;
                }
        }

        /* if we get this far, the page must not exist
         */

        return false ;
    }

    /** remove a page from the page directory
     */

    static boolean removePage(Map aDirectory, String aName) {

        // Always returns true, whether or not the name was present; parent links are left as they
        // were.
        if ((aName != null) && (aName.length() > 0)) {

                String useName = aName.trim() ;

                /* pull it out of the directory. note that this routine doesn't clear
                 * page<->directory relationships
                 */

                aDirectory.remove(useName) ;
        }

        return true ;
    }

    /** run a directory "rename" on a page
     */

    static boolean renamePage(Map aDirectory, PageDirectory aDirOwner, ClipboardPage aPage, String aName) {

            // A null page is a no-op that still reports success.
            if (aPage != null) {

                    /* if page directory is vacant, it gets owned by this one
                     */

                    if (aPage.getDirectory() == null) {

                            ((ClipboardPageAPI)aPage).setParent((ClipboardObject)aDirOwner);
                    }
                    else if (aPage.getDirectory() != aDirOwner) {

                            /* the page belongs to another directory; we can't take ownership of it
                             */

                             return false ;
                    }

                    /** remove from the directory (if present); px/pz names can't be renamed
                     */

                    Map.Entry theEntry = findPage(aDirectory,aPage);

                    if (theEntry != null) {

                         String oldName = (String)theEntry.getKey() ;
                         // Pages currently filed under a px- or pz- name keep that name and the
                         // rename is refused.
                         if (oldName.startsWith("px") || oldName.startsWith("pz")) {
                             return false;
                         } else {
                             aDirectory.remove(theEntry.getKey());
                         }

                    }
                    // A blank new name leaves the page removed from the directory but still
                    // parented here.
                    String useName = null ;

                    if ((aName != null) && (aName.length() > 0)) {

                            useName = aName.trim() ;
                    }

                    if ((useName != null) && (useName.length() > 0)) {

                            // Any page already under the new name is simply dropped from the map,
                            // without detaching its parent.
                            aDirectory.remove(useName) ;
                            aDirectory.put(useName,aPage);
                            ((ClipboardPageAPI)aPage).setName(aName);
                    }
            }

            return true ;
    }

     /** find a page in a directory
     */

    private static Map.Entry findPage(Map aDirectory, ClipboardPage aPage) {

            // Linear scan by reference, so cost grows with directory size and an equal but
            // distinct page is not found.
            Map.Entry theEntry = null ;

            Set theSet = aDirectory.entrySet() ;

            if (theSet != null) {

                    Iterator theIterator = theSet.iterator();

                    try {

                            while (theIterator.hasNext()) {

                                    Map.Entry oneEntry = (Map.Entry)theIterator.next() ;

                                    // Identity comparison: only this exact page object matches.
                                    if (oneEntry.getValue() == aPage) {

                                        theEntry = oneEntry ;
                                        break ;
                                    }
                            }
                    }
                    catch (NoSuchElementException ex) {

                            /* ignore this error, set the return to null
                             */

                            theEntry = null ;
                    }
            }

            return theEntry ;
    }

    /** retrieve a relative page.
     *
     * This check is used for messages that are apparently page references,
     * but are really property references in disguise.
     */

    private static ClipboardPage getRelativePage(String aUseName, ClipboardObject aOwner) {

        ClipboardPage thePage = null ;

        /* if we *are* a page, and have a valid property name, retrieve the actual
         * page.
         */

        if ((aOwner instanceof PageDirectory) &&
            !PropertyReference.isAtomicName(aUseName)) {

            // Names with no property syntax skip this lookup; only the 'S' mode property yields a
            // page.
            PropertyReference pr = PropertyReferencePool.get(aUseName);
            ClipboardProperty cProp = pr.get(null,(PageDirectory)aOwner);

            if ((cProp != null) && (cProp.getMode() == 'S')) {

                    /* if we got a property, and it aims to a page, set it
                     */

                    thePage = cProp.getPageValue();

            }

        }

        return thePage ;
    }
    
    /**
     * Builds a read-only declarative page from its cached definition by running the
     * definition's activity with the application's ruleset list in effect.
     * Returns null if no definition exists.
     */

    public static ClipboardPage getDeclarativePage ( PRThread aThread, int aScope, String aApplicationName,String aApplicationVersion, String aPageName ) {
		/* Assure we have a thread object
		 */
		if (aThread == null) {

			// Checked first since the thread supplies both the requestor's authorization and the
			// API used to run the activity.
			throw new InvalidParameterException("aThread", "PageDirectoryImpl", "getDeclarativePage()", "cannot be null");
		}

		DeclarativePageDefinition dpDef = DeclarativePageDefinitionCache.getDefinition(aScope, aApplicationName,
				aApplicationVersion, aPageName);

		if (dpDef == null) {
			// No definition means no page; this is not treated as an error.
			return null;
		}

		ClipboardProperty rslProp = AuthorizationUtils.createRuleSetListFromApplication(aThread, aApplicationName, aApplicationVersion);
		if (rslProp == null) {
			// A known definition but an unknown application is an error, unlike a missing
			// definition.
			throw new RuleNotFoundException("Application " + aApplicationName + " " + aApplicationVersion + " does not exist.");
		}

		Authorization authorization = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization();
		RulesetList origRuleSetListObj = authorization.getRuleSets();
		// Copied as strings so the original list can be passed back to alterRuleSetList afterward.
		ArrayList origRuleSetList = new ArrayList();
		int numElements = origRuleSetListObj.size();
		for (int i = 0; i < numElements; i++) {
			origRuleSetList.add(((Object) origRuleSetListObj.get(i)).toString());
		}

		ArrayList appRuleSetList = new ArrayList();
		numElements = rslProp.size();
		for (int i = 0; i < numElements; i++) {
			// Property list indices are 1-based, so element i of the new list comes from index i +
			// 1.
			appRuleSetList.add(rslProp.getStringValue(i + 1));
		}

		// run an activity to obtain the declarative page
		HashStringMap activityKeys = new HashStringMap();
		activityKeys.put("pyClassName", dpDef.getClassName());
		activityKeys.put("pyActivityName", dpDef.getActivityName());

		// setup a shell of the declarative page
		// we need to pass it the class name at least
		ClipboardPage declPage = ClipboardPageFactory.acquire();
		// The activity needs the class on the shell page before it runs.
		declPage.putString("pxObjClass", dpDef.getClassName());

		// swap in the application's ruleset list while the activity runs
		authorization.alterRuleSetList(4, appRuleSetList);
		try {
			aThread.getPublicAPI().doActivity(activityKeys, declPage, null);
		} finally {
			// Restored in finally so an exception from the activity never leaves the requestor
			// with the application's rulesets.
			authorization.alterRuleSetList(4, origRuleSetList);
		}
		((ClipboardPageAPI) declPage).setIsReadOnly(true);

		// Each call builds a new page; nothing here caches the result.
		return declPage;
	} // getDeclarativePage
    
} // public class PageDirectoryImpl
