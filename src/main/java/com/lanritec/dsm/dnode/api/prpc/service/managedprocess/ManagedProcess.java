/*
 * Unpacks a gzip-compressed tar distribution into a directory, and launches and monitors a child
 * process. The distribution is read from one or more classpath resources joined in list order.
 * `unpack` strips each entry's top directory, writes files below a location and returns their
 * relative paths. `start` runs the configured command line with that location as working directory
 * and hands the merged stdout/stderr to a `ProcessOutput` reader on a daemon thread. The `Builder`
 * gathers the settings, and its resource provider and filesystem accessor can be swapped in tests.
 */
package com.lanritec.dsm.dnode.api.prpc.service.managedprocess;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.priv.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class ManagedProcess
{
    private final static LogHelper log = new LogHelper(ManagedProcess.class);

    private final String humanReadableProcessName;
    /**
     * Resource names are opened in this order and concatenated into one gzip stream, so one
     * archive can be split across several resources.
     */
    private final List<String> distributionFileNames;
    private final ManagedProcessConfiguration configuration;
    /**
     * Compared with the destination file's bare name, not its path, and only for files that
     * already exist.
     */
    private final Collection<String> filesToOmit;
    /**
     * This is the builder's own map, not a copy, so settings added to the builder after build()
     * also reach this instance.
     */
    private final Map<String, String> environmentSettings;
    private final PostStartProcessor postStartProcessor;
    private final Function<String, InputStream> resourceProvider;
    private final FilesystemAccessor filesystemAccessor;

    public static class Builder
    {
        private final String humanReadableProcessName;
        private final List<String> distributionFileNames;
        private final ManagedProcessConfiguration configuration;
        private Collection<String> filesToOmit = Collections.emptySet();
        private Map<String, String> environmentSettings = new HashMap<>();
        private PostStartProcessor postStartProcessor = null;
        /**
         * The default resolves names through Class.getResourceAsStream, so names without a leading
         * slash resolve against this class's package; a null result makes unpack fail.
         */
        private Function<String, InputStream> resourceProvider = name -> ManagedProcess.class.getResourceAsStream(name);
        /**
         * The default maps each call straight onto java.io.File and FileOutputStream.
         */
        private FilesystemAccessor filesystemAccessor = new FilesystemAccessor()
        {
            @Override
            public File getFile(String name)
            {
                return new File(name);
            }

            @Override
            public File getFile(File dir, String name)
            {
                return new File(dir, name);
            }

            @Override
            public FileOutputStream createFileOutputStream(File file) throws FileNotFoundException
            {
                return new FileOutputStream(file);
            }
        };

        public Builder(String humanReadableProcessName, List<String> distributionFilenames,
                       ManagedProcessConfiguration configuration)
        {
            this.humanReadableProcessName = humanReadableProcessName;
            this.distributionFileNames = distributionFilenames;
            this.configuration = configuration;
        }

        public Builder withFilesToOmit(Collection<String> filesToOmit)
        {
            this.filesToOmit = filesToOmit;
            return this;
        }

        public Builder withEnvironmentSetting(String name, String value)
        {
            // A later setting with the same name replaces the earlier value.
            this.environmentSettings.put(name, value);
            return this;
        }

        public Builder withEnvironmentSettings(Map<String, String> environmentSettings)
        {
            // Entries with names already present overwrite the earlier values.
            this.environmentSettings.putAll(environmentSettings);
            return this;
        }

        public Builder withPostStartProcessor(PostStartProcessor postStartProcessor)
        {
            this.postStartProcessor = postStartProcessor;
            return this;
        }

        @VisibleForTesting
        Builder withResourceProvider(Function<String, InputStream> resourceProvider)
        {
            this.resourceProvider = resourceProvider;
            return this;
        }

        @VisibleForTesting
        Builder withFilesystemAccessor(FilesystemAccessor filesystemAccessor)
        {
            this.filesystemAccessor = filesystemAccessor;
            return this;
        }

        public ManagedProcess build()
        {
            return new ManagedProcess(this);
        }
    }

    private ManagedProcess(Builder builder)
    {
        this.humanReadableProcessName = builder.humanReadableProcessName;
        this.distributionFileNames = builder.distributionFileNames;
        this.configuration = builder.configuration;
        this.filesToOmit = builder.filesToOmit;
        this.environmentSettings = builder.environmentSettings;
        this.postStartProcessor = builder.postStartProcessor;
        this.resourceProvider = builder.resourceProvider;
        this.filesystemAccessor = builder.filesystemAccessor;
    }

    public ProcessOutput start(File location, boolean multiLineAwareLogging) throws IOException
    {
        ProcessOutput outputRunnable;
        // The lock is the runtime class object, shared by every instance of that class, so
        // concurrent starts, including their post-start steps, run one at a time.
        synchronized (getClass())
        {
            ProcessBuilder processBuilder = new ProcessBuilder(configuration.getCommandLine());
            processBuilder.directory(location);
            // These settings are laid over the environment the child inherits, replacing inherited
            // variables of the same name.
            for (Map.Entry<String, String> setting : environmentSettings.entrySet())
            {
                processBuilder.environment().put(setting.getKey(), setting.getValue());
            }
            log.debug("Environment settings for %s [%s]", humanReadableProcessName, processBuilder.environment());
            // Merging stderr into stdout lets the single monitor thread drain both, so neither
            // pipe can fill up and stall the child.
            processBuilder.redirectErrorStream(true);

            log.debug("Starting %s as a child process...", humanReadableProcessName);
            Process process = processBuilder.start();
            log.info("Started %s as a child process", humanReadableProcessName);

            // capture the child process output on a background monitor thread
            outputRunnable = new ProcessOutput(String.format("Process-Output-Monitor[%s]-%%d", humanReadableProcessName), process.getInputStream(), multiLineAwareLogging);
            // The doubled percent sign in the name leaves "%d" for ThreadFactoryBuilder to fill
            // with its thread counter, giving names such as "Process-Output-Monitor[db]-0".
            outputRunnable.start();

            if (postStartProcessor != null)
            {
                // Runs inside the lock and after the monitor has begun reading, so it can wait on
                // the process or inspect captured output.
                postStartProcessor.process(process, outputRunnable);
            }
        }
        return outputRunnable;
    }

    /**
     * Reads a child's output line by line, keeping every line in buffer and, in multi-line mode,
     * also collecting ERROR/FATAL lines and their continuation lines in errorLog.
     */
    public static class ProcessOutput implements Runnable
    {
        /**
         * The greedy leading wildcard makes group 1 capture the last level word in the line, so
         * "INFO retry after ERROR" counts as ERROR.
         */
        private Pattern pattern = Pattern.compile(".*((ERROR)|(FATAL)|(INFO)|(DEBUG)|(TRACE)).*");
        private String FATAL = "FATAL";
        private String ERROR = "ERROR";

        private final InputStream outputStream;
        /**
         * StringBuffer is synchronized, which matters because the monitor thread appends while
         * other threads read or clear it.
         */
        private StringBuffer buffer;
        private StringBuffer errorLog;
        private boolean captureLogs;
        boolean isMultiLineAwareLogging;
        private final String humanReadableProcessName;

        public void start()
        {
            // Each call creates its own single-thread executor; daemon threads do not keep the JVM
            // alive after the main work ends.
            ExecutorService processMonitor =
                    Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                            .setDaemon(true)
                            .setNameFormat(humanReadableProcessName).build());

            processMonitor.submit(this);
        }

        public ProcessOutput(String humanReadableProcessName, InputStream outputStream, boolean isMultiLineAwareLogging)
        {
            this.humanReadableProcessName = humanReadableProcessName;
            this.outputStream = outputStream;
            buffer = new StringBuffer();
            this.isMultiLineAwareLogging = isMultiLineAwareLogging;
            errorLog = new StringBuffer();
            captureLogs = true;
        }

        /**
         * Clearing the flag stops lines from being kept, while the read loop keeps draining
         * until the stream ends; the buffers are emptied at once, so output read meanwhile may
         * still be appended.
         */
        public void stopCapturing()
        {
            captureLogs = false;
            buffer.setLength(0);
            errorLog.setLength(0);
        }

        public String getCapturedOutput()
        {
            // Holds the same text as getLogs, with each kept line followed by a newline.
            return buffer == null ? "" : buffer.toString();
        }

        public void run()
        {
            // InputStreamReader without a charset decodes with the platform default, and
            // try-with-resources closes the child's stream when reading ends.
            try(BufferedReader br = new BufferedReader(new InputStreamReader(outputStream)))
            {
                log.info("Redirecting {} to PRPC", humanReadableProcessName);
                // Carries state across lines: true after an ERROR or FATAL line and until the next
                // line matching another level.
                boolean multiLineLog = false;

                // The loop drains the stream to its end; lines are only kept while capturing is
                // on.
                for (String line = null; (line = br.readLine()) != null; )
                {
                    // Skipped lines are still read, so the child keeps writing instead of blocking
                    // on a full pipe.
                    if (!captureLogs)
                    {
                        continue;
                    }
                    if (isMultiLineAwareLogging)
                    {
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.matches())
                        {
                            String logLevel = matcher.group(1);
                            // Tracing "ERROR boom", "  at Foo", "INFO ok", "  more": errorLog
                            // receives "ERROR boom" and "  at Foo" back to back with no separator,
                            // while the last line stays out.
                            if (logLevel.equals(ERROR) || logLevel.equals(FATAL))
                            {
                                errorLog.append(line);
                                multiLineLog = true;
                            }
                            else
                            {
                                multiLineLog = false;
                            }
                        }
                        else
                        {
                            if (multiLineLog)
                            {
                                errorLog.append(line);
                            }
                        }

                        // Every line kept while capturing goes into buffer, whatever its level.
                        buffer.append(line).append("\n");
                    }
                    else
                    {
                        if (buffer == null)
                        {
                            break;
                        }
                        buffer.append(line).append("\n");
                    }
                }
            }
            catch (IOException ex)
            {
                // The error is logged and not rethrown, so the monitor thread simply ends.
                String message = String.format("Unable to send %s output to stdout", humanReadableProcessName);
                log.error(message, ex);
            }
        }

        public String getErrorLog()
        {
            return errorLog.toString();
        }

        public String getLogs()
        {
            return buffer.toString();
        }

    }

    /**
     * Returns the paths, relative to location, of regular files written; the list is empty when
     * unpacking is skipped.
     */
    public List<String> unpack(File location, boolean forceUnpack)
    {
        if (location.exists())
        {
            if (!location.isDirectory())
            {
                log.error("Not unpacking %s into directory [%s]. Location exists, but is not a directory",
                        humanReadableProcessName, location.getAbsolutePath());
                return Collections.emptyList();
            }

            // An existing directory is unpacked again only if the caller or the configuration
            // forces it.
            if (!forceUnpack && !configuration.getForceUnpack())
            {
                log.info("Not unpacking %s into directory [%s]. Distribution is already unpacked",
                        humanReadableProcessName, location.getAbsolutePath());
                return Collections.emptyList();
            }

            log.info("Forcing unpacking of %s into directory [%s]",
                    humanReadableProcessName, location.getAbsolutePath());

        }
        else
        {
            log.info("Unpacking %s into directory [%s]", humanReadableProcessName, location.getAbsolutePath());
        }

        // files written while unpacking, relative to the location
        List<String> unpackedFiles = new ArrayList<>();
        // remove the existing lib directory before unpacking
        File libFile = filesystemAccessor.getFile(location, "lib");
        // Runs before the resources are checked, so a missing resource aborts with
        // IllegalStateException after lib has already been removed.
        removeDirectoryRecursively(libFile);

        List<InputStream> ios = new ArrayList<>(distributionFileNames.size());
        for (String resourceName : distributionFileNames)
        {
            InputStream resource = resourceProvider.apply(resourceName);
            Preconditions.checkState(resource != null, "Resource %s is not available in engine classes", resourceName);
            ios.add(resource);
        }

        // Closing the sequence stream also closes every resource stream it joined.
        try(
                SequenceInputStream sequence = new SequenceInputStream(Collections.enumeration(ios));
        )
        {
            // The joined bytes are decoded as one gzip stream and then read as a single tar
            // archive.
            TarArchiveInputStream tarInputStream = new TarArchiveInputStream(new GZIPInputStream(sequence));
            TarArchiveEntry entry;
            while ((entry = tarInputStream.getNextTarEntry()) != null)
            {
                String entryName = entry.getName();
                // Removes the archive's top directory: "./target/bin/run" has its next slash at
                // index 8 and "target/bin/run" at index 6, and both give "/bin/run". Each entry
                // needs a slash after its top component.
                String entryPath = entryName.startsWith("./")
                        // extracted as ./target/...
                        ? entryName.substring(entryName.indexOf("/", 2))
                        // extracted as target/...
                        : entryName.substring(entryName.indexOf("/"));

                // entryPath always starts with a slash, so plain concatenation yields a path below
                // location.
                String destinationPath = location.getAbsolutePath() + entryPath;
                File file = filesystemAccessor.getFile(destinationPath);
                String destinationFilename = file.getName();

                // Listed files are only preserved when already present, so a fresh install still
                // receives them.
                if (file.exists() && filesToOmit.contains(destinationFilename))
                {
                    log.debug("Not unpacking %s distribution file [%s]", humanReadableProcessName, entryName);
                }
                else if (entry.isDirectory())
                {
                    // mkdirs also creates missing parents, and its result is ignored.
                    file.mkdirs();

                }
                else
                {
                    // Dropping the leading slash gives the path relative to location, e.g.
                    // "bin/run".
                    unpackedFiles.add(entryPath.substring(1));
                    // check execute flag
                    if ((entry.getMode() & 0100) != 0)
                    {
                        // 0100 is octal, the owner-execute bit of the tar mode; the empty file is
                        // created first so the permission can be set, and setExecutable(true,
                        // true) grants execute to the owner only.
                        file.createNewFile();
                        file.setExecutable(true, true);
                    }
                    byte[] entryContent = new byte[2048];
                    int length;
                    try
                            (FileOutputStream fos = filesystemAccessor.createFileOutputStream(file);)
                    {
                        // The tar stream returns -1 at the end of the current entry, so this loop
                        // copies just one entry's content.
                        while ((length = tarInputStream.read(entryContent, 0, entryContent.length)) != -1)
                        {
                            fos.write(entryContent, 0, length);
                        }
                    }
                    log.debug("Unpacking %s distribution file [%s] size [%d]", humanReadableProcessName, entryName, entry.getSize());
                }
            }
        }
        catch (IOException ex)
        {
            String message = String.format("Unable to unpack %s distribution", humanReadableProcessName);
            log.error(message, ex);
            // Files written before the failure stay in place, and the caller gets an unchecked
            // exception carrying the cause.
            throw new RuntimeException(message, ex);
        }
        log.info("%s instance successfully unpacked", humanReadableProcessName);
        return unpackedFiles;
    }

    /**
     * Deletes depth-first so each directory is already empty when its own delete runs; failures,
     * including exceptions, are silently ignored.
     */
    private static void removeDirectoryRecursively(File file)
    {
        try
        {
            if (file.isDirectory())
            {
                File[] entries = file.listFiles();
                // listFiles returns null when the directory cannot be read, and its contents are
                // then left alone.
                if (entries != null)
                {
                    for (File entry : entries)
                    {
                        removeDirectoryRecursively(entry);
                    }
                }
            }
            // Also runs for plain files and missing paths, where delete just returns false.
            file.delete();
        }
        catch (Exception ex) {}
    }

    /**
     * Overwrites a file below the installation directory with the given content.
     */
    public void overwriteDistributionFile(String installationDirectory, InputStream resourceFileContent,
                                          String filePath) throws IOException
    {
        // filePath is resolved relative to installationDirectory; its parent directory must
        // already exist or opening the stream throws FileNotFoundException.
        File fileToOverwrite = filesystemAccessor.getFile(filesystemAccessor.getFile(installationDirectory), filePath);
        try
                (OutputStream outputStream = filesystemAccessor.createFileOutputStream(fileToOverwrite);)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Replacing file '" + fileToOverwrite.getCanonicalPath() + "'");
            }
            byte[] buffer = new byte[1024];
            int read;
            // The caller still owns resourceFileContent and must close it; only the output stream
            // is closed here.
            while ((read = resourceFileContent.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Deletes a file below the installation directory.
     */
    public void deleteFile(String installationDirectory, String filePath)
    {
        File fileToBeDeleted = filesystemAccessor.getFile(filesystemAccessor.getFile(installationDirectory), filePath);
        // The boolean result is ignored, and a directory is removed only if it is empty.
        fileToBeDeleted.delete();
    }

    /**
     * Holds the file creation and output stream opening that unpack, overwriteDistributionFile and
     * deleteFile route through, so tests can supply their own implementation.
     */
    @VisibleForTesting
    interface FilesystemAccessor
    {
        File getFile(String name);

        File getFile(File dir, String name);

        FileOutputStream createFileOutputStream(File file) throws FileNotFoundException;
    }

    /**
     * Step run right after the child process has started, with the process and the monitor of its
     * output.
     */
    public interface PostStartProcessor
    {
        /**
         * An IOException thrown here leaves start after the child process is already running.
         */
        void process(Process process, ProcessOutput output) throws IOException;
    }
}
