/*
 * Implements the URL scheme for jars stored in database tables and turns those URLs into
 * connections. For each ClassTableConfig, a handler builds one JdbcJarReader and an optional
 * JdbcJarWriter. Each URL encodes its reader: the host is an id derived from this handler's
 * identity hash, and the port is the reader's index in mReaders. createURL and getBaseURL build
 * such URLs, parseURL resolves and validates specs against them, and openConnection maps host and
 * port back to a reader and writer. shutdown closes the readers and unregisters the management
 * beans registered by the constructor.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

public class PegaJdbcURLHandler extends URLStreamHandler {

    private static final String VERSION = "$Id: PegaJdbcURLHandler.java 104165 2014-09-09 09:42:57Z SamOrtiz $";

    private static final AppServerBaseLogger log  = new AppServerBaseLogger(PegaJdbcURLHandler.class);

    static final String PEGA_JDBC_PROTOCOL = "pegajdbc";

    /**
     * Characters refused in the jar-name part of a path; '!' is allowed there because it ends the
     * jar name, whereas gInvalidChars2 also refuses it inside package and class names.
     */
    private static final String gInvalidChars1 = "\\:*?\"<>|#";
    private static final String gInvalidChars2 = "\\:*?\"<>|#!";


    private DataSource mDataSource;
    private JdbcJarReader[] mReaders;

    private JdbcJarWriter[] mWriters;

    /**
     * Parallel to mReaders and mWriters: index i of all three describes one table, and that index
     * is the URL port.
     */
    private String[] mTables;

    /**
     * Host of every URL this handler creates; openConnection and parseURL refuse any other host,
     * so a URL works only with the handler instance that made it.
     */
    private String mHostId;
    private SecurityManager mSecurityManager;

    private Set<ObjectName> registeredBeans = new HashSet<>();

    {
        // Read once per instance; it decides whether bean registration and URL creation run inside
        // AccessController.doPrivileged.
        mSecurityManager = System.getSecurityManager();
    }


    private PegaJdbcURLHandler() {
        super();
    }


    /**
     * Throws for an empty config list, an unusable reader, or an unusable writer for a writable
     * table. No field is assigned until every table has been set up. A table that is not writable
     * gets a null writer slot, which its connections treat as read-only.
     */
    public PegaJdbcURLHandler(DataSource aDataSource, ClassTableConfig[] aClassTableConfigs ) {
        super();

        if (aClassTableConfigs == null || aClassTableConfigs.length == 0) {
            throw new IllegalArgumentException("One or more configurations must be supplied to PegaJdbcURLHandler");
        }

        JdbcJarReader[] readers = new JdbcJarReader[aClassTableConfigs.length];
        JdbcJarWriter[] writers = new JdbcJarWriter[aClassTableConfigs.length];
        String[] tableNames = new String[aClassTableConfigs.length];

        for (int idx = 0; idx < aClassTableConfigs.length; ++idx) {
            JdbcJarReader reader = aClassTableConfigs[idx].createReader(aDataSource, this);
            String table = aClassTableConfigs[idx].getTableName();

           
            if (!reader.isUsable()) throw new IllegalStateException("Unable to initialize JdbcJarReader for table \"" + table + "\"");

            tableNames[idx] = table;

            readers[idx] = reader;

            if(mSecurityManager == null)
            {
                registerMBeanForReader(reader, table);
            } else {
                AccessController.doPrivileged(new PegaJdbcURLHandlerClosure(this, reader, table));
            }

            if (aClassTableConfigs[idx].isWriteable()) {
                writers[idx] = aClassTableConfigs[idx].createWriter(aDataSource, 1);
                if (!writers[idx].isUsable()) throw new IllegalStateException("Unable to initialize JdbcJarWriter for table \"" + table + "\"");
            } else {
                writers[idx] = null;
            }
        }

        mDataSource = aDataSource;
        mTables = tableNames;
        mReaders = readers;
        mWriters = writers;

        mHostId = String.valueOf(Math.abs(System.identityHashCode(this)));
    }


    /**
     * The bean name joins the table name with this handler's identity hash, so two handlers
     * serving the same table register under different names. A failed registration is only logged,
     * and its name is not recorded for shutdown.
     */
    protected void registerMBeanForReader(Object aReader, String aTable) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        String simpleName = "com.lanritec.PegaBootLoader:name=jdbcReader." + aTable;
        simpleName += ",id=\"" + System.identityHashCode(this) + "\"";
        ObjectName readerName = null;
        try {
            readerName = new ObjectName(simpleName);

            mbs.registerMBean(aReader, readerName);
            registeredBeans.add(readerName);
        } catch (Exception e) {
            
            log.warnForced("Unable to create MBean for: \"" + simpleName + "\", " + e.getLocalizedMessage());
        }
    }

    /**
     * Once mReaders is null, getBaseURL returns null and createURL throws MalformedURLException
     * because no reader index can be found. Beans that are no longer registered are skipped, and
     * unregistration errors are logged rather than thrown.
     */
    public void shutdown() {
        if (mReaders != null) {
            for (int idx = 0; idx < mReaders.length; ++idx) {
                mReaders[idx].shutdown();
            }
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        for (ObjectName name : registeredBeans) {
            try {
                if (mbs.isRegistered(name)) {
                    mbs.unregisterMBean(name);
                }
            } catch (Exception ex){
                log.warnForced("Unable to UnRegister MBean for: \"" + name.getCanonicalName() + "\", " + ex.getLocalizedMessage());
            }
        }
        registeredBeans.clear();

        mDataSource = null;
        mReaders = null;
    }

    /**
     * Matches the table name exactly and returns that reader's root URL "/". It returns null for
     * an unknown table, after shutdown, or when the URL cannot be built.
     */
    public URL getBaseURL(String aTableName){

        URL baseJdbcURL = null;
        try{
            JdbcJarReader reader = null;

            if (mReaders != null) {
                for (int idx = 0; idx < mTables.length; ++idx) {
                    if (mTables[idx].equals(aTableName)) {
                        reader = mReaders[idx];
                        break;
                    }
                }
                if (reader != null) baseJdbcURL = createURL(reader, "/");
            }

        } catch (MalformedURLException mue) {
        }
        return baseJdbcURL;
    }

    /**
     * The port is the reader's position in mReaders, found by identity, so aReader must be one
     * this handler created. Under a security manager, a MalformedURLException or RuntimeException
     * raised inside doPrivileged is unwrapped and rethrown as itself.
     */
    public URL createURL(JdbcJarReader aReader, String aFile) throws MalformedURLException {
        int port = -1;
        if (mReaders != null) {
            for (int idx = 0; idx < mReaders.length; ++idx) {
                if (mReaders[idx] == aReader) {
                    port = idx;
                    break;
                }
            }
        }

        if(port == -1 || aFile == null)
            throw new MalformedURLException("Invalid data supplied to createURL");

        URL theURL = null;

        if(mSecurityManager == null)
        {
            theURL = _createURL_privact(port, aFile);
        }

        else {

            try
            {
                final int fport = port;

                theURL = (URL) AccessController.doPrivileged(new PegaJdbcURLHandlerClosure2(this, fport, aFile));
            }

            catch(PrivilegedActionException pex)
            {
                Throwable t = pex.getCause();
                if (t instanceof MalformedURLException) {
                    throw (MalformedURLException) t;
                }
                else if (t instanceof  RuntimeException) {
                    throw (RuntimeException) t;
                }
            }

        }

        return theURL;
    }

    protected URL _createURL_privact(int port, String aFile) throws MalformedURLException {
        // Passing this handler binds the URL to this instance, so opening the URL or resolving a
        // relative spec against it is routed here.
        return new URL(PEGA_JDBC_PROTOCOL, mHostId, port, aFile, this);
    }



    /**
     * Reverses createURL: the host must be this handler's id, and the port must be a valid reader
     * index, which then selects the reader and writer.
     */
    @Override
    protected URLConnection openConnection(URL aU) throws IOException {

        String host = aU.getHost();
        int port = aU.getPort();

        if (!mHostId.equals(host)) throw new MalformedURLException("Invalid host name for this PegaJdbcURLHandler instance");
        if (port < 0 || port >= mReaders.length) throw new MalformedURLException("Invalid port number for this PegaJdbcURLHandler instance");

        return new PegaJdbcURLConnection(aU, mReaders[port], mWriters[port]);
    }

    /**
     * An authority "//host:port" replaces host and port, and a spec starting with '/' replaces the
     * path; any other spec is relative. Against "/app.jar!/com/acme/Bar.class", the base is cut
     * after the last '/' that follows '!', so "Foo.class" gives "/app.jar!/com/acme/Foo.class". If
     * the base has no '!', the spec is appended to the whole base path.
     */
    protected void parseURL(URL aU, String aSpecString, int aStart, int aLimit
    ) {


        String protocol = aU.getProtocol();
        if (!PEGA_JDBC_PROTOCOL.equals(protocol)) {
            throw new IllegalArgumentException("unsupported protocol for PegaJdbcURLHandler: " + protocol);
        }

        String spec = "";
        if (aStart < aLimit) {
            spec = aSpecString.substring(aStart, aLimit);
        }
        aLimit -= aStart;

        String path = aU.getPath();
        String host = aU.getHost();
        int port = aU.getPort();

        int pos = 0;
        if (spec.startsWith("//")) {
            int hostLimit;
            int hostStart = 2;
            hostLimit = spec.indexOf('/', hostStart);
            if (hostLimit == -1) {
                hostLimit = aLimit;
                path = "";
            }


            // The port is parsed only when characters follow the ':'. A non-numeric port leaves
            // the earlier port in place for the range check below.
            int at = spec.indexOf(':', hostStart);
            if (at>hostLimit || at==-1)
                at = hostLimit;
            if ((at < hostLimit-1) )  {
                try {
                    port = Integer.parseInt(spec.substring(at+1, hostLimit));
                } catch (NumberFormatException ne) {
                }
            }

            host = spec.substring(hostStart, at);
            pos = hostLimit;
        }

        if (pos < aLimit && spec.charAt(pos) == '/') {
            path = spec.substring(pos, aLimit);
        } else if (aLimit > pos) {

            if (path == null || path.equals("")) {
                path = "/";
            }
            int ofs = path.length();
            int last = ofs;
            int klude = path.indexOf('!');
            if(klude >= 0) {
                int slash = path.lastIndexOf('/');
                if(slash > klude) {
                    last = slash + 1;
                }
            }
            if (last == 0) {
                path = spec.substring(pos, aLimit);
            } else {
                path = path.substring(0, last) + spec.substring(pos, aLimit);
            }
        }

        if (path == null)
            path = "";

        // Checked after resolution, so a spec naming another handler's host or an out-of-range
        // index is refused with IllegalArgumentException.
        if (!mHostId.equals(host)) throw new IllegalArgumentException("Invalid host name for this PegaJdbcURLHandler instance");

        if (port < 0 || port >= mReaders.length) throw new IllegalArgumentException("Invalid port number for this PegaJdbcURLHandler instance");

        path = canonicalizePath(path);


        String errorMessage = null;

        // States: 0 expects the leading '/'; 1 reads the jar path; 2 follows a '.' in the jar name
        // and refuses another '.' or a '/'; 3 requires '/' right after '!'; 4 starts a package or
        // class segment; 5 reads the rest of a segment. In state 5, a '.' sets nameOnly, so no '/'
        // may follow. "/app.jar!/com/acme/Foo.class" passes, while "/app.jar/x" fails at the '/'
        // in state 2.
        int state = 0;
        boolean nameOnly = false;

        for (pos = 0; pos < path.length(); pos++) {
            final char ch = path.charAt(pos);
            if(state == 0) {
                if(ch != '/') {
                    errorMessage = "'/' must be first character of file path";
                    break;
                }
                state = 1;
            }
            else if(state == 1) {
                if(gInvalidChars1.indexOf(ch) > -1) {
                    errorMessage = "invalid character \"" + ch + "\" in file path";
                    break;
                }
                if(ch == '.')
                    state = 2;
                else if(ch == '!')
                    state = 3;
            }
            else if(state == 2) {
                if(gInvalidChars1.indexOf(ch) > -1){
                    errorMessage = "invalid character '" + ch + "' in file path";
                    break;
                }

                if(ch == '/') {
                    errorMessage = "invalid syntax, must have '!' delimiter before package/class specification";
                    break;
                }

                if (ch == '.') {
                    errorMessage = "invalid syntax, multiple '.' not permitted in filename";
                    break;
                } else if (ch == '!')
                    state = 3;

            }
            else if(state == 3) {
                if(ch != '/') {
                    errorMessage = "invalid syntax, '/' must follow the '!' delimiter";
                    break;
                }
                state = 4;
            }
            else if(state == 4) {
                if(gInvalidChars2.indexOf(ch) > -1) {
                    errorMessage = "invalid character '" + ch + "' in package or class name";
                    break;
                }
                state = 5;
            }
            else if(state == 5) {
                if (ch == '/') {
                    if(nameOnly) {
                        errorMessage = "invalid syntax, '/' not permitted after '.' in class name";
                        break;
                    }
                    state = 4;
                }
                else if(ch == '.') {
                    nameOnly = true;
                }
                else if(gInvalidChars2.indexOf(ch) > -1) {
                    errorMessage = "invalid character '" + ch + "' in package or class name";
                    break;
                }
            }
        }

        // Only characters are checked, not the final state, so paths that stop early, such as
        // "/app.jar!/", pass here and the connection then has no entry to read.
        if(errorMessage != null)
            throw new IllegalArgumentException(errorMessage);

        setURL(aU, PEGA_JDBC_PROTOCOL, host, port, null, null, path, null, null);
    }



    /**
     * Adds the hashes of protocol, lower-cased host, file and ref, plus the port or, if it is -1,
     * the default port. Lower-casing the host keeps this consistent with the case-insensitive
     * hostsEqual.
     */
    protected int hashCode(URL aU) {
         int h = 0;

         String protocol = aU.getProtocol();
         if (protocol != null)
             h += protocol.hashCode();

         String host = aU.getHost();
         if (host != null)
             h += host.toLowerCase().hashCode();

         String file = aU.getFile();
         if (file != null)
             h += file.hashCode();

         if (aU.getPort() == -1)
             h += getDefaultPort();
         else
             h += aU.getPort();
         
         String ref = aU.getRef();

         

         if (ref != null)
             h += ref.hashCode();

         return h;
     }


    protected boolean hostsEqual(URL aU1, URL aU2) {
        if(aU1 == aU2)
            return true;
        
        if(aU1.getHost() != null && aU2.getHost() != null)
            return aU1.getHost().equalsIgnoreCase(aU2.getHost());
        else
            return aU1.getHost() == null && aU2.getHost() == null;

    }



    protected String toExternalForm(URL aU) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(PEGA_JDBC_PROTOCOL).append("://");
        sb.append(aU.getHost()).append(':').append(aU.getPort());
        sb.append(aU.getFile());
        return sb.toString();
    }

    /**
     * For "/a.jar!/com/./x/../Foo.class", removing "/./" gives "/a.jar!/com/x/../Foo.class", and
     * folding "/x/../" gives "/a.jar!/com/Foo.class". A ".." at the very start is dropped. A
     * trailing "/." or "/.." first gets a '/' appended so the loops match it, and repeated slashes
     * collapse last.
     */
    private static String canonicalizePath(String path)
    {

        int dirIndex;
        if (path.endsWith("/..") || path.endsWith("/."))
        {
            path = path + '/';
        }

        while ((dirIndex = path.indexOf("/./")) >= 0)
        {
            path = path.substring(0, dirIndex + 1) + path.substring(dirIndex + 3);
        }
        if (path.endsWith("/."))
        {
            path = path.substring(0, path.length() - 1);
        }

        while ((dirIndex = path.indexOf("/../")) >= 0)
        {
            if (dirIndex != 0)
            {
                path = path.substring(0, path.lastIndexOf('/', dirIndex - 1)) + path.substring(dirIndex + 3);
            }
            else
            {
                path = path.substring(dirIndex + 3);
            }
        }

        while ((dirIndex = path.indexOf("//")) >= 0)
        {
            path = path.substring(0, dirIndex + 1) + path.substring(dirIndex + 2);
        }

        return path;
    }

    /**
     * Returns the first non-null codeset map in table order, or null if no reader has one.
     */
    public Map<String, String> getCodesetVersionsMap(){

        JdbcJarReader reader;
        Map toReturn;
        for (int index = 0; index < mReaders.length; index++){
            reader = mReaders[index];
            if (reader == null) continue;
            toReturn = reader.getCodeSetVersionsMap();
            if (toReturn == null) continue;
            return toReturn;
        }
        return null;

    }


    /**
     * Hands the hash to every non-null writer and reader, whichever table they serve.
     */
    public void setAssemblerHash(String aAssemblerHash) {
        for (JdbcJarWriter writer : mWriters) {
            if (writer == null) continue;
            writer.setAssemblerHash(aAssemblerHash);
        }

        for (JdbcJarReader reader : mReaders) {
            if (reader == null) continue;
            reader.setAssemblerHash(aAssemblerHash);
        }
    }
}
