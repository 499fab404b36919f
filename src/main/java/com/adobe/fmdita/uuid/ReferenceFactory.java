/*
 * Turns a link string into a Reference. It strips any bookmark, takes the base file name and tries
 * it against configured regex patterns. If a pattern yields a non-blank named group "id", the
 * result is a UuidReference named "GUID-" plus that id, with the input's extension and bookmark.
 * Otherwise it is a PathReference over the raw input. The patterns are static, so setUuidRegex
 * changes matching for every instance.
 */
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceFactory {
	/**
	 * Shared by all instances and replaced as a whole by setUuidRegex. List order sets matching
	 * priority.
	 */
	public static List<Pattern> patterns = new ArrayList<Pattern>(); // list of patterns to match uuid
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Blank entries are skipped. A malformed regex makes Pattern.compile throw
	 * PatternSyntaxException, which leaves the patterns compiled before it in place.
	 */
	public static void setUuidRegex(String[] regexes) {
		// initialize pattenrs array list
		patterns = new ArrayList<Pattern>();
		for (String regex : regexes) {
			if (StringUtils.isBlank(regex)) {
				continue;
			}
			// create Pattern
			Pattern p = Pattern.compile(regex);

			// add it to the Array of patterns
			patterns.add(p);
		}
	}

	public static ReferenceFactory getInstance() {
		return new ReferenceFactory();
	}

	/**
	 * Example with pattern "GUID-(?<id>[a-z0-9]+)": "/content/dam/GUID-ab12.dita#t1" gives base
	 * name "GUID-ab12", then id "ab12", then "GUID-ab12.dita", and appendHash then adds "#" and
	 * the bookmark unless it is null.
	 */
	public Reference getReference(String source, String input) {
		String path = PathUtils.getURLWithoutBookmark(input);
		String filename = FilenameUtils.getBaseName(path);
		String uuid = getUuidFromRegex(filename);

		if (uuid != null) {
			filename = "GUID-" + uuid;
			filename = UuidUtils.appendExt(filename, input);
			String hash = PathUtils.getBookmark(input, false);
			// source is filled only when the caller passed null and the bookmark-free path is
			// absolute and a valid AEM URI; the path itself then becomes the source.
			if (source == null && PathUtils.isAbsolutePath(path)) {
					if(PathUtils.checkIfValidAEMURI(path, null)){
						source = path;
					}
				}
			return new UuidReference(source, UuidUtils.appendHash(filename, hash));
			
		}
		// When no pattern matched, the input is kept as given, bookmark included.
		return new PathReference(source, input);
	}

	/**
	 * Tries the patterns in list order, using only the first find of each. Returns the first
	 * non-blank "id" group, or null if none matches. A pattern with no group named "id" makes
	 * group throw IllegalArgumentException, which is logged before moving on. A group that did not
	 * take part returns null, counts as blank and is skipped.
	 */
	public String getUuidFromRegex(String filename) {
		String uuid;
		Pattern p;
		for (Iterator<Pattern> i = patterns.iterator(); i.hasNext();) {
			p = i.next();
			Matcher m = p.matcher(filename);
			//find the first occurrence
			if (m.find()) {
				try{	
					uuid = m.group("id");
					if(StringUtils.isBlank(uuid)){						
						continue;
					} else{
						return uuid;
					}
				}catch(IllegalArgumentException e){
					log.warn("No capturing group found " + e.getMessage());
					continue;
				}
			}
		}
		return null;
	}
}
