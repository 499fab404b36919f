/*
 * Records the references carried by each visited element as one DitaLink, without modifying the
 * element. href, conref, conrefend and, for object elements, data become Reference objects
 * resolved against source. keyref and conkeyref are kept as decoded strings, and scope and class
 * are copied onto the link. Links accumulate in refs across all visits.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class DOMReferenceCollector implements DOMVisitor {

    /**
     * Returns the internal list itself, so later visits keep appending to the list a caller
     * already holds.
     */
    public List<DitaLink> getRefs() {
        return refs;
    }

    private final List<DitaLink> refs = new ArrayList<DitaLink>();

    @Override
    public void visit(Element element, String source, String enc)
            throws ApplicationException {
        try {
            String href = PathUtils.decodeIfInternal(element.getAttribute("href"), enc);

            String conref = PathUtils.decodeIfInternal(element.getAttribute("conref"), enc);

            String conrefend= PathUtils.decodeIfInternal(element.getAttribute("conrefend"), enc);

            // keyref and conkeyref use plain URLDecoder rather than decodeIfInternal. They are
            // stored as strings, not resolved through the factory.
            String keyref = URLDecoder.decode(element.getAttribute("keyref"), enc);

            String conkeyref = URLDecoder.decode(element.getAttribute("conkeyref"), enc);

            String scope = element.getAttribute("scope");

            // A link is added for every visited element, even when none of its reference
            // attributes is set.
            DitaLink link = new DitaLink();
            link.setScope(scope);
            link._class = URLDecoder.decode(element.getAttribute("class"), enc);

            if (!StringUtils.isBlank(href)) {
                link.href = ReferenceFactory.getInstance().getReference(source, href);
            }
            if (!StringUtils.isBlank(conref)) {
                link.conref = ReferenceFactory.getInstance().getReference(source, conref);
            }
            if (!StringUtils.isBlank(conrefend)) {
                link.conrefend = ReferenceFactory.getInstance().getReference(source, conrefend);
            }
            if (!StringUtils.isBlank(keyref)) {
                link.keyref = keyref;
            }
            if (!StringUtils.isBlank(conkeyref)) {
                link.conkeyref = conkeyref;
            }
            // data is read only for object elements, and it is decoded with URLDecoder, unlike
            // href.
            if ((!StringUtils.isBlank(link._class)
                    && link._class.contains("topic/object"))) {
                String data = URLDecoder.decode(element.getAttribute("data"), enc);
                if (!StringUtils.isBlank(data)) {
                    link.data = ReferenceFactory.getInstance().getReference(source, data);
                }
            }
            refs.add(link);
        } catch (Exception e) {
            throw new ApplicationException("Failed to visit using reference collector", e);

        }
    }

}
