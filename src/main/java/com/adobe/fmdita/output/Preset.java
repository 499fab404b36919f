package com.adobe.fmdita.output;

import com.adobe.fmdita.common.PathUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * An output preset of a map. Its fields are the keys of a presets JSON and, prefixed with
 * "fmdita-", the properties of the preset's node under the map's metadata/namedoutputs.
 */
public class Preset {

    private static final String PREFIX = "fmdita-";

    public String outputName;
    public String outputTitle;
    public OutputType outputType;
    public String targetPath;
    public String customTransName;
    public String pdfGenerator;
    public String fileName;
    public String ditaOtCmdArgs;

    /**
     * Writes each field that has a value as the node's fmdita-&lt;field&gt; property; not saved.
     */
    public void saveToNode(Node node) throws RepositoryException {
        for (Field field : Preset.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(this);
                if (value != null) {
                    node.setProperty(PREFIX + field.getName(), value.toString());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Stamps the history node of a new run of the map's preset outputName: the preset's name, title
     * and type, who started it and when, and its status (in progress for a new run, else queued).
     * Saved, so that the workflow the run starts sees it.
     */
    public static void populateHistoryNode(Node historyNode, String mapPath, String outputName, boolean newRun)
            throws RepositoryException {
        String presetPath = PathUtils.appendPath(mapPath, "jcr:content/metadata/namedoutputs/" + outputName);
        Node preset = historyNode.getSession().nodeExists(presetPath) ? historyNode.getSession().getNode(presetPath) : null;
        historyNode.setProperty(Defaults.OUTPUT_METADATA_PROP_NAME, outputName);
        if (preset != null && preset.hasProperty(PREFIX + "outputTitle")) {
            historyNode.setProperty(Defaults.OUTPUT_METADATA_PROP_TITLE, preset.getProperty(PREFIX + "outputTitle").getString());
        }
        if (preset != null && preset.hasProperty(PREFIX + "outputType")) {
            historyNode.setProperty(Defaults.OUTPUT_METADATA_PROP_TYPE, preset.getProperty(PREFIX + "outputType").getString());
        }
        historyNode.setProperty(Defaults.OUTPUT_METADATA_PROP_INITIATOR, historyNode.getSession().getUserID());
        historyNode.setProperty(Defaults.OUTPUT_METADATA_PROP_TIME, Calendar.getInstance());
        historyNode.setProperty(Defaults.OUTPUT_METADATA_PROP_STATUS, newRun ? "INPROGRESS" : "QUEUED");
        historyNode.getSession().save();
    }
}
