/*
 * Post-processes one repository file after a queued Command reports it as added, changed or
 * removed. run strips the rendition suffix from the payload and opens a service-user resolver;
 * process then picks the path by operation, file type and mode. A removal of a DITA file cleans
 * the link stores and parent maps. Other files get only a UUID, and only in UUID mode. A DITA file
 * runs the UUID or path chain, then version creation, parent-map updates, back-reference titles,
 * last-modified stamping and PostProcessVersion, in that order. The steps share one
 * CORPostProcessPOJO, which carries the path, session, parsed document and reference from step to
 * step.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ConrefResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.DocumentType;
import com.adobe.fmdita.postprocess.titleupdater.TitleUpdater;
import com.adobe.fmdita.postprocess.titleupdater.TopicIdInfo;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORAddOutputPresets;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDamUpdateAsset;
import com.adobe.fmdita.uuid.concrete.CORDcFormatUpdator;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORDocIdModifier;
import com.adobe.fmdita.uuid.concrete.CORDocstate;
import com.adobe.fmdita.uuid.concrete.CORErrors;
import com.adobe.fmdita.uuid.concrete.CORParsing;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.adobe.fmdita.uuid.concrete.CORTriggerReprocessing;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.CORVersionCreation;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.DOMReferenceCollector;
import com.adobe.fmdita.uuid.concrete.ParentMapsPostProcessService;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.ReferenceCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The post-processing of one file after it was uploaded (ADDED), changed (CHANGED) or removed
 * (REMOVED): the task that PostProcessService runs for a queued Command, with the service user.
 */
public class PostProcess {

    private static final Logger log = LoggerFactory.getLogger(PostProcess.class);

    /**
     * The payload may name the content node of the original rendition. Stripping this suffix gives
     * the asset path, so "/content/dam/a.dita/jcr:content/renditions/original/jcr:content" becomes
     * "/content/dam/a.dita". Appending it again checks that the rendition exists.
     */
    private static final String RENDITION = "/jcr:content/renditions/original/jcr:content";
    /**
     * Operations are compared with this prefix plus REMOVED or CHANGED. Any other operation is
     * handled as a new file.
     */
    private static final String RESOURCE_TOPIC = "org/apache/sling/api/resource/Resource/";
    /**
     * Picks elements that carry href, conref, keyref or conkeyref, and objects with a data
     * attribute. In path mode their values become the forward references.
     */
    private static final String LINKS = "//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]";

    final Command command;

    public PostProcess(Command command) {
        this.command = command;
    }

    /**
     * The profile cache of the calling thread.
     */
    public static ProfileCache getProfileCache() {
        return CORPostProcessPOJO.getProfileCache();
    }

    /**
     * The creation chain of UUID mode: parse, UUID, document id, document state, metadata, format,
     * links, UUID links written back, save, output presets, search, reprocessing, and the last save
     * that marks creation complete.
     */
    public static COR<CORPostProcessPOJO> getCreationChain() {
        COR<CORPostProcessPOJO> chain = new CORParsing();
        chain.setNextCOR(new CORUuidGeneration()).setNextCOR(new CORDocIdModifier()).setNextCOR(new CORDocstate())
                .setNextCOR(new CORDitaMetadata()).setNextCOR(new CORDcFormatUpdator()).setNextCOR(new CORReferenceCache())
                .setNextCOR(new CORSerialization()).setNextCOR(new CORSave()).setNextCOR(new CORAddOutputPresets())
                .setNextCOR(new CORSerializeSearch()).setNextCOR(new CORTriggerReprocessing()).setNextCOR(new CORSave());
        return chain;
    }

