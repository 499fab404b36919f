/*
 * Host stand-in: registers the platform services and adapters of stubs/ in the host context, with
 * the platform's own workflow models and its administrators group (admin a member), and makes DAM
 * assets the way the platform's upload does. Part of the host stand-in, not of the bundle.
 */
package host;

import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.search.QueryBuilder;
import com.day.cq.tagging.TagManager;
import com.day.cq.workflow.WorkflowService;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.scheduler.Scheduler;
import org.apache.sling.event.jobs.JobManager;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import java.io.InputStream;
import java.util.function.Function;

final class HostServices {

    /** The platform's own workflow models that the bundle starts, with steps that only the platform runs. */
    private static final String[][] PLATFORM_MODELS = {
        {"dam/update_asset", "Platform: DAM update asset"},
        {"dam-xmp-writeback", "Platform: DAM XMP writeback"},
    };

    private HostServices() {
    }

    /** Registers the platform's services and adapters that the bundle uses; the result stops their threads. */
    static Runnable register(Host host) throws Exception {
        host.registerService(QueryBuilder.class, new HostSearch());
        host.registerService(WorkflowService.class, new HostWorkflow(host));
        HostJobManager jobManager = new HostJobManager(host);
        host.registerService(JobManager.class, jobManager);
        HostScheduler scheduler = new HostScheduler(host.threads("host-scheduler"));
        host.registerService(Scheduler.class, scheduler);
        host.registerAdapter(Resource.class, Asset.class, (Function<Resource, Asset>) HostDam::asset);
        host.registerAdapter(ResourceResolver.class, AssetManager.class, (Function<ResourceResolver, AssetManager>) HostDam.Manager::new);
        host.registerAdapter(ResourceResolver.class, TagManager.class, (Function<ResourceResolver, TagManager>) HostTagging::new);
        host.registerAdapter(ResourceResolver.class, TaskManager.class, (Function<ResourceResolver, TaskManager>) HostTasks::new);
        host.registerAdapter(ResourceResolver.class, UserManager.class, (Function<ResourceResolver, UserManager>) HostServices::userManager);
        Session session = host.resourceResolver().adaptTo(Session.class);
        UserManager users = userManager(host.resourceResolver());
        if (users.getAuthorizable("administrators") == null) {
            users.createGroup("administrators").addMember(users.getAuthorizable("admin"));
        }
        for (String[] model : PLATFORM_MODELS) {
            JcrUtil.createPath(HostWorkflow.MODELS + "/" + model[0], "sling:Folder", "nt:unstructured", session, false)
                    .setProperty("steps", new String[] {model[1]});
        }
        session.save();
        return () -> {
            jobManager.shutdown();
            scheduler.shutdown();
        };
    }

    /** The user manager of the resolver's session. */
    private static UserManager userManager(ResourceResolver resolver) {
        try {
            return ((JackrabbitSession) resolver.adaptTo(Session.class)).getUserManager();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates or updates the DAM asset at path with this file as its original rendition, through the DAM's AssetManager. */
    static void upload(ResourceResolver resolver, String path, InputStream in, String mimeType) {
        resolver.adaptTo(AssetManager.class).createAsset(path, in, mimeType, true);
    }
}
