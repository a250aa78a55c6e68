package com.lanritec.belvarex.internal.bootstrap.phase2;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

/**
 * Holds one classpath lookup result: the raw bytes, origin URL, code base, manifest and
 * certificates, plus the defined class.
 */
public class ResourceEntry
{
    /** ID: Version string */
    private static final String VERSION = "$Id: ResourceEntry.java 482 2009-09-04 17:59:31Z devuser $";
    public long lastModified = -1;
    /**
     * PRBaseLoader.findClass defines the class from these bytes, then nulls this and the URL,
     * manifest and certificate fields.
     */
    public byte[] binaryContent = null;
    public Class loadedClass = null;
    public URL source = null;
    public URL codeBase = null;
    public Manifest manifest = null;
    public Certificate[] certificates = null;

    public String toString()
    {
        // With no source URL, falls back to Object's default identity string.
        if (source == null)
        {
            return super.toString();
        }
        else
        {
            return source.toString();
        }
    }
}
