package com.adobe.fmdita.service;

/**
 * Source of FMPSApi instances for callers.
 */
public interface FMPSApiFactory {

	/**
	 * Provide @FMPSApi implementation to the caller
	 */
	FMPSApi createFmpsApi();

}
