package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * A set of temporary jar files under mTmpDir that together hold one prefix's entries. In write
 * mode, entries are spread over as many jars as the entry-count and size limits need. In read
 * mode, the jars are expanded from a par file and read in order.
 */
public class EmbeddedJar
{
    private static final LogHelper oLog =
        new LogHelper(EmbeddedJar.class);
    
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register(
        "$Id: EmbeddedJar.java,v 1.13 2006/05/24 19:23:14 jdoe Exp $");
        
    private File mTmpDir = null;
    private String mPrefix = null;

    // read/write mode constants
    private static int MODE_READ = 0x01;
    private static int MODE_WRITE = 0x02;

    /**
     * This is either MODE_READ or MODE_WRITE, set by the constructor. Any other value makes
     * spanJar and close throw.
     */
    private int mMode = 0x00;

    private static int MAX_ENTRIES = 50000;
    
    private static long MAX_COMPRESSED_SIZE = 100 * 1024 * 1024; // 100M

    private int mCtForSpan = 0;
    private long mSizeForSpan = 0;

    private boolean mStoreAsXml = false;

    // outbound method variables
    private JarOutputStream  mWriteJarOS = null;

    // inbound method variables
    private Enumeration mReadJarEntries = null;

    // list of temporary files
    private ArrayList mTempFileArray = new ArrayList();
    private ArrayList mTempFileAsJarFileArray = new ArrayList();

    // current jar (set of output files) being read/written
    private int mCurrentJarIndex = 0;

    /**
     * Creates an EmbeddedJar in write mode.
     */
    public EmbeddedJar(
        File aTmpDir
        ,String aPrefix
    )
        throws java.io.IOException
    {
        super();

        mTmpDir = aTmpDir;
        mPrefix = aPrefix;
        mMode = MODE_WRITE;
        
        // This opens the first output jar, so putEntry can be called right away.
        spanJar();

    }// End constructor

    /**
     * Creates an EmbeddedJar in write mode, optionally storing pages as XML.
     */
    public EmbeddedJar(
        File aTmpDir
        ,String aPrefix
        ,boolean aStoreAsXml
    )
        throws java.io.IOException
    {
        this(aTmpDir, aPrefix);
        // This is set after this(...) has already opened the first jar. That is harmless, because
        // the flag is only read when pages are written.
        mStoreAsXml = aStoreAsXml;
    }

    /**
     * Creates an EmbeddedJar in read mode from the contents of a par file.
     */
    public EmbeddedJar(
        File aParFile 
        ,File aTmpDir
        ,String aPrefix
    )
        throws java.io.IOException
    {
        super();

        mTmpDir = aTmpDir;
        mPrefix = aPrefix;
        mMode = MODE_READ;
        
        // The expanded jars must exist before spanJar, which reads their entries. If no entry
        // matches the prefix, the list stays empty and hasMoreEntries returns false.
        expandContentsFrom(aParFile);

        spanJar();

    }// End constructor

    public void putEntry(
        JarEntry aEntry 
        ,byte[] aBytes
    )
        throws java.io.IOException
    {
        mWriteJarOS.putNextEntry(aEntry);
        mWriteJarOS.write(aBytes);
        mWriteJarOS.closeEntry();
        mCtForSpan++;
        // The size limit counts compressed bytes as reported by the entry, so the 100M span limit
        // applies to compressed data, not to the raw page bytes.
        mSizeForSpan += aEntry.getCompressedSize();
        
        // A new set member starts once 50000 entries are written or the running compressed size
        // passes 100M. The entry count is tested with ==, which works because the counter is reset
        // to 0 after every span.
        if(    (mCtForSpan == MAX_ENTRIES)
            || (mSizeForSpan >  MAX_COMPRESSED_SIZE)
        )
        {
            // The index is advanced before spanJar so that the new temporary jar is counted as the
            // next set member.
            mCurrentJarIndex++;
            spanJar();
        }

        return;
        
    }

