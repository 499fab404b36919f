package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.concrete.CORAddOutputPresets;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORDocstate;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.adobe.fmdita.uuid.concrete.CORTriggerReprocessing;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.tika.io.IOUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class UuidUtils {
	protected static final Logger log = LoggerFactory.getLogger(UuidUtils.class);
	
	public static final String TAGS_PROP = "cq:tags";
	public static final String POSTPROCESSEDAT = "fmPostProcessedAt";
	public static final String UUID_PROP = "fmUuid";
	public static final String UUID_PROP_SOURCE = "fmUuidOfSource";
	public static final String[] EXCLUDE_PROPERTY_PREFIX = { "fm", "jcr:", "dam:", "cq:", "sling:", "nt:",
			"guidesParentMaps", "guidesDirectParentMaps" };
	
	public static String getJcrContentPath(String path) {
		return path + "/" + JcrConstants.JCR_CONTENT;
	}
	
	/**
	 * Returns null when jcr:content lacks fmUuid, and throws when jcr:content itself is missing.
	 */
	public static String getUUIDFromNode(Node node) throws RepositoryException {
		Node jcrcontentnode = node.getNode(JcrConstants.JCR_CONTENT);
		if(jcrcontentnode.hasProperty("fmUuid")) {
			return jcrcontentnode.getProperty("fmUuid").getString();
		}
	return null;
	}
	
	/**
	 * Checks whether the created date stored in fmPostProcessedAt matches jcr:created
	 * @param node
	 * @return true if post process after create is in sync, false if not
	 * @throws RepositoryException
	 */
	public static boolean checkIfPostProcessAfterCreateInSync(Node node) throws RepositoryException {
		// The stored value has the form N|P|PR|CR. Field index 2 must equal jcr:created exactly.
		// For example, "a|b|C|d" is in sync only when jcr:created reads C. With fewer than three
		// fields there is no match.
		Node jcrContentNode = node.getNode(JcrConstants.JCR_CONTENT);
		
		//check if the properties are present else return false
		if(jcrContentNode.hasProperty(POSTPROCESSEDAT) && jcrContentNode.hasProperty(UUID_PROP)){
			String postProcessedAt = jcrContentNode.getProperty(POSTPROCESSEDAT).getString();
			
			//N|P|PR|CR, the third split is the CreatedProcessed date.
			String[] splits = postProcessedAt.split("\\|");
			// Throws when the asset node has no jcr:created.
			String jcrCreatedAt = node.getProperty(JcrConstants.JCR_CREATED).getString();
			String processedCreatedAt = (splits.length >= 3)? splits[2]:"";
			
			if(!processedCreatedAt.equals(jcrCreatedAt)){
				return false;
			} else{
				return true;
			}
		} else{
			return false;
		}
	}
	
	
	/**
	 * Lookup content by UUID
	 * 
	 * @throws RepositoryException
	 *             exception
	 */
	public static List<Node> lookupByUUID(String uuid, QueryManager querymanager) throws RepositoryException {
		// quotes are doubled so the value stays inside the xpath string literal
		String expression = "/jcr:root/content/dam//*[@fmUuid='" + StringUtils.replace(uuid, "'", "''") + "']";
		// Returns an empty list when no content carries the id.
		List<Node> nodes = new ArrayList<Node>();
		
		Query query = querymanager.createQuery(expression, "xpath");
		QueryResult result = query.execute();
		NodeIterator nodeIter = result.getNodes();
		while (nodeIter.hasNext()) {

			
			Node node = nodeIter.nextNode().getParent(); // this is the
															// jcr:content
															// node, so have to
															// walk up to the
															// parent;
			nodes.add(node);
		}
		return nodes;
	}
	
	public static Object query(XPath xPathQuery,String strQuery, QName returnType, Document doc) throws XPathExpressionException{
		// The XPath object is reused across queries, so it is reset to its freshly created state
		// before compiling.
		xPathQuery.reset();
        return xPathQuery.compile(strQuery).evaluate(doc, returnType);
	}
	
	public static String appendHash(String path, String hash) {
		// A null hash leaves the path untouched, so no trailing "#" is added.
		if (hash == null) {
			return path;
		}
		return path + "#" + hash;
	}

	/**
	 * appendExt
	 * 
	 * @param path
	 *            - the path to preserve
	 * @param extstr
	 *            - the string that will give the extension to be used, could
	 *            have a hash, so we need to remove it.
	 * @return String - the path appended with the extension from extstr
	 */
	public static String appendExt(String path, String extstr) {
		// The bookmark is stripped first, so appendExt("GUID-abc", "x.dita#t") gives
		// "GUID-abc.dita". A name without an extension adds nothing.
		String ext = FilenameUtils.getExtension(PathUtils.getURLWithoutBookmark(extstr));
		if (!StringUtils.isBlank(ext)) {
			ext = "." + ext;
		}
		return path + ext;
	}
	
	/**
	 * Builds the whole document in memory, then encodes it with the document's input encoding. Any
	 * failure is wrapped in ApplicationException.
	 */
	public static InputStream serialize(Document doc) throws ApplicationException{
		try{
			StringWriter buffer = new StringWriter();
			OutputFormat format = new OutputFormat(doc);
			XMLSerializer serializer = new XMLSerializer(buffer,format);
			format.setStandalone(true); //mark the document as standalone in the declaration
            serializer.setOutputFormat(format);
            serializer.serialize(doc);
            return IOUtils.toInputStream(buffer.toString(),doc.getInputEncoding());
		} catch(Exception e){
			throw new ApplicationException("Failed to serialize document", e);
		}
	}
	
	private static Reference convertToUUIDWithConverter(String path,Session session,UuidConverter uc){
		return new PathReference(path).accept(uc);
	}
	
	/*
	 * Returns null without logging if no reference is found.
	 */
	public static String getUUID(String path,Session session){
		// When UUID mode is off, the path itself is returned unchanged.
		if(!Environment.isUUID()){
			return path;
		}
		// Uses the non-storing converter and returns only the resource path.
		Reference ref = convertToUUIDWithConverter(path,session,UuidConverter.getInstance(session));
		if(ref == null){
			return null;
		}
		return ref.getResourcePath();
	}
	
	
	public static String getUUIDAndStore(String path, Session session){
		if(!Environment.isUUID()){
			return path;
		}
		// Uses the storing converter and returns the reference's full toString form.
		Reference ref = convertToUUIDWithConverter(path,session,UuidConverter.getInstanceAndStore(session));
    	if(ref == null){
			return null;
    	}
	
    	return ref.toString();
	}
	
	public static String getUUIDWithExtension(String path, Session session){
		if(!Environment.isUUID()){
			return path;
		}
    	// Returns getString rather than the resource path; the name says the extension is kept.
    	Reference ref = convertToUUIDWithConverter(path,session,UuidConverter.getInstance(session));
    	if(ref == null){
    		return null;
    	}
	
    	return ref.getString();
	}
	
	/**
	 * Inverse of getUUID. Returns the input unchanged when UUID mode is off, and null when no path
	 * is found.
	 */
	public static String getPathFromUUID(String uuid, Session session){
		if(!Environment.isUUID()){
			return uuid;
		}
		UuidReference reference = new UuidReference(uuid);
		PathConverter pc = PathConverter.getInstance(session);
		Reference ref = reference.accept(pc);
		if(ref != null){
			return ref.getResourcePath();
		}
    	return null;
	}

	public static CORChain getModifyChain(CORPostProcessPOJO pojo) throws ApplicationException{
		try{
			String path = pojo.path;
			Session session = pojo.session;
			COR<CORPostProcessPOJO> newlyCreated = new CORDocstate();
			// Full creation chain. CORSave runs twice: after serialization, and last, after search
			// serialization and reprocessing, where it marks creation complete.
			newlyCreated.setNextCOR(new CORDitaMetadata()).setNextCOR(new CORReferenceCache())
					.setNextCOR(new CORSerialization()).setNextCOR(new CORSave()).setNextCOR(new CORAddOutputPresets())
					.setNextCOR(new CORSerializeSearch()).setNextCOR(new CORTriggerReprocessing()).setNextCOR(new CORSave());
			// skip doc state if possible.
			COR<CORPostProcessPOJO> assetModification = new CORDitaMetadata();
			// The modification chain drops CORDocstate, CORSerialization and CORAddOutputPresets,
			// and saves once.
			assetModification.setNextCOR(new CORReferenceCache()).setNextCOR(new CORSerializeSearch())
					.setNextCOR(new CORSave()).setNextCOR(new CORTriggerReprocessing());
			// if createComplete use asset modification else new file.
			Node jcrContentNode = session.getNode(path).getNode(JcrConstants.JCR_CONTENT);
			// A missing node, a missing property, or fewer than four fields all throw. The catch
			// below rethrows them as ApplicationException.
			String postProcessedAt = jcrContentNode.getProperty(UuidUtils.POSTPROCESSEDAT).getString();
			
			//N|P|PR|CR, the fourth split is the create complete state.
			String[] splits = postProcessedAt.split("\\|");
			
			// Only a create-complete marker in field index 3 selects the modification chain. Any
			// other value reruns creation.
			if(splits[3].equals(CORSave.CREATE_COMPLETE)){
				pojo.source = 1;
				return new CORChain(pojo, assetModification, null);
			} else{
				//go through the newly created chain
				pojo.source = 0;
				log.warn("Returning partial chain due to previous fmErrors " + path);
				return new CORChain(pojo, newlyCreated, null);
			}
		} catch(Exception e){
			throw new ApplicationException("Failed to get modify cor chain", e);
		}
	}
	
	/**
	 * Copies jcr:content properties, then those of its metadata child, and saves once at the end.
	 * A failure anywhere is only logged. Properties set before the failure stay pending in the
	 * session, unsaved.
	 */
	public static void copyAssetProperties(String src, String dest, Session session) {
		try {
			Node srcNode = session.getNode(src).getNode(JcrConstants.JCR_CONTENT);
			Node destNode = session.getNode(dest).getNode(JcrConstants.JCR_CONTENT);
			
			copyAssetProperties(srcNode, destNode);
			
			Node srcMetadata = srcNode.getNode("metadata");
			Node destMetadata = destNode.getNode("metadata");
			copyAssetProperties(srcMetadata, destMetadata);
			
			session.save();
		} catch (Exception e) {
			log.warn("Copying property failed due to {}", e);
		}
	}
	
	/**
	 * Stops at the first property that fails, and earlier copies stay set. Multi-valued properties
	 * are copied as arrays.
	 */
	public static void copyAssetProperties(Node src, Node dest) {
		try {
			PropertyIterator propIter = src.getProperties();

			while (propIter.hasNext()) {
				Property prop = propIter.nextProperty();
				if (shouldNotUpdateProperty(prop.getName())) {
					continue;
				}
				if (prop.isMultiple()) {
					dest.setProperty(prop.getName(), prop.getValues());
				} else {
					dest.setProperty(prop.getName(), prop.getValue());
				}
			}
		} catch (Exception e) {
			log.warn("Error in setting Property {}", e);
		}
	} 
	
	/**
	 * Determines if a property should be copied or not
	 * 
	 * @param prop
	 * @return true if the property should not be copied
	 */
	static boolean shouldNotUpdateProperty(String prop) {
		// cq:tags is copied even though the "cq:" prefix is otherwise excluded.
		if (TAGS_PROP.equals(prop)) {
			return false;
		}

		// This is a plain prefix test, so "fm" excludes fmUuid, fmPostProcessedAt and any other
		// name starting with fm.
		return IntStream.range(0, EXCLUDE_PROPERTY_PREFIX.length)
				.anyMatch(i -> prop.startsWith(EXCLUDE_PROPERTY_PREFIX[i]));
	}
	
	public static String sanitizeLanguageCodeForUUIDProperty(String destinationLanguageCode){
		// Example: "en-US" becomes "enHYPHENUS". decodeLanguageCodeForUUIDProperty reverses it.
		return destinationLanguageCode.replace("-", "HYPHEN");
	}
	
	public static String decodeLanguageCodeForUUIDProperty(String destinationLanguageCode){
		return destinationLanguageCode.replace("HYPHEN", "-");
	}
}
