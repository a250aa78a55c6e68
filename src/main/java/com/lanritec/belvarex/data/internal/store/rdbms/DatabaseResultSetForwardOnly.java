/*
 * Gives forward-only JDBC result sets the absolute, last and getRow calls by keeping its own row
 * counter. It reads ahead by calling next() on the wrapped set. Once the end is reached, a flag
 * stops any further reads.
 */
package com.lanritec.belvarex.data.internal.store.rdbms;

import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.SQLException;

public class DatabaseResultSetForwardOnly extends DatabaseResultSet implements DatabaseResultSetAPI {
   private static final String VERSION = ModuleVersion.register("$Id: DatabaseResultSetForwardOnly.java 191208 2016-05-05 15:33:37Z devuser $");
   private static final LogHelper oLog = new LogHelper(DatabaseResultSetForwardOnly.class);
   /**
    * Number of rows moved onto so far; 0 before the first row.
    */
   private int mCurrentRow = 0;
   private boolean mAtEnd = false;

   DatabaseResultSetForwardOnly(DatabaseResultSet.DatabaseResultSetBuilder aBuilder) {
      super(aBuilder);
   }

   public int getRow() throws SQLException {
      return this.mCurrentRow;
   }

   /**
    * Moving backwards throws, while asking for the current row returns true without moving. Reads
    * here call the wrapped set directly, so the parent's read count and open check are skipped.
    */
   public boolean absolute(int aRow) throws SQLException {
      if (aRow < this.mCurrentRow) {
         throw new IllegalStateException("Attempted to navigate to a location in a Forward Only ResultSet that is prior to the current location");
      } else if (this.mAtEnd) {
         return false;
      } else {
         // From row 2, absolute(5) reads 3 more rows. If only 3 rows exist, the second read fails:
         // the counter stays at 3, the end is marked and false is returned.
         while(this.mCurrentRow < aRow) {
            boolean moreRows = this.mResultSet.next();
            if (!moreRows) {
               this.mAtEnd = true;
               return false;
            }

            ++this.mCurrentRow;
         }

         return true;
      }
   }

   /**
    * Reads all remaining rows into the counter, so getRow then gives the total and the parent's
    * getSize works. The result tells whether this call found rows, or is true when the end was
    * already reached.
    */
   public boolean last() throws SQLException {
      if (this.mAtEnd) {
         return true;
      } else {
         boolean containsRows = false;

         while(this.mResultSet.next()) {
            containsRows = true;
            ++this.mCurrentRow;
         }

         this.mAtEnd = true;
         return containsRows;
      }
   }

   /**
    * Reads through the parent next(), so the closed-state check and the row count for the alert
    * apply here too.
    */
   public boolean next() throws SQLException {
      // After the end, the wrapped set is never read again, and the counter goes up only when a
      // real row arrives.
      if (!this.mAtEnd) {
         this.mAtEnd = !super.next();
         if (!this.mAtEnd) {
            ++this.mCurrentRow;
         }
      }

      return !this.mAtEnd;
   }
}
