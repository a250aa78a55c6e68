/*
 * Startup task that, outside embedded mode or when embedded under JUnit, bootstraps the
 * StreamServer service inside a PRPC context. Outside embedded mode it then also fetches the
 * stream API. runTask detaches the calling thread's PRThread while this runs.
 */
package com.lanritec.dsm.dnode.api.server;

import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.internal.async.startup.StartupTask;

/**
 * Startup task that bootstraps the stream server service and validates the stream API.
 */
public class StreamServiceInitializationTask extends StartupTask {

    private final static LogHelper log = new LogHelper(StreamServiceInitializationTask.class);

    public StreamServiceInitializationTask() {
        super();
        // Identifies this task as the stream service initialization startup action.
        mAction = IStartupTask.ACTION.INITIALIZE_STREAM_SERVICE;
    }

    @Override
    public void runTask() {
        PRThread existingThread = ThreadContainer.get();
        try {
            // Cleared before executeInPrpcContext and put back in finally even if initialization
            // throws; when no thread was attached, none is restored.
            ThreadContainer.clear();

            if (!isEmbeddedMode() || isJunitMode()) {
                initStreamServerServiceAndValidate();
            } else {
                log.infoForced("Will not perform stream service initialization in embedded mode");
            }
        } finally {
            if(existingThread != null){
                ThreadContainer.put(existingThread);
            }
        }
    }
    private boolean isEmbeddedMode(){
        EmbeddedEnvironment embedded = EmbeddedEnvironment.getInstance();
        return embedded != null && embedded.isInitialized();
    }

    private boolean isJunitMode(){
        EmbeddedEnvironment embedded = EmbeddedEnvironment.getInstance();
        return embedded !=null && embedded.isInitialized() && Boolean.TRUE.equals(embedded.getEnvironmentObject("com.lanritec.embedded.init.junit"));
    }


    private void initStreamServerServiceAndValidate() {
        ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {
            @Override
            public Void run(PublicAPI tools) {
                ServiceManager.getInstance().bootstrap(tools, "StreamServer");
                if (!isEmbeddedMode()) {
                    validateStreamAPI();
                } else {
                    log.infoForced("Will not perform stream api validation in embedded mode");
                }
                return null;// Nothing to return
            }
        });
    }

    private void validateStreamAPI() {
        // The returned API is not used; the call is made only for what fetching it does or throws.
        StreamServerService.getDefaultInstance().getStreamAPI();
    }

    /**
     * This task is not retried.
     */
    @Override
    protected int getMaxRetryCount() {
        return 0;
    }
}
