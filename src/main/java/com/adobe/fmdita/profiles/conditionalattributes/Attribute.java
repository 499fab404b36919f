package com.adobe.fmdita.profiles.conditionalattributes;

import java.util.List;

/**
 * A conditional attribute of a folder profile: its name and the values it may take.
 */
public class Attribute {
    public String name;
    public List<String> values;
}
