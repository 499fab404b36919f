/*
 * Static registry for one shared ReviewManager and one shared ApprovalManager; each getter returns
 * whatever its setter last stored, or null before any set.
 */
package com.adobe.fmdita.service;

public class ServiceController {

	static ReviewManager reviewManager;
	static ApprovalManager approvalManager;

	public static ApprovalManager getApprovalManager() {
		return approvalManager;
	}

	public static void setApprovalManager(ApprovalManager approvalManager) {
		ServiceController.approvalManager = approvalManager;
	}

	public static ReviewManager getReviewManager() {
		return reviewManager;
	}

	public static void setReviewManager(ReviewManager reviewManager) {
		ServiceController.reviewManager = reviewManager;
	}

}
