/*
 * Carries all the state that one COR chain shares while it post-processes a single document at a
 * repository path. The constructor wires its collaborators from the session: the dual map store,
 * the UUID retriever and generator, an XPath instance, the reference cache, a reader and a writer
 * bound to the node at path, the document converter and the search serializer. Handlers then read
 * and change its public fields in place, such as source, stage and errors. The profile cache is
 * shared per thread rather than per object.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.postprocess.PostProcess;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.concrete.DefaultDualMapDataStore;
import com.adobe.fmdita.uuid.concrete.DefaultUuidRetriever;
import com.adobe.fmdita.uuid.concrete.DitaDocumentConverterFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.adobe.fmdita.uuid.concrete.RandomUuidGenerator;
import com.adobe.fmdita.uuid.concrete.ReferenceCache;
import com.adobe.fmdita.uuid.concrete.UuidConverter;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.sling.api.resource.ResourceResolver;
import org.w3c.dom.Document;

public class CORPostProcessPOJO {
	public String path;
	public Reference uuid;
	public Session session;
	public ResourceResolver resolver;
	 public DITASearchSerializer serializer;
	
	public ProfileCache cache;
	
	public Document doc;
	
	public DitaDocumentConverter ddc;
	
	public ReferenceDataStore rds;
	
	public List<DitaLink> forwardRefs;
	
	public XPath xPathQuery;
	
	public UuidRetriever uuidRetriever;
	
	public UuidGenerator uuidGenerator;
	
	public DualMapDataStore mds;
	
	 private static final ThreadLocal<ProfileCache> threadProfileCache = new ThreadLocal<>();

	public InputStreamReader reader;
	
	public InputStreamWriter writer;
	
	public String errors;
		
	public int stage = 0;	
	public String lastModifiedUser;
	//dafault value for source = 0, create only
	//source = 1, for modify only
	public int source;
	/**
	 * Each collaborator is built eagerly. Because of session.getNode, a path that does not exist
	 * fails here with the JCR exception, before any handler runs. UuidUtils.getModifyChain
	 * overwrites source, setting 0 for the full creation chain and 1 for the modification chain.
	 */
	public CORPostProcessPOJO(int source, String path,Reference uuid,Session session,ResourceResolver resolver,Document doc) throws RepositoryException{
		this.source = source;
		this.path = path;
		// Starts as an empty string rather than null, so handlers can append to it directly.
		this.errors = "";
		this.uuid = uuid;
		this.session = session;
		this.resolver = resolver;
		// This must come before ddc is built, because the converter factory takes this cache.
		this.cache = getProfileCache();
		this.doc = doc;
		this.mds = DefaultDualMapDataStore.getInstance(session);
		this.uuidRetriever = DefaultUuidRetriever.getInstance(mds);
		this.uuidGenerator = new RandomUuidGenerator();
		this.xPathQuery = XPathFactory.newInstance().newXPath();
		rds = new ReferenceCache(session);
		// The same node backs both the reader and the writer, so both act on the document at path.
		Node node = this.session.getNode(this.path);
		this.reader = new JcrInputStreamReader(node);
		this.writer = new JcrInputStreamWriter(node);
		this.ddc = DitaDocumentConverterFactory.getInstance(cache,UuidConverter.getInstanceAndStore(session), session);
		this.serializer = OSGIServiceUtil.getService(PostProcess.class, DITASearchSerializer.class);
		lastModifiedUser = "";
	}
	
	/**
	 * Delegates to the main constructor, then replaces the default empty lastModifiedUser with the
	 * given user.
	 */
	public CORPostProcessPOJO(int source, String path,Reference uuid, Session session, ResourceResolver resolver, Document doc, String user) throws RepositoryException{
		this(source, path, uuid, session, resolver, doc);
		this.lastModifiedUser = user;
		
	}

	/**
	 * Creates a ProfileCache lazily, once per thread. Every later call on that thread, and
	 * therefore every POJO built on it, gets the same instance.
	 */
	public static ProfileCache getProfileCache() {
		ProfileCache cache = threadProfileCache.get();
		if (cache == null) {
			//create the profile cache and save it in our thread local
			cache = new ProfileCache();
			threadProfileCache.set(cache);
			}
		return cache;
	}

}
