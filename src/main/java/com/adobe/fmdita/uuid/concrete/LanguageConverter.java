/*
 * Rewrites UUID references so that the trailing language part names the destination language, and
 * returns path references unchanged. The destination code is sanitized once, at construction. When
 * a session is given, a PathConverter first resolves the uuid to a path, and a reference whose
 * path lies under no language root is returned as is.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.commons.Language;
import com.day.cq.commons.LanguageUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;

public class LanguageConverter implements ReferenceVisitor<Reference> {

	private static final String GUID_ID_REPLACEMENT = "GUID-${id}-";
	private static final String LANG = "lang";
	/**
	 * The greedy id group runs to the last hyphen, so "GUID-abc-def-en" gives id "abc-def" and
	 * lang "en".
	 */
	private static final String GUID_LANG_PATTERN = "^GUID-(?<id>.*)-(?<lang>.*)?";
	private static final Pattern p = Pattern.compile(GUID_LANG_PATTERN);
	private final String dest;
	private PathConverter pc;

	public LanguageConverter( String dest ) {
		this.dest = UuidUtils.sanitizeLanguageCodeForUUIDProperty(dest);
		pc = null;
	}
	
	public LanguageConverter( String dest, Session session ) {
		this.dest = UuidUtils.sanitizeLanguageCodeForUUIDProperty(dest);
		pc = PathConverter.getInstance(session);
	}

	@Override
	public Reference visit(PathReference ref) {
		return ref;
	}

	@Override
	public Reference visit(UuidReference ref) {
		String uuid = ref.getResourcePath();

		// hacky way to verify if it is a forward reference into language folder.
		if ( pc != null ) {
			Reference pathRef = ref.accept(pc);
			// If the uuid cannot be resolved to a path, the language-root check is skipped and
			// conversion goes ahead.
			if ( pathRef != null ) {
				String path = pathRef.getString();
				if (LanguageUtil.getLanguageRoot(path) == null) {
					return ref;
				}
			}
		}
		
		Reference result = ref;
		Matcher matcher = p.matcher( uuid );
		if (matcher.find()) {
			String lang = matcher.group( LANG );
			// A blank trailing part, as in "GUID-abc-", or no match at all leaves the reference
			// unchanged.
			if ( !StringUtils.isBlank( lang ) ) {
				lang = UuidUtils.decodeLanguageCodeForUUIDProperty(lang);
				Language language = LanguageUtil.getLanguage( lang );
				if ( language == null )  {
					// trailing part is not a language code, so append the destination language
					uuid += "-" + dest;
				}
				else {
					// With dest holding "fr", "GUID-abc-def-en" becomes "GUID-abc-def-fr".
					uuid = uuid.replaceFirst( GUID_LANG_PATTERN, GUID_ID_REPLACEMENT + dest );
				}
				// The extension and hash from the original reference string are reattached to the
				// new uuid.
				String str = UuidUtils.appendExt( uuid, ref.getString() );
				String path = UuidUtils.appendHash( str, ref.extractHash() );
				result = ReferenceFactory.getInstance().getReference( ref.getSource(), path );
			}
		}
		return result;
	}
}
