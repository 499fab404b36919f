/*
 * Lists the outgoing href, conref and data references in the current working copy of a DITA topic.
 * When Environment.isUUID() is false, it reads the stored outrefs from ReferenceManagement and
 * converts them with one adapter per reference kind into JCR Values, which become References.
 * Otherwise it resolves the topic as a JcrResource and reads its forward links. A target linked in
 * more than one way can appear more than once in the result.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.References;
import com.adobe.fmdita.postprocess.adapters.ConrefAdapter;
import com.adobe.fmdita.postprocess.adapters.DataAdapter;
import com.adobe.fmdita.postprocess.adapters.HrefAdapter;
import com.adobe.fmdita.postprocess.adapters.ReferenceAdapter;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicWorkingCopyReferences implements CustomReferences {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    String path;
    Session session;

    public TopicWorkingCopyReferences(String path, Session session) {
        this.path = path;
        this.session = session;
    }

    @Override
    public List<Reference> getReferences() {
        try {
            if(!Environment.isUUID()) {
                List<Reference> result = new ArrayList<>();
                References references = ReferenceManagement.getRefs(path, session);
                // A topic with no stored references gives an empty list, not null.
                if(references == null || references.outrefs ==  null) {
                    return result;
                }

                // The same outref list goes through all three adapters, so the result holds all
                // href targets, then conref targets, then data targets.
                List<com.adobe.fmdita.postprocess.Reference> outRefs = Arrays.asList(references.outrefs);

                // Collect href references
                result.addAll(getPathReference(convertReference(outRefs, new HrefAdapter(path, session, ReferenceManagement.RefType.OUTREF, true))));

                // Collect conref references
                result.addAll(getPathReference(convertReference(outRefs, new ConrefAdapter(path, session, ReferenceManagement.RefType.OUTREF, true))));

                // Collect data references
                result.addAll(getPathReference(convertReference(outRefs, new DataAdapter(path, session, ReferenceManagement.RefType.OUTREF, true))));


                return result;
            } else {
                List<Reference> res = new ArrayList<>();
                Reference ref = ReferenceFactory.getInstance().getReference(null,path);
                // In UUID mode an unresolvable topic returns null, while the other branch returns
                // an empty list.
                if(ref.getNode(session) == null) {
                    return null;
                }
                // ResourceFactory acts as a visitor that turns the reference into the JcrResource
                // for this session.
                JcrResource resource = ref.accept(ResourceFactory.getInstance(session));
                List<DitaLink> links = resource.getForwardReferences();
                // A single link can carry href, conref and data together, so it can add up to
                // three entries.
                for(DitaLink link : links) {
                    if(link.href != null) {
                        res.add(link.href);
                    }

                    if(link.conref != null) {
                        res.add(link.conref);
                    }

                    if(link.data != null) {
                        res.add(link.data);
                    }
                }

                return res;
            }
        } catch (Exception e) {
            // Any failure logs only the message and returns null.
            log.error(e.getMessage());
            return null;
        }
    }

    private List<Reference> getPathReference(List<Value> values) throws RepositoryException {
        List<Reference> result = new ArrayList<>();

        for (Value value : values) {
            // Empty or whitespace-only values such as "  " are skipped before building a
            // Reference.
            if(value.getString() == null || value.getString().trim().length() == 0) {
                continue;
            }

            // Values are resolved with no base path, so they are treated as complete paths.
            result.add(ReferenceFactory.getInstance().getReference(null, value.getString()));
        }

        return result;
    }

    private List<Value> convertReference(List<com.adobe.fmdita.postprocess.Reference> outRefs, ReferenceAdapter adapter) {
        List<Value> values = new ArrayList<>();
        // The adapter fills the given list in place rather than returning a new one.
        adapter.adapt(outRefs, values);

        return values;
    }
}
