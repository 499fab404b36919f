/*
 * Builds a tree of table-of-contents entries from a DITA topicref element, recursing over child
 * topicrefs inside the constructor. Each entry decodes its href with the owning document's input
 * encoding, or with UTF-8 when none is known. When an attribute is absent, the entry takes scope,
 * toc, search and processing-role from its parent. When no format is given, it derives one from
 * the href. Topicgroup, topicset and resource-only children are flattened: their own entries are
 * added in their place. Topicmeta, navtitle and other child elements set the metadata, the title
 * or the ordered unparsed list.
 */
package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.PathUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents an Entry in a DITAMap. They contain a topicreference along with metadata and also own entries within.
 */
public class MapTOCEntry {

    protected final Logger LOG = LoggerFactory.getLogger(MapTOCEntry.class);

    protected String href;

    protected String origHref;

    protected String type;

    protected String platform, audience, product;

    protected String title;

    protected String scope;

    protected List<MapTOCEntry> entries = new ArrayList<>();

    protected String format;

    protected TopicRefMeta topicMeta;

    // The unparsed elements of this topicref. Maintains reading order.
    protected List<DitaElement> unparsedElements = new ArrayList<>();

    protected String processingRole;

    protected String toc, search;

    /**
     * A null parent marks a top-level entry. It then gets the defaults "local", "yes", "yes" and
     * "normal" for scope, toc, search and processing-role.
     */
    public MapTOCEntry(Element topicRefEl, MapTOCEntry parent) throws UnsupportedEncodingException {
        try {
            String docEncoding = topicRefEl.getOwnerDocument().getInputEncoding();
            docEncoding = docEncoding == null ? "UTF-8" : docEncoding;
            this.href = URLDecoder.decode(topicRefEl.getAttribute("href"), docEncoding);
            this.origHref = URLDecoder.decode(topicRefEl.getAttributeNS("http://dita-ot.sourceforge.net/ns/201007/dita-ot", "orig-href"), docEncoding);
        } catch (UnsupportedEncodingException ex) {
            LOG.warn("Error: Cannot decode href attribute from topicref '{}'", this.title, ex);
        }

        // The parent's topicmeta object is shared by this entry until a topicmeta child of its own
        // replaces it during the loop below.
        if (parent != null && parent.topicMeta != null) {
            this.applyTopicMeta(parent.topicMeta);
        }

        this.title = topicRefEl.getAttribute("navtitle");
        this.type = topicRefEl.getAttribute("type");
        // For example, a topicref without scope under a parent whose scope is "external" gets
        // "external", while at top level it gets "local".
        this.scope = topicRefEl.hasAttribute("scope") ? topicRefEl.getAttribute("scope") : parent != null ? parent.scope : "local";
        this.toc = topicRefEl.hasAttribute("toc") ? topicRefEl.getAttribute("toc") : parent != null ? parent.toc : "yes";
        this.search = topicRefEl.hasAttribute("search") ? topicRefEl.getAttribute("search") : parent != null ? parent.search : "yes";
        this.processingRole = topicRefEl.hasAttribute("processing-role") ? topicRefEl.getAttribute("processing-role") : parent != null ? parent.processingRole : "normal";

        this.audience = topicRefEl.hasAttribute("audience") ? topicRefEl.getAttribute("audience") : null;
        this.product = topicRefEl.hasAttribute("product") ? topicRefEl.getAttribute("product") : null;
        this.platform = topicRefEl.hasAttribute("platform") ? topicRefEl.getAttribute("platform") : null;

        try {
            String formatVal = topicRefEl.getAttribute("format");
            if( StringUtils.isBlank(formatVal) ) {
                // The bookmark is removed before the extension is read, so
                // "topics/intro.dita#sec1" gives "dita", "guide.XML" gives "dita" and "manual.PDF"
                // gives "pdf".
                String extn = FilenameUtils.getExtension(PathUtils.getURLWithoutBookmark(this.href));
                if( StringUtils.isBlank(extn) ){
                    // An extensionless href becomes "html" only when it is an absolute http or
                    // https URL. Anything else, including an empty href, becomes "dita".
                    if( PathUtils.isAbsoluteURL(this.href) && ( this.href.startsWith("http:") || this.href.startsWith("https:") ) ) {
                        formatVal = "html";
                    }
                    else {
                        formatVal = "dita";
                    }
                }
                else if(extn.equalsIgnoreCase("xml")) {
                    formatVal = "dita";
                }
                else {
                    formatVal = extn.toLowerCase();
                }
            }
            this.format = formatVal;
        }
        catch(Exception e) {
            this.format = "dita";
        }

        NodeList children = topicRefEl.getChildNodes();
        int childCount = children.getLength();
        // Recurse over the children
        for (int i = 0; i < childCount; i++) {
            // Only element children count, so text and comment nodes between topicrefs are
            // skipped.
            if (children.item(i) instanceof Element) {
                Element child = (Element) children.item(i);
                if (Utils.hasClass(child, "map/topicref")) {
                    // Passing this entry as the parent lets the inherited attributes and the
                    // topicmeta flow down the tree.
                    MapTOCEntry entry = new MapTOCEntry(child, this);
                    // Because processingRole is inherited, a topicref with no processing-role of
                    // its own under a resource-only topicref is flattened too. A leaf there
                    // therefore adds no entry at all.
                    if (Utils.hasClass(child, "map/topicref mapgroup-d/topicgroup") || Utils.hasClass(child, "map/topicref mapgroup-d/topicset") || "resource-only".equals(entry.processingRole)) {
                        // These entries provide structure only, so add their child entries and skip the entry itself
                        this.entries.addAll(entry.entries);
                    } else {
                        this.entries.add(entry);
                    }
                } else if (Utils.hasClass(child, "map/topicmeta")) {
                    // A non-blank navtitle in the topicmeta replaces the title. Between a
                    // topicmeta and a navtitle element, the one that comes later among the
                    // children sets the final title.
                    TopicRefMeta meta = new TopicRefMeta(child);
                    this.applyTopicMeta(meta);
                } else if (Utils.hasClass(child, "topic/navtitle")) {
                    this.title = child.getTextContent();
                } else {
                    this.unparsedElements.add(new DitaElement(child));
                }
            }
        }
    }

