/*
 * Gives an install or import process its own log file, named from a prefix plus a timestamp and
 * placed in an ImportLogs folder under the temp path. The constructor builds a Log4j FileAppender
 * for that file. enableDetailLog starts the appender, attaches it to each logger that the subclass
 * lists in getLogClasses, and raises those loggers to DEBUG after saving their old levels.
 * disableDetailLog puts those levels back and detaches and stops the appender, so it must run
 * after enableDetailLog. After deserialization the appender is found again by file name, and the
 * file's text can be read back Base64-encoded.
 */
package com.lanritec.belvarex.deploy.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.lanritec.ibm.icu.text.SimpleDateFormat;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Helper class to generate Detail logs for installation processes. These logs 
 * are used to receive logging information during the operation without cluttering
 * the default logs.
 *
 */
@SuppressWarnings("PMD.ExcessiveImports")
public abstract class AbstractSysMgmtLogHelper implements Serializable {
	private static final long	serialVersionUID	= 9155453721220707285L;
	private static final String VERSION        = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(AbstractSysMgmtLogHelper.class);
    /**
     * Not serialized; readObject sets it again. It is null if creation failed or after
     * disableDetailLog, and every method that uses it then does nothing.
     */
    protected transient FileAppender                   mAppender;
    /**
     * Full path of the log file, also used as the appender's name, which lets readObject find the
     * appender by this key.
     */
    private final String              mFileName;

    /**
     * Level each listed logger had before enableDetailLog, keyed by class name, so
     * disableDetailLog can restore it.
     */
    private Map<String, String>       previousLogLevels = new HashMap<>();
    
    public AbstractSysMgmtLogHelper(String logFilePrefix) {
        this(PREngineProvider.getExec().getSettings().getTempPath(), logFilePrefix);
    }

    /**
     * The name is the prefix followed by a timestamp of year, month name, day, then 12-hour hour,
     * minute and second, plus ".log".
     */
    @VisibleForTesting
    protected AbstractSysMgmtLogHelper(String tempPath, String logFilePrefix) {
        /* Get the log file */
        mFileName = tempPath + File.separator + "ImportLogs" + File.separator + logFilePrefix
                + new SimpleDateFormat("yyyy-MMM-dd_hh-mm-ss").format(new Date()) + ".log";
        // A RuntimeException is only logged, so the install still runs with normal logging and
        // mAppender stays null.
        try {
            mAppender = createAppender();
        } catch(RuntimeException e) {
            oLog.warnForced("Failed to create detail log appender. Continuing with normal logging", e);
        }
        if (mAppender != null) {
            oLog.debug("Created a new Appender: " + mAppender.getName());
        }
    }

    private FileAppender createAppender() {
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        String pattern = "%d [%20.20t] [%10.10X{pegathread}] [%20.20X{app}] (%30.30c{3}) %-5p %X{stack} %X{userid} - %m%n";
        // Log4j FileAppender arguments: overwrite instead of append, no locking, name equal to the
        // path, no immediate flush, ignore exceptions, buffered I/O with an 8192-byte buffer.
        PatternLayout tLayout = PatternLayout.createLayout(pattern, null, config, null, null, true, false, null, null);
        return FileAppender.createAppender(mFileName, "false", "false", mFileName,
                "false", "true", "true", "8192", tLayout, null, null, null, config);
    }
    
    
    protected abstract String[] getLogClasses();
    
    
    public void enableDetailLog() {
        if (mAppender != null) {
            mAppender.start();
            for (String className : getLogClasses()) {
                // The old level is saved before the change, so disable can undo it.
                previousLogLevels.put(className, LogHelper.getLoggerLevel(className));
                LogHelper.addAppender(className, mAppender);
                LogHelper.setLoggerLevel(className, "DEBUG");
            }
        }
    }


    public void disableDetailLog() {
        if (mAppender != null) {
            for (String className : getLogClasses()) {
                LogHelper.setLoggerLevel(className, previousLogLevels.get(className));
                LogHelper.removeAppender(className, mAppender);
            }
            oLog.debug("Closing Appender: " + mAppender.getName());
            mAppender.stop();
            // Cleared so a second disable, or a later enable, does nothing.
            mAppender = null;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Map.get yields null if no appender is registered under this path, which leaves detail
        // logging off.
        mAppender = (FileAppender) LogHelper.getAppenders().get(mFileName);
    }

    public String getLogContentAsBase64String() throws IOException {
        File fileToRead = new File(mFileName);
        String fileContent = Files.toString(fileToRead, Charsets.UTF_8);
        // The file is read as UTF-8 but re-encoded with the platform default charset before
        // Base64.
        return Base64Util.encodeToString(fileContent.getBytes());
    }

    public String getLogContentAsBase64StringDefaultOnError() {
        String result;
        try {
            result = getLogContentAsBase64String();
        } catch (IOException ex) {
            oLog.error("Encountered following issue trying to read log file content: ", ex);
            // This fallback text is returned as is, not Base64-encoded, unlike the normal result.
            result = "=====No Detail Log Available for this import======";
        }
        return result;
    }
}
