/*
 * An OSGi component, started immediately, that prepares Konnect resources in the repository when
 * the guides.use.eds configuration flag is true. On activation it creates a konnect-outputs folder
 * under /content/dam, then initializes the document-state profiles. Each of these steps opens its
 * own service-user session through a try-with-resources ClosableState. The service also copies the
 * template subtree under /libs/fmdita/konnect into a caller-supplied target path. The repository
 * and configuration references are injected, and the bind and unbind methods set them.
 */
package com.adobe.aem.guides.service;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.service.ConfigManagerUtil;

import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true, immediate = true)
@Service(value = KonnectResInstallService.class)
@Properties({
        @Property(name = "service.description", value = "Konnect Setup Resources"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Konnect Setup Resources")
})
public class KonnectResInstallService {
    private static final Logger log = LoggerFactory.getLogger(KonnectResInstallService.class);
    @Reference
    SlingRepository repository;
    @Reference
    ConfigManagerUtil cfgMgr;

    // PropertiesUtil.toBoolean turns a missing config value into false, which turns off both
    // folder creation and template copying.
    public boolean isKonnectEnabled() {
         Boolean enabled = PropertiesUtil.toBoolean(cfgMgr.getConfig("guides.use.eds"), false);
         log.debug("External data source is enabled or not {} ",enabled);
         return enabled;
    }

    // Folder creation runs first and catches its own errors, so a failure there does not stop
    // profile initialization.
    @Activate
    protected void activate(ComponentContext ctx) {
        createOutputFolder();
        // The document-state profiles are loaded once at start; later changes reload them by timestamp.
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            ProfileService.init(UtilConstants.SLING_HOME, loggedInState.getSession(), repository);
        } catch (Exception ex) {
            log.error("Failed to initialize the document state profiles", ex);
        }
    }

    public void createOutputFolder() {
        // Returns without touching the repository when Konnect is disabled.
        if (!isKonnectEnabled()) return;

        log.debug("Guides create konnect outputs folders:");
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            Session session = loggedInState.getSession();
            NodeUtils.CreateFolder(session,"/content/dam","konnect-outputs",true);
            // Persists the new folder; without this save the change stays pending in the session.
            session.save();
        }
        catch (Exception ex){
            // Failures are only logged at info level, so activation carries on.
            log.info("Failed to create konnect-outputs folder on startup");
        }
    }

    public void setupDefaultTemplates(Session session, String templatePath) {
        // The flag is checked here, and the boolean returned by the copy is discarded.
        if (!isKonnectEnabled()) return;

        copyTemplateResources(session,templatePath);
    }

    // Copies the whole /libs/fmdita/konnect subtree through Workspace.copy, which writes to the
    // workspace directly and needs no session.save. Example: targetPath /conf/site gives
    // /conf/site/konnect. Returns true only when the copy ran. It returns false when the source
    // node is absent, when the target already exists, or on any other repository error. Unlike
    // setupDefaultTemplates, it does not check the Konnect flag.
    public boolean copyTemplateResources(Session session, String targetPath) {
        boolean copyResult = false;
        log.info("Copying konnect template resources and settings");
        String resourcesTargetPath = NodeUrlUtil.appendPath(targetPath, "konnect");
        try {
            if (session.nodeExists("/libs/fmdita/konnect/")) {
                log.info("Copying konnect resources start");
                Workspace workspace = session.getWorkspace();
                workspace.copy("/libs/fmdita/konnect/", resourcesTargetPath);
                log.info("Copying konnect resources end");
                copyResult = true;
            }
        }catch(ItemExistsException e){
            log.info("Node already present at target location. Please compare the node manually", e);
        }catch(RepositoryException e){
            log.info("Error in copying node. Please check or contact support", e);
        }
        return copyResult;
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // The field is cleared only when the departing reference is the one held, so unbinding an
        // older reference does not drop a newer one.
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        // The same identity check as for the repository keeps a newer config manager bound.
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }
}
