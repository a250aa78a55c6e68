/*
 * Wraps two legacy database exceptions through the builder and checks the type, cause and message
 * of the result. A duplicate key maps to DuplicateKeyDataStoreException with the original as its
 * cause; any other failure maps to a plain DataStoreException whose message is the formatted
 * message followed by the failing SQL.
 */
package com.lanritec.platform.logicaldatastore.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.platform.datastore.DataStoreException;
import com.lanritec.platform.datastore.DuplicateKeyDataStoreException;
import com.lanritec.platform.message.Message;

import java.io.Serializable;

import org.junit.Test;

/**
 * Legacy database failures carried over into the logical data store's exceptions.
 */
public class LogicalDataStoreExceptionWrapperTest {

  /**
   * The %s slot is filled from the Serializable arguments given in wrap, so the expected text
   * reads class "Log-PurgeResults".
   */
  private static final Message SAVE_FAILED = new Message("@baseclass", "Log-PurgeResults-Save-Failure", "Unable to save an instance of class \"%s\"");

  private DataStoreException wrap(DatabaseException legacy) {
    return new LogicalDataStoreExceptionWrapper.Builder(SAVE_FAILED, new Serializable[] { "Log-PurgeResults" })
        .databaseException(legacy).build().wrapLegacyToDataStoreException();
  }

  @Test
  public void duplicateKeyStaysADuplicateKeyAndOtherFailuresKeepTheirSql() {
    DuplicateKeyException duplicate = new DuplicateKeyException(null, 2, "duplicate", "insert into pr_log values (?)", new String[0]);
    DataStoreException wrappedDuplicate = wrap(duplicate);
    assertTrue(wrappedDuplicate instanceof DuplicateKeyDataStoreException);
    assertSame(duplicate, wrappedDuplicate.getCause());

    DatabaseException failure = new DatabaseException(null, 2, "failed", "update pr_log set x = ?", new String[0]);
    DataStoreException wrapped = wrap(failure);
    assertFalse(wrapped instanceof DuplicateKeyDataStoreException);
    // The expected message is the text with its argument substituted, then a comma and a space,
    // then the SQL of the failed statement.
    assertEquals("Unable to save an instance of class \"Log-PurgeResults\", update pr_log set x = ?", wrapped.getMessage());
  }
}
