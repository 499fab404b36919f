package com.adobe.fmdita.output;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A set of generation data updates, keyed by UUID, that is committed together.
 */
public interface GenerationMapper {

    boolean addSourceMap(String uuid, String sourceFile);

    boolean add(String uuid, GenerationData data);
    boolean remove(String uuid);
    boolean commit();
    GenerationData fetch(String uuid);

    /**
     * Unlike fetch(uuid), this overload streams every held entry, keyed by UUID.
     */
    Stream<Map.Entry<String, GenerationData>> fetch();
    String getContextID();
}
