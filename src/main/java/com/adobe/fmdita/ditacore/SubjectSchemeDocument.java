package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.uuid.concrete.JcrResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class encapsulates DITA subject scheme map documents.<br>
 * <br/><p/>
 * In addition to the core DITA spec semantics, it implements a basic merge of subjectScheme definitions from nested collections <br/>
 */
public class SubjectSchemeDocument extends MapDocument
{
    /**
     * Cache for getSubjectDefinitionMap(). It stays null until the map is first built, and is set
     * back to null when building fails. Nested documents are handed this same map when their
     * enumeration definitions are built.
     */
    protected Map<String, SubjectDef> subjectDefMap;

    /**
     * @param content The document is parsed and loaded with data from the DOM
     * @param parser The parser used to build the DOM
     * @throws SAXException
     * @throws IOException
     */
    public SubjectSchemeDocument(InputStream content, DomParser parser) throws SAXException, IOException
    {
        super(content, parser);
    }

    /**
     * This method constructs a SubjectScheme Document from a {@code JcrResource}
     * @param res
     * @param session
     * @throws ApplicationException
     * @throws RepositoryException
     * @throws IllegalStateException
     */
    public SubjectSchemeDocument (JcrResource res, Session session)
            throws ApplicationException, RepositoryException, IllegalStateException
    {
        super(res, session);
    }

    /**
     * This method constructs a SubjectScheme Document from a resource node in a repository
     *
     * @param fileNode The input Node from which the DOM is being constructed
     * @throws RepositoryException
     * @throws DitaException
     */
    public SubjectSchemeDocument (Node fileNode)
            throws RepositoryException, SAXException, IOException, ParserConfigurationException, DitaException
    {
        super(fileNode);
    }

    /**
     * This method constructs a SubjectScheme Document from a local disk path
     *
     * @param diskPath The path to the disk location from which the DOM is being constructed
     * @param parser
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    public SubjectSchemeDocument (String diskPath, DomParser parser)
            throws SAXException, IOException, ParserConfigurationException
    {
        super(diskPath, parser);
    }

    /**
     * Returns the map of subject definitions found in the subjectscheme Map.
     *
     * @return
     */
    public Map<String, SubjectDef> getSubjectDefinitionMap()
    {
        // A built map is returned as is. After a failed build the field is null, so the next call
        // tries again.
        if (subjectDefMap != null)
        {
            return subjectDefMap;
        }
        try
        {
            subjectDefMap = new HashMap<>();
            getSubjectDefinitionMap(subjectDefMap);
        }
        catch (XPathExpressionException | DitaException e)
        {
            LOG.error("Failed to parse subject definition from {}. Error: {}", docPath, e.getMessage());
            // A map that was only partly filled is dropped rather than cached, so callers get null
            // on any parse error.
            subjectDefMap = null;
        }

        return subjectDefMap;
    }