    public void putInstance(
        ParFile.ParInsInfo aInfo 
        ,ClipboardPage aPage
    )
        throws InvalidStreamError
    {
        JarEntry jarEntry = null;
        byte[] pageContent = null;
        ByteArrayOutputStream aByteStream = null;
        
        // keys may contain characters that are not allowed in entry names
        String cleanedKey = cleanKeyForEntry(aInfo.getKey());
        jarEntry = new JarEntry(cleanedKey);

        // set the jar entry time from the instance info
        jarEntry.setTime(aInfo.getDateTime().getTime());

        try
        {
            if (mStoreAsXml) {
                aByteStream = new ByteArrayOutputStream();
                ((ClipboardPageAPI) aPage).writeXML(aByteStream, (byte) 1, "UTF-8");

                aByteStream.close();
                pageContent = aByteStream.toByteArray();
            }
            else {
                pageContent = ((ClipboardPageAPI) aPage).getStreamForm();
            }

            this.putEntry(jarEntry, pageContent);
        }
        catch(
            java.io.IOException ioEx
        )
        {
            throw new InvalidStreamError("EmbeddedJar"
                ,"nextPage(InstanceInfo, ClipboardPage)"
                ,ioEx.getMessage());
        }
        finally
        {
            // This only drops the reference. A ByteArrayOutputStream holds no outside resource, so
            // there is nothing else to release.
            if (aByteStream != null) aByteStream = null;
        } 
        
        jarEntry = null;
        
        return;
    }// end putInstance()

    public boolean hasMoreEntries()
    {
        if (mReadJarEntries == null)
        {
            return false;
        }
        else
        {
            return mReadJarEntries.hasMoreElements();
        }
    }

    /**
     * This returns null for directory and META-INF entries, so callers must expect null for those.
     * When the current jar runs out, it moves on to the next expanded jar.
     */
    public ByteArrayOutputStream nextEntry()
        throws java.io.IOException
    {
        JarEntry jarEntry = (JarEntry)mReadJarEntries.nextElement();

        if (    jarEntry.isDirectory()
            || jarEntry.getName().startsWith("META-INF")
        )
        {
            return (null);
        }

        ByteArrayOutputStream byteArray = ParUtils.getEntry(
            (JarFile)mTempFileAsJarFileArray.get(mCurrentJarIndex)
            ,jarEntry
        );
        mCtForSpan++;
        
        // Once past the last jar, spanJar leaves the old, exhausted enumeration in place, so
        // hasMoreEntries stays false.
        if (!hasMoreEntries())
        {
            // try moving on to the next Jar set member
            mCurrentJarIndex++;
            spanJar();
        }

        return byteArray;

    }

    public ClipboardPage nextPage()
        throws InvalidStreamError
    {
        ClipboardPage aPage = null;

        try
        {
            aPage = ParUtils.streamToPage(nextEntry());
        }
        catch(
            java.io.IOException ioEx
        )
        {
            throw new InvalidStreamError("EmbeddedJar"
                ,"nextPage()"
                ,ioEx.getMessage());
        }
        
        return aPage;
    }

    public void resetEntries()
        throws java.io.IOException
    {
        // start over at the beginning
        mCurrentJarIndex = 0;
        // This assumes at least one expanded jar exists. With none, get(0) throws
        // IndexOutOfBoundsException.
        mReadJarEntries = ((JarFile)mTempFileAsJarFileArray.get(0)).entries();
        
        return;
        
    } // end resetEntries()

