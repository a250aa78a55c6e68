/*
 * Gathers errors in memory across handle calls and writes them out in one batch on flush. Both
 * methods are synchronized because they share the buffer. The buffer is bounded, so under a burst
 * only the newest entries survive until the next flush.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.run;

import com.google.common.collect.EvictingQueue;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandlerResult;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.ErrorRecord;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.ErrorsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db.ErrorsDbPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers errors and writes them to the database on flush.
 * The handler result neither saves nor counts the errors.
 */

public class PersistToDbErrorHandler implements ErrorHandler {

  private static final Logger log = LoggerFactory.getLogger(PersistToDbErrorHandler.class);

  /**
   * Bound on how many errors are held between flushes.
   */
  private static final int MAX_ERROR_QUEUE_SIZE = 1000;

  private final ErrorsPersistence errorsPersistence;

  // errors buffer
  private final Queue<ErrorRecord> unsavedErrors;

  public PersistToDbErrorHandler(PublicAPI tools) {
    this(new ErrorsDbPersistence(tools));
  }

  public PersistToDbErrorHandler(ErrorsPersistence errorsPersistence) {
    this.errorsPersistence = errorsPersistence;

    // An EvictingQueue drops its oldest entry when full: with 1000 buffered, adding 10 more evicts
    // the first 10 without warning.
    unsavedErrors = EvictingQueue.create(MAX_ERROR_QUEUE_SIZE);
  }

  @Override
  public synchronized ErrorHandlerResult handle(PublicAPI tools, List<ErrorRecord> errors, String runId) {
    if (log.isInfoEnabled()) {
      log.info("Errors [{}] will be saved for run [{}]", errors.size(), runId);
    }

    // The runId passed to handle is only logged here. It is not attached to the buffered errors.
    unsavedErrors.addAll(errors);

    return ErrorHandlerResult.builder().build();
  }

  @Override
  public synchronized void flush(PublicAPI tools, String runId) {
    // Skips the write when nothing is buffered, so repeated flushes cost nothing.
    if (!unsavedErrors.isEmpty()) {
      List<ErrorRecord> errorsWithRunId = getErrorsWithRunId(runId);
      errorsPersistence.writeErrors(tools, errorsWithRunId);
      // Runs only after writeErrors returns; if the write throws, the buffer is kept for a later
      // flush.
      unsavedErrors.clear();
    }
  }

  private List<ErrorRecord> getErrorsWithRunId(String runId) {
    List<ErrorRecord> errors = new ArrayList<>();

    for (ErrorRecord error : unsavedErrors) {
      // An error without a run id is copied with the flush's runId. Errors that already have one
      // keep it, whatever run is being flushed.
      if (StringUtils.isBlank(error.getRunId())) {
        errors.add(new ErrorRecord(error.getError(), runId, error.getSourceRecord().orNull(), error.getStage().orNull()));
      } else {
        errors.add(error);
      }
    }

    return errors;
  }
}
