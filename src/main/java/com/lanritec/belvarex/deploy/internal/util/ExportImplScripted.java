/*
 * Reads an export script into an archive path and an ordered map of instance keys to property
 * changes. On the locked APP requestor, it then writes each instance it finds into an archive,
 * with the changes set on the opened page, and copies that archive to the named path. main fixes
 * the order: readScript must fill the fields before the requestor calls run. main also reads back
 * the count that run leaves in mExported for the closing log line. The move log collects the keys
 * that find no instance.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an export script as util.deploy.CreateTemplate writes it:
 * <pre>
 * &lt;job&gt;
 * &lt; archive file="archive path"&gt;
 * &lt;instance key = "pzInsKey"&gt;
 * &lt;change property=".property" value="value"/&gt;
 * &lt;/instance&gt;
 * ...
 * &lt; /archive&gt;
 * &lt;/job&gt;
 * </pre>
 * The archive the script names is written with the export (ExportFactory, ExportImpl) under the
 * APP requestor: each instance is opened, each change is set on its page (the instance in the
 * database stays as it is) and the page is written into the archive, which is closed at the end.
 * As the export command does, the archive is written in the engine's file storage first and then
 * copied to the file the script names.
 * A key that finds no instance is logged in the move log and left out.
 */
public class ExportImplScripted implements EngineRunnable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ExportImplScripted.class);

    private static final String USAGE = "Usage: com.lanritec.belvarex.deploy.internal.util.ExportImplScripted <script file>";

    private static final Pattern JOB = Pattern.compile("<\\s*job\\s*>");
    private static final Pattern JOB_END = Pattern.compile("<\\s*/\\s*job\\s*>");
    private static final Pattern ARCHIVE = Pattern.compile("<\\s*archive\\s+file\\s*=\\s*\"([^\"]*)\"\\s*>");
    private static final Pattern ARCHIVE_END = Pattern.compile("<\\s*/\\s*archive\\s*>");
    private static final Pattern INSTANCE = Pattern.compile("<\\s*instance\\s+key\\s*=\\s*\"([^\"]*)\"\\s*>");
    private static final Pattern INSTANCE_END = Pattern.compile("<\\s*/\\s*instance\\s*>");
    private static final Pattern CHANGE = Pattern.compile("<\\s*change\\s+property\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"\\s*/\\s*>");

    /**
     * Set by the archive line, and the last such line wins. Only its file name part names the
     * archive in the engine's file storage; the whole path is where the archive is copied.
     */
    private String mArchivePath;
    /** The instance keys in script order, each with its property changes in script order. */
    private final Map<String, Map<String, String>> mInstances = new LinkedHashMap<String, Map<String, String>>();
    private final MoveLog mMoveLog = new MoveLog(null);
    /**
     * Counted only for pages that exportPage accepts. main compares it with the number of distinct
     * keys, so a missing key and a refused page both make it lower.
     */
    private int mExported = 0;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            oLog.infoForced(USAGE);
            throw new IllegalArgumentException("The script file must be given");
        }
        ExportImplScripted script = new ExportImplScripted();
        // The script is read before the engine is checked or a requestor is locked, so a malformed
        // script stops the run with an IOException and nothing is written.
        script.readScript(args[0]);
        if (!ParUtilsImpl.getInstance().ensureEngineStarted())
        {
            oLog.warnForced("Unable to verify Engine properly started before export");
        }
        // run returns its failure instead of throwing it; the result is checked here and rethrown
        // so the caller of main sees it.
        Object result = PREngineProvider.getSession().doWithRequestorLocked("APP", 0, -1L, null, null, null, null, script);
        if (result instanceof Exception)
        {
            throw (Exception) result;
        }
        oLog.infoForced("Exported " + script.mExported + " of " + script.mInstances.size() + " instances to " + script.mArchivePath);
    }

    /** Reads the script line by line; a line of no form the script takes stops the run. */
    void readScript(String aScriptFile) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        // Every line is trimmed, so indentation and trailing spaces never defeat the whole-line
        // patterns below.
        try (BufferedReader reader = new BufferedReader(new FileReader(aScriptFile)))
        {
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line.trim());
        }
        Map<String, String> changes = null;
        int lineNo = 0;
        for (String line : lines)
        {
            lineNo++;
            Matcher m;
            // Each pattern must match the whole trimmed line, so two tags on one line, or a tag
            // followed by other text, make the line fail. The job tags and the closing archive tag
            // carry nothing and are passed over wherever they stand.
            if (line.length() == 0 || JOB.matcher(line).matches() || JOB_END.matcher(line).matches()
                    || ARCHIVE_END.matcher(line).matches())
                continue;
            if ((m = ARCHIVE.matcher(line)).matches())
                mArchivePath = m.group(1);
            else if ((m = INSTANCE.matcher(line)).matches())
            {
                // A repeated key replaces its earlier changes but keeps its first place in the
                // map, and is exported once.
                changes = new LinkedHashMap<String, String>();
                mInstances.put(m.group(1), changes);
            }
            else if (INSTANCE_END.matcher(line).matches())
                changes = null;
            else if ((m = CHANGE.matcher(line)).matches() && changes != null)
                changes.put(m.group(1), m.group(2));
            else
                throw new IOException("Line " + lineNo + " of " + aScriptFile + " is not part of an export script: " + line);
        }
        // Checked only after every line is read, so an empty file or one with file="" fails here.
        if (mArchivePath == null || mArchivePath.length() == 0)
            throw new IOException(aScriptFile + " names no archive");
    }

    /** Writes the archive on the thread of the locked requestor; returns the exception that stopped it, else null. */
    @Override
    public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
    {
        PRThread thread = ThreadContainer.get();
        try
        {
            Database db = thread.getDatabase();
            // Only the last path element is used here, e.g. /tmp/out/app.zip becomes app.zip.
            PRFile archive = new PRFile(new File(mArchivePath).getName());
            IExport export = ExportFactory.getExport(archive, false, mMoveLog);
            try
            {
                for (Map.Entry<String, Map<String, String>> instance : mInstances.entrySet())
                {
                    ClipboardPage page = db.open(instance.getKey(), false);
                    // A null page means the key found no instance; it is logged and the loop goes
                    // on with the next key.
                    if (page == null)
                    {
                        mMoveLog.logError(db, "Export Script", instance.getKey(), "Page not found");
                        continue;
                    }
                    for (Map.Entry<String, String> change : instance.getValue().entrySet())
                    {
                        // One leading dot is dropped, so ".pyLabel" and "pyLabel" set the same
                        // property.
                        String property = change.getKey().startsWith(".") ? change.getKey().substring(1) : change.getKey();
                        page.putString(property, change.getValue());
                    }
                    if (export.exportPage(page))
                        mExported++;
                }
            }
            finally
            {
                // Closing in finally ends the archive even when a page fails; the copy below is
                // reached only when the export and the close both succeed.
                export.close();
            }
            ParUtilsImpl.getInstance().copyPRFileToFile(archive, new File(mArchivePath));
            return null;
        }
        catch (PRException | IOException e)
        {
            // Checked failures are handed back to main as the result; unchecked ones propagate
            // from here.
            return e;
        }
        finally
        {
            // The thread taken at the start is put back whatever the outcome.
            ThreadContainer.put(thread);
        }
    }
}
