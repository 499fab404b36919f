/*
 * Holds the file extension, DITA-OT transtype and FM task output format for one output type, set
 * by the constructor.
 */
package com.adobe.fmdita.output;

public class PresetProperties {
	public String extension;
	public String ditaotTransType;
	public String fmTaskOutputFormat;

	public PresetProperties(String extension, String ditaotTransType, String fmTaskOutputFormat)
	{
		this.extension = extension;
		this.ditaotTransType = ditaotTransType;
		this.fmTaskOutputFormat = fmTaskOutputFormat;
	}

}
