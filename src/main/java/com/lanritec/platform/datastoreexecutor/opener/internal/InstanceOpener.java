/*
 * Rebuilds clipboard pages for an instance key from an archived CSV file. Every public method
 * calls readFileAndConstructPage with three settings: which column holds the key, a class-name
 * prefix rows must start with, and whether to gather all matches into a list page's pxResults or
 * stop at the first. The file path comes from the pxResults entry at index 1 of the storage
 * information page, preferring the first CSV found at that location. Matching rows become pages
 * through PageUtils and get their message key localized, and attachment rows are sent as files.
 * Audit results then take performer and creation time from their history rows, and each of those
 * lookups reads the file again.
 */
package com.lanritec.platform.datastoreexecutor.opener.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastoreexecutor.copier.internal.FileUtils;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;
import com.lanritec.platform.datastoreexecutor.opener.internal.model.StorageInformation;
import com.lanritec.platform.datastoreexecutor.opener.internal.model.StorageType;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class InstanceOpener {

   public static final LogHelper oLog = new LogHelper("datastoreexecutor.opener.InstanceOpener");
   private static final String VERSION = ModuleVersion.register("$Id:InstanceOpener.java$");

   private PageUtils pageUtils;
   private FileUtils fileManager;

   @Inject
   public InstanceOpener(PageUtils pageUtils, FileUtils fileUtils) {
      this.pageUtils = pageUtils;
      this.fileManager = fileUtils;
   }

   public ClipboardPage getInstancePage(String aInstanceHandle, ClipboardPage storageInformation) {
      // Matches the key in column 0. An empty prefix admits any class, because every string starts
      // with "". Only the first match is returned.
      return readFileAndConstructPage(aInstanceHandle, storageInformation,
         0, "", "", false);
   }

   public ClipboardPage getHistoryRecords(String aInstanceHandle, String aPageName, ClipboardPage storageInformation) {
      // Matches the key in column 2 against rows whose class starts with History- and collects
      // every match.
      return readFileAndConstructPage(aInstanceHandle, storageInformation, 2, "History-",
         aPageName, true);
   }

   public ClipboardPage getAuditRecords(String aInstanceHandle, String aPageName, ClipboardPage storageInformation) {
      return readFileAndConstructPage(aInstanceHandle, storageInformation, 2, "FLAudit-",
         aPageName, true);
   }

   public ClipboardPage getAttachments(String aInstanceHandle, String aPageName, ClipboardPage storageInformation) {
      return readFileAndConstructPage(aInstanceHandle, storageInformation, 2, "Link-Attachment",
         aPageName, true);
   }

   /**
    * Same lookup as getInstancePage; the file is actually sent by processAttachments when the
    * matched row's class starts with Data-WorkAttach.
    */
   public ClipboardPage downloadAttachment(String aInstanceHandle, ClipboardPage storageInformation) {
      return readFileAndConstructPage(aInstanceHandle, storageInformation, 0, "",
         "", false);
   }

   public ClipboardPage getPulseMessages(String aInstanceHandle, String aPageName, ClipboardPage storageInformation) {

      // Gathers every social message row whose column 2 equals the handle.
      return readFileAndConstructPage(aInstanceHandle, storageInformation, 2, "PegaSocial-Message",
              aPageName, true);
   }

   // Each CSV row holds the key columns 0 and 2, the class name in 1, the blob content in 3 and the property map in 4.
   private ClipboardPage readFileAndConstructPage(String key, ClipboardPage storageInformation, int keyIndex, String className,
      String aPageName, boolean getAll) {

      String sourceFileName = getSourceFileName(storageInformation);
      oLog.debug(String.format("Source file name is %s", sourceFileName));

      ClipboardPage instancePage = null;
      if (getAll) {
         // The list page exists only in collect-all mode; in single mode instancePage stays null
         // until a row matches.
         instancePage = pageUtils.createPage("Code-Pega-List", aPageName);
      }
      // Starts as "not found" and is overwritten as outcomes change; %S prints the key in upper
      // case.
      String errorMessage = String.format("Key %S is not found in secondary storage", key);
      boolean isSuccess = false;

      try (Reader reader = Files.newBufferedReader(Paths.get(sourceFileName));
           CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT);) {

         for (CSVRecord csvRecord : csvParser) {

            String currentKey = StringUtils.unquote(csvRecord.get(keyIndex));
            if (isCandidateForRetrieval(key, currentKey, StringUtils.unquote(csvRecord.get(1)), className)) {
               oLog.debug("Found a row with matching key");
               // A matching row with neither blob nor map data is skipped and records a "no data"
               // message, which a later good row clears.
               if (StringUtils.isBlank(csvRecord.get(3)) &&
                       StringUtils.isBlank(csvRecord.get(4))) {

                  oLog.debug(String.format("Key %S is found in secondary storage but it has no data", key));
                  errorMessage = String.format("Key %S is found in secondary storage but it has no data", key);
                  continue;
               }

               String[] columns = new String[]{csvRecord.get(0), csvRecord.get(1),
                  csvRecord.get(2), csvRecord.get(3),
                  csvRecord.get(4)};
               ClipboardPage resultPage = pageUtils.getPage(columns);
               setMessageKeyProperty(resultPage);

               // Clearing the message marks that at least one page was built.
               errorMessage = "";
               processAttachments(csvRecord.get(1), resultPage);

               // Single mode stops at the first usable row and returns it directly instead of a
               // list.
               if (!getAll) {
                  instancePage = resultPage;
                  break;
               }

               instancePage.getProperty("pxResults").add(resultPage);
            }
         }
         // Set only when the whole file was read without an exception.
         isSuccess = true;
      } catch (IOException ioe) {
         errorMessage = String.format("Unable to retrieve instance with key %S from secondary storage", key);
         oLog.error(String.format("Unable to retrieve instance page because caught an exception while reading file %S",
            sourceFileName), ioe);
      } catch (InvalidStreamError invalidStreamError) {
         errorMessage = String.format("Unable to retrieve instance with key %S from secondary storage", key);
         oLog.error(String.format("Unable to retrieve instance page because caught an exception while constructing page using file %S",
            sourceFileName), invalidStreamError);
      }

      // With no page, a new page named aPageName carries the message. In list mode after a failed
      // read, the partial list carries it instead. An empty list from a clean read gets no
      // message.
      if (instancePage == null) {
         instancePage = processInvalidKey(aPageName, errorMessage);
      } else if (!isSuccess) {
         oLog.debug(errorMessage);
         instancePage.addMessage(errorMessage);
      }

      // Enrichment runs only for audit lookups that read the file without error.
      if(isSuccess && className.startsWith("FLAudit-")) {
         populateAuditRecordsWithHistoryMetadata(instancePage, storageInformation);
      }

      return instancePage;
   }

   private void populateAuditRecordsWithHistoryMetadata(ClipboardPage instancePage, ClipboardPage storageInformation) {

      ClipboardProperty results = instancePage.getProperty("pxResults");
      Iterator it = results.iterator();
      while (it.hasNext()) {
         ClipboardPage resultPage = ((ClipboardProperty) it.next()).getPageValue();
         String historyReference = resultPage.getString("pxHistoryReference");
         // Each audit row's history reference is matched in column 0 among History- rows in single
         // mode, so the file is scanned once per audit result.
         ClipboardPage historyPage = readFileAndConstructPage(historyReference, storageInformation, 0, "History-",
                 "pyAuditHistoryPage", false);
         resultPage.putString("pyPerformer", historyPage.getString("pyPerformer"));
         resultPage.putString("pxTimeCreated", historyPage.getString("pxTimeCreated"));
      }
   }

   private void processAttachments(String className, ClipboardPage resultPage) {

      // The class column is unquoted here because callers pass the raw CSV value.
      if (isAttachment(StringUtils.unquote(className))) {
         String status = downloadAttachment(resultPage);
         if (!StringUtils.isBlank(status)) {
            oLog.error(String.format("Download of %S failed due to %S", resultPage.getString("pxAttachName"), status));
            resultPage.addMessage(String.format("Failed to download attachment because of %S", status));
         }
      }
   }

   private ClipboardPage processInvalidKey(String aPageName, String errorMessage) {
      oLog.debug(errorMessage);
      ClipboardPage instancePage = pageUtils.acquirePage();
      instancePage.rename(aPageName);
      instancePage.addMessage(errorMessage);
      return instancePage;
   }

   private String getSourceFileName(ClipboardPage searchResult) {

      StorageInformation storageInformation = getStorageInformation(searchResult);

      // When no CSV file is listed at the location, the location itself is used as the file path.
      List<String> localFiles = fileManager.getCSVFiles(storageInformation.getFileLocation());
      if (localFiles.isEmpty()) {
         return storageInformation.getFileLocation();
      }

      return localFiles.get(0);
   }

   private StorageInformation getStorageInformation(ClipboardPage storageInformation) {

      ClipboardProperty results = storageInformation.getProperty("pxResults");
      return new StorageInformation(StorageType.S3, results.getPageValue(1).getString("pyArchivedFileLocation"));
   }

   private boolean isCandidateForRetrieval(String key, String currentInsKey, String currentClassName, String className) {

      // Needs an exact key match plus a class prefix, so "History-" matches a row class such as
      // "History-MyApp-Case".
      return key.equals(currentInsKey) && currentClassName.startsWith(className);
   }

   private boolean isAttachment(String currentClassName) {

      return currentClassName.startsWith("Data-WorkAttach");
   }

   private String downloadAttachment(ClipboardPage instancePage) {

      oLog.debug("Found an attachment row with matching key");
      String status = "";
      if (!isExternalAttachment(instancePage)) {
         status = pageUtils.sendFile(instancePage);
      }
      return status;
   }

   private boolean isExternalAttachment(ClipboardPage resultPage) {
      // A row without pyAttachStream counts as external: nothing is sent, and the status stays
      // empty, which is not reported as a failure.
      return resultPage.getStringIfPresent("pyAttachStream") == null;
   }

   @VisibleForTesting
   protected void setMessageKeyProperty(ClipboardPage page) {
     // pyMemo is used as the lookup text for the history memo field; pyMessageKey is replaced only
     // when the translation is not blank.
     String pyMemo = page.getString("pyMemo");
     if (StringUtils.isNotBlank(pyMemo)) {
       String pyMessageKey = page.getString("pyMessageKey");
       PRThread thread = ThreadContainer.get();
       String translation = thread.getPublicAPI().getLocalizedTextForString("pyWorkPage.pyHistoryMemo", pyMemo);
       oLog.debug("pyMemo [%s], pyMessageKey [%s], translation [%s]", pyMemo, pyMessageKey,translation);
       if (StringUtils.isNotBlank(translation)) {
         page.putString("pyMessageKey", translation);
       }
     }
   }
}
