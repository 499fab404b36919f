/*
 * The two kinds of change an Event can record for a link.
 */
package com.adobe.fmdita.uuid.concrete;

enum EventType {
	ADDED, REMOVED;

}
