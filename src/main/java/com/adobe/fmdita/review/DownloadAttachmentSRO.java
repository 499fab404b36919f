/*
 * Immutable holder for the review, topic and comment IDs plus the attachment ID list that together
 * name the attachments to download.
 */
package com.adobe.fmdita.review;

import java.util.List;

public class DownloadAttachmentSRO {

    private final String reviewId;
    private final String topicId;
    private final String commentId;
    private final List<String> attachmentIds;

    public DownloadAttachmentSRO(final String reviewId, final String topicId, final String commentId, final List<String> attachmentIds) {
        this.reviewId = reviewId;
        this.topicId = topicId;
        this.commentId = commentId;
        // The caller's list reference is stored as is, and getAttachmentIds returns that same
        // list, so changes made through either reference are visible to both.
        this.attachmentIds = attachmentIds;
    }

    public String getReviewId() {
        return reviewId;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getCommentId() {
        return commentId;
    }

    public List<String> getAttachmentIds() {
        return attachmentIds;
    }
}
