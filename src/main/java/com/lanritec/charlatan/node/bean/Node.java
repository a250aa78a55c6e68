/*
 * Holds one node of the tree with its data, creation mode, state record and child names. The
 * parent path and name are derived from the path text itself.
 */
package com.lanritec.charlatan.node.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the tree the stream service's brokers coordinate through, named by its absolute path
 * ("/", "/brokers/ids/1"), with its data, the way it lives, its state and the names of its
 * children.
 */
public class Node {

    private final String path;
    private byte[] data;
    private CreateMode mode;
    private final NodeState state = new NodeState();
    private List<String> children = new ArrayList<>();

    public Node(String path) {
        this(path, null, CreateMode.PERSISTENT);
    }

    public Node(String path, byte[] data, CreateMode mode) {
        this.path = path;
        this.data = data;
        this.mode = mode;
        // The data length is recorded only when data is given; otherwise the state keeps its
        // default of 0.
        if (data != null) {
            state.setDataLength(data.length);
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * The path of the parent node: null for the root, "/" for a node right under it.
     */
    public String getParentPath() {
        if ("/".equals(path)) {
            return null;
        }
        int lastSlash = path.lastIndexOf('/');
        // A slash at index 0 means the parent is the root. "/brokers" gives "/", and
        // "/brokers/ids/1" gives "/brokers/ids".
        return lastSlash <= 0 ? "/" : path.substring(0, lastSlash);
    }

    /**
     * The last part of the path; empty for the root.
     */
    public String getName() {
        // Everything after the last slash: "/brokers/ids/1" gives "1".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        // Clearing the data sets the length to 0, which keeps the state matched to the data.
        state.setDataLength(data == null ? 0 : data.length);
    }

    public CreateMode getMode() {
        return mode;
    }

    public void setMode(CreateMode mode) {
        this.mode = mode;
    }

    public NodeState getState() {
        return state;
    }

    public List<String> getChildren() {
        // Callers get a read-only view; changes go through setChildren.
        return Collections.unmodifiableList(children);
    }

    public void setChildren(List<String> children) {
        // The list is copied, so later changes to the caller's list do not reach the node.
        this.children = new ArrayList<>(children);
    }

    @Override
    public String toString() {
        return "Node{path='" + path + "', mode=" + mode + ", state=" + state + ", children=" + children + '}';
    }
}
