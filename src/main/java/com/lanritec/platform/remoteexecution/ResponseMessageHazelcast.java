/*
 * Carries a ResponseMessage through Hazelcast's IdentifiedDataSerializable mechanism, writing and
 * reading its six fields by hand instead of using Java serialization. The no-argument constructor
 * lets Hazelcast create an empty instance before readData fills it in.
 */
package com.lanritec.platform.remoteexecution;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.IdentifiedDataSerializable;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.Serializable;

public class ResponseMessageHazelcast<R extends Serializable> extends ResponseMessage implements IdentifiedDataSerializable {
    private static final String VERSION = ModuleVersion.register("$Id$");
    static final long serialVersionUID = 1L;

    public ResponseMessageHazelcast() {
    }

    public ResponseMessageHazelcast(Serializable response, String nodeID, String uniqueJobID,
                                    Exception causeOfFailure, ResponseType type, boolean fromTargetedNode) {
        super(response,nodeID,uniqueJobID,causeOfFailure,type,fromTargetedNode);
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // readData must read the fields in exactly this order and with the matching methods:
        // executingNode and uniqueJobID go through writeUTF, the boolean flag through
        // writeBoolean, and the rest as objects.
        out.writeObject(this.response);
        out.writeUTF(this.executingNode);
        out.writeUTF(this.uniqueJobID);
        out.writeObject(this.causeOfFailure);
        out.writeObject(this.responseType);
        out.writeBoolean(this.fromTargetedNode);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.response = in.readObject();
        this.executingNode = in.readUTF();
        this.uniqueJobID = in.readUTF();
        this.causeOfFailure = in.readObject();
        this.responseType = in.readObject();
        this.fromTargetedNode = in.readBoolean();
    }

    @Override
    public int getFactoryId() {
        // Factory ID 2 and class ID 1 together identify this type on the receiving side; changing
        // either breaks reading of messages written with the old pair.
        return 2;
    }

    @Override
    public int getId() {
        return 1;
    }
}
