/*
 * Package-private record of one link change. It holds an EventType, the target Reference and the
 * DitaLink involved, and is filled through setters and read directly within the package.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;

class Event {
    EventType type;
    Reference target;
    DitaLink link;

    public void setType(EventType type) {
        this.type = type;
    }

    public void setTarget(Reference target) {
        this.target = target;
    }

    public void setDitaLink(DitaLink link) {
        this.link = link;
    }

}
