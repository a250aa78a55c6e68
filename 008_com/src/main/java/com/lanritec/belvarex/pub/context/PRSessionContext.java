package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.security.Principal;

import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

  /**
   * PRSessionContext handles getting information out of an EJB session context so
   * that it can be consumed by the BelvaRex engine.  It sits on top of the container's
   * SessionContext and adds engine-specific information.
   */
public class PRSessionContext
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: PRSessionContext.java,v 1.9 2006/04/26 21:06:13 jdoe Exp $");

	/**
	 * This class does not implement Serializable, so this serialVersionUID field has no effect.
	 */
	static final long serialVersionUID = 1605070119251920000L;

  private SessionContext containerContext;
  private TransactionAttribute ejbTransactionAttribute;
  private LockAttribute whoDoesLocking;
  private ConclusionCacheAttribute whoDoesConclusionCacheUpdates;
  /**
   * This field stays null until setRollbackException or setRollbackOnly(Exception) is called.
   */
  private Exception RollbackException;

  /**
   * Every attribute starts as UNSPECIFIED, so all the is* queries return false until
   * setAttributesForInvocation is called.
   */
  public PRSessionContext(SessionContext aCtx)
  {
    containerContext = aCtx;
    ejbTransactionAttribute = TransactionAttribute.UNSPECIFIED;
    whoDoesLocking = LockAttribute.UNSPECIFIED;
    whoDoesConclusionCacheUpdates = ConclusionCacheAttribute.UNSPECIFIED;
  }


  /**
   * Set the attributes for EJB-specific resources for later querying.
   *
   * @param  aTransactionAttribute        Enum TransactionAttribute, perhaps UNSPECIFIED; SUPPORTS is rejected
   * @param  aLockAttribute               Enum LockAttribute, perhaps UNSPECIFIED
   * @param  aConclusionCacheUpdateType   Enum ConclusionCacheAttribute, perhaps UNSPECIFIED
   */
  public void setAttributesForInvocation(TransactionAttribute aTransactionAttribute,
      LockAttribute aLockAttribute, ConclusionCacheAttribute aConclusionCacheUpdateType)
  {
    // SUPPORTS is rejected before any field is assigned, so a rejected call leaves the earlier
    // attributes unchanged.
    if (aTransactionAttribute == TransactionAttribute.SUPPORTS)
      throw new PRRuntimeException
        ("BelvaRex does not allow 'SUPPORTS' EJB transaction attribute because it can not reliably tell"
        + " if a transaction is open or not.  Use another attribute.");
    // null and UNSPECIFIED are accepted as they are. Both make the related is* queries return
    // false.
    ejbTransactionAttribute = aTransactionAttribute;
    whoDoesLocking = aLockAttribute;
    whoDoesConclusionCacheUpdates = aConclusionCacheUpdateType;
  }

  /**
   * Query the engine for a state of what transaction it is working under
   *
   * @return   boolean indicating that the container provides the transaction
   */
  public boolean isContainerProvidingOurTransaction()
  {
    // Only MANDATORY, REQUIRED and REQUIRES_NEW count as a container-provided transaction. The
    // BEAN test adds nothing, because BEAN is never one of those three.
    return (ejbTransactionAttribute != TransactionAttribute.BEAN &&
            (ejbTransactionAttribute == TransactionAttribute.MANDATORY ||
             ejbTransactionAttribute == TransactionAttribute.REQUIRED ||
             ejbTransactionAttribute == TransactionAttribute.REQUIRES_NEW));
  }

  /**
   * Query the engine for a state of what transaction it is working under
   *
   * @return   boolean indicating container management without a transaction
   */
  public boolean isContainerManagedButNoTransaction()
  {
    // NEVER and NOT_SUPPORTED mean the container manages the call but no transaction is open.
    // UNSPECIFIED matches neither method.
    return (ejbTransactionAttribute != TransactionAttribute.BEAN &&
            (ejbTransactionAttribute == TransactionAttribute.NEVER ||
             ejbTransactionAttribute == TransactionAttribute.NOT_SUPPORTED));
  }

  /**
   * Query the engine for a state of what transaction it is working under
   *
   * @return   boolean indicating bean managed transactions
   */
  public boolean IsBeanManaged()
  {
    return (ejbTransactionAttribute == TransactionAttribute.BEAN);
  }

  /**
   * Query the engine for state of how the Conclusion Cache is being updated.
   *
   * @return   boolean indicating the conclusion cache bean will be used for Conclusion Cache updates
   */
  public boolean isUsingConclusionCacheBean()
  {
    return (whoDoesConclusionCacheUpdates == ConclusionCacheAttribute.USE_CONCLUSION_CACHE_BEAN);
  }


  /**
   * Query for info about what is doing the locking.
   *
   * @return   boolean saying if locking is done with the locking bean
   */
  public boolean isLockingWithLockBean()
  {
    return (whoDoesLocking == LockAttribute.USE_LOCKING_BEAN);
  }


  /**
   * Get the <code>CallerPrincipal</code> of the calling agent.
   *
   * @return   The caller's principal.
   */
  public Principal getCallerPrincipal()
  {
    return containerContext.getCallerPrincipal();
  }


  /**
   * Get the container contract defined transaction object.
   *
   * @return   The container's concept of a transaction object.
   */
  public UserTransaction getUserTransaction()
  {
    return containerContext.getUserTransaction();
  }


  /**
   * Mark the current container managed transaction for rollback only.
   */
  public void setRollbackOnly()
  {
    containerContext.setRollbackOnly();
  }

  /**
   * Mark the current container managed transaction for rollback only
   * and record the exception that caused it.
   *
   */
  public void setRollbackOnly(Exception aRollbackException)
  {
    // The transaction is marked for rollback before the cause is recorded. If setRollbackOnly
    // throws, no exception is saved.
    containerContext.setRollbackOnly();
    setRollbackException(aRollbackException);
  }



  /**
   * Get the container contract info of whether the transaction is marked for rollback.
   *
   * @return   The rollback state. True means this session is doomed.
   */
  public boolean getRollbackOnly()
  {
    return containerContext.getRollbackOnly();
  }

  /**
   * The exception which should be saved when an exception occurs
   * which causes the existing transaction to rollback
   */
  public void setRollbackException(Exception aRollbackException)
  {
      // This overwrites any earlier cause, so only the most recent exception is kept.
      RollbackException = aRollbackException;
  }

  /**
   * The exception which originally caused the rollback.
   */
  public Exception getRollbackException()
  {
      return(RollbackException);
  }

  /**
   * These attribute classes act as type-safe enums with private constructors. Instances are
   * compared by identity, using ==.
   */
  public static class ConclusionCacheAttribute
  {
    public final static ConclusionCacheAttribute DO_CONCLUSION_CACHE_MYSELF = new ConclusionCacheAttribute();
    public final static ConclusionCacheAttribute USE_CONCLUSION_CACHE_BEAN = new ConclusionCacheAttribute();
    public final static ConclusionCacheAttribute UNSPECIFIED = new ConclusionCacheAttribute();
    private ConclusionCacheAttribute()
    {
    }
  }


  public static class LockAttribute
  {
    public final static LockAttribute DO_LOCKING_MYSELF = new LockAttribute();
    public final static LockAttribute USE_LOCKING_BEAN = new LockAttribute();
    public final static LockAttribute UNSPECIFIED = new LockAttribute();
    private LockAttribute()
    {
    }
  }


  public static class TransactionAttribute
  {
    public final static TransactionAttribute BEAN = new TransactionAttribute();
    public final static TransactionAttribute NEVER = new TransactionAttribute();
    public final static TransactionAttribute REQUIRED = new TransactionAttribute();
    public final static TransactionAttribute REQUIRES_NEW = new TransactionAttribute();
    public final static TransactionAttribute MANDATORY = new TransactionAttribute();
    public final static TransactionAttribute SUPPORTS = new TransactionAttribute();
    public final static TransactionAttribute NOT_SUPPORTED = new TransactionAttribute();
    public final static TransactionAttribute UNSPECIFIED = new TransactionAttribute();
    /**
     * Only the constants above can exist. With no extra instances possible, the == comparisons in
     * the queries are sound.
     */
    private TransactionAttribute()
    {
    }
  }

}
