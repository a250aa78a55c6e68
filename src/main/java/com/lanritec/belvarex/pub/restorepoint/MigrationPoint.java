package com.lanritec.belvarex.pub.restorepoint;

/**
 * MigrationPoint represents a marker entered into a time slice following
 * the replay of a migration history record. Its memo message is logged into
 * the history table as the memo associated with the replayed update.
 */
public class MigrationPoint extends HistoryPoint
{
   private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: MigrationPoint.java $");

   private static final long serialVersionUID = 1L;

   public static final String HISTORY_MEMO_PREFIX = "Replayed rule change for migration point ";

   /**
    * Identifier for the migration that caused this change.
    */
   private String schema;

   /**
    * Create a migration bookmark.
    * @param timestamp point where the bookmark lies; the current time is used when null
    *
    * @param schema name of the schema of the migration.
    */
   public MigrationPoint(java.util.Date timestamp, String schema)
   {
      super();
      // A null timestamp becomes the construction time, so a MigrationPoint never holds a null
      // timestamp.
      this.timestamp = timestamp == null ? new java.util.Date() : timestamp;
      this.schema = schema;
   }

   /**
    * Create a clone of this point at a different time stamp.
    * @param timestamp
    * @return the new point
    */
   public MigrationPoint cloneWithTimestamp(java.util.Date timestamp)
   {
      // Only schema carries over. createOperator is never set by this class, and a null timestamp
      // again means the current time.
      return new MigrationPoint(timestamp, getSchema());
   }

   /**
    * Get schema name (identifier for a specific migration).  May return null.
    * @return schema
    */
   public String getSchema()
   {
      return schema;
   }

   /**
    * Memo message placed into history table when automatically replaying this point.
    * @return HISTORY_MEMO_PREFIX
    */
   public String getMemoMessage()
   {
      // Every point returns the same fixed prefix; the schema is not appended.
      return HISTORY_MEMO_PREFIX;
   }

   /**
    * For debugging purposes.
    */
   public String toString()
   {
      return "MigrationPoint[schema=" + schema + ",timestamp=" + timestamp + "]";

   }

}
