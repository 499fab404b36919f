/*
 * Resolves the href of each reference against the source document into an absolute path, writes it
 * back into ref.href, and appends each distinct path as a JCR value to the caller's list.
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

public class HrefAdapter implements ReferenceAdapter {
    private final String source;
    private final Session session;
    private final ReferenceManagement.RefType type;
    boolean removeWebUris;
    public HrefAdapter(String source, Session session, ReferenceManagement.RefType type, boolean removeWebUris) {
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
                    // Empty hrefs are always skipped. Non-empty ones are skipped only when
                    // removeWebUris is true and checkIfValidAEMURI rejects them against the source
                    // path.
                    if (!StringUtils.isEmpty(ref.href) &&
                            (!removeWebUris || PathUtils.checkIfValidAEMURI(ref.href, source))) {
                        ref.href = PathUtils.getAbsolutePath(source,
                                PathUtils.getNonEmptyURLWithoutBookmark(ref.href, source));
                        // For INREF, only targets that exist as nodes are recorded, but ref.href
                        // keeps its rewritten path even when it is skipped here.
                        if(type == ReferenceManagement.RefType.INREF && !session.nodeExists(ref.href)) {
                            continue;
                        }
                        // Deduplication uses the resolved path, so two relative hrefs naming the
                        // same node add one value.
                        if (set.contains(ref.href)) {
                            continue;
                        }
                        set.add(ref.href);
                        values.add(valFactory.createValue(ref.href));
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
