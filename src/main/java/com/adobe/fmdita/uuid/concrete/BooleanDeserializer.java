/*
 * Builds a Reference from the string form of a JSON element by handing that string to the
 * ReferenceFactory singleton, with null as the first argument.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class BooleanDeserializer implements JsonDeserializer<Reference>
{
    public Reference deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
    {
        return ReferenceFactory.getInstance().getReference(null, json.getAsString());
    }

}
