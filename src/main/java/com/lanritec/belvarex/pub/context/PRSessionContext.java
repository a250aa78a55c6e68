package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.security.Principal;

import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

/**
 * This class wraps the interface to the javax.ejb.SessionContext interface,
 * preventing as much of an API dependency on EJBs from being passed around the
 * runtime.
 * 
 * 
 */

public class PRSessionContext implements IPRSessionContext
{
    /**
     * Fixed serialization id, declared although the class itself implements no serialization
     * methods.
     */
    static final long          serialVersionUID   = 1605070119251920000L;

    /**
     * Every attribute starts as UNSPECIFIED and the transaction type as NONE. If
     * canWeCommitOurConnections is called before a transaction type is set, it throws.
     */
    public PRSessionContext(SessionContext aCtx)
    {
        // All the caller, transaction and rollback calls delegate to this container context.
        containerContext = aCtx;
        ejbTransactionAttribute = TransactionAttribute.UNSPECIFIED;
        whoDoesLocking = LockAttribute.UNSPECIFIED;
        whoDoesSaveInOwnTransaction = SaveInOwnTransactionAttribute.UNSPECIFIED;
        whoDoesUniqueID = UniqueIDAttribute.UNSPECIFIED;
        mTransactionType = TransactionType.NONE;
        whoDoesSave = SaveAttribute.UNSPECIFIED;
    }

    /**
     * Records how this invocation splits transaction, locking, saving and unique-id work between
     * the container and the code. It must be called before the transaction type is read.
     */
    public void setAttributesForInvocation(TransactionAttribute transAttribute, LockAttribute lockAttribute, SaveInOwnTransactionAttribute saveInOwnTransactionAttribute, UniqueIDAttribute uniqueIDAttribute, SaveAttribute saveAttribute)
    {
        // SUPPORTS is rejected before any state changes, so a failed call leaves the previous
        // attributes in place.
        if(transAttribute == TransactionAttribute.SUPPORTS)
        {
        	// None of the attribute arguments are checked for null; the debug message below calls
        	// toString on three of them.
        	throw new PRRuntimeException("BelvaRex does not allow 'SUPPORTS' EJB transaction attribute because it can not reliably tell if a transaction is open or not.  Use another attribute.");
        }
       
        // The Throwable is passed only so the debug log records the stack of the caller.
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Setting transaction attribute to: " + transAttribute.toString() + ", log atttribute to: " + lockAttribute.toString() + ", SaveInOwnTransactionAttribute attribute to: " + saveInOwnTransactionAttribute.toString(), new Throwable());
        }
        // All five attributes are assigned together, so none of them keep a value from an earlier
        // invocation.
        ejbTransactionAttribute = transAttribute;
        whoDoesLocking = lockAttribute;
        whoDoesSaveInOwnTransaction = saveInOwnTransactionAttribute;
        whoDoesUniqueID = uniqueIDAttribute;
        whoDoesSave = saveAttribute;        
        
