/*
 * OSGi service that offers helpers for publishing DITA maps and topics. generateOutput starts one
 * publish workflow per named output preset and records an output-history node for each run.
 * wrapTopicInMap builds a temporary map beside a topic that pulls in a root map's keys, and
 * ifDummyMapWrapRequired tells whether that wrapping is needed. Other helpers build a topic PDF
 * preset, create a temporary history node, and check running local or cloud jobs for the same map
 * and preset. Collaborators arrive through the bind and unbind methods, and activate publishes the
 * instance that getInstance returns.
 */
package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.OutputHistory;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provide util functions for publishing tasks.
 */

@Component
@Service(PublishUtils.class)
public class PublishUtils {

	/**
	 * Used only by generateOutput to open a workflow session for the caller's JCR session.
	 */
	@Reference
	private WorkflowService workflowService;

	/**
	 * Source of the in-process output jobs that checkIfSamePresetOutputGenerationIsRunning scans.
	 */
	@Reference
	private OutputJobManager outputJobManager;

	/**
	 * Sling job manager queried for queued and active cloud publishing jobs.
	 */
	@Reference 
    private JobManager jobManager;
	
	@Reference
	AEMVars aemVars;

	@Reference
	protected SlingRepository repository;
	
	
	/**
	 * Set by activate, so getInstance returns null until the component has been activated.
	 */
	private static PublishUtils instance = null;
	
	public static PublishUtils getInstance(){
		return PublishUtils.instance;  
	}

	public static Gson gson = new Gson();
	
	@Reference
	OutputHistory outputHistory;

	@Reference
	MapTemplateInitialiser mapTemplateInitialiser;

	@Activate
	protected void activate(ComponentContext ctx) {
		instance = this;
	}

	
	protected final static Logger LOG = LoggerFactory.getLogger(PublishUtils.class);
	
	/**
	 * Runs the publish workflow once for each preset name in outputName, creating a history node
	 * first so the workflow can report into it.
	 */
	public void generateOutput(Session session,
			String sourcePath, 
			String outputName) throws ApplicationException {
		String decodedOutputName;
		try {
			// The names arrive URL-encoded; a null value is treated as an empty string rather than
			// failing.
			decodedOutputName = outputName == null ? "" : URLDecoder.decode(outputName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException("Unable to decode output names: ",  e);
		}
		try {
			// Several presets can be requested at once, separated by a pipe, e.g. "pdf%7Chtml5"
			// decodes to "pdf|html5" and yields the names pdf and html5.
			for (String output : MiscUtils.split(decodedOutputName, "\\|")) {
				// A preset is valid only if a node with its name exists under the map's
				// namedoutputs metadata; unknown names are logged and skipped instead of failing
				// the whole call.
				String namedOutputPath = sourcePath + "/jcr:content/metadata/namedoutputs/" + output;
				if (!session.nodeExists(namedOutputPath)) {
					LOG.warn("The preset name {} is not valid for the dita map with path {}", output, sourcePath);
					continue;
				}
	
				// Blank preset names get no history node and no workflow.
				if (session != null && output.trim().length() > 0) {
					Node outputHistoryJcrNode = outputHistory.generateOutputHistoryNode(sourcePath, new State(session))
							.getJcrNode();
					Preset.populateHistoryNode(
							outputHistoryJcrNode,
							sourcePath,
							output,
							true);
					try {
						WorkflowSession wfSession = workflowService.getWorkflowSession(session);
						// The model path is resolved through AEMVars rather than used as a fixed
						// repository path.
						WorkflowModel wfModel = wfSession.getModel(aemVars.getWorkflowModel("/models/publishditamap"));
						WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", sourcePath);
						// The workflow reads these metadata keys to know the operation, which
						// preset to run and where to write its history.
						wfData.getMetaDataMap().put("operation", "GENERATEOUTPUT");
						wfData.getMetaDataMap().put("outputName", output);
						wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryJcrNode.getPath());
						wfSession.startWorkflow(wfModel, wfData);
					} catch (WorkflowException | RepositoryException  e) {
						// If the workflow cannot be started, the history node just created is
						// removed so that no entry is left for a run that never began. The failure
						// is then rethrown, and the catch below logs and wraps it.
						try {
							outputHistoryJcrNode.remove();
							session.save();
						} catch (RepositoryException e1) {
							LOG.warn("Error: Unable to delete outputHistory node", e1);
						}
						throw e;
					}
				}
			}
		} catch (Exception e) {
			LOG.warn("Error: Error in generating output", e);
			throw new ApplicationException("Error in generating output", e);
		}
	}
	
