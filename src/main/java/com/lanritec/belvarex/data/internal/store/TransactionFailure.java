/*
 * Checked exception that only wraps another throwable as its cause. Transactional action code can
 * therefore throw any failure through signatures that declare only DatabaseException and
 * TransactionFailure.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Wraps a failure raised while running a transactional action.
 */
public class TransactionFailure extends Exception
{
  private static final String VERSION = ModuleVersion.register("$Id: TransactionFailure.java 206022 2016-07-29 17:10:16Z AlexMorgan $");
  private static final LogHelper oLog = new LogHelper(TransactionFailure.class);

  /**
   * A fixed serial version keeps serialized forms compatible while the fields stay unchanged.
   */
  static final long serialVersionUID = 160507011920000L;

  public TransactionFailure(Throwable aCause)
  {
    super(aCause);
  }
}
