package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import org.apache.commons.lang.StringUtils;

/**
 * Follows a change of a document's id in the links that the document makes to itself ("#old/p1",
 * or by its own UUID): their bookmark gets the new id. Any other link is left alone (null).
 */
public class SelfReferenceConvertor implements ReferenceVisitor<Reference> {

	private final String docUuid;
	private final String oldDocId;
	private final String newDocId;

	public SelfReferenceConvertor(String docUuid, String oldDocId, String newDocId) {
		this.docUuid = docUuid;
		this.oldDocId = oldDocId;
		this.newDocId = newDocId;
	}

	@Override
	public Reference visit(PathReference path) {
		return convert(path);
	}

	@Override
	public Reference visit(UuidReference uuid) {
		return convert(uuid);
	}

	private Reference convert(Reference ref) {
		String target = ref.extractNonHash();
		String hash = ref.extractHash();
		if (hash == null || StringUtils.isEmpty(oldDocId) || !(StringUtils.isEmpty(target) || target.equals(docUuid))) {
			return null;
		}
		if (!hash.equals(oldDocId) && !hash.startsWith(oldDocId + "/")) {
			return null;
		}
		return ReferenceFactory.getInstance().getReference(ref.getSource(),
				target + "#" + newDocId + hash.substring(oldDocId.length()));
	}
}
