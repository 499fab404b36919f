package com.adobe.fmdita.templates;

import com.adobe.fmdita.common.AssetType;
import com.adobe.fmdita.ditatopic.CreateDitaTopic;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Gives the creator of each kind of asset made from templates.
 */
@Component
@Service(CreateTemplateFactory.class)
public class CreateTemplateFactory {

    /** A new creator for the kind (its unique-name setting is its own). */
    public ICreateTemplate getInstance(AssetType type) {
        switch (type) {
            case TOPIC:
                return new CreateDitaTopic();
            default:
                return null;
        }
    }
}
