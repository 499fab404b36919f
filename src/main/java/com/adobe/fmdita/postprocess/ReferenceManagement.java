package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ReferenceCache;
import com.adobe.fmdita.uuid.concrete.UuidConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.util.Text;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serves as a central class to manage all data related to DITA refrences.
 * 
 *
 */
public class ReferenceManagement {
    private static final Logger log = LoggerFactory.getLogger(ReferenceManagement.class.getName());

    /**
     * Enumeration to specify the type of reference to be fetched.
     */
    public static enum RefType {
        OUTREF, //< Outref - References from this document to other documents
        INREF //< Inref - References from other documents to this document.
    }



    /**
     * Converts a uri to jcr path. 
     * @param uriRef The 'Reference' object to extract the uri from.
     * @param pc The 'PathConverter' instance to be used to convert uuid to path.
     * @return The jcr path of the reference.
     */
    private static String resolveURItoPath(com.adobe.fmdita.uuid.Reference uriRef, PathConverter pc) {
        // Converts a uuid reference to a path. When the converter returns null, the reference's
        // own string form is kept.
        com.adobe.fmdita.uuid.Reference converted = uriRef.accept(pc);
        if (converted != null) return converted.toString();
        return uriRef.toString();
    }


    /**
     * Collects all the DITA references from the given linkage and resolves them into a list of 'Reference' objects.
     * DITA reference linkage before resolution is a set of 'DitaLink' objects and after resolution it is a linkage of 
     * jcr paths of the documents referenced. 
     * @param links The list of DitaLink objects to resolve.
     * @param pc The 'PathConverter' instance to be used to convert uuid to path.
     * @return The list of 'Reference' object with all the uuid converted to DITA references.
     */
    private static List<Reference> collect(List<DitaLink> links, PathConverter pc) {
        // One Reference per link, in link order. keyref and conkeyref are copied without
        // resolution.
        List<Reference> refs = new ArrayList<Reference>();
        
        for (DitaLink link: links) {
            Reference ref = new Reference();
            ref._class = link._class;
            ref.keyref = link.keyref;
            ref.conkeyref = link.conkeyref;
            if (link.href != null) ref.href = resolveURItoPath(link.href, pc);
            if (link.data != null) ref.data = resolveURItoPath(link.data, pc);
            // Peer-scoped links with an href also record its unconverted resource path.
            if ("peer".equalsIgnoreCase(link.getScope()) && link.href != null) ref.setPeerRef(link.href.getResourcePath());
            if (link.conref != null) ref.conref = resolveURItoPath(link.conref, pc);
            refs.add(ref);
        }
        
        return refs;
    }

    
    /**
     * Obtains all in references as well as out references for a document.
     * @param path The jcr path of the document to obtain references for.
     * @param session The JCR session to be used while accessing JCR.
     * @return The 'References' object containing all references of the given document.
     */
    public static References getRefs(String path, Session session) {
        // Returns null on any failure instead of throwing; callers treat null as "no references
        // available".
        try {
            References refs = new References(path);
            PathConverter pc = PathConverter.getInstance(session);
            UuidConverter uc = UuidConverter.getInstance(session);
            // The path is turned into a uuid reference first. If that conversion yields null, the
            // resource is built with a null uuid.
            com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance(). getReference(null, path).accept(uc);
            JcrResource res = new JcrResource(path, ref == null?  null: ref.getResourcePath());
            res.setRds(new ReferenceCache(session));
            List<Reference> links = collect(res.getForwardReferences(), pc);
            refs.outrefs = links.toArray(new Reference[links.size()]);
            links = collect(res.getBackwardReferences(), pc);
            refs.inrefs = links.toArray(new Reference[links.size()]);
            return refs;
        } catch (Exception e) {
            log.warn("Unable to get references for path " + path + " due to ", e);
            return null;
        }
    }


    /**
     * Process-wide configuration flags, changed only through the static setters below.
     */
    public static boolean isEnabled = false;

    /**
     * Config setting. If set to true then dynamic reference parsing is enabled.
     */
    public static boolean PARSE_IF_NO_REFERENCE = false;
    
    public static boolean VERSION_CREATION = true;
    
    public static boolean DAM_UPDATE_ASSET = true;

    public static boolean PP_TIMESTAMP = true;

