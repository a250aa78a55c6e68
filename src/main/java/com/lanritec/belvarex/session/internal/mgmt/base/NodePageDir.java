package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.ReadOnlyDataPageHandlerForNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for page directory (a management object which perform the operations related to clipboard pages) specific
 * to node level. Contains methods to find a page given its name and method to find a name given a page.
 *
 */
public abstract class NodePageDir extends NodeData implements PageDirectory {
	
	private static final String VERSION = ModuleVersion.register("$Id: NodePageDir.java 132302 2015-04-16 03:05:01Z UserAlpha $");
	
    private static final LogHelper oLog = new LogHelper(NodePageDir.class);
    
    /**
     * Any scope other than node is resolved through the thread's page directory; this object
     * answers only for node scope.
     */
    @Override
    protected PageDirectoryInternal getPageDirectoryInternal(DeclarativePageConstantsAPI.Scope aScope) {
    	if (aScope == DeclarativePageConstantsAPI.Scope.node) {
    		return this;
    	} 
    	else {
    		// The thread is cast to PageDirectoryHandle, so getThread() must return a
    		// PageDirectoryHandle whenever it is not null.
    		PageDirectoryHandle pdh = (PageDirectoryHandle)getThread();
	    	// With no current thread only node scope can be resolved, so callers must handle null
	    	// for every other scope.
	    	if (pdh == null) {
	    		return null;
	    	}
	    	else {
		    	return ((AbstractPageDirectory)pdh.getPageDirectoryInternal(this)).getPageDirectoryInternal(aScope);
	    	}
    	}
    }
    
    /**
     * Scope of this page diretory is defined as Node 
     *  
     */
    @Override
    public final int getScope() {
        // Fixed value for node scope; subclasses cannot change it because the method is final.
        return 1;
    }

/**
     * Since a node page directory only tracks one page, this method returns a non-empty name only for that page
     * Otherwise, it returns an empty string
     *  
     */
    @Override
    public final String findName(ClipboardPage aPage) {
        // Compares by identity, so a copy of the node page with equal contents still gets an empty
        // name.
        if (aPage == mNodePage) {
            return "pxProcess";
        } else {
            return "";
        }
    }

    /**
     * Returns the node page for pxProcess; other names are looked up directly.
     *  
     */
    @Override
    public final ClipboardPage getPage(String aName) {
    	return getPage(aName, null);
    }
    
    /**
     * Returns the node page for pxProcess; other names are looked up directly.  However, parameters may be needed to access
     * a page, so the parameter page is always included in the search
     *  
     */
    @Override
    public ClipboardPage getPage(String aName, ParameterPage aParameterPage) {
    	return getPage(aName, aParameterPage, false);
    }
    
    /**
     * aCreateIfMissing is never used; pages other than pxProcess are looked up without being
     * created.
     */
    @Override
    public ClipboardPage getPage(String aName, ParameterPage aParameterPage, boolean aCreateIfMissing) {
        // Throws NullPointerException for a null name, as do the other pxProcess checks.
        if (aName.equals("pxProcess")) {
            return mNodePage;
        } else {
            return getDirectPage(aName, aParameterPage, false, false, true, false, false, null, false);
        }
    }

