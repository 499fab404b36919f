/*
 * Reads the set of parent-map references stored for a referenced asset. When the asset's node
 * exists, the values come from a multi-valued property on its jcr:content child, named by the
 * subclass. Otherwise the subclass supplies the property from its B-tree lookup. Failures are
 * logged at debug level and return whatever was collected, which is usually an empty set.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.Reference;

import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParentMapsIndexReader {

  private final Logger log = LoggerFactory.getLogger(this.getClass());

  public Set<String> getParentReferences(Reference reference, Session session) {
    Set<String> parentMaps = new HashSet<>();

    Property property = null;
    try {
      Node node = reference.getNode(session);
      if (node != null) {
        // getNode throws if jcr:content is missing, and the catch below then treats the asset as
        // having no parents.
        Node jcrContentNode = node.getNode("jcr:content");
        String parentMapsFieldName = getParentMapsPropertyField();
        if (jcrContentNode.hasProperty(parentMapsFieldName)) {
          property = jcrContentNode.getProperty(parentMapsFieldName);
        }
      } else {
        property = getParentMapsPropertyFromBTree(reference, session);
      }

       if (property != null)
       {
         // getValues throws for a single-valued property, so the index property must be
         // multi-valued.
         Value[] values = property.getValues();
         for(Value value: values){
           parentMaps.add(value.getString());
         }
       }


    } catch (Exception e) {
      log.debug("Exception while retrieving index", e);
    }
    return parentMaps;
  }

  protected abstract String getParentMapsPropertyField();

  protected abstract Property getParentMapsPropertyFromBTree(Reference reference, Session session) throws RepositoryException, ApplicationException;
}
