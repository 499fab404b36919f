<!-- Elements of both topics and maps. -->
<!ELEMENT title ANY>
<!ATTLIST title class CDATA "- topic/title ">
<!ELEMENT navtitle ANY>
<!ATTLIST navtitle class CDATA "- topic/navtitle ">
<!ELEMENT xref ANY>
<!ATTLIST xref class CDATA "- topic/xref ">
<!ELEMENT link ANY>
<!ATTLIST link class CDATA "- topic/link ">
<!ELEMENT image ANY>
<!ATTLIST image class CDATA "- topic/image ">
<!ELEMENT object ANY>
<!ATTLIST object class CDATA "- topic/object ">
<!ELEMENT data ANY>
<!ATTLIST data class CDATA "- topic/data ">
<!ELEMENT keyword ANY>
<!ATTLIST keyword class CDATA "- topic/keyword ">
<!ELEMENT ph ANY>
<!ATTLIST ph class CDATA "- topic/ph ">
