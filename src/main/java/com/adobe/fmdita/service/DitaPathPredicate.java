/*
 * Node filter registered as the Predicate service named ditaFilter. A dam:Asset node is accepted
 * only when its path has a DITA topic or map extension, as reported by FileUtils. Any other node
 * is accepted when FileUtils.isFolder accepts its primary type name. A null node is accepted, and
 * so is a node whose type or path cannot be read.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.FileUtils;
import com.day.cq.commons.predicate.AbstractNodePredicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.collections.Predicate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(value = Predicate.class)
@Component(metatype = false)
@Properties({
        @Property(name = "predicate.name", value = "ditaFilter")
})
public class DitaPathPredicate extends AbstractNodePredicate {

    private static final Logger log = LoggerFactory.getLogger(DitaPathPredicate.class);

    @Override
    public boolean evaluate(Node n) {
        if (n != null) {
            try {
                String primaryType = n.getPrimaryNodeType().getName();
                if (primaryType.equals("dam:Asset")) {
                    String path = n.getPath();
                    return FileUtils.isDitaTopicExtension(path) || FileUtils.isDitaMapExtension(path);
                }
                return FileUtils.isFolder(primaryType);
            } catch (RepositoryException e) {
                // Failures are logged and the node is accepted, so a read error does not filter it
                // out.
                log.warn("Failed to evaluate predicate", e);
                return true;
            }
        }
        return true;
    }
}
