/*
 * Reads and creates ditamap assets in the JCR repository. The list and lookup methods walk
 * children of a map's jcr:content/metadata folders (baselines, condition presets, named outputs)
 * and return their names and titles. createMapWithoutDependencies builds a new map from a
 * template. Under a shared lock it adds a dam:Asset node, copies the template's jcr:content and
 * registers the asset through ImportServlet. It then rewrites the map's title element in the XML
 * and saves. Title replacement first tries a {marker} substitution through MarkerUtil before
 * replacing the title element's children.
 */
package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.tika.io.IOUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MapUtilities {
    protected static final Logger LOG = LoggerFactory.getLogger(MapUtilities.class);

    /**
     * Returns one map per child of the baselines metadata node, with keys name, title and type. A
     * missing baselines node gives an empty list, and a child whose read throws is logged and
     * skipped without ending the loop.
     */
    public static List<HashMap<String, String>> getBaselineList(Session session, String sourcePath) throws RepositoryException {
        // FilenameUtils.concat joins with the platform separator, so separatorsToUnix is applied
        // to keep the '/' form that JCR paths use.
        String baselinesNodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(sourcePath, "jcr:content/metadata/baselines/"));
        List<HashMap<String, String>> baselines = new ArrayList<>();
        if (session.nodeExists(baselinesNodePath)) {
            Node baselinesNode = session.getNode(baselinesNodePath);
            NodeIterator iterator = baselinesNode.getNodes();
            while (iterator.hasNext()) {
                Node baselineNode = iterator.nextNode();
                HashMap<String, String> baseline = new HashMap<>();

                try {
                    Binary baselineObj = null;
                    if(baselineNode.hasProperty("baselineObj")) {
                        baselineObj = baselineNode.getProperty("baselineObj").getBinary();
                    }

                    // Include only valid baselines.
                    if(baselineObj != null && baselineObj.getSize() > 0) {
                        String name = baselineNode.getName();
                        String title = NodeUtils.getStringProperty(baselineNode, "fmdita-baselineTitle", "");
                        // The type falls back to the static baseline value when the property is
                        // absent.
                        String type = NodeUtils.getStringProperty(baselineNode, "dxml-baseline-type", BaselineType.DXML_BASELINE_STATIC.getValue());
                        baseline.put("name", name);
                        baseline.put("title", title);
                        baseline.put("type", type);
                        baselines.add(baseline);
                    }
                } catch (RepositoryException ex) {
                    LOG.warn("Error: Failed trying to read baseline '{}'", baselineNode.getName(), ex);
                }

            }
        } else {
            LOG.warn("Node {} does not exist", baselinesNodePath);
        }
        return baselines;
    }

    /**
     * Walks the conditionpresets children the same way as getBaselineList. It adds every child
     * with its name and a title that defaults to an empty string, and gives an empty list when the
     * folder is missing.
     */
    public static List<HashMap<String, String>> getConditionalPresetList(Session session, String sourcePath) throws RepositoryException {
        String cpsNodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(sourcePath, "jcr:content/metadata/conditionpresets/"));
        List<HashMap<String, String>> conditionalPresets = new ArrayList<>();
        if (session.nodeExists(cpsNodePath)) {
            Node cpsNode = session.getNode(cpsNodePath);
            NodeIterator iterator = cpsNode.getNodes();

            while (iterator.hasNext()) {
                Node cpNode = iterator.nextNode();
                HashMap<String, String> cp = new HashMap<>();

                try {
                    String cpName = cpNode.getName();
                    String cpTitle = NodeUtils.getStringProperty(cpNode, "fmdita-cpTitle", "");
                    cp.put("name", cpName);
                    cp.put("title", cpTitle);
                    conditionalPresets.add(cp);

                } catch (RepositoryException ex) {
                    LOG.debug("Failed trying to read condition preset '" + cpNode.getName() + "'", ex);
                }

            }
        } else {
            LOG.warn("Error: Node {} does not exist.", cpsNodePath);
        }
        return conditionalPresets;
    }

    /**
     * Unlike the list methods, no existence check is made, so a missing node at any step surfaces
     * as a RepositoryException from getNode.
     */
    public static String getDitavalFromConditionalPreset(Session session, String sourcePath, String cpName) throws RepositoryException {
        Node sourceNode = session.getNode(sourcePath);
        Node presetsNode = sourceNode.getNode("jcr:content/metadata/conditionpresets/");
        Node cpNode = presetsNode.getNode(cpName);
        Node ditaValNode = cpNode.getNode("dval.ditaval");

        return FilenameUtils.separatorsToUnix(ditaValNode.getPath());
    }

    /**
     * Resolves the map path from its UUID, scans the namedoutputs children for a name equal to
     * presetName, then reads that child's fmdita-outputTitle.
     */
    public static String getPresetTitle(Session session, String mapID, String presetName) throws RepositoryException {
        String mapPath = UuidUtils.getPathFromUUID(mapID, session);
        String presetNodePath = mapPath + "/jcr:content/metadata/namedoutputs/";

        Node presetsNode = session.getNode(presetNodePath);
        NodeIterator iter = presetsNode.getNodes();
        Node presetNode = null;

        while (iter.hasNext()) {
            Node child = iter.nextNode();
            String nodeName = child.getName();
            // StringUtils.equals is null-safe, so a null presetName matches no child.
            if (StringUtils.equals(nodeName, presetName)) {
                presetNode = child;
                break;
            }
        }

        return NodeUtils.getStringProperty(presetNode, "fmdita-outputTitle", "");
    }

    /**
     * Creates a new ditamap from a ditamap template under the given parent path
     * and sets its title.
     *
     * @return path of the created map
     * @throws ApplicationException
     */
    public static String createMapWithoutDependencies(String name, String title, String parentPath, String templatePath, Session session,
                                                      ResourceResolver resourceResolver, Boolean bCreateUniqueName) throws ApplicationException, IllegalStateException, UUIDExistsException {

		try {

			// With bCreateUniqueName and no name given, the name is the resource path in UUID mode
			// or the title otherwise, then passed through PathUtils.changeExtension with
			// ".ditamap".
			if(bCreateUniqueName && StringUtils.isEmpty(name)) {
				name = Environment.isUUID() ? 
				UuidReference.getInstance(parentPath).getResourcePath()
				: title;
				name = PathUtils.changeExtension(name, ".ditamap");
			}
					
			String newMapPath = parentPath + "/" + name;
			// Outside UUID mode a unique path is taken from the session. The name is re-derived
			// from it so the node added below sits exactly at newMapPath.
			if(bCreateUniqueName && !Environment.isUUID()) {
				newMapPath = NodeUtils.getUniqueFileName(newMapPath, session);
				name = FilenameUtils.getName(newMapPath);
			}
			
			// Drops a trailing extension matching the map name from the title. For example, name
			// 'Guide.ditamap' and title 'Guide.ditamap' give extension 'ditamap', so the title
			// becomes 'Guide'.
			if (title.endsWith("." + FilenameUtils.getExtension(name))){
				title = FilenameUtils.removeExtension(title);
			}

			ResourceFactory rf = ResourceFactory.getInstance(session);
			JcrResource resource = null;
			
			// The shared ImportServlet.mutex serialises creation. refresh(true) keeps pending
			// changes while loading other sessions' saves, so isValidForCreation checks the
			// current state of the target path.
			synchronized (ImportServlet.mutex) {
				session.refresh(true);
				ImportServlet.isValidForCreation(newMapPath, session);
				Node parent = session.getNode(parentPath);
				parent.addNode(name, "dam:Asset");
				session.save();

				JcrUtil.copy(session.getNode(templatePath + "/" + "jcr:content"), session.getNode(newMapPath),
						"jcr:content");
				// Maps created at or below the template location also get templateTitle and the
				// template thumbnail. The appended slash keeps a sibling like '/x/maps2' from
				// matching '/x/maps'.
				if (parentPath.equals(TemplatesConfig.getMapLocation()) 
						|| parentPath.startsWith(com.adobe.guides.core.utils.PathUtils.getInstance().appendSlash(TemplatesConfig.getMapLocation()))) {
					session.getNode(newMapPath + "/" + "jcr:content").setProperty("templateTitle",
							title);
					JcrUtil.copy(session.getNode(templatePath + "/" + "thumbnail"),
							session.getNode(newMapPath), "thumbnail");
				}
				// Setting properties at JCR level
				NodeUtils.updateJcrPropertiesForNewAsset(session, newMapPath, false);
	            // Enable dxml:document-id update for the new dita map
				NodeUtils.enableDocIdUpdate(newMapPath, session, true);
				
				String mimeType = com.adobe.aem.guides.common.NodeUtils.getMimeType(session, newMapPath);
				// ImportServlet.create receives the copied original rendition's binary stream and
				// the detected mime type, so the new asset is processed from the template content.
				ImportServlet.create(newMapPath,
						session.getNode(newMapPath + "/" + "jcr:content" + "/renditions/original/"
								+ "jcr:content").getProperty("jcr:data").getBinary().getStream(),
						mimeType, resourceResolver);
				session.save();
			}
            // Read after the locked block. Its jcr:uuid feeds the non-UUID root id, and its
            // jcr:lastModifiedBy is set at the end.
            Node newMapContent = session.getNode(newMapPath + "/" + "jcr:content" + "/renditions/original/"
                    + "jcr:content");
			try {
			// An empty title skips all XML rewriting, leaving only the lastModifiedBy update.
			if (title.length() != 0) {
					DitaDoc ditadoc = new DitaDoc(session.getNode(newMapPath));
					// Looks for a plain map title first, excluding booktitle, and falls back to
					// bookmap/booktitle/mainbooktitle when none is found.
					NodeList nodeList = (NodeList) ditadoc.query("/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title') and not(contains(@class, 'bookmap/booktitle'))]", XPathConstants.NODESET);
					if (nodeList.getLength() == 0) {
						nodeList = (NodeList) ditadoc.query(
								"/*[contains(@class, 'bookmap/bookmap')]/*[contains(@class, 'bookmap/booktitle')]/*[contains(@class, 'bookmap/mainbooktitle')]",
								XPathConstants.NODESET);
					}
					if (nodeList.getLength() != 0) {

                        org.w3c.dom.Node domNode = nodeList.item(0);
                        Document document = domNode.getOwnerDocument();
                    
                    	if(!Environment.isUUID()) {
	                        // Outside UUID mode the root id becomes the template's last path
	                        // segment, '_' and the content node's jcr:uuid. For example, template
	                        // '/t/basic' gives 'basic_' followed by the uuid.
	                        String id = templatePath.substring(templatePath.lastIndexOf("/") + 1) + "_" + newMapContent.getProperty("jcr:uuid").getString();
	                        document.getDocumentElement().setAttribute("id", id);
                    	}
						// A {marker} inside the title is substituted first. Only when none exists
						// are all children removed and replaced by one text node holding the
						// title.
						if (!MarkerUtil.replaceMarkerWithTitle(domNode, title)) {
							Text titleText = document.createTextNode(title);
							while (domNode.hasChildNodes())
								domNode.removeChild(domNode.getFirstChild());
							domNode.appendChild(titleText);
						}

						// Serialize the document back to the string
						XMLSerializer serializer = new XMLSerializer();
						StringWriter stringOut = new StringWriter();
						serializer.setOutputCharStream(stringOut);

						// Configure to output pretty format
						OutputFormat format = new OutputFormat();
						// Pretty-prints with two-space indentation and a 65-column line width
						// before the XML is written back.
						format.setLineWidth(65);
						format.setIndenting(true);
						format.setIndent(2);
						serializer.setOutputFormat(format);
						serializer.serialize(document);
						String serializedMap = stringOut.toString();
						// Resolves the new map as a JcrResource through ReferenceFactory with a
						// null first argument, then overwrites its content with the UTF-8
						// serialised XML.
						resource = ReferenceFactory.getInstance()
								.getReference(null, newMapPath)
								.accept(rf);
						resource.writeStreamToResource(IOUtils.toInputStream(serializedMap, StandardCharsets.UTF_8.toString()));

						session.save();
					} else {
						throw new IllegalStateException("No title element found in the template");
					}
				}
			} catch (IllegalStateException e) {
				// Here an IllegalStateException, including the missing-title case, only discards
				// unsaved title edits and logs. The map stays created and its path is still
				// returned.
				session.refresh(false);
				LOG.warn("Unable to set title for " + newMapPath + " from map template due to {}", e.getMessage());
			}
            newMapContent.setProperty("jcr:lastModifiedBy",session.getUserID());
			session.save();
			return newMapPath;
		}

		catch (UUIDExistsException e) {
			// UUIDExistsException and IllegalStateException propagate unchanged, while any other
			// exception is wrapped in ApplicationException.
			throw e;
		}

		catch (IllegalStateException e) {
			throw e;
		}

		catch (Exception e) {
			throw new ApplicationException("Failed to create map without dependencies", e);
		}
		
	}
}
