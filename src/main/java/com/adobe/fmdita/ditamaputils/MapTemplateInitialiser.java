package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.common.AssetType;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeFilter;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.NodeVisitor;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.adobe.fmdita.templates.CreateTemplateFactory;
import com.adobe.fmdita.templates.ICreateTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for creating map from maps-template and creating dependencies
 * like topics and other maps used in the maps-template.
 * Common scenario of map template is 
 *              master map creating (nested)submaps
 *              submap creating topics
 * Hence we call master map as old map and submaps as dependant maps and topics as dependant topics to explain code in this class further
 *
 */
@Component
@Service(value=MapTemplateInitialiser.class)
@Properties({ @Property(name = "service.description", value = "Generates assets referred in map-template used for creating map"),
              @Property(name = "service.vendor", value = "Adobe")})
public class MapTemplateInitialiser{
    
	@Reference
	CreateTemplateFactory createTemplateFactory;
	
	@Reference
	ReProcessAssetHandler reProcessAssetHandler;
	
	@Reference
    XmlEditorConfigService xmleditorutil;
	
	@Reference
	LinkManager linkManager;
	
	@Reference
	ConfigManagerUtil cfgMgr;
	
	@Reference
	DxmlUtilityService dxmlUtilityService;
	
	@Reference
	SessionUtils sessionUtils;
	
	protected static final Logger LOG = LoggerFactory.getLogger(MapTemplateInitialiser.class);
	
