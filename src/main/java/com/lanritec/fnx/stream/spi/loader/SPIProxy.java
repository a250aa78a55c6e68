/*
 * Exposes one StreamSPI whose calls go to whichever implementation the version manager currently
 * holds. On each execute it compares the held delegate with the manager's current instance by
 * identity. On a change it swaps the delegate under a lock, closing the old one first.
 * closeResources drops the delegate, so the next execute picks up the manager's current instance
 * again.
 */
package com.lanritec.fnx.stream.spi.loader;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.StreamSPI;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPIProxy implements StreamSPI {
    private static final Logger LOG = LoggerFactory.getLogger(SPIProxy.class);

    private final SPVersionManager spVersionManager;
    private final AtomicReference<StreamSPI> delegate;

    public SPIProxy(SPIResourceProvider spiProvider) {
       this(new SPVersionManager(spiProvider));
    }

    SPIProxy(SPVersionManager spVersionLoader) {

        this.spVersionManager = spVersionLoader;
        this.delegate = new AtomicReference<>();
    }

    @Override
    public <T extends Response> CompletableFuture<T> execute(Request<T> request) {
        return getStreamSPIDelegate().execute(request);
    }

    @Override
    public void closeResources() {
        // getAndSet ensures that only one caller sees and closes a given delegate.
        StreamSPI streamSPI = delegate.getAndSet(null);

        if (streamSPI != null) {
            streamSPI.closeResources();
        }
    }

    private StreamSPI getStreamSPIDelegate() {
        // Checking identity without the lock keeps the common path lock-free. The first call also
        // makes the manager load and start its update schedule.
        if (delegate.get() != spVersionManager.getStreamSPBundle().getStreamSPI()) {
            setDelegate();
        }

        return delegate.get();
    }

    /**
     * Rechecks under synchronization so that concurrent callers seeing the same change close the
     * old delegate only once.
     */
    private synchronized void setDelegate() {
        SPVersionManager.StreamSPIBundle loadedStreamSPIBundle = spVersionManager.getStreamSPBundle();
        StreamSPI streamSPI = delegate.get();

        if (streamSPI != loadedStreamSPIBundle.getStreamSPI()) {

            if (streamSPI != null) {
                // The old instance is closed before the new one becomes visible through delegate.
                streamSPI.closeResources();
            }

            delegate.set(loadedStreamSPIBundle.getStreamSPI());

            LOG.info("Switched to service provider: {} ", loadedStreamSPIBundle.getVersion());
        }
    }
}
