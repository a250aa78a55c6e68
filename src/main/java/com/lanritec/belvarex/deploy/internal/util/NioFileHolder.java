/*
 * Holds a file-system path for the inherited NIO-based file operations. It keeps the path's string
 * form so that, after the transient Path is lost in serialization, getPath rebuilds it on first
 * use.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Wraps a {@link Path} as a file holder.
 */
public class NioFileHolder extends AbstractNioFileHolder {

    // ======================================
    // === Constants
    // ======================================

    private static final long serialVersionUID = 1L;
    private static final String VERSION     = ModuleVersion.register("$Id:$");

    // ======================================
    // === Instance data
    // ======================================

    private transient Path path;
    private final String pathString;

    // ======================================
    // === Methods
    // ======================================

    public NioFileHolder( Path path )
    {
        this.path = path;
        pathString = path.toString();
    }

    @Override
    protected Path getPath()
    {
        // A null path means the object was deserialized; Paths.get recreates it from the stored
        // string.
        if ( path == null ) {
            path = Paths.get( pathString );
        }
        return path;
    }
}
