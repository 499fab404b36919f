package com.adobe.fmdita.profiles;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Schema profiles: the schema that parses the documents at a path. A single built-in profile
 * serves every path: the DITA DTDs under dita-schema/ with their catalog. Not to be confused with
 * the document-state profiles of profiles.states.ProfileService.
 */
public class ProfileService {

    private static final Profile DITA = new Profile(new Schema(
            ProfileService.class.getResource("/dita-schema/catalog.xml").toExternalForm()));

    public static Profile getProfileByPath(Node node) throws RepositoryException {
        return getProfileByPath(node.getPath());
    }

    public static Profile getProfileByPath(String path) {
        return DITA;
    }

    public static class Profile {

        public final Schema schema;

        Profile(Schema schema) {
            this.schema = schema;
        }
    }

    public static class Schema {

        private final CatalogResolver resolver;

        Schema(String catalog) {
            resolver = new CatalogResolver(catalog);
        }

        /**
         * The catalog resolver of the schema. It is shared: its resolve methods are synchronized.
         */
        public CatalogResolver getResolver() {
            return resolver;
        }

        /**
         * A new DOM parser that reads the schema's DTDs.
         */
        public DomParser getParser() throws ParserConfigurationException {
            return new DomParser(resolver);
        }
    }
}