    /**
     * @param map The map used as the repository of the discovered subject definitions
     * @param visited The set of documents already encountered when parsing nested maps
     * @throws XPathExpressionException
     * @throws DitaException
     */
    protected void getSubjectDefinitionMap(Map<String, SubjectDef> map, HashSet<String> visited)
            throws XPathExpressionException, DitaException
    {
        // The path is recorded before nested maps are followed, so a nested map that points back
        // to a map already walked is skipped.
        visited.add(this.docPath);

        // Gather the top-level subject definitions
        NodeList subjectDefNodes =
                (NodeList) query("//*[contains(@class, 'map/map') or contains(@class, " +
                        "'map/topicref subjectScheme/enumerationdef')]/*[contains(@class, 'map/topicref subjectScheme/subjectdef')]", XPathConstants.NODESET);

        for (int i = 0; i < subjectDefNodes.getLength(); i++)
        {
            Element subjectDefNode = (Element)subjectDefNodes.item(i);
            // A null parent marks a root definition. Deeper subjectdefs are reached through the
            // recursion in processSubjectDefinition, not through this query.
            processSubjectDefinition(subjectDefNode, null, map);
        }

        // Now fetch all the nested maps recursively

        List<Reference> mapRefs = getReferences((el) -> {
            return Utils.hasClass(el, "map/topicref") && "ditamap".equals(el.getAttribute("format"));
        }, false);

        for (Reference mapRef : mapRefs)
        {
            // The reference is resolved against this document, and the bookmark is then stripped.
            // That way "a.ditamap#x" and "a.ditamap" count as one visited entry.
            String fullPath = getAdjustedAbsolutePath(docPath, mapRef.getValue());
            fullPath = PathUtils.getURLWithoutBookmark(fullPath);

            if (visited.contains(fullPath))
            {
                continue; // making sure we don't get into an endless loop
            }

            SubjectSchemeDocument subjectSchemeDoc = null;
            // When source is neither value, subjectSchemeDoc stays null and this reference is
            // skipped.
            try
            {
                if (this.source == REPO_NODE)
                {
                    subjectSchemeDoc = new SubjectSchemeDocument(fileNode.getSession().getNode(fullPath));
                }
                else if (this.source == DISK_FILE)
                {
                    subjectSchemeDoc = new SubjectSchemeDocument(fullPath, parser);
                }
            }
            catch (RepositoryException | SAXException | IOException | ParserConfigurationException ex)
            {
                // One nested map that can't be loaded is only logged. The remaining references are
                // still merged.
                LOG.error("Failed to process nested map {} for subject scheme computation. Error: {}", fullPath, ex.getMessage());
            }

            if (subjectSchemeDoc != null)
            {
                // The same map and visited set are passed down, so all nested maps merge into one
                // map. A later definition with an equal key replaces the earlier entry.
                subjectSchemeDoc.getSubjectDefinitionMap(map, visited);
            }
        }
    }

    /**
     * @param map The map used as the repository of the discovered subject definitions
     * @throws XPathExpressionException
     * @throws DitaException
     */
    protected void getSubjectDefinitionMap(Map<String, SubjectDef> map)
            throws XPathExpressionException, DitaException
    {
        // Each top-level build starts with an empty visited set.
        getSubjectDefinitionMap(map, new HashSet<>());
    }

    /**
     * This method creates the SubjectDef tree that is used to represent the subject scheme from the root element and adds it to the map
     *
     * @param subjectRoot The root element that is being added
     * @param parent The parent node associated with the DOM element
     * @param map The map used as the repository of the discovered subject definitions
     */
    protected static void processSubjectDefinition(Element subjectRoot, SubjectDef parent, Map<String, SubjectDef> map)
    {
        // DOM getAttribute yields an empty string for a missing attribute, so the blank checks
        // below cover absence.
        String keyString = subjectRoot.getAttribute("keys");
        String keyRef = subjectRoot.getAttribute("keyref");
        String title = subjectRoot.getAttribute("navtitle");
        String[] keys = MiscUtils.split(keyString, " ");

        SubjectDef subjectDef = null;
        // A "keys" attribute defines a new subject. A bare "keyref" points to one defined
        // elsewhere.
        if (!StringUtils.isBlank(keyString) && keys != null)
        {
            subjectDef = new SubjectDef(title);
            subjectDef.addValues(Arrays.asList(keys));
            // Entries already under one of these keys are placeholders made by an earlier keyref,
            // or earlier definitions with the same key. Each is replaced in every parent's
            // children by the new definition, which also takes over its children.
            List<SubjectDef> dummies = findDefinitions(map, keys);
            if (!dummies.isEmpty())
            {
                for (SubjectDef dummy : dummies)
                {
                    // Every entry is scanned, so each parent that held the placeholder gets
                    // rewired.
                    Iterator<Map.Entry<String, SubjectDef>> it = map.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<String, SubjectDef> entry = it.next();
                        SubjectDef holder = entry.getValue();
                        if (holder.getChildren().contains(dummy))
                        {
                            holder.getChildren().remove(dummy);
                            holder.addChild(subjectDef);
                        }
                    }
                    subjectDef.addChildren(dummy.getChildren());
                }
            }
            // One SubjectDef is stored under every key, so keys="a b" puts the same object under
            // both "a" and "b".
            for (String key : keys)
            {
                map.put(key, subjectDef);
            }
        }
        else if (!StringUtils.isBlank(keyRef))
        {
            // The keyref resolves to an existing definition, and this element's children are then
            // added to it. When the key is still unknown, a placeholder is stored under it for a
            // later "keys" definition to replace.
            subjectDef = map.get(keyRef);
            if (subjectDef == null)
            {
                subjectDef = new SubjectDef();
                map.put(keyRef, subjectDef);
            }
        }

