/*
 * Common contract for SPI results, each naming the Operation it answers.
 */
package com.lanritec.fnx.stream.spi;

import com.lanritec.fnx.stream.spi.model.Operation;

public interface Response {
      Operation operation();
}
