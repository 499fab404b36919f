/*
 * Creates a DITA topic asset in the JCR repository by giving a new asset a copy of a template's
 * jcr:content subtree, then running import processing and, where it applies, setting the title and
 * an id. The public create overloads all lead to the eight-argument version, which does the work
 * inside a block synchronized on ImportServlet.mutex. The order matters: the asset is created, its
 * own jcr:content is removed and saved, and only then is the template's copy put in its place,
 * before the property, doc state and import steps read it. Title and id failures are logged rather
 * than thrown.
 */
package com.adobe.fmdita.ditatopic;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditamaputils.MarkerUtil;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.CORChainException;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.templates.ICreateTemplate;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class CreateDitaTopic implements ICreateTemplate {

     /**
      * Applies only outside UUID mode: the unique name is chosen before the existence check.
      */
     boolean bCreateUnique = false;

     public void setCreateUnique(boolean bCreateUnique) {
        this.bCreateUnique = bCreateUnique;
    }

    protected static final Logger log = LoggerFactory.getLogger(CreateDitaTopic.class);
    /**
     * Matches title elements directly under a root element whose class attribute contains
     * 'topic/topic'. setTitleFromTemplate uses only the first match, and because this method is
     * protected a subclass can return a different expression.
     */
    protected String getTitleXPath() {
        return("/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')]");
    }

    /**
     * Always passes isTemplate as true and always returns true, so a failure shows up only as an
     * exception.
     */
    public boolean create(Session session, String title, String newTopicPath, String path, ResourceResolver resolver) throws ApplicationException,
            RepositoryException, UUIDExistsException {
            create(session, title, newTopicPath, path, resolver, true);
            return true;
    }
    
    /**
     * Builds a new AssetManagerFacade from the resolver and turns postprocessing on, so the import
     * path runs instead of createForTemplate.
     */
    @Override
    public void create(Session session, String title, String newTopicPath, String templatePath, ResourceResolver resolver,Boolean isTemplate) throws ApplicationException, UUIDExistsException, RepositoryException {
        AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
        create(session,title,newTopicPath,templatePath,resolver,isTemplate,true,assetMgr);
    }

    @Override
    public void create(Session session, String title, String newTopicPath, String templatePath, ResourceResolver resolver,Boolean isTemplate, boolean postprocess, AssetManagerFacade assetMgr) throws ApplicationException, UUIDExistsException, RepositoryException {
        	try {
            // outside UUID mode, pick a unique file name when requested
            if(bCreateUnique && !Environment.isUUID())
                newTopicPath = NodeUtils.getUniqueFileName(newTopicPath, session);
            // Because ItemExistsException is a RepositoryException, it passes through the
            // RepositoryException catch unchanged instead of being wrapped. The metadata cleanup
            // runs first and saves on its own, since nothing after the throw would save it.
            if(session.itemExists(newTopicPath)) {
            	cleanUpMetadataNodeUnusedProperties(newTopicPath, isTemplate, session); /* clean the old properties left on the template metadata */
                throw new ItemExistsException();
            }
            synchronized (ImportServlet.mutex) {
            log.debug("Creating dita topic, title : {}, path : {}, templatePath : {}, isTemplate : {}, postprocess : {}",title, newTopicPath, templatePath, isTemplate, postprocess);
            // refresh to make sure we have the latest version of the node
            session.refresh(true);
			ImportServlet.isValidForCreation(newTopicPath, session);
			String mimeType;
			// The asset is created with no content. Its jcr:content is then removed and saved so
			// that copyJcrContentSubtree can add the template's copy under that same name.
			assetMgr.createAsset(newTopicPath, null, "application/xml", true);
			Node topicNode = session.getNode(newTopicPath);
			Node jcrNode = topicNode.getNode("jcr:content");

			jcrNode.remove();
			session.save();
			copyJcrContentSubtree(session, newTopicPath, templatePath);
            NodeUtils.updateJcrPropertiesForNewAsset(session, newTopicPath,isTemplate);

            NodeUtils.enableDocIdUpdate(newTopicPath, session,true);
            removeCopiedDocstateProperty(newTopicPath,session);
            
            
            // Both branches read the original rendition's binary, which came with the template
            // copy. Postprocessing takes its mime type from the node, while createForTemplate
            // always uses application/xml.
            if(postprocess) {
				mimeType = com.adobe.aem.guides.common.NodeUtils.getMimeType(session, newTopicPath);
				InputStream is = session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content")
						.getProperty("jcr:data").getBinary().getStream();
				ImportServlet.create(newTopicPath, null, is, mimeType, resolver, false);
			}
            else
                createForTemplate(session,newTopicPath,resolver);

            // Titles are written only into non-template topics. The id stamp is skipped in UUID
            // mode. The final save persists whatever these steps left pending, including
            // setNewTopicProperties' changes, which that method does not save itself.
            if (!isTemplate)
                setTitleFromTemplate(title, newTopicPath, session);
            if (!Environment.isUUID())
                setNewTopicProperties(newTopicPath, templatePath, session);
            session.save();
            }//synch
        	}
        	catch (UUIDExistsException exc) {
        		throw exc;
        	}
        	catch (RepositoryException rex) {
        		throw rex;
        	}
        	catch (Exception exc) {
        		throw new ApplicationException("Failed to create dita topic", exc);
        	}
    }

    /**
     * Copies the template's jcr:content as a child named jcr:content of the new topic node, so the
     * target must not already have one.
     */
    void copyJcrContentSubtree(Session session, String newTopicPath, String templatePath) throws RepositoryException {
        JcrUtil.copy(session.getNode(templatePath + "/" + "jcr:content"), session.getNode(newTopicPath), "jcr:content");
    }

    /**
     * Uses a new AssetManagerFacade built from the resolver, not the one the caller passed to
     * create.
     */
    void createForTemplate(Session session,String newTopicPath,ResourceResolver resolver) throws UUIDExistsException, RepositoryException,CORChainException, ApplicationException{
        InputStream is = session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream();
        AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
        ImportServlet.createForTemplates(newTopicPath,is, "application/xml",resolver, assetMgr);
    }

    /**
     * Passes a null state for this single path to ProfileService.setdocstates. Any failure is
     * logged at info level and creation continues.
     */
    private void removeCopiedDocstateProperty(String topicPath, Session session){
        try{
                ProfileService.setdocstates(new String[]{topicPath}, null, session, false);
        }catch (Exception e)
        {
            log.info("Error: ", e);
        }
    }

    /**
     * The inner try writes the title into the XML and, if that fails, falls back to the metadata.
     * The outer try only logs failures of that fallback. For example, with the title "Intro", the
     * first title element gets "Intro", either where the marker was or as its only text. The XML
     * is then serialized and written both as jcr:data and through the JcrResource, and saved. An
     * empty title changes nothing.
     */
    private void setTitleFromTemplate(String title, String newTopicPath, Session session) {
        try {
            try {
                Node newTopic = session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content");
                // A null title throws a NullPointerException here, which the inner catch handles.
                // The fallback then writes nothing, because isBlank(null) is true.
                if (title.length() != 0) {
                    DitaDoc ditadoc = new DitaDoc(session.getNode(newTopicPath));
                    NodeList nodeList = (NodeList) ditadoc.query(getTitleXPath(), XPathConstants.NODESET);
                    // Throwing here moves control to the inner catch, so a template without a
                    // title element still gets the title into dc:title.
                    if (nodeList.getLength() == 0) {
                        throw new ApplicationException("No title element found in the template");
                    }
                    org.w3c.dom.Node domNode = nodeList.item(0);
                    Document document = domNode.getOwnerDocument();
                    // The title element's children are replaced by one text node only when
                    // replaceMarkerWithTitle returns false.
                    if(!MarkerUtil.replaceMarkerWithTitle(domNode, title)) {
                        Text titleText = document.createTextNode(title);
                        while (domNode.hasChildNodes()) {
                            domNode.removeChild(domNode.getFirstChild());
                        }
                        domNode.appendChild(titleText);
                    }
                    // The document is serialized in its own encoding, while the stream handed to
                    // the resource below is encoded as UTF-8.
                    String serializedTopic = IOUtils.toString(ditadoc.serialize(), ditadoc.getEncoding());

                    JcrResource resource = ReferenceFactory.getInstance().getReference(null, newTopicPath).accept(ResourceFactory.getInstance(session));
                    newTopic.setProperty("jcr:data", serializedTopic);
                    // The pattern gives a local timestamp with milliseconds and a zone offset,
                    // stored as a string property.
                    newTopic.setProperty("jcr:lastModified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
                    newTopic.setProperty("jcr:lastModifiedBy", session.getUserID());
                    resource.writeStreamToResource(IOUtils.toInputStream(serializedTopic, StandardCharsets.UTF_8.toString()));
                    session.save();
                }
            }catch (Exception e){
                log.info("Error: Unable to set title for {} from topic template due to",newTopicPath,e);
                // discard pending changes before saving again
                session.refresh(false);
                // if title is not set from template, set it in the metadata
                if(!StringUtils.isBlank(title)){ //set metadata title only if it exists
                    session.getNode(newTopicPath +"/jcr:content/metadata").setProperty("dc:title", title);
                    session.save();
                }
            }
        } catch (Exception e) {
            log.warn("Error: ",e);
        }
    }

    /**
     * Builds the id from the last segment of templatePath, an underscore and the jcr:uuid of the
     * rendition content node. For example, "/templates/concept.dita" with uuid "u1" gives
     * "concept.dita_u1". If jcr:uuid is missing, getProperty throws and the outer catch only logs
     * it. Parse and IO errors are logged, and lastModifiedBy is still set. Nothing is saved here.
     */
    void setNewTopicProperties(String newTopicPath, String templatePath, Session session) {
        try {
            Node newTopic = session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content");
            String id =  templatePath.substring(templatePath.lastIndexOf("/")+1) + "_" + newTopic.getProperty("jcr:uuid").getString();
            try {
                InputStream is = new DomUtils().addIdToXML(newTopic.getProperty("jcr:data").getBinary().getStream(), id);
                JcrResource resource = ReferenceFactory.getInstance().getReference(null, newTopicPath).accept(ResourceFactory.getInstance(session));
                newTopic.setProperty("jcr:lastModified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
                newTopic.setProperty("jcr:lastModifiedBy", session.getUserID());
                resource.writeStreamToResource(is);
            } catch (IOException e) {
                log.warn("Error: Encountered IO Exception", e);
            } catch (SAXException e) {
                log.warn("Error: Encountered an error while parsing", e);
            } catch (ParserConfigurationException e) {
                log.warn("Error: Encountered an error while configuring parser", e);
            }
            newTopic.setProperty("jcr:lastModifiedBy", session.getUserID());
        }
        catch (Exception ex) {
            log.warn("Error: ",ex);
        }
    }
    
    /**
     * Removes the dc:modified, jcr:lastModified and jcr:lastModifiedBy properties
     * from the metadata node of an existing template, if present.
     * @param newTopicPath
     * @param isTemplate
     * @param session
     */
    void cleanUpMetadataNodeUnusedProperties(String newTopicPath, boolean isTemplate, Session session) {
    	String metadataNodePath = newTopicPath + "/jcr:content/metadata";
		try {
			// Acts only for templates whose metadata node exists. It saves at once because create
			// throws right after this call returns.
			if (isTemplate && session.nodeExists(metadataNodePath)) {
				Node metadataNode = session.getNode(metadataNodePath);
				NodeUtils.removePropertyIfExists(metadataNode, "dc:modified");
				NodeUtils.removePropertyIfExists(metadataNode, "jcr:lastModified");
				NodeUtils.removePropertyIfExists(metadataNode, "jcr:lastModifiedBy");
				session.save();
			}
		} catch (RepositoryException e) {
			log.error("Error in clearing old timestamps from template");
		}
    }
}
