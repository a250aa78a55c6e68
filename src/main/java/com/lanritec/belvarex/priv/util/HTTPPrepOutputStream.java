package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.storage.StorageUtils;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes every byte to the original file and, when enabled, to a gzip copy and a single-entry zip
 * copy at the same time, so all variants hold the same content.
 */
public class HTTPPrepOutputStream
    extends    OutputStream
{

///////////////////////////////////////////////////////////////////////////////
// -- Instance Data ---------------------------------------------------------

   public  static final String       COPYRIGHT   = "Copyright (c) 2003  Pegasystems Inc.";
   public  static final String       VERSION     = ModuleVersion.register( "$Id: HTTPPrepOutputStream.java 0 2019-10-10 14:59:52Z - $" );
   private static final LogHelper    oLog        = new LogHelper( HTTPPrepOutputStream.class );

   private        OutputStreamCollection     mTarget;
   private        PRFile             mOriginalFile;
   private        PRFile             mGZIPFile;
   private        PRFile             mZIPFile;
   private        String             mOriginalPath;


// -- FUNCTION DEFINITIONS ------------------------------------------------------

   public HTTPPrepOutputStream (
      String aOriginalPath
   )
      throws FileNotFoundException,
             IOException
   {
      // With no current thread context, the defaults are gzip on and zip off.
      boolean bDoGZIP = true,
              bDoZIP = false;
      PRThread prtHandle = ThreadContainer.get();

      if (prtHandle != null)
      {
         // Server settings decide which compressed copies are made; the flag constructors skip
         // this lookup.
         StaticContentUtils scuHandle = ((PegaAPI)prtHandle.getPublicAPI()).getStaticContentUtils();

         bDoGZIP = scuHandle.isServerGZIPEnabled();
         bDoZIP  = scuHandle.isServerZIPEnabled();
      }

      initialize (new PRFile(aOriginalPath), bDoGZIP, bDoZIP);

      return;
   }


   public HTTPPrepOutputStream (
      PRFile aOriginalFile
   )
      throws FileNotFoundException,
             IOException
   {
      boolean bDoGZIP = true,
              bDoZIP = false;
      PRThread prtHandle = ThreadContainer.get();

      if (prtHandle != null)
      {
         StaticContentUtils scuHandle = ((PegaAPI)prtHandle.getPublicAPI()).getStaticContentUtils();

         bDoGZIP = scuHandle.isServerGZIPEnabled();
         bDoZIP  = scuHandle.isServerZIPEnabled();
      }

      initialize (aOriginalFile, bDoGZIP, bDoZIP);

      return;
   }


   public HTTPPrepOutputStream (
      String  aOriginalPath,
      boolean aDoGZIP,
      boolean aDoZIP
   )
      throws FileNotFoundException,
             IOException
   {
      initialize (new PRFile(aOriginalPath), aDoGZIP, aDoZIP);

      return;
   }


   public HTTPPrepOutputStream (
      PRFile  aOriginalFile,
      boolean aDoGZIP,
      boolean aDoZIP
   )
      throws FileNotFoundException,
             IOException
   {
      initialize (aOriginalFile, aDoGZIP, aDoZIP);

      return;
   }


   private void initialize (
      PRFile  aOriginalFile,
      boolean aDoGZIP,
      boolean aDoZIP
   )
      throws FileNotFoundException,
             IOException
   {
      OutputStream[] osStreams;
      int            nOnStream;

      // Make the original file
      //
      mOriginalFile = aOriginalFile;
      // Parent directories are made first so that opening the output file does not fail on a
      // missing folder.
      mOriginalFile.getParentFile().mkdirs();

      // Make the output stream array
      //
      nOnStream  = 0;
      // The array is sized exactly to the streams that will be opened; for example, gzip on and
      // zip off gives length 2.
      osStreams  = new OutputStream[1 + (aDoGZIP ? 1 : 0) + (aDoZIP ? 1 : 0)];
      // The original file always goes in slot 0, so there is always at least one target.
      osStreams[nOnStream++] = new PROutputStream(mOriginalFile);

      // If we're gzipping content, do that
      //
      if (aDoGZIP)
      {
         mGZIPFile  = StorageUtils.getCompressedPRFile(mOriginalFile, "_gzip");
         // Compressed bytes go to a separate file derived from the original with the "_gzip"
         // suffix.
         osStreams[nOnStream++] = new GZIPOutputStream(new PROutputStream(mGZIPFile));
      }
      else
      {  // Else, remembed that the GZIP file was never made
         //
         mGZIPFile  = null;
      }

      // If we're zipping content, do that
      //
      if (aDoZIP)
      {
         mZIPFile   = StorageUtils.getCompressedPRFile(mOriginalFile, "_zip");
         // No post-increment is needed because zip is always the last slot filled.
         osStreams[nOnStream] = new ZipOutputStream(new PROutputStream(mZIPFile));

         // The target is the only entry in the archive, so a single entry
         // named after the original file is opened here, before the
         // OutputStreamCollection is made.
         //
         ZipEntry ze = new ZipEntry(mOriginalFile.getName());
         ((ZipOutputStream)osStreams[nOnStream]).putNextEntry(ze);
      }
      else
      {  // Else, remember that we don't have a ZIP file
         // A null field means no zip file exists, and both cleanupAfterFailure and setLastModified
         // depend on that.
         mZIPFile  = null;
      }

      // Make the OutputStreamCollection to do all the work
      //
      mTarget = new OutputStreamCollection(osStreams);

      // Set the original path name
      //
      mOriginalPath = aOriginalFile.getAbsolutePath();

      return;
   }


   public void write (
      int b
   )
      throws IOException
   {
      // Every write fans out to every open stream through the collection.
      mTarget.write(b);
      return;
   }


   public void write (
      byte[] aContent
   )
      throws IOException
   {
      mTarget.write(aContent);
      return;
   }


   public void write (
      byte[] aContent,
      int aStart,
      int aLength
   )
      throws IOException
   {
      mTarget.write(aContent, aStart, aLength);
      return;
   }


   public void flush ()
      throws IOException
   {
      mTarget.flush();
      return;
   }


   public void close ()
      throws IOException
   {
      // Closing the collection finishes the gzip and zip trailers; until then the compressed files
      // are incomplete.
      mTarget.close();
      return;
   }

   public String getOriginalPath ()
   {
      return mOriginalPath;
   }


   // Call this if an exception happens while populating the file to
   // clean up after ourselves.
   //
   public void cleanupAfterFailure ()
   {
      try
      {  // Close all target streams, but don't let it throw
         //
         mTarget.close(true);
      }
      catch (IOException ioEx)
      {  // This should never happen
         // The close(true) form is expected to swallow errors, so reaching this handler means that
         // contract was broken.
         oLog.fatal("ASSERTION FAILED: I/O Exception while closing all streams", ioEx);
      }

      // Cleanup the original file
      //
      mOriginalFile.delete();

      // Cleanup the GZIP file if it was even made
      //
      if (mGZIPFile != null)
      {
         mGZIPFile.delete();
      }

      // Cleanup the ZIP file if it was even made
      //
      if (mZIPFile != null)
      {
         mZIPFile.delete();
      }
      return;
   }


   // Call this if the creation was successful to set the last modified
   // timestamp on all of the files to be the same.
   //
   public boolean setLastModified (
      long aTime
   )
   {
      boolean bRetVal;

      // A negative time leaves every file untouched and returns false.
      if (aTime < 0)
      {  // Negative times are amost definitely errors
         //
         return false;
      }

      // Set the original file's last modified timestamp
      //
      bRetVal = mOriginalFile.setLastModified(aTime);

      // If we have a GZIP file, set it's timestamp
      //
      if (mGZIPFile != null)
      {
         // Short-circuiting means that once one file fails, the remaining files keep their old
         // timestamps.
         bRetVal = bRetVal && mGZIPFile.setLastModified(aTime);
      }

      // If we have a ZIP file, set it's timestamp
      //
      if (mZIPFile != null)
      {
         bRetVal = bRetVal && mZIPFile.setLastModified(aTime);
      }

      // Return the final state
      //
      return bRetVal;
   }
}
