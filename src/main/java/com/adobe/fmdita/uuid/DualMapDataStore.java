package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import javax.jcr.Property;

/**
 * Every operation takes a direction flag, true for the forward map; getValue returns the raw JCR
 * property.
 */
public interface DualMapDataStore {
		public void setValue(String key,String value,boolean forward) throws ApplicationException;
		public Property getValue(String key,boolean forward);
		public void removeValue(String key,boolean forward) throws ApplicationException;
}
