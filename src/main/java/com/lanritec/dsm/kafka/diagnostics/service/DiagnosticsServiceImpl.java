/*
 * Builds a zip archive of diagnostic material and returns a file reference to it. The archive
 * holds an optional JMX text entry, up to 20 sorted files from the logs directory, and two CSV
 * table dumps read through the injected DAO. A failed dump becomes a stack-trace entry instead of
 * aborting the archive. The private helpers each open, fill and close one zip entry.
 */
package com.lanritec.dsm.kafka.diagnostics.service;

import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.kafka.scale.dao.StreamUtilsDao;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class DiagnosticsServiceImpl implements DiagnosticsService {

   private final StreamUtilsDao streamUtilsDao;

   public DiagnosticsServiceImpl(StreamUtilsDao streamUtilsDao) {
      this.streamUtilsDao = streamUtilsDao;
   }

   @Override
   public String createAdvancedDiagnosticsArchive(String kafkaJmx, File logsDir) throws IOException {
      String pathForFile = FileStorageManager.getRealPathForFile("file://diagnostic:/");
      // The millisecond timestamp in the name keeps archives made at different moments apart.
      String fileName = "kafkaDiagnostics_" + System.currentTimeMillis() + ".zip";
      File diagnostics = new File(pathForFile, fileName);
      // Closing the zip at the end of this block completes the archive before its reference is
      // returned.
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(diagnostics))) {

         if (kafkaJmx != null) {
            addToZip(zip, "kafkaJmx.txt", kafkaJmx);
         }

         // listFiles gives null when logsDir is not a readable directory, and the logs are then
         // skipped.
         final File[] logs = logsDir.listFiles();

         if (logs != null) {
            Arrays.sort(logs, new DiagnosticsServiceImplClosure(this));

            // Caps the count, so 35 files give 20 entries and 7 files give 7.
            int nrOfLogFile = Math.min(logs.length, 20);

            for (int i = 0; i < nrOfLogFile; i++) {
               addToZip(zip, logsDir.getName() + File.separator + logs[i].getName(), logs[i]);
            }
         }

         String entryName = "Data-Decision-StreamService-Session.csv";
         try {
            String sessions = streamUtilsDao.getTableDump("Data-Decision-StreamService-Session",
                                                          "pyId",
                                                          "pyTimeout", "pyStartTime", "pyLastSeenDateTime", "pyPrNodeId");
            addToZip(zip, entryName, sessions);
         }
         catch (Exception e) {
            // A failed dump becomes an entry with .error appended to its name, holding the stack
            // trace.
            addExceptionToZip(zip, entryName, e);
         }

         entryName = "Data-Decision-StreamService-Node.csv";
         try {
            String nodes = streamUtilsDao.getTableDump("Data-Decision-StreamService-Node",
                                                       "pyNodeId",
                                                       "pyParentId", "pyData", "pyVersion", "pyChildVersion", "pyMode", "pySession", "pyCreateDateTime", "pyUpdateDateTime");
            addToZip(zip, entryName, nodes);
         }
         catch (Exception e) {
            addExceptionToZip(zip, entryName, e);
         }
      }

      return "file://" + ((Member) ServiceHelper.getServiceDiscovery()
                                                .getLocalMemberByServiceName("pega")).getUUID() + "/" + fileName;
   }

   private void addExceptionToZip(ZipOutputStream zip, String entryName, Exception e) throws IOException {
      zip.putNextEntry(new ZipEntry(entryName + ".error"));
      // The writer is flushed but not closed, since closing it would also close the zip stream
      // that later entries need.
      PrintWriter writer = new PrintWriter(zip);
      e.printStackTrace(writer);
      writer.flush();
      zip.closeEntry();

   }

   /**
    * getBytes() encodes with the platform default charset.
    */
   private void addToZip(ZipOutputStream zip, String entryName, String entry) throws IOException {
      zip.putNextEntry(new ZipEntry(entryName));
      zip.write(entry.getBytes());
      zip.closeEntry();
   }

   private void addToZip(ZipOutputStream zip, String entryName, File entry) throws IOException {
      zip.putNextEntry(new ZipEntry(entryName));
      try (InputStream in = new FileInputStream(entry)) {
         IOUtils.copy(in, zip);
      }
      zip.closeEntry();
   }

}
