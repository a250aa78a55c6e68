/*
 * Writes one stream of bytes to a file and, optionally, to gzip and zip copies of it at the same
 * time. A constructor picks the compression flags, either given directly or read from the current
 * thread's static content settings. It then calls initialize, which opens one output per enabled
 * format and groups them in an OutputStreamCollection. Every write, flush and close passes through
 * to that collection. After a failure, cleanupAfterFailure closes the streams and deletes
 * whichever files were set up. On success, setLastModified can stamp a single time on every file.
 */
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
 * Provide simple GZIP and ZIP functionality for HTTP Static Content
 *
 */
public class HTTPPrepOutputStream extends OutputStream
{
    private static final String VERSION = ModuleVersion.register("$Id: HTTPPrepOutputStream.java 125306 2015-02-24 05:40:29Z CaseyFord $");

    private static final LogHelper oLog = new LogHelper(HTTPPrepOutputStream.class);

    /**
     * Receives every write, flush and close, and is built once in initialize from the one to three
     * opened streams.
     */
    private OutputStreamCollection mTarget;
    private PRFile mOriginalFile;
    /**
     * Stays null when gzip output is off, and the cleanup and timestamp code checks for that.
     */
    private PRFile mGZIPFile;
    private PRFile mZIPFile;
    private String mOriginalPath;

    /**
     * Constructor
     *
     */
    public HTTPPrepOutputStream(String aOriginalPath)
        throws FileNotFoundException, IOException
    {
        // Without a thread context these defaults apply: gzip on and zip off.
        boolean bDoGZIP = true;
        boolean bDoZIP = false;
        PRThread prtHandle = ThreadContainer.get();

        if (prtHandle != null)
        {
            // Reads the gzip and zip settings from the static content utilities of the thread's
            // API, which override the defaults.
            StaticContentUtils scuHandle = ((PegaAPI)(prtHandle.getPublicAPI())).getStaticContentUtils();
            bDoGZIP = scuHandle.isServerGZIPEnabled();
            bDoZIP = scuHandle.isServerZIPEnabled();
        }
        initialize(new PRFile(aOriginalPath), bDoGZIP, bDoZIP);
    }

    /**
     * Constructor
     *
     */
    public HTTPPrepOutputStream(PRFile aOriginalFile)
        throws FileNotFoundException, IOException
    {
        boolean bDoGZIP = true;
        boolean bDoZIP = false;
        PRThread prtHandle = ThreadContainer.get();

        if (prtHandle != null)
        {
            StaticContentUtils scuHandle = ((PegaAPI)(prtHandle.getPublicAPI())).getStaticContentUtils();
            bDoGZIP = scuHandle.isServerGZIPEnabled();
            bDoZIP = scuHandle.isServerZIPEnabled();
        }
        initialize(aOriginalFile, bDoGZIP, bDoZIP);
    }

    /**
     * Constructor
     *
     */
    public HTTPPrepOutputStream(String  aOriginalPath,
                                boolean aDoGZIP,
                                boolean aDoZIP)
        throws FileNotFoundException, IOException
    {
        // Both flags come from the caller, so the thread context is not consulted.
        initialize(new PRFile(aOriginalPath), aDoGZIP, aDoZIP);
    }

    /**
     * Constructor
     *
     */
    public HTTPPrepOutputStream(PRFile   aOriginalFile,
                                boolean  aDoGZIP,
                                boolean  aDoZIP)
        throws FileNotFoundException, IOException
    {
        initialize(aOriginalFile, aDoGZIP, aDoZIP);
    }

