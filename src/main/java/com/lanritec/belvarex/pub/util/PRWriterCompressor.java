package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/**
 * Writer that sends the same characters to a main stream and, when given, a second stream, each
 * with its own encoder; the PRFile constructors make the second one gzip-compressed.
 */
public class PRWriterCompressor extends Writer {

   public static final String   COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String   VERSION   = ModuleVersion.register("$Id: PRWriterCompressor.java,v 1.3 2006/04/26 21:05:58 jdoe Exp $");

   // UTF8 BOM (Byte Order Mark)
   private static final byte[] UTF8_BOM = { (byte)0xEF, (byte)0xBB, (byte)0xBF };


   /**
    * mSecondaryWriter stays null when no secondary stream is given; every method checks it before
    * use.
    */
   private         OutputStreamWriter         mWriter  = null,  // stream to main file.
                                              mSecondaryWriter = null; // stream to secondary file.

 /**
  * This instantiates a character-output stream from a byte-output stream via an encoding.
  *
  * @param aOutStream       The stream written to in uncompressed form.
  * @param aSecondaryStream A second stream receiving the same output.  may be null.
  * @param aEncoding        The encoding (character set) of the character output stream.
  *
  * @exception UnsupportedEncodingException
  * @exception IOException
  */
   public PRWriterCompressor(OutputStream aOutStream, OutputStream aSecondaryStream, String aEncoding) throws UnsupportedEncodingException, IOException {
      init(aOutStream, aSecondaryStream, aEncoding);
   }

 /**
  * Raw filesystem files are no longer supported; this always throws.
  *
  * @param aFile            The uncompressed file to write to.
  * @param aGZIPFile        The compressed (gzip) file.
  * @param aEncoding        The encoding (character set) of the character output stream.
  *
  * @exception FileNotFoundException
  * @exception UnsupportedEncodingException
  * @exception IOException  always.
  */
   public PRWriterCompressor(File aFile, File aGZIPFile, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException, IOException {
      // Fails before any stream is opened, so neither file is created.
      throw new IOException("This constructor is no longer supported");
   }

 /**
  * This instantiates a character-output stream given two PRFiles.
  *
  * @param aFile            The uncompressed file to write to.
  * @param aGZIPFile        The compressed (gzip) file to write to.
  * @param aEncoding        The encoding (character set) of the character output stream.
  *
  * @exception FileNotFoundException
  * @exception UnsupportedEncodingException
  * @exception IOException
  */
   public PRWriterCompressor(PRFile aFile, PRFile aGZIPFile, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException, IOException {
      // Opens both output streams before init; if init throws, neither is closed here.
      this(new PROutputStream(aFile), (new GZIPOutputStream(new PROutputStream(aGZIPFile))), aEncoding);
  }

 /**
  * This instantiates a character-output stream given a PR Repository Spec for the filenames.
  *
  * @param aFilePathName    Uncompressed filename in PR Repository Spec form.
  * @param aGZIPFilePathName  Compressed (gzip file) filename in PR Repository Spec form.
  * @param aEncoding        The encoding (character set) of the character output stream.
  *
  * @exception FileNotFoundException
  * @exception UnsupportedEncodingException
  * @exception IOException
  */
   public PRWriterCompressor(String aFilePathName, String aGZIPFilePathName, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException, IOException {
      this(new PRFile(aFilePathName), new PRFile(aGZIPFilePathName), aEncoding);
   }


 /**
  * This initializes a character-output stream.
  *
  * @param aStream          The main stream to write to.
  * @param aSecondaryStream A second stream receiving the same output.  may be null.
  * @param aEncoding        The encoding (character set) of the character output stream.
  *
  * @exception UnsupportedEncodingException
  * @exception IOException
  */
   private void init(OutputStream aStream, OutputStream aSecondaryStream, String aEncoding) throws UnsupportedEncodingException, IOException {
      // Unlike PRWriter, aEncoding is not defaulted when null, so a null encoding that resolves to
      // UTF8 throws NullPointerException at the equals call below.
      String      vJavaEncoding  = PRFileUtil.getJavaEncoding(aEncoding);

                                          // determine if we need to write the UTF8 BOM (byte order mark).
      if(vJavaEncoding == "UTF8"          // if this encoding is UTF8,
      && !aEncoding.equals("<JAVA>")){    //   and the creator has not already inserted them.
         // The mark is written unbuffered and ahead of the writers, so it precedes all characters
         // in both streams; in the gzip case it becomes the first bytes of the decompressed
         // content.
         aStream.write(UTF8_BOM);                 //   write the BOM as the first three bytes of the main file
         if(aSecondaryStream != null)             //  and secondary file (if any)
            aSecondaryStream.write(UTF8_BOM);
      }

      // Buffering means bytes reach the streams only on flush or close.
      mWriter = new OutputStreamWriter(new BufferedOutputStream(aStream), vJavaEncoding);
                                          // if secondary stream is not null
      if(aSecondaryStream != null)        //   then instantiate a second writer for it.
         mSecondaryWriter = new OutputStreamWriter(new BufferedOutputStream(aSecondaryStream), vJavaEncoding);
   }

   public void close() throws IOException {
      // If closing the main writer throws, the secondary writer is left open and the gzip trailer
      // is never written.
      mWriter.close();
      if(mSecondaryWriter != null)
         mSecondaryWriter.close();
   }

   public void flush() throws IOException {
      // The main stream is always flushed first; a failure there skips the secondary.
      mWriter.flush();
      if(mSecondaryWriter != null)
         mSecondaryWriter.flush();
   }

   public void write(char[] aCbuf, int aOff, int aLen) throws IOException {
      // The secondary copy is written only after the main write succeeds, so a failure can leave
      // the two outputs different.
      mWriter.write(aCbuf, aOff, aLen);
      if(mSecondaryWriter != null)
         mSecondaryWriter.write(aCbuf, aOff, aLen);
   }

}
