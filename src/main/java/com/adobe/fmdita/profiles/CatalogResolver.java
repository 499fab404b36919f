package com.adobe.fmdita.profiles;

import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.util.XMLCatalogResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves DTD and schema identifiers through an XML catalog. While parsing, an external entity
 * that the catalog does not map is read as empty, so nothing is ever fetched from the network: a
 * document with an unknown DOCTYPE parses without its DTD.
 */
public class CatalogResolver extends XMLCatalogResolver {

    /**
     * @param catalog URL of the catalog file
     */
    public CatalogResolver(String catalog) {
        super(new String[] { catalog });
    }

    /**
     * Returns the absolute URL of the DTD or XSD that the public id (or, without one, the system
     * id) names, or null when the catalog does not map it.
     */
    public String resolveURI(String publicId, String systemId) throws IOException {
        return publicId != null ? resolvePublic(publicId, systemId) : resolveSystem(systemId);
    }

    @Override
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
            throws SAXException, IOException {
        InputSource source = super.resolveEntity(name, publicId, baseURI, systemId);
        return source != null ? source : new InputSource(new StringReader(""));
    }
}
