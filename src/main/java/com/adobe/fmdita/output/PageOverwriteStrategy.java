package com.adobe.fmdita.output;

/**
 * Each constant says what happens to an existing page with the same topicId.
 */
public enum PageOverwriteStrategy {

	/**
	 * Existing pages for the same topicId are deleted before creating the new page.
	 */
	DeleteExisting,

	/**
	 * New pages are created as a revision of any existing pages that target the same topicId.
	 */
	CreateRevision,

	/**
	 * Existing pages for the same topicId are preserved and the new content page reuses that existing page. 
	 */
	ReuseExisting,

}
