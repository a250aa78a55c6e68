package com.lanritec.belvarex.data.internal.store;

import com.google.common.base.Optional;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for code run inside a transaction wrapper: before, then action, then after. T is the result
 * type.
 */
public abstract class TransactionActionAdapter<T>
{

  private static final String VERSION = ModuleVersion.register("$Id: TransactionActionAdapter.java 207177 2016-08-05 15:57:06Z AlexMorgan $");

  /**
   * Filled by the transaction machinery through getCommittedDbsForUpdate; callers get only a
   * read-only view.
   */
  private Set<String> committedDbs = new HashSet<>();
  private Transaction transaction;

  /** Some of the code you want to execute inside any given transaction wrapper */
  public abstract T action() throws DatabaseException, TransactionFailure;

  /** OPTIONAL: Some code you want to execute before the action. Returns absent by default.
   *
   * @throws DatabaseException on a database failure
   * @throws TransactionFailure on a failure of the code
   */
  public Optional<T> before() throws DatabaseException, TransactionFailure
  {
    // Absent means no early result from before.
    return Optional.absent();
  }

  /** OPTIONAL: Some code you want to execute after the action. Does nothing by default.
   *
   * @throws DatabaseException on a database failure
   * @throws TransactionFailure on a failure of the code
   */
  public void after() throws DatabaseException, TransactionFailure
  {
  }

  public final Set<String> getCommittedDbs()
  {
    // A read-only view that still reflects later changes to the set.
    return Collections.unmodifiableSet(this.committedDbs);
  }

  final Set<String> getCommittedDbsForUpdate()
  {
    return this.committedDbs;
  }

  /**
   * Set by the wrapper before the action runs, so getTransaction is null until then.
   */
  void setTransaction(Transaction aTransaction)
  {
    this.transaction = aTransaction;
  }

  public Transaction getTransaction()
  {
    return transaction;
  }


}
