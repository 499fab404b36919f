/*
 * Common contract for strategies that pick one version of a node.
 */
package com.adobe.fmdita.versioncontext;

import javax.jcr.version.Version;

public interface VersionByContext {
    Version getVersion();
}
