package com.lanritec.belvarex.ra.spi;

import com.lanritec.belvarex.ra.cci.PRConnectionFactoryImpl;
import com.lanritec.belvarex.ra.priv.PRResourceNode;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * PRManagedConnectionFactoryImpl implements ManagedConnectionFactory and provides methods to create Managed Connections with a specified subject and a
 * connection request information. It also provides connection getter and setter methods. The connection properties are used to map connections for a specific
 * user with a managed connection.
 *
 */
public class PRManagedConnectionFactoryImpl implements ManagedConnectionFactory, Serializable {

    private static final String VERSION = "$Id: PRManagedConnectionFactoryImpl.java 0 2024-03-15 20:42:05Z - $";

    static Logger oLog = Logger.getLogger("com.lanritec.belvarex.ra.spi");

    private static final long serialVersionUID = 1L;

    private transient PrintWriter mOut;

    private transient PropertyChangeSupport mChanges;

    /**
     * Not transient, so the factory's serialization writes this field and its value must be
     * serializable.
     */
    private PRResourceNode mPRTrigger = null;

    private String userName = "unknownUserName";

    private String password = "unknownPassword";

    private String connectionURL = "";

    private String asyncConnectionFactory = "";

    private String asyncQueue = "";

    private String namingFactory = "";

    /**
     * Constructor for PRManagedConnectionFactoryImpl. Creates an instance.
     */
    public PRManagedConnectionFactoryImpl() {
        // Must also be rebuilt in readObject, because the field is transient and would be null
        // after deserialization.
        mChanges = new PropertyChangeSupport(this);
        oLog.log(Level.FINE, "Creating Managed Connection Factory");
    }

    /**
     * Gets a connection factory object.
     * @param cxManager The application server provided connection manager.
     * @throws ResourceException Resource adapter internal error when the connection factory could not be created.
     */
    public Object createConnectionFactory(ConnectionManager cxManager) throws ResourceException {
        Object cf = null;
        oLog.log(Level.FINE, "Creating Connection Factory");
        try {
            cf = new PRConnectionFactoryImpl(this, cxManager);
        } catch (Exception e) {
            // Only the exception text is kept; the original stack trace and cause are dropped.
            throw new ResourceException(e.toString());
        }
        return cf;
    }

    /**
     * Gets a connection factory object.
     * @throws ResourceException Resource adapter internal error when the connection factory could not be created.
     */
    public Object createConnectionFactory() throws ResourceException {
        oLog.log(Level.FINE, "Creating Connection Factory");
        // Passes a null connection manager, so the created factory receives no application-server
        // manager.
        return new PRConnectionFactoryImpl(this, null);
    }

