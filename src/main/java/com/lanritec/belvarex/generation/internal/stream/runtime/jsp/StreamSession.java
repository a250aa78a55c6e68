package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * This class is a reasonable simulation of a Web session object, as described in the v2.3 of the JSP and servlet APIs.
 */
@SuppressWarnings("all")
class StreamSession implements HttpSession
{
    private static final String
      VERSION = ModuleVersion.register("$Id: StreamSession.java 50849 2013-04-04 07:50:00Z RobinHale $");

    /* Instance data. */
    private PegaAPI
      mPega;
      
    // This is the time that the last access occured, or if kept in an instance pool, the
    // last time that the object was marked as "not valid".
    private long
      mLastAccess = System.currentTimeMillis();

    /**
     * Protected constructor; instances are set up through initialize.
     */
    protected StreamSession()
    {
        super();
    }

    /**
     * Returns a simulated creation time.
     */
    public long getCreationTime()
    {
        // No separate creation time is kept. Once accessed, this reports the last access time,
        // which is reset by initialize.
        return mLastAccess;
    }

    /**
     * Returns a useable representation for a Web sesssion ID.
     */
    public String getId()
    {
        // This and the attribute methods dereference mPega with no null check, so they must not be
        // called between cleanForReuse and initialize.
        return mPega.getThread().getRequestor().getId();
    }

    /**
     * Returns last time of access.
     */
    public long getLastAccessedTime()
    {
        return mLastAccess;
    }

    /**
     * Servlet Context is available.
     */
    public ServletContext getServletContext()
    {
        return ((HttpServlet)mPega.getHttpServlet()).getServletContext();
    }

    /**
     * Setting the interval is not supported; this does nothing.
     */
    public void setMaxInactiveInterval(int aInterval)
    {
    }

    /**
     * Returns the requestor's deletion timeout.
     */
    public int getMaxInactiveInterval()
    {
        return ((IPRRequestor)mPega.getThread().getRequestor()).getDeleteTimeout();
    }

    /**
     * Web Session Context is always null.
     */
    public HttpSessionContext getSessionContext()
    {
        return null;
    }

    /**
     * Returns an attribute from the thread's non-interactive stream attributes.
     */
    public Object getAttribute(String aName)
    {
        // Session attributes live on the thread rather than in this object, so a pooled session
        // object sees the data of whichever thread it was initialized with.
        return ((IPRThread)mPega.getThread()).getNonInteractiveStreamAttributes().get(aName);
    }

    /**
     * Not supported; always returns null.
     */
    public Object getValue(String aName)
    {
    	
    	return null;
    }

    /**
     * Returns an enumeration of attribute names we know about for the Web Session.
     */
    public Enumeration getAttributeNames()
    {
        return new HashMapEnumeration(((IPRThread)mPega.getThread()).getNonInteractiveStreamAttributes());
    }

    /**
     * Not supported; always returns null.
     */
    public String[] getValueNames()
    {
    	return null;
    }

    /**
     * The thread's non-interactive stream attributes hold the attributes.
     */
    public void setAttribute(String aName, Object aValue)
    {
        ((IPRThread)mPega.getThread()).getNonInteractiveStreamAttributes().put(aName, aValue);
    }

    /**
     * Not supported; does nothing.
     */
    public void putValue(String aName, Object aValue)
    {
    }

    /**
     * The thread's non-interactive stream attributes hold the attributes.
     */
    public void removeAttribute(String aName)
    {
        ((IPRThread)mPega.getThread()).getNonInteractiveStreamAttributes().remove(aName);
    }

    /**
     * Not supported; does nothing.
     */
    public void removeValue(String aName)
    {
    }

    /**
     * Marks the session as not valid and clears its attributes.
     */
    public void invalidate()
    {
        // Unlike an HTTP session, this object stays usable after invalidate; initialize brings it
        // back into service.
        mLastAccess = -1L;
       
        // Erase all data in the non-interactive stream attributes page.
        if ( mPega != null )
            ((IPRThread)mPega.getThread()).clearNonInteractiveStreamAttributes();
    }

    /**
     * Sessions are never reported as new.
     */
    public boolean isNew()
    {
        return false;
    }

    /**
     * Initialize a reusable session object.
     */
    protected void initialize(PegaAPI aPega)
    {
        // Set the proper instance data.
        if ( aPega != null )
            mPega = aPega;
            
        // Invalidate clears the page data.
        invalidate();
       
        // And record the time we were referenced.
        mLastAccess = System.currentTimeMillis();
    }
   
    /**
     * Clean an object for reuse.
     *
     */
    protected void cleanForReuse()
    {
        // Clear all instance data.
        mPega = null;
        // Releasing mPega drops the reference to the thread that owned this object while it sits
        // in the pool.
        mLastAccess = -1L;
    }
}
