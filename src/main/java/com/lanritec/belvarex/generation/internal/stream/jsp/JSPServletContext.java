/*
 * Gives a JSP compiler a ServletContext whose resources come from one web root, set by initialize.
 * The root is either a local directory or a path in the engine's virtual file system. Each
 * resource call checks isVFS on the root's text and then uses either FileStorageManager or
 * java.io.File. Before initialize, resource calls fail with a NullPointerException in isVFS,
 * except getRealPath, which returns null. Attributes live in a map guarded by the instance lock.
 * Everything a hosted web application would need returns null or empty values, or throws
 * UnsupportedOperationException.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The servlet context the JSP compiler shell reads the web application's resources through (its
 * tag library descriptors under WEB-INF, say): resource paths are resolved against the web root
 * given at initialization, a local directory or a path of the engine's virtual file system.
 */
final class JSPServletContext implements ServletContext
{
    private static final String VERSION = ModuleVersion.register("$Id: JSPServletContext.java $");

    /**
     * Used for the debug line when a resource cannot be read, and as the target of the three log
     * methods.
     */
    private static final LogHelper oLog = new LogHelper(JSPServletContext.class);

    /**
     * Backs getAttribute, setAttribute, removeAttribute and getAttributeNames. HashMap is not
     * synchronized itself, so every access goes through a synchronized method of this context.
     */
    private final Map<String, Object> mAttributes = new HashMap<String, Object>();

    /** The web root, ending with '/'; null until initialize. */
    private volatile URL mWebRoot;

    /**
     * Creates an uninitialized context; initialize must follow before any resource lookup.
     */
    JSPServletContext()
    {
    }

    /**
     * Sets the web root that resource paths are resolved against.
     */
    void initialize(URL aWebRoot)
    {
        // The URL is stored as given. Because the field is volatile, a root set on one thread is
        // seen by resource calls made later on another.
        mWebRoot = aWebRoot;
    }

    /**
     * Joins the root and aPath with exactly one '/' between them. A root text ending in "web/" and
     * the path "/WEB-INF/a.tld" give "…web/WEB-INF/a.tld"; a root without the trailing slash gets
     * one added. Only the virtual file system branches use this text.
     */
    private String toSpec(String aPath)
    {
        if (mWebRoot == null)
        {
            throw new IllegalStateException("JSP servlet context is not initialized");
        }
        String root = mWebRoot.toString();
        // Only one leading slash is removed, so "//x" keeps one of them.
        String path = aPath.startsWith("/") ? aPath.substring(1) : aPath;
        return root.endsWith("/") ? root + path : root + "/" + path;
    }

    private boolean isVFS()
    {
        // Decided again on every call from the root's URL text; there is no null check here, so it
        // throws before initialize.
        return FileStorageManager.isVFSPath(mWebRoot.toString());
    }

