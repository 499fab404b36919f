package com.adobe.fmdita.uuid;

import javax.jcr.Session;

/**
 * Produces a new reference for the given user and session.
 */
public interface UuidGenerator {
      public Reference generateNew(String userid,Session session);

}
