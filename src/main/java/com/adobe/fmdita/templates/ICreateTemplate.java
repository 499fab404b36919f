package com.adobe.fmdita.templates;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.UUIDExistsException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Creates a DITA file of one kind from a template: a copy of the template at newPath with the
 * given title, or a new template when isTemplate is set.
 */
public interface ICreateTemplate {

    /** Whether the new file gets a unique name when one is already at its path. */
    void setCreateUnique(boolean bCreateUnique);

    void create(Session session, String title, String newPath, String templatePath, ResourceResolver resolver, Boolean isTemplate)
            throws ApplicationException, UUIDExistsException, RepositoryException;

    /** With postprocess, the new file goes through the full import, else through the lighter import of templates. */
    void create(Session session, String title, String newPath, String templatePath, ResourceResolver resolver, Boolean isTemplate,
                boolean postprocess, AssetManagerFacade assetMgr) throws ApplicationException, UUIDExistsException, RepositoryException;
}
