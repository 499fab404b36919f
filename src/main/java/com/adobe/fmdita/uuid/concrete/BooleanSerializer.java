/*
 * Writes a Reference to JSON as a single string primitive made from its toString, the form the
 * matching deserializer reads back with getAsString.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class BooleanSerializer implements JsonSerializer<Reference>
{

    public JsonElement serialize(Reference src, Type typeOfSrc, JsonSerializationContext context) 
    {
        return new JsonPrimitive(src.toString()); 
    }

}
