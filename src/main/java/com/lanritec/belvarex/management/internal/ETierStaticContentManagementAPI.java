/*
 * Carries out the static content management operations and answers each with a small XML document
 * built in a StringBufferFactory buffer between initialize and finish. Statistics come from the
 * engine's static content counters. The delete operations act through the StaticContentUtils of
 * the current thread's engine API and report a true or false Status. generateReport walks the
 * static content folder recursively, writes a CSV file to diagnostic storage and returns its path
 * query with directory and file counts kept in two static fields. The reportLLCSizeDetails
 * overloads walk a given tree the same way, one writing CSV lines and one filling a DTO list.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentETierStats;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.management.PegaLookupListSizeReportDTO;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * e-tier implementation of the Static Content Management Bean
 *
 */
public class ETierStaticContentManagementAPI
        extends ManagementAPIHelper {
    public static final java.lang.String COPYRIGHT = "Copyright (c) 2005 Example Software Ltd.";
    public static final java.lang.String VERSION = ModuleVersion.register("$Id: ETierStaticContentManagementAPI.java,v 1.5 2006/05/09 18:41:29 devuser2 Exp $");
    private static final LogHelper oLog = new LogHelper(ETierStaticContentManagementAPI.class);

    private static final String FILE_STORAGE_LOCATION = "file://web:/StaticContent";
    /**
     * The real file system path of the static content folder, resolved once when the class loads;
     * reportDetail puts it in front of each reported file path.
     */
    private static final String FILE_STORAGE_PATH = FileStorageManager.getRealPathForFile(
            FILE_STORAGE_LOCATION);
    private static final String STATIC_CONTENT = "StaticContent";
    private static final String DELETE_CACHE = "DeleteStaticContentCache";
    private static final String DELETE_LLC = "DeleteLookupListCache";
    private static final String TOTAL_REQUESTS = "TotalDBRequests";
    private static final String STATIC_CONTENT_REPORT = "StaticContentReport";
    private static final String NUMBER_DIRECTORIES = "NumberDirectories";
    private static final String NUMBER_FILES = "NumberFiles";

    private static final String REPORT_FOLDER = "StaticContent/";

    /**
     * These counters are shared by generateReport and reportDetail; as static fields they are
     * reset at the start of each report and hold its totals once the walk ends.
     */
    private static int mNumDirectories = 0;
    private static int mNumFiles = 0;

    public static String getStatistics() {
        // A missing FILES_READ_FROM_DB_COUNT entry is read as "0", so TotalDBRequests is 0 before
        // any read; a value that is not an integer makes parseInt throw.
        StaticContentETierStats scs = PREngineProvider.getExec().getStaticContentDBStats();
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, STATIC_CONTENT);
        // The count of files read from the database is the total of database requests.
        appendSimpleElement(sb, TOTAL_REQUESTS, Integer.parseInt(scs.getStats().getOrDefault(StaticContentETierStats.FILES_READ_FROM_DB_COUNT, "0")));
        finish(sb, STATIC_CONTENT);
        return StringBufferFactory.exchangeForString(sb);
    }

    public static String deleteCache() {
        boolean status = false;
        // With no thread container the utilities are null, so nothing is deleted and Status stays
        // false.
        StaticContentUtils scui = getStaticContentUtils();
        if (scui != null) {
            status = scui.delete();
        }
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, DELETE_CACHE);
        appendSimpleElement(sb, "Status", Boolean.toString(status));
        finish(sb, DELETE_CACHE);
        return StringBufferFactory.exchangeForString(sb);
    }

    /**
     * Deletes the static content cache only, keeping the service export files.
     */
    public static String deleteCacheNoServiceExport() {
        boolean status = false;
        StaticContentUtils scui = getStaticContentUtils();
        if (scui != null) {
            // This call is the only difference from deleteCache; the answer uses the same
            // DeleteStaticContentCache root element.
            status = scui.deleteStaticContentCache();
        }
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, DELETE_CACHE);
        appendSimpleElement(sb, "Status", Boolean.toString(status));
        finish(sb, DELETE_CACHE);
        return StringBufferFactory.exchangeForString(sb);
    }

    public static String deleteLLC() {
        boolean status = false;
        StaticContentUtils scui = getStaticContentUtils();
        if (scui != null) {
            status = scui.deleteLookupListCache();
        }
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, DELETE_LLC);
        appendSimpleElement(sb, "Status", Boolean.toString(status));
        finish(sb, DELETE_LLC);
        return StringBufferFactory.exchangeForString(sb);
    }

    public static String generateReport() {
        // The count starts at 1 to include the top StaticContent folder itself, e.g. a top folder
        // holding one subfolder with two files reports 2 directories and 2 files.
        mNumDirectories = 1;
        mNumFiles = 0;
        StringBuffer sb = StringBufferFactory.acquire(3000);
        // The current time in milliseconds makes each report name distinct: StaticContentReport, a
        // dash, the millisecond count, then .csv.
        String filename = STATIC_CONTENT_REPORT + '-' +
                          System.currentTimeMillis() + ".csv";
        PRFile scTop = new PRFile(FILE_STORAGE_LOCATION);
        PRFile[] prfiles = scTop.listFiles();
        try {
            PRWriter prw = createPRWriter("file://diagnostic:/SystemManagement/StaticContent/" + filename);
            prw.write("Full path to file, File Name, Size, Last modification\n");
            reportDetail(prw, prfiles);
            prw.close();
            // The root element is opened only after the CSV file has been written and closed, so
            // on an exception the buffer holds only what processException writes.
            initialize(sb, STATIC_CONTENT_REPORT);
            // The path query points at the same SystemManagement/StaticContent folder of the
            // diagnostic storage that the writer used.
            appendSimpleElement(sb, "FileURL",
                                new StringBuffer().append("?path=")
                                .append("/SystemManagement/StaticContent/").append(
                                        filename).toString());
            appendSimpleElement(sb, NUMBER_DIRECTORIES, mNumDirectories);
            appendSimpleElement(sb, NUMBER_FILES, mNumFiles);
            finish(sb, STATIC_CONTENT_REPORT);
        }
        catch (Exception e) {
            String msg = "Exception generating report: " + e.getMessage();
            processException(sb, msg, STATIC_CONTENT_REPORT);
        }
        return StringBufferFactory.exchangeForString(sb);
    }

    private static void reportDetail(PRWriter prw, PRFile[] files) throws
            Exception {
        for (int i = 0; i < files.length; i++) {
            String path;
            // Directories are counted and then walked recursively, so files at any depth are
            // reported; only files produce CSV lines.
            if (files[i].isDirectory()) {
                mNumDirectories++;
                PRFile prf = files[i].getAbsoluteFile();
                reportDetail(prw, prf.listFiles());
            }
            else {
                mNumFiles++;
                path = FILE_STORAGE_PATH +
                       files[i].getAbsolutePath().substring(FILE_STORAGE_LOCATION.
                        length());
                prw.write(path);
                prw.write(",");
                prw.write(files[i].getName());
                prw.write(",");
                prw.write(Long.toString(files[i].length()));
                prw.write(",");
                // Each line has four comma-separated fields in the header's order, with the date
                // written in GMT.
                prw.write(new Date(files[i].lastModified()).toGMTString());
                prw.write("\n");
            }
        }
    }


    /**
     * The static content utilities of the current thread's engine API; null without a thread.
     */
    private static StaticContentUtils getStaticContentUtils() {
        return ThreadContainer.get() == null ? null : ((PegaAPI) ThreadContainer.get().getPublicAPI()).getStaticContentUtils();
    }

    /**
     * Writes one CSV line a file of the lookup list cache (full path, name, size in bytes, last
     * modification in GMT), going into each directory.
     */
    public static void reportLLCSizeDetails(PRWriter prw, PRFile[] files) throws IOException {
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                reportLLCSizeDetails(prw, files[i].getAbsoluteFile().listFiles());
            }
            else {
                // Unlike reportDetail, the absolute path is written unchanged and no counters are
                // touched.
                prw.write(files[i].getAbsolutePath());
                prw.write(",");
                prw.write(files[i].getName());
                prw.write(",");
                prw.write(Long.toString(files[i].length()));
                prw.write(",");
                prw.write(new Date(files[i].lastModified()).toGMTString());
                prw.write("\n");
            }
        }
    }

    /**
     * Adds one entry a file of the lookup list cache, going into each directory.
     */
    public static void reportLLCSizeDetails(List<PegaLookupListSizeReportDTO> list, PRFile[] files) {
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                reportLLCSizeDetails(list, files[i].getAbsoluteFile().listFiles());
            }
            else {
                // Entries are appended to the caller's list in walk order, so one list can collect
                // several trees.
                PegaLookupListSizeReportDTO dto = new PegaLookupListSizeReportDTO();
                dto.setFullPath(files[i].getAbsolutePath());
                dto.setFileName(files[i].getName());
                dto.setSizeInBytes(files[i].length());
                dto.setLastModified(files[i].lastModified());
                list.add(dto);
            }
        }
    }
}