        // Under bean-managed transactions the transaction type is left as it was, and is expected
        // to be set through setTransactionType.
        if (false == IsBeanManaged())
        {
            // Runs after ejbTransactionAttribute is assigned because it reads that field.
            setTransactionTypeUsingTransactionAttribute();
        }
    }

    /**
     * True for MANDATORY, REQUIRED and REQUIRES_NEW, the attributes under which the container
     * supplies the transaction.
     */
    public boolean isContainerProvidingOurTransaction()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Current transaction attribute is: " + ejbTransactionAttribute.toString(), new Throwable());
        }
        // The BEAN check cannot change the result, because BEAN is none of the three values
        // listed.
        return (ejbTransactionAttribute != TransactionAttribute.BEAN &&
                (ejbTransactionAttribute == TransactionAttribute.MANDATORY ||
                ejbTransactionAttribute == TransactionAttribute.REQUIRED ||
                ejbTransactionAttribute == TransactionAttribute.REQUIRES_NEW));
    }

    /**
     * True for NEVER and NOT_SUPPORTED: the container runs the call but no container transaction
     * is active.
     */
    public boolean isContainerManagedButNoTransaction()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Current transaction attribute is: " + ejbTransactionAttribute.toString(), new Throwable());
        }
        // As in the method above, the BEAN check is implied by the listed values.
        return (ejbTransactionAttribute != TransactionAttribute.BEAN &&
                (ejbTransactionAttribute == TransactionAttribute.NEVER ||
                ejbTransactionAttribute == TransactionAttribute.NOT_SUPPORTED));
    }

    /**
     * True only when transactions are managed through a bean, that is, the attribute is BEAN.
     */
    public boolean IsBeanManaged()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Current transaction attribute is: " + ejbTransactionAttribute.toString(), new Throwable());
        }
        return (ejbTransactionAttribute == TransactionAttribute.BEAN);
    }

    /**
     * True only when saves in their own transaction go through the database bean.
     */
    public boolean isUsingSaveInOwnTransactionBean()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Current Conclusion Cache Attribute: " + whoDoesSaveInOwnTransaction.toString(), new Throwable());
        }
        return (whoDoesSaveInOwnTransaction == SaveInOwnTransactionAttribute.USE_DATABASE_BEAN);
    }

    /**
     * True only when locking goes through the locking bean.
     */
    public boolean isLockingWithLockBean()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Current locking attribute: " + whoDoesLocking.toString(), new Throwable());
        }
        return (whoDoesLocking == LockAttribute.USE_LOCKING_BEAN);
    }

    /**
     * UNSPECIFIED and DO_UNIQUE_ID_MYSELF both give false.
     */
    public boolean isGettingUniqueIDFromBean()
    {
        return (whoDoesUniqueID == UniqueIDAttribute.USE_UNIQUE_ID_BEAN);
    }

    /**
     * UNSPECIFIED and DO_SAVE_MYSELF both give false.
     */
    public boolean isSavingWithDatabaseBean()
    {
        return (whoDoesSave == SaveAttribute.USE_DATABASE_BEAN);
    }

    public Principal getCallerPrincipal()
    {
        return containerContext.getCallerPrincipal();
    }

    public UserTransaction getUserTransaction()
    {
        return containerContext.getUserTransaction();
    }

    public void setRollbackOnly()
    {
        containerContext.setRollbackOnly();
    }

    /**
     * Marks the container transaction for rollback and also keeps the exception, so later code can
     * report why.
     */
    public void setRollbackOnly(Exception ex)
    {
        containerContext.setRollbackOnly();
        setRollbackException(ex);
    }

    public boolean getRollbackOnly()
    {
        return containerContext.getRollbackOnly();
    }

    /**
     * Only records the exception. Unlike setRollbackOnly(Exception), it does not mark the
     * transaction.
     */
    public void setRollbackException(Exception ex)
    {
        RollbackException = ex;
    }

    public Exception getRollbackException()
    {
        return RollbackException;
    }

    /**
     * Needed in the bean-managed case, where setAttributesForInvocation leaves the type unchanged.
     */
    public void setTransactionType(TransactionType aType)
    {
        mTransactionType = aType;
    }

    /**
     * NEVER or NOT_SUPPORTED give ETIER_CMT_JDBC, and every other attribute gives ETIER_CMT. This
     * includes UNSPECIFIED, since only BEAN is kept out by the caller.
     */
    public void setTransactionTypeUsingTransactionAttribute()
    {
        if (isContainerManagedButNoTransaction())
        {
            mTransactionType = TransactionType.ETIER_CMT_JDBC;
        }
        else
        {
            mTransactionType = TransactionType.ETIER_CMT;
        }
    }

    /**
     * Resets the type to NONE, so canWeCommitOurConnections throws until a new type is set.
     */
    public void endTransaction()
    {
        mTransactionType = TransactionType.NONE;
    }
    
    public TransactionType getTransactionType()
    {
        return mTransactionType;
    }

    /**
     * True only for the two JDBC types where this code commits its own connections. It is false
     * for WEBTIER_JDBC, ETIER_BMT_JTA and ETIER_CMT, and it throws for NONE.
     */
    public boolean canWeCommitOurConnections()
    {
        switch (mTransactionType)
        {
            case ETIER_BMT_JDBC:
            case ETIER_CMT_JDBC:
                return true;
            case NONE:
                // An unset type is treated as an error rather than as "cannot commit".
                throw new RuntimeException("Cannot determine our transaction type because none has been set!");
        }

        return false;
    }

    /**
     * A typesafe constant class rather than an enum. Instances are compared with ==, which works
     * only because the constructors are private and every value is one of the shared constants
     * below.
     */
    public static class TransactionAttribute
    {
        /*** BEAN Management means we are also managing our transactions with an EJB (either a JDBCTransaction Bean or a JTATransaction bean) */
        public static final TransactionAttribute BEAN          = new TransactionAttribute("BEAN");
        /*** NEVER means no transactions for us ... we're totally outside a transacaotion */
        public static final TransactionAttribute NEVER         = new TransactionAttribute("NEVER");
        /*** REQUIRED means the EJB container will control our transactions unless a) we're already running in one or b) the client has not opened one, in which case no transaction is opened */
        public static final TransactionAttribute REQUIRED      = new TransactionAttribute("REQUIRED");
        /*** REQUIRES_NEW means the EJB container will control our transactions for us and will NOT piggyback on top of a running transaction */
        public static final TransactionAttribute REQUIRES_NEW  = new TransactionAttribute("REQUIRES_NEW");
        /*** MANDATORY means the EJB container will control our transactions unless no transaction is running, in which case an error occurs */
        public static final TransactionAttribute MANDATORY     = new TransactionAttribute("MANDATORY");
        /*** SUPPORTS means if a client has started a transaction on the connection then we will participate with it, otherwise we won't */
        public static final TransactionAttribute SUPPORTS      = new TransactionAttribute("SUPPORTS");
        /*** NOT_SUPPORTED means if an outside transaction is running, then we'll suspend it while executing and resume it before reutrning */
        public static final TransactionAttribute NOT_SUPPORTED = new TransactionAttribute("NOT_SUPPORTED");
        /*** UNSPECIFIED means that we don't know */
        public static final TransactionAttribute UNSPECIFIED   = new TransactionAttribute("UNSPECIFIED");

        /**
         * Used only by toString, and null for an instance made by the no-argument constructor.
         */
        private String mName;

        /**
         * Not called anywhere in this class. It only stops outside construction.
         */
        private TransactionAttribute()
        {
        }

        private TransactionAttribute(String aName)
        {
            mName = aName;
        }

        public String toString()
        {
            return mName;
        }
    }

    /**
     * Says whether locking is done by this code or by the locking bean. Values are compared with
     * ==.
     */
    public static class LockAttribute
    {
        public static final LockAttribute DO_LOCKING_MYSELF = new LockAttribute("DO_LOCKING_MYSELF");
        public static final LockAttribute USE_LOCKING_BEAN = new LockAttribute("USE_LOCKING_BEAN");
        public static final LockAttribute UNSPECIFIED = new LockAttribute("UNSPECIFIED");

        private String mName;

        private LockAttribute()
        {
        }

        private LockAttribute(String aName)
        {
            mName = aName;
        }

        public String toString()
        {
            return mName;
        }
    }
    /**
     * Says whether a save in its own transaction is done directly or through the database bean.
     * Values are compared with ==.
     */
    public static class SaveInOwnTransactionAttribute
    {
        public static final SaveInOwnTransactionAttribute DO_SAVE_MYSELF = new SaveInOwnTransactionAttribute("DO_SAVE_MYSELF");
        public static final SaveInOwnTransactionAttribute USE_DATABASE_BEAN = new SaveInOwnTransactionAttribute("USE_DATABASE_BEAN");
        public static final SaveInOwnTransactionAttribute UNSPECIFIED = new SaveInOwnTransactionAttribute("UNSPECIFIED");

        private String mName;

        private SaveInOwnTransactionAttribute(String aName)
        {
            mName = aName;
        }

        public String toString()
        {
            return mName;
        }
    }    
    /**
     * Values carry no name and do not override toString, so logs show the default Object text.
     * They are compared only with ==.
     */
    public static class UniqueIDAttribute
    {
        public static final UniqueIDAttribute DO_UNIQUE_ID_MYSELF = new UniqueIDAttribute();
        public static final UniqueIDAttribute USE_UNIQUE_ID_BEAN = new UniqueIDAttribute();
        public static final UniqueIDAttribute UNSPECIFIED = new UniqueIDAttribute();

        private UniqueIDAttribute()
        {
        }
    }    

    /**
     * Says whether saves are done directly or through the database bean. Values are compared with
     * ==.
     */
    public static class SaveAttribute
    {
        public static final SaveAttribute DO_SAVE_MYSELF = new SaveAttribute("DO_SAVE_MYSELF");
        public static final SaveAttribute USE_DATABASE_BEAN = new SaveAttribute("USE_DATABASE_BEAN");
        public static final SaveAttribute UNSPECIFIED = new SaveAttribute("UNSPECIFIED");

        private String mName;

        private SaveAttribute(String aName)
        {
            mName = aName;
        }

        public String toString()
        {
            return mName;
        }
    }

    /**
     * The description strings are stored but no accessor is shown here. Code compares the
     * constants themselves.
     */
    public enum TransactionType
    {
        /*** No transaction type */
        NONE("No active transaction"),

        /*** Lightweight trasactions by the web tier */
        WEBTIER_JDBC("Web Tier JDBC"),

        /*** Bean-managed trasactions .. which means our bean is controling transactions using raw JDBC */
        ETIER_BMT_JDBC("Enterprise Tier bean managed using JDBC"),
        /*** Bean-managed trasactions .. which means our bean is controling transactions using JTA */
        ETIER_BMT_JTA("Enterprise Tier bean managed using JTA"),

        /*** Container-managed trasactions .. which means the container will manage our transactions for us using JTA */
        ETIER_CMT("Enterprise Tier container provided transaction"),
        /*** Container-managed without a container transaction .. which means we commit our own JDBC connections */
        ETIER_CMT_JDBC("Enterpise Tier without container transaction");

        private TransactionType(String aName)
        {
            mName = aName;
        }

        private String mName;
    }

    /**
     * The lifetime of this context is bound to the container context passed in at construction.
     */
    private SessionContext containerContext;
    private TransactionAttribute ejbTransactionAttribute;
    private LockAttribute whoDoesLocking;
    private SaveInOwnTransactionAttribute whoDoesSaveInOwnTransaction;
    private UniqueIDAttribute whoDoesUniqueID;
    private SaveAttribute whoDoesSave;
    private TransactionType mTransactionType;
    /**
     * Remains null until a rollback exception is recorded.
     */
    private Exception RollbackException;

    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION         = ModuleVersion.register("$Id: PRSessionContext.java 0 2019-10-10 14:59:54Z - $");
    /**
     * Shared by all instances. Every debug call above checks isDebugEnabled first, so the
     * Throwable is created only when debug logging is on.
     */
    private final static LogHelper oLog        = new LogHelper(PRSessionContext.class);
}
