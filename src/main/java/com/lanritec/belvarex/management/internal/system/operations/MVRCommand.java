/*
 * Declares the command shape shared by the local, remote and cluster report factories:
 * executeCommand returns a page built with these class, property and message constants.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A module version report command: its page (class Data-SystemOperations-ModuleVersionReport)
 * holds the report text in pyContents and, when a node could not be reached, a message.
 */
public interface MVRCommand
{
    static final String VERSION = ModuleVersion.register("$Id$");

    static final String MVR_CLASS = "Data-SystemOperations-ModuleVersionReport";
    static final String CONTENTS = "pyContents";
    /**
     * Callers append the node ids directly after this text.
     */
    static final String FETCH_FAILED_MESSAGE = "Failed to fetch module version report from node(s): ";

    public ClipboardPage executeCommand();
}
