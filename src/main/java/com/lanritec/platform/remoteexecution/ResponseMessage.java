package com.lanritec.platform.remoteexecution;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutionException;

/**
 * The message representing the outcome of the job that was executed on a
 * {@link RemoteJobExecutorService} Instance
 * 
 * <p>
 * Objects of this class represent the result of the custom task that was configured to be executed on a remote node.
 * </p>
 * 
 * @param <S>
 *            The entity representing the response
 */
public class ResponseMessage<S extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper("RemoteExecution");
    protected S response;
    protected String executingNode;
    protected String uniqueJobID;
    protected Exception causeOfFailure;
    protected ResponseType responseType;
    protected boolean fromTargetedNode;

    public enum ResponseType {
        ACK, FINAL_RESPONSE
    }

    public ResponseMessage() {

    }

    public ResponseMessage(final S response, final String nodeID, final String uniqueJobID,
            final Exception causeOfFailure, ResponseType type, boolean fromTargetedNode) {
        this.executingNode = nodeID;
        this.uniqueJobID = uniqueJobID;
        this.responseType = type;
        this.response = response;
        this.causeOfFailure = causeOfFailure;
        this.fromTargetedNode = fromTargetedNode;
    }

    /**
     * Return the response.
     * 
     * @return the value of the response
     * @throws ExecutionException
     *             if the job failed with an exception
     */
    public S getResponse() throws ExecutionException {
       // A recorded failure always wins over any response value, which is never returned then.
       if (causeOfFailure != null) {
           throw new ExecutionException(causeOfFailure);
       }

        return response;
    }

    public Exception getCauseOfFailure() {
        return causeOfFailure;
    }

    public String getExecutingNode() {
        return executingNode;
    }

    public String getUniqueJobID() {
        return uniqueJobID;
    }

    public String getExecutionID() {
        // Replies from a targeted node are keyed by node plus job, so each node's reply to one job
        // gets its own id; for node "n1" and job "j7" this gives "n1j7".
        return fromTargetedNode ? this.executingNode + this.uniqueJobID : uniqueJobID;
    }

    public boolean isAck() {

        // Any type other than ACK, including null, counts as not an acknowledgement.
        return this.responseType == ResponseType.ACK ? true : false;
    }

    /**
     * Gives the serialized size of this whole object, so it costs a full serialization per call.
     */
    public long bytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            // On a write error the size of whatever was written so far is returned.
            oLog.error("error calculating bytes for responsemessage", e);
        }

        return bos.toByteArray().length;
    }

    @Override
    public String toString() {
        // Builds the string by serializing the message, so logging it is not cheap.
        return "ResponseMessage [executionID=" + getExecutionID() + ", ExecutedNode=" + executingNode + ", Response="
                + response + ", Exception=" + causeOfFailure + "Type=" + responseType + "] Size in bytes=" + bytes();
    }




}
