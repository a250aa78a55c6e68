/*
 * Defines the storage contract for the node tree. CharlatanNettyServer reads nodes through get and
 * writes through the other methods, and it relies on the boolean results of create and delete to
 * detect collisions and version mismatches.
 */
package com.lanritec.charlatan.node.dao;

import com.lanritec.charlatan.node.bean.Node;

import java.util.List;

/**
 * Stores the nodes of the tree.
 */
public interface NodeDao {

    /**
     * Stores a new node owned by the session; false when a node of that path is there already.
     *
     * @throws RecordNotFoundException when its parent does not exist
     */
    boolean create(long session, Node node) throws RecordNotFoundException;

    /**
     * Deletes the node when its stored version is the node's (any version when that is negative).
     */
    boolean delete(Node node);

    /**
     * The node of the path with its data, state and children.
     */
    Node get(String path) throws RecordNotFoundException;

    /**
     * CharlatanNettyServer.setData passes the stored version plus one and the current time.
     */
    void update(String path, byte[] data, int newVersion, long modificationTime);

    /**
     * Sets the child version to the given value. Callers compute it from a value they read
     * earlier.
     */
    void updateCVersion(String path, int childVersion);

    /**
     * Paths of the ephemeral nodes the session owns.
     */
    List<String> getEphemeralPaths(long session);

    /**
     * Paths of the ephemeral nodes whose session is gone.
     */
    List<String> getOrphanEphemeralPaths();
}
