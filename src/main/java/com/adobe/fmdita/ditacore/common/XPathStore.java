package com.adobe.fmdita.ditacore.common;

/**
 * <p>
 * This utility class stores all the hard coded xpath reference strings.
 * </p>
 */
public class XPathStore {

    /**Selects dita map node title*/
    public static final String MAP_TITLE_TAG    = "string(/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title')])";

    /**Selects dita map title node*/
    public static final String MAP_TITLE_NODE   = "/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title')]";

    /**selects all node with id*/
    public static final String ALL_IDS          = "//@id";

    /**All xref having href attribute*/
    public static final String ALL_XREF_WITH_HREF = "//xref[@href]";

    /**dita map's title attribute*/
    public static final String MAP_TITLE_ATTR   = "string(/*[contains(@class, 'map/map')]/@title)";

    /**dita map's id*/
    public static final String MAP_ID_ATTR      = "string(/*[contains(@class, 'map/map')]/@id)";

    /**Topic's title*/
    public static final String TOPIC_TITLE      = "string(/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')])";

    /**Topic's title node*/
    public static final String TOPIC_TITLE_NODE = "/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')]";

    /**All topicref element*/
    public static final String ALL_TOPICREFS    = "//*[contains(@class, 'map/topicref')]";

    /**All topicref with id*/
    public static final String ALL_TOPICREFS_WITH_IDS = "//*[contains(@class, 'map/topicref') and @id]";

    /**All topicref with keys*/
    public static final String ALL_KEYDEFS      = "//*[contains(@class, 'map/topicref') and @keys]";

    /**All direct keydefs*/
    public static final String DIRECT_KEYDEFS   = "//*[contains(@class, 'map/topicref') and @keys and not(@keyref)]";

    /**All indirect keydefs*/
    public static final String INDIRECT_KEYDEFS = "//*[contains(@class, 'map/topicref') and @keys and @keyref]";

    /**All topicref with ditamap format*/
    public static final String ALL_MAPREFS      = "//*[contains(@class, 'map/topicref') and @format='ditamap']";

    /**All topicref with conref*/
    public static final String ALL_CONREFS      = "//*[contains(@class, 'map/topicref') and @conref]";

    /**Gets all the topicrefs having conref or being direct keydefs*/
    public static final String CONREFS_DIRECT_KEYDEFS = "//*[contains(@class, 'map/topicref') and @conref]|//*[contains(@class, 'map/topicref') and @keys and not(@keyref)]";

    /**Gets the TOPICREF/MAPREF element having the given id value*/
    public static final String GET_NODE_BY_ID   = "//*[contains(@class, 'map/topicref') and @id={0}]";

    /**First level TOC*/
    public static final String FIRST_LEVEL_TOC  = "/*[contains(@class, 'map/map')]/*[contains(@class, 'map/topicref')]";

    /**All href, conref, keyref, conkeyref*/
    public static final String ALL_REFERENCES   = "//*[@href or @conref or @keyref or @conkeyref]";

    /**All href, conref, keyref, conkeyref, data */
    public static final String ALL_REFERENCES_DATA = "//*[@href or @conref or @keyref or @conkeyref or @data]";

    /**All image references*/
    public static final String ALL_IMAGES = "//*[contains(@class, 'topic/image')]";

    /**All xrefs and links*/
    public static final String ALL_XREF_LINKS = "//*[contains(@class,'topic/xref') or contains(@class, 'topic/link')]";

    /**href, conref, conrefend*/
    public static final String HREF_CONREF   = "//*[@href or @conref or @conrefend]";

    /**data on class 'topic/object'*/
    public static final String OBJECT_DATA = "//*[@data and contains(@class,'topic/object')]";

    /**href, conref, conrefend and object data */
    public static final String HREF_CONREF_OBJECT   = HREF_CONREF+"|"+OBJECT_DATA;

    /**href, conref, keyref, conkeyref*/
    public static final String ALL_REFERENCES_WITH_OBJECT = ALL_REFERENCES+"|"+OBJECT_DATA;

    /**All Reference with conrefend*/
    public static final String ALL_REFERENCES_AND_CONREFEND = "//*[@href or @conref or @data or @conrefend]";

    /**conref, conkeyref*/
    public static final String ALL_CONTENT_REFERENCES = "//*[@conref or @conkeyref]";

    /**All enumerationdef elements*/
    public static final String ALL_ENUMDEFS = "//*[contains(@class, 'map/topicref subjectScheme/enumerationdef')]";
    /**
     * Matches map roots and enumerationdef elements at any depth. It is private and exists only to
     * build TOP_LEVEL_SUBJECTDEFS.
     */
    private static final String MAP_OR_ENUMDEF = "//*[contains(@class, 'map/map') or contains(@class, 'map/topicref subjectScheme/enumerationdef')]";
    /**
     * Starts with a single slash, so when appended to another path it selects only direct
     * children. On its own it would match only a root subjectdef.
     */
    private static final String SUBJECTDEF = "/*[contains(@class, 'map/topicref subjectScheme/subjectdef')]";

    public static final String TOP_LEVEL_SUBJECTDEFS = MAP_OR_ENUMDEF + SUBJECTDEF;
    /**
     * string() of a node-set gives the value of the first class attribute in document order. That
     * is the root element's class only when the root carries one; otherwise it is the first
     * descendant that does.
     */
    public static final String ROOT_CLASS = "string(//@class)";

    /**Topicrefs within reltable cells*/
    public static final String RELTABLE_CLASS = "//*[contains(@class, 'map/relcell')]/*[contains(@class, 'map/topicref')]";

    /**Elements with conref or conkeyref within the topic title*/
    public static final String TOPIC_WITH_CONREFS_OR_CONKEYREFS = "/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')]"
                                                                    + "//*[@conref or @conkeyref]";
    /**Elements with conref or conkeyref within the map title*/
    public static final String MAP_WITH_CONREFS_OR_CONKEYREFS = "/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title')]"
                                                                    + "//*[@conref or @conkeyref]";
}
