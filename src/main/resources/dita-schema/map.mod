<!-- Elements of maps. A mapref is a nested map; a keydef only defines keys and stays out of the
     table of contents, as does a glossref. -->
<!ELEMENT map ANY>
<!ATTLIST map class CDATA "- map/map ">
<!ELEMENT topicmeta ANY>
<!ATTLIST topicmeta class CDATA "- map/topicmeta ">
<!ELEMENT topicref ANY>
<!ATTLIST topicref class CDATA "- map/topicref ">
<!ELEMENT mapref ANY>
<!ATTLIST mapref class CDATA "+ map/topicref mapgroup-d/mapref "
                 format CDATA "ditamap">
<!ELEMENT keydef ANY>
<!ATTLIST keydef class CDATA "+ map/topicref mapgroup-d/keydef "
                 processing-role CDATA "resource-only">
<!ELEMENT topicgroup ANY>
<!ATTLIST topicgroup class CDATA "+ map/topicref mapgroup-d/topicgroup ">
<!ELEMENT topichead ANY>
<!ATTLIST topichead class CDATA "+ map/topicref mapgroup-d/topichead ">
<!ELEMENT topicset ANY>
<!ATTLIST topicset class CDATA "+ map/topicref mapgroup-d/topicset ">
<!ELEMENT topicsetref ANY>
<!ATTLIST topicsetref class CDATA "+ map/topicref mapgroup-d/topicsetref ">
<!ELEMENT glossref ANY>
<!ATTLIST glossref class CDATA "+ map/topicref glossref-d/glossref "
                   toc CDATA "no">
<!ELEMENT reltable ANY>
<!ATTLIST reltable class CDATA "- map/reltable ">
<!ELEMENT relrow ANY>
<!ATTLIST relrow class CDATA "- map/relrow ">
<!ELEMENT relcell ANY>
<!ATTLIST relcell class CDATA "- map/relcell ">
