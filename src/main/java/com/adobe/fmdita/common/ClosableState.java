/*
 * Logs a service user into the given workspace when built and hands that session to State. close
 * logs it out only while it is still live.
 */
package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;

import org.apache.sling.jcr.api.SlingRepository;

/**
 * A session of a service user, logged out when closed.
 */
public class ClosableState extends State implements AutoCloseable {

    public ClosableState(String subService, SlingRepository repository, String workspace) throws RepositoryException {
        super(repository.loginService(subService, workspace));
    }

    @Override
    public void close() {
        if (session.isLive()) {
            session.logout();
        }
    }
}
