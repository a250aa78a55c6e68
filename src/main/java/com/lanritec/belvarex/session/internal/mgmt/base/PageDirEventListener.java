package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * {@link PageDirEventListener} interface allows to plug in business logic to the logic of adding page, removing page 
 * from the clipboard and renaming a page.
 *
 */
public interface PageDirEventListener {
	
	/**
	 * Registered once when the interface is loaded.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PageDirEventListener.java 141506 2015-06-24 08:18:34Z UserBravo $");
	
	public static final String ACTIVATE_PAGE = "activatePage";
	
	/**
	 * Event enum to be used to check if a listener is listening for the event
	 * Each listener can register for some/all of these events see {@link #getRegisteredEvents} method
	 */
	public enum Event {
		/**
		 * Each index equals the ordinal, so the values can be used as array positions; new
		 * constants must keep that match.
		 */
		ON_BEFORE_ACCESS(0), ON_ACCESS(1), ON_BEFORE_ADD(2), ON_ADD(3), ON_BEFORE_REMOVE(4), ON_REMOVE(5), ON_BEFORE_RENAME(6), ON_RENAME(7);
		
		Event(int index) {
			this.index = index;
		}
		
		private int index;
		
		public int getIndex() {
			return index;
		}
	}
	
	/**
	 * Specifies the events for which listener wants to enabled
	 * 
	 * @return Event[] of register to listen for
	 */
	abstract Event[] getRegisteredEvents();
	
	/**
	 * Executed before a page is accessed directly, for example using .getPage()
	 * Can throw exception using addUserMessage and addUserException methods
	 * May set new exception state and complete using PRThread.newException and PRThread.complete
	 *
	 * @param aPageName Name of the page that is being accessed. Not null.
	 * 
	 */
	abstract void onBeforeAccess(String aPageName);
	
	/**
	 * Executed after a page is accessed directly, for example using .getPage()
	 * Can throw exception using addUserMessage and addUserException methods
	 * May set new exception state and complete using PRThread.newException and PRThread.complete
	 *
	 * @param aPageName Name of the page that is being accessed. Null if aPage is not null.
	 * @param aPage Reference to the page to be accessed.  Not null.
	 * 
	 * @param aUpdateAccess flag that determines whether the actual access of the page is
	 *        being updated.
	 *
	 */
	abstract void onAccess(String aPageName, ClipboardPage aPage, boolean aUpdateAccess);
	
	/**
	 * Executed before a page is added to the clipboard, for example via .add() or via method such as .getPage(),
	 * which will create a page if does not yet exist in the engine clipboard.
	 * 
	 * Can throw exception using addUserMessage and addUserException methods
	 * May set new exception state and complete using PRThread.newException and PRThread.complete
	 * 
	 * @param aPageName Name page that is being added.  Not null.
	 * @param aPage Reference to the page to be added   Not null.
	 * @param aOldPage Reference to the page with the same name that are known in the user method
	 * as OldPage. It may be null
	 * 
	 */
	abstract void onBeforeAdd(String aPageName, ClipboardPage aPage, ClipboardPage aOldPage);
	
	/**
	 * Executed after a page is added to the clipboard, for example via .add() or via method such as .getPage(),
	 * which will create a page if does not yet exist in the engine clipboard.
	 * 
	 * Can throw exception using addUserMessage and addUserException methods
	 * May set new exception state and complete using PRThread.newException and PRThread.complete
	 * 
	 * @param aPageName Name page that is being added.  Not null.
	 * @param aPage Reference to the page to be added   Not null.
	 */
	abstract void onAdd(String aPageName, ClipboardPage aPage);
	
	/**
	 * Executed before a page is removed from the clipboard, for example via .remove() or method
	 * such as .replace()
	 * 
	 * Can throw exception using addUserMessage and addUserException methods
	 * May set new exception state and complete using PRThread.newException and PRThread.complete
	 *
	 * @param aPageName The name of the page to be removed, otherwise null
	 * @param aPage  Reference to the ClipboardPage being deleted, otherwise null
	 */
	abstract void onBeforeRemove(String aPageName, ClipboardPage aPage);
	
	/**
	 * Executed after a page is removed from the clipboard, for example via .remove() or method
	 * such as .replace()
	 * 
	 * Can throw exception using addUserMessage and addUserException methods
	 * May set new exception state and complete using PRThread.newException and PRThread.complete.
	 *
	 * @param aPageName The name of the page to be removed, otherwise null
	 * @param aPage  Reference to the ClipboardPage being deleted, otherwise null
	 */
	abstract void onRemove(String aPageName, ClipboardPage aPage);
	
	/**
	 * Executed before a page is being renamed and has not been added to a page directory.
	 * Can throw exception using addUserMessage and addUserException methods
	 * May set new exception state and complete using PRThread.newException and PRThread.complete
	 *
	 * @param aNewPageName The name of the page being renamed, otherwise null
	 * @param aPage  Reference to the ClipboardPage being renamed  Not null.
	 * 
	 */
	abstract void onBeforeRename(String aNewPageName, ClipboardPage aPage);
	
	/**
	 * Executed after a page is being renamed and has not been added to a page directory.
	 * Can throw exception using addUserMessage and addUserException methods
	 * May set new exception state and complete using PRThread.newException and PRThread.complete
	 *
	 * @param aOldPageName The old name of the page being renamed, otherwise null
	 * @param aNewPageName The new name of the page being renamed, otherwise null
	 * @param aPage  Reference to the ClipboardPage being renamed  Not null.
	 */
	abstract void onRename(String aOldPageName, String aNewPageName, ClipboardPage aPage);
	
	
}