    private void applyTopicMeta(TopicRefMeta topicMeta) {
        if (!StringUtils.isBlank(topicMeta.navTitle)) {
            this.title = topicMeta.navTitle;
        }
        this.topicMeta = topicMeta;
    }

    public String getHref() {
        return href;
    }

    public String getOriginalHref() {
        return origHref;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getScope() {
        return scope;
    }

    public List<MapTOCEntry> getEntries() {
        return entries;
    }

    public String getFormat() {
        return format;
    }

    public TopicRefMeta getTopicMeta() {
        return this.topicMeta;
    }

    public List<DitaElement> getUnparsedElements() {
        return this.unparsedElements;
    }

    /**
     * Only the exact value "no" excludes the entry, and that value may be inherited from an
     * ancestor.
     */
    public Boolean getExcludeFromTOC() {
        return "no".equals(this.toc);
    }

    public Boolean getExcludeFromSearch() {
        return "no".equals(this.search);
    }

    public String getProcessingRole() {
        return this.processingRole;
    }

    public void setEntries(List<MapTOCEntry> entries) {
        this.entries = entries;
    }

    /**
     * For example, processing-role "normal" with toc "no" is not selected, while a blank
     * processing-role with toc "yes" is selected.
     */
    protected boolean isSelected() {
        // A missing toc or processing-role counts as selected
        return ("normal".equals(this.processingRole) || StringUtils.isBlank(this.processingRole))
                && ("yes".equals(this.toc) || StringUtils.isBlank(this.toc));
    }

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}
}
