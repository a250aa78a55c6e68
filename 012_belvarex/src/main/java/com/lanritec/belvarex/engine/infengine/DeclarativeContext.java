package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.Stack;

/**
 * This class manages the declarative processing context in a clipboard page
 * called pyDeclarativeContext. The current context is kept as a top-level
 * page of the thread, while earlier contexts are held on a stack.
 */
public class DeclarativeContext
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeContext.java,v 1.10 2006/04/26 21:10:14 devuser Exp $");
	
	public static final String sDeclarativeContextPage = "pyDeclarativeContext";

	PRThreadImpl mThread;
	
	ClipboardPage mCurrentContext;
	
	Stack mContextStack;

	/**
	 * @param aThread the calling thread; used to put pyDeclarativeContext onto
	 *            the top of the clipboard
	 */
	public DeclarativeContext(PRThreadImpl aThread)
	{
		if (aThread == null)
			throw new InvalidParameterException("mThread cannot be null");
		mThread = aThread;
		mContextStack = new Stack();
	}

	/**
	 * create a new pyDeclarativeContext page and make it available on the top of 
	 * the thread's clipboard  
	 * @return the new pyDeclarativeContext page, possibly empty
	 */
	public ClipboardPage newContext()
	{
		if (mCurrentContext != null)
		{
			// Only one context page is on the clipboard at a time; the displaced page is detached
			// first so the new page can take the pyDeclarativeContext name.
			mCurrentContext.removeFromClipboard();
			mContextStack.push(mCurrentContext);
		}
		mCurrentContext = mThread.createPage("Code-Pega-DeclarativeContext", sDeclarativeContextPage);
		return mCurrentContext;
	}

	/**
	 * use the supplied declarative context as the current context. If the 
	 * supplied context is the current context, a copy of it is put on the stack;
	 * otherwise the current context is put on the stack 
	 * @param aNewContext the new context to push; must be a top-level page in
	 *            the thread
	 */
	public void pushContext(ClipboardPage aNewContext)
	{
		if (aNewContext == null)
			throw new InvalidParameterException("aNewContext cannot be null");
		ClipboardPageAPI p = (ClipboardPageAPI) aNewContext;
		ClipboardObject parent = p.getParent();
		// A detached page is put onto the thread under pyDeclarativeContext once the current page
		// is detached; a page already owned by another parent is rejected before any state changes.
		if (parent != null && parent != mThread)
			throw new InvalidParameterException("aNewContext must be a top-level page in this thread");
		// Pushing the current page again stores a copy on the stack, so a later pop restores its
		// state from before this push while the caller keeps changing the live page.
		if (aNewContext == mCurrentContext)
			mContextStack.push(mCurrentContext.copy(false, true));
		else if (mCurrentContext != null)
		{
			mCurrentContext.removeFromClipboard();
			mContextStack.push(mCurrentContext);
		}
		if (parent == null)
			mThread.putPage(sDeclarativeContextPage, aNewContext);
		mCurrentContext = aNewContext;
	}

	public ClipboardPage currentContext()
	{
		return mCurrentContext;
	}

	/**
	 * discard the current context and pop the 'previous' one if there is one
	 * @return the current context
	 */
	public ClipboardPage popContext()
	{
		ClipboardPage oldContext = mCurrentContext;
		// The old page is detached even when the stack is empty, so after the last pop the thread
		// holds no context page and currentContext() returns null.
		if (oldContext != null)
			oldContext.removeFromClipboard();
		if (!mContextStack.empty())
		{
			ClipboardPage aPoppedContextPage = (ClipboardPage) mContextStack.pop();
			// Stacked pages were detached when pushed, so the popped page must be put back under
			// pyDeclarativeContext to become visible again.
			mThread.putPage(sDeclarativeContextPage, aPoppedContextPage);
			mCurrentContext = aPoppedContextPage;
		}
		else
			mCurrentContext = null;
		return oldContext;
	}

	public void clear()
	{
		if (mCurrentContext != null)
		{
			mCurrentContext.removeFromClipboard();
			mCurrentContext = null;
		}
		mContextStack.clear();
		// Removes the page by name as well, covering a context page that reached the thread
		// without going through this object.
		mThread.removePage(sDeclarativeContextPage);
	}

	public void destroy()
	{
		clear();
		// After destroy() this object must not be used again; every method would then fail on the
		// nulled fields.
		mContextStack = null;
		mThread = null;
	}
	
	public boolean isEmpty() { return mCurrentContext == null && mContextStack.isEmpty(); }
}
