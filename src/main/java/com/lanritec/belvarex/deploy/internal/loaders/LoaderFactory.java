package com.lanritec.belvarex.deploy.internal.loaders;

import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.util.IImportCodeOptions;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Makes the loaders of the archive kinds.
 */
public final class LoaderFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: LoaderFactory.java $");

    private LoaderFactory()
    {
    }

    /** The loader of code archives with the code options of the import. */
    public static ArchiveLoader<JavaArchiveImpl> getJavaArchiveLoader(IImportCodeOptions aOptions)
    {
        return new JavaArchiveLoader(aOptions);
    }
}