    /**
     * This method returns true only if one is looking for a page named pxProcess
     *  
     */
    @Override
    public final boolean pageExists(String aName) {
        // Only pxProcess is reported; other pages held by the handlers are not checked.
        if (aName.equals("pxProcess")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This overload returns false even for pxProcess, unlike pageExists(String).
     */
    @Override
    public boolean pageExists(String aName, ParameterPage aParameterPage) {
    	return false;
    }
    
    /**
     * This must always return false since the pxProcess page must always be in the page directory for the node.
     *  
     */
    @Override
    public final boolean removePage(String aName, ParameterPage aParameterPage) {
    	return false;
    }

    /**
     * This must always return false since the pxProcess page must always be in the page directory for the node.
     *  
     */
    @Override
    public final boolean removePage(ClipboardPage aPage) {
    	return false;
    }

    /**
     * Clears the pages of this directory and puts the pxProcess page back.
     */
    public final void clearAllPages() {
    	// each handler may be null, so check before clearing
    	if (mUserPageHandler != null) {
    		// pxProcess must be put back straight after the reset so that getPage("pxProcess") and
    		// findName stay consistent with the user page handler.
    		mUserPageHandler.clearForReuse();
    		
    		// reinsert the pxProcess page
            putPageInCurrentDir(mNodePage, "pxProcess", false);
    	}
    	// Each handler is checked separately because any of them may be null; a null user handler
    	// also means pxProcess is not put back.
    	if (mReadOnlyDataPagehandler != null) {
    		mReadOnlyDataPagehandler.clearDeclarativePages();
    	}
    	if (mEditableDataPagehandler != null) {
    		mEditableDataPagehandler.clearForReuse();
    	}
    }

    /**
     * The NodePageDir only provides the lowest scope of the clipboard (node) so it always returns false.
     *  
     */
    @Override
    public final boolean renamePage(ClipboardPage aPage, String aName) {
        return false;
    }

    /**
     * Return a Set of the declarative page names known to the read-only data page handler.
     *  
     * @param aThread thread passed on to the read-only data page handler
     *  
     */
    public final Set getDeclarativePageNames(PRThread aThread) {
        // Assumes the read-only handler is a ReadOnlyDataPageHandlerForNode; any other type causes
        // ClassCastException.
        return ((ReadOnlyDataPageHandlerForNode)mReadOnlyDataPagehandler).getDeclarativePageNames(aThread);
    }

    /**
     * Lookup runs from node to thread family (only when that support is on), then thread, then
     * requestor.
     */
    @Override
    protected void setLookupScopeOrder() {
    	mLookupScopeOrder = new ArrayList<>();
    	mLookupScopeOrder.add(DeclarativePageConstantsAPI.Scope.node);
    	if (ClipboardUtilities.enableThreadFamilySupport()) {
    		mLookupScopeOrder.add(DeclarativePageConstantsAPI.Scope.threadfamily);
    	}
    	mLookupScopeOrder.add(DeclarativePageConstantsAPI.Scope.thread);
    	mLookupScopeOrder.add(DeclarativePageConstantsAPI.Scope.requestor);
    }
    
    /**
     * Each thread is counted by name plus requestor id, and one shared listener serves them all;
     * synchronized keeps the set and the listener in step.
     */
    public synchronized void addDataPageAccessListener() {    	
        PRThread thread = getThread();
        if (thread == null) {
        	return;
        }
		if (mDataPageAccessListeningThreads == null) {
			mDataPageAccessListeningThreads = new HashSet<String>();
		}
		// Adding the same thread twice is a no-op, so a single remove later stops it listening.
		mDataPageAccessListeningThreads.add(thread.getName() + "_" + thread.getRequestor().getId()); 
		
		// The listener is registered only once, no matter how many threads ask for it.
		if (mDataPageAccessListener != null) {
			return;
		}
		mDataPageAccessListener = new AbstractPageDirectory.DataPageAccessListener(this);
        mReadOnlyDataPagehandler.addPageDirEventListener(mDataPageAccessListener);
    }

    /**
     * Stops listening for data page access for the current thread; the listener is removed once no thread is left
     */
    public synchronized void removeDataPageAccessListener() {
        // Without a listener the set may never have been created, so this return also prevents a
        // NullPointerException.
        if (mDataPageAccessListener == null) return;
        
        PRThread thread = getThread();
        if (thread == null) {
        	return;
        }

        mDataPageAccessListeningThreads.remove(thread.getName() + "_" + thread.getRequestor().getId());

        // The listener stays registered while any thread is still listening.
        if (!mDataPageAccessListeningThreads.isEmpty()) {
    		return;
        }
        
        // Only the last remaining thread unregisters the listener and clears it, so a later add
        // registers a new one.
        mReadOnlyDataPagehandler.removePageDirEventListener(mDataPageAccessListener);
        mDataPageAccessListener = null;
    }
}
