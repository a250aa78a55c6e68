package com.lanritec.belvarex.pub.restorepoint;

/**
 * HistoryPoint is an abstract base class for any 'point in history' marker that
 * can be overlaid on the history database. Memo fields contain a brief description
 * of this point that may appear in the memo column of the history page
 * displayed to the user.
 */
public abstract class HistoryPoint implements java.io.Serializable
{
   private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: HistoryPoint.java $");

   /**
    * Serializable; keeping this value fixed lets points serialized earlier still be read after
    * compatible field changes.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Point in time represented by this bookmark.
    */
   protected java.util.Date timestamp;
   /**
    * User who applied the modification being represented.
    */
   protected String createOperator;

   /**
    * Get point in time represented by this memo on the timeline.
    * @return java.util.Date
    */
   public java.util.Date getTimestamp()
   {
      // HistoryPoint never assigns timestamp or createOperator; subclasses set them, and
      // getCreateOperator stays null when none does.
      return timestamp;
   }

   /**
    * Get user who applied the modification being memoed.
    * @return user who made the change being memoed, or null when
    * it is not known.
    */
   public String getCreateOperator()
   {
      return createOperator;
   }

   /**
    * Returns the timestamp of this point formatted using PRDateFormat.formatInternalDateTime.
    * @return timestamp as a String
    */
   public String getTimestampString()
   {
      // Formats whatever timestamp holds, so a subclass that never sets it passes null here.
      return com.lanritec.belvarex.pub.util.PRDateFormat.formatInternalDateTime(timestamp);
   }

   /**
    * Get a message describing the reason for this history point.
    * @see MigrationPoint#HISTORY_MEMO_PREFIX for an example.
    * @return memo message
    */
   public abstract String getMemoMessage();
}
