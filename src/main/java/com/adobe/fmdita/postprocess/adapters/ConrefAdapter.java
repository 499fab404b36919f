/*
 * Rewrites the conref attribute of each parsed reference into an absolute repository path plus
 * fragment, and appends each distinct result as a JCR value to the caller's list. The constructor
 * fixes the source document path, the session used to make values and check that nodes exist, the
 * reference type, and whether targets outside the repository are dropped. The Reference objects
 * are changed in place, so callers see the rewritten conref afterwards.
 */
package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringUtils;

public class ConrefAdapter implements ReferenceAdapter {
    private final String source;
    private final Session session;
    private final ReferenceManagement.RefType type;
    boolean removeWebUris;

    public ConrefAdapter(String source, Session session, ReferenceManagement.RefType type, boolean removeWebUris) {
        this.source = source;
        this.session = session;
        this.removeWebUris = removeWebUris;
        this.type = type;
    }

    @Override
    public void adapt(List<Reference> refs, List<Value> conrefValues) {

        // Duplicates are checked only within this call, so values already in conrefValues before
        // the call are not compared against.
        Set<String> set = new HashSet<String>();
        try {
            ValueFactory valFactory = session.getValueFactory();
            if (refs != null) {
                for (Reference ref : refs) {
                    if(StringUtils.isEmpty(ref.conref)) { //Conref
                        continue; //Skip over xref/data/conkeyref
                    }
                    Map<String, String> cref = ReferenceManagement.processConref(ref.conref);
                    if (cref == null) continue;
                    String target = cref.get("target");
                    // An empty target means the fragment points into the source document itself,
                    // so the source path is used as the target.
                    if(StringUtils.isEmpty(target)) {
                        target = source;
                    }
                    // This check runs before the target is resolved, so it sees the target as it
                    // was written.
                    if(removeWebUris && !PathUtils.checkIfValidAEMURI(target, source)) {
                        continue;
                    }
                    String data = cref.get("data");
                    target = PathUtils.getAbsolutePath(source, target);
                    // For INREF, skip targets that don't exist in the repository.
                    if(type == ReferenceManagement.RefType.INREF && !session.nodeExists(target)) {
                        continue;
                    }
                    // The conref is written back before the duplicate test, so a relative spelling
                    // and an absolute spelling of the same path and fragment give only one value.
                    ref.conref = target + "#" + data;
                    if (set.contains(ref.conref)) {
                        continue;
                    }
                    set.add(ref.conref);
                    conrefValues.add(valFactory.createValue(ref.conref));
                }
            }
        } catch (Exception e) {
        }
    }
}
