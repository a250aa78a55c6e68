/*
 * Sets dynamic system settings read from JSON files, logging each outcome on a move log that is
 * saved to the thread's database only after every file has been handled. The Builder gathers the
 * files, thread, log page and REST flag, and build copies its file list into the processor.
 * execute parses a whole file before setting any of its entries, so a file that cannot be parsed
 * stops the run before its first entry. Settings from earlier files stay set in that case, and the
 * log is not saved. A refused setting never stops the loop: refusals are counted and are raised
 * only at the end, for REST callers.
 */
package com.lanritec.belvarex.deploy.internal.updatedass.processor;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Updates dynamic system settings from JSON files: each file holds an array of settings
 * {"owner": ..., "purpose": ..., "value": ...}, set in file order through the system settings of
 * the thread (with the operator's permission check). Each setting set or refused is logged on the
 * log page; called from the REST service, any refused setting fails the update at the end.
 */
public class UpdateDASSProcessor
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(UpdateDASSProcessor.class);

    private final List<IFileHolder> mFiles;
    private final PRThread mThread;
    private final ClipboardPage mLogPage;
    private final boolean mCalledFromRest;

    private UpdateDASSProcessor(Builder aBuilder)
    {
        // The list is copied, so files added to the same builder later do not reach this
        // processor.
        mFiles = new ArrayList<IFileHolder>(aBuilder.mFiles);
        mThread = aBuilder.mThread;
        mLogPage = aBuilder.mLogPage;
        mCalledFromRest = aBuilder.mCalledFromRest;
    }

    public void execute() throws PRException
    {
        MoveLog log = new MoveLog(mLogPage);
        // Both tallies feed the summary line, and the refused names also feed the REST failure
        // message.
        int set = 0;
        List<String> refused = new ArrayList<String>();
        for (IFileHolder file : mFiles)
        {
            JSONArray settings;
            try (Reader reader = new InputStreamReader(file.getFileAsStream(), StandardCharsets.UTF_8))
            {
                // A top-level value that is not an array fails this cast, and the catch below
                // reports it as an unreadable file.
                settings = (JSONArray) new JSONParser().parse(reader);
            }
            catch (IOException | ParseException | ClassCastException e)
            {
                // This aborts the whole run, so the log save further down is not reached.
                throw new PRException("The settings file " + file.getName() + " cannot be read: " + e.getMessage(), e);
            }
            for (Object entry : settings)
            {
                // A non-object entry throws ClassCastException here, which is not caught and
                // leaves execute unchecked.
                JSONObject setting = (JSONObject) entry;
                // String.valueOf of a missing key yields the text "null", so an entry without an
                // owner is passed on as "null" rather than skipped.
                String owner = String.valueOf(setting.get("owner"));
                String purpose = String.valueOf(setting.get("purpose"));
                String value = String.valueOf(setting.get("value"));
                // A false result from setDynamic marks the entry as refused.
                if (mThread.getPublicAPI().getSystemSettings().setDynamic(owner, purpose, value))
                {
                    log.logMessage("Set " + owner + " " + purpose + " to " + value);
                    set++;
                }
                else
                {
                    log.logMessage("ERROR: could not set " + owner + " " + purpose);
                    refused.add(owner + " " + purpose);
                }
            }
        }
        // The log is written once, after every file, so every set and refused entry is in one
        // save.
        log.save(mThread.getDatabase());
        oLog.infoForced("Updated " + set + " dynamic system settings, " + refused.size() + " refused");
        // Outside REST the refusals end up only in the log and the summary, and execute returns
        // normally.
        if (mCalledFromRest && !refused.isEmpty())
            throw new PRException("These dynamic system settings could not be set: " + refused);
    }

    public static class Builder
    {
        private final List<IFileHolder> mFiles = new ArrayList<IFileHolder>();
        private PRThread mThread;
        private ClipboardPage mLogPage;
        private boolean mCalledFromRest = false;

        public Builder withFile(IFileHolder aFile)
        {
            mFiles.add(aFile);
            return this;
        }

        public Builder withThread(PRThread aThread)
        {
            mThread = aThread;
            return this;
        }

        public Builder withLogPage(ClipboardPage aLogPage)
        {
            mLogPage = aLogPage;
            return this;
        }

        public Builder withCalledFromRest()
        {
            mCalledFromRest = true;
            return this;
        }

        public UpdateDASSProcessor build()
        {
            return new UpdateDASSProcessor(this);
        }
    }
}