	/**
	 * Replaces the asset's original rendition with the given stream. A revision is created first,
	 * so the previous content stays available as a version. The resource must adapt to an Asset.
	 */
	public void createOriginalRenditionFromStream(final Resource resource, final InputStream stream, final String contentType) throws Exception {
            final Asset asset = resource.adaptTo(Asset.class);
            asset.createRevision("", "");
            asset.addRendition("original", stream, contentType);

	}


	/**
	 * Creates a throwaway map in a new folder beside the topic. The map references the root map as
	 * a resource-only map and the topic itself, so the topic can be processed with the root map's
	 * keys. Returns the new map's path.
	 */
	public String wrapTopicInMap(
			String src,
			String rootMapPath,
			Session session,
			ResourceResolver resourceResolver)
			throws ApplicationException, IllegalStateException, UUIDExistsException {

		try {
			// A random suffix keeps each wrapper folder unique, so concurrent calls for topics in
			// the same folder do not collide.
			final String dummyFolder = "dummy-" + UUID.randomUUID();
			NodeUtils.CreateFolder(
					session,
					PathUtils.getNodeParentPath(src),
					dummyFolder,
					true);

			String name = PathUtils.getNodeName(src);
			// The map is named after the topic's name up to its first dot, e.g. "intro.v2.dita"
			// gives the title "intro" and the map "intro.ditamap".
			String title = name.split("\\.")[0];
			// Create a new dita map in new folder
			name = title + ".ditamap";
			final String parentPath = PathUtils.getNodeParentPath(src) + "/" + dummyFolder;

			final String templateMapPath = TemplatesConfig.getMapLocation()
					+ "/map.ditamap";
			
			String mapPath = mapTemplateInitialiser.createMapWithDependencies(
					name, 
					title, 
					parentPath, 
					templateMapPath,
					resourceResolver);				

			// The root map href must be relative to the new folder, because that is where the map
			// lives.
			final String relativeRootMapPath = PathUtils.getRelativePath(parentPath, rootMapPath);

			final DitaDoc ditadoc = new DitaDoc(session.getNode(mapPath));
			final Document document = ditadoc.getDocument();

			// The first element matched by the "map" query is taken as the root to which the new
			// references are appended.
			final NodeList nodeList = (NodeList) ditadoc.query("map", XPathConstants.NODESET);
                        final org.w3c.dom.Node mapNode = nodeList.item(0);
			final Element mapRefElem = document.createElement("mapref");
			mapRefElem.setAttribute("href", relativeRootMapPath);
			mapRefElem.setAttribute("toc", "no");
			// resource-only with toc="no" brings in the root map's key definitions without adding
			// its topics to any table of contents.
			mapRefElem.setAttribute("processing-role", "resource-only");
			mapRefElem.setAttribute("type", "map");

			final Element topicRefElem = document.createElement("topicref");
			// The map sits one folder below the topic, so "../" plus the topic's file name points
			// back to the original topic.
			topicRefElem.setAttribute("href", "../" + PathUtils.getNodeName(src));
			topicRefElem.setAttribute("format", "dita");
			topicRefElem.setAttribute("toc", "no");
			topicRefElem.setAttribute("type", "topic");

			mapNode.appendChild(mapRefElem);
			mapNode.appendChild(topicRefElem);

			JcrResource resource = null;
                        final ResourceFactory rf = ResourceFactory.getInstance(session);
			resource = ReferenceFactory.getInstance().getReference(null, mapPath).accept(rf);
			// The edited DOM is serialized and written back to the map node, and the session is
			// then saved so the map's new content is persisted.
			resource.writeStreamToResource(ditadoc.serialize());
			session.save();
			return mapPath;
		} catch (final IllegalStateException e) {
			throw e;
		} catch (final UUIDExistsException e) {
			throw e;
		} catch (final Exception e) {
			throw new ApplicationException("Failed to wrap topic in map "+e.getMessage(), e);
		} 
	}

