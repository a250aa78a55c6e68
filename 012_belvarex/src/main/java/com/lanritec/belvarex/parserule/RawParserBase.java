/*
 * Reads text from a Reader into a StringBuffer until the stop condition of a ParseTerminate is
 * met. parse picks a loop by terminate type, and each loop resets the buffer and the character
 * count. The caller then reads the result through getBufferRead, getCharsRead and getEos. The
 * character-at-a-time loops stop without reading past their end point, so the same Reader can be
 * handed to a later parse for the next field.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.io.IOException;
import java.io.Reader;

public class RawParserBase {

   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
   public static final String VERSION = ModuleVersion.register("$Id: RawParserBase.java,v 1.4 2006/04/26 21:11:00 devuser Exp $");

   /**
    * Set when a read hits end of stream and never cleared afterwards, not even by a later parse
    * call.
    */
   private boolean             eos;
   private long                charsRead;
   private StringBuffer        bufferRead;
   private ParseTerminate      parseTerminate;

   public RawParserBase() {

      this.eos       = false;
      this.charsRead = 0;
      this.bufferRead= null;
      this.parseTerminate = null;
   }

   public void parse(Reader inputReader, ParseTerminate ppt) throws PRException {

      switch (ppt.getType()) {
         case ParseTerminate.TERM_TYPE_EOS: {
            readUntilEOF(inputReader);
            break;
         }
         case ParseTerminate.TERM_TYPE_LENGTH: {
            readUntilLength(inputReader, ppt.getLength());
            break;
         }
         case ParseTerminate.TERM_TYPE_DELIM: {
            readUntilDelim(inputReader, ppt.getDelimiter());
            break;
         }
         case ParseTerminate.TERM_TYPE_LENGTH_PREFIX: {
            throw new PRException("TERM_TYPE_LENGTH_PREFIX not implemented.");
         }
      }
   }

   private void readUntilDelim(Reader inputReader, String delimiter) throws PRException {

      if (delimiter.length() <= 0)  throw new PRException("Delimiter length must be greater than 0.");


      this.charsRead = 0;
      this.bufferRead= new StringBuffer(1024);
      try {
         int      ch        = -1;
         boolean  terminated= false;
         for (ch= inputReader.read(); ch != -1 && !terminated; ) {
               this.charsRead++;
               this.bufferRead.append((char) ch);
               // Terminated once the buffered text ends with the delimiter
               int dlen = delimiter.length();
               if (this.bufferRead.length() >= dlen
                     && this.bufferRead.substring(this.bufferRead.length() - dlen).equals(delimiter)) terminated = true;
               // No read follows once the delimiter is complete, so nothing past it is consumed.
               if (!terminated) ch = inputReader.read();
         }
         if (terminated)   {
            // Drops the delimiter from the buffer while charsRead still counts it. With delimiter
            // "," and input ab,cd the buffer holds ab, charsRead is 3 and the Reader is left at c.
            this.bufferRead.delete(this.bufferRead.length() - delimiter.length(), this.bufferRead.length());
         }
         if (ch == -1)     this.eos = true;
      } catch (java.io.IOException ioe) {
         throw new PRException("Unexpected IOException", ioe);
      }
   }

   private void readUntilLength(Reader inputReader, int length) throws PRException {

      this.charsRead = 0;
      this.bufferRead= new StringBuffer(1024);
      try {
         int      ch = -1;
         // A negative length is never equal to charsRead, so in that case the loop runs to end of
         // stream.
         for (ch= inputReader.read(); ch != -1 && this.charsRead != length; ) {
            this.charsRead++;
            this.bufferRead.append((char) ch);
            // With length 3 on abcdef the loop stops right after c without reading d. If the
            // stream ends first, the buffer is shorter and eos is set.
            if (this.charsRead != length) ch = inputReader.read();
         }
         if (ch == -1)     this.eos = true;
      } catch (java.io.IOException ioe) {
         throw new PRException("Unexpected IOException", ioe);
      }
   }

   private void readUntilEOF(Reader inputReader) throws PRException {

      this.charsRead = 0;
      this.bufferRead= new StringBuffer(32768);
      try {
         char[] buffer = new char[32768];
         int    read;
         for (read= inputReader.read(buffer); read != -1; read= inputReader.read(buffer)) {
            this.charsRead += (long) read;
            this.bufferRead.append(buffer, 0, read);
         }
         this.eos = true;
      } catch (java.io.IOException ioe) {
         throw new PRException("Unexpected IOException", ioe);
      }
   }

   public boolean getEos() { return (this.eos); }

   public long getCharsRead() { return (this.charsRead); }

   /**
    * Returns the internal buffer itself, which the next parse call replaces.
    */
   public StringBuffer getBufferRead() { return (this.bufferRead); }
}
