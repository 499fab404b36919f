/*
 * Contract through which one map or topic reports the references it makes.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.uuid.Reference;

import java.util.List;

public interface CustomReferences {

    List<Reference> getReferences();
}