    /**
     * Convenience method. Same as getOutrefs(null, path, session, profileCache, true)
     * @param path The jcr path of the document to obtain references for.  
     * @param session The JCR session to be used while accessing JCR.
     * @param profileCache The profile cache instance to be used.
     * @return The list of outrefs of the document referred by 'path' .
     */
    public static List<Reference> getOutRefs(String path, Session session, ProfileCache profileCache) {
        return getOutRefs(null, path, session, profileCache, true);
    }


    
    /**
     * Collects out reference set for a document.
     * @param r The linkage object to be used to obtain reference info when 'dynamic' is false.
     * @param path The jcr path of the document to obtain references for.
     * @param session The JCR session to be used while accessing JCR.
     * @param profileCache The profile cache instance to be used.
     * @param dynamic Set to true to compute the linkage within this method instead of using 'r'. 
     * @return The list of out references of the document referred by 'path' .
     */
    public static List<Reference> getOutRefs(References r, String path, Session session, ProfileCache profileCache, boolean dynamic) {
        try {
            // Files without a DITA extension get null, not an empty list. The extension check here
            // is case-sensitive.
            if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path) ))
                return null;
            
            References refs = null;
            // When dynamic is false, r is used as given and may be null, which leads into the
            // fallback below.
            if (dynamic) {
                refs = getRefs(path, session);
            }
            else
            {
                refs = r; 
            }
            if (refs == null) {
                // The parse fallback reads the node directly; without it, null is returned.
                if (PARSE_IF_NO_REFERENCE) {
                    log.info("Refs for path {} is null. Trying to fetch outrefs by parsing ", path);
                    DitaDoc doc  = new DitaDoc(session.getNode(path), profileCache);
                    return doc.getOutRefs();
                }
                else {
                    log.info("Dynamic outrefs is false. Returning null for outrefs of path " + path);
                    return null;
                }
            }
            // Arrays.asList gives a fixed-size list backed by refs.outrefs, so add and remove
            // throw UnsupportedOperationException.
            return Arrays.asList(refs.outrefs);
        } catch (Exception e) {
            log.error("Unable to fetch outrefs for " + path + " due to ", e);
            return null;
        }
    }
    
    /**
     * The reference is converted to its uuid form before lookup. RepositoryException propagates
     * unchanged and every other exception is wrapped in ApplicationException.
     */
    public static List<com.adobe.fmdita.uuid.Reference>  getForwardReferences(com.adobe.fmdita.uuid.Reference reference, Session session) throws Exception {
        try {
            UuidConverter uuidConverter =  UuidConverter.getInstance(session);
            reference = reference.accept(uuidConverter);
            ReferenceCache rds = new ReferenceCache(session);
            List<DitaLink> forwardRefLinks = rds.getForwardReferences(reference);
            return collect(forwardRefLinks);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    
    /**
     * Same conversion and exception handling as getForwardReferences, for the links pointing to
     * the reference.
     */
    public static List<com.adobe.fmdita.uuid.Reference>  getBackwardReferences(com.adobe.fmdita.uuid.Reference reference, Session session) throws ApplicationException, RepositoryException {
        try {
            UuidConverter uuidConverter =  UuidConverter.getInstance(session);
            reference = reference.accept(uuidConverter);
            ReferenceCache rds = new ReferenceCache(session);
            List<DitaLink> backwardRefLinks = rds.getBackwardReferences(reference);
            return collect(backwardRefLinks);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }
    }
    
    /**
     * Each link contributes at most one reference, preferring href, then conref, then data. Links
     * with none of these are dropped.
     */
    private static List<com.adobe.fmdita.uuid.Reference> collect(List<DitaLink> ditaLinks) {
        List<com.adobe.fmdita.uuid.Reference> result = new ArrayList<com.adobe.fmdita.uuid.Reference>();
        for(DitaLink ditaLink: ditaLinks) {
            if(ditaLink.href != null) {
                result.add(ditaLink.href);
            }
            else if(ditaLink.conref != null) {
                result.add(ditaLink.conref);
            }
            else if(ditaLink.data != null) {
                result.add(ditaLink.data);
            }
        }
        return  result;
    }
    
    /**
     * Collects in reference set for a document. This is a convenience method that calls {@link #getRefs} to obtain reference info.
     * @param path The jcr path of the document to obtain references for.
     * @param session The JCR session to be used while accessing JCR.
     * @return The list of in references of the document referred by 'path' .
     */
    public static List<Reference> getInrefs(String path, Session session) {
        try {
            References refs = getRefs(path, session);
            // A null result is turned into an exception so that it is logged the same way. Only
            // the message is logged and null is returned.
            if (refs == null) throw new Exception("getRefs returned null");
            return Arrays.asList(refs.inrefs);
        } catch (Exception e) {
            log.error("Unable to fetch inrefs for " + path + " due to " + e.getMessage());
            return null;
        }
    }
    
    public static void setIsEnabled(boolean flag) {
        isEnabled = flag;
    }

    public static void setParseIfNoReference(boolean flag) {
        PARSE_IF_NO_REFERENCE = flag;
    }

    /**
     * Processes a conref and and splits it into file and conref-id parts.
     * @param conref The DITA conref.
     * @return A Map with "target" (pointing to conref target and "data" (pointing to the conref id)
     */
    public static Map<String, String> processConref(String conref) {
        // Splits at the first '#', for example "t/a.dita#c1/p2" gives target "t/a.dita" and data
        // "c1/p2". Without '#' the result is null, and a leading '#' gives an empty target.
        int idx = conref.indexOf("#");
        if (idx == -1) return null;
        Map<String, String> res = new HashMap<String, String>();
        res.put("target", conref.substring(0, idx));
        res.put("data", conref.substring(idx + 1));
        return res;
    }

    
    /**
     * Computes a JCR friendly name for the input.
     * @param key The input string to be escaped
     * @return The escaped string.
     */
    public static String fixKey(String key) {
        // '/' becomes '_' before escaping, so "a/b" and "a_b" produce the same name.
        return Text.escapeIllegalJcrChars(key.replaceAll("/", "_"));
    }


    
    public static final String VALIDATE_EVENT = "com/adobe/fmdita/postprocess/validate";
    /**
     * Null until setEventAdmin is called.
     */
    public static EventAdmin eventAdmin = null;
    public static boolean VALIDATE_EVENT_FLAG = false;   

    public static void setEventAdmin(EventAdmin admin) {
        ReferenceManagement.eventAdmin = admin;
    }
    
    public static void setValidateEvents(boolean flag) {
        VALIDATE_EVENT_FLAG = flag;
    }

    public static void setDAMUpdateAsset(boolean b) {
        DAM_UPDATE_ASSET = b;
    }
    
    public static void setVersionCreation(boolean b) {
        VERSION_CREATION = b;
    }
    
    public static boolean getVersionCreation() {
       return VERSION_CREATION;
    }
    
    public static void setPostprocessTimestamp(boolean b) {
        PP_TIMESTAMP = b;
     }

    public static Property getParentMapsPropertyFromBTree(String uuid, Session session) throws RepositoryException, ApplicationException {
        try {
            // Lookup by uuid in the parent-maps BTree. Non-repository failures, including a
            // missing key, surface as ApplicationException.
            BTree btree = BTree.getInstance("/var/dxml/btree/parent-maps", session);
            return btree.getProperty(uuid);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }       
    }
    
    /**
     * Any exception from the lookup, not only a missing key, leads to creating an empty
     * multi-valued property, which is then read back. Failures from getInstance propagate.
     */
    public static Property getOrCreateParentMapsPropertyFromBTree(String uuid, Session session) throws RepositoryException, ApplicationException {
        BTree btree = BTree.getInstance("/var/dxml/btree/parent-maps", session);
        try {
            return btree.getProperty(uuid);
        }
        catch ( Exception e) {
            btree.addProperty(uuid, new Value[0]);
            return btree.getProperty(uuid);
        }
    }
    
    public static Property getDirectParentMapsPropertyFromBTree(String uuid, Session session) throws RepositoryException, ApplicationException {
        try {
            // Same lookup as getParentMapsPropertyFromBTree, against the direct-parent-maps BTree.
            BTree btree = BTree.getInstance("/var/dxml/btree/direct-parent-maps", session);
            return btree.getProperty(uuid);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }       
        
    }
    
    public static Property getOrCreateDirectParentMapsPropertyFromBTree(String uuid, Session session) throws RepositoryException, ApplicationException {
        // Same create-on-failure rule as getOrCreateParentMapsPropertyFromBTree, for direct parent
        // maps.
        BTree btree = BTree.getInstance("/var/dxml/btree/direct-parent-maps", session);
        try {
            return btree.getProperty(uuid);
        }
        catch ( Exception e) {
            btree.addProperty(uuid, new Value[0]);
            return btree.getProperty(uuid);
        }
    }
}