        // An element with neither keys nor keyref is ignored together with its whole subtree.
        if (subjectDef == null)
        {
            return;
        }

        if (parent != null)
        {
            parent.addChild(subjectDef);
        }

        // Only direct element children are looked at. A navtitle found in topicmeta overrides the
        // navtitle attribute.
        NodeList children = subjectRoot.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            if (children.item(i) instanceof Element)
            {
                Element child = (Element)children.item(i);
                if (Utils.hasClass(child, "subjectScheme/subjectdef"))
                {
                    processSubjectDefinition(child, subjectDef, map);
                }
                else if (Utils.hasClass(child, "map/topicmeta"))
                {
                    // Might contain a nav title
                    TopicRefMeta meta = new TopicRefMeta(child);
                    if (!StringUtils.isBlank(meta.navTitle))
                    {
                        subjectDef.setTitle(meta.navTitle);
                    }
                }
            }
        }
    }

    /**
     * This method returns a list of all the enumeration defs contained in the subject scheme document and any nested maps.
     *
     * @return The complete list of enumeration definitions
     * @throws XPathExpressionException
     */
    public List<EnumerationDef> getEnumerationDefinitions() throws XPathExpressionException
    {
        // enumDefs acts as a cache. After a failed build it stays null and is rebuilt on the next
        // call.
        if (enumDefs != null)
        {
            return enumDefs;
        }

        // The subject map has to exist first, because rebuildBaseEnumerationDefinitions resolves
        // keyrefs through it.
        if (subjectDefMap == null)
        {
            getSubjectDefinitionMap();
        }

        // When the subject map can't be built, no enumeration definitions are built either.
        if (subjectDefMap != null)
        {
            // The queue holds the direct nested maps. addNestedEnumerationDefinitions walks the
            // deeper levels breadth-first.
            LinkedList<String> mapQueue = new LinkedList<>();

            // Process current map
            rebuildBaseEnumerationDefinitions(this);

            // Now fetch all the nested maps recursively
            List<Reference> mapRefs = getReferences((el) -> {
                return Utils.hasClass(el, "map/topicref") && "ditamap".equals(el.getAttribute("format"));
            }, false);

            mapRefs.forEach((mapRef) -> {
                String fullPath = getAdjustedAbsolutePath(docPath, mapRef.getValue());
                fullPath = PathUtils.getURLWithoutBookmark(fullPath);

                mapQueue.offer(fullPath);
            });

            addNestedEnumerationDefinitions(mapQueue);
        }

        return enumDefs;
    }

    /**
     * Builds the enumeration definitions associated with a document and links them to a corresponding subject def tree
     *
     * @param document The subject scheme document for which the enumeration definitions are being built
     * @throws XPathExpressionException
     */
    protected static void rebuildBaseEnumerationDefinitions(SubjectSchemeDocument document) throws XPathExpressionException
    {
        // Any earlier list on the document is replaced.
        document.enumDefs = new ArrayList<>();
        // This matches enumerationdef elements at any depth in the document.
        NodeList enumDefNodeList = (NodeList) document.query("//*[contains(@class, 'map/topicref subjectScheme/enumerationdef')]", XPathConstants.NODESET);

        for (int i=0; i<enumDefNodeList.getLength(); i++)
        {
            org.w3c.dom.Node enumDefNode = enumDefNodeList.item(i);
            EnumerationDef enumDef = new EnumerationDef((Element)enumDefNode);
            NodeList enumDefChildren = enumDefNode.getChildNodes();
            for (int j=0; j<enumDefChildren.getLength(); j++)
            {
                // The first child subjectdef whose keyref is found in the map is linked, and any
                // later ones are ignored.
                if (enumDefChildren.item(j) instanceof Element &&
                        Utils.hasClass((Element)enumDefChildren.item(j), "subjectScheme/subjectdef"))
                {
                    Element subjectDefEl = (Element)enumDefChildren.item(j);
                    String keyRef = subjectDefEl.getAttribute("keyref");
                    if (keyRef != null && document.subjectDefMap.get(keyRef) != null)
                    {
                        enumDef.setSubjectDef(document.subjectDefMap.get(keyRef));
                        break;
                    }
                }
            }

            document.enumDefs.add(enumDef);
        }
    }

    /**
     * This method processes the queued nested maps and adds their enumeration definitions (including those of further nested maps)
     *
     * @param mapQueue The queue of nested map paths to process
     */
    protected void addNestedEnumerationDefinitions(LinkedList<String> mapQueue)
    {
        // This visited set is local to this walk and separate from the one used while building the
        // subject map. It starts with this map, and a map queued twice is processed once.
        HashSet<String> visited = new HashSet<>();
        visited.add(docPath);

        while (!mapQueue.isEmpty())
        {
            String mapPath = mapQueue.poll();
            SubjectSchemeDocument subjectSchemeDoc = null;

            if (!visited.add(mapPath))
            {
                continue;
            }

            try
            {
                if (this.source == REPO_NODE)
                {
                    subjectSchemeDoc = new SubjectSchemeDocument(fileNode.getSession().getNode(mapPath));
                }
                else if (this.source == DISK_FILE)
                {
                    subjectSchemeDoc = new SubjectSchemeDocument(mapPath, parser);
                }

                if (subjectSchemeDoc != null)
                {
                    // The nested document shares the root's merged subject map. Its keyrefs then
                    // resolve against definitions from every map, not just its own.
                    subjectSchemeDoc.subjectDefMap = subjectDefMap;
                    rebuildBaseEnumerationDefinitions(subjectSchemeDoc);
                    // When an earlier map failed, enumDefs is null and nothing more is added.
                    if (this.enumDefs != null)
                    {
                        this.enumDefs.addAll(subjectSchemeDoc.enumDefs);
                    }
                }
            }
            catch (RepositoryException | SAXException | IOException | ParserConfigurationException | XPathExpressionException | DitaException ex)
            {
                LOG.error("Failed to process nested map {} for subject scheme computation. Error: {}", mapPath, ex.getMessage());
                // A single failing nested map makes the whole result null.
                this.enumDefs = null;
            }

            // The references of a loaded map are queued even if building its enumeration
            // definitions failed.
            if (subjectSchemeDoc != null)
            {
                List<Reference> mapRefs = subjectSchemeDoc.getReferences((el) -> {
                    return Utils.hasClass(el, "map/topicref") && "ditamap".equals(el.getAttribute("format"));
                }, false);

                mapRefs.forEach((mapRef) -> {
                    // Nested references are resolved against the nested map's own path, not the
                    // root's.
                    String fullPath = getAdjustedAbsolutePath(mapPath, mapRef.getValue());
                    fullPath = PathUtils.getURLWithoutBookmark(fullPath);

                    if (!visited.contains(fullPath))
                    {
                        mapQueue.offer(fullPath);
                    }
                });
            }
        }
    }

    /**
     * This method finds the subject definitions registered under any of the given keys
     *
     * @param map The complete list of subject definitions
     * @param keys The array of keys used to isolate the subset
     * @return The list of subject definitions associated with the keys parameter
     */
    private static List<SubjectDef> findDefinitions(Map<String, SubjectDef> map, String[] keys)
    {
        // A definition stored under several of the keys is returned once per matching key.
        List<SubjectDef> retList = new ArrayList<>();
        List<String> keyList = Arrays.asList(keys);
        map.forEach((k,v) -> {
            if (keyList.contains(k))
            {
                retList.add(v);
            }
        });
        return retList;
    }
}
