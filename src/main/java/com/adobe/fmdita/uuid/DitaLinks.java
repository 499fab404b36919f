/*
 * Pairs a document's forward and backward link lists; the constructor sets both to empty lists,
 * never null.
 */
package com.adobe.fmdita.uuid;

import java.util.ArrayList;
import java.util.List;

public class DitaLinks{
	public List<DitaLink> forwardRefs;
	public List<DitaLink> backwardRefs;
	public DitaLinks(){
		forwardRefs = new ArrayList<DitaLink>();
		backwardRefs = new ArrayList<DitaLink>();
	}
	

}
