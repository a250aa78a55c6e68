/*
 * Writes one run's extract results as two CSV manifest files, a one-row summary and one row per
 * target table, and records both paths in the shared ExtractDetails. writeToManifest drives the
 * run: it picks the field separator from a system setting, then opens or creates both files and
 * writes headers for new files only. It then appends the summary row and the detail rows and
 * always hands the writers to ExtractCommonUtils.clearFileWriters. Write failures are recorded in
 * two instance fields and returned as a ManifestSummary instead of being thrown; only a failure to
 * create or open a file aborts with an exception.
 */
package com.lanritec.belvarex.data.internal.bix;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs;
import com.lanritec.belvarex.data.internal.access.ExtractFormattingUtils;
import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.access.IOData;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSummary;
import com.lanritec.belvarex.data.internal.bix.model.ManifestSummary;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BIXManifestWriterCSV implements BIXManifestWriter {

    //@formatter:off
    private static final String VERSION = ModuleVersion.register("$Id: BIXManifestWriterCSV.java 201961 2016-07-05 09:29:03Z builduser $");
    //@formatter:on

    private static final LogHelper oLog = new LogHelper(BIXManifestWriterCSV.class);

    /**
     * manifestError and its message are set by a failed file open, a failed write, or a
     * NullPointerException while the summary row is built. writeToManifest returns them in its
     * ManifestSummary, and nothing in this class resets them.
     */
    private boolean manifestError = false;
    private String manifestErrorMessage = null;
    /**
     * Each data row opens and closes with a quote, so placing this between values quotes every
     * value, e.g. "ID1", "App".
     */
    private static final String FIELD_SEPARATOR = "\", \"";
    private static final String PEGA_RULES = "Pega-RULES";
    private ExtractDetails extractDetails = null;
    private ExtractCmdLineArgs cmdLineArgs = null;
    /**
     * Both this flag and fieldSeparator are assigned only in writeToManifest, so it must run
     * before header or row building; until then fieldSeparator is null and string concatenation
     * inserts the text null.
     */
    private boolean setCommandLineDelimiter;
    private String fieldSeparator;

    /**
     * Constructor
     * @param extractDetails
     * @param cmdLineArgs
     */
    public BIXManifestWriterCSV(ExtractDetails extractDetails,ExtractCmdLineArgs cmdLineArgs) {
        this.extractDetails = extractDetails;
        this.cmdLineArgs = cmdLineArgs;
    }

    /**
     * Writes the extract summary and details to the CSV manifest files.
     * @param aParam
     * @param extractSummary
     * @return ManifestSummary
     */
    @SuppressWarnings({"rawtypes", "synthetic-access"})
    @Override
    public ManifestSummary writeToManifest(ExtractParameters aParam, ExtractSummary extractSummary) {
        // Boolean.valueOf is true only for the text true in any case, so a missing setting gives
        // false and the default separator; with true and a command line delimiter of | the
        // separator becomes "|".
        setCommandLineDelimiter = Boolean.valueOf(PREngineProvider.getExec().getSystemSettings()
                .getDynamic(PEGA_RULES, "BIX/setCommandLineDelimiterForCSVManifestFile"));
        if (setCommandLineDelimiter)
            fieldSeparator = "\"" + cmdLineArgs.getDelimiter() + "\"";
        else
            fieldSeparator = FIELD_SEPARATOR;
        List manifestList = null;
        try {

            // Order matters: opening also writes the headers, then the summary, then the details.
            // If opening throws, manifestList stays null and the finally does nothing, because
            // createCSVManifestFiles has already cleared the writers it opened.
            manifestList = openCSVManifestFiles(aParam);
            writeExtractSummary(manifestList, extractSummary);
            writeExtractDetails(manifestList, aParam, extractSummary);
        }
        finally {
            if (manifestList != null) {
                // Runs even when an unchecked exception escapes the writes, so the writers are
                // always passed to clearFileWriters.
                ExtractCommonUtils.clearFileWriters(manifestList);
            }
        }
        return new ManifestSummary(this.manifestError, this.manifestErrorMessage);
    }

    /**
     * opens a manifest file
     * @param aParam
     * @return List
     */
    private List openCSVManifestFiles(ExtractParameters aParam) {
        List ioStreamList = new ArrayList();

        //call to replace wildcards in file names.
        String manifestSummaryFile = ExtractCommonUtils.replaceWildcards(aParam.getCSVManifestSummaryFileName(), aParam,
                extractDetails);
        String manifestDetailsFile = ExtractCommonUtils.replaceWildcards(aParam.getCSVManifestFileName(), aParam,
                extractDetails);

        // The summary file is opened first, so its writer is at index 0 and the details writer at
        // index 1; the header and write methods read the writers by these positions.
        boolean manifestSummaryExists = createCSVManifestFiles(aParam.getManifestDirectory(), manifestSummaryFile,
                ioStreamList);
        boolean manifestDetailsExists = createCSVManifestFiles(aParam.getManifestDirectory(), manifestDetailsFile,
                ioStreamList);

        writeHeaderForCSVManifest(ioStreamList, manifestSummaryExists, manifestDetailsExists);
        // Both paths are added with the .csv extension whether the file was newly created or
        // appended to.
        extractDetails.getListOfFiles()
                .add(aParam.getManifestDirectory() + File.separator + manifestSummaryFile + ".csv");
        extractDetails.getListOfFiles()
                .add(aParam.getManifestDirectory() + File.separator + manifestDetailsFile + ".csv");
        return ioStreamList;
    }

    @SuppressWarnings("unchecked")
    private boolean createCSVManifestFiles(String manifestDirectory, String manifestFileName,
            List ioStreamList) {
        boolean manifestFileExists = false;
        // The length check below is applied to this path without the .csv extension.
        String filePath = manifestDirectory + File.separator + manifestFileName;
        File manifestFile = new File(filePath + ".csv");
        try {
            if (ExtractCommonUtils.isFilePathTooLongForWindowsOS(filePath)) {
                throw new IOException(
                        "The file name entered exceeds the maximum size allowed (255 characters):" + filePath);
            } else if (!manifestFile.exists()) {
                Writer fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(manifestDirectory,
                        manifestFileName, "csv", "", null, false, false);
                ioStreamList.add(fileWriter);
                oLog.infoForced("Manifest file " + manifestFileName + " created in the directory " + manifestDirectory);
            } else {
                // An existing file is opened in append mode and true is returned, so new rows
                // follow the earlier ones without a second header.
                manifestFileExists = true;
                Writer fileWriter = new BufferedWriter(new FileWriter(manifestFile, true));
                ioStreamList.add(fileWriter);
                oLog.infoForced("Manifest file " + manifestFileName + " created in the directory " + manifestDirectory);
            }
            return manifestFileExists;
        } catch (IOException e) {
            extractDetails.setIsError(true);
            manifestError = true;
            manifestErrorMessage = e.getMessage();
            ExtractCommonUtils.clearFileWriters(ioStreamList);
            oLog.error("Error in creating CSV Manifest File: " + filePath, e.getMessage());
            throw new PRRuntimeException("Error in creating CSV Manifest File: " + filePath, e);
        }
    }

    /**
     * The Pega-RULES setting BIX/setCommandLineDelimiterForCSVManifestFile switches between the
     * default and the command line header separator. If set to true the header separator is the delimiter command
     * line argument, else the header separator is the default
     * @param aIoStreamList
     * @param manifestSummaryExists
     * @param manifestDetailsExists
     */
    private void writeHeaderForCSVManifest(List aIoStreamList, boolean manifestSummaryExists, boolean manifestDetailsExists) {

        // Header names are joined by the bare separator without quotes, unlike the quoted data
        // rows.
        String headerSeparator = ", ";
        if (setCommandLineDelimiter)
            headerSeparator = cmdLineArgs.getDelimiter();
        if (aIoStreamList != null) {
            // The header is written only to a new file. Its columns must stay in step with
            // getManifestSummaryData: pzCheckSum only when not on cloud, tenant name and shared
            // count only for MT, then the three commit columns. Off cloud and not MT this gives 11
            // columns.
            if (!manifestSummaryExists) {
                Writer summaryWriter = (Writer) aIoStreamList.get(0);
                StringBuilder header = new StringBuilder("pxExtractIdentifier" + headerSeparator
                        + "pxApplication" + headerSeparator + "pxTotalClassInstanceCount"
                        + headerSeparator + "pxExtractDateTime" + headerSeparator
                        + "pxExtractEndDateTime" + headerSeparator + "pxElapsedTime"
                        + headerSeparator + "pxFailedClassInstanceCount");
                if (!ExtractCommonUtils.isOnCloud())
                    header = header.append(headerSeparator + "pzCheckSum");

                // if MT append Tenant name & SI count to the CSV
                // header
                if (extractDetails.isMT())
                    header.append(headerSeparator + "pzTenantName" + headerSeparator
                            + "pxTotalSharedInstanceCount");

                header = header.append(headerSeparator + "pxStartCommitDateTime");
                header = header.append(headerSeparator + "pxEndCommitDateTime");
                header = header.append(headerSeparator + "pxLastSuccessFulCommitDateTime");

                try {
                    PREngineProvider.getExec().getOSFileUtils().writeFile(summaryWriter, header.toString());
                } catch (IOException e) {
                    oLog.error("Could not write csv header for manifest " + e.getMessage());
                }
            }
            if (!manifestDetailsExists) {
                // The details header has four columns, and MT adds three more for seven, matching
                // the MT rows from writetoManifestDetails.
                Writer manifestWriter = (Writer) aIoStreamList.get(1);
                StringBuilder header = new StringBuilder("pxExtractidentifier" + headerSeparator
                        + "pxDestinationFile" + headerSeparator + "pxTotalInsertsCount"
                        + headerSeparator + "pxTotalInstanceCount");
                if (extractDetails.isMT())
                    header.append(headerSeparator + "pzTenantName" + headerSeparator
                            + "pxTotalSharedInsertCount" + headerSeparator
                            + "pxTotalSharedInstanceCount");
                try {
                    PREngineProvider.getExec().getOSFileUtils().writeFile(manifestWriter, header.toString());
                } catch (IOException e) {
                    oLog.error("Could not write csv header for manifest " + e.getMessage());
                }

            }
        }
    }

    /**
     * writeExtractSummary method write the extract summary to the CSV format.
     * @param manifestList
     * @param extractSummary
     */
    private void writeExtractSummary(List manifestList, ExtractSummary extractSummary) {

        String data = "";
        try {
            // The NullPointerException catch also covers a null date or elapsed time inside
            // getManifestSummaryData; data is then still empty, so the warning logs an empty
            // string.
            Writer summaryWriter = (Writer) manifestList.get(0);
            data = getManifestSummaryData(extractSummary);
            writeToFile(summaryWriter, data);
        }

        // A null summary writer is reported as the file being open in another
        // context
        catch (NullPointerException npe) {
            oLog.error("The file Extract_Summary is open in another context");
            this.manifestError = true;
            this.manifestErrorMessage = "The file Extract_Summary is open in another context";
            oLog.warn(data);
        }
    }

    private String getManifestSummaryData(ExtractSummary extractSummary) {
        // manifest time stamp
        String extractEndTimeGMT = PRDateFormat.formatIDT(extractSummary.getEndDateTime().getTime());
        String lastExtractTimeGMT = PRDateFormat.formatIDT(extractSummary.getStartDateTime().getTime());
        String extractDateTimeVal = ExtractFormattingUtils.getFormattedDateTime(lastExtractTimeGMT,
                cmdLineArgs.getTimeZone());
        String extractEndTimeVal = ExtractFormattingUtils.getFormattedDateTime(extractEndTimeGMT,
                cmdLineArgs.getTimeZone());

        // elapsed time

        // use bigdecimal to avoid scientific notation in elapsed time
        Double elapsedExtractTime = extractSummary.getElapsedTime();
        // Rounds half up to five decimals, e.g. 12.3456789 becomes 12.34568; a null elapsed time
        // throws a NullPointerException here.
        BigDecimal bElapsedTime = new BigDecimal(elapsedExtractTime.doubleValue()).setScale(5, BigDecimal.ROUND_HALF_UP);


        // Commit columns default to empty strings, so the row keeps the header's column count when
        // the summary has no commit times.
        String startCommitDateTimeVal = "";
        String endCommitDateTimeVal = "";
        String lastCommitDateTimeVal = "";
        if (null != extractSummary.getStartCommitDateTime()) {
            String startCommitDateTimeGMT = PRDateFormat.formatIDT(extractSummary.getStartCommitDateTime().getTime());
            startCommitDateTimeVal = ExtractFormattingUtils.getFormattedDateTime(startCommitDateTimeGMT,
                    cmdLineArgs.getTimeZone());

            // The end-commit column reuses the formatted extract start time, and the
            // last-successful column is filled only when that date is present.
            endCommitDateTimeVal = extractDateTimeVal;
            if (null != extractSummary.getLastSuccessfulCommitDateTime()) {
                String lastCommitDateTimeGMT = PRDateFormat
                        .formatIDT(extractSummary.getLastSuccessfulCommitDateTime().getTime());

                lastCommitDateTimeVal = ExtractFormattingUtils.getFormattedDateTime(lastCommitDateTimeGMT,
                        cmdLineArgs.getTimeZone());
            }

        }

        // format the data for seperate lines in csv
        String data = "\n\"" + extractSummary.getIdentifier() + fieldSeparator + extractSummary.getApplication()
                + fieldSeparator + extractSummary.getRowsProcessed() + fieldSeparator + extractDateTimeVal
                + fieldSeparator + extractEndTimeVal + fieldSeparator + bElapsedTime + fieldSeparator
                + (int) extractSummary.getFailedClassInstanceCount();
        // The row begins with a newline so it starts below the header or the earlier rows of an
        // appended file. The checksum and MT fields are added under the same conditions as their
        // header columns.
        if (!ExtractCommonUtils.isOnCloud())
            data += fieldSeparator + extractSummary.getCheckSum();
        // if MT append Tenant name & SI count to the CSV
        if (extractDetails.isMT())
            data += fieldSeparator + extractSummary.getTenantName() + fieldSeparator
                    + extractSummary.getSharedInstanceCount();
        data += fieldSeparator + startCommitDateTimeVal + fieldSeparator + endCommitDateTimeVal + fieldSeparator
                + lastCommitDateTimeVal;

        // This closing quote pairs with the one after the newline, e.g. "ID1", "App", "42", ...
        // ends with a quote after the last commit value.
        data += "\"";
        return data;
    }

    /**
     * writeExtractDetails , write all extract details to CSV format.
     * @param manifestList
     * @param aParam
     * @param extractSummary
     */
    @SuppressWarnings("unchecked")
    private void writeExtractDetails(List manifestList, ExtractParameters aParam, ExtractSummary extractSummary) {
        String mId = extractSummary.getIdentifier();
        // A zero count makes every node row report zero counts and leaves the table map untouched,
        // so the optional pass below writes every map entry again with zeros.
        int rowsToProcess = (int) extractSummary.getTotalClassInstanceCount();
        Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
        Writer bixWriter = (Writer) manifestList.get(1);
        while (nodeIter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) nodeIter.next();
            IOData curNode = (IOData) mapEntry.getValue();
            String data;
            if (rowsToProcess == 0) {

                data = "\n\"" + mId + fieldSeparator + curNode.mTable + fieldSeparator + 0 + fieldSeparator + 0 + "\"";
            } else {

                // The map holds per-table counts: index 0 is the insert count and index 1 the
                // shared count used for MT. The table named by the node must be present in the
                // map.
                int insertCount = extractDetails.getTargetTablesListManifestMap().get(curNode.mTable)
                        .get(0);
                data = "\n\"" + mId + fieldSeparator + curNode.mTable + fieldSeparator + insertCount + fieldSeparator
                        + insertCount + "\"";
                // if MT append the data to the CSV
                if (extractDetails.isMT()) {
                    // the shared count is written as both insert and instance count
                    int sharedInstanceCount = extractDetails.getTargetTablesListManifestMap()
                            .get(curNode.mTable).get(1);
                    // The MT suffix is joined with a literal comma, space and quote rather than
                    // fieldSeparator, so it keeps that form even when a command line delimiter is
                    // set.
                    data += ", \"" + extractSummary.getTenantName() + fieldSeparator + sharedInstanceCount
                            + fieldSeparator + sharedInstanceCount + "\"";

                }

            }
            try {
                PREngineProvider.getExec().getOSFileUtils().writeFile(bixWriter, data);
                // Removing the table only after a successful write keeps writetoManifestDetails
                // from writing it twice; a failed write leaves it in the map.
                if (rowsToProcess != 0)
                    extractDetails.getTargetTablesListManifestMap().remove(curNode.mTable);
            }
            catch (IOException e) {
                oLog.error("Unable to write data to bix manifest details " + e.getMessage());
                this.manifestError = true;
                this.manifestErrorMessage = e.getMessage();
                oLog.warn(data);
            }
        }
        // Remaining map entries are written only when the output format value is 1.
        if (aParam.getOutputFormat() == 1) {
            writetoManifestDetails(mId, rowsToProcess, extractSummary, bixWriter);
        }
    }

    /**
     * Writes the remaining target table counts to the manifest details file.
     * @param mId
     * @param rowsToProcess
     * @param extractSummary
     * @param bixWriter
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void writetoManifestDetails(String mId, int rowsToProcess, ExtractSummary extractSummary, Writer bixWriter) {
        // Iterates the entries left in the map: tables not matched to an extract node, or all of
        // them when rowsToProcess was zero.
        for (Map.Entry<String, List<Integer>> entry : extractDetails.getTargetTablesListManifestMap().entrySet()) {
            String key = entry.getKey();
            List instanceCounts = (List) extractDetails.getTotalInstanceListManifestMap().get(key);
            String data;
            if (rowsToProcess == 0) {
                data = "\n\"" + mId + fieldSeparator + key + fieldSeparator + 0 + fieldSeparator + 0 + "\"";
            } else {
                int insertCount = entry.getValue().get(0);
                // The instance count comes from the total-instance map and falls back to the
                // insert count when its list is missing or empty, e.g. insert count 10 with no
                // list writes 10 and 10.
                int instanceCount = (instanceCounts != null && !instanceCounts.isEmpty())
                        ? (Integer) instanceCounts.get(0) : insertCount;
                data = "\n\"" + mId + fieldSeparator + key + fieldSeparator + insertCount + fieldSeparator
                        + instanceCount + "\"";
            }
            // Unlike writeExtractDetails, the MT suffix is added even for zero-row runs, using the
            // shared counts at index 1 with the same fallback.
            if (extractDetails.isMT()) {
                int sharedInsertCount = entry.getValue().get(1);
                int sharedInstanceCount = (instanceCounts != null && !instanceCounts.isEmpty())
                        ? (Integer) instanceCounts.get(1) : sharedInsertCount;
                data += ", \"" + extractSummary.getTenantName() + fieldSeparator
                        + sharedInsertCount + fieldSeparator + sharedInstanceCount + "\"";
            }

            writeToFile(bixWriter, data);
        }

    }

    @SuppressWarnings("synthetic-access")
    private void writeToFile(Writer summaryWriter, String data) {
        try {
            // A failed write is logged, recorded in the error fields and its data logged as a
            // warning, and writing continues; the summary row and the leftover detail rows go
            // through here.
            PREngineProvider.getExec().getOSFileUtils().writeFile(summaryWriter, data);
        }
        catch (IOException e) {
            oLog.error("Unable to write data to the manifest file " + e.getMessage());
            this.manifestError = true;
            this.manifestErrorMessage = e.getMessage();
            oLog.warn(data);
        }

    }

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.bix.BIXManifestWriter#writeManifestInfoToLogs(java.lang.String,
     * com.lanritec.belvarex.data.internal.bix.model.ExtractSummary)
     */
    @SuppressWarnings("boxing")
    @Override
    public void writeManifestInfoToLogs(String aClassName, ExtractSummary aExtractSummary) {

        // fetch the extract summary data
        String data = getManifestSummaryData(aExtractSummary);
        // The summary line is built by the same method as the file row, so it needs fieldSeparator
        // already set. The map is logged through its toString, and after writeToManifest it holds
        // only the entries that were not removed.
        oLog.warn("Extraction Summary:");
        oLog.warn("\n" + data);

        oLog.warn("Extraction Details:");
        oLog.warn("\n" + extractDetails.getTargetTablesListManifestMap());

    }

}
