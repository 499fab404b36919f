/*
 * Converts this package's Reference objects into ditacore references, producing one entry for each
 * non-empty href, conref, keyref or conkeyref attribute.
 */
package com.adobe.fmdita.postprocess;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PostProcessReferenceAdapter {

    public static List<com.adobe.fmdita.ditacore.Reference> adaptTo(List<Reference> refs) {
        List<com.adobe.fmdita.ditacore.Reference> res = new LinkedList<com.adobe.fmdita.ditacore.Reference>();
        // For each input, entries are added in the order href, conref, keyref, conkeyref. A
        // reference with only href and keyref set yields two entries. Null or empty attributes are
        // skipped, and an empty input list gives an empty result.
        for (Reference ref : refs) {
            if (!StringUtils.isEmpty(ref.href)) {
                res.add(new com.adobe.fmdita.ditacore.Reference(ref.href,
                        com.adobe.fmdita.ditacore.Reference.ReferenceType.HREF));
            }
            if (!StringUtils.isEmpty(ref.conref)) {
                res.add(new com.adobe.fmdita.ditacore.Reference(ref.conref,
                        com.adobe.fmdita.ditacore.Reference.ReferenceType.CONREF));
            }
            if (!StringUtils.isEmpty(ref.keyref)) {
                res.add(new com.adobe.fmdita.ditacore.Reference(ref.keyref,
                        com.adobe.fmdita.ditacore.Reference.ReferenceType.KEYREF));
            }
            if (!StringUtils.isEmpty(ref.conkeyref)) {
                res.add(new com.adobe.fmdita.ditacore.Reference(ref.conkeyref,
                        com.adobe.fmdita.ditacore.Reference.ReferenceType.CONKEYREF));
            }
        }
        return res;
    }

}
