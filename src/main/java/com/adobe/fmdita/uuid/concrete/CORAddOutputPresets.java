/*
 * Chain step that, for a path ending in .ditamap outside the template map location, saves the
 * session, creates default output presets for the map, and then passes the data on. Any other path
 * goes straight to the next step. A failure while adding presets is logged, its unsaved changes
 * are discarded, and the chain continues. Other failures are wrapped in an ApplicationException.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.Session;

public class CORAddOutputPresets extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO ppData) throws ApplicationException {
		try	{
			
			String xmlpath=ppData.path;
			Session session=ppData.session;
	        // Maps under the template map location get no presets and go straight to the next
	        // step.
	        if (xmlpath.contains(getTemplateMapLocation())) {
				super.execute(ppData);
				return;
			}
			// The extension test ignores case, so "Guide.DITAMAP" also gets presets.
			if (xmlpath.toLowerCase().endsWith(".ditamap")) {
				log.debug("[POSTPROCESSING] Creating default output presets for path {}",xmlpath);
				// Earlier links' changes are saved first, so a preset failure drops only its own.
				session.save();
				try {
					addDefaultPresets(xmlpath, session);
				} catch (Exception e) {
					// A preset failure does not stop the chain. Refreshing without keeping changes
					// drops the presets' pending changes.
					session.refresh(false);
					log.info("Error: Unable to add output presets for path {} due to ",xmlpath, e);
				}
				log.debug("[POSTPROCESSING] Ending default output preset creation for path {}",xmlpath);
			}
			// Failures thrown by later steps are also caught below, so they surface with this
			// step's message.
			super.execute(ppData);
		}catch(Exception e) {
			throw new ApplicationException("Failed to execute cor chain in add output presets",e);
		}
	}
	
    void addDefaultPresets(String xmlpath, Session session) throws ApplicationException {
        getOutputPresetObject().addDefaultPresets(xmlpath, session);
    }

    /**
     * Each call creates a new OutputPresets object.
     */
    OutputPresets getOutputPresetObject() {
        return new OutputPresets();
    }

    String getTemplateMapLocation() {
        return TemplatesConfig.getMapLocation();
    }
    
    

}
