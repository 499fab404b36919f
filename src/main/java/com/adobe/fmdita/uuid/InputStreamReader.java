/*
 * Supplies content as a stream; despite the name, it is not java.io.InputStreamReader.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import java.io.InputStream;

public interface InputStreamReader{
	public InputStream read() throws ApplicationException;
}
