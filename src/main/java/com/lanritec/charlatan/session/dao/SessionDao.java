/*
 * Declares the store of client sessions: a session is inserted with the id of the local node that
 * serves it, later updated, read or deleted by its id, and listed by age; lookup and update report
 * an unknown id with SessionNotFoundException.
 */
package com.lanritec.charlatan.session.dao;

import com.lanritec.charlatan.session.bean.Session;

import java.util.List;

/**
 * Stores the sessions of the clients, with the node that serves each.
 */
public interface SessionDao {

    void insertSession(String localNodeId, Session session);

    /**
     * Stores the session's timeout and when it was last seen.
     */
    void updateSession(Session session) throws SessionNotFoundException;

    void deleteSession(long sessionId);

    /**
     * Sessions last seen before the given time or past their timeout now.
     */
    List<Session> getStaleSessions(long maxLastSeenTime);

    Session getSession(long sessionId) throws SessionNotFoundException;
}
