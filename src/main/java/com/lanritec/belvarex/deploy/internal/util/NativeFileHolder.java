/*
 * Adapts a local File to AbstractNioFileHolder by supplying its Path through getPath.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.nio.file.Path;

/**
 * Wraps a {@link File} of the local file system (not of the engine's file storage) as a file
 * holder.
 */
public class NativeFileHolder extends AbstractNioFileHolder {

    private static final long serialVersionUID = 1L;
    private static final String VERSION     = ModuleVersion.register("$Id:$");

    /**
     * A File is serializable, so the holder keeps it as it is.
     */
    private final File file;

    public NativeFileHolder( File file )
    {
        this.file = file;
    }

    @Override
    protected Path getPath()
    {
        // The Path is rebuilt on each call instead of being kept as a field, because
        // java.nio.file.Path is not Serializable while File is.
        return file.toPath();
    }
}
