package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;

/**
 * Decides after a database failure whether to retry in the current connections, throw to the
 * parent transaction, or send the exception up unchanged, based on the transaction nesting and the
 * exceptions in the RetryContext.
 */
public class RetryPolicy
{
  private static final String VERSION = ModuleVersion.register("$Id: RetryPolicy.java 206727 2016-08-03 19:08:27Z ChrisTaylor $");
  private static final LogHelper retryLogger = new LogHelper(DataStoreManager.class);

  private final int maxRetries;
  private static final int MAX_RETRIES_UPPER_LIMIT = 3;
  private static final int MAX_RETRIES_DEFAULT_FOR_DATA_AND_RULES = 3;
  private static final String PEGA_DATA = "PegaDATA";
  private static final String PEGA_RULES = "BelvaRex";
  private static final String NON_RETRYABLE_EXCEPTION = "Non Retryable Exception";

  private final String databaseName;

  private RetryContext retryContextForJunit;

  private static final int RETRY_UNKNOWN                                      = 0;
  private static final int RETRY_CURRENT                                      = 1; // Retry in the same set of Connections (Current = previous connection set) or issue a single retry
  private static final int RETRY_PARENT                                       = 2; // Throw exception to parent transaction
  private static final int SEND_EXCEPTION_TO_PARENT                           = 3; // Throw exception without retry

  public RetryPolicy(int maxRetries, String aDatabaseName)
  {
    this.maxRetries = maxRetries;
    this.databaseName = aDatabaseName;
  }

  /**
   * A -1 limit with a null name only works while no ConnectionException is judged: the threshold
   * check would assert on the null name, and any count is at least 0.
   */
  RetryPolicy ()
  {
    this.maxRetries = -1;
    this.databaseName = null;
  }

  public int getMaxRetries()
  {
    return maxRetries;
  }


  /**
   * Example: no setting for BelvaRex gives 3, an empty setting for another database gives 0, and
   * a setting of 7 is capped at 3. A non-numeric value makes parseInt throw.
   */
  static int maxRetriesForDb(String aDatabaseName)
  {
    // Configured retry attempts for the database; a missing or negative setting falls back to the defaults
    final String retryAttempts = String.format("database/databases/%s/retryAttempts", aDatabaseName);
    final Map<String, String> gConfigMap = PREngineProvider.getExec().getSettings().getAllSettings();
    // Settings are looked up by lower-cased key, so the database name is matched ignoring case.
    final String maxRetriesFromSetting = gConfigMap.get(retryAttempts.toLowerCase()) == null ? "-1" : gConfigMap.get(retryAttempts.toLowerCase());
    int retries = maxRetriesFromSetting.isEmpty() ? -1 : Integer.parseInt(maxRetriesFromSetting);
    if (retries < 0)
    {
      if (PEGA_DATA.equalsIgnoreCase(aDatabaseName) || PEGA_RULES.equalsIgnoreCase(aDatabaseName))
      {
        retries = MAX_RETRIES_DEFAULT_FOR_DATA_AND_RULES;
      }
      else
      {
        retries = 0; // Retry only on integrity constraint for nonPegaDATA and nonBelvaRex databases
      }
    } else if (retries > MAX_RETRIES_UPPER_LIMIT)
    {
      retries = MAX_RETRIES_UPPER_LIMIT;

    }

    return retries;
  }



  /**
   * Returns true when the caller should retry. Otherwise the last exception, or a wrapper around
   * it, is thrown, and false is returned only for an unsupported transaction combination.
   */
  boolean tryAgainOrFail(final RetryContext retryContext, final IPRThread aThread, final Transaction aCurrentTransaction, final Transaction aLastTransaction) throws DatabaseException
  {
    retryContextForJunit = retryContext;

    int nextAction = decideNextTransactionAction(retryContext, aThread, aCurrentTransaction, aLastTransaction);

    if (nextAction == RETRY_CURRENT)
    {
      // Before retrying, the worst step status on the thread is backed out, so the failed attempt
      // does not linger in it.
      if (isLastExceptionIntegrityConstraintViolation(retryContext))
      {
        if (aThread != null)
        {
          final ProcessingStatus ps = aThread.getStepStatus();
          if (ps != null)
          {
            ps.backoutWorst();
          }
        }
        return true;
      }
      else if (this.isLastExceptionConnectionException(retryContext))
      {
        if (aThread != null)
        {
          final ProcessingStatus ps = aThread.getStepStatus();
          if (ps != null)
          {
            ps.backoutWorst();
          }
        }
        return true;
      }
      else
      {
        // Reached when the retry limit is used up, or when a second merge integrity violation
        // follows the first.
        throw retryContext.getLastException();
      }
    }
    else if (nextAction == RETRY_PARENT)
    {
      throw retryContext.getLastException();
    }
    else if (nextAction == SEND_EXCEPTION_TO_PARENT)
    {
      // We have run out of ways to retry this operation. Lets bubble this up
      if (lastExceptionIsConnectionException(retryContext))
      {
        // Wrap the connection failure as a non-retryable exception
        throw new DatabaseException(retryContext.getLastException(), 0, NON_RETRYABLE_EXCEPTION, null, null);
      }
      else
      {
        // Not a connection exception lets just send the exception up
        throw retryContext.getLastException();
      }
    }
    else
    {
      assert nextAction != RETRY_UNKNOWN;
    }

    // Unknown state: no retry
    return false;
  }

