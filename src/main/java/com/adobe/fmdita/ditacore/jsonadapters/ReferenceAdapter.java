/*
 * Converts a Reference to and from a one-member JSON object whose key names the reference type and
 * whose value is the reference value. write emits that object, and read consumes one. read returns
 * null for input that is not an object, for an unknown key, or when parsing fails. lastName and
 * lastValue carry the last read name and value from one call to the next, so the error message can
 * show them.
 */
package com.adobe.fmdita.ditacore.jsonadapters;

import com.adobe.fmdita.ditacore.Reference;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reference JSON adapter for Gson to support parsing and writing of json
 */
public class ReferenceAdapter extends TypeAdapter<Reference> {

	private static final Logger LOG = LoggerFactory.getLogger(ReferenceAdapter.class);
	/**
	 * Set on each read that gets both a name and a value, even when the key is unknown.
	 */
	private String lastName;
	private String lastValue;
	
	@Override
	public void write(JsonWriter out, Reference reference) throws IOException {
		
		out.beginObject();
		switch(reference.getType()) {
		case CONKEYREF:
			out.name("conkeyref").value(reference.getValue());
			break;
		case CONREF:
			out.name("conref").value(reference.getValue());
			break;
		case HREF:
			out.name("href").value(reference.getValue());
			break;
		case DATA:
			out.name("data").value(reference.getValue());
			break;
		case KEYREF:
			out.name("keyref").value(reference.getValue());
			break;
		// Types not listed here are written as an empty object {}.
		default:
			break;
		}
		out.endObject();
	}

	@Override
	public Reference read(JsonReader in) throws IOException {
		
		Reference reference = null;
		String name;
		String value;
		// Input that is not an object consumes no tokens and yields null.
		if(in.peek() == JsonToken.BEGIN_OBJECT) {
			in.beginObject();
			try {
				// Only the first member is read, so {"href":"a.dita"} gives an HREF reference with
				// value a.dita.
				name = in.nextName();
				value = in.nextString();
				switch(name) {
				case "conref":
					reference = new Reference(value, Reference.ReferenceType.CONREF);
					break;
				case "href":
					reference = new Reference(value, Reference.ReferenceType.HREF);
					break;
				case "conkeyref":
					reference = new Reference(value, Reference.ReferenceType.CONKEYREF);
					break;
				case "keyref":
					reference = new Reference(value, Reference.ReferenceType.KEYREF);
					break;
				case "data":
					reference = new Reference(value, Reference.ReferenceType.DATA);
					break;
				default:
					break;
				}
				lastName = name;
				lastValue = value;
			} catch (IOException | IllegalStateException e) {
				String message  = MessageFormat.format("Failed parsing JSON Reference object. {0}. Last successful read: Name {1}, Value {2}",
							e.getMessage(), lastName, lastValue);
				LOG.error(message);
			}
			// The object is closed only when no further member follows, so any extra members are
			// left unread.
			if(in.peek() == JsonToken.END_OBJECT) {
				in.endObject();
			} 
		}
		return reference;
	}
}
