package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.ImportABVContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Stack;

 /**
 * Declarative Context State.
 * Internal implementation of Declarative Context
 */
public class DeclarativeContextImpl implements DeclarativeContext { 

	/**********************
	  Static Variables
	 **********************/

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeContextImpl.java 0 2019-10-10 14:59:00Z - $");

	/**********************
	  Global Variables
	 **********************/

	IPRThread                             mThread;
	ClipboardPage                         mCurrentContext;
	Stack                                        mContextStack; 
	ImportABVContext					  mImportAbvContext; //Warning: This member variable will not play well with multi-thread DE execution under one rule


	/**
	 * The thread is mandatory because every operation reads or writes the pyDeclarativeContext
	 * page on it.
	 */
	public DeclarativeContextImpl(IPRThread aThread) {
		if (aThread == null) {
			throw new InvalidParameterException("mThread cannot be null");
		}

		this.mThread = aThread;
		this.mContextStack = new Stack();

		// A fresh pyDeclarativeContext page is placed on the thread, but mCurrentContext stays
		// null until newContext or pushContext sets it.
		createDecContextPage();
	}

	/**
	 * Creates a new pyDeclarativeContext page and places it on the thread
	 */
	private ClipboardPage createDecContextPage() {
		return mThread.createPage("Code-Pega-DeclarativeContext", "pyDeclarativeContext");
	}

	/**
	 * Creates and removes the current context to the stack, if it exists.
	 * This is the same as calling newContext(null)
	 *
	 * @returns the new pyDeclarativeContext
	 */
	public ClipboardPage newContext() {
		return newContext(null);
	}

	/**
	 * Creates and removes the current context to the stack, if it exists.
	 *
	 * @returns the new pyDeclarativeContext
	 */
	public ClipboardPage newContext(String aRuleKey) {
		// The outgoing context is detached from the clipboard before it is stacked, so only one
		// pyDeclarativeContext is ever attached to the thread at a time.
		if (this.mCurrentContext != null) {
			this.mCurrentContext.removeFromClipboard();
			this.mContextStack.push(this.mCurrentContext);
		}

		// re-read the page from the thread, in case it was modified directly
		this.mCurrentContext = mThread.getPageInThread("pyDeclarativeContext");

		// The thread may no longer hold the page, for example after the previous one was detached
		// above, so a new one is created.
		if (this.mCurrentContext == null) {
			this.mCurrentContext = createDecContextPage();
		}

		if (aRuleKey != null) {
			((ClipboardPageAPI)this.mCurrentContext).putStringOverride("pyDeclarativeRuleKey",
																	   aRuleKey,
					false, false, false, true, true);
		}

		return this.mCurrentContext;
	}

	/**
	 * Makes aNewContext current; a page with no parent is attached to the thread as
	 * pyDeclarativeContext, and a page parented elsewhere is rejected.
	 */
	public void pushContext(ClipboardPage aNewContext) {
		if (aNewContext == null) {
			throw new InvalidParameterException("aNewContext cannot be null");
		}

		ClipboardObject lParent = ((ClipboardPageAPI)aNewContext).getParent();

		if (lParent == null) {
			mThread.putPage("pyDeclarativeContext", aNewContext);
		} else if (lParent != this.mThread) {
			throw new InvalidParameterException("aNewContext must be a top-level page in this thread");
		}

		// Pushing the same object would make the stack entry and the current context always share
		// content, so a copy is stacked instead.
		if (aNewContext == this.mCurrentContext) {
			// Push a copy of the current context to the stack.
			// now, if we're re-used pyDeclarativeContext, the old one pushed to the PRThread
			// will be gone, and the copy of the previous one will be back in mCurrentContext.
			//
			// Note: if we were to simply push this.mCurrentContext, then the code path
			// that pushes a new page generically (always for pyDeclarativeContext) will
			// have no visible impact on the contents of pyDeclarativeContext.
			// In this case, the top of the stack would be identical to mCurrentContext
			// because both objects are literally the same object, and thus always have the
			// same content

			this.mContextStack.push(this.mCurrentContext.copy(false, true));
		} else if (this.mCurrentContext != null) {
			this.mCurrentContext.removeFromClipboard();
			this.mContextStack.push(this.mCurrentContext);
		}

		this.mCurrentContext = aNewContext;
	}

	public ClipboardPage currentContext() {
		return this.mCurrentContext;
	}

	/**
	 * Restores the most recently stacked context and reattaches it to the thread; with an empty
	 * stack the current page is cleared in place and the reference dropped.
	 */
	public void popContext() {
		// Can only pop if the stack is not empty
		if (!this.mContextStack.empty()) {
			if (this.mCurrentContext != null) {
				this.mCurrentContext.removeFromClipboard();
			}

			// Note, this could potentially be the same object
			ClipboardPage poppedContextPage = (ClipboardPage)this.mContextStack.pop();
			mThread.putPage("pyDeclarativeContext", poppedContextPage);
			this.mCurrentContext = poppedContextPage; 
		} else {
			// Nothing is reattached here, so callers that pop past the bottom end with no current
			// context.
			if (this.mCurrentContext != null) {
				((ClipboardPageAPI)this.mCurrentContext).clear(true, false);
			}

			this.mCurrentContext = null;
		}
	}


	/**
	 * Drops every stacked context and removes pyDeclarativeContext from the thread even if
	 * mCurrentContext was already null.
	 */
	@Override
	public void clear() {
		if (this.mCurrentContext != null) {
			this.mCurrentContext.removeFromClipboard();
			this.mCurrentContext = null;
		}

		this.mContextStack.clear();
		mThread.removePage("pyDeclarativeContext");
	}

	/**
	 * After destroy the fields are null, so any further call except the import context accessors
	 * throws NullPointerException.
	 */
	public void destroy() { 
		clear();
		this.mContextStack = null;
		this.mThread = null;
	}

	/**
	 * True only when there is neither a current context nor anything stacked.
	 */
	public boolean isEmpty() { 
		return this.mCurrentContext == null && this.mContextStack.isEmpty();
	}

	/**
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext#getAppCtxforABVRulesetforImport()
	 */
	@Override
	public ImportABVContext getAppCtxforABVRulesetforImport() {
		return mImportAbvContext;
	}

	public void setAppCtxforABVRulesetforImport(ImportABVContext aCtxt) {
		mImportAbvContext = aCtxt;
	}

	public void clearAppCtxforABVRulesetforImport() {
		mImportAbvContext = null;
	}
}
