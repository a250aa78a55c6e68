/*
 * Supplies the publisher that StreamVBDEngine creates on its first insert.
 */
package com.lanritec.decision.vbd.service.engine.stream;

import com.lanritec.fnx.stream.api.Publisher;

public interface PublisherFactory {
  Publisher create();
}
