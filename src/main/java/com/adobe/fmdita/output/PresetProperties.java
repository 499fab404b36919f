package com.adobe.fmdita.output;

/**
 * Fields are public and mutable, and the instances in OutputPresets are shared by all callers.
 */
public class PresetProperties {
	public String extension;
	public String ditaotTransType;
	public String fmTaskOutputFormat;

	public PresetProperties(String _extension, String _ditaotTransType, String _fmTaskOutputFormat)
	{
		this.extension = _extension;
		this.ditaotTransType = _ditaotTransType;
		this.fmTaskOutputFormat = _fmTaskOutputFormat;
	}

}
