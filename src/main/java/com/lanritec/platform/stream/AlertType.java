/*
 * Lists the Stream service alerts as enum constants, each with a fixed message that is logged
 * under the constant's name.
 */
package com.lanritec.platform.stream;

import com.lanritec.belvarex.priv.LogHelper;

/**
 * Alerts raised by the Stream service; each type logs itself with its alert code.
 */
enum AlertType
{
  QP_STREAM_NODE_FAILURE("Stream node failure: the Stream service reported a failing node state.");

  private final String message;

  AlertType(String message)
  {
    this.message = message;
  }

  void logAlert(LogHelper log, Throwable throwable)
  {
    // Logs at error level with the throwable, e.g. "QP_STREAM_NODE_FAILURE: Stream node failure:
    // ...".
    log.error(throwable, name() + ": " + message);
  }
}
