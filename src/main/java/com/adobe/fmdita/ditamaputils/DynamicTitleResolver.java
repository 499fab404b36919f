package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.common.ConrefResolver;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.postprocess.PostProcess;
import com.adobe.fmdita.postprocess.titleupdater.TitleUpdateContentHandler;
import com.adobe.fmdita.profiles.SaxParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Resolves a topic's title with keys resolved, simultaneously handling conrefs and conkeyrefs.
 *
 * <h2>Usage</h2>
 *
 * <p>
 * DynamicTitleResolver dynamicTitleResolver = new DynamicTitleResolver(rootMapPath);
 * Pass either the root map path, from which the key space will be fetched,
 * or an already available key space, which will be used directly.
 * </p>
 * <p>
 *     String versionTitle = dynamicTitleResolver.getVersionTitle(fullPath, renditionsPath, session);
 * </p>
 */
public class DynamicTitleResolver {

    private String rootMap;
    /**
     * Filled lazily by getKeySpace and then reused for every later title from this instance.
     */
    public Map<String, String> keySpace;

    /**
     * Constructor to fetch the keyspace from the ditamap path.
     * @param rootMap - root ditamap path
     */
    public DynamicTitleResolver(String rootMap) {
        this.rootMap = rootMap;
    }

    /**
     * Constructor to avoid fetching the keyspace again if it already existing in caller.
     * @param keySpace - already resolved key space
     */
    public DynamicTitleResolver(Map<String, String> keySpace) {
        this.keySpace = keySpace;
    }

    /**
     * Returns the topic title with keys resolved.
     * @param fullPath - topic path
     * @param renditionsPath - topic content(renditions) path
     * @param session - repository session
     * @return the resolved title
     */
    public String getVersionTitle(String fullPath,String renditionsPath, Session session) throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
        SaxParser parser = getSaxParserFromPath(fullPath, session);
        StringBuilder titleBuilder = new StringBuilder();
        Binary binary = session.getNode(renditionsPath).getProperty("jcr:data").getBinary();
        try (InputStream topicStream = binary.getStream()) {
            // The handler must be installed before parsing. It appends the title text into
            // titleBuilder, which is what gets returned.
            parser.setContentHandler(getTitleUpdateContentHandler(fullPath,titleBuilder,session));
            parser.parse(topicStream);
        } finally {
            binary.dispose();
        }
        return titleBuilder.toString();
    }

    /**Returns the topic title with keys resolved.
     * @param fullPath - topic path
     * @param session - repository session
     * @return the resolved title
     * @throws RepositoryException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws DitaException
     */
    public String getTitle(String fullPath, Session session) throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
        // Reads the original rendition's content node. For example, "t.dita" becomes
        // "t.dita/jcr:content/renditions/original/jcr:content".
        String renditionsPath = fullPath+"/jcr:content/renditions/original/jcr:content";
        return getVersionTitle(fullPath,renditionsPath,session);
    }

    SaxParser getSaxParserFromPath(String path, Session session) throws RepositoryException, ParserConfigurationException, SAXException {
        return PostProcess.getProfileCache().getSaxParserFromPath(path,session);
    }

    TitleUpdateContentHandler getTitleUpdateContentHandler(String fullPath, StringBuilder titleBuilder, Session session) throws RepositoryException, IOException, ParserConfigurationException, DitaException, SAXException {
        return new TitleUpdateContentHandler(fullPath,null,titleBuilder)
                .setConrefResolver(new ConrefResolver(session))
                .setKeyspace(getKeySpace(session));
    }

    private Map<String, String> getKeySpace(Session session) throws RepositoryException, IOException, ParserConfigurationException, DitaException, SAXException {

        // The first computed key space, even an empty one, is cached and returned from then on; a
        // failed load caches nothing.
        if(keySpace!=null){
            return keySpace;
        }
        // With no root map (null or empty path, or the keySpace constructor given null), an empty
        // map is cached. Titles then resolve without any key definitions.
        Map<String, String> keys = new HashMap<>();
        if (StringUtils.isNotEmpty(rootMap)) {
            SimpleKeySpaceAdapter simpleKeySpaceAdapter = new SimpleKeySpaceAdapter();
            MapDocument map = new MapDocument(session.getNode(rootMap));
            // Replaces the empty placeholder with the root map's key space, converted to a
            // name-to-value map.
            keys = simpleKeySpaceAdapter.adapt(map.getKeySpace());
        }
        keySpace = keys;
        return keySpace;
    }

}
