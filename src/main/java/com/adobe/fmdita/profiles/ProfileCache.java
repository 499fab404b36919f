package com.adobe.fmdita.profiles;

import com.adobe.fmdita.profiles.ProfileService.Profile;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Parsers of the schema profiles, made on first use and then reused by this cache. Parsers parse
 * one document at a time, so a cache serves one thread.
 */
public class ProfileCache {

    private final Map<Profile, DomParser> domParsers = new HashMap<>();
    private final Map<Profile, SaxParser> saxParsers = new HashMap<>();

    /**
     * The calling thread's cache: the one that CORPostProcessPOJO.getProfileCache() keeps, which
     * PostProcess.getProfileCache() serves as well.
     */
    public static ProfileCache getInstance() {
        return CORPostProcessPOJO.getProfileCache();
    }

    public DomParser getDomParserFromNode(Node node) throws RepositoryException, ParserConfigurationException {
        return getDomParser(ProfileService.getProfileByPath(node));
    }

    public DomParser getDomParserFromPath(String path, Session session) throws ParserConfigurationException {
        return getDomParser(ProfileService.getProfileByPath(path));
    }

    public SaxParser getSaxParserFromPath(String path, Session session) throws ParserConfigurationException, SAXException {
        Profile profile = ProfileService.getProfileByPath(path);
        SaxParser parser = saxParsers.get(profile);
        if (parser == null) {
            parser = new SaxParser(profile.schema.getResolver());
            saxParsers.put(profile, parser);
        }
        return parser;
    }

    private DomParser getDomParser(Profile profile) throws ParserConfigurationException {
        DomParser parser = domParsers.get(profile);
        if (parser == null) {
            parser = profile.schema.getParser();
            domParsers.put(profile, parser);
        }
        return parser;
    }
}
