package com.adobe.fmdita.common;

/**
 * Review data of the topics of a review map.
 */
public class TopicReviewData {
}