  /** Determine the next action for the retry process: RETRY_CURRENT          - Retry in the same set of Connections (Current = previous connection set) or issue a single retry
   *                                                   RETRY_PARENT           - Throw exception to parent transaction
   *                                                   SEND_EXCEPTION_TO_PARENT - The exception needs to be sent up the chain without retry
   *                                                   RETRY_UNKNOWN          - An unknown state occurred: unsupported transaction nesting.
   *
   * @throws DatabaseException
   */
  private int decideNextTransactionAction(final RetryContext retryContext, final IPRThread aThread, final Transaction aCurrentTransaction, final Transaction aLastTransaction) throws DatabaseException
  {
    // Same transaction: a connection failure or merge integrity violation goes to the parent for
    // retry, and anything else is sent up without retry.
    if (aLastTransaction == aCurrentTransaction)
    {
      // We haven't left this transaction
      if (retryContext.getLastException() instanceof ConnectionException
        || retryContext.getLastException() instanceof IntegrityConstraintViolationException && DatabasePreparedStatementImpl.sSQLMerge.equals(retryContext.getLastException().getOperation()))
      {
        return RETRY_PARENT;
      }
      else
      {
        return SEND_EXCEPTION_TO_PARENT;
      }
    }
    else if (aLastTransaction instanceof AutoCommitTransaction && aCurrentTransaction instanceof AutoCommitTransaction ||
             aLastTransaction instanceof AutoCommitTransaction && aCurrentTransaction instanceof ManagedTransaction)
    {
      if (isLastExceptionConnectionException(retryContext))
      {
        return RETRY_CURRENT;
      }
      else if (isLastExceptionIntegrityConstraintViolation(retryContext))
      {
        return RETRY_CURRENT;
      }
      else
      {
        return SEND_EXCEPTION_TO_PARENT; // Simply raise the exception.
      }
    }
    else if (aLastTransaction instanceof ManagedTransaction && aCurrentTransaction instanceof AutoCommitTransaction ||
             aLastTransaction instanceof ManagedTransaction && aCurrentTransaction instanceof ManagedTransaction)
    {
      if (isLastExceptionConnectionException(retryContext))
      {
        return RETRY_CURRENT;
      }
      else if (isLastExceptionIntegrityConstraintViolation(retryContext))
      {
        return RETRY_CURRENT;
      }
      else
      {
        // Unlike the autocommit case, a non-retryable failure in a managed parent goes to the
        // parent transaction.
        return RETRY_PARENT; // Simply raise the exception.
      }
    }
    else if (aCurrentTransaction == null)
    {
      if (aLastTransaction instanceof ManagedTransaction)
      {
        // Transaction has ended completely
        if (isLastExceptionConnectionException(retryContext))
        {
          return RETRY_PARENT;
        }
        else
        {
          return SEND_EXCEPTION_TO_PARENT;
        }
      }
      else if (aLastTransaction instanceof AutoCommitTransaction)
      {
        // Transaction has ended completely. Just send up the exception.
        return SEND_EXCEPTION_TO_PARENT;
      }
    }
    // Reached for a null current transaction with any other last type, or for mixes of other
    // Transaction implementations.
    return RETRY_UNKNOWN; // Unsupported combination of transactions
  }

  private boolean isLastExceptionIntegrityConstraintViolation(RetryContext aRetryContext)
  {
    // Integrity constraint retry is restricted to only first occurrence.
    return (lastExceptionIsIntegrityConstraintAndMerge(aRetryContext) && !(secondToLastExceptionIsIntegrityConstraintAndMerge(aRetryContext)));
  }

  private boolean isLastExceptionConnectionException(RetryContext aRetryContext)
  {
    return lastExceptionIsConnectionException(aRetryContext) && !reachedThresholdLimitForConnectionExceptionOnLastDatabase(aRetryContext);
  }

  private boolean reachedThresholdLimitForConnectionExceptionOnLastDatabase(RetryContext retryContext)
  {
    if (retryContext.getLastException() instanceof ConnectionException)
    {
      assert this.databaseName != null;
      final ConnectionException lastException = (ConnectionException) retryContext.getLastException();

      assert lastException.getDBName().equalsIgnoreCase(this.databaseName);
      final String dbName = lastException.getDBName();
      int threshold = this.maxRetries;
      // With maxRetries 3, the fourth ConnectionException for this database reaches the limit, so
      // three retries are allowed. The asserts require that the policy was built for the same
      // database.
      return retryContext.getCountOfExceptionsOfTypeForDb(ConnectionException.class, dbName) >= threshold + 1;
    }
    else
    {
      return false;
    }
  }

  private boolean lastExceptionIsIntegrityConstraintAndMerge(RetryContext retryContext)
  {
    if (retryContext.getLastException() instanceof IntegrityConstraintViolationException)
    {
      IntegrityConstraintViolationException lastException = (IntegrityConstraintViolationException) retryContext.getLastException();
      return (DatabasePreparedStatementImpl.sSQLMerge.equals(lastException.getOperation()));
    }
    else
    {
      return false;
    }

  }
  private boolean secondToLastExceptionIsIntegrityConstraintAndMerge(RetryContext retryContext)
  {
    // Guards getSecondLastException, which needs at least two entries.
    if (retryContext.getExceptionCount() < 2)
    {
      return false;
    }

    if (retryContext.getSecondLastException() instanceof IntegrityConstraintViolationException)
    {
      IntegrityConstraintViolationException secondToLastException = (IntegrityConstraintViolationException) retryContext.getSecondLastException();
      return (DatabasePreparedStatementImpl.sSQLMerge.equals(secondToLastException.getOperation()));

    }
    else
    {
      return false;
    }
  }
  private boolean lastExceptionIsConnectionException(RetryContext retryContext)
  {
    return retryContext.getLastException() instanceof ConnectionException;
  }
}
