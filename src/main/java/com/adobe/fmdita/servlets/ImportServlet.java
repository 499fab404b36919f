package com.adobe.fmdita.servlets;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.postprocess.PostProcess;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORDocIdModifier;
import com.adobe.fmdita.uuid.concrete.CORErrors;
import com.adobe.fmdita.uuid.concrete.CORParsing;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.day.cq.dam.api.Asset;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Imports DITA files into the DAM: writes the asset and, in UUID mode, runs its creation chain at
 * once. Creations are serialized on mutex, which the other writers of DITA files share.
 */
public class ImportServlet {

    public static final Object mutex = new Object();

    /**
     * A file may be made at the path unless its name is a UUID ("GUID-x.dita") that a file at
     * another path already has.
     */
    public static void isValidForCreation(String path, Session session) throws UUIDExistsException, RepositoryException {
        Reference ref = ReferenceFactory.getInstance().getReference(null, path);
        if (ref instanceof UuidReference) {
            for (Node node : UuidUtils.lookupByUUID(ref.getResourcePath(), session.getWorkspace().getQueryManager())) {
                if (!node.getPath().equals(path)) {
                    throw new UUIDExistsException("The UUID " + ref.getResourcePath() + " is already used by " + node.getPath());
                }
            }
        }
    }

    public static void create(String path, InputStream stream, String mimeType, ResourceResolver resolver)
            throws UUIDExistsException, RepositoryException, ApplicationException {
        create(path, null, stream, mimeType, resolver, false);
    }

    /**
     * Writes the stream as the file at the path (after a revision of the file there, when asked),
     * and in UUID mode runs the creation chain, with the given UUID or else the one found or made
     * for the path.
     */
    public static void create(String path, Reference uuid, InputStream stream, String mimeType, ResourceResolver resolver,
                              boolean createRevision) throws UUIDExistsException, RepositoryException, ApplicationException {
        synchronized (mutex) {
            Session session = resolver.adaptTo(Session.class);
            isValidForCreation(path, session);
            Resource existing = resolver.getResource(path);
            if (createRevision && existing != null) {
                try {
                    existing.adaptTo(Asset.class).createRevision("", "");
                } catch (Exception e) {
                    throw new ApplicationException("Unable to make a revision of " + path, e);
                }
            }
            new AssetManagerFacade(resolver).createAsset(path, stream, mimeType, true);
            if (Environment.isUUID()) {
                execute(path, uuid, PostProcess.getCreationChain(), resolver);
            }
        }
    }

    /**
     * The lighter import of a template: the file is written and, in UUID mode, gets its UUID, id,
     * metadata and links, without document state, output presets or version.
     */
    public static void createForTemplates(String path, InputStream stream, String mimeType, ResourceResolver resolver,
                                          AssetManagerFacade assetManager) throws UUIDExistsException, RepositoryException, ApplicationException {
        synchronized (mutex) {
            isValidForCreation(path, resolver.adaptTo(Session.class));
            assetManager.createAsset(path, stream, mimeType, true);
            if (Environment.isUUID()) {
                COR<CORPostProcessPOJO> chain = new CORParsing();
                chain.setNextCOR(new CORUuidGeneration()).setNextCOR(new CORDocIdModifier()).setNextCOR(new CORDitaMetadata())
                        .setNextCOR(new CORReferenceCache()).setNextCOR(new CORSerialization()).setNextCOR(new CORSave());
                execute(path, null, chain, resolver);
            }
        }
    }

    private static void execute(String path, Reference uuid, COR<CORPostProcessPOJO> chain, ResourceResolver resolver)
            throws RepositoryException, ApplicationException {
        Session session = resolver.adaptTo(Session.class);
        CORPostProcessPOJO pojo = new CORPostProcessPOJO(0, path, uuid, session, resolver, null, session.getUserID());
        new CORChain(pojo, chain, new CORErrors()).execute();
    }
}
