/*
 * Adapts a PRFile to IFileHolder, delegating each file query and stream operation to the wrapped
 * file. Only the absolute path is serialized; the transient PRFile is recreated from it on first
 * access after deserialization. Navigation methods such as getParentFile, resolve and children
 * return new holders around derived PRFile objects. The holder always reports itself as a virtual
 * file system and uses '/' as its separator.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Wrap {@link PRFile} as an {@link IFileHolder}.
 */
public class PRFileHolder implements IFileHolder {

    // ======================================
    // === Constants
    // ======================================

    private static final long serialVersionUID = 1L;
    private static final String VERSION     = ModuleVersion.register("$Id:$");

    // ======================================
    // === Instance data
    // ======================================

    private transient PRFile file;
    /**
     * Absolute path captured at construction; it is the only file state that survives
     * serialization.
     */
    private final String filePath;

    // ======================================
    // === Methods
    // ======================================

    public PRFileHolder( PRFile file )
    {
        this.file = file;
        filePath = file.getAbsolutePath();
    }

    private PRFile getFile()
    {
        // Recreates the file from filePath when the transient field is null, as it is after
        // deserialization.
        if ( file == null ) {
            file = new PRFile( filePath );
        }
        return file;
    }

    @Override
    public boolean exists()
    {
        return getFile().exists();
    }

    @Override
    public long length()
    {
        return getFile().length();
    }

    @Override
    public String getName()
    {
        return getFile().getName();
    }

    @Override
    public boolean isDirectory()
    {
        return getFile().isDirectory();
    }

    @Override
    public String getAbsolutePath()
    {
        return getFile().getAbsolutePath();
    }

    @Override
    public InputStream getFileAsStream()
            throws FileNotFoundException
    {
        return new PRInputStream( getFile() );
    }

    @Override
    public OutputStream getOutputStreamToFile()
            throws IOException
    {
        return new PROutputStream( getFile() );
    }

    @Override
    public JarFile getJarFile()
            throws IOException
    {
        return SystemManagementUtils.getJarFile( getFile() );
    }

    @Override
    public ZipFile getZipFile()
            throws IOException
    {
        return SystemManagementUtils.getZipFile( getFile() );
    }

    @Override
    public void delete()
            throws IOException
    {
        // The boolean result of PRFile.delete is turned into an IOException naming the path.
        if ( ! getFile().delete() ) throw new IOException( "Failed to delete " + getFile().getAbsolutePath() );
    }

    @Override
    public long lastModified()
    {
        return getFile().lastModified();
    }

    @Override
    public boolean isFile()
    {
        return getFile().isFile();
    }

    @Override
    public boolean isVFS()
    {
        // Always true for this holder, unlike a local-file holder.
        return true;
    }

    @Override
    public String toString()
    {
        return getFile().toString();
    }

    @Override
    public IFileHolder getParentFile() {
        return new PRFileHolder ( getFile().getParentFile() );
    }

    @Override
    public IFileHolder resolve( String path ) {
        // Resolves path relative to this file by building a child PRFile; the child is not checked
        // for existence.
        return new PRFileHolder ( new PRFile( getFile(), path ));
    }

    @Override
    public Stream<IFileHolder> children() throws IOException {
        // Both a non-directory and a null listing are reported as IOException instead of an empty
        // stream.
        if ( !isDirectory() )
            throw new IOException( getFile() + " is not a directory" );

        final PRFile[] children =  getFile().listFiles();
        if ( children == null )
            throw new IOException( "Failed to list children of " + getFile() );

        return Arrays.stream( children ).map( PRFileHolder::new );
    }

    @Override
    public char getSeparatorChar() {
        // Fixed at '/' for every holder, regardless of the host platform's separator.
        return '/';
    }
}
