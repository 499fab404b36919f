/*
 * Resolves the data attribute of each reference against the source document into an absolute path
 * and appends each distinct result as a JCR value to the caller's list. The resolved path is
 * written back into ref.data.
 */
package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringUtils;

public class DataAdapter implements ReferenceAdapter {
    private final String source;
    private final Session session;
    private final ReferenceManagement.RefType type;
    boolean removeWebUris;
    public DataAdapter(String source, Session session, ReferenceManagement.RefType type, boolean removeWebUris) {
        this.source = source;
        this.session = session;
        this.removeWebUris = removeWebUris;
        this.type = type;
    }

    @Override
    public void adapt(List<Reference> refs, List<Value> values) {
        Set<String> set = new HashSet<String>();
        try {
            ValueFactory valFactory = session.getValueFactory();
            if (refs != null) {
                for (Reference ref : refs) {
                        // Empty data is skipped. When removeWebUris is true, data rejected by
                        // checkIfValidAEMURI is skipped as well; when it is false, every non-empty
                        // value goes on to be resolved.
                        if (!StringUtils.isEmpty(ref.data) &&
                                (!removeWebUris || PathUtils.checkIfValidAEMURI(ref.data, source))) {
                            ref.data = PathUtils.getAbsolutePath(source,
                                    PathUtils.getNonEmptyURLWithoutBookmark(ref.data, source));
                            // ref.data has already been overwritten by this point, so an INREF
                            // reference whose node is missing keeps its resolved path even though
                            // no value is added.
                            if(type == ReferenceManagement.RefType.INREF && !session.nodeExists(ref.data)) {
                                continue;
                            }
                            // The duplicate test uses the resolved path and looks only at paths
                            // added during this call.
                            if (set.contains(ref.data)) {
                                continue;
                            }
                            set.add(ref.data);
                            values.add(valFactory.createValue(ref.data));
                        }
                }
            }
        } catch (Exception e) {
        }
    }
}
