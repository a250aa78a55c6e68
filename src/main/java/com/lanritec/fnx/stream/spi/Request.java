package com.lanritec.fnx.stream.spi;

import com.lanritec.fnx.stream.spi.model.Operation;

/**
 * This class represents a request of given type for StreamSPI to resolve the response of given type
 *
 * @param <T> represents the type of Response
 */
public interface Request<T extends Response> {
      /**
       * Tells the SPI which operation to run for this request.
       */
      Operation operation();
}
