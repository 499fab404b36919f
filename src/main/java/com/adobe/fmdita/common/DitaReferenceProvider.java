package com.adobe.fmdita.common;

/**
 * Gives the references of DITA files to the version data of a traversal.
 */
public class DitaReferenceProvider {
}
