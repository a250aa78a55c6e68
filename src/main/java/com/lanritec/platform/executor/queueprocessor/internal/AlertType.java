/*
 * Enum of queue processor alerts, each holding a printf-style message template that is filled in
 * at logging time.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.LogHelper;

/**
 * Alerts of the queue processors; each logs itself under its name as message id, its message
 * filled with the alert's arguments (%s placeholders, in order).
 */
enum AlertType {
  /** One argument: the reason the registration failed. */
  QP_REGISTRATION_FAILURE("Queue processor registration failed: %s"),
  /** No argument. */
  QP_STREAM_NODE_FAILURE("Stream node failure: queue processors cannot take items from the stream service."),
  /** One argument: the queue processor's name. */
  QP_DATAFLOW_FAILURE("Data flow run of queue processor %s failed.");

  private final String message;

  AlertType(String message) {
    this.message = message;
  }

  void logAlert(LogHelper log, Throwable throwable, String[] args) {
    // The cast spreads the array as the format arguments. Fewer arguments than %s placeholders
    // make String.format throw MissingFormatArgumentException, and QP_DATAFLOW_FAILURE, for one,
    // needs a name.
    log.alert(name(), String.format(message, (Object[]) args), 0L, 0L, throwable);
  }
}