    /**
     * Never throws: a failure is logged, and the worker goes on with the next file.
     */
    public void run() {
        // removeEnd strips only an exact suffix, so a payload that already is the asset path is
        // used unchanged.
        String path = StringUtils.removeEnd(command.getPayload(), RENDITION);
        // The resolver is closed whether process returns or throws, and the catch below keeps the
        // exception from reaching the worker.
        try (ClosableResolver resolver = new ClosableResolver(command.getResourceResolverFactory(), "fmdita-serviceuser")) {
            process(path, command.getOperation(), command.getUserid(), resolver.getResolver());
        } catch (Exception e) {
            log.error("Post-processing of {} on {} failed", path, command.getOperation(), e);
        }
    }

    private void process(String path, String operation, String user, ResourceResolver resolver) throws Exception {
        Session session = resolver.adaptTo(Session.class);
        // The extension is lowercased first, so "A.DITA" counts as DITA as well as "a.dita".
        boolean dita = XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path).toLowerCase());
        if ((RESOURCE_TOPIC + "REMOVED").equals(operation)) {
            // A removal acts only on a DITA file whose node is really gone. If the path exists
            // again by the time the job runs, nothing is done.
            if (dita && !session.nodeExists(path)) {
                removed(path, session);
            }
            return;
        }
        // An added or changed file without original rendition content is skipped entirely: it gets
        // no UUID and runs no chain.
        if (!session.nodeExists(path + RENDITION)) {
            return;
        }
        CORPostProcessPOJO pojo = new CORPostProcessPOJO(0, path, null, session, resolver, null, user);
        if (!dita) {
            // Every file gets its UUID in UUID mode; the platform processes the other files.
            if (Environment.isUUID()) {
                execute(pojo, new CORUuidGeneration(), new CORSave());
            }
            return;
        }
        // A CHANGED event counts as a change only when jcr:content already has the post-processed
        // stamp. A changed file that was never post-processed is handled as new.
        boolean changed = (RESOURCE_TOPIC + "CHANGED").equals(operation)
                && session.getNode(path + "/jcr:content").hasProperty(UuidUtils.POSTPROCESSEDAT);
        // The parsed document is kept so that its ids can update back-reference titles further
        // down.
        Document doc = Environment.isUUID() ? processUuid(pojo, changed) : processPaths(pojo, changed);
        // The asset-update step runs only when this flag is set, and it is saved before version
        // creation.
        if (ReferenceManagement.DAM_UPDATE_ASSET) {
            execute(pojo, new CORDamUpdateAsset());
            session.save();
        }
        execute(pojo, new CORVersionCreation());
        // getInstance may return null, and then both parent-map calls are skipped.
        ParentMapsPostProcessService parentMaps = ParentMapsPostProcessService.getInstance();
        if (parentMaps != null) {
            parentMaps.updateParentMapsFromBtreeBuffer(path, session);
            parentMaps.processParentMaps(path, session);
        }
        TitleUpdater.updateBackrefTitles(path, getIdInfo(doc), session);
        new PostProcessUtils().setLastModifiedByOnNode(session, path, true);
        new PostProcessVersion(path, operation, command.getResourceResolverFactory(), session).run();
    }

    /**
     * UUID mode: a new file (or one never post-processed) runs the creation chain; a changed file
     * has its path links turned into UUID links, written back, and runs the modification chain.
     */
    private Document processUuid(CORPostProcessPOJO pojo, boolean changed) throws Exception {
        // The whole UUID step holds ImportServlet.mutex, so it never overlaps other code that
        // synchronizes on the same object.
        synchronized (ImportServlet.mutex) {
            // Only a changed file looks up its stored UUID. When none is found, the file runs the
            // creation chain as if it were new.
            pojo.uuid = changed ? pojo.uuidRetriever.retrieveUuid(pojo.path, pojo.session) : null;
            if (pojo.uuid == null) {
                new CORChain(pojo, getCreationChain(), new CORErrors()).execute();
            } else {
                // The stored file is parsed and the modification chain is built from it. The
                // serialized document is then written back, and the chain runs only after that
                // write.
                pojo.doc = pojo.ddc.stream2doc(pojo.path, pojo.reader.read());
                CORChain chain = UuidUtils.getModifyChain(pojo);
                pojo.writer.write(pojo.ddc.doc2stream(pojo.path, pojo.doc));
                chain.execute();
            }
        }
        return pojo.doc;
    }

    /**
     * Path mode: the document's title, dependents and ids from its DitaDoc, then its state (when
     * new), format, links, search fields, save and output presets (when new).
     */
    private Document processPaths(CORPostProcessPOJO pojo, boolean changed) throws Exception {
        DitaDoc doc = new DitaDoc(pojo.session.getNode(pojo.path), pojo.cache);
        doc.setConrefResolver(new ConrefResolver(pojo.session));
        PostProcessPOJO data = getPostProcessPOJO(doc);
        // Only maps and topics update dependents; any other or unknown document type skips this
        // step.
        if (data.documentType == DocumentType.MAP) {
            MapDependentsUpdater.updateDependents(data, pojo.session);
        } else if (data.documentType == DocumentType.TOPIC) {
            TopicDependentsUpdater.updateDependents(data, pojo.session);
        }
        Node content = pojo.session.getNode(pojo.path + "/jcr:content");
        content.setProperty("fmditaTitle", data.title);
        content.setProperty("fmditaDynamicTitle", data.isDynamicTitle);
        // dc:title follows the document title unless fmdita-dita-template is true. If that
        // property is missing or false, the title is overwritten.
        if (!content.hasProperty("fmdita-dita-template") || !content.getProperty("fmdita-dita-template").getBoolean()) {
            content.getNode("metadata").setProperty("dc:title", data.title);
        }
        DOMReferenceCollector collector = new DOMReferenceCollector();
        new DOMQueryTraverser(LINKS).traverse(doc.getDocument(), pojo.path, collector);
        pojo.doc = doc.getDocument();
        pojo.forwardRefs = collector.getRefs();
        // In path mode the document is known by a PathReference to its own path, where UUID mode
        // would use a UUID.
        pojo.uuid = new PathReference(pojo.path);
        // A changed file skips document state and output presets and runs with source 1. A new
        // file sets its state first and gets its presets after the save.
        if (changed) {
            pojo.source = 1;
            execute(pojo, new CORDcFormatUpdator(), new CORReferenceCache(), new CORSerializeSearch(), new CORSave());
        } else {
            execute(pojo, new CORDocstate(), new CORDcFormatUpdator(), new CORReferenceCache(), new CORSerializeSearch(), new CORSave(),
                    new CORAddOutputPresets());
        }
        return pojo.doc;
    }

    /**
     * The removed file's links leave the link stores and the parent-map index. In UUID mode the
     * removed file is known by its UUID only, so each document with links whose UUID no file has
     * any more is cleaned.
     */
    private void removed(String path, Session session) throws Exception {
        ReferenceCache references = new ReferenceCache(session);
        List<String> gone = new ArrayList<>();
        // The removed file has no node left, so the live UUIDs come from a query over every node
        // under /content/dam that has the UUID property. This scans all such assets on each
        // removal.
        if (Environment.isUUID()) {
            Set<String> live = new HashSet<>();
            NodeIterator nodes = session.getWorkspace().getQueryManager()
                    .createQuery("/jcr:root/content/dam//*[@" + UuidUtils.UUID_PROP + "]", "xpath").execute().getNodes();
            while (nodes.hasNext()) {
                live.add(nodes.nextNode().getProperty(UuidUtils.UUID_PROP).getString());
            }
            for (String uuid : references.getLinkingDocuments()) {
                // Every linking document whose UUID no live node holds is cleaned, including
                // others that disappeared without being post-processed.
                if (!live.contains(uuid)) {
                    gone.add(UuidUtils.appendExt(uuid, path));
                }
            }
        } else {
            gone.add(path);
        }
        ParentMapsPostProcessService parentMaps = ParentMapsPostProcessService.getInstance();
        for (String document : gone) {
            // Removals for every gone document are committed by the single save below, so a
            // failure before it leaves none of them saved.
            references.removeForwardReferences(ReferenceFactory.getInstance().getReference(null, document));
            if (parentMaps != null) {
                parentMaps.processParentMaps(document, session);
            }
        }
        session.save();
    }

    /**
     * What the dependents updaters read from a document: its title, links by kind and ids.
     */
    private static PostProcessPOJO getPostProcessPOJO(DitaDoc doc) throws Exception {
        PostProcessPOJO data = new PostProcessPOJO();
        data.docPath = doc.getDocPath();
        data.documentType = doc.getDocumentType();
        data.encoding = doc.getEncoding();
        data._class = doc.getDocument().getDocumentElement().getAttribute("class");
        // A document of unknown type gets an empty title, and getTitle is not called for it.
        data.title = data.documentType == null ? "" : doc.getTitle();
        // The title counts as dynamic when any element inside a title child of the root element is
        // pulled in by conref or conkeyref.
        data.isDynamicTitle = ((NodeList) doc.query("/*/*[contains(@class, 'topic/title')]//*[@conref or @conkeyref]",
                XPathConstants.NODESET)).getLength() > 0;
        for (Reference ref : doc.getOutRefs()) {
            // A null class becomes "" and matches no kind below, so the reference is listed only
            // in outrefs.
            String cls = StringUtils.defaultString(ref._class);
            // One reference can land in several lists; an image with a conref goes to outrefs,
            // images and crefs. With org.json, a null value leaves its key out of the object.
            data.outrefs.put(new JSONObject().put("href", ref.href).put("keyref", ref.keyref)
                    .put("conref", ref.conref).put("conkeyref", ref.conkeyref));
            if (cls.contains("topic/image")) {
                data.images.put(new JSONObject().put("keyref", ref.keyref).put("href", ref.href));
            }
            if (cls.contains("topic/xref") || cls.contains("topic/link")) {
                data.xrefs.put(new JSONObject().put("keyref", ref.keyref).put("href", ref.href));
            }
            if (ref.conref != null || ref.conkeyref != null) {
                data.crefs.put(new JSONObject().put("keyref", ref.conkeyref).put("conref", ref.conref));
            }
        }
        NodeList objects = (NodeList) doc.query("//*[@data and contains(@class,'topic/object')]", XPathConstants.NODESET);
        for (int i = 0; i < objects.getLength(); i++) {
            Element object = (Element) objects.item(i);
            data.objects.put(new JSONObject().put("keyref", object.getAttribute("keyref")).put("data", object.getAttribute("data")));
        }
        data.idInfoMap = getIdInfo(doc.getDocument());
        // ids holds the same ids as idInfoMap, in document order.
        data.ids.addAll(data.idInfoMap.keySet());
        return data;
    }

    /**
     * The elements of the document that have an id, by id, in document order.
     */
    private static Map<String, TopicIdInfo> getIdInfo(Document doc) throws Exception {
        Map<String, TopicIdInfo> ids = new LinkedHashMap<>();
        NodeList elements = (NodeList) UuidUtils.query(XPathFactory.newInstance().newXPath(), "//*[@id]",
                XPathConstants.NODESET, doc);
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // LinkedHashMap keeps document order, and putIfAbsent keeps the first element for a
            // repeated id. With two elements of id "a", the first one's name and text are stored.
            ids.putIfAbsent(element.getAttribute("id"), new TopicIdInfo(element.getNodeName(), element.getTextContent()));
        }
        return ids;
    }

    /**
     * Runs the steps in this order on the file; a failure writes fmErrors and is thrown.
     */
    @SafeVarargs
    private static void execute(CORPostProcessPOJO pojo, COR<CORPostProcessPOJO>... steps) throws Exception {
        // Links each step to the one after it. For steps A, B, C, i = 1 links A to B and i = 2
        // links B to C, and the chain starts at A. At least one step is needed.
        for (int i = 1; i < steps.length; i++) {
            steps[i - 1].setNextCOR(steps[i]);
        }
        new CORChain(pojo, steps[0], new CORErrors()).execute();
    }
}
