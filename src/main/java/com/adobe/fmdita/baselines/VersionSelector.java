package com.adobe.fmdita.baselines;

import javax.jcr.RepositoryException;

/**
 * Picks a version of a file by a rule of VersionSelectorFactory.
 */
public interface VersionSelector {

    /** The version of the file at the path that the rule picks; null when none fits. */
    BaselineRef select(String path) throws RepositoryException;
}
