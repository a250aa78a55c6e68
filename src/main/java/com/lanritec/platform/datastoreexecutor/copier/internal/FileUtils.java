/*
 * Moves archive files between the local file system, reached through java.io, and one named
 * repository, reached through the injected RepositoryManager. Outgoing data goes from local CSV
 * files into a local zip, optionally stored without compression; the zip is copied into the
 * repository and then deleted along with its sources. Incoming data goes the other way:
 * getCSVFiles reuses a CSV already in the local temp folder, or else unzips the repository file
 * into that folder. The folder builders create each path level in turn, so a parent exists before
 * its child.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.integrationengine.repository.RepositoryException;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    private static final String VERSION = ModuleVersion.register("$Id: FileUtils.java  2018-02-06 08:42:41Z Jordan Avery $");
    private static final LogHelper oLog = new LogHelper("datastoreexecutor.Copier.FileUtils");
    /**
     * Chunk size for every copy, checksum and extraction loop: 4 * 1024 = 4096 bytes per read.
     */
    private static final int BUFFER_SIZE = 4 * 1024;
    private RepositoryManager repoManager;
    /**
     * Repository name passed to every RepositoryManager call; it is set once in the constructor.
     */
    private String aRepository;
    private ArchiverSettings settings;

    @Inject
    public FileUtils(RepositoryManager repoManager, ArchiverSettings settings) {
        this.repoManager = repoManager;
        this.aRepository = "pegacloudfilestorage";
        this.settings = settings;

    }

    public boolean fileExistsOnEC2(final String fileLoctn) {
        return(new File(fileLoctn).exists());

    }

    private boolean shouldCompressZip() {

        return settings.getZipCompressionFlag();
    }

    /**
     * Creates each prefix of the path in the repository, parent first, and ignores each call's
     * result. For "a/b" it creates "a" and then "a/b", and returns "a/b/" with a trailing slash.
     */
    public String buildFolderStructureOnS3(String foldersToCreate) {
        String aPath = "";
        String[] folders  = foldersToCreate.split(Pattern.quote("/"));
        for(String folder : folders) {
            aPath = aPath + folder;
            creteFolderOnS3(aPath);
            aPath = aPath + "/";
        }
        return aPath;
    }

    /**
     * Each segment is appended and created in turn, because createFolder uses mkdir and needs the
     * parent to exist. For root "/tmp" and "a/b" it creates "/tmp/a" and then "/tmp/a/b", and
     * returns "/tmp/a/b" with no trailing slash.
     */
    public String buildFolderStructureOnEC2(String rootLoctn, String foldersToCreate){
        String[] folders  = foldersToCreate.split(Pattern.quote("/"));
        String folderStructure =  rootLoctn;
        for(String folder : folders) {
            folderStructure = folderStructure + "/" + folder;
            createFolder(folderStructure);
        }
        return folderStructure;

    }

    public boolean creteFolderOnS3(String folder) {

        return repoManager.createFolder(aRepository, folder);

    }

    public String createFile(String aPath, InputStream aContent) {
        return repoManager.createFile(aRepository, aPath, aContent);
    }

    public InputStream getFile(String aPath) {
        return repoManager.getInputStream(aRepository, aPath);
    }

    public boolean isFileExist(String aPath) {
        return repoManager.exists(aRepository, aPath);
    }

    public boolean delete(String aPath) {
        return repoManager.delete(aRepository, aPath);
    }

    /**
     * The CSV name comes from the zip name, so for "x/y/batch.zip" it looks for
     * "<tempPath>/DATAARCHTemp/batch.csv". If that file already exists, it is returned alone and
     * nothing is read from the repository; otherwise every entry of the repository zip is
     * extracted into that folder.
     */
    public List<String> getCSVFiles(String zipFileNameOnS3) {
        String tempPath = settings.getTempPath();
        tempPath = tempPath + "/DATAARCHTemp";
        createFolder(tempPath);
        String csvFileName = getOutPutFileName(zipFileNameOnS3);
        csvFileName = tempPath + "/" + csvFileName;
        if(fileExist(csvFileName)) {
            return Arrays.asList(csvFileName);
        }
        return unzipFile(zipFileNameOnS3, tempPath);
    }

    /**
     * The zip is written locally and then copied to destinationPath, and the time in whole seconds
     * is logged. The zip is appended to srcFiles so that one pass deletes both the sources and the
     * zip, which means srcFiles must accept add.
     */
    public void generateZipAndTransferToSecondaryStorage(List<String> srcFiles, final String zipFile, final String destinationPath) {
        if (createZipUsingSourceFiles(srcFiles, zipFile)) {

            long copyStartTime = System.currentTimeMillis();

            transferFileToSecondaryStorage(zipFile, destinationPath);

            long copyEndTime = System.currentTimeMillis();
            long totalCopyTime = (copyEndTime - copyStartTime) / 1000;

            oLog.debug("Transfer to secondary storage took %d seconds", totalCopyTime);
        }
        srcFiles.add(zipFile);
        deleteCSVFiles(srcFiles);
    }


    boolean createZipUsingSourceFiles(List<String> srcFiles, final String zipFile) {

        byte[] buffer = new byte[BUFFER_SIZE];

        File destinationFile = new File(zipFile);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destinationFile))) {

            for (Iterator<String> listIterator = srcFiles.iterator(); listIterator.hasNext(); ) {
                final long startTime = System.currentTimeMillis();
                File srcFile = new File(listIterator.next());

                try (FileInputStream fis = new FileInputStream(srcFile)) {

                    // Entries carry only the bare file name. ZipOutputStream rejects a second
                    // entry with the same name by throwing ZipException, which ends the whole zip.
                    ZipEntry zipEntry = new ZipEntry(srcFile.getName());
                    // Stored entries need their size and CRC before putNextEntry, so these are
                    // computed first from a separate read of the file.
                    if (!shouldCompressZip()) {
                        oLog.debug("Creating zip file without compression");
                        configureZipWithoutCompression(srcFile, zipEntry);
                    }
                    zos.putNextEntry(zipEntry);

                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }

                    final long endTime = System.currentTimeMillis();
                    long totalTime = (endTime - startTime) / 1000;
                    oLog.debug("Zip creation took %d seconds", totalTime);
                    oLog.debug("Raw size: %d | Compressed size: %d", srcFile.length(), destinationFile.length());


                    zos.closeEntry();

                }
            }
        } catch (IOException io) {
            // Any I/O failure, including a missing source file, is logged and rethrown as
            // PRRuntimeException, so the method either returns true or throws.
            oLog.error(String.format("Error while closing InputStream while creating the ZIP file: %S", io.getMessage()), io);
            throw new PRRuntimeException(io);
        }
        return true;
    }

    /**
     * Copies one local file into the repository. A missing file or a read error is only logged,
     * not thrown, so the caller still goes on to delete the local files.
     */
    private void transferFileToSecondaryStorage(final String sourcePath, final String destinationPath) {
        try (FileInputStream fileInputStream = new FileInputStream(sourcePath)) {
            createFile(destinationPath, fileInputStream);
        } catch (FileNotFoundException fileNotFound) {
            oLog.error(String.format("File %S does not exists", sourcePath), fileNotFound);
        } catch (IOException io) {
            oLog.error(String.format("Error while opening inputstream for file %S", sourcePath), io);

        }
    }

    /**
     * ZipOutputStream needs size, compressed size and CRC-32 set on a STORED entry before it is
     * written. With no compression, both sizes equal the file length; the file is read once here
     * only to compute the checksum.
     */
    void configureZipWithoutCompression(final File srcFile, final ZipEntry zipEntry) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        zipEntry.setMethod(ZipEntry.STORED);

        zipEntry.setCompressedSize(srcFile.length());
        zipEntry.setSize(srcFile.length());

        CRC32 crc32 = new CRC32();
        try (FileInputStream fis = new FileInputStream(srcFile)) {
            for (int bytesRead; (bytesRead = fis.read(buffer)) > 0; ) {
                crc32.update(buffer, 0, bytesRead);
            }
        }
        zipEntry.setCrc(crc32.getValue());
    }

    /**
     * Returns an empty collection when the repository throws RepositoryException, so a failure
     * looks the same as an empty folder.
     */
    public Collection<com.lanritec.platform.integrationengine.repository.File> listFiles(String path){
        try {
            return repoManager.listFiles(this.aRepository, path);
        } catch (RepositoryException repException) {
            oLog.error(String.format("Failed to get directory under path %s", path));
            return Collections.emptyList();
        }
    }

    private List<String> unzipFile(String desZipFileName, final String targeLoc) {
        List<String> outputFiles = new ArrayList<>();
        try (InputStream fin = getFile(desZipFileName);
             BufferedInputStream bin = new BufferedInputStream(fin);
             ZipInputStream zipIn = new ZipInputStream(bin)) {
            // Each entry's canonical path must start with this prefix. The trailing separator
            // stops a sibling folder such as "tempX" from passing as "temp".
            String targetDir = new File(targeLoc).getCanonicalPath() + File.separator;
            ZipEntry entry = null;
            while ((entry = zipIn.getNextEntry()) != null) {
                final String outFileName = targeLoc + "/" + entry.getName();
                // Skip entries whose names would place them outside the target folder
                if (!new File(outFileName).getCanonicalPath().startsWith(targetDir)) {
                    oLog.error("Skipping zip entry outside of the target folder " + entry.getName());
                    continue;
                }
                // Only entries extracted in full are recorded; extractZip deletes a failed entry
                // and the loop moves on.
                if (extractZip(entry, zipIn, outFileName)) {
                    outputFiles.add(outFileName);
                }

            }
        } catch (IOException readError) {
            // A read error ends extraction, and the files extracted so far are removed, so an
            // empty list is returned.
            oLog.error("Error while reading Zip File " + readError.getMessage(), readError);
            deleteCSVFiles(outputFiles);
            outputFiles.clear();
        }

        return outputFiles;
    }

    /**
     * Copies the current entry until read returns -1 at its end. On an I/O error it logs, deletes
     * the partial file and returns false; the caller owns and closes zipIn.
     */
    private boolean extractZip(ZipEntry entry, ZipInputStream zipIn, final String extractFileName) {

        try (FileOutputStream fos = new FileOutputStream(extractFileName)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int length;
            while ((length = zipIn.read(buf, 0, buf.length)) >= 0) {

                fos.write(buf, 0, length);

            }
            return true;
        } catch (IOException ioError) {
            oLog.error("Error While Extracting Zip File " + ioError.getMessage());
            new File(extractFileName).delete();

        }
        return false;
    }

    /**
     * Takes the last path segment and replaces its final three characters with "csv", so
     * "arch/2/batch.zip" becomes "batch.csv".
     */
    private String getOutPutFileName(String zipFileNameOnS3) {
        String csvFileName = null;
        String[] folderStructure = zipFileNameOnS3.split(Pattern.quote("/"));
        String zipFileName = folderStructure[folderStructure.length - 1];
        csvFileName = zipFileName.substring(0, zipFileName.length() - 3) + "csv";
        return csvFileName;
    }

    /**
     * True only for an existing file, so a folder with the CSV's name does not count.
     */
    private boolean fileExist(String aPath) {
        File file = new File(aPath);
        return(file.exists() && !file.isDirectory());
    }

    /**
     * Deletes each local path and logs any it could not remove; nothing is thrown.
     */
    private void deleteCSVFiles(List<String> srcFiles) {
        for (Iterator<String> listiIterator = srcFiles.iterator(); listiIterator.hasNext(); ) {
            File srcFile = new File(listiIterator.next());
            boolean wasSrcFileDeleted = srcFile.delete();
            if(!wasSrcFileDeleted) {
                oLog.debug("The file was not deleted " + srcFile.getAbsolutePath());

            }
        }
    }

    /**
     * mkdir creates only the last level, and its result is ignored.
     */
    void createFolder(String fileLoctn) {
        File file = new File(fileLoctn);
        if (!file.exists()) {
            file.mkdir();
        }

    }

    /**
     * Returns true when the file is already absent, so true means the path no longer exists.
     */
    public boolean deleteFileFromEC2(String fileLoctn) {
        File file = new File(fileLoctn);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

}