    /**
     * Initialize this class
     *
     */
    private void initialize(PRFile   aOriginalFile,
                            boolean  aDoGZIP,
                            boolean  aDoZIP)
        throws FileNotFoundException, IOException
    {
        int nOnStream;

        mOriginalFile = aOriginalFile;
        // Creates any missing parent directories before the first file is opened.
        mOriginalFile.getParentFile().mkdirs();
        nOnStream = 0;
        // Sizes the array to the enabled formats: with both on it holds 3 streams, with only gzip
        // 2, and with neither 1.
        OutputStream[] osStreams =
            new OutputStream[1 + (aDoGZIP ? 1 : 0) + (aDoZIP ? 1 : 0)];
        // The uncompressed file always occupies slot 0.
        osStreams[0] = new PROutputStream(mOriginalFile);
        nOnStream = 1;

        if (aDoGZIP)
        {
            mGZIPFile = StorageUtils.getCompressedPRFile(mOriginalFile, "_gzip");
            // When gzip is on it always lands in slot 1, right after the original.
            osStreams[1] = new GZIPOutputStream(new PROutputStream(mGZIPFile));
            nOnStream++;
        }
        else
        {
            mGZIPFile = null;
        }
        if (aDoZIP)
        {
            mZIPFile = StorageUtils.getCompressedPRFile(mOriginalFile, "_zip");
            // Zip takes the next free slot: slot 2 if gzip is on and slot 1 if it is off.
            // nOnStream is not advanced because no stream follows it.
            osStreams[nOnStream] = new ZipOutputStream(new PROutputStream(mZIPFile));
            ZipEntry ze = new ZipEntry(mOriginalFile.getName());
            ((ZipOutputStream)(osStreams[nOnStream])).putNextEntry(ze);
        }
        else
        {
            mZIPFile = null;
        }
        mTarget = new OutputStreamCollection(osStreams);
        // Saved from the original file's absolute path once all streams are open.
        mOriginalPath = aOriginalFile.getAbsolutePath();
    }

    /**
     * Write a single byte to the stream
     *
     */
    public void write(int b) throws IOException
    {
        mTarget.write(b);
    }

    /**
     * Write all of the bytes from aContent to the stream
     *
     */
    public void write(byte[] aContent) throws IOException
    {
        mTarget.write(aContent);
    }

    /**
     * Write aLength bytes from aContent, starting at aStart, to the stream
     *
     */
    public void write(byte[] aContent, int aStart, int aLength) throws IOException
    {
        mTarget.write(aContent, aStart, aLength);
    }

    /**
     * flush the stream
     *
     */
    public void flush() throws IOException
    {
        mTarget.flush();
    }

    /**
     * close the stream
     *
     */
    public void close() throws IOException
    {
        mTarget.close();
    }

    /**
     * Return the path of the original (pre-compression) file
     *
     */
    public String getOriginalPath()
    {
        return mOriginalPath;
    }

    /**
     * Delete any files that were created
     *
     */
    public void cleanupAfterFailure()
    {
        try
        {
            // Passes true to the collection's close method. An IOException from it is logged, and
            // the files are deleted anyway.
            mTarget.close(true);
        }
        catch (IOException ioEx)
        {
            oLog.fatal("ASSERTION FAILED: I/O Exception while closing all streams", ioEx);
        }
        mOriginalFile.delete();
        // Deletes the compressed files only if initialize set them up.
        if (mGZIPFile != null)
        {
            mGZIPFile.delete();
        }
        if (mZIPFile != null)
        {
            mZIPFile.delete();
        }
    }

    /**
     * Sets the last modified time for all created files.
     */
    public boolean setLastModified(long aTime) {
      // Rejects a negative time without touching any file.
      if(aTime < 0){ 
          return false; 
      }
      boolean bRetVal = mOriginalFile.setLastModified(aTime);
      if (mGZIPFile != null){
         // The && stops at the first failure. If setting the original's time fails, the gzip and
         // zip files keep their old times and the method returns false.
         bRetVal = bRetVal && mGZIPFile.setLastModified(aTime);
      }
      if (mZIPFile != null) {
         bRetVal = bRetVal && mZIPFile.setLastModified(aTime);
      }
      return bRetVal;
    }
}
