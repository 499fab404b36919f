/*
 * Rewrites reference attributes of one DOM element in place. Each non-blank href, conref and
 * conrefend is decoded and turned into a Reference resolved against source. The same happens to
 * data on elements whose class contains "topic/object". The Reference is passed through the
 * ReferenceVisitor, and the result is encoded and written back. When the visitor returns null, the
 * attribute keeps its old value.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class DOMConverter implements DOMVisitor {

    private final ReferenceVisitor<Reference> converter;
    private final ReferenceFactory factory;

    /**
     * Takes an explicit ReferenceFactory. The one-argument constructor falls back to the shared
     * singleton.
     */
    public DOMConverter(ReferenceVisitor<Reference> converter,
                        ReferenceFactory factory) {
        this.converter = converter;
        this.factory = factory;
    }

    public DOMConverter(ReferenceVisitor<Reference> converter) {
        this.converter = converter;
        this.factory = ReferenceFactory.getInstance();
    }

    @Override
    public void visit(Element element, String source, String enc) throws ApplicationException {
        try {
            // decodeIfInternal here pairs with encodeIfInternal on write-back, so an unchanged
            // reference round-trips through the same encoding.
            String href = PathUtils.decodeIfInternal(element.getAttribute("href"), enc);

            String conref = PathUtils.decodeIfInternal(element.getAttribute("conref"), enc);

            String conrefend= PathUtils.decodeIfInternal(element.getAttribute("conrefend"), enc);


            // The class value goes through URLDecoder directly. A malformed percent sequence
            // throws, which aborts the whole element through the catch.
            String className = URLDecoder.decode(element.getAttribute("class"), enc);


            // Blank means the attribute is absent or empty, and then it is left untouched.
            if (!StringUtils.isBlank(href)) {
                Reference ref = factory.getReference(source, href);
                Reference convertedHref = ref.accept(converter);
                if (convertedHref != null) {
                    element.setAttribute("href",
                            PathUtils.encodeIfInternal(convertedHref
                                    .toString(), enc));
                }
            }

            if (!StringUtils.isBlank(conref)) {
                Reference ref = factory.getReference(source, conref);
                Reference convertedConref = ref.accept(converter);
                if (convertedConref != null) {
                    element.setAttribute("conref",
                            PathUtils.encodeIfInternal(convertedConref
                                    .toString(), enc));
                }
            }

            if (!StringUtils.isBlank(conrefend)) {
                Reference ref = factory.getReference(source, conrefend);
                Reference convertedConrefend = ref.accept(converter);
                if (convertedConrefend != null) {
                    element.setAttribute("conrefend",
                            PathUtils.encodeIfInternal(convertedConrefend
                                    .toString(), enc));
                }
            }

            // This is the same condition the default DOMQueryTraverser expression uses to select
            // object elements.
            if ((!StringUtils.isBlank(className)
                    && className.contains("topic/object"))) {
                String data = PathUtils.decodeIfInternal(element.getAttribute("data"), enc);
                if (!StringUtils.isBlank(data)) {
                    Reference ref = factory.getReference(source, data);
                    Reference convertedData = ref.accept(converter);
                    if (convertedData != null) {
                        element.setAttribute("data", PathUtils.encodeIfInternal(convertedData.toString(), enc));
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through leaves any attributes already rewritten on this element in
            // their new form.
            throw new ApplicationException("Failed to visit using dom convertor", e);

        }
    }
}
