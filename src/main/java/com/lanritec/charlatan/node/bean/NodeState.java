/*
 * Holds a node's state values: data version, child version, times, data length and owning session.
 * Every field starts at 0 except version, which starts at -1.
 */
package com.lanritec.charlatan.node.bean;

/**
 * The state kept with a node: the version of its data (-1 when any version will do), the version
 * of its list of children, when it was created and last changed (epoch milliseconds), the length
 * of its data and, for an ephemeral node, the session that owns it.
 */
public class NodeState {

    private int version = -1;
    /**
     * The child version is the counter that numbers sequential children and rises with each create
     * or delete under the node.
     */
    private int cversion;
    private long ctime;
    private long mtime;
    private int dataLength;
    /**
     * Owner 0 means no session; CharlatanNettyServer stores persistent nodes with owner 0.
     */
    private long ephemeralOwner;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCversion() {
        return cversion;
    }

    public void setCversion(int cversion) {
        this.cversion = cversion;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public long getEphemeralOwner() {
        return ephemeralOwner;
    }

    public void setEphemeralOwner(long ephemeralOwner) {
        this.ephemeralOwner = ephemeralOwner;
    }

    @Override
    public String toString() {
        return "NodeState{version=" + version + ", cversion=" + cversion + ", ctime=" + ctime + ", mtime=" + mtime
                + ", dataLength=" + dataLength + ", ephemeralOwner=" + ephemeralOwner + '}';
    }
}
