package com.adobe.aem.guides.service.request;

/**
 * Makes requests to the platform's own resources and servlets, processed inside the platform.
 */
public interface InternalServerRequestProvider {

    /** A new request, to be set up fluently and then called. */
    InternalServerRequest create();
}
