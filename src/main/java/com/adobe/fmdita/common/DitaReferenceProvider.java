package com.adobe.fmdita.common;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.link.custom.MapVersionReferences;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.uuid.Reference;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;

/**
 * Gives the references of DITA files to the version data of a traversal.
 */
public class DitaReferenceProvider {

    /**
     * The paths of the files that the version of the file links to, from the version link cache;
     * versions of a DITA file not yet in the cache (such as one just made) are recorded first.
     */
    public List<String> getReferences(Version version, Node node, Session session) throws ApplicationException, RepositoryException {
        if (FileUtils.isDitaAsset(node.getPath())) {
            new PostProcessVersion(node.getPath(), null, null, session).run();
        }
        Set<String> paths = new LinkedHashSet<>();
        for (Node target : PostProcessVersion.getReferences(version, node)) {
            paths.add(target.getPath());
        }
        return new ArrayList<>(paths);
    }

    /**
     * The paths of the files that the version of a map holds outside its relationship tables; none
     * for other files.
     */
    public List<String> getMapDependents(Version version, Node node, Session session) throws RepositoryException {
        List<String> paths = new ArrayList<>();
        if (FileUtils.isDitamapOrBookmapExtension(node.getPath())) {
            for (Reference ref : new MapVersionReferences(node.getPath(), version.getName(), session).getMapDependants()) {
                Node target = ref.getNode(session);
                if (target != null && !paths.contains(target.getPath())) {
                    paths.add(target.getPath());
                }
            }
        }
        return paths;
    }
}
