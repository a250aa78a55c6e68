/*
 * Wraps a JDBC ResultSet so that reads pass an open-state check, calls to next() are counted, and
 * close() raises an alert when that count passes a configurable threshold. Instances are made by
 * DatabaseResultSetBuilder, which picks DatabaseResultSetForwardOnly for forward-only result sets.
 * Every column getter and updater first calls makeSureWeAreOpen, which throws once close() has
 * run, while absolute, last, getRow and getResultSet delegate without that check. foreach drives
 * next() to the end, hands each 1-based row number to an Action and always closes the set.
 */
package com.lanritec.belvarex.data.internal.store.rdbms;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Calendar;

public class DatabaseResultSet implements DataStoreResultSet, DatabaseResultSetAPI {
   private static final String VERSION = ModuleVersion.register("$Id: DatabaseResultSet.java 191208 2016-05-05 15:33:37Z devuser $");

   private static final LogHelper oLog = new LogHelper(DatabaseResultSet.class);

   /**
    * The state field takes these values, though the code below compares it with the literals 1 and
    * 2 rather than with these names.
    */
   private static final int CLOSED = 1;
   private static final int OPEN = 2;

   /**
    * Read from the engine settings for each new instance, with 25000 used when the setting
    * "alerts/database/rowReadThreshold" is absent.
    */
   private int gAlertRowReadCount = PREngineProvider.getExec().getSettings().getAsInt("alerts/database/rowReadThreshold", 25000);
   /**
    * Set only when debug logging is on, so that a later use after close can log where the close
    * happened.
    */
   private Throwable mCloseStack = null;
   private int mState;
   protected final ResultSet mResultSet;
   private final DatabasePreparedStatement mPreparedStatement;
   /**
    * Counts calls to next(), not rows: reading 3 rows and then getting false takes 4 calls, so the
    * count is 4.
    */
   private int mRowReadCount = 0;
   /**
    * Once false, the wrapped set is not asked for more rows, so further next() calls return false
    * without reaching the driver.
    */
   private boolean mAreThereMoreResults;

   /**
    * Starts in the open state; nothing here checks that the builder supplied a result set.
    */
   protected DatabaseResultSet(DatabaseResultSetBuilder aBuilder) {
      this.mCloseStack = null;
      this.mRowReadCount = 0;
      this.mAreThereMoreResults = true;
      this.mResultSet = aBuilder.builderResultSet;
      this.mPreparedStatement = aBuilder.builderPreparedStatement;
      this.mState = 2;
      this.mAreThereMoreResults = true;
   }

   /**
    * Returns the number of rows visited, and the Action gets 1, 2, 3 and so on. The set is closed
    * whether the loop ends normally or fails.
    */
   public int foreach(DatabaseResultSet.Action action) throws SQLException {
      SQLException firstException = null;
      int rowCount = 0;

      try {
         while(this.next()) {
            ++rowCount;
            action.execute(rowCount);
         }

         int count = rowCount;
         return count;
      } catch (SQLException sqEx) {
         firstException = sqEx;
         throw sqEx;
      } finally {
         try {
            this.close();
         } catch (SQLException closeEx) {
            // When a SQLException from reading is already on its way out, a failing close is only
            // logged so that it does not hide the first error. A close failure after a normal loop
            // is thrown instead.
            if (firstException == null) {
               throw closeEx;
            }

            oLog.warn("SQLException caught while trying to close result set during SQLException processing.", closeEx);
         }

      }
   }

