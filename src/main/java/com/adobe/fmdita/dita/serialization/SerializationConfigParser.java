/*
 * Reads a serialization config XML from a repository node and parses it with the SAX handler into
 * a SerializationConfig. The last result is cached together with its node path. Repeated calls for
 * the same path return the cached object until invalidateCache clears it, and a different path
 * triggers a new parse that replaces the cache.
 */
package com.adobe.fmdita.dita.serialization;

import com.adobe.fmdita.common.NodeUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/*** Read & parse Serialization config XML.
 */
public class SerializationConfigParser {
	private static final Logger LOG = LoggerFactory.getLogger(SerializationConfigParser.class);

	protected SerializationConfig serializationConfig = null;
	protected String configPath;

	public SerializationConfig parse(Node configNode) throws IOException, RepositoryException {
		// The cache is keyed only by path, so later edits to the same node are not seen until
		// invalidateCache is called.
		if (configNode.getPath().equals(configPath) && serializationConfig != null) {
			return serializationConfig;
		}

		InputStream configStream = NodeUtils.getJcrData(configNode);
		SerializationConfigParseHelper parseHelper = new SerializationConfigParseHelper();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness fills localName with the element name that the handler switches
			// on.
			factory.setNamespaceAware(true);
			// keep external entities and DTDs from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(configStream, parseHelper);
		} catch (SAXException | ParserConfigurationException se) {
			// On a parse failure this logs it, returns null and leaves the earlier cache untouched.
			// The stream is still closed in finally.
			LOG.error("Failed to parse the serialization config {}", configNode.getPath(), se);
			return null;
		} finally {
			// close the stream.
			if (configStream != null) {
				configStream.close();
			}
		}
		// The cache and its path are updated only after a successful parse; an IOException from
		// parsing propagates before this point.
		serializationConfig = parseHelper.getSerializationConfig();
		configPath = configNode.getPath();
		return serializationConfig;
	}

	public void invalidateCache() {
		serializationConfig = null;
		configPath = null;
	}
}
