package com.adobe.fmdita.baselines;

import java.util.Calendar;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the version selector that a JSON rule describes: {"operation":"DIRECT","version":name}
 * takes the version of that name, {"operation":"DATE","date":date} the last version made at or
 * before the date (milliseconds since the epoch, or an ISO 8601 date). The selector reads the
 * version history, in the session, of the path that it is asked about; path is the file that the
 * selection is made for.
 */
public class VersionSelectorFactory {

    public static VersionSelector getVersionSelector(String selector, String path, Session session) throws JSONException {
        JSONObject rule = new JSONObject(selector);
        String operation = rule.getString("operation");
        if ("DIRECT".equals(operation)) {
            String name = rule.getString("version");
            return file -> {
                try {
                    return new BaselineRef(history(file, session).getVersion(name).getName());
                } catch (VersionException e) {
                    return null;
                }
            };
        } else if ("DATE".equals(operation)) {
            String date = rule.getString("date");
            Calendar asOn = StringUtils.isNumeric(date) ? Calendar.getInstance() : ISO8601.parse(date);
            if (asOn == null) {
                throw new JSONException("Not a date: " + date);
            } else if (StringUtils.isNumeric(date)) {
                asOn.setTimeInMillis(Long.parseLong(date));
            }
            return file -> {
                Version last = null;
                for (VersionIterator versions = history(file, session).getAllVersions(); versions.hasNext();) {
                    Version version = versions.nextVersion();
                    if (!"jcr:rootVersion".equals(version.getName()) && !version.getCreated().after(asOn)
                            && (last == null || version.getCreated().after(last.getCreated()))) {
                        last = version;
                    }
                }
                return last == null ? null : new BaselineRef(last.getName());
            };
        }
        throw new JSONException("Unknown version selection " + operation);
    }

    private static VersionHistory history(String path, Session session) throws RepositoryException {
        return session.getWorkspace().getVersionManager().getVersionHistory(path);
    }
}
