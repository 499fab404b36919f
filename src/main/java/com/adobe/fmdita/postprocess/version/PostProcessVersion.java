/*
 * Records the links found in each saved version of a repository file, and reads versions back.
 * execute finds the file's UUID, walks its version history, and parses every version not yet in
 * the VersionReferenceCache, collecting elements that carry href, conref, keyref or conkeyref
 * attributes and object elements with data, then stores them under the version name and saves. The
 * static helpers convert between paths and GUIDs, return a version's content as a stream, and turn
 * a version's cached forward references into nodes. run wraps execute so that errors are logged
 * and a resolver opened by it is closed.
 */
package com.adobe.fmdita.postprocess.version;

import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.DOMReferenceCollector;
import com.adobe.fmdita.uuid.concrete.DefaultConverter;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PostProcessVersion {
    protected final static Logger log = LoggerFactory.getLogger(PostProcessVersion.class);



    private final String payload;
    private final String operation;
    private final ResourceResolverFactory resolverFactory;
    private ResourceResolver resolver;
    /**
     * Either passed in by the caller or, while still null and a factory is present, taken from a
     * service resolver in execute.
     */
    private Session session=null;

    public PostProcessVersion(String payload, String operation, ResourceResolverFactory resolverFactory) {
        this(payload,operation,resolverFactory,null);
    }

    public PostProcessVersion(String payload, String operation, ResourceResolverFactory resolverFactory,Session session) {
        this.payload = payload;
        this.operation = operation;
        this.resolverFactory = resolverFactory;
        this.session=session;
    }

    public String getPayload() {
        return payload;
    }


    /**
     * Closes only a resolver this object opened itself; a session handed to the constructor stays
     * open.
     */
    private void deinit() {
        if (resolver != null) resolver.close();

    }


    public void run() {
        try {
            execute();
        } catch (Exception e) {
            log.error("Unable to process payload " + payload + " operation " + operation, e);
        } finally {
            deinit();
        }
    }

    private static String fixIdentifier(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        } else {
            return id;
        }

    }

    



    /**
     * Synchronized on this instance, so concurrent run calls on the same object take turns over
     * the history.
     */
    private synchronized void execute() throws ApplicationException {
    	try {	
    		if(resolverFactory!=null && session==null)
    		{	
    			resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams);
    			session  = resolver.adaptTo(Session.class);
    		}	

    	// refresh(true) brings in changes saved by other sessions while keeping this session's
    	// unsaved ones, so recent versions and cache entries are visible.
    	session.refresh(true);
    	VersionReferenceCache rds=new VersionReferenceCache(session);

    
    	ReferenceFactory rf=ReferenceFactory.getInstance();
    	ResourceFactory rsf=ResourceFactory.getInstance(session);
    	UuidConverter uc=UuidConverter.getInstance(session);
    	// The payload path is converted to its UUID reference, which is the key the version cache
    	// uses.
    	Reference uuidRef=rf.getReference(null, payload).accept(uc);
    
    	if(uuidRef==null)
    	{
    		log.warn("Skipping version processing.Unable to get uuid for path {}",payload);
    		return;
    	}
    	Node node=session.getNode(payload);
    	// Nodes without jcr:baseVersion are not versionable, so there is no history to record.
    	if(!node.hasProperty("jcr:baseVersion"))
    		return;
    	
	
	VersionDitaLinks vrefs=rds.getReferences(uuidRef); 
	// Names of versions already recorded; these are skipped below, so each version is parsed only
	// once across runs.
	Set<String> cachedVersions=vrefs.map.keySet();
	VersionManager vm = session.getWorkspace().getVersionManager();
	VersionHistory vh = vm.getVersionHistory(payload);
   	VersionIterator iter=vh.getAllVersions(); 
   	boolean parsedAny=false;
   	while(iter.hasNext())
   	{
   		Version ver=iter.nextVersion();
   		// jcr:rootVersion is skipped because it is the history's starting point and holds no saved
   		// content of its own.
   		if(!cachedVersions.contains(ver.getName())  && !ver.getName().equals("jcr:rootVersion"))
   		{
   			try
   			{
   			JcrResource resource=uuidRef.accept(rsf);
   			resource.setReader(new JcrInputStreamReader(ver.getFrozenNode()));
   			resource.getDdcReader().setConverter(new DefaultConverter());
   			Document doc= resource.readResourceAsDoc();
   			DOMReferenceCollector collector = new DOMReferenceCollector();
   			new DOMQueryTraverser("//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]").traverse(doc, node.getPath(), collector);
   			List<DitaLink> links= collector.getRefs();
   			// Set only after a version parses successfully, so a history with nothing new causes
   			// no write.
   			parsedAny=true;
   			VersionDitaLink vref=new VersionDitaLink();
   			vref.forwardRefs=links;
   			// Stored under the version name, the key getReferences later looks up, together with
   			// the version node's identifier.
   			vref.id=ver.getIdentifier();
   			vrefs.map.put(ver.getName(),vref);
   			}
   			catch(Exception e)
   			{
   				// A version that fails is not cached, so a later run tries it again, while the
   				// other versions are still recorded.
   				log.warn("Skipping version processing for path "+payload+" version "+ver.getName(),e);
   			}
   		}
   	    }
   		// The updated cache is written and the session saved once, after every version has been
   		// visited.
   		if(parsedAny) {
	   			rds.setReferences(uuidRef, vrefs);
	   			session.save();
	   		}
    	} catch (Exception e) {
    		throw new ApplicationException("Failed to Post process version "+e.getMessage(),e);
    	}
    }

    public static String getPathFromGUID(String guid,Session session) {
   	return getPathFromGUID(guid,null,session,0);
    }

    /**
     * Converts the GUID reference to its path form through PathConverter; any failure is logged
     * and gives null.
     */
    public static String getPathFromGUID(String guid, BTree guidbtree, Session session,int level) {
        try {

            PathConverter pc = PathConverter.getInstance(session);
            Reference ref = ReferenceFactory.getInstance().getReference(null, guid);
            return ref.accept(pc).getString();


        } catch (Exception e) {
            log.warn("Unable to get path from GUID " + guid, e);
            return null;
        }
    }



    public static String getGUIDFromNode(Node node) throws RepositoryException {
        return getGUIDFromPath(node.getPath(), null, node.getSession());
    }

    /**
     * The reverse of getPathFromGUID: the path reference is converted to its UUID form, or null on
     * any failure.
     */
    public static String getGUIDFromPath(String path, BTree pathbtree,Session session) {
        try {
           UuidConverter uc = UuidConverter.getInstance(session);
        
            Reference ref = ReferenceFactory.getInstance().getReference(null, path);
            return ref.accept(uc).getString();

        } catch (Exception e) {
            log.error("Unable to get GUID from GUID-path mapping for path " + path, e);
            return null;
        }
    }

   /**
    * DITA files are rebuilt from the frozen node through DitaDoc and serialized; other files
    * return the stored binary of the frozen original rendition. Any failure is wrapped in
    * ApplicationException.
    */
   public static InputStream getVersion(Node pathBase,Version ver) throws ApplicationException {
		try {    
			String path=pathBase.getPath();
			if( XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path)))
        	{ 	
        		DitaDoc ditadoc=new DitaDoc(ver.getFrozenNode(),pathBase);
        		return ditadoc.serialize();
        	}	
			else
			{
			return ver.getFrozenNode().getNode("jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream();
			}

		} catch (Exception e) {
			throw new ApplicationException("Failed to get version ",e);
		}

    }
     
    /**
     * Always goes through DitaDoc with the given profile cache, whatever the file extension.
     */
    public static InputStream getVersion(Node pathBase,Version ver,ProfileCache cache) throws ApplicationException {
		try {    
				DitaDoc ditadoc=new DitaDoc(ver.getFrozenNode(),pathBase,cache);
        		return ditadoc.serialize();
        	
		} catch (Exception e) {
			throw new ApplicationException("Failed to get version ",e);
		}

    }
    
    public static DitaDoc applyUUIDVersionMapping(DitaDoc ditadoc,Version ver)
    {
    	return null;
    }
 
    /**
     * For each cached link of the version, any href, data or conref target that resolves to a node
     * is added, so one link can add up to three nodes and repeats are kept. Non-DITA files give an
     * empty list, while a null node or any failure raises ApplicationException.
     */
    public static List<Node> getReferences(Version ver,Node node) throws ApplicationException
    {
        List<Node> nodes = new ArrayList<Node>();
        try { 
	        if(node!=null)
	        {
	        	if(!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(node.getPath())))
	        	{
	        		log.debug("No need to parse references for a non dita asset with path {}", node.getPath());
	                return nodes;
	        	}
	        	 Reference ref=ReferenceFactory.getInstance().getReference(null, node.getPath());
	        	 ref=ref.accept(UuidConverter.getInstance(node.getSession()));
	             VersionReferenceCache rds= new VersionReferenceCache(node.getSession());
			    // Reads the entries execute stored, keyed by the file's UUID and the version name.
			    List<DitaLink> links= rds.getForwardReferences(ref, ver.getName());
			    for(DitaLink link : links)
			    {
			    	if(link.href!=null)
			    	{
			    		Node n=link.href.getNode(node.getSession());
			    		if(n!=null)
			    		nodes.add(n);
			    	}
			    	if(link.data!=null)
			    	{
			    		Node n=link.data.getNode(node.getSession());
			    		if(n!=null)
			    		nodes.add(n);
			    	}	
			    	if(link.conref!=null)
			    	{
			    		Node n=link.conref.getNode(node.getSession());
			    		if(n!=null)
			    	 	nodes.add(n);	
			    	}	
			    }
	        }
	        else
	        	throw new Exception("Unable to fetch references as the node is null");
        }
        catch(Exception e)
        {
	    	throw new ApplicationException("Failed to get version ",e);
	    }
	    return nodes;
    }
}
