/*
 * Ties one repository resource, named by a path and a uuid, to a reader, a writer and two document
 * converters, all injected through setters after construction. Reads pass the raw bytes through
 * ddcReader, and writes go through ddcWriter and writer. In UUID mode a write runs under
 * ImportServlet.mutex in a fixed order: refresh the session, convert the document, build a modify
 * chain from pojo, write the content, execute the chain, commit. Reference queries go to rds and
 * fall back to empty lists on failure. Checked exceptions other than RepositoryException are
 * wrapped as ApplicationException.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.InputStreamReader;
import com.adobe.fmdita.uuid.InputStreamWriter;
import com.adobe.fmdita.uuid.ReferenceDataStore;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

//simple container abstraction.  
public class JcrResource {
	private static final Logger log = LoggerFactory.getLogger( JcrResource.class.getName() );
	private final String path;
	private final String uuid;
	private ReferenceDataStore rds;
	private InputStreamReader reader;
	private InputStreamWriter writer;
	private DitaDocumentConverter ddcReader;
	private DitaDocumentConverter ddcWriter;
	private COR<CORPostProcessPOJO> chain;
	/**
	 * Supplies the session that is refreshed before UUID-mode writes and receives the converted
	 * document for the modify chain, so it must be set before such writes.
	 */
	private CORPostProcessPOJO pojo;

	public JcrResource( String path, String uuid ) {
		this.path = path;
		this.uuid = uuid;
	}

	/**
	 * Reads the raw bytes and lets ddcReader convert them relative to path. Any failure,
	 * including a repository error, comes out as ApplicationException.
	 */
	public InputStream readResourceAsStream() throws ApplicationException {
		try {
			InputStream stream = reader.read();
			return ddcReader.stream2stream(path, stream);
		} catch (Exception e) {
			throw new ApplicationException(e.getMessage(), e);
		}

	}

	/**
	 * Works like readResourceAsStream but parses the converted content into a DOM, and every
	 * failure is wrapped as ApplicationException.
	 */
	public Document readResourceAsDoc() throws ApplicationException {
		try {
			InputStream stream = reader.read();
			return ddcReader.stream2doc(path, stream);
		} catch (Exception e) {
			throw new ApplicationException(e.getMessage(), e);
		} 
	}

	/**
	 * Reads the frozen node of the given version instead of the current content, then converts it
	 * the same way; RepositoryException passes through unwrapped.
	 */
	public InputStream readVersionAsStream( Version v ) throws ApplicationException, RepositoryException {
		try {
			InputStream stream = new JcrInputStreamReader( v.getFrozenNode() ).read();
			return ddcReader.stream2stream(path, stream);
		} 
		catch ( RepositoryException e ) {
			throw e;
		}
		catch ( Exception e ) {
			throw new ApplicationException(e.getMessage(), e);
		} 
	}


	public void writeStreamToResource( InputStream stream ) throws ApplicationException, RepositoryException {
		try {
			// With no ddcWriter the raw stream is written but not committed, so the caller must
			// call the writer's commit.
			if ( ddcWriter == null )  {
				writer.write(stream);
			}
			else {
				// Outside UUID mode the stream is written unconverted and committed at once.
				if ( !Environment.isUUID() ) {
					writer.write(stream);
					writer.commit();
				}
				else {
					// Holding ImportServlet.mutex serializes this refresh, convert, write and
					// commit sequence with any other code that holds the same lock.
					synchronized( ImportServlet.mutex ) {
						pojo.session.refresh(true);  // pull latest before your update.
						Document doc = ddcWriter.stream2doc(path, stream);
						pojo.doc = doc;
						// The chain is built only after pojo.doc holds the converted document, and
						// it runs after the content is written but before commit.
						CORChain c = UuidUtils.getModifyChain(pojo);
						writer.write(ddcWriter.doc2stream(path, doc));
						c.execute();
						writer.commit();
					} 
				}
			}
		}
		catch ( RepositoryException e ) {
			throw e;
		}
		catch ( Exception e ) {
			throw new ApplicationException(e.getMessage(), e);
		}
	} 

	public void writeDocToResource( Document doc ) throws ApplicationException, RepositoryException {
		try {
			// This path needs ddcWriter to be set. Unlike writeStreamToResource, there is no
			// fallback when it is null.
			if ( !Environment.isUUID() ) {
				// Unlike writeStreamToResource, this method serializes the document through
				// ddcWriter even outside UUID mode.
				writer.write(ddcWriter.doc2stream(path, doc));
				writer.commit();
			}
			else  {		 
				synchronized( ImportServlet.mutex ) {			 
					pojo.session.refresh(true);  // pull latest before your update.
					// doc2doc converts the DOM in memory before it is handed to the chain and
					// written.
					doc = ddcWriter.doc2doc( path, doc	);
					pojo.doc = doc;
					CORChain c = UuidUtils.getModifyChain(pojo);
					writer.write(ddcWriter.doc2stream(path, doc));
					c.execute();
					writer.commit();
				}
			}
		}
		catch ( RepositoryException e ) {
			throw e;
		}
		catch ( Exception e ) {
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	public List<DitaLink> getForwardReferences() throws ApplicationException {	
		try {
			return rds.getForwardReferences( ReferenceFactory.getInstance().getReference(null,uuid) );
		}
		catch ( Exception e ) {
			// The exception sits in the array after the values for the two placeholders, so SLF4J
			// logs it with its stack trace, and the caller gets an empty list instead of an error.
			log.warn("Error: Unable to get forward references for path {} and uuid {}",  new Object[ ]{path,uuid, e});		
			return new ArrayList<DitaLink>();
		}
	}

	/**
	 * Uses the same lookup and empty-list fallback as getForwardReferences, keyed by a reference
	 * built from uuid with no source.
	 */
	public List<DitaLink> getBackwardReferences() {
		try {
			return this.rds.getBackwardReferences( ReferenceFactory.getInstance().getReference(null,uuid) );
		}
		catch ( Exception e ) {
			log.warn("Error: Unable to get backward references for path {} and uuid {}", new Object[]{path,uuid, e});	
			return new ArrayList<DitaLink>();
		}
	}

	public ReferenceDataStore getRds() {
		return rds;
	}

	public void setRds(ReferenceDataStore rds) {
		this.rds = rds;
	}

	public CORPostProcessPOJO getPojo() {
		return pojo;
	}

	public void setPojo(CORPostProcessPOJO pojo) {
		this.pojo = pojo;
	}

	public COR<CORPostProcessPOJO> getChain() {
		return chain;
	}

	public void setChain(COR<CORPostProcessPOJO> chain) {
		this.chain = chain;
	}

	public InputStreamReader getReader() {
		return reader;
	}

	public void setReader(InputStreamReader reader) {
		this.reader = reader;
	}

	public InputStreamWriter getWriter() {
		return writer;
	}

	public void setWriter(InputStreamWriter writer) {
		this.writer = writer;
	}

	public DitaDocumentConverter getDdcReader() {
		return ddcReader;
	}

	public void setDdcReader(DitaDocumentConverter ddcReader) {
		this.ddcReader = ddcReader;
	}

	public DitaDocumentConverter getDdcWriter() {
		return ddcWriter;
	}

	public void setDdcWriter(DitaDocumentConverter ddcWriter) {
		this.ddcWriter = ddcWriter;
	}

	public String getPath() {
		return path;
	}

	public String getUuid() {
		return uuid;
	}

	

}
