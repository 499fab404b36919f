package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import javax.jcr.Property;

/**
 * Every operation takes an overwrite flag; getValue returns the raw JCR property.
 */
public interface DualMapDataStore {
		public void setValue(String key,String value,boolean overwrite) throws ApplicationException;
		public Property getValue(String key,boolean overwrite);
		public void removeValue(String key,boolean overwrite) throws ApplicationException;
}
