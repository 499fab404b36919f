/*
 * Flattens each postprocess Reference into ditacore Reference objects, one for each of its
 * non-empty attributes, each tagged with the matching ReferenceType.
 */
package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.postprocess.Reference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DitaCoreReferenceAdapter {
    public List<com.adobe.fmdita.ditacore.Reference> adapt(List<Reference> refs) {
        List<com.adobe.fmdita.ditacore.Reference> res = new ArrayList<com.adobe.fmdita.ditacore.Reference>();
        // A null list gives null, but an empty list gives an empty list, so callers have to tell
        // these two cases apart.
        if (refs != null) {
            for (Reference ref : refs) {
                // Each attribute is checked on its own, in the fixed order href, data, conref,
                // keyref, conkeyref. A reference with both href and keyref gives two entries, HREF
                // then KEYREF, and one with every attribute empty gives none.
                if (!StringUtils.isEmpty(ref.href)) {
                    res.add(new com.adobe.fmdita.ditacore.Reference(ref.href, com.adobe.fmdita.ditacore.Reference.ReferenceType.HREF));
                }
                if (!StringUtils.isEmpty(ref.data)) {
                    res.add(new com.adobe.fmdita.ditacore.Reference(ref.data, com.adobe.fmdita.ditacore.Reference.ReferenceType.DATA));
                }
                if (!StringUtils.isEmpty(ref.conref)) {
                    res.add(new com.adobe.fmdita.ditacore.Reference(ref.conref, com.adobe.fmdita.ditacore.Reference.ReferenceType.CONREF));
                }
                if (!StringUtils.isEmpty(ref.keyref)) {
                    res.add(new com.adobe.fmdita.ditacore.Reference(ref.keyref, com.adobe.fmdita.ditacore.Reference.ReferenceType.KEYREF));
                }
                if (!StringUtils.isEmpty(ref.conkeyref)) {
                    res.add(new com.adobe.fmdita.ditacore.Reference(ref.conkeyref, com.adobe.fmdita.ditacore.Reference.ReferenceType.CONKEYREF));
                }
            }
            return res;
        }
        return null;
    }
}
