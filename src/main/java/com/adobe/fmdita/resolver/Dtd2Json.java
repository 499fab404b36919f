package com.adobe.fmdita.resolver;

import com.adobe.fmdita.exception.ApplicationException;
import com.google.gson.Gson;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLDTDLoader;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.impl.dtd.XMLSimpleType;
import org.apache.xerces.util.SAXInputSource;
import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.InputSource;

/**
 * The Class Dtd2Json used to convert a DTD to JSON on demand.
 */

@Component(metatype = true,immediate = true)
@Service
@Properties({
	@Property(name = "property.name", value = "dtd2json"),
	@Property(name = "service.description", value = "Converts a DTD file to JSON."),
	@Property(name = "service.vendor", value = "Adobe"),
	@Property(name = "process.label", value = "Converts a DTD file to JSON.")
})
public class Dtd2Json implements SchemaUtil{

	/** The gson. */
	Gson gson = new Gson();

	/*
	 * (non-Javadoc)
	 * @see com.adobe.fmdita.resolver.SchemaUtil#getJSON(java.lang.String, org.apache.xerces.util.XMLCatalogResolver)
	 */
	public String getJSON(String resolvedURI,XMLCatalogResolver resolver ) throws ApplicationException {

		try {
			if(null == resolvedURI || !resolvedURI.endsWith("dtd")){
				throw new ApplicationException("Invalid resolve URI for DTD.");
			}
			InputSource inputSource = new InputSource(new URL(resolvedURI).openStream());
			inputSource.setSystemId(resolvedURI);
			XMLInputSource source = new SAXInputSource(inputSource);
			XMLDTDLoader loader = new XMLDTDLoader();
			loader.setEntityResolver(resolver);
			DTDGrammar grammar = (DTDGrammar) loader.loadGrammar(source);
			return gson.toJson(processElements(grammar));

		} catch (Exception e) {
			throw new ApplicationException ("Failed to get json", e);
		}
	
	}

	/**
	 * Process the DTD to find elements.
	 *
	 * @param grammar
	 *         The grammar
	 * @return HashSet of all global and local elements in the DTD
	 */
	private HashSet<Element> processElements(DTDGrammar grammar) {
		// Element Declaration
		XMLElementDecl elementDecl = new XMLElementDecl();
		HashSet<Element> globalSet =  new HashSet<Dtd2Json.Element>();
		for (int elementDeclIndex=0;grammar.getElementDecl(elementDeclIndex++, elementDecl);){

			int lastIndex = elementDecl.name.localpart.lastIndexOf(":");
			if(lastIndex == -1) // There is no prefix
				elementDecl.name.prefix=null;
			else{
				elementDecl.name.prefix=elementDecl.name.rawname.substring(0,lastIndex);
				elementDecl.name.localpart=elementDecl.name.rawname.substring(lastIndex+1);
			}
			Element element = new Element(elementDecl.name.localpart,elementDecl.name.prefix); 
			element.contentType=elementDecl.type;
			if(elementDecl.type == XMLElementDecl.TYPE_ANY || elementDecl.type == XMLElementDecl.TYPE_EMPTY){
				element.particle ="";
			}
			else{
				element.particle = grammar.getContentSpecAsString(elementDeclIndex-1);
				if(element.particle == null)
					element.particle = "(text)";
			}
			processAttributes(grammar, element, elementDeclIndex,globalSet); // Add attributes
			globalSet.add(element);
		}
		return globalSet;
	}

	/**
	 * Process attribute.
	 *
	 * @param grammar
	 *         The grammar
	 * @param element
	 *         The element
	 * @param elementDeclIndex
	 *         index on XMLElementDecl
	 * @param globalSet
	 *         Set of all global and local elements      
	 */
	private void processAttributes(DTDGrammar grammar, Element element,int elementDeclIndex, HashSet<Element> globalSet) {
		if(--elementDeclIndex==-1){
			return;
		}
		int attributeDeclIndex = grammar.getFirstAttributeDeclIndex(elementDeclIndex);
		while ( attributeDeclIndex != -1) {
			XMLAttributeDecl attributeDecl= new XMLAttributeDecl();
			if(grammar.getAttributeDecl(attributeDeclIndex, attributeDecl)){
				XMLSimpleType simpleType = attributeDecl.simpleType;
				Attribute attribute = new Attribute(attributeDecl.name.localpart,simpleType.type,simpleType.defaultType,simpleType.defaultValue);
				if(simpleType.type == XMLSimpleType.TYPE_ENUMERATION){
					attribute.enumeration =simpleType.enumeration;
				}
				element.attributes.add(attribute);
			}
			attributeDeclIndex = grammar.getNextAttributeDeclIndex(attributeDeclIndex);
		}
	}

	/**
	 * The Class Element is a simple class object to bind the element name to
	 * its content type and attributes
	 */
	static class Element{

		/** The name. */
		public String name;
		public String namespace;
		public String particle;
		public int type;
		public int contentType;
		public ArrayList<Attribute> attributes;
		

		Element(String name,String namespace){
			this.name=name;
			this.contentType=-1;
			this.namespace=namespace;
			this.type=-1;
			this.particle="";
			this.attributes = new ArrayList<Dtd2Json.Attribute>();
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode(){
			String prefixedName = this.namespace+":"+this.name;
			return prefixedName.hashCode();
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj){
			Element eObj = (Element) obj;

			if(eObj.name.equals(this.name) && eObj.namespace.equals(this.namespace))
				return true;
			return false;
		}
	}

	/**
	 * Used as an pojo to map attribute name to attribute required, default and type
	 */
	static class Attribute{

		/** The name. */
		public String name;

		/** The type. */
		public short type;

		/** The default. */
		public short defaultType;

		/** The default value. */
		public String defaultValue;
		
		public String[] enumeration; 
		Attribute(String name, short type, short defaultType,String defaultValue){
			this.name=name;
			this.type=type;
			this.defaultType=defaultType;
			this.defaultValue=defaultValue;
			this.enumeration = null;
		}
	}	
}
