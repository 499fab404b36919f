/*
 * Chooses a document converter according to Environment.isUUID(). When it is true, the full
 * DefaultDitaDocumentConverter is returned. Otherwise NoOpDitaDocumentConverter is returned, which
 * the return type shows is a subclass. The two overloads differ only in whether a ReferenceFactory
 * is passed in or the singleton is used.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.Session;

public class DitaDocumentConverterFactory {
    public static DefaultDitaDocumentConverter getInstance(ProfileCache cache, ReferenceVisitor<Reference> c, Session session) {
        if (Environment.isUUID()) {
            return new DefaultDitaDocumentConverter(cache, c, session);
        } else {
            return new NoOpDitaDocumentConverter(cache, c, session);
        }
    }

    public static DefaultDitaDocumentConverter getInstance(ProfileCache cache, ReferenceVisitor<Reference> c, ReferenceFactory factory, Session session) {
        if (Environment.isUUID()) {
            return new DefaultDitaDocumentConverter(cache, c, factory, session);
        } else {
            return new NoOpDitaDocumentConverter(cache, c, factory, session);
        }
    }
}
