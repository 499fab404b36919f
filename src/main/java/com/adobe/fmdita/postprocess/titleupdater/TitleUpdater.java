/*
 * Refreshes the stored titles of files that conref a changed file. updateBackrefTitles gathers the
 * distinct files listed as inbound conref references, then parses each one's original rendition
 * with a TitleUpdateContentHandler, which takes conref content into the changed file from
 * idInfoMap. The resulting title is written to fmditaTitle on jcr:content and dc:title on its
 * metadata node, and the session is saved after each file.
 */
package com.adobe.fmdita.postprocess.titleupdater;

import com.adobe.fmdita.common.ConrefResolver;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.PostProcess;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.profiles.SaxParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class TitleUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(TitleUpdater.class);

    public static void updateBackrefTitles(String filePath, Map<String, TopicIdInfo> idInfoMap, Session session) {
        List<Reference> backRefs = ReferenceManagement.getInrefs(filePath, session);
        if (backRefs == null) {
            return;
        }
        // A set, so a file that conrefs the changed file several times is parsed and saved only
        // once.
        Set<String> backrefPaths = new HashSet<>();
        if (backRefs != null) {
            for (Reference backref : backRefs) {
                if (backref.conref != null) {
                    String backrefpath = backref.conref;
                    // For example "../a.dita#t1/p" becomes "../a.dita", then is made absolute with
                    // filePath as the base; a conref with no '#' is added exactly as written.
                    if (backrefpath.indexOf('#') != -1) {
                        backrefpath = backrefpath.substring(0, backrefpath.indexOf('#'));
                        backrefpath = PathUtils.getAbsolutePath(filePath, backrefpath);
                    }
                    backrefPaths.add(backrefpath);
                }
            }
        }
        for (String backrefPath : backrefPaths) {
            updateTitle(backrefPath, filePath, idInfoMap, session);
        }
    }

    /**
     * Parser, SAX, repository and I/O failures for one file are logged and leave its stored title
     * unchanged, and the remaining files are still processed.
     */
    private static void updateTitle(String path, String conrefPath, Map<String, TopicIdInfo> idInfoMap, Session session) {
        try {
            path = FilenameUtils.normalizeNoEndSeparator(path, true);
            String renditionsPath = path + "/jcr:content/renditions/original/jcr:content";
            SaxParser parser = PostProcess.getProfileCache().getSaxParserFromPath(path, session);
            StringBuilder titleBuilder = new StringBuilder();
            InputStream topicStream = session.getNode(renditionsPath).getProperty("jcr:data").getBinary().getStream();
            // No key space is set here, so every conkeyref inside a title resolves to empty text.
            parser.setContentHandler(new TitleUpdateContentHandler(path, conrefPath, titleBuilder)
                    .setConrefResolver(new ConrefResolver(session))
                    .setIdInfoMap(idInfoMap));
            parser.parse(topicStream);
            String title = titleBuilder.toString();
            Node jcrContentNode = session.getNode(path).getNode("jcr:content");
            Node metadataNode = jcrContentNode.getNode("metadata");

            jcrContentNode.setProperty("fmditaTitle", title);
            // Both properties get the same text, which is empty when the parse found no title
            // element under a topic or map.
            metadataNode.setProperty("dc:title", title);

            session.save();
        } catch (ParserConfigurationException | SAXException | RepositoryException | IOException e) {
            LOG.warn("Error: in updating title for path: {}", path, e);
        }
    }
}
