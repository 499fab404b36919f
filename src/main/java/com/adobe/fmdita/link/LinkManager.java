package com.adobe.fmdita.link;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.DOMReferenceCollector;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.day.cq.dam.api.Asset;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The links of DITA files: the files that a file links to, resolved to repository paths, and the
 * rewriting of links after files were copied or moved.
 */
@Component
@Service(LinkManager.class)
public class LinkManager {

    private static final Logger LOG = LoggerFactory.getLogger(LinkManager.class);
    private static final String[] LINK_ATTRIBUTES = {"href", "conref", "conrefend", "data"};

    @org.apache.felix.scr.annotations.Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * The targets of the file's href, conref and data links, as absolute repository paths with
     * their bookmarks (UUID links are resolved to their files), and of its keyref and conkeyref
     * links through keys (key name to target path). A map first adds its own key definitions to
     * keys. With noPeerLink, links of scope peer are left out. Null for a file that is not DITA or
     * cannot be read.
     */
    public static Set<String> getResolvedForwardRefs(Node node, Map<String, String> keys, ProfileCache cache, boolean noPeerLink) {
        try {
            String path = node.getPath();
            if (!FileUtils.isDitaAsset(path)) {
                return null;
            }
            if (FileUtils.isDitamapOrBookmapExtension(path)) {
                for (Map.Entry<String, Key> key : new MapDocument(node, cache.getDomParserFromNode(node)).getKeySpace().entrySet()) {
                    if (StringUtils.isNotBlank(key.getValue().getHref())) {
                        keys.putIfAbsent(key.getKey(), key.getValue().getHref());
                    }
                }
            }
            DOMReferenceCollector collector = new DOMReferenceCollector();
            new DOMQueryTraverser("//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]")
                    .traverse(new DitaDoc(node, cache).getDocument(), path, collector);
            PathConverter converter = PathConverter.getInstance(node.getSession());
            Set<String> targets = new LinkedHashSet<>();
            for (DitaLink link : collector.getRefs()) {
                if (noPeerLink && "peer".equals(link.getScope())) {
                    continue;
                }
                for (Reference ref : new Reference[] {link.href, link.conref, link.data}) {
                    Reference target = ref == null ? null : ref.accept(converter);
                    if (target != null && target.getResourcePath() != null) {
                        targets.add(target.toString());
                    }
                }
                for (String keyref : new String[] {link.keyref, link.conkeyref}) {
                    String target = keyref == null ? null : keys.get(StringUtils.substringBefore(keyref, "/"));
                    if (target != null) {
                        targets.add(target);
                    }
                }
            }
            return targets;
        } catch (Exception e) {
            LOG.warn("Unable to read the links of {}", node, e);
            return null;
        }
    }

    /**
     * Rewrites the links of one file after files were copied or moved from srcPaths to the
     * destPaths of the same index (paths, or UUID links in UUID mode). With moved, the file is the
     * copy of path: it is at path's destination and its relative links were written from path's
     * folder; else it is the file at path. A link to one of srcPaths goes to its destination and,
     * in a moved file, every other relative link to a repository file still reaches that file.
     * New links are relative to the file's folder when relative is set, else absolute. With
     * createVersion, the file is checked in, with versionComment, before its links change. The
     * file goes into fixedPaths when its links changed. Runs as the service user and saves.
     */
    public void fixLinks(String path, String[] srcPaths, String[] destPaths, String versionComment, boolean createVersion,
                         boolean moved, Set<String> fixedPaths, boolean relative) throws ApplicationException {
        try (ClosableResolver closable = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            ResourceResolver resolver = closable.getResolver();
            Session session = resolver.adaptTo(Session.class);
            Map<String, String> destinations = new HashMap<>();
            for (int i = 0; i < srcPaths.length; i++) {
                destinations.put(toPath(srcPaths[i], session), toPath(destPaths[i], session));
            }
            String source = toPath(path, session);
            String file = moved ? destinations.get(source) : source;
            if (file == null) {
                throw new ApplicationException("No file to fix for " + path);
            }
            JcrResource resource = ReferenceFactory.getInstance().getReference(null, file).accept(ResourceFactory.getInstance(session));
            Document doc = resource.readResourceAsDoc();
            boolean[] changed = {false};
            new DOMQueryTraverser().traverse(doc, source, (element, docPath, enc) -> {
                for (String attribute : LINK_ATTRIBUTES) {
                    String value = element.getAttribute(attribute);
                    Reference ref = ReferenceFactory.getInstance().getReference(source, value).accept(PathConverter.getInstance(session));
                    String target = ref == null ? null : ref.getResourcePath();
                    if (target == null || !destinations.containsKey(target) && (!moved || PathUtils.isAbsolutePath(value))) {
                        continue;
                    }
                    target = destinations.getOrDefault(target, target);
                    String link = UuidUtils.appendHash(relative ? PathUtils.getRelativePath(PathUtils.getNodeParentPath(file), target) : target,
                            PathUtils.getBookmark(value, false));
                    if (!link.equals(value)) {
                        element.setAttribute(attribute, link);
                        changed[0] = true;
                    }
                }
            });
            if (changed[0]) {
                if (createVersion) {
                    resolver.getResource(file).adaptTo(Asset.class).createRevision(null, versionComment);
                }
                resource.writeDocToResource(doc);
                fixedPaths.add(file);
            }
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException("Unable to fix the links of " + path, e);
        }
    }

    /** The repository path of a path or UUID link; null when no file has the UUID. */
    private static String toPath(String link, Session session) {
        Reference ref = ReferenceFactory.getInstance().getReference(null, link).accept(PathConverter.getInstance(session));
        return ref == null ? null : ref.getResourcePath();
    }
}
