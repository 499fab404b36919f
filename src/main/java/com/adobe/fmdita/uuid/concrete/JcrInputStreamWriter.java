/*
 * Writes a stream as the binary jcr:data of the wrapped asset node's original rendition, then
 * stamps that rendition's last-modified time and user. commit saves the node's session, so these
 * changes stay pending until commit is called.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.InputStreamWriter;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

public class JcrInputStreamWriter implements InputStreamWriter {

	Node node;

	public JcrInputStreamWriter( Node node ) {
		this.node = node;
	}

	@Override
	public void write( InputStream stream ) throws RepositoryException {
		// The pattern yields an ISO 8601 timestamp with milliseconds and zone offset, stored as a
		// string property.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		Session session = node.getSession();
		String path = node.getPath();
		ValueFactory factory = node.getSession().getValueFactory();
		Binary b = factory.createBinary( stream );
		Value v = factory.createValue(b);
		// substring(1) drops the leading slash so the path resolves relative to node rather than
		// from the repository root.
		node.getNode("/jcr:content/renditions/original/jcr:content".substring(1)).setProperty("jcr:data", v);
		
		session.getNode(path+"/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModified", df.format(new Date()));
		session.getNode(path+"/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModifiedBy", session.getUserID());
	}

	@Override
	public void commit() throws RepositoryException {
		node.getSession().save();
	}
}
