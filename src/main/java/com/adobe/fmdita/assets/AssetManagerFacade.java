package com.adobe.fmdita.assets;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;

import java.io.InputStream;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Creates and updates DAM assets through the platform's AssetManager of a resolver.
 */
public class AssetManagerFacade {

    private final AssetManager assetManager;

    public AssetManagerFacade(ResourceResolver resolver) {
        this.assetManager = resolver.adaptTo(AssetManager.class);
    }

    /**
     * Creates the asset at path, or updates it; with a stream, that stream becomes its original
     * rendition. doSave saves the resolver's session.
     */
    public Asset createAsset(String path, InputStream is, String mimeType, boolean doSave) {
        return assetManager.createAsset(path, is, mimeType, doSave);
    }
}
