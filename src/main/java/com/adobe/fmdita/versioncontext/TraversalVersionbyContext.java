/*
 * Walks breadth-first from a list of root nodes through the references of their versions,
 * resolving which version each node's context selects and collecting that version's data. A queue
 * of ContextNode pairs carries each node with the context it is resolved under: roots and map
 * dependents get the direct context, and other refs get a copy of the indirect context with its
 * pickAutomatically date raised to the referring version's date. Each path is processed once. The
 * result maps each path to its title, kind, selected version data, all version names and path. One
 * VersionContextManager is reused for every node and reset by setPath and setContext.
 */
package com.adobe.fmdita.versioncontext;

import com.adobe.fmdita.baselines.VersionData;
import com.adobe.fmdita.common.DitaReferenceProvider;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraversalVersionbyContext {

  /**
   * Nodes seeded into the queue at construction; the first one's session is used to read every
   * node in the traversal.
   */
  protected List<Node> rootNode;
  /**
   * Pending nodes, taken from the front; populateRefList may replace a pending entry to give its
   * node a new context.
   */
  private ArrayDeque<ContextNode> queue;
  /**
   * Context for roots and map dependents; this same map instance is shared by all of their queue
   * entries.
   */
  private final LinkedHashMap<String, Object> directContext;
  /**
   * Template for ordinary refs; updatePickAutomatically copies it and never changes it.
   */
  private final LinkedHashMap<String, Object> indirectContext;
  
  protected static final Logger LOG = LoggerFactory.getLogger(TraversalVersionbyContext.class);

      /**
   * Constructor of TraversalVersionByContext
   *
   * @param rootNode        list of root nodes to traverse deeply
   * @param directContext   direct context set by user
   * @param indirectContext context derived from parent context
   */
  public TraversalVersionbyContext(List<Node> rootNode, LinkedHashMap<String, Object> directContext, LinkedHashMap<String, Object> indirectContext) {
    this.rootNode = rootNode;
    this.directContext = directContext;
    this.indirectContext = indirectContext;
    queue = new ArrayDeque<>();
    this.rootNode.stream().forEach(el->{
      queue.add(new ContextNode(el,directContext));
    });
  }

  /**
   * Pairs a node with the context that selects its version; the context can be swapped with
   * setContext.
   */
  public static class ContextNode{
    private final Node node;
    private LinkedHashMap<String, Object> context;

    ContextNode(Node node,LinkedHashMap<String, Object> context){
      this.node = node;
      this.context = context;
    }
    public Node getNode(){
      return this.node;
    }
    public LinkedHashMap<String, Object> getContext(){
      return this.context;
    }
    //only update prop on set called
    public void setContext(LinkedHashMap<String,Object> context){
        this.context = context;
    }

  }
  /**
   * Linear scan of the queue by node equality; returns null when the node is not pending,
   * including nodes already taken off the queue.
   */
  private ContextNode getContextNode(Node node){
    return queue.stream().filter(el-> node.equals(el.node)).findAny().orElse(null);
  }

  /**
   * Returns an empty map when there are no roots. Otherwise it drains the queue, and the refs of
   * each selected version are appended, so nodes are handled level by level. With
   * autoCreateVersion set, a node with no version history, or whose base version is still the root
   * version, first gets a revision. A node whose context selects no version or the root version
   * aborts the whole walk with ApplicationException, and every other failure is wrapped the same
   * way.
   */
  public Map<String, Object> traverse(ResourceResolver resolver, Boolean autoCreateVersion) throws ApplicationException{
    Map<String, Object> versionData = new HashMap<>();
    Session session;
    try{
      HashMap<String,Node> visited = new HashMap<>();
      if (rootNode.isEmpty()){
        return versionData;
      }
      session = rootNode.get(0).getSession();
      VersionManager vm = session.getWorkspace().getVersionManager();
      
      DitaReferenceProvider refProvider = new DitaReferenceProvider();
     
      // Built with the direct context; if that map is empty, the constructor puts latest=true into
      // it, so roots and map dependents then resolve to the newest version.
      VersionContextManager vContextManager = new VersionContextManager(vm, directContext);
      while (!queue.isEmpty()) {
        ContextNode currContextNode = queue.pollFirst();
        Node currNode = currContextNode.getNode();
        String currNodePath = currNode.getPath();
        LOG.debug("currently processing path {} for refs ",currNodePath);
        
        // A path reached again, through another ref or a duplicate root, is skipped, so the first
        // context it was processed with wins and reference cycles end.
        if (visited.containsKey(currNodePath)){
          continue;
        }
        visited.put(currNodePath, currNode);
        Map<String, Object> itemData = new HashMap<>();
        Map<String, Object> versions = new HashMap<>();

        // If revision creation fails, only a log line results and the node is recorded with no
        // versions.
        if (!session.getNode(currNodePath).hasProperty("jcr:versionHistory") && autoCreateVersion) {
            createVersion(resolver, currNodePath);
        }

        if (session.getNode(currNodePath).hasProperty("jcr:versionHistory")) {
            // Without a real version here, a history holding only the root version would resolve
            // to null or to the root version, and the checks below would throw.
            if(vm.getBaseVersion(currNodePath).getName().equals("jcr:rootVersion") && autoCreateVersion){
                createVersion(resolver, currNodePath);
            }
            // setPath has to come before setContext: each call rebuilds the strategy registry, and
            // the rebuild reads the path.
            vContextManager.setPath(currNodePath);
            vContextManager.setContext(currContextNode.getContext());
            Version currentVersion = vContextManager.resolveVersion();
            if (currentVersion == null) {
                LOG.debug("Could not resolve version for {}",currNodePath);
                throw new ApplicationException("Could not resolve version for" + currNodePath) ;
            }

            String versionName = currentVersion.getName();
            if("jcr:rootVersion".equals(versionName)) {
                LOG.debug("Could not resolve version for {} ",currNodePath);
                throw new ApplicationException("Could not resolve version for" + currNodePath);
            }
            //get data for version populated for this node path
            Map<String, Object> version = VersionData.fetchVersionData(currentVersion, refProvider, session, currNode);
            // Records whether the last context key tried was pickAutomatically.
            version.put(VersionContextManager.PICK_AUTOMATICALLY, vContextManager.getPickAuto());
            // Queues this version's refs that are not yet visited, with contexts derived from this
            // version's date.
            populateRefList(version, visited, session);
            versions.put(versionName, version);
        }
        // Nodes without a version history are still recorded, with an empty versions map.
        itemData.put("title", getItemName(currNodePath, session));
        itemData.put("kind", getItemType(currNodePath));
        itemData.put("versions", versions);
        // Lists every version name of the node, not only the selected one.
        itemData.put("versionHeirarchy", getAllVersions(currNodePath, vm));
        itemData.put("coPath", currNodePath);
        versionData.put(currNodePath, itemData);
      }
      return versionData;
    }catch(RepositoryException ex){
      LOG.debug("Failed to traverse versions",ex);
      throw new ApplicationException("Failed to traverse versions"+ex.getMessage());
    }
    catch(Exception ex){
      LOG.debug("Failed to traverse versions",ex);
      throw new ApplicationException("Failed to traverse versions"+ex.getMessage());
    }

  }

  /**
   * For each ref path, refs missing from the repository or already visited are skipped. A ref not
   * yet queued is added with the direct context if it is a map dependent, or else with a copy of
   * the indirect context whose pickAutomatically date is raised to at least this version's date. A
   * queued ref whose context has pickAutomatically is moved to the back with its date raised; a
   * queued ref without that key keeps its place and its context. Example: indirect
   * {pickAutomatically: null} and version date 1500 queue the ref with {pickAutomatically: 1500}.
   */
  private void populateRefList(Map<String, Object> version, HashMap<String, Node> visited, Session session){
    try{
      List<String> versionRefs = (List<String>)version.get("refs");
      List<String> mapDependents = (List<String>)version.get("mapdependents");
      // The version's date is read as epoch milliseconds; it is the time that pickAutomatically
      // contexts are raised to.
      Long verTime = Long.parseLong(version.get("date").toString());
      if(versionRefs!=null){
        for(String refPath: versionRefs){
          if (!session.nodeExists(refPath)) {
            LOG.error("Referenced path {} not found", refPath);
            continue;
          }
          Node versionNode = session.getNode(refPath);
          ContextNode cn = getContextNode(versionNode);
          if (visited.containsKey(refPath))
              continue;
          if (cn==null) {
            if(mapDependents.contains(refPath))
                queue.add(new ContextNode(versionNode, directContext));
            else
                queue.add(new ContextNode(versionNode, updatePickAutomatically(indirectContext,verTime)));
          } else if (cn.context.containsKey(VersionContextManager.PICK_AUTOMATICALLY)) {
            // The queued node's context, with its date raised, goes with the node re-queued.
            LinkedHashMap<String, Object> newContext = cn.context;
            // ContextNode does not override equals, so this removes that exact entry, by identity.
            queue.remove(cn);
            queue.add(new ContextNode(versionNode,updatePickAutomatically(newContext,verTime)));
          }
        }
      }
    }catch(PathNotFoundException ex){
      // A missing or unreadable ref is skipped above, alone; another lookup failure skips the
      // remaining refs of this version and is only logged.
      LOG.debug("Path not found exception",ex);
      LOG.error("Path not found exception", ex.getMessage());
    }catch(RepositoryException ex){
      LOG.debug("Repository Exception",ex);
      LOG.error("Repository Exception", ex.getMessage());
    }
  }

  /**
   * Returns a copy of the given map, changed only if the key is present. It keeps the later
   * time: stored 1000 with verTime 1500 gives 1500, with verTime 900 stays 1000. Nodes that
   * share the given map keep its value.
   */
  private LinkedHashMap updatePickAutomatically(LinkedHashMap context, Long verTime){
    context = new LinkedHashMap(context);
    if(context.containsKey(VersionContextManager.PICK_AUTOMATICALLY)){
        Object currDate = context.get(VersionContextManager.PICK_AUTOMATICALLY);
        // A null stored value counts as unset and takes verTime outright.
        if(currDate == null){
            context.replace(VersionContextManager.PICK_AUTOMATICALLY, verTime);
        } else{
            Long pickAutoTime = Long.parseLong(currDate.toString());
            if (verTime > pickAutoTime){
                context.replace(VersionContextManager.PICK_AUTOMATICALLY, verTime);
            }
        }
    }
    return context;
  }
  /**
   * Version names in history iterator order, without the root version; an error is logged, and the
   * names gathered so far, possibly none, are returned.
   */
  private List<String> getAllVersions(String currNodePath, VersionManager vm) {
    List<String> versionHierarchy = new ArrayList<>();
    try {
        VersionHistory vHistory = vm.getVersionHistory(currNodePath);
        VersionIterator vIter = vHistory.getAllVersions();
        while (vIter.hasNext()) {
            Version version = vIter.nextVersion();
            if(!"jcr:rootVersion".equals(version.getName()))
                versionHierarchy.add(version.getName());
        }
    }
    catch(Exception ex){
      LOG.debug("Error in fetching all versions",ex);
      LOG.error("Error in fetching all versions" + ex.getMessage());
    }
    return versionHierarchy;
  }
  /**
   * Creates a revision through the DAM Asset API with an empty label and comment, then drops any
   * label named after the new version. All failures, including a path that is not an asset
   * resource, are only logged.
   */
  private void createVersion(ResourceResolver resolver, String currNodePath){
      try {
          LOG.debug(" create first version  for path {} ", currNodePath);
          Asset asset = resolver.getResource(currNodePath).adaptTo(Asset.class);
          Revision revision = asset.createRevision("", "");
          deleteLabel(resolver, revision, currNodePath);
      } catch(Exception e) {
         LOG.debug("Could not auto create version for {}", currNodePath,e);
         LOG.error("Could not auto create version for " + currNodePath +" due to : "+e.getMessage());
      }
  }
  /**
   * Only when the revision's label contains the version name is that name removed as a label from
   * the node's version history; errors are only logged.
   */
  private void deleteLabel(ResourceResolver resolver, Revision revision, String path) {
      try {
        Session session = resolver.adaptTo(Session.class);
        Version ver = revision.getVersion();
        String verName = ver.getName();
        String addedLabel = revision.getLabel();
        if (addedLabel.contains(verName)) {
            VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
            versionHistory.removeVersionLabel(verName);
          }
       }catch(Exception ex){
            LOG.debug("Error in deleting label",ex);
            LOG.error("Error in deleting label"+ex.getMessage());
      }
  }
  /**
   * Classified by path extension alone; for example "fig.png" gives "PNG Image", and an unknown
   * extension gives an empty string.
   */
  private String getItemType(String itemNodePath) {
    //check the extension of item
    if(FileUtils.isDitaMapExtension(itemNodePath)) {
      return "Ditamap";
    } else if(FileUtils.isDitaTopicExtension(itemNodePath)) {
      return "Dita Topic";
    } else if(FileUtils.isImageFileExtension(itemNodePath)) {
      return FilenameUtils.getExtension(itemNodePath).toUpperCase() + " Image";
    } else {
      return "";
    }
  }
  /**
   * Uses fmditaTitle on jcr:content, or when it is missing or empty the file name without its
   * extension, so /a/b/guide.dita gives "guide". Returns null if jcr:content cannot be read.
   */
  private String getItemName(String itemNodePath, Session session) {
    try {
      Node itemNode = session.getNode(itemNodePath+"/"+"jcr:content");
      String title = NodeUtils.getNodeProperty(itemNode, "fmditaTitle") != null? NodeUtils.getNodeProperty(itemNode, "fmditaTitle").getString(): "";
      if (StringUtils.isEmpty(title)) {
        title = itemNodePath.substring(itemNodePath.lastIndexOf("/")+1);
        title = FilenameUtils.removeExtension(title);
      }
      return title;
    } catch (RepositoryException e) {
      LOG.debug("Error in getting item name", e);
      return null;
    }
  } 
}
