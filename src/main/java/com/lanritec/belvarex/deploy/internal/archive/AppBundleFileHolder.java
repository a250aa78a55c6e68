/*
 * Supplies getPath for the NIO file holder base class to locate a file inside an application
 * bundle. It keeps only the bundle and the inner path, and works out the full path from the
 * bundle's current staging directory on every call.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.internal.util.AbstractNioFileHolder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.nio.file.Path;

/**
 * A file inside an application bundle, by its path in the bundle. The path is resolved against
 * the bundle's staging directory each time, so the holder still finds the file after the bundle
 * was passivated and staged again in another directory.
 */
public class AppBundleFileHolder extends AbstractNioFileHolder
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id: AppBundleFileHolder.java $");

    private final ApplicationBundle mBundle;
    private final String mInnerPath;

    public AppBundleFileHolder(ApplicationBundle aBundle, String aInnerPath)
    {
        mBundle = aBundle;
        mInnerPath = aInnerPath;
    }

    @Override
    protected Path getPath()
    {
        // Resolving on each call, instead of once in the constructor, is what lets the holder
        // follow the bundle to a new staging directory. For example, inner path "rules/a.zip"
        // gives "stage1/rules/a.zip", and after the bundle is staged again it gives
        // "stage2/rules/a.zip".
        return mBundle.getStagingDir().resolve(mInnerPath);
    }
}
