/*
 * Remembers, per bundle name, the number of the last completed step in a properties file. Each
 * method loads the whole file, changes one key and writes all of it back, and the methods are
 * synchronized on this instance. Read and write failures are only logged: an unreadable file
 * counts as empty and a failed write is lost, so the bundle then resumes from step 0.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the last step of a bundle an install or upgrade completed, so that a run started again
 * after a failure resumes after it. The steps are kept per bundle in a properties file of the
 * archive staging directory, removed once the bundle is done.
 */
public class ResumePropertyHandler
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ResumePropertyHandler.class);

    static final String RESUME_FILE = "import-resume.properties";

    private final File mFile;

    public ResumePropertyHandler()
    {
        // The public constructor puts the file in the archive stage directory. The package
        // constructor accepts any file.
        this(new File(ParUtilsImpl.getInstance().getStageDirectory().getAbsolutePath(), RESUME_FILE));
    }

    ResumePropertyHandler(File aFile)
    {
        mFile = aFile;
    }

    private Properties load()
    {
        Properties props = new Properties();
        // A missing file gives empty properties, so a first run starts with no completed steps.
        if (mFile.exists())
        {
            try (InputStream in = new FileInputStream(mFile))
            {
                props.load(in);
            }
            catch (IOException e)
            {
                oLog.warn("Unable to read " + mFile + ": " + e.getMessage());
            }
        }
        return props;
    }

    private void store(Properties aProps)
    {
        try (OutputStream out = new FileOutputStream(mFile))
        {
            aProps.store(out, "Completed steps of bundles being imported");
        }
        catch (IOException e)
        {
            oLog.warn("Unable to write " + mFile + ": " + e.getMessage());
        }
    }

    /** The number of the last completed step of the bundle; 0 when none was completed. */
    public synchronized int getLastCompletedStep(String aBundleName)
    {
        String value = load().getProperty(aBundleName);
        try
        {
            // A value "3" gives 3. A missing key or a non-numeric value such as "x3" gives 0,
            // which means start from the beginning.
            return value == null ? 0 : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public synchronized void setLastCompletedStep(String aBundleName, int aStepNumber)
    {
        Properties props = load();
        // The new number replaces the old one with no check that it grows. For example, storing 5
        // and then 2 leaves 2.
        props.setProperty(aBundleName, String.valueOf(aStepNumber));
        store(props);
    }

    /** Forgets the bundle's steps once it is imported. */
    public synchronized void clear(String aBundleName)
    {
        Properties props = load();
        // The file is rewritten only when the bundle had an entry, so clearing an unknown bundle
        // never creates the file.
        if (props.remove(aBundleName) != null)
            store(props);
    }
}