    /**
     * Gets a managed connection object for a ManagedConnectionFactory instance.
     * @param subject Caller's security context. Used to create a new Managed Connection.
     * @param cxRequestInfo Connection request info. Used to create a new Managed Connection.
     * @throws ResourceException Resource adapter internal error when the connection could not be created.
     */
    @Override
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        ManagedConnection mc = null;
        oLog.log(Level.FINE, "Creating Managed Connection");
        mc = new PRManagedConnectionImpl(this, subject, cxRequestInfo);
        if (oLog.isLoggable(java.util.logging.Level.FINE)) {
            oLog.log(Level.FINE, "Created Managed Connection: " + mc);
        }
        return mc;
    }

    /**
     * Finds the Managed connection in the connection set, for a specified subject and a connection request info.
     * @param connectionSet Collection of connections available for the application component pooling.
     * @param subject Caller's security context. Used to match Managed Connection.
     * @param cxRequestInfo Connection request info. Used to match Managed Connection.
     * @return The first matching PRManagedConnectionImpl in the set, or null if there is none.
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {

        // Returns the first PRManagedConnectionImpl found; isTheSameConnection always answers
        // true, so subject and request info never affect the choice, and entries of other types
        // are skipped.
        Iterator it = connectionSet.iterator();
        while (it.hasNext()) {
            Object obj = it.next();

            if (obj instanceof PRManagedConnectionImpl) {
                PRManagedConnectionImpl mc = (PRManagedConnectionImpl) obj;
                if (mc.isTheSameConnection()) {
                    if (oLog.isLoggable(java.util.logging.Level.FINE)) {
                        oLog.log(Level.FINE, "Found a matching Managed Connection");
                    }
                    return mc;
                }
            }
        }
        if (oLog.isLoggable(java.util.logging.Level.FINE)) {
            oLog.log(Level.FINE, "Could not find a matching Managed Connection");
        }
        return null;
    }

    /**
     * Set the log writer for this ManagedConnectionFactory instance. The Log Writer should be used by the resource adapter to log all the error/trace messages
     * and this ManagedConnectionFactory instance is used as the context for the logging. User can set a specific log writer for each ManagedConnectionFactory
     * instance.
     * @throws ResourceException Resource adapter internal error when the log writer attribute could not be set.
     */
    public void setLogWriter(PrintWriter out) throws ResourceException {
        mOut = out;
    }

    /**
     * Get the log writer for this ManagedConnectionFactory instance.
     * @throws ResourceException Resource adapter internal error when the log writer attribute could not be retrieved.
     */
    public PrintWriter getLogWriter() throws ResourceException {
        return mOut;
    }

    /**
     * Returns the hash code for this ManagedConnectionFactory, calculated from the UserName and Password.
     */
    @Override
    public int hashCode() {
        // The empty string hashes to 0, so the result is the sum of the user name and password
        // hashes, with null fields adding nothing.
        int hashcode = (new String("")).hashCode();
        if (userName != null) {
            hashcode += userName.hashCode();
        }
        if (password != null) {
            hashcode += password.hashCode();
        }
        return hashcode;
    }

    /**
     * Based on the <code>UserName</code> and the <code>Password</code>, this method returns if the two <code>ManagedConnectionFactory</code>s are
     * interchangeable.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PRManagedConnectionFactoryImpl)) {
            return false;
        }
        PRManagedConnectionFactoryImpl other = (PRManagedConnectionFactoryImpl) obj;
        // Throws NullPointerException if this factory's user name or password has been set to
        // null, although hashCode tolerates nulls.
        if (!userName.equals(other.getUserName())) {
            return false;
        }
        return password.equals(other.getPassword());
    }

    /**
     * Accepts a property change listener; the listener is not registered.
     * @param lis A PropertyChangeListener instance.
     */
    public void addPropertyChangeListener(PropertyChangeListener lis) {
    }

    /**
     * Restores the transient fields that defaultReadObject leaves null: listener support is
     * recreated and the log writer is cleared.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mChanges = new PropertyChangeSupport(this);
        mOut = null;
    }

    public void setTrigger(PRResourceNode aTrigger) {
        this.mPRTrigger = aTrigger;
    }

    public PRResourceNode getTrigger() {
        return mPRTrigger;
    }

    /*
     * Builds a map of the configuration properties from the current member values.
     */
    private Map setConfigProps() {

        // Builds a new map on every call, so callers may change it without affecting this factory;
        // null values are left out, while the empty-string defaults are included.
        Map mConfigProps = new HashMap();
        String userName = getUserName();
        if (userName != null) {
            mConfigProps.put("UserName", userName);
        }
        String password = getPassword();
        if (password != null) {
            mConfigProps.put("Password", password);
        }

        String namingFactory = getNamingFactory();
        if (namingFactory != null) {
            mConfigProps.put("NamingFactory", namingFactory);
        }
        String providerURL = getConnectionURL();
        if (providerURL != null) {
            mConfigProps.put("ProviderURL", providerURL);
        }

        String asyncConnectionFactory = getAsyncConnectionFactory();
        if (asyncConnectionFactory != null) {
            // The async settings are exposed under the JMS key names, not under their field names.
            mConfigProps.put("JMSConnectionFactory", asyncConnectionFactory);
        }
        String asyncQueue = getAsyncQueue();
        if (asyncQueue != null) {
            mConfigProps.put("JMSQueue", asyncQueue);
        }

        return mConfigProps;
    }

    /**
     * Calls the builder, so each call returns a new snapshot of the current settings.
     */
    public Map getConfigProps() {
        return setConfigProps();
    }

    public void setUserName(String aUserName) {
        userName = aUserName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    public String getPassword() {
        return password;
    }

    public void setConnectionURL(String aConnectionURL) {
        connectionURL = aConnectionURL;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public void setNamingFactory(String aNamingFactory) {
        namingFactory = aNamingFactory;
    }

    public String getNamingFactory() {
        return namingFactory;
    }

    public void setAsyncConnectionFactory(String aAsyncConnectionFactory) {
        asyncConnectionFactory = aAsyncConnectionFactory;
    }

    public String getAsyncConnectionFactory() {
        return asyncConnectionFactory;
    }

    public void setAsyncQueue(String aAsyncQueue) {
        asyncQueue = aAsyncQueue;
    }

    public String getAsyncQueue() {
        return asyncQueue;
    }
}