    /**
     * Moves to the next jar of the set: in read mode to the next expanded jar,
     * in write mode closes the current output jar and opens a new temporary one.
     */
    private void spanJar() throws IOException {
        
        File tmpFile = null;
        StringBuffer manifestBuf = null;
        InputStream manifestIS = null;
        Manifest manifest = null;
        
        if (mMode == MODE_READ)
        {
        
            if (mCurrentJarIndex < mTempFileAsJarFileArray.size()) {
        	
                mReadJarEntries = ((JarFile)mTempFileAsJarFileArray.get(mCurrentJarIndex)).entries();
            }
        
        }// end if(read)
        else if (mMode == MODE_WRITE)
        {

            // close previous output set member
            close();
            
            try
            {
                // create a Manifest object for JarOutputStream constructor
                manifestBuf = new StringBuffer();

                // The manifest text must end with a blank line, or the Manifest parser will not
                // accept the main section.
                manifestBuf.append("Manifest-Version: 1.0\n\n");
                
                try
                {
                    manifestIS = new ByteArrayInputStream(manifestBuf.toString().getBytes("UTF-8"));

                    try
                    {
                        manifest = new Manifest(manifestIS);

                try
                {
                        tmpFile = File.createTempFile("par",".jar", mTmpDir);

                        // Adler32 only checks the file stream. Its checksum value is never read
                        // here.
                        mWriteJarOS = new JarOutputStream(
                            new CheckedOutputStream(
                                new FileOutputStream(tmpFile)
                                ,new Adler32()
                            )
                            ,manifest
                        );// end JarOutputStream constructor
                        mWriteJarOS.setMethod(ZipOutputStream.DEFLATED);
                        mTempFileArray.add(tmpFile);

                        // clear variable references
                        tmpFile = null;
                        manifest = null;
                        manifestIS = null;
                        manifestBuf = null;

                }// end try 
                finally
                {
                    tmpFile = null;
                }

                    }
                    finally
                    {
                            manifest = null;
                    }
                }
                finally
                {
                    manifestIS = null;
                }
            }// end try
            finally
            {
                    manifestBuf = null;
            }
            
        }// end else if(write)
        else
        {
            throw new IOException("Read/Write Mode indeterminate: " + mMode);
        }

        // The span counters restart for each new set member. In read mode, mCtForSpan only counts
        // the entries returned.
        mCtForSpan = 0;
        mSizeForSpan = 0;
        return;

    }// end spanJar()


    /**
     * Closes the expanded jar files (read mode) or the current output stream (write mode).
     */
    public void close()
        throws java.io.IOException
    {
        int ct = 0;
        
        if (mMode == MODE_READ)
        {
            // In read mode, every expanded jar is closed, not just the current one.
            for (ct = 0; ct < mTempFileAsJarFileArray.size(); ct++)
            {
                ((JarFile)mTempFileAsJarFileArray.get(ct)).close();
            }
            
        }// end if(read)
        else if (mMode == MODE_WRITE)
        {
            try
            {
                if (mWriteJarOS != null)
                {
                    mWriteJarOS.close();
                }
            }
            finally
            {
                mWriteJarOS = null;
            }
            
        }// end if(write)
        else
        {
            throw new IOException("Read/Write Mode indeterminate: " + mMode);
        }

    }// end close()


