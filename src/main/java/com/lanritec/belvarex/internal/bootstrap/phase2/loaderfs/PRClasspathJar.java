/*
 * Serves class and resource lookups from one open JAR file on disk. The constructor works out the
 * file's code-base URL and URI string, then walks every entry once to fill a cache of file names
 * and a cache of every parent directory path, and registers that cache under the element's name.
 * findResource checks the name cache before touching the jar, then reads the entry's bytes into a
 * ResourceEntry with a "jar:" source URL, the manifest and the certificates. augmentResourceList
 * builds the same "jar:" URL form without reading data. cleanup closes the jar and drops the
 * cache, so lookups must not follow it.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Represents and provides services for a JAR file
 *
 */
public class PRClasspathJar
    extends PRClasspathElement
{
    private static final String  VERSION = "$Id: PRClasspathJar.java 128996 2015-03-23 14:24:29Z AuthorA $";

    private static final AppServerBaseLogger oLog = new AppServerBaseLogger(PRClasspathJar.class);

    private File mFile; // the file containing resources
    private JarFile mJarFile; // the jar file
    private URL mCodeBase; // the file URL
    private String mURLString; // the file URL in string form
    private PRClasspathCache mCache;

    /**
     * Construct a JAR file location entry
     * 
     * @param aFile JAR file to be read
     */
    public PRClasspathJar(String aName, File aFile, JarFile aJarFile)
    {
        super(aName);

        this.mFile = aFile;
        this.mJarFile = aJarFile;

        try
        {
            this.mCodeBase = getURL(this.mFile, false);
            this.mURLString = getURI(this.mFile).toString();
        }
        catch (MalformedURLException e)
        {
            // If either URL cannot be built, the error is logged and construction goes on with
            // that field left null.
            oLog.error("Problem creating URLS for resource", e);
        }

        // Load up the cache:

        this.mCache = new PRClasspathCache();
        int numEntries = this.mJarFile.size();
        this.mCache.mPackageCache = new HashMap<String, String>(32);
        // The name map is sized from the jar's entry count, since nearly every entry is stored in
        // it.
        this.mCache.mClassNameCache = new HashMap<String, String>((int) (numEntries * 1.25));

        for (Enumeration e = this.mJarFile.entries(); e.hasMoreElements();)
        {
            String fileName = ((ZipEntry) e.nextElement()).getName();
            // The position of the last slash decides both which cache an entry goes into and where
            // the package walk below starts.
            int last = fileName.lastIndexOf('/');

            // Class cache

            if (last > 0 && last != (fileName.length() - 1))
            {
                this.mCache.mClassNameCache.put(fileName, fileName);
            }
            else if (last < 0)
            {
                // Entries with no slash at all, such as top-level files, are cached too.
                this.mCache.mClassNameCache.put(fileName, fileName);
            }

            // Package cache

            String packageName;
            // Walks up the parent paths: "com/acme/Foo.class" adds "com/acme" and then "com". The
            // loop stops at the first path already present, because its parents were added when it
            // was first seen.
            while (last > 0)
            {
                packageName = fileName.substring(0, last);

                if (this.mCache.mPackageCache.containsKey(packageName))
                {
                    break;
                }
                else
                {
                    this.mCache.mPackageCache.put(packageName, packageName);
                }

                last = packageName.lastIndexOf('/');
            }
        }

        // The cache is also made available by name outside this instance.
        PRClasspathCache.registerCache(aName, this.mCache);
    }

    public void cleanup()
    {
        // Fields are nulled so the file, cache and jar can be released; later lookups on this
        // instance would hit null fields.
        this.mFile = null;
        this.mCache = null;

        if (this.mJarFile != null)
        {
            try
            {
                this.mJarFile.close();
            }
            catch (IOException ignored)
            {
                // closing failed; nothing more to do
            }

            this.mJarFile = null;
        }
    }

    public ResourceEntry findResource(String aPackageName, String aName, String aFSName)
    {
        // The key is the full entry path, for example "com/acme/Foo.class". Names not in the cache
        // return null without searching the jar.
        if (!this.mCache.mClassNameCache.containsKey(aName)) {
            return null;
        }

        ResourceEntry entry = null;
        int contentLength = -1;
        InputStream binaryStream = null;

        // Find the jar entry

        JarEntry jarEntry = this.mJarFile.getJarEntry(aName);
        if (jarEntry != null)
        {
            // Initialize the entry, though this is somewhat unseemly to assume the class path entry
            // is a jar file over a directory or database!
            entry = new ResourceEntry();
            try
            {
                entry.codeBase = this.mCodeBase;
                String jarFakeUrl = "jar:" + this.mURLString + "!/" + aName;
                entry.source = new URL(jarFakeUrl);
                // The timestamp is the jar file's own modification time, not the entry's.
                entry.lastModified = this.mFile.lastModified();
            }
            catch (MalformedURLException ex)
            {
                return null;
            }
            // The buffer is sized from the entry's declared uncompressed size.
            contentLength = (int) jarEntry.getSize();

            try
            {
                entry.manifest = this.mJarFile.getManifest();
                binaryStream = this.mJarFile.getInputStream(jarEntry);
                if (binaryStream != null)
                {
                    byte[] binaryContent = new byte[contentLength];
                    
                    int pos = 0;
                    int n = 0;
                    try
                    {
                        // Loops because one read may return fewer bytes. For a 10-byte entry,
                        // reads of 6 and 4 fill the buffer, and the next call asks for 0 bytes and
                        // returns 0, ending the loop.
                        while ((n = binaryStream.read(binaryContent, pos, binaryContent.length - pos)) > 0)
                        {
                            pos += n;
                        }

                        binaryStream.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        // A read failure returns null rather than a partly filled entry.
                        return null;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        return null;
                    }

                    entry.binaryContent = binaryContent;
                    if (jarEntry != null)
                    {
                        // Jar entry certificates can only be read after the entry's data has been
                        // read in full, which is why this comes after the read loop.
                        entry.certificates = jarEntry.getCertificates();
                    }
                }
            }
            catch (IOException ex)
            {
                // A failure reading the manifest or opening the entry stream also yields null.
                return null;
            }
        }

        return (entry);
    }

    public void augmentResourceList(Vector aResources, String aName)
    {
        // Unlike findResource, this asks the jar directly instead of checking the name cache
        // first.
        JarEntry jarEntry = this.mJarFile.getJarEntry(aName);

        if (jarEntry != null)
        {
            try
            {
                String jarFakeUrl = getURI(this.mFile).toString();
                jarFakeUrl = "jar:" + jarFakeUrl + "!/" + aName;
                aResources.addElement(new URL(jarFakeUrl));
            }
            catch (MalformedURLException e)
            {
                // ignore it. if we don't have one, we'll just move on.
            }
        }
    }

    public URL getURL() throws MalformedURLException
    {
        // The helper is called with true here, while the code base stored by the constructor was
        // built with false.
        return getURL(this.mFile, true);
    }
}
