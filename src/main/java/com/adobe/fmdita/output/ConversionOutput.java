package com.adobe.fmdita.output;

import com.adobe.fmdita.common.NodeUtils;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.Calendar;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * One conversion of a file to DITA, as recorded in its history node: the file, its type, who
 * started the conversion and when. The conversion writes its status, output path and log there.
 */
public class ConversionOutput {

    /** The history of a file is kept under this folder, at the file's own path. */
    public static final String HISTORY_ROOT = "/var/dxml/" + Defaults.CONVERSION_HISTORY_NODE;

    public static final String STATUS_QUEUED = "QUEUED";

    private final String filePath;
    private final String fileType;
    private final String userId;
    private final Long dateAdded;
    private String outputHistory;

    public ConversionOutput(String filePath, String fileType, String userId, Long dateAdded) {
        this.filePath = filePath;
        this.fileType = fileType;
        this.userId = userId;
        this.dateAdded = dateAdded;
    }

    /**
     * Creates a new history node for a conversion of the file, with an empty log file, and returns
     * its path. Nothing is saved.
     */
    public static String generateConversionHistoryNode(String filePath, Session session) throws RepositoryException {
        Node folder = JcrUtil.createPath(HISTORY_ROOT + filePath, "sling:Folder", session);
        Node history = folder.addNode(UUID.randomUUID().toString(), "nt:unstructured");
        history.setProperty("jcr:created", Calendar.getInstance());
        NodeUtils.createNTFile(session, history.getPath() + "/" + Defaults.OUTPUT_LOG_FILENAME, "", false);
        return history.getPath();
    }

    public void setOutputHistory(String outputHistory) {
        this.outputHistory = outputHistory;
    }

    /** Writes this conversion onto its history node, as queued. Nothing is saved. */
    public void saveToHistoryNode(Session session) throws RepositoryException {
        Node history = session.getNode(outputHistory);
        history.setProperty("filePath", filePath);
        history.setProperty("fileType", fileType);
        history.setProperty(Defaults.OUTPUT_METADATA_PROP_INITIATOR, userId);
        if (dateAdded != null) {
            Calendar added = Calendar.getInstance();
            added.setTimeInMillis(dateAdded);
            history.setProperty("dateAdded", added);
        }
        history.setProperty("status", STATUS_QUEUED);
    }
}
