/*
 * Loads an XML Schema with Xerces, fetching external schema documents through the given catalog
 * resolver, and serialises its element declarations to JSON with Gson. Each global element
 * declaration is walked recursively: processElement builds an Element with its attributes and
 * content particle, and processModelGroup descends into model groups. Locally scoped children are
 * collected into localElements, while global references are only registered at top level. The
 * shared globalSet collects the output and ensures each global namespace and name pair is expanded
 * once. localPath stops a local element from recursing into itself. Declarations with a non-empty
 * target namespace are left out.
 */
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
import org.apache.xerces.dom.DOMXSImplementationSourceImpl;
import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSImplementation;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * The Class Xsd2Json used to convert an XSD to JSON on demand.
 */
@Component(metatype = true, immediate = true)
@Service
@Properties({
	@Property(name = "property.name", value = "xsd2json"),
	@Property(name = "service.description", value = "Converts a XSD file to JSON."),
	@Property(name = "service.vendor", value = "Adobe"),
	@Property(name = "process.label", value = "Converts a XSD file to JSON.")
})
public class Xsd2Json implements SchemaUtil {

	/** The logger. */
	private final Logger log = LoggerFactory.getLogger("Xsd2Json");
	/*
	 * (non-Javadoc)
	 * @see com.adobe.fmdita.resolver.SchemaUtil#getJSON(java.lang.String, org.apache.xerces.util.XMLCatalogResolver)
	 */
	public String getJSON(String resolvedURI, XMLCatalogResolver catalogResolver) throws ApplicationException {
		try {
			if(null == resolvedURI || !resolvedURI.endsWith("xsd")){
				throw new ApplicationException("Invalid resolve URI for DTD.");
			}
			Gson gson = new Gson();
			// The "XS-Loader LS" feature string asks for an implementation that is both an
			// XSImplementation and a DOMImplementationLS, which both casts rely on.
			XSImplementation impl = (XSImplementation) new DOMXSImplementationSourceImpl().getDOMImplementation("XS-Loader LS");
			LSInput lsi = ((DOMImplementationLS) impl).createLSInput();
			lsi.setByteStream(new URL(resolvedURI).openStream());
			lsi.setSystemId(resolvedURI);
			XSLoader schemaLoader = impl.createXSLoader(null);
			DOMConfiguration config = schemaLoader.getConfig();
			config.setParameter("validate", Boolean.TRUE);
			// The catalog resolver acts as the LSResourceResolver for schema documents referenced
			// from this one.
			config.setParameter("resource-resolver", catalogResolver);
			XSModel model = schemaLoader.load(lsi);
			XSNamedMap map = model.getComponents(XSConstants.ELEMENT_DECLARATION);
			// When the schema declares no global elements, the result is an empty string, not
			// "[]".
			if(map.getLength()==0){
				return "";
			}
			HashSet<Element> globalSet =  new HashSet<Xsd2Json.Element>();
			for(int i=0;i<map.getLength();i++){
				XSElementDeclaration item = (XSElementDeclaration) map.item(i);
				try {
					// Each global declaration starts with a fresh localPath. A failure is logged
					// and the loop continues, but an element already registered in globalSet
					// before the failure stays there partly filled.
					processElement(item,globalSet,new HashSet<XSElementDeclaration>());

				} catch (Exception e) {
					log.warn("Error: ",e);
				}
			}
			// Only global and scope-absent elements are in the set; local ones appear nested in
			// their parents' localElements.
			return gson.toJson(globalSet);
		} catch (Exception e) {
			throw new ApplicationException("Failed to get json", e);
		}

	}

	/**
	 * Process model group.
	 *
	 * @param xsModelGroup
	 *            the xs model group
	 * @return the array list
	 */
	private ArrayList<Element> processModelGroup(XSModelGroup xsModelGroup, HashSet<Element> globalSet, HashSet<XSElementDeclaration> localPath) {
		
		ArrayList<Element> elements = new ArrayList<Xsd2Json.Element>();
		// A null group yields an empty list, so callers can always addAll.
		if(xsModelGroup==null)
			return elements;
		XSObjectList particles = xsModelGroup.getParticles();

		for (int i = 0 ; i < particles.getLength(); i++) {
			XSParticle subParticle = (XSParticle) particles.item(i);
			XSTerm term = subParticle.getTerm();
			if(term.getType() == XSConstants.ELEMENT_DECLARATION) {
				XSElementDeclaration subElement = (XSElementDeclaration) term;
				if(subElement.getScope() == XSConstants.SCOPE_LOCAL){
					// a local element that contains itself is not expanded again within itself
					if(!localPath.add(subElement))
						continue;
					Element localElement = processElement(subElement,globalSet,localPath);
					// Removed after the descent so the same local declaration can still be
					// expanded in sibling branches.
					localPath.remove(subElement);
					if(localElement!=null)
						elements.add(localElement);
				}
				else{
					// The result is discarded: a global reference is expanded once into globalSet,
					// and the parent lists only its local children.
					processElement(subElement,globalSet,localPath);
				}
			} 
			else if(term.getType() == XSConstants.MODEL_GROUP) {
				XSModelGroup subModelGroup = (XSModelGroup) term;
				// Nested groups, such as a choice inside a sequence, are flattened into the same
				// list.
				elements.addAll(processModelGroup(subModelGroup,globalSet,localPath));
			}

		}
		return elements;
	}
	/**
	 * Process attribute uses.
	 *
	 * @param complexType
	 *           complexType type for processing
	 * @return ArrayList of all attributes
	 */
	
