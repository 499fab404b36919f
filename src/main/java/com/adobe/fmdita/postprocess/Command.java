/*
 * Mutable, chainable holder for one post-processing request: operation, payload, user ID, resource
 * type, repository and workflow services, and upload options. Each setter stores its value and
 * returns the same instance, so a caller can build a command in one expression and pass it on. The
 * fields have package access, so classes in this package can read or set them directly. That
 * includes the values that have no getter or no setter.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.profiles.ProfileCache;
import com.day.cq.workflow.WorkflowService;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;

public class Command {

    /**
     * Every field stays null until its setter runs.
     */
    String operation = null;
    String payload = null;
    String userid = null;
    String resourceType = null;
    ResourceResolverFactory resourceResolverFactory = null;
     WorkflowService wfService;
    /**
     * Has a setter but no getter, so only code in this package can read it, through the field.
     */
    Boolean moveOldOnDuplicateUuid;
    /**
     * Boolean wrappers, not primitives: getters return null when unset, and unboxing that result
     * throws NullPointerException.
     */
    Boolean overWriteCheckedOutFileOnUpload, createInitialVersion;
    String defaultOverwriteFileOption;
    MimeTypeService mimeTypeService;

    /**
     * Has neither getter nor setter, so it can only be set or read through package access.
     */
    ProfileCache cache;

    /**
     * Returns this so calls chain, for example new Command().setOperation(op).setPayload(path).
     */
    public Command setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getOperation() {
        return this.operation;
    }

    public Command setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public String getPayload() {
        return this.payload;
    }

    public ResourceResolverFactory getResourceResolverFactory() {
        return this.resourceResolverFactory;
    }

    public MimeTypeService getMimeTypeService() {
        return this.mimeTypeService;
    }

    public Command setResourceResolverFactory(ResourceResolverFactory rf) {
        this.resourceResolverFactory = rf;
        return this;
    }

    public WorkflowService getWorkflowService() {
        return this.wfService;
    }

    public Command setWorkflowService(WorkflowService wfService) {
        this.wfService = wfService;
        return this;
    }

    public Command setMoveOldOnDuplicateUuid(Boolean moveOldOnDuplicateUuid) {
        this.moveOldOnDuplicateUuid = moveOldOnDuplicateUuid;
        return this;
    }

    public Command setMimeTypeService(MimeTypeService service) {
        this.mimeTypeService = service;
        return this;
    }

    public Command setUserid(String id) {
        this.userid = id;
        return this;
    }

    public String getUserid() {
        return this.userid;
    }

    public Command setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public String getResourceType() {
        return this.resourceType;
    }

    public Boolean getCreateInitialVersion() {
        return this.createInitialVersion;
    }

    public Command setCreateInitialVersion(Boolean createInitialVersion) {
        this.createInitialVersion = createInitialVersion;
        return this;
    }

    public Boolean getOverWriteCheckedOutFileOnUpload() {
        return this.overWriteCheckedOutFileOnUpload;
    }

    public Command setOverWriteCheckedOutFileOnUpload(Boolean overWriteCheckedOutFileOnUpload) {
        this.overWriteCheckedOutFileOnUpload = overWriteCheckedOutFileOnUpload;
        return this;
    }

    public String getDefaultOverwriteFileOption() {
        return this.defaultOverwriteFileOption;
    }

    public Command setDefaultOverwriteFileOption(String defaultOverwriteFileOption) {
        this.defaultOverwriteFileOption = defaultOverwriteFileOption;
        return this;
    }

}