	/**
	 * Check whether the passed topic has a reference to a key. 
	 * @param src				Path of the topic
	 * @param session			Session to look in the path
	 * @return					True if key reference exists, otherwise false
	 * @throws RepositoryException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public Boolean ifDummyMapWrapRequired(String src, Session session)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		// Check for key references in topic, ignoring peer and external references
		Node docNode = session.getNode(src);
		// A fresh ProfileCache is used for this one document load.
		ProfileCache cache = new ProfileCache();
		DitaDoc ditaDoc = new DitaDoc(docNode, cache);
		// Only references whose scope is neither peer nor external are collected, so keys used
		// only by such references do not trigger wrapping.
		final List<com.adobe.fmdita.ditacore.Reference> references = ditaDoc.getReferences(e -> {
			return !e.getAttribute("scope").equals("peer") && !e.getAttribute("scope").equals("external");
		}, false);
		for (final com.adobe.fmdita.ditacore.Reference ref : references) {
			// Stops at the first key-based reference, since one is enough to need a wrapper map.
			if (ref.isKeyBased()) {
				return true;
			}
		}
		return false;
	}

	// Creates an output preset for generating pdf from topic
	public Preset getTopicPdfOutputPreset(String filePath, String customTransType, String commandLineArgs) {
		// The preset writes into the same temporary folder that createOutputHistoryNodeForTopic
		// uses, and the PDF is named after the topic without its extension, e.g. "intro.dita"
		// gives "intro".
		Preset output = new Preset();
		String name = PathUtils.getNodeName(filePath);
		String title = PathUtils.stripFileExtension(name);
		output.outputName = "pdf";
		output.outputType = OutputType.PDF;
		output.targetPath = "/var/dxml/temp-topic-pdfs";
		output.customTransName = customTransType;
		output.pdfGenerator = "ditaot";
		output.fileName = title;
		output.ditaOtCmdArgs = commandLineArgs;
		return output;
	}
	
	// Check if same preset generation is already running
	public  synchronized Boolean checkIfSamePresetOutputGenerationIsRunning(String path, String outputName) {
		Collection<OutputJob> runningJobs = outputJobManager.getAllJobs();
		for (OutputJob outputJob: runningJobs) {
			// Finished, cancelled and failed jobs do not count as running.
			if (outputJob.isDone() || outputJob.isCancelled() || outputJob.isFailed()) {
				continue;
			}
			
			// Check if the job is for same map and same preset and job preset is not null
			if (outputJob.getPreset() != null && (outputJob.getMap().contains(path) && outputName.equals(outputJob.getPreset().outputName))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Method to create output history node for topic
	 * @param filePath					Path of topic file
	 * @return							Path of the output history node
	 * @throws RepositoryException		Repository exception
	 */
	public String createOutputHistoryNodeForTopic(String filePath) throws RepositoryException {
		// Runs as the service user; try-with-resources closes that session once the path is
		// returned.
		try(ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
			Session session = loggedInState.getSession();
			// A random UUID suffix makes repeated requests for the same topic produce distinct
			// nodes, e.g. "intro_<uuid>".
			String outputHistoryNodeName = PathUtils.getNodeNameWithoutExtension(filePath) + "_" + UUID.randomUUID();
			String outputHistoryPath = "/var/dxml/temp-topic-pdfs" + "/" + outputHistoryNodeName;
			// Creates the temporary folder as an ordered folder if it does not exist yet, so the
			// addNode below has a parent.
			JcrUtil.createPath("/var/dxml/temp-topic-pdfs", "sling:OrderedFolder", session);
			Node topicOutputFolder = session.getNode("/var/dxml/temp-topic-pdfs");
			Node outputHistoryNode = topicOutputFolder.addNode(outputHistoryNodeName, "nt:unstructured");
			outputHistoryNode.setProperty("jcr:created", Calendar.getInstance());
			session.save();
			return outputHistoryPath;
		} 
	}

