/*
 * Two helpers for the module version report on a stateless singleton. One tells from BuildInfo
 * whether the node runs a GA build. The other writes the report text as UTF-8 into
 * ModuleVersionReport under the engine's temp path and returns the generated file name. A write
 * failure becomes an unchecked PRRuntimeException.
 */
package com.lanritec.belvarex.management.internal.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.BuildInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helpers of the module version report: whether this node runs a released (GA) build, and writing
 * a report to a file of the temporary directory (ModuleVersionReport/) for download.
 */
public class ModuleVersionReportUtil
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Subfolder of the temp path; public so code that reads reports can resolve the same folder.
     */
    public static final String REPORT_FOLDER = "ModuleVersionReport";

    private static final ModuleVersionReportUtil INSTANCE = new ModuleVersionReportUtil();

    public static ModuleVersionReportUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * A development or snapshot build is not a GA build.
     */
    public boolean isGABuildDeployedInCurrentNode()
    {
        return !BuildInfo.isInternal();
    }

    /**
     * Writes the report of a node, asked for by a requestor, and returns the file's name.
     */
    public String writeToFile(String aNodeId, String aRequestorId, String aFileContents)
    {
        // Characters of the node id outside letters, digits, underscore, dot and hyphen become
        // underscores, e.g. "node 1/a" becomes "node_1_a"; the timestamp keeps repeated writes
        // apart.
        String fileName = "MVR_" + aNodeId.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + aRequestorId + "_" + System.currentTimeMillis() + ".txt";
        Path folder = Paths.get(PREngineProvider.getExec().getSettings().getTempPath(), REPORT_FOLDER);
        try
        {
            // Creates any missing parent folders and does nothing when the folder already exists.
            Files.createDirectories(folder);
            // Null contents produce an empty file rather than an error.
            Files.write(folder.resolve(fileName), (aFileContents == null ? "" : aFileContents).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // The checked IOException is rethrown unchecked with the file name, so callers need no
            // throws clause.
            throw new PRRuntimeException("Could not write module version report " + fileName, e);
        }
        return fileName;
    }
}
