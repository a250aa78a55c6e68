/*
 * Describes when a raw read should stop: at end of stream, after a fixed number of characters, at
 * a delimiter, or by length prefix. The two-argument constructor checks the type and pulls the
 * length or delimiter out of an untyped qualifier. RawParserBase.parse then switches on getType to
 * pick its read loop.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.StringUtils;

public class ParseTerminate {

   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
   public static final String VERSION = ModuleVersion.register("$Id: ParseTerminate.java,v 1.4 2006/04/26 21:11:00 devuser Exp $");

   public static final int TERM_TYPE_EOS           = 0;   // Read until EOS
   public static final int TERM_TYPE_LENGTH        = 1;   // Read until number of characters read equals prescribed length
   public static final int TERM_TYPE_DELIM         = 2;   // Read until delimiter read
   public static final int TERM_TYPE_LENGTH_PREFIX = 3;   // Read until a Length prefix read

   private int                    type;              // Termination type
   /**
    * Stays -1 unless the type is TERM_TYPE_LENGTH. In RawParserBase, charsRead counts up from 0
    * and never equals a negative length, so a read with this value runs to end of stream.
    */
   private int                    length = -1;       // Length of object
   private String                 delimiter;         // Delimiter to read to

   public ParseTerminate() {
      this.type      = TERM_TYPE_EOS;
      this.length    = -1;
      this.delimiter = null;
   }

   public ParseTerminate(int type, Object qualifier) throws PRException {

      this.type   = type;
      switch (type) {
      case TERM_TYPE_EOS:
         break;
      case TERM_TYPE_LENGTH:
         // The qualifier must be an Integer here; any other type fails the cast with
         // ClassCastException rather than a PRException.
         this.length = ((Integer) qualifier).intValue();
         break;
      case TERM_TYPE_DELIM:
         // The length check runs on the packed value, not on the raw qualifier.
         this.delimiter = StringUtils.packString((String) qualifier);
         if (this.delimiter.length() <= 0) throw new PRException("Invalid delimiter, must have length greater than zero.");
         break;
      case TERM_TYPE_LENGTH_PREFIX:
         break;
      default:
         throw new PRException("Terminate type not supported.");
      }
   }

   public boolean isTypeEos() { return (this.type == TERM_TYPE_EOS); }
   public boolean isTypeLength() { return (this.type == TERM_TYPE_LENGTH); }
   public boolean isTypeDelim() { return (this.type == TERM_TYPE_DELIM); }
   public boolean isTypeLengthPrefix() { return (this.type == TERM_TYPE_LENGTH_PREFIX); }

   public int getType() { return (this.type); }
   public int getLength() { return (this.length); }
   public String getDelimiter() { return (this.delimiter); }
}
