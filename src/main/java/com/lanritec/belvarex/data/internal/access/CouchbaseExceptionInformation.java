/*
 * Translates a failure thrown during a Couchbase operation into one of the module's database
 * exception types. A static map groups client exception classes by category. isExceptionOfType
 * checks a throwable's runtime class name against one category's list.
 * createExceptionDueToDBFailure tests the categories in turn, picking the wrapper for the first
 * match and a plain DatabaseException otherwise. The map is filled once when the class loads and
 * is only read afterwards.
 */
package com.lanritec.belvarex.data.internal.access;

import com.couchbase.client.core.BackpressureException;
import com.couchbase.client.core.BucketClosedException;
import com.couchbase.client.core.DocumentConcurrentlyModifiedException;
import com.couchbase.client.core.DocumentMutationLostException;
import com.couchbase.client.core.ReplicaNotAvailableException;
import com.couchbase.client.core.ReplicaNotConfiguredException;
import com.couchbase.client.core.RequestCancelledException;
import com.couchbase.client.core.ServiceNotAvailableException;
import com.couchbase.client.core.config.ConfigurationException;
import com.couchbase.client.core.endpoint.SSLException;
import com.couchbase.client.core.endpoint.kv.AuthenticationException;
import com.couchbase.client.core.env.EnvironmentException;
import com.couchbase.client.core.state.NotConnectedException;
import com.couchbase.client.java.error.DocumentAlreadyExistsException;
import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouchbaseExceptionInformation
{
    private static final String VERSION =
            ModuleVersion.register ("$Id: CouchbaseExceptionInformation.java 206116 2016-07-31 16:35:24Z AlexMorgan $");

    private static final LogHelper oLog = new LogHelper (CouchbaseExceptionInformation.class);

    /**
     * Categories used as keys into the exceptions map; each constant has exactly one list of
     * client exception classes.
     */
    private enum ExceptionType
    {
        oConnection,
        oConstraint,
        oDuplicate,
        oOther
    }

    /**
     * Filled by an instance initializer of an anonymous HashMap subclass, so the lists exist as
     * soon as the class loads. No class appears in two lists, so a given throwable can match at
     * most one category.
     */
    @SuppressWarnings ("rawtypes")
    private static Map<ExceptionType, List<Class>> exceptions =
            new HashMap<ExceptionType, List<Class>> ()
            {
                // Declared because the anonymous subclass inherits Serializable from HashMap.
                private static final long serialVersionUID = 1L;

                {
                    put (ExceptionType.oConnection,
                            Arrays.asList (new Class[] {AuthenticationException.class, BucketClosedException.class, ConfigurationException.class,
                                    EnvironmentException.class, NotConnectedException.class, ReplicaNotAvailableException.class,
                                    ReplicaNotConfiguredException.class}));
                    put (ExceptionType.oConstraint,
                            Arrays.asList (new Class[] {DocumentConcurrentlyModifiedException.class, DocumentMutationLostException.class}));
                    put (ExceptionType.oDuplicate, Arrays.asList (new Class[] {DocumentAlreadyExistsException.class}));
                    put (ExceptionType.oOther,
                            Arrays.asList (new Class[] {SSLException.class, BackpressureException.class, ServiceNotAvailableException.class,
                                    RequestCancelledException.class}));

                }
            };

    // Matches on the exact class name, so subclasses of the listed exceptions do not match
    private static boolean isExceptionOfType (Throwable aEx, ExceptionType type)
    {
        // All four categories are put into the map, so get returns a list, not null, for every
        // ExceptionType.
        for (Class cls : exceptions.get (type))
        {
            if (aEx.getClass ().getName ().equals (cls.getName ()))
                return true;
        }
        return false;
    }

    /**
     * aMainCause must not be null, since each check reads its runtime class. For example, a
     * NotConnectedException becomes a ConnectionException carrying aDBName. A subclass of
     * DocumentAlreadyExistsException matches no list by name and falls through to a plain
     * DatabaseException. The message id and severity pass unchanged into whichever exception is
     * built.
     */
    public static DatabaseException createExceptionDueToDBFailure (Throwable aMainCause,
            String aMsgID, int aSeverity, String aDBName)
    {
        if (isExceptionOfType (aMainCause, ExceptionType.oConnection))
            return new ConnectionException (aMainCause, null, aMsgID, null, aSeverity, null, null, aDBName);

        if (isExceptionOfType (aMainCause, ExceptionType.oConstraint))
            return new IntegrityConstraintViolationException (aMainCause, null, aMsgID, null, aSeverity, null, null);

        if (isExceptionOfType (aMainCause, ExceptionType.oDuplicate))
            return new DuplicateKeyException (aMainCause, null, aMsgID, null, aSeverity, null, null);

        // Any other failure is reported as a generic database exception
        return new DatabaseException (aMainCause, null, aMsgID, null, aSeverity, null, null);
    }
}
