/*
 * Converts IndexingProgress values to and from the flat string fields of a Log-Indexing-Progress
 * clipboard page. Writing goes through the PRThread from the supplier, which creates the page,
 * formats the processing start time and supplies the user, system and timestamp values for the
 * audit fields. Reading goes through StringMap with lowercased keys. On the way back, unparsable
 * numbers become 0 and missing dates become the epoch, and the error field, stored as the sum of
 * the categories' bitmask codes, is split back into a set.
 */
package com.lanritec.platform.indexer.internal.engine.facade.processing;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringMap;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * The IndexingProgress converter entry-point for converting domain objects
 * (Progress) to clipboard page and from clipboard page via StringMap
 */
public class IndexingProgressConverter implements BaseConverter<IndexingProgress> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Supplier<PRThread> prThreadSupplier;

  @Inject
  public IndexingProgressConverter() {
    // The default supplier asks ThreadContainer for the thread on every get call, so each
    // conversion uses the thread current at that moment.
    this(ThreadContainer::get);
  }

  /**
   * Lets a caller supply its own thread source in place of ThreadContainer.
   */
  public IndexingProgressConverter(Supplier<PRThread> threadSupplier) {
    prThreadSupplier = threadSupplier;
  }

  @Override
  public ClipboardPage convertToClipboardPage(IndexingProgress dto) {
    PRThread prThread = prThreadSupplier.get();
    ClipboardPage page = prThread.createPage("Log-Indexing-Progress", "");
    page.putString("pzAppId", dto.getGroupName());
    page.putString("pzEntityName", dto.getEntityName());
    page.putString("pySucceed", dto.getSucceeded().toString());
    page.putString("pyFailed", dto.getFailed().toString());
    page.putString("pyProcessed", dto.getProcessed().toString());
    page.putString("pyEnqueued", dto.getEnqueued().toString());
    page.putString("pyCancelled", Long.toString(dto.getCancelled()));
    // Pending is written as "1" or "0", and parseBoolean reads "1" back as true.
    page.putString("pyIsPending", dto.isPending() ? "1" : "0");
    // The error set is stored as a number, not text; for example, categories with codes 1 and 4
    // are written as "5".
    page.putString("pyErrorMsg", joinErrors(dto.getErrors()));
    page.putString("pyProcessingStartTime", toPegaTime(prThread.getDateTimeUtils(), dto.getProcessingStartTime()));
    // Sets the create and update timestamps to the same current time; reading later maps them to
    // startTime and currentTime.
    populateTechnicalInfo(page, prThread);
    return page;
  }

  @Override
  public IndexingProgress convertFromClipboardPage(ClipboardPage clipboardPage) {
    return convertFromStringMap(clipboardPage);
  }

  @Override
  public IndexingProgress convertFromStringMap(StringMap map) {
    // Every lookup uses the lowercased property name, for example "pzappid". A missing or
    // non-numeric error field gives mask 0 and so no errors.
    int errorsMask = parseInt(map.getString("pyErrorMsg".toLowerCase()));

    return IndexingProgress
        .builder(map.getString("pzAppId".toLowerCase()), map.getString("pzEntityName".toLowerCase()))
        .succeeded(parseLong(map.getString("pySucceed".toLowerCase())))
        .failed(parseLong(map.getString("pyFailed".toLowerCase())))
        .processed(parseLong(map.getString("pyProcessed".toLowerCase())))
        .enqueued(parseLong(map.getString("pyEnqueued".toLowerCase())))
        .cancelled(parseLong(map.getString("pyCancelled".toLowerCase())))
        .pending(parseBoolean(map.getString("pyIsPending".toLowerCase()))).addErrors(splitErrors(errorsMask))
        .startTime(parseDateTimeStamp(map.getString("pxCreateDateTime".toLowerCase())).getTime())
        .processingStartTime(parseDateTimeStamp(map.getString("pyProcessingStartTime".toLowerCase())).getTime())
        .currentTime(parseDateTimeStamp(map.getString("pxUpdateDateTime".toLowerCase())).getTime()).build();
  }

  private boolean parseBoolean(String value) {
    // Null, "0" and any other text apart from "true" (in any case) or "1" all read as false.
    return null != value && ("true".equalsIgnoreCase(value) || "1".equals(value));
  }

  private int parseInt(String number) {
    try {
      // Integer.parseInt also throws NumberFormatException on null, so a missing field yields 0 as
      // well.
      return Integer.parseInt(number);
    } catch (NumberFormatException exception) {
      return 0;
    }
  }

  private long parseLong(String number) {
    try {
      // As with parseInt, a null or non-numeric count becomes 0 rather than failing the whole
      // conversion.
      return Long.parseLong(number);
    } catch (NumberFormatException exception) {
      return 0;
    }
  }

  private Date parseDateTimeStamp(String date) {
    DateTimeUtils dateConverter = prThreadSupplier.get().getDateTimeUtils();
    Date dateResult = dateConverter.parseDateTimeStamp(date);
    // A date that is missing or cannot be parsed becomes the epoch, so the getTime calls in
    // convertFromStringMap return 0 instead of throwing.
    return null == dateResult ? new Date(0) : dateResult;
  }

  private void populateTechnicalInfo(ClipboardPage databaseIndexProgressCp, PRThread prThread) {
    ClipboardPage requestorPage = prThread.getRequestorPage();
    String currentTime = prThread.getDateTimeUtils().getCurrentTimeStamp();
    // User name and identifier come from the requestor page and the system name from the node
    // page; both are written to the create and update fields alike.
    String userName = requestorPage.getString("pxUserName");
    String userId = requestorPage.getString("pxUserIdentifier");
    String sysName = prThread.getNodePage().getString("pxSystemName");

    databaseIndexProgressCp.putString("pxCreateDateTime", currentTime);
    databaseIndexProgressCp.putString("pxCreateOpName", userName);
    databaseIndexProgressCp.putString("pxCreateOperator", userId);
    databaseIndexProgressCp.putString("pxCreateSystemID", sysName);
    databaseIndexProgressCp.putString("pxUpdateDateTime", currentTime);
    databaseIndexProgressCp.putString("pxUpdateOpName", userName);
    databaseIndexProgressCp.putString("pxUpdateOperator", userId);
    databaseIndexProgressCp.putString("pxUpdateSystemID", sysName);
  }

  private String joinErrors(Set<ErrorCategory> errors) {
    // Sums the codes rather than OR-ing them, so the result matches a bitmask only while the codes
    // are distinct single bits; for example, 2 and 8 give 10.
    return Integer.toString(errors.stream().mapToInt(ErrorCategory::getBitmaskCode).sum());
  }

  private Set<ErrorCategory> splitErrors(int errorsMask) {
    // Keeps each category that shares a bit with the mask; for example, mask 10 with codes 2, 4
    // and 8 gives {2, 8}, and mask 0 gives an empty set.
    return Arrays.stream(ErrorCategory.values())
        .filter(eventErrorType -> (errorsMask & eventErrorType.getBitmaskCode()) > 0).collect(Collectors.toSet());
  }

  private String toPegaTime(DateTimeUtils dateTimeUtils, long timestamp) {
    // Turns epoch milliseconds into a Date, renders it as a timestamp string, then passes that
    // string through formatDateTime for the stored value.
    return dateTimeUtils.formatDateTime(dateTimeUtils.formatTimeStamp(Date.from(Instant.ofEpochMilli(timestamp))), null,
        null, null);
  }

}
