/*
 * Rewrites each key-based reference in the list in place. Its leading key is swapped for the path
 * it maps to, and the reference is marked resolved. A key that is not in the map, or a null map,
 * leaves the reference unchanged.
 */
package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.ditacore.Reference;

import java.util.List;
import java.util.Map;

public class ReferenceKeySpaceAdapter implements Adapter<List<Reference>, List<Reference>> {

    protected Map<String, String> keySpace;

    public ReferenceKeySpaceAdapter(Map<String, String> keySpace) {
        this.keySpace = keySpace;
    }

    @Override
    public List<Reference> adapt(List<Reference> references) {
        references.forEach((reference -> {
            if (reference.isKeyBased()) {
                String value = reference.getValue();
                // The key runs to the first slash, or is the whole value if there is none: with k
                // mapped to "/m", "k/t.dita" becomes "/m/t.dita".
                int partition = value.contains("/") ? value.indexOf("/") : value.length();
                String key = value.substring(0, partition);
                if (keySpace != null && keySpace.containsKey(key)) {
                    reference.setValue(keySpace.get(key) + value.substring(partition));
                    reference.setResolved();
                }
            }
        }));
        return references;
    }
}
