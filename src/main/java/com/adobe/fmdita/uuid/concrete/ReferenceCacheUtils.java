package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Works out how the backward links of other documents change when a document's forward links
 * change. Served both as a component and through getInstance, which also answers before the
 * component is active.
 */
@Component(immediate = true)
@Service(ReferenceCacheUtils.class)
public class ReferenceCacheUtils {

	private static ReferenceCacheUtils instance = new ReferenceCacheUtils();

	@Activate
	protected void activate() {
		instance = this;
	}

	public static ReferenceCacheUtils getInstance() {
		return instance;
	}

	/**
	 * One event for each reference (href, conref, conrefend, data) of each link that the source
	 * no longer makes (REMOVED) or now makes (ADDED). The target is the linked document, and the
	 * event's link is the backward link kept on the target: the same kind of reference, to the
	 * source, with the same bookmark. Links of the source to itself give no event.
	 */
	public List<Event> generateEvents(List<DitaLink> previous, List<DitaLink> current, Reference source) {
		List<Event> events = new ArrayList<Event>();
		for (DitaLink link : minus(previous, current)) {
			addEvents(events, EventType.REMOVED, link, source);
		}
		for (DitaLink link : minus(current, previous)) {
			addEvents(events, EventType.ADDED, link, source);
		}
		return events;
	}

	/**
	 * The links of a that b does not have, counting repeated links.
	 */
	private static List<DitaLink> minus(List<DitaLink> a, List<DitaLink> b) {
		List<DitaLink> rest = new ArrayList<DitaLink>(b == null ? new ArrayList<DitaLink>() : b);
		List<DitaLink> result = new ArrayList<DitaLink>();
		for (DitaLink link : a == null ? new ArrayList<DitaLink>() : a) {
			boolean found = false;
			for (Iterator<DitaLink> it = rest.iterator(); it.hasNext();) {
				if (it.next().isEqual(link)) {
					it.remove();
					found = true;
					break;
				}
			}
			if (!found) {
				result.add(link);
			}
		}
		return result;
	}

	private static void addEvents(List<Event> events, EventType type, DitaLink link, Reference source) {
		addEvent(events, type, link, link.href, source, "href");
		addEvent(events, type, link, link.conref, source, "conref");
		addEvent(events, type, link, link.conrefend, source, "conrefend");
		addEvent(events, type, link, link.data, source, "data");
	}

	private static void addEvent(List<Event> events, EventType type, DitaLink link, Reference target, Reference source, String kind) {
		if (target == null || target.getResourcePath() == null || target.getResourcePath().equals(source.getResourcePath())) {
			return;
		}
		Reference back = ReferenceFactory.getInstance().getReference(null,
				UuidUtils.appendHash(source.extractNonHash(), target.extractHash()));
		DitaLink backLink = new DitaLink();
		backLink._class = link._class;
		backLink.setScope(link.getScope());
		switch (kind) {
			case "href":
				backLink.href = back;
				break;
			case "conref":
				backLink.conref = back;
				break;
			case "conrefend":
				backLink.conrefend = back;
				break;
			default:
				backLink.data = back;
				break;
		}
		Event event = new Event();
		event.setType(type);
		event.setTarget(target);
		event.setDitaLink(backLink);
		events.add(event);
	}
}
