package com.adobe.fmdita.common;

import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Repository look-ups of the bundle for its callers, made with the service user.
 */
@Component(immediate = true)
@Service(DxmlUtilityService.class)
public class DxmlUtilityService {

    @Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * The path of the file with this UUID ("GUID-x" or "GUID-x.dita"); null when none has it. Out
     * of UUID mode, the input itself.
     */
    public String getPathFromUUID(String uuid) throws LoginException {
        try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams)) {
            return UuidUtils.getPathFromUUID(uuid, resolver.adaptTo(Session.class));
        }
    }
}