    /**
     * The entries of the directory at aPath, each as a path from the web root, directories
     * ending with '/'; null when aPath is no directory.
     */
    public Set<String> getResourcePaths(String aPath)
    {
        // Adding the slash lets each entry be built as dir plus name. For example, "/WEB-INF" with
        // a child directory "tags" gives "/WEB-INF/tags/".
        String dir = aPath.endsWith("/") ? aPath : aPath + "/";
        // A TreeSet sorts entries by string order, so the result does not depend on the order the
        // storage lists them in.
        Set<String> result = new TreeSet<String>();
        if (isVFS())
        {
            IFile file = FileStorageManager.getFile(toSpec(dir));
            if (file == null || !file.isDirectory())
            {
                return null;
            }
            IFile[] children = file.listFiles();
            // A null listing leaves the set empty, so the caller gets an empty set rather than
            // null.
            if (children != null)
            {
                for (IFile child : children)
                {
                    result.add(dir + child.getName() + (child.isDirectory() ? "/" : ""));
                }
            }
        }
        else
        {
            // File's two-argument constructor resolves dir below the path part of the root URL,
            // even though dir begins with '/'.
            File file = new File(mWebRoot.getPath(), dir);
            if (!file.isDirectory())
            {
                return null;
            }
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    result.add(dir + child.getName() + (child.isDirectory() ? "/" : ""));
                }
            }
        }
        // Empty only for an empty or unlistable directory; null was already returned when the path
        // is not a directory.
        return result;
    }

    /**
     * Returns a URL only for an existing resource and null otherwise. Virtual file system
     * resources get a URL made from the joined root text; local ones get a file URL via toURI.
     */
    public URL getResource(String aPath) throws MalformedURLException
    {
        if (isVFS())
        {
            IFile file = FileStorageManager.getFile(toSpec(aPath));
            return (file != null && file.exists()) ? new URL(toSpec(aPath)) : null;
        }
        File file = new File(mWebRoot.getPath(), aPath);
        // exists is also true for directories, so a directory path yields a URL here as well.
        return file.exists() ? file.toURI().toURL() : null;
    }

    /**
     * The caller owns the returned stream and must close it. A failure to open the resource is
     * logged at debug level and reported as null rather than thrown.
     */
    public InputStream getResourceAsStream(String aPath)
    {
        try
        {
            if (isVFS())
            {
                return FileStorageManager.getInputStream(toSpec(aPath));
            }
            File file = new File(mWebRoot.getPath(), aPath);
            // isFile excludes both directories and missing paths, so neither reaches the
            // FileInputStream constructor.
            return file.isFile() ? new java.io.FileInputStream(file) : null;
        }
        catch (IOException e)
        {
            oLog.debug("Resource " + aPath + " cannot be read: " + e);
            return null;
        }
    }

    /**
     * Only a local root has a file system path. The absolute path is returned whether or not the
     * file exists.
     */
    public String getRealPath(String aPath)
    {
        if (mWebRoot == null || isVFS())
        {
            // Before initialize this gives null instead of reaching isVFS, which would throw.
            return null;
        }
        return new File(mWebRoot.getPath(), aPath).getAbsolutePath();
    }

    /**
     * The JSP compiler needs no other context.
     */
    public ServletContext getContext(String aURIPath)
    {
        return null;
    }

    public String getContextPath()
    {
        return "";
    }

    /**
     * Reports servlet API version 2.3, the version of the tag libraries the shell compiles.
     */
    public int getMajorVersion()
    {
        return 2;
    }

    public int getMinorVersion()
    {
        return 3;
    }

    public String getMimeType(String aFile)
    {
        return null;
    }

    public RequestDispatcher getRequestDispatcher(String aPath)
    {
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String aName)
    {
        return null;
    }

    public Servlet getServlet(String aName) throws ServletException
    {
        return null;
    }

    public Enumeration<Servlet> getServlets()
    {
        // A new empty enumeration on each call, never null.
        return Collections.enumeration(Collections.<Servlet>emptyList());
    }

    public Enumeration<String> getServletNames()
    {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    public void log(String aMessage)
    {
        oLog.info(aMessage);
    }

    public void log(Exception aException, String aMessage)
    {
        oLog.error(aMessage, aException);
    }

    public void log(String aMessage, Throwable aThrowable)
    {
        oLog.error(aMessage, aThrowable);
    }

    public String getServerInfo()
    {
        return "BelvaRex JSP compiler";
    }

    public String getInitParameter(String aName)
    {
        return null;
    }

    public Enumeration<String> getInitParameterNames()
    {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    public synchronized Object getAttribute(String aName)
    {
        return mAttributes.get(aName);
    }

    public synchronized Enumeration<String> getAttributeNames()
    {
        // Copies the names into a sorted set while the lock is held, so later attribute changes do
        // not affect an enumeration already handed out.
        return Collections.enumeration(new TreeSet<String>(mAttributes.keySet()));
    }

    public synchronized void setAttribute(String aName, Object aValue)
    {
        // A null value removes the attribute, the behavior ServletContext defines for
        // setAttribute.
        if (aValue == null)
        {
            mAttributes.remove(aName);
        }
        else
        {
            mAttributes.put(aName, aValue);
        }
    }

    public synchronized void removeAttribute(String aName)
    {
        mAttributes.remove(aName);
    }

    public String getServletContextName()
    {
        return "BelvaRex JSP compiler";
    }

    // *****************************************************
    // Servlet 3 and 4 context methods: this context hosts no web application, so nothing may be
    // registered on it and it has no HTTP sessions of its own.
    // *****************************************************

    public int getEffectiveMajorVersion()
    {
        // The effective version mirrors the declared 2.3.
        return getMajorVersion();
    }

    public int getEffectiveMinorVersion()
    {
        return getMinorVersion();
    }

    /**
     * There are no init parameters, and none can be set.
     */
    public boolean setInitParameter(String aName, String aValue)
    {
        throw new UnsupportedOperationException("No init parameters can be set on the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration.Dynamic addServlet(String aName, String aClassName)
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration.Dynamic addServlet(String aName, Servlet aServlet)
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration.Dynamic addServlet(String aName, Class<? extends Servlet> aClass)
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration.Dynamic addJspFile(String aName, String aJspFile)
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public <T extends Servlet> T createServlet(Class<T> aClass) throws ServletException
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration getServletRegistration(String aName)
    {
        // Lookups report that nothing is registered; only the add and create calls throw.
        return null;
    }

    public java.util.Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations()
    {
        return java.util.Collections.emptyMap();
    }

    public javax.servlet.FilterRegistration.Dynamic addFilter(String aName, String aClassName)
    {
        throw new UnsupportedOperationException("No filters can be added to the context " + getServletContextName());
    }

    public javax.servlet.FilterRegistration.Dynamic addFilter(String aName, javax.servlet.Filter aFilter)
    {
        throw new UnsupportedOperationException("No filters can be added to the context " + getServletContextName());
    }

    public javax.servlet.FilterRegistration.Dynamic addFilter(String aName, Class<? extends javax.servlet.Filter> aClass)
    {
        throw new UnsupportedOperationException("No filters can be added to the context " + getServletContextName());
    }

    public <T extends javax.servlet.Filter> T createFilter(Class<T> aClass) throws ServletException
    {
        throw new UnsupportedOperationException("No filters can be added to the context " + getServletContextName());
    }

    public javax.servlet.FilterRegistration getFilterRegistration(String aName)
    {
        return null;
    }

    public java.util.Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations()
    {
        return java.util.Collections.emptyMap();
    }

    public javax.servlet.SessionCookieConfig getSessionCookieConfig()
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " has no session cookies");
    }

    public void setSessionTrackingModes(Set<javax.servlet.SessionTrackingMode> aModes)
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " tracks no sessions");
    }

    public Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes()
    {
        return java.util.Collections.emptySet();
    }

    public Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes()
    {
        return java.util.Collections.emptySet();
    }

    public void addListener(String aClassName)
    {
        throw new UnsupportedOperationException("No listeners can be added to the context " + getServletContextName());
    }

    public <T extends java.util.EventListener> void addListener(T aListener)
    {
        throw new UnsupportedOperationException("No listeners can be added to the context " + getServletContextName());
    }

    public void addListener(Class<? extends java.util.EventListener> aClass)
    {
        throw new UnsupportedOperationException("No listeners can be added to the context " + getServletContextName());
    }

    public <T extends java.util.EventListener> T createListener(Class<T> aClass) throws ServletException
    {
        throw new UnsupportedOperationException("No listeners can be added to the context " + getServletContextName());
    }

    public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor()
    {
        return null;
    }

    public ClassLoader getClassLoader()
    {
        // The loader that loaded this class, which is also where the compiler can find the servlet
        // API classes this context refers to.
        return getClass().getClassLoader();
    }

    public void declareRoles(String... aRoleNames)
    {
        throw new UnsupportedOperationException("No roles can be declared on the context " + getServletContextName());
    }

    public String getVirtualServerName()
    {
        // Reuses the server info text as the virtual server name.
        return getServerInfo();
    }

    public int getSessionTimeout()
    {
        // There are no sessions, so no timeout is reported.
        return 0;
    }

    public void setSessionTimeout(int aMinutes)
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " has no sessions");
    }

    /**
     * Requests and responses of this context are UTF-8 and are not set otherwise.
     */
    public String getRequestCharacterEncoding()
    {
        return "UTF-8";
    }

    public void setRequestCharacterEncoding(String aEncoding)
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " uses UTF-8 only");
    }

    public String getResponseCharacterEncoding()
    {
        return "UTF-8";
    }

    public void setResponseCharacterEncoding(String aEncoding)
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " uses UTF-8 only");
    }
}
