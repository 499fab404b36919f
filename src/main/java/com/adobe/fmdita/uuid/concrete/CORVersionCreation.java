package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Version-creation step of the post-process chain; it runs the rest of the chain only when a
 * version is wanted for the new file.
 */
public class CORVersionCreation extends CORDefaultPostProcess {


    /**
     *  This function executes the below actions in order:
     *
     *  1. checks if a version is to be created for a new resource and if not quits the chain
     *  2. handlePostProcessCreateVersion: this will create a version
     *  3. Calls super 'CORDefaultPostProcess'
     *
     * @param postProcessPOJO  POJO the class containing: {jcr session, resource resolver, xml path, file modifier-user}
     */
    @Override
    public void execute(final CORPostProcessPOJO postProcessPOJO) throws ApplicationException {

        try {
            final Session session = postProcessPOJO.session;

            final ResourceResolver resolver = postProcessPOJO.resolver;
            final String xmlpath = postProcessPOJO.path;
            final String username = postProcessPOJO.lastModifiedUser;

            // When no version is wanted, return before super.execute, so the remaining chain steps
            // do not run for this file.
            if (!ImportServletUtils.getInstance().isVersionToBeCreatedForNewFile(xmlpath, session)) {
                return;
            }

            try {
                NodeUtils.handlePostProcessCreateVersion(session, resolver, xmlpath, username);
            } catch (Exception e) {
                log.warn("Error: Unable to create version for {} due to ", xmlpath, e);

                return;
            } finally {
                // Runs whether version creation succeeds or fails. A failed version is only
                // logged, and the chain still continues.
                super.execute(postProcessPOJO);
            }

        } catch (Exception e) {
            // Also wraps failures from the version check and from super.execute inside the finally
            // block.
            throw new ApplicationException("Failed to execute cor chain in version creatoin", e);

        }
    }
}
