/*
 * A log4j FileAppender that names its log file from the current date formatted with a
 * SimpleDateFormat pattern, ignoring any file name passed in. activateOptions calls setFile with
 * the inherited settings. setFile formats the date, remembers the resulting name, and reopens
 * through the parent only when that name differs from the remembered one. The log file changes
 * only when setFile is called again and the formatted date gives a new name.
 */
package com.lanritec.belvarex.priv;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class FileAppenderPega extends FileAppender
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: FileAppenderPega.java,v 1.7 2006/04/26 21:06:03 devuser Exp $");
    /**
     * Default pattern: year, abbreviated month name and day, followed by the quoted literal
     * ".log".
     */
    private String fileNamePattern = "yyyy-MMM-dd'.log'";
    /**
     * The name most recently handed to the parent; it is null until the first successful name is
     * formed.
     */
    private String currentFileName = null;

    public FileAppenderPega()
    {}

    public FileAppenderPega(Layout layout, String filename, boolean append)
        throws IOException
    {
        super(layout, filename, append);
    }

    public FileAppenderPega(Layout layout, String filename)
        throws IOException
    {
        super(layout, filename);
    }

    public String getFileNamePattern()
    {
        return fileNamePattern;
    }

    public void setFileNamePattern(String pattern)
    {
        fileNamePattern = pattern;
    }

    /**
     * The fileName argument is overwritten by the date-formatted name. If that name equals the
     * current one, the open file is kept and append, buffering and size are not reapplied.
     * Synchronized, so a file switch cannot interleave with other synchronized calls on this
     * appender.
     */
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
        throws IOException
    {
        if (fileNamePattern == null)
        {
            errorHandler.error("Missing file pattern in setFile().");
            return;
        }
        // the file name is always taken from the current date and the pattern
        Date now = new Date();
        fileName = (new SimpleDateFormat(fileNamePattern)).format(now);
        if (fileName.equals(currentFileName))
        {
            return;
        } else
        {
            currentFileName = fileName;
            super.setFile(fileName, append, bufferedIO, bufferSize);
            return;
        }
    }

    /**
     * Delegates unchanged; writing goes to whichever file setFile last opened.
     */
    protected void subAppend(LoggingEvent event)
    {
        super.subAppend(event);
    }

    /**
     * Passes the inherited fileName field only to satisfy the signature, since setFile replaces
     * it. An IOException is sent to the error handler rather than thrown, so configuration
     * continues.
     */
    public void activateOptions()
    {
        try
        {
            setFile(fileName, fileAppend, bufferedIO, bufferSize);
        }
        catch(IOException e)
        {
            errorHandler.error((new StringBuilder()).append("setFile(null,").append(fileAppend).append(") call failed.").toString(), e, 4);
        }
    }

}
