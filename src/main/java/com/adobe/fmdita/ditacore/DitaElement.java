/*
 * Copies a DOM element into a plain tree of public fields: its name, each attribute as a
 * name-value map entry, and a recursive copy of each child element. Only one text value is kept.
 * Each Text child, CDATA included, overwrites the one before, so the last one wins, and text stays
 * null when there is none.
 */
package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DitaElement {
        public String name;
        public String text;
        public Map<String, String> attrs;
        public List<DitaElement> children;

        public DitaElement(Element element) {
            NodeList xmlChildren = element.getChildNodes();
            NamedNodeMap xmlAttrs = element.getAttributes();

            attrs = new HashMap<String, String>();
            children = new ArrayList<DitaElement>();

            name = element.getNodeName();
            for(int i = 0; i < xmlAttrs.getLength(); i++) {
                attrs.put(xmlAttrs.item(i).getNodeName(), xmlAttrs.item(i).getNodeValue());
            }

            for(int i = 0; i < xmlChildren.getLength(); i++) {
                Node child = xmlChildren.item(i);
                if(child instanceof Text) {
                    text = child.getNodeValue();
                }
                else if(child instanceof Element)
                {
                    children.add(new DitaElement((Element)child));
                }
            }
        }
    }
