/*
 * Adds finalizeCommand to a pre-import command, to be called once after the import's last page so
 * the command can record what it gathered across all pages.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * A pre-import command whose work is completed once the import is done (what it gathered for
 * every page is then recorded).
 */
public interface FinalizablePreImportCommand extends PreImportCommand
{
    final String VERSION = ModuleVersion.register("$Id:$");

    /** Completes the command after the last page of the import. */
    void finalizeCommand() throws PRException;
}
