/*
 * Seeds and updates the named output presets stored under a map's metadata node in the JCR
 * repository. addDefaultPresets acts only when the namedoutputs node is absent: it creates that
 * node, then fills it from the folder profile's presets.json, with the global profile as fallback,
 * or else with a fixed set of five outputs. addPresetsToExistingMap takes a preset array and a
 * semicolon-separated list of titles, adds presets whose titles are missing and overwrites
 * existing ones on request. Both paths create nodes through addOutput, and a static table maps
 * output types to extension, transtype and FM task format.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.day.cq.commons.jcr.JcrUtil;
import com.google.gson.Gson;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputPresets {

	/**
	 * AEMSITE and KNOWLEDGE_BASE have no entry, so a lookup for either returns null.
	 */
	private static final Map<OutputType, PresetProperties> presetsMap = new EnumMap<>(OutputType.class);
    static {
    	presetsMap.put(OutputType.PDF,    new PresetProperties(".pdf", "fm-pdf", "FM_PDF"));
    	presetsMap.put(OutputType.HTML5,  new PresetProperties(".zip", "html5", "RH_RESPONSIVEHELP"));
    	presetsMap.put(OutputType.EPUB,   new PresetProperties(".epub", "epub", "RH_EPUB_3"));
    	presetsMap.put(OutputType.CUSTOM, new PresetProperties(".zip", "", "DITAOT_CUSTOM"));
    	presetsMap.put(OutputType.DITA,   new PresetProperties("", "", "RH_BASICHTML"));
    	presetsMap.put(OutputType.JSON,   new PresetProperties("", "", "DITAOT_CUSTOM"));
    }

    Gson gson = new Gson();
    final static String DEFAULT_PRESETS_PATH = "/var/dxml/config/presets.json";

    /**
     * Returns the same static map as getPresetMapDetails, so a change through either is seen by
     * every caller.
     */
    public Map<OutputType, PresetProperties> getPresetsMap() {
        return getPresetMapDetails();
    }
    
    public static Map<OutputType, PresetProperties> getPresetMapDetails() {
  		return presetsMap;
  	}
    
    protected static final Logger LOG = LoggerFactory.getLogger(OutputPresets.class);

    /**
     * Adds the default output presets to the map if it has no named outputs yet.
     * The presets of the folder profile are used when present, otherwise a fixed set.
     * 
     * @throws ApplicationException
     */
    public void addDefaultPresets(String path, Session jcrSession) throws ApplicationException {

        try {

            String namedOutputsPath = path + "/jcr:content/metadata/namedoutputs/";

			// Any existing namedoutputs node, even an empty one, stops seeding, so defaults are
			// added at most once per map.
			if (jcrSession.nodeExists(namedOutputsPath)) {
				return;
			} else {
				
	            if (!jcrSession.nodeExists(namedOutputsPath)) {
	                JcrUtil.createPath(namedOutputsPath, "nt:unstructured", jcrSession);
	            }

				FolderProfile folderProfile = FolderProfileService.getProfileByPath(path, jcrSession);
				folderProfile = folderProfile != null ? folderProfile :  FolderProfileService.getGlobalProfile(jcrSession);

	            // Each profile keeps its own presets.json under a folder named by its id.
	            String defaultPresetPath = "/var/dxml/folderprofiles/" + folderProfile.getId() + "/" + "presets.json";

	            // check for a custom configuration
	            if (jcrSession.nodeExists(defaultPresetPath)){
	            	// Each array element is one preset as a JSON object; Gson maps its fields onto
	            	// Preset below.
	            	JSONArray defaultOutputs = DefaultOutputPresets.readDefaultPresetsJson(jcrSession, defaultPresetPath); 
	            	int count = defaultOutputs.length();
	               for (int i=0; i<count; i++){
	            	   String jOutputStr = defaultOutputs.getJSONObject(i).toString();
	                   Preset dxmlOutput = gson.fromJson(jOutputStr, Preset.class);
	            	   Node node = addOutput(dxmlOutput.outputTitle, dxmlOutput.outputType, namedOutputsPath, jcrSession);
	                   // The stored outputName is the real node name, which can differ from the
	                   // title-derived name when that name was already taken.
	                   dxmlOutput.outputName = node.getName();
					   // The session is saved once after the node is created and again after
					   // saveToNode writes the preset properties.
					   jcrSession.save();
					   dxmlOutput.saveToNode(node);
					   jcrSession.save();
	               }
	            }
	            else {
					// This fallback gives each node only a type and title; DITA, JSON and
					// KNOWLEDGE_BASE are never seeded here.
					addOutput("AEM Site", OutputType.AEMSITE,           namedOutputsPath, jcrSession);
					addOutput("PDF",      OutputType.PDF,               namedOutputsPath, jcrSession);
					addOutput("HTML5",    OutputType.HTML5,             namedOutputsPath, jcrSession);
					addOutput("EPUB",     OutputType.EPUB,              namedOutputsPath, jcrSession);
					addOutput("CUSTOM",   OutputType.CUSTOM,            namedOutputsPath, jcrSession);		  
	            }

				jcrSession.save();
			}

        } catch (Exception e) {
            // Saves happen inside the loop, so presets written before a failure stay in the
            // repository.
            throw new ApplicationException(" Failed to add Default Presets", e);
        }
    }
    // we add presets to the existing map page
    public void addPresetsToExistingMap(String mapPath, JSONArray defaultOutputs, String presets, String overwritePresets, Session jcrSession){
			try {
				String namedOutputsPath = mapPath + "/jcr:content/metadata/namedoutputs/";
				Node namedOutputsNode = jcrSession.getNode(namedOutputsPath);
				NodeIterator namedOutputs = namedOutputsNode.getNodes();
				HashMap<String, Node> existingOutputsMap = new HashMap<String, Node>();
				// For example "PDF;HTML5" yields two titles, each looked up in defaultOutputs.
				String[] presetsArr = MiscUtils.split(presets, ";");
				
				// get  the list of outputs in the map and add to the existingOutputsMap
				while(namedOutputs.hasNext()){
					Node tempNode = namedOutputs.nextNode();
					// Existing outputs are keyed by title; if two share a title, the last one
					// iterated wins.
					String tempOutputTitle = tempNode.getProperty("fmdita-outputTitle").getValue().toString();
					existingOutputsMap.put(tempOutputTitle, tempNode);
				}
	
				for (String preset : presetsArr) {
					// When no preset has this title, findPreset returns null, the next line
					// throws, and the catch below ends the whole loop with a warning.
					Preset selectedPreset = findPreset(defaultOutputs, preset);
					if(!existingOutputsMap.containsKey(selectedPreset.outputTitle)){
						// adds preset in the named outputs component
						OutputPresets op = new OutputPresets();
						Node node = op.addOutput(selectedPreset.outputTitle, selectedPreset.outputType, namedOutputsPath, jcrSession);
						selectedPreset.outputName = node.getName();
						
						selectedPreset.saveToNode(node);
						jcrSession.save();
					}
					else if(overwritePresets.equals("true")){
						// update the existing output in the named outputs component
						Node tempNode = existingOutputsMap.get(selectedPreset.outputTitle);
						selectedPreset.saveToNode(tempNode);
						jcrSession.save();
					}
				}
			} catch (Exception e) {
				LOG.warn("Error: in adding presets to ExistingMap {}", e);
			}
    }
    
    /**
     * Scans the array in order, parsing each element, and returns the first preset whose title
     * matches exactly; returns null when none matches or parsing fails.
     */
    private Preset findPreset(JSONArray defaultOutputs, String title){
		try {
			Gson gson = new Gson();
			int count = defaultOutputs.length();
			for (int i=0; i<count; i++){
				String jOutputStr = defaultOutputs.getJSONObject(i).toString();
				Preset dxmlOutput = gson.fromJson(jOutputStr, Preset.class);
				if(dxmlOutput.outputTitle.equals(title))
					return dxmlOutput;
			}
		} catch (Exception e) {
			LOG.error("Error: in finding preset in profiles {}", e);
		}
		return null;
	}


    /**
     * Add a new output preset to the list
     * 
     * @throws RepositoryException
     */
    public Node addOutput(String title, OutputType type, String namedOutputsPath, Session jcrSession)
            throws RepositoryException {
        // Spaces, colons and slashes are dropped and the rest lowercased, so "AEM Site" becomes
        // "aemsite" and "Web: A/B" becomes "webab".
        String outputname = title.replace(" ", "").replace(":", "").replace("\\", "").replace("/", "").toLowerCase();

    	Node namedNodes = jcrSession.getNode(namedOutputsPath);
    	// createUniqueNode picks a different name when one is taken, so titles that reduce to the
    	// same name still get separate nodes.
    	Node node = JcrUtil.createUniqueNode(namedNodes, outputname, "nt:unstructured", jcrSession);
        node.setProperty("fmdita-outputType", type.toString());
        node.setProperty("fmdita-outputTitle", title);

        return node;
    }
}
