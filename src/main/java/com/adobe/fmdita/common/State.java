package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repository session handed to work that changes content.
 */
public class State {

    private static final Logger log = LoggerFactory.getLogger(State.class);

    protected Session session;

    public State(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /** Saves the session's changes; false when the save fails. */
    public boolean save() {
        try {
            session.save();
            return true;
        } catch (RepositoryException e) {
            log.error("Unable to save changes", e);
            return false;
        }
    }
}