	/**
	 * Creates the map from the map template, then creates dependent topics, maps
	 * and then finally updates all links where required
	 * 
	 * @param name
	 * @param title
	 * @param parentPath
	 * @param templatePath
	 * @param resourceResolver
	 * @return path of old map
	 * @throws ApplicationException
	 * @throws IllegalStateException
	 * @throws UUIDExistsException
	 */
	public String createMapWithDependencies(String name, String title, String parentPath, String templatePath,ResourceResolver resourceResolver)throws ApplicationException, IllegalStateException, UUIDExistsException{
		try {
			Session session=resourceResolver.adaptTo(Session.class);
			// The session and resolver are switched to save-as-workflow-process before any asset
			// is created. They are reverted before the DAM update workflow is triggered, and in the
			// finally block when creation fails (the session is the resolver's).
			sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
			sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resourceResolver);
			boolean bCreateUniqueName = PropertiesUtil.toBoolean(xmleditorutil
					.getConfig("xmleditor.uniquefilenames"), false);
			String mapPath = dxmlUtilityService.createMapWithoutDependencies(name,title,parentPath,templatePath,session,resourceResolver,bCreateUniqueName);
			generateDependencies(mapPath,templatePath,session,resourceResolver);
			sessionUtils.revertSessionToSaveAsWorkflowProcess(session);
			sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(resourceResolver);
			ReProcessAssetHandler.getInstance().triggerDamUpdateWorkflow(session, mapPath);
			return mapPath;
		} catch (RepositoryException e) {
			LOG.error("Error : RepositoryException while creating dependencies for {} ",name,e);
		} catch (UUIDExistsException | IllegalStateException e) {
			throw e;
		} catch (Exception e){
			throw new ApplicationException(e.getMessage(),e);
		} finally {
			try {
				sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(resourceResolver);
			} catch (RepositoryException e) {
				LOG.warn("Error : RepositoryException while reverting the session for {} ",name,e);
			}
		}
		return "";
	}
	
	/**
	 * generates dependencies like maps and topics from maptemplaterootpath
	 * @param mapPath
	 * @param templatePath
	 * @param session
	 * @param resourceResolver
	 */
	public void generateDependencies(String mapPath, String templatePath, Session session, ResourceResolver resourceResolver) {
		try {
			Node mapTemplateNode = session.getNode(templatePath);
			Map<String, List<String>> dependantMapTemplates = new HashMap<>();
			dxmlUtilityService.getdependencies(getNodeFilter(),getNodeVisitor(dependantMapTemplates),mapTemplateNode);
			if(dependantMapTemplates == null) return;
			Map<String, String>referredAssetsMap = new HashMap<>();//the map to store the path of dependent assets with the created map or topic 
			for(Entry<String, List<String>> dependantMapTemplate :dependantMapTemplates.entrySet()){
				
				// The map template itself is also a key in the dependency map. It points to the
				// map already created by the caller. Every other key is a submap template, and
				// each one gets a new map of its own.
				if(templatePath.equals(dependantMapTemplate.getKey())){
					referredAssetsMap.put(dependantMapTemplate.getKey(), mapPath);
					createAndUpdateTopics(mapPath,dependantMapTemplate.getValue(),resourceResolver,referredAssetsMap);//add topics from old maps
				}else{
					
					String newMapPath = createMapFromMaptemplate(mapPath,dependantMapTemplate.getKey(),resourceResolver);
					referredAssetsMap.put(dependantMapTemplate.getKey(), newMapPath);
					createAndUpdateTopics(newMapPath,dependantMapTemplate.getValue(),resourceResolver,referredAssetsMap);
				}
			}
			// Links are rewritten only after every template path has a created counterpart in
			// referredAssetsMap. Rewriting earlier would leave references to assets that are not
			// yet mapped.
			updateAssets(referredAssetsMap,session);
		} catch (RepositoryException e) {
			LOG.warn("Error : Repository exception while updating links for node {} created from template {} ",mapPath,templatePath,e);
		}
		
	}

	/**
	 * updates assets(maps, topics) which are used in the map
	 * @param referredAssetsMap
	 * @param session
	 * @throws RepositoryException 
	 */
	public void updateAssets(Map<String, String> referredAssetsMap,Session session) throws RepositoryException {
		Map<String, String> referenceMap = new HashMap<>();
		for(String asset : referredAssetsMap.keySet()){
			String assetNew = referredAssetsMap.get(asset);
			LOG.debug("Adding {} and {} in reference map ",asset,assetNew);
			// Template paths and created paths are turned into UUID-with-extension references. If
			// either side of a pair is blank, that pair is dropped, so an asset whose creation
			// returned "" never takes part in the rewrite.
			String assetReference = dxmlUtilityService.getUUIDWithExtension(asset, session);
			String assetNewReference = dxmlUtilityService.getUUIDWithExtension(assetNew, session);
			if(StringUtils.isNotBlank(assetReference) && StringUtils.isNotBlank(assetNewReference)){
				referenceMap.put(assetReference, assetNewReference);
			}else{				
				LOG.debug("the uuid with extension {} or {} was null ",(StringUtils.isNotBlank(assetReference)? assetReference:""),(StringUtils.isNotBlank(assetNewReference)? assetNewReference:""));
			}
		}
		// srcPaths[k] and destPaths[k] come from the same entry, so the two arrays stay
		// index-aligned. For example, 2 mappings give two arrays of length 2.
		String[] srcPaths = new String[referenceMap.size()];
		String[] destPaths = new String[referenceMap.size()];
		int i=0;
		for(Entry entry : referenceMap.entrySet()){
			srcPaths[i]=entry.getKey().toString();
			destPaths[i++]=entry.getValue().toString();
		}
		// fixLinks is called once per mapping key with the full source and destination arrays. If
		// one key fails, the error is logged and the remaining keys are still processed.
		for(String key : referenceMap.keySet()){
			try {
				linkManager.fixLinks(key,srcPaths,destPaths,"",false,true, new HashSet<String>(),true);
			} catch (Exception e) {
				LOG.warn("Error while patching links for asset {}",key,e);
			} 
		}
		// A single save persists the created assets and all link rewrites together.
		session.save();
	}

	/**
	 * creates topics and updates links for these topics from maptemplate node
	 * @param newMapPath
	 * @param dependencies
	 * @param resolver
	 * @param referredAssetsMap
	 */
	public void createAndUpdateTopics(String newMapPath, List<String> dependencies, ResourceResolver resolver,Map<String,String> referredAssetsMap){
		// A null or empty dependency list creates nothing.
		if(CollectionUtils.isEmpty(dependencies)) return;
		Session session = resolver.adaptTo(Session.class);
		try {
			for(String dependency : dependencies){
				// referredAssetsMap is shared across all maps of one run, so a topic template
				// referred to by several maps is created only once. Because HashMap iteration
				// order is unspecified, the topic lands under the folder of whichever referring
				// map is processed first.
				if(isTopicTemplatePath(dependency,session)&& !referredAssetsMap.containsKey(dependency)){
					Node ditaTemplateNode = session.getNode(dependency);
					String name = ditaTemplateNode.getName();
					// Each topic template must have a jcr:content child with a templateTitle
					// property. If it is missing, the resulting RepositoryException ends the loop
					// for this map.
					String title = ditaTemplateNode.getNode("jcr:content").getProperty("templateTitle").getString();
					// The folders must exist before getUniqueNodeNameWithExtension calls
					// session.getNode on the parent path.
					String hierarchicalParentPath = getHierarchicalParent(session.getNode(newMapPath),dependency,session);
					NodeUtils.PrepareFolders(session,hierarchicalParentPath,true);
					String topicPath = createTopicFromTopicTemplate(name,title,hierarchicalParentPath,dependency,resolver);
					referredAssetsMap.put(dependency, topicPath);
				}
			}
		} catch (RepositoryException e) {
			LOG.warn("Repository exception while creating/updating topics for {}",newMapPath,e);
		}
	}
	
	/**
	 * returns path where map or topic should be stored under hierarchical parent
	 * where hierarchy is maintained using maps-template.
	 * for eg. if /content/dam/dita-templates/maps/map.dita has /content/dam/dita-templates/topics/folder/topic1.dita as child
	 * then topic1.dita is stored under (parent of created map)/folder/topic1.dita
	 * @param node
	 * @param referredTemplateAsset
	 * @param session
	 */
	public String getHierarchicalParent(Node node,String referredTemplateAsset,Session session){
		// The topics and maps template roots both derive from the "topic.templates" config, which
		// defaults to /content/dam/dita-templates. Example: the parent
		// /content/dam/dita-templates/topics/folder becomes "/folder", so with a map at
		// /content/dam/proj/m.ditamap the result is /content/dam/proj/folder. A parent under
		// neither root is appended in full.
		String topicsTemplatePath = PathUtils.appendPath(PropertiesUtil.toString(cfgMgr
				.getConfig("topic.templates"), "/content/dam/dita-templates"),
				"topics");
		String mapsTemplatePath = PathUtils.appendPath(PropertiesUtil.toString(cfgMgr
				.getConfig("topic.templates"), "/content/dam/dita-templates"),
				"maps");
		try {
			String referredAssetParent = session.getNode(referredTemplateAsset).getParent().getPath();
			if(PathUtils.isDescendant(referredAssetParent,
					topicsTemplatePath)){
				referredAssetParent = referredAssetParent.substring(topicsTemplatePath.length());
			}else if(PathUtils.isDescendant(referredAssetParent,
					mapsTemplatePath)){
				referredAssetParent = referredAssetParent.substring(mapsTemplatePath.length());
			}
			return node.getParent().getPath() + referredAssetParent;
		} catch (RepositoryException e) {
			LOG.warn("Error : RepositoryException while creating hierarchical path for node {} for referred asset {}",node,referredTemplateAsset,e);
		}
		// Returns "" when the referred template node cannot be read.
		return "";
	}
	
	/**
	 * Creates Topic from topic template
	 * @param name
	 * @param title
	 * @param parentPath
	 * @param templatePath
	 * @param resolver
	 * @return what path was used to create topic
	 */
	public String createTopicFromTopicTemplate(String name,String title,String parentPath,String templatePath,ResourceResolver resolver){
        String topicPath = "";
        try {
        	Session session = resolver.adaptTo(Session.class);
            boolean bCreateUniqueName = PropertiesUtil.toBoolean(xmleditorutil
                    .getConfig("xmleditor.uniquefilenames"), false);
            // The name is made unique within the parent so an existing node there is not reused.
            // Only the last segment of the template name is kept.
            name = NodeUtils.getUniqueNodeNameWithExtension(session.getNode(parentPath), FilenameUtils.getName(name));
            String newTopicPath = NodeUrlUtil.appendPath(parentPath, name);
            sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
            ICreateTemplate ditaCreate = createTemplateFactory.getInstance(AssetType.TOPIC);
            ditaCreate.setCreateUnique(bCreateUniqueName);
            ditaCreate.create(session, title, NodeUrlUtil.appendPath(parentPath, name),
                    templatePath, resolver, false);

            reProcessAssetHandler.triggerDamUpdateWorkflow(session, newTopicPath);
            return newTopicPath;
        } catch (RepositoryException e) {
        	LOG.warn("Error : Repository exception while creating topic for {}",NodeUrlUtil.appendPath(parentPath, name),e);
            
        } catch (Exception e){
        	LOG.error("Error : Exception while creating topic for {}",NodeUrlUtil.appendPath(parentPath, name),e);
        }
        // Reached only on failure, so callers receive "" and store it as the created path.
        return topicPath;
    }
    
	/**
	 * Creates maps for dependant maps referred in dependantMapTemplate 
	 * @param mapPath
	 * @param dependantMapTemplate
	 * @param resourceResolver
	 * @throws RepositoryException
	 */
	public String createMapFromMaptemplate(String mapPath,String dependantMapTemplate,ResourceResolver resourceResolver) throws RepositoryException {
		Session session = resourceResolver.adaptTo(Session.class);
		
		Node mapNode = session.getNode(mapPath);
		Node dependantMapTemplateNode = session.getNode(dependantMapTemplate);
		
		String name = dependantMapTemplateNode.getName();
		// A missing jcr:content or templateTitle throws a RepositoryException to the caller. That
		// exception is logged in generateDependencies and ends processing for the whole template.
		String title = dependantMapTemplateNode.getNode("jcr:content").getProperty("templateTitle").getString();
		boolean bCreateUniqueName = PropertiesUtil.toBoolean(xmleditorutil
                .getConfig("xmleditor.uniquefilenames"), false);
		
		String hierarchicalParentPath = getHierarchicalParent(mapNode,dependantMapTemplate,session);
		NodeUtils.PrepareFolders(session,hierarchicalParentPath,true);
		// The unique name is taken only after the folders are prepared, because the parent node
		// must already exist.
		name = NodeUtils.getUniqueNodeNameWithExtension(session.getNode(hierarchicalParentPath), FilenameUtils.getName(name));
		String newMapPath="";
		try {
			newMapPath = dxmlUtilityService.createMapWithoutDependencies(name, title, hierarchicalParentPath, dependantMapTemplate, session, resourceResolver, bCreateUniqueName);
			reProcessAssetHandler.triggerDamUpdateWorkflow(session,newMapPath);
		} catch (Exception e) {
			LOG.warn("Error : Exception while creating new map for {} ",name,e);
		}
		// Stays "" if map creation fails, and createAndUpdateTopics still runs with that value.
		return newMapPath;
	}
	
	// A path counts as a topic template only if it is a DITA template and also lies under the
	// configured topics root.
	public boolean isTopicTemplatePath(String assetPath,Session session){
		String topicsTemplatePath = PathUtils.appendPath(PropertiesUtil.toString(cfgMgr
				.getConfig("topic.templates"), "/content/dam/dita-templates"),
				"topics");
		return FileUtils.isDitaTemplate(assetPath,session) && PathUtils.isDescendant(assetPath, topicsTemplatePath);
	}
	
	// A path counts as a map template only if it is a DITA template and also lies under the
	// configured maps root.
	public boolean isMapTemplatePath(String assetPath,Session session){
		String mapsTemplatePath = PathUtils.appendPath(PropertiesUtil.toString(cfgMgr
				.getConfig("topic.templates"), "/content/dam/dita-templates"),
				"maps");
		return FileUtils.isDitaTemplate(assetPath,session) && PathUtils.isDescendant(assetPath, mapsTemplatePath);
	}
	
	/**
	 * Creates dependencies map for dita maps present in map-template.
	 * populated map has parent node matched with its dependents 
	 * @param dependenciesMap(empty map initialised outside)
	 */
	public NodeVisitor getNodeVisitor(Map<String, List<String>> dependenciesMap) {
		// Every visited parent gets an entry, even one with no topic children, so each map
		// template reached produces a map. Only children with a topic extension are listed.
		return (currSession, parentPath ,childPath) -> {
			dependenciesMap.putIfAbsent(parentPath, new ArrayList<String>());
			if(childPath != null && FileUtils.isDitaTopicExtension(childPath))
				dependenciesMap.get(parentPath).add(childPath);
		};
	}
	
	/**
	 * Used to filter directly dependent maps and traverse to dependent nodes/assets of map template (incl. dependency maps)
	 */
	public NodeFilter getNodeFilter() {
		// Web URLs, missing nodes and non-map-templates are excluded. A repository error also
		// yields false, so the path is skipped instead of aborting the traversal.
		return (session,path)->{
			try {
				return !PathUtils.isWebUrl(path) 
						&& session.nodeExists(path) && isMapTemplatePath(path, session);
			} catch (RepositoryException e) {
			LOG.warn("Error : RepositoryException while accessing node at path {}",path,e);
			}
			return false;
		};
	}

	// The bind and unbind pairs below set and clear the @Reference fields as services come and go.
	protected void bindCreateTemplateFactory(CreateTemplateFactory createTemplateFactory) {
		this.createTemplateFactory = createTemplateFactory;
	}

    protected void unbindCreateTemplateFactory(CreateTemplateFactory createTemplateFactory) {
        // The field is cleared only when the instance being unbound is the one currently held.
        // This way, a late unbind of a replaced service does not null out its successor.
        if (this.createTemplateFactory == createTemplateFactory) {
            this.createTemplateFactory = null;
        }
    }


    protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
		this.reProcessAssetHandler = reProcessAssetHandler;
	}

    protected void unbindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
        if (this.reProcessAssetHandler == reProcessAssetHandler) {
            this.reProcessAssetHandler = null;
        }
    }


    protected void bindXmleditorutil(XmlEditorConfigService xmleditorutil) {
		this.xmleditorutil = xmleditorutil;
	}

    protected void unbindXmleditorutil(XmlEditorConfigService xmleditorutil) {
        if (this.xmleditorutil == xmleditorutil) {
            this.xmleditorutil = null;
        }
    }

    

    protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

    protected void unbindLinkManager(LinkManager linkManager) {
        if (this.linkManager == linkManager) {
            this.linkManager = null;
        }
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }

    protected void bindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
		this.dxmlUtilityService = dxmlUtilityService;
	}

    protected void unbindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
        if (this.dxmlUtilityService == dxmlUtilityService) {
            this.dxmlUtilityService = null;
        }
    }

    protected void bindSessionUtils(SessionUtils sessionUtils) {
		this.sessionUtils = sessionUtils;
	}

    protected void unbindSessionUtils(SessionUtils sessionUtils) {
        if (this.sessionUtils == sessionUtils) {
            this.sessionUtils = null;
        }
    }
}