   /**
    * Each getter and updater from here on checks the open state first, then passes the call
    * straight to the wrapped result set.
    */
   public String getString(int aColumnIndex) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getString(aColumnIndex);
   }

   public String getString(String aColumnName) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getString(aColumnName);
   }

   public Date getDate(int aColumnIndex) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getDate(aColumnIndex);
   }

   Date getDate(String aColumnName) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getDate(aColumnName);
   }

   public Timestamp getTimestamp(int aColumnIndex) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getTimestamp(aColumnIndex);
   }

   Timestamp getTimestamp(int aColumnIndex, Calendar aCal) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getTimestamp(aColumnIndex, aCal);
   }

   public Timestamp getTimestamp(String aColumnName) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getTimestamp(aColumnName);
   }

   public byte[] getBytes(int aColumnIndex) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getBytes(aColumnIndex);
   }

   public Blob getBlob(int aColumnIdx) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getBlob(aColumnIdx);
   }

   public Blob getBlob(String columnName) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getBlob(columnName);
   }

   public double getDouble(String columnName) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getDouble(columnName);
   }

   public int getInt(String columnName) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getInt(columnName);
   }

   public int getInt(int index) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getInt(index);
   }

   public long getLong(int index) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getLong(index);
   }

   public Object getObject(int aColumnIndex) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getObject(aColumnIndex);
   }

   public boolean getBoolean(String columnName) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getBoolean(columnName);
   }

   public boolean getBoolean(int index) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getBoolean(index);
   }

   public short getShort(int index) throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getShort(index);
   }

   public void updateLong(String label, long value) throws SQLException {
      this.makeSureWeAreOpen();
      this.mResultSet.updateLong(label, value);
   }

   public void updateTimestamp(String label, Timestamp value) throws SQLException {
      this.makeSureWeAreOpen();
      this.mResultSet.updateTimestamp(label, value);
   }

   public void updateBlob(String label, Blob value) throws SQLException {
      this.makeSureWeAreOpen();
      this.mResultSet.updateBlob(label, value);
   }

   public void updateRow() throws SQLException {
      this.makeSureWeAreOpen();
      this.mResultSet.updateRow();
   }

   /**
    * The count goes up before the end check, so calls made after the end are counted too.
    */
   public boolean next() throws SQLException {
      this.makeSureWeAreOpen();
      ++this.mRowReadCount;
      if (this.mAreThereMoreResults) {
         this.mAreThereMoreResults = this.mResultSet.next();
      }

      return this.mAreThereMoreResults;
   }

   /**
    * Goes through getDatabaseStatement, so it also throws on a closed set.
    */
   public DataStorePreparedStatement getStatement() throws SQLException {
      return (DataStorePreparedStatement)this.getDatabaseStatement();
   }

   public DatabasePreparedStatement getDatabaseStatement() throws SQLException {
      this.makeSureWeAreOpen();
      return this.mPreparedStatement;
   }

   /**
    * Builds a new metadata wrapper on each call.
    */
   public DataStoreResultSetMetaData getDataStoreMetaData() throws SQLException {
      this.makeSureWeAreOpen();
      return new DatabaseResultSetMetaData(this.mResultSet.getMetaData());
   }

   public ResultSetMetaData getMetaData() throws SQLException {
      this.makeSureWeAreOpen();
      return this.mResultSet.getMetaData();
   }

   /**
    * Runs only while open, so a second close does nothing. If the wrapped close throws, the state
    * stays open.
    */
   public void close() throws SQLException {
      if (this.mState == 2) {
         // The alert is built before the state changes to closed, because getStatement checks the
         // open state and would throw afterwards.
         if (this.mRowReadCount > this.gAlertRowReadCount) {
            PegaRequestor aRequestor = null;
            PRThread thread = ThreadContainer.get();
            // With no thread, or a stale requestor, aRequestor stays null and no alert is raised.
            if (thread != null) {
               try {
                  aRequestor = (PegaRequestor)thread.getRequestor();
               } catch (StaleRequestorError e) {
               }
            }

            // The alert is skipped when either the thread or the requestor asks to ignore the
            // governor.
            if (aRequestor != null && !((IPRThread)thread).isIgnoreDBByteGovernor() && !aRequestor.isIgnoreDBByteGovernor()) {
               NumberFormat nf = NumberFormat.getInstance();
               nf.setMaximumFractionDigits(0);
               nf.setGroupingUsed(true);
               StringBuilder alertMsg = StringBuilderFactory.acquire();
               // Used when no prepared statement is attached, such as for a set that came from a
               // metadata call.
               String psSQL = "{metadata query}";
               DataStorePreparedStatement dps = this.getStatement();
               if (dps != null) {
                  psSQL = dps.getPreparedStatementSQL();
               }

               // With the default threshold and 30000 calls counted, the message reads as more
               // than 25,000 rows, then 30,000, followed by the SQL text.
               alertMsg.append("Database ResultSet list returned more than ").append(nf.format((long)this.gAlertRowReadCount)).append(" rows: ").append(nf.format((long)this.mRowReadCount)).append(". SQL: ").append(psSQL);
               oLog.alert("PEGA0027", StringBuilderFactory.exchangeForString(alertMsg), this.mRowReadCount, this.gAlertRowReadCount, null, null);
            }
         }

         this.mResultSet.close();
         this.mState = 1;
         if (oLog.isDebugEnabled()) {
            // Records the stack at close for the debug message in makeSureWeAreOpen.
            this.mCloseStack = new Throwable();
         }

      }
   }

   /**
    * Only state 1 (closed) throws; the error is logged before being thrown, together with the
    * close stack when one was recorded.
    */
   void makeSureWeAreOpen() {
      switch(this.mState) {
         case 1:
            IllegalStateException ex = new IllegalStateException("Attempting to perform an operation on a closed result set");
            oLog.error("Attempting to perform an operation on a closed result set", ex);
            if (oLog.isDebugEnabled()) {
               oLog.debug("\tResult set was closed at the following point: ", this.mCloseStack);
            }

            throw ex;
         default:
      }
   }

   /**
    * This method and the next three skip the open check and rely on the wrapped set to fail if it
    * is closed.
    */
   public boolean absolute(int aRow) throws SQLException {
      return this.mResultSet.absolute(aRow);
   }

   public boolean last() throws SQLException {
      return this.mResultSet.last();
   }

   public int getRow() throws SQLException {
      return this.mResultSet.getRow();
   }

   public ResultSet getResultSet() throws SQLException {
      return this.mResultSet;
   }

   public static class DatabaseResultSetBuilder {
      ResultSet builderResultSet = null;
      DatabasePreparedStatement builderPreparedStatement = null;

      public DatabaseResultSet.DatabaseResultSetBuilder setResultSet(ResultSet aResultSet) {
         this.builderResultSet = aResultSet;
         return this;
      }

      public DatabaseResultSet.DatabaseResultSetBuilder setPreparedStatement(DatabasePreparedStatement aDatabasePreparedStatement) {
         this.builderPreparedStatement = aDatabasePreparedStatement;
         return this;
      }

      public DatabaseResultSet build() throws SQLException {
         // 1003 is the JDBC value of ResultSet.TYPE_FORWARD_ONLY. A null result set skips the type
         // check and yields the base class.
         return this.builderResultSet != null && this.builderResultSet.getType() == 1003?new DatabaseResultSetForwardOnly(this):new DatabaseResultSet(this);
      }
   }

   /**
    * Called by foreach once per row with that row's 1-based number; a SQLException thrown here
    * ends the loop and closes the set.
    */
   public interface Action {
      void execute(int rowNumber) throws SQLException;
   }

/**
 * Moves the cursor to the last row and returns its number, for example 10 for a set of 10 rows.
 * The cursor stays there, so rows read after this start past the end.
 */
@Override
public int getSize() throws SQLException {
	last();
	return getRow();
}
}