	private ArrayList<Attribute> processAttributeUses(XSComplexTypeDefinition complexType) {
		XSObjectList attributes = complexType.getAttributeUses();
		ArrayList<Attribute> resultAttribute = new ArrayList<Attribute>();
		for (int i = 0; i < attributes.getLength(); i++) {
			XSAttributeUse attributeUse = (XSAttributeUse) attributes.item(i);
			XSAttributeDeclaration attributeDecl = attributeUse.getAttrDeclaration();
			try {

				String val = null;
				// Only fixed or default constraints carry a value; otherwise val stays null.
				if((attributeUse.getConstraintType()==XSConstants.VC_FIXED || attributeUse.getConstraintType()==XSConstants.VC_DEFAULT ))
					val = attributeUse.getValueConstraintValue().getNormalizedValue();
				// getName on the type definition returns null for an anonymous type, so the type
				// may serialise as absent.
				Attribute attribute = new Attribute(attributeDecl.getName(),attributeDecl.getTypeDefinition().getName() ,attributeUse.getRequired());
				attribute.val=val;
				resultAttribute.add(attribute);

			} catch (Exception e) {
				// A failing attribute is logged and skipped; the others are kept.
				log.warn("Error: ",e);
			}	
		}
		return resultAttribute;
	}

	private Element processElement(XSElementDeclaration item,HashSet<Element> globalSet,HashSet<XSElementDeclaration> localPath) {
		
		Element element = new Element(item.getName(),item.getNamespace());
		// The Element constructor maps a null namespace to "", so a non-empty value means a target
		// namespace, and such declarations are dropped.
		if(element.namespace.length()!=0)
			return null;
		short scope = item.getScope();
		if(scope==XSConstants.SCOPE_GLOBAL || scope == XSConstants.SCOPE_ABSENT) {
			// Registering before expanding children means a global element that reaches itself
			// again returns null on the second visit, which ends the cycle.
			if(globalSet.contains(element)){
				return null;
			}
			else{
				globalSet.add(element);
			}
		}
		XSTypeDefinition type = item.getTypeDefinition();
		if(type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
			XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;
			// 1 marks a complex type element
			element.type= 1;
			XSParticle topParticle = complexType.getParticle();
			// The numeric content-type constant from XSComplexTypeDefinition (empty, simple,
			// element-only or mixed).
			element.contentType=complexType.getContentType();
			//attributes
			element.attributes.addAll(processAttributeUses(complexType));
			if(topParticle != null) {
				element.particle=topParticle.toString();
				XSTerm term = topParticle.getTerm();
				// The cast relies on the top particle's term being a model group.
				XSModelGroup xsModelGroup = (XSModelGroup) term;
				element.localElements.addAll(processModelGroup(xsModelGroup,globalSet,localPath));
			}
		}
		else if(type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
			// 0 marks a simple type element
			element.type= 0;
			element.particle="";
		}else{
			log.warn("Error: Unknown type");
			// Neither complex nor simple: the element is left out of its parent's local list.
			return null;
		}
		return element;
	}
	
	// Equality and hash use only namespace and name, so the HashSet keeps one entry per qualified
	// name whatever its contents.
	static class Element{

		/** The name. */
		public String name;
		public String namespace;
		public String particle;
		public int type;
		public int contentType;
		/** The local elements. */
		public ArrayList<Element> localElements;
		public ArrayList<Attribute> attributes;
		
		Element(String name,String namespace){
			this.name=name;
			if(namespace==null)
				namespace="";
			this.contentType = -1;
			this.namespace=namespace;
			this.type=-1;
			this.particle="";
			this.localElements = new ArrayList<Xsd2Json.Element>();
			this.attributes = new ArrayList<Xsd2Json.Attribute>();
		}

		@Override
		public int hashCode(){
			// The namespace is never null after the constructor, so an unqualified element "topic"
			// hashes as ":topic".
			String prefixedName = this.namespace+":"+this.name;
			return prefixedName.hashCode();
		}

		@Override
		public boolean equals(Object obj){
			Element eObj = (Element) obj;
			if(eObj.name.equals(this.name) && eObj.namespace.equals(this.namespace))
				return true;
			return false;
		}

	}
	// Gson serialises these fields by their Java names into the JSON output.
	static class Attribute{


		/** The name. */
		public String name;

		/** The type. */
		public String type;

		/** The required. */

		public boolean isRequired;

		/** value of fixed and default attribute */ 

		public String val;

		/**
		 * val is not set here; it stays null unless processAttributeUses assigns a fixed or
		 * default value.
		 */
		Attribute(String name,String type, boolean isRequired){
			this.name=name;
			this.type=type;
			this.isRequired=isRequired;
		}

	}
}
