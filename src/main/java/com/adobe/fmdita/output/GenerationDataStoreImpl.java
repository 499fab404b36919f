package com.adobe.fmdita.output;

import com.adobe.fmdita.common.ClosableState;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the generation data in the repository: the site path of each topic (by UUID) generated
 * for a map (by its id) within a context (a preset), at
 * /var/dxml/generationdata/&lt;map id&gt;/&lt;context id&gt;/&lt;topic uuid&gt;.
 */
@Component
@Service(GenerationDataStore.class)
public class GenerationDataStoreImpl implements GenerationDataStore {

    private static final Logger log = LoggerFactory.getLogger(GenerationDataStoreImpl.class);

    public static final String ROOT = "/var/dxml/generationdata";
    static final String SITE_PATH = "sitePath";

    @Reference
    private SlingRepository repository;

    /** The site path of the topic in its latest generation, for any map and context; null if none. */
    @Override
    public String resolvePath(Session session, String uuid) throws RepositoryException {
        if (StringUtils.isBlank(uuid) || !session.nodeExists(ROOT)) {
            return null;
        }
        String name = Text.escapeIllegalJcrChars(uuid);
        Node latest = null;
        for (NodeIterator maps = session.getNode(ROOT).getNodes(); maps.hasNext();) {
            for (NodeIterator contexts = maps.nextNode().getNodes(); contexts.hasNext();) {
                Node context = contexts.nextNode();
                if (context.hasNode(name)) {
                    Node data = context.getNode(name);
                    if (latest == null || data.getProperty("jcr:lastModified").getDate()
                            .after(latest.getProperty("jcr:lastModified").getDate())) {
                        latest = data;
                    }
                }
            }
        }
        return latest == null ? null : latest.getProperty(SITE_PATH).getString();
    }

    /** The site path of the topic generated for the map within the context; null if none. */
    @Override
    public String resolvePath(Session session, String uuid, String mapId, String context) throws RepositoryException {
        if (StringUtils.isBlank(uuid) || StringUtils.isBlank(mapId) || StringUtils.isBlank(context)) {
            return null;
        }
        String path = dataPath(mapId, context, uuid) + "/" + SITE_PATH;
        return session.propertyExists(path) ? session.getProperty(path).getString() : null;
    }

    /**
     * Writes the data of the mapper for the map with this id, within the mapper's context, and
     * saves it; false when the map id or the context is blank or the write fails.
     */
    @Override
    public boolean commitData(String mapId, GenerationMapper data) {
        String context = data.getContextID();
        if (StringUtils.isBlank(mapId) || StringUtils.isBlank(context)) {
            log.warn("Generation data needs a map id and a context id, got '{}' and '{}'", mapId, context);
            return false;
        }
        try (ClosableState state = new ClosableState("fmdita-serviceuser", repository, null)) {
            Session session = state.getSession();
            Calendar now = Calendar.getInstance();
            for (Iterator<Map.Entry<String, GenerationData>> entries = data.fetch().iterator(); entries.hasNext();) {
                Map.Entry<String, GenerationData> entry = entries.next();
                Node node = JcrUtil.createPath(dataPath(mapId, context, entry.getKey()), "nt:unstructured", session);
                node.setProperty("uuid", entry.getKey());
                node.setProperty(SITE_PATH, entry.getValue().getSitePath());
                node.setProperty("contextID", context);
                node.setProperty("jcr:lastModified", now);
            }
            session.save();
            return true;
        } catch (RepositoryException e) {
            log.error("Unable to commit the generation data of {} in context {}", mapId, context, e);
            return false;
        }
    }

    private static String dataPath(String mapId, String context, String uuid) {
        return ROOT + "/" + Text.escapeIllegalJcrChars(mapId) + "/" + Text.escapeIllegalJcrChars(context) + "/"
                + Text.escapeIllegalJcrChars(uuid);
    }
}
