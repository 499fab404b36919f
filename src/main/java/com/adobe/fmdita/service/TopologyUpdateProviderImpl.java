package com.adobe.fmdita.service;

import java.util.UUID;
import java.util.function.BiConsumer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The topology of a single instance: the local instance, which is always the leader. A listener
 * hears of it when it registers.
 */
@Component(immediate = true)
@Service(TopologyUpdateProvider.class)
public class TopologyUpdateProviderImpl implements TopologyUpdateProvider {

    private final String slingId = UUID.randomUUID().toString();

    @Override
    public void onTopologyUpdate(BiConsumer<String, Boolean> listener) {
        listener.accept(slingId, Boolean.TRUE);
    }
}
