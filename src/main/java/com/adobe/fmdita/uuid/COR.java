/*
 * Generic handler link: execute acts on one shared object, and setNextCOR attaches the following
 * handler.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.exception.ApplicationException;

import org.xml.sax.SAXException;

public interface COR <T> {
    public void execute (T pojo) throws ApplicationException, SAXException;
    public COR<T> setNextCOR(COR<T> nextChain);

}
