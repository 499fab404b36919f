/*
 * Immutable carrier for one attachment upload. It holds the review, topic, comment and reply IDs
 * that place the attachment, the file name and content type that describe it, and the stream that
 * supplies its bytes.
 */
package com.adobe.fmdita.review;

import java.io.InputStream;

public class UploadAttachmentSRO {
    private final String reviewId;
    private final String topicId;
    /**
     * The stream is kept exactly as passed in, and this class never reads or closes it.
     */
    InputStream inputStream;
    private final String commentId;
    private final String replyId;
    private final String contentType;
    private final String fileName;

    public UploadAttachmentSRO(final String reviewId, final String topicId, final InputStream inputStream,
            final String commentId, final String replyId, final String contentType, final String fileName) {
        this.reviewId = reviewId;
        this.topicId = topicId;
        this.inputStream = inputStream;
        this.commentId = commentId;
        this.replyId = replyId;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public String getReviewId() {
        return reviewId;
    }

    public String getTopicId() {
        return topicId;
    }

    /**
     * Returns the same stream object on every call, so all callers share one read position.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getReplyId() {
        return replyId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
