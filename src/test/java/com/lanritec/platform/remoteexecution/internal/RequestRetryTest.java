/*
 * Runs a real RequestManager, AcknowledgeRetryController and AcknowledgeQueue together, with the
 * broker and ExecutionManager mocked so that resends and failures can be counted. The
 * configuration gives a one-second acknowledgement timeout, so the waits in the tests are sized in
 * seconds around it. jobSent registers a job for one member. The controller then either
 * republishes the job while no acknowledgement arrives and finally fails it for that member, or
 * drops it once responseReceived delivers an ACK.
 */
package com.lanritec.platform.remoteexecution.internal;

import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.Task;
import com.lanritec.platform.remoteexecution.internal.management.AcknowledgeRetryController;
import com.lanritec.platform.remoteexecution.internal.management.REConfiguration;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;

/**
 * A job sent to one member is sent again while the member does not acknowledge it, and fails for
 * that member once the retries are used up; an acknowledged job is not sent again.
 */
public class RequestRetryTest {

    private final IRemoteExecutionBroker broker = mock(IRemoteExecutionBroker.class);
    private final ExecutionManager executionManager = mock(ExecutionManager.class);
    private final Diagnostic diagnostic = mock(Diagnostic.class);
    /**
     * Answers only the acknowledgement timeout key, with 1s. Every other setting is processed from
     * null, so it gets whatever that setting makes of a missing value.
     */
    private final REConfiguration config = new REConfiguration(new Configuration() {
        @Override
        public <T> T get(EnvironmentSetting<T> setting) {
            return setting.process("remoteexecution/acknowledgement/timeout".equals(setting.getKey()) ? "1s" : null);
        }

        @Override
        public <C> C bind(Class<C> configObjectType) {
            // Any call to bind fails the test with this exception.
            throw new UnsupportedOperationException();
        }
    });
    /**
     * The controller and the manager are built on this one queue, which is how a job registered
     * through the manager reaches the retry controller.
     */
    private final AcknowledgeQueue queue = new AcknowledgeQueue();
    private final AcknowledgeRetryController controller = new AcknowledgeRetryController(broker, executionManager, queue, diagnostic, config);
    private final RequestManager requestManager = new RequestManager(config, diagnostic, controller, queue);
    private final UUID member = UUID.randomUUID();

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so no manager outlives its test.
        requestManager.tearDown();
    }

    @SuppressWarnings("unchecked")
    private RequestMessage request(String jobId) {
        // Only these getters are stubbed; every other call returns Mockito's default.
        RequestMessage request = mock(RequestMessage.class);
        when(request.getUniqueJobID()).thenReturn(jobId);
        when(request.getRequestingNode()).thenReturn(UUID.randomUUID().toString());
        when(request.getTask()).thenReturn(mock(Task.class));
        when(request.getJobClass()).thenReturn("SomeJob");
        return request;
    }

    @Test
    public void unacknowledgedJobIsSentTwiceMoreThenFailsForItsMember() {
        // The execution id is the member's UUID text followed by the job id, as passed to jobSent
        // and expected back in failJob.
        String executionID = member + "job-1";
        requestManager.jobSent(request("job-1"), member, executionID);

        // Polls for up to five seconds until two publishes have been seen: the resends after the
        // missed one-second acknowledgements.
        verify(broker, timeout(5000).times(2)).publishToTopic(any());
        // The failure names the member, the job and the execution id, with false as the last
        // argument.
        verify(executionManager, timeout(3000)).failJob(member.toString(), "job-1", executionID, false);
    }

    @Test
    public void acknowledgedJobIsNotSentAgain() {
        String executionID = member + "job-2";
        requestManager.jobSent(request("job-2"), member, executionID);
        // The ACK comes from the same member for the same job, well inside the one-second timeout.
        requestManager.responseReceived(new ResponseMessage<>(null, member.toString(), "job-2", null, ResponseMessage.ResponseType.ACK, true));

        // after waits the whole 1.8 seconds, past the acknowledgement timeout, before checking
        // that nothing was published.
        verify(broker, after(1800).never()).publishToTopic(any());
        verify(executionManager, never()).failJob(anyString(), anyString(), anyString(), anyBoolean());
        // Once acknowledged, the job has no status left under its execution id.
        assertNull(requestManager.getJobStatus(executionID));
    }
}
