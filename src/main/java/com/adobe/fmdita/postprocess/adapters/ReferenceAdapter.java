/*
 * Contract for turning references into JCR values that are added to the caller's list.
 */
package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.postprocess.Reference;

import java.util.List;

import javax.jcr.Value;

public interface ReferenceAdapter {
    void adapt(List<Reference> refs, List<Value> values);

}