	/**
	 * Looks through queued and active jobs on the cloud publishing topic for one with the same map
	 * path and preset name. The map path must match exactly.
	 */
	public boolean checkInProgressCloudPublishingJobForMapAndPreset(String mapPath, String outputPreset) {
		try {
			Collection<Job> jobs = jobManager.findJobs(JobManager.QueryType.QUEUED, "com/adobe/guides/publish/microservice", -1, new Map[0]);
			jobs.addAll(jobManager.findJobs(JobManager.QueryType.ACTIVE, "com/adobe/guides/publish/microservice", -1, new Map[0]));
			for (Job job : jobs) {
				String inputMapPath = job.getProperty("mapAbsName", String.class);
				String outputName = job.getProperty("outputName", String.class);
				if(mapPath.equals(inputMapPath) && outputPreset.equals(outputName) ) {
					return true;
				}
			}
		} catch (Exception e) {
			LOG.warn("Error in checking running cloud publishing jobs. Will not stop the user from running new jobs");
		}
        return false;
    }
	
    /**
     * Each bind method stores the newly bound service.
     */
    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    /**
     * Each unbind clears the field only if it still holds the service being removed, so a late
     * unbind of an old service cannot wipe a newer binding.
     */
    protected void unbindWorkflowService(WorkflowService service) {
        if (this.workflowService == service) {
            this.workflowService = null;
        }
    }
    
    protected void bindOutputJobManager(OutputJobManager outputJobManager) {
    	this.outputJobManager = outputJobManager;
    }

    protected void unbindOutputJobManager(OutputJobManager manager) {
        if (this.outputJobManager == manager) {
        	this.outputJobManager = null;
        }
    }

	protected void bindJobManager(final JobManager jobManager) {
        this.jobManager = jobManager;
    }
    
    protected void unbindJobManager(final JobManager manager) {
        if (this.jobManager == manager) {
            this.jobManager = null;
        }
    }

    protected void bindAemVars(AEMVars aemVars) {
		this.aemVars = aemVars;
	}
	
	protected void unbindAemVars(AEMVars vars) {
		if (this.aemVars == vars) {
			this.aemVars = null;
		}
	}

	/**
	 * The repository is used only to open the service-user session in
	 * createOutputHistoryNodeForTopic.
	 */
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	protected void bindOutputHistory(OutputHistory outputHistory) {
		this.outputHistory = outputHistory;
	}
	
	protected void unbindOutputHistory(OutputHistory history) {
		if (this.outputHistory == history) {
			this.outputHistory = null;
		}
	}

	/**
	 * The initialiser creates the wrapper map from the template in wrapTopicInMap.
	 */
	protected void bindMapTemplateInitialiser(MapTemplateInitialiser mapTemplateInitialiser) {
		this.mapTemplateInitialiser = mapTemplateInitialiser;
	}
	
	protected void unbindMapTemplateInitialiser(MapTemplateInitialiser initialiser) {
		if (this.mapTemplateInitialiser == initialiser) {
			this.mapTemplateInitialiser = null;
		}
	}

}
