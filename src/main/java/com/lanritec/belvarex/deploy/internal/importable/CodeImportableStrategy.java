/*
 * Wraps a code archive file as the importable of a code import: both constructors hand the file
 * (as an IFileHolder or a PRFile), the import options and the data model that reads the archive
 * straight to ImportableStrategy. The only behaviour added here is reporting that the source is
 * one file, not a directory.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;

/** A code archive (a jar file, not a directory) opened as the importable of a code import. */
public class CodeImportableStrategy extends ImportableStrategy<JavaArchiveImpl> implements CodeStrategy
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public CodeImportableStrategy(IFileHolder archiveFile, IImportOptions options, ImportableStrategyDataModel<JavaArchiveImpl> model)
    {
        super(archiveFile, options, model);
    }

    public CodeImportableStrategy(PRFile archiveFile, IImportOptions options, ImportableStrategyDataModel<JavaArchiveImpl> model)
    {
        super(archiveFile, options, model);
    }

    @Override
    public boolean isDir()
    {
        // Always false, so callers treat the source as a single archive file.
        return false;
    }
}
