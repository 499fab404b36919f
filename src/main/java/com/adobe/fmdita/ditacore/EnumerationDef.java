/*
 * Holds one subject-scheme enumeration binding: the element and attribute names it applies to, and
 * a root SubjectDef whose descendants are the allowed values. The Element constructor reads the
 * name attributes of elementdef and attributedef children, matched by class. The String
 * constructor sets only the attribute name. getApplicableValues returns values only after
 * setSubjectDef has supplied a root.
 */
package com.adobe.fmdita.ditacore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EnumerationDef {
    protected String elementName;
    protected String attributeName;
    protected  SubjectDef subjectDef;

    public EnumerationDef(Element e) {
        NodeList nodeList = e.getChildNodes();

        elementName = "";
        attributeName = "";
        subjectDef = null;
        // Names stay empty when no matching child exists. A later matching child overwrites an
        // earlier one.
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i) instanceof Element) {
                Element child = (Element) nodeList.item(i);

                if (Utils.hasClass(child, "topic/data subjectScheme/elementdef")) {
                    elementName = child.getAttribute("name");
                } else if (Utils.hasClass(child, "topic/data subjectScheme/attributedef")) {
                    attributeName = child.getAttribute("name");
                }
            }
        }


    }

    public EnumerationDef(String name) {
        elementName = "";
        attributeName = name;
        subjectDef = null;
    }

    public String getElementName() {
        return elementName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public SubjectDef getSubjectDef() {
        return subjectDef;
    }

    public void setSubjectDef(SubjectDef subjectDef) {
        this.subjectDef = subjectDef;
    }

    /**
     * Breadth-first walk from the root that adds every child of each visited node, while the root
     * itself is left out. A child that is not queued has a blank title and no children, so no
     * descendant is skipped. A null root yields an empty list. Example: root R with children A and
     * B, where A has child X, gives [A, B, X].
     */
    public List<SubjectDef> getApplicableValues() {
        List<SubjectDef> result = new ArrayList<SubjectDef>();

        ArrayDeque<SubjectDef> queue = new ArrayDeque<SubjectDef>();
        for (SubjectDef head = getSubjectDef(); head != null; head = queue.poll()) {
            List<SubjectDef> children = head.getChildren();

            for(SubjectDef child : children) {
                if(!StringUtils.isBlank(child.getTitle()) || !child.getChildren().isEmpty()) {
                    queue.offer(child);
                }

                result.add(child);
            }
        }

        return result;
    }
}
