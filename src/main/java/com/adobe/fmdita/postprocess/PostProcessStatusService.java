/*
 * Reports, for each repository path in a JSON array, whether the asset's post-processing is in
 * sync and, if so, its stored UUID. getProcessStatusDTOList walks the array in order and builds
 * one DTO per path through getProcessStatusDTO, so the result list lines up index for index with
 * the input. A repository failure for one path is logged and still yields a DTO for that path, so
 * one bad path does not stop the rest.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.uuid.UuidUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(PostProcessStatusService.class)
@Properties(@Property(name = "service.description", value = "Processes the asset path and returns its postprocess status "))
public class PostProcessStatusService {
    private static final Logger logger = LoggerFactory.getLogger(PostProcessStatusService.class);

    /**
     * Returns A list of Processed status and UUID for all the assets
     *
     * @param paths Array of Asset path
     * @param session
     * @return List<PostProcessStatusDTO>
     * @throws JSONException
     */
    public List<PostProcessStatusDTO> getProcessStatusDTOList(JSONArray paths, Session session) throws JSONException {
        List<PostProcessStatusDTO> dtoList = new ArrayList<>();
        // A JSONException raised while reading an entry propagates, and any DTOs built so far are
        // discarded.
        for (int i = 0; i < paths.length(); i++){
            String nodePath = paths.getString(i);
            dtoList.add(getProcessStatusDTO(nodePath, session));
        }

        return dtoList;
    }

    /**
     * Returns single post process details
     * @param nodePath
     * @param session
     * @return PostProcessStatusDTO
     */
    private PostProcessStatusDTO getProcessStatusDTO(String nodePath, Session session) {
        PostProcessStatusDTO dto = new PostProcessStatusDTO();
        try {
            dto.setFilePath(nodePath);
            // A path that does not exist throws a RepositoryException here, which is caught below,
            // so the DTO carries only the file path.
            Node jcrNode = session.getNode(nodePath);
            boolean isPostProcessed = UuidUtils.checkIfPostProcessAfterCreateInSync(jcrNode);
            dto.setPostProcessed(isPostProcessed);
            if(isPostProcessed) {
                // The UUID is read only when the sync check passed. If jcr:content or fmUuid is
                // missing, the exception is caught below after postProcessed has already been set
                // to true, so the DTO is left without a UUID.
                dto.setUUID(jcrNode.getNode("jcr:content").getProperty("fmUuid").getString());
            }
        } catch (RepositoryException e) {
            logger.error("RepositoryException occurred at getProcessStatusDTO", e);
        }
        return dto;
    }
}
