/*
 * Resolves display titles for a batch of repository paths, each optionally pinned to a named
 * version. getTitles walks the requests in order and picks the data node: the versioned
 * jcr:content if it carries fmditaTitle, else the current one. getTitleFromNode then chooses
 * between a dynamic title from the original rendition, the stored fmditaTitle, or the file name.
 * Paths that are not absolute or do not exist get the file name and a true flag instead.
 */
package com.adobe.guides.service;

import com.adobe.fmdita.ditamaputils.DynamicTitleResolver;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.guides.dto.TitleRequestDTO;
import com.adobe.guides.dto.TitleResponseDTO;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Component
@Service(TitleService.class)
@Properties(value = {
        @Property(name = "service.description", value = "Service to handle dita title operations"),
        @Property(name = "service.vendor", value = "Adobe") })
public class TitleService {

    private static final Logger LOG = LoggerFactory.getLogger(TitleService.class);

    // Appended to the data node's own path, so "/x.dita/jcr:content" becomes
    // "/x.dita/jcr:content/renditions/original/jcr:content".
    private static final String ORIGINAL_RENDITION_PATH = "/renditions/original/jcr:content";

    // Keys are request paths, so a repeated path keeps only the last request's result. The checked
    // exceptions come from dynamic title resolution and reading the current node; version lookup
    // failures are swallowed.
    public Map<String, TitleResponseDTO> getTitles(List<TitleRequestDTO> titleRequests, String rootMapPath,
            Session session) throws RepositoryException, ParserConfigurationException, IOException, DitaException, SAXException {
        Map<String, TitleResponseDTO> result = new HashMap<>();
        // One resolver, built from the root map, is shared by every request in the batch.
        DynamicTitleResolver dynamicTitleResolver = new DynamicTitleResolver(rootMapPath);

        for (TitleRequestDTO titleRequest : titleRequests) {
            String path = titleRequest.getPath();
            String versionName = titleRequest.getVersion();

            // isValidPath runs first, so nodeExists only ever receives a non-null absolute path.
            if (isValidPath(path) && session.nodeExists(path)) {
                // orElse takes a value, so getDataNode runs and can throw even when a version node
                // is found.
                Node dataNode = getVersionDataNode(path, versionName, session)
                        .orElse(getDataNode(path, session));
                String title = getTitleFromNode(path, dataNode, dynamicTitleResolver, session);
                result.put(path, new TitleResponseDTO(title, false));
            } else {
                // For "/a/b/missing.dita" the title is "missing.dita"; a null path yields a null
                // key and a null title.
                result.put(path, new TitleResponseDTO(FilenameUtils.getName(path), true));
            }
        }

        return result;
    }

    // Returns empty for a blank version name, a version whose content lacks fmditaTitle, or any
    // repository error, which is logged rather than thrown.
    private Optional<Node> getVersionDataNode(String path, String versionName, Session session) {
        if (StringUtils.isNotBlank(versionName)) {
            try {
                VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
                Version version = versionHistory.getVersion(versionName);
                Node dataNode = version.getFrozenNode().getNode("jcr:content");
                if (dataNode.hasProperty("fmditaTitle")) {
                    return Optional.of(dataNode);
                } else {
                    LOG.warn("Data node does not have fmditaTitle for path: {} and version: {}", path, version);
                }
            } catch (RepositoryException e) {
                LOG.error("Error while getting version node for path: {} and version: {}", path, versionName, e);
            }
        }
        return Optional.empty();
    }

    private Node getDataNode(String path, Session session) throws RepositoryException {
        return session.getNode(path).getNode("jcr:content");
    }

    // Precedence is the fmditaDynamicTitle flag (missing means false), then a non-blank
    // fmditaTitle, then the file name.
    private String getTitleFromNode(String path, Node dataNode, DynamicTitleResolver dynamicTitleResolver,
            Session session) throws RepositoryException, ParserConfigurationException, IOException, DitaException, SAXException {
        String title;
        if (JcrUtils.getBooleanProperty(dataNode, "fmditaDynamicTitle", false)) {
            String renditionPath = dataNode.getPath() + ORIGINAL_RENDITION_PATH;
            title = dynamicTitleResolver.getVersionTitle(path, renditionPath, session);
        } else if (dataNode.hasProperty("fmditaTitle")) {
            title = dataNode.getProperty("fmditaTitle").getString();
            // A present but blank fmditaTitle falls back to the file name, just like a missing
            // one.
            if (StringUtils.isBlank(title)) {
                title = FilenameUtils.getName(path);
            }
        } else {
            LOG.warn("fmditaTitle not found for path: {}", path);
            title = FilenameUtils.getName(path);
        }
        return title;
    }

    private boolean isValidPath(String path) {
        // Only absolute repository paths pass; relative or null paths are treated as not found.
        return path != null && path.startsWith("/");
    }
}
