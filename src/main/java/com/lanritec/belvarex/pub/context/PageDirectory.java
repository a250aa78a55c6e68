package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Set;

/**
 * Base interface for objects which contain a collection of pages.
 * 
 */

public interface PageDirectory {
	
	@SuppressWarnings("hiding")
	static final String VERSION = ModuleVersion.register("$Id: PageDirectory.java 184475 2016-03-30 09:07:17Z SkylerFord $");

    // define constants for scopes
    static final int SCOPE_NODE = 1;
    static final int SCOPE_REQUESTOR = 2;
    /**
     * Scope values are not in order of breadth: thread is 0, node 1 and requestor 2. Compare them
     * for equality, never by size.
     */
    static final int SCOPE_THREAD = 0;
    /**
     * Negative so it cannot collide with any real scope.
     */
    static final int SCOPE_NONE = -1; /*
                                       * use for page when not in any normal
                                       * scope
                                       */

    /**
     * Find the name of the specified page.
     * 
     * @param aPage
     *            The page to locate
     * @return The name of that page
     */
    public String findName(ClipboardPage aPage);

    /**
     * Get the clipboard page matching the passed name, or null
     * 
     * @param pageName
     *            the name of the clipboard object we're looking for
     * @return the matching clipboard object, or null
     */
    public ClipboardPage getPage(String pageName);

    /**
     * Get the clipboard page matching the passed name, or null
     * 
     * @param pageName
     *            the name of the clipboard object we're looking for
     * @param pageClass
     *            the parameters to use for the page
     * @return the matching clipboard object, or null
     */
    public ClipboardPage getPage(String pageName, ParameterPage pageClass);

    /**
     * Get the clipboard page matching the passed name, or null
     * 
     * @param pageName
     *            the name of the clipboard object we're looking for
     * @param pageClass
     *            the parameters to use for the page
     * @param autoAdd
     *            whether or not to create the page object if it doesn't already
     *            exist
     * @return the matching clipboard object, or null
     */
    public ClipboardPage getPage(String pageName, ParameterPage pageClass, boolean autoAdd);

    /**
     * Get the page scope constant
     * 
     * @return One of the SCOPE_ values
     */
    public int getScope();

    /**
     * Get the set of page names
     * 
     * @return A Set(String) of all names
     */
    public Set getPageNames();

    /**
     * Returns true if the indicated page exists
     * 
     * @param pageName
     *            The name of the clipboard page to look for
     * @return true if the page exists
     */
    public boolean pageExists(String pageName);

    /**
     * Returns true if the indicated page exists
     * 
     * @param pageName
     *            The name of the clipboard page to look for
     * @param pageRef
     *            the parameters to use for the page
     * @return true if the page exists
     */
    public boolean pageExists(String pageName, ParameterPage pageRef);

    /**
     * Delete a page from this pagelist.
     * 
     * @param aPageName
     *            The name to delete the entry for
     * @return true if the page existed and was removed
     */
    public boolean removePage(String aPageName);

    /**
     * Delete a page from this page list
     * 
     * @param pageName
     *            The name to delete the entry for
     * @param pageRef
     *            the parameters to use for the page
     * @return true if the page existed and was removed
     */
    public boolean removePage(String pageName, ParameterPage pageRef);

    /**
     * Delete a page from this page list.
     * 
     * @param aPage
     *            The page to delete
     * @return true if the page existed and was removed
     */
    public boolean removePage(ClipboardPage aPage);

    /**
     * Renames the page.
     * 
     * @param aPage
     *            The page to rename
     * @param aNewName
     *            The new name for the page.
     */
    public boolean renamePage(ClipboardPage aPage, String aNewName);
    
    /**
	 * This method returns page names whose underlying page is a declarative page
	 * @return the declarative page names
	 */
	public Set<String> getDeclarativePageNames();
	
	/**
	 * This method removes the declarative page with the given name
	 * @param pageName
	 * @return true if the page was removed
	 */
	public boolean removeDeclarativePage(String pageName);

	/*
	* Whether a Redux page should be created; false by default
	*/
	default boolean shouldCreateReduxPage() {
		// Implementations that never override this never create Redux pages.
		return false;
	}

	/*
	* Sets the flag for creating a Redux page; does nothing by default
	*/
	default void setCreateReduxPageFlag(boolean createReduxPageFlag) {	
	}	
}