    /**
     * Deletes the temporary jar files.
     */
    public void delete()
        throws java.io.IOException
    {
        int ct = 0;

        // A file that cannot be deleted is logged and skipped, so one failure does not stop the
        // rest from being deleted.
        for (ct = 0; ct < mTempFileArray.size(); ct++)
        {
            if (!
                ((File)mTempFileArray.get(ct)).delete())
            {
                oLog.warnForced("Failed to delete temporary parfile component: " 
                    + ((File)mTempFileArray.get(ct)).getName());
            }
        }
        
    }// end delete()
    
    
    /**
     * Copies each temporary jar into aParOS as an entry named prefix_NNNNN.jar.
     */
    public void addContentsTo(
        JarOutputStream aParOS
    )
        throws java.io.IOException
    { 
        File tmpfile = null;
        JarEntry jarEntry = null;
        byte[] buffer = null;
        FileInputStream in = null;
        int len = 0;
        int ct = 0;
        // The five-digit index keeps the entry names in order. For example, prefix "x" with ct 3
        // gives "x_00003.jar". At 100000 jars or more the name grows to six digits.
        NumberFormat formatted = new DecimalFormat("00000");
        
        // Write mode should be closed first. Otherwise the current temporary jar may still be
        // unfinished on disk when it is copied.
        for (ct = 0; ct < mTempFileArray.size(); ct++)
        {
            
            try
            {
                tmpfile = (File)mTempFileArray.get(ct);

                try
                {
                    // re-create the jar file and add entry to Par file
                    jarEntry = new JarEntry(mPrefix + "_" + formatted.format(ct) + ".jar");

                    aParOS.putNextEntry(jarEntry);
                    
                    // byte buffer for reading entries
                    buffer = new byte[1024];
                    
                    // stream for reading entries
                    in = new FileInputStream(tmpfile);
                    
                    // read the entries from the temp file
                    while ((len = in.read(buffer)) >= 0)
                    {
                        aParOS.write(buffer, 0, len);
                    }// end while not end of stream
                    
                    aParOS.closeEntry();

                }// end try (addme)
                finally
                {
                    // clear variable references
                    buffer = null;
                    if (in != null)
                    {
                        in.close();
                        in = null;
                    }
                    jarEntry = null;

                }// end finally (addme)

            }// end try (addit)
            finally
            {
                // clear temporary variable references
                tmpfile = null;

            }// end finally (addit)

        }// end for()

        return;

    }// End addContentsTo() 
    
    
    /**
     * Extracts the entries of aParFile whose names start with the prefix into temporary jar files.
     */
    private void expandContentsFrom(
        File aParFile
    )
        throws java.io.IOException
    { 
        File tmpFile = null;
        JarFile parJarFile = null;
        JarEntry jarEntry = null;
        byte[] buffer = null;
        InputStream jarIS = null;
        FileOutputStream fileOS = null;
        int len = 0;

            try
            {
    
                parJarFile = new JarFile(aParFile);

                for (Enumeration e = parJarFile.entries(); e.hasMoreElements();)
                {
                    try
                    {
                        jarEntry = (JarEntry)e.nextElement();

                        // Only entries named prefix_NNNNN.jar belong to this set. Par file entries
                        // are taken in the order the par file lists them.
                        if (isSetMember(jarEntry.getName()))
                        {

                            try
                            {
            
                                tmpFile = File.createTempFile("par",".jar", mTmpDir);
                                
                                try
                                {
                
                                    // byte buffer for copying entries
                                    buffer = new byte[1024];
                    
                                    // input stream for reading entries (jar entries from the par file)
                                    jarIS = parJarFile.getInputStream(jarEntry);
                    
                                    try
                                    {
                                        // output stream for writing the extracted jar to the temp file
                                        fileOS = new FileOutputStream(tmpFile);
                                        
                                        // read the entries from the par file and write out the same content to the temp file
                                        while ((len = jarIS.read(buffer)) >= 0)
                                        {
                                            fileOS.write(buffer, 0, len);
                                        }// end while
                                        
                                    }
                                    finally
                                    {
                                        if (fileOS != null)
                                        {
                                            fileOS.close();
                                            fileOS = null;
                                        }
                                    }
                                    
                                }
                                finally
                                {
                                    if (jarIS != null)
                                    {
                                        jarIS.close();
                                        jarIS = null;
                                    }
            
                                    buffer = null;
                                    
                                }// end finally (jar)
            
                                mTempFileArray.add(tmpFile);
                                // Both lists grow together, so index i refers to the same
                                // temporary file in each.
                                mTempFileAsJarFileArray.add(new JarFile(tmpFile));
            
                            }// end try (addit)
                            finally
                            {
                                // clear temporary variable references
                                tmpFile = null;
            
                            }// end finally (addit)
                            
                        }
                    }
                    finally
                    {
                        // clear temporary variable references
                        jarEntry = null;
                    }
                        
                }// end for
                return;

            } // end try(1)
            finally
            {
                if (parJarFile != null)
                {
                    parJarFile.close();
                }
                aParFile = null;
            }
        
    }// End expandContentsFrom() 
    
    /*
     * Returns true if aName has the form prefix_NNNNN.jar written by addContentsTo.
     */
    private boolean isSetMember(String aName) {
        String start = mPrefix + "_";
        if (!aName.startsWith(start) || !aName.endsWith(".jar")) return false;
        String index = aName.substring(start.length(), aName.length() - 4);
        if (index.length() == 0) return false;
        for (int ct = 0; ct < index.length(); ct++) {
            char c = index.charAt(ct);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /*
     * Replaces the chars in aKey that can't be used in file names with '_'
     */
    private String cleanKeyForEntry(String aKey) {
        
        char [] ngChars = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};

        for (int ct = 0; ct < ngChars.length; ct++) {
            char ngChar = ngChars[ct];

            aKey = aKey.replace(ngChar, '_');
        }

        return aKey;
    }
}// End class EmbeddedJar
