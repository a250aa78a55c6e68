/*
 * Wraps one file report. generateResult casts it to the requested class, writes its source content
 * to its file path through PROutputStream, stamps this result's node id on it and returns it as
 * JSON. A missing path or missing content skips the write. A failed write is only logged, so the
 * JSON answer is still returned even when the file could not be stored.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.lanritec.belvarex.management.internal.system.operations.AbstractManagementAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Result of a file report job (database class and table reports): the report file that a node
 * wrote, with its content. The node that asked for the report writes the content to the same path
 * of its own file storage, so that the report's file URL can be served from there, and answers
 * with the report as JSON.
 */
public class CachedFileReportDTO extends AbstractOperationBean implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(CachedFileReportDTO.class);

    private final PegaFileReportsDTO fileReport;

    public CachedFileReportDTO(PegaFileReportsDTO aFileReport)
    {
        fileReport = aFileReport;
    }

    public PegaFileReportsDTO getFileReport()
    {
        return fileReport;
    }

    @Override
    public <T extends Serializable> String generateResult(Class<T> aClassName)
    {
        // Throws ClassCastException unless the report is of the requested class, and that class
        // must also be assignable to PegaFileReportsDTO.
        PegaFileReportsDTO report = (PegaFileReportsDTO) aClassName.cast(fileReport);
        // The file is written before the JSON is built, so it is already in place when the answer
        // is returned.
        cacheFile(report);
        report.setNodeId(getNodeId());
        return AbstractManagementAPI.getJSONString(report);
    }

    private static void cacheFile(PegaFileReportsDTO aReport)
    {
        if (aReport.getFilePath() == null || aReport.getSrcContent() == null)
        {
            return;
        }
        // try-with-resources closes the stream even when write throws.
        try (PROutputStream out = new PROutputStream(aReport.getFilePath()))
        {
            out.write(aReport.getSrcContent());
        }
        catch (IOException e)
        {
            oLog.error("Could not write the report file " + aReport.getFilePath(), e);
        }
    }
}
