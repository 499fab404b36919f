package com.adobe.fmdita.uuid;

import javax.jcr.Session;

/**
 * Produces a new reference for the file at the given path.
 */
public interface UuidGenerator {
      public Reference generateNew(String path,Session session);

}
