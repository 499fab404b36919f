/*
 * Stand-in for the platform's workflow metadata map (not the platform's code).
 */
package com.day.cq.workflow.metadata;

import java.util.Map;

public interface MetaDataMap extends Map<String, Object> {
}
