/*
 * Picks, from one version history, the version in force at a given date. VersionContextManager
 * uses it for both the "date" and the "pickAutomatically" keys.
 */
package com.adobe.fmdita.versioncontext;

import java.util.Calendar;
import java.util.Date;

import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionByDate implements VersionByContext{
    protected static final Logger log = LoggerFactory.getLogger(VersionByDate.class);
    Date date;
    VersionHistory vHistory;

    VersionByDate(VersionHistory vHistory, Date date) {
        this.date = date;
        this.vHistory = vHistory;
    }

    /**
     * Walks versions in iterator order, with prevVer one step behind, and returns prevVer the
     * first time a later version is created after the date while prevVer is not the root version.
     * Example: v1 at 100, v2 at 200, date 150 returns v1; date 50 also returns v1, because the
     * root is never chosen. If no version is later, the last one is returned; on error, whatever
     * ver holds.
     */
    public Version getVersion(){
        //get the last version created before the given date, or the last version in the history
        Version ver = null;
        Version prevVer = null;
        try{
            VersionIterator iter =  vHistory.getAllVersions();
            ver =iter.nextVersion();
            prevVer = ver;
            while(true){
                Calendar versionCalendar = ver.getCreated();
                Date versionDate = versionCalendar.getTime();
                if(!"jcr:rootVersion".equals(prevVer.getName()) && versionDate.getTime() > date.getTime()){
                    return prevVer;
                }

                prevVer = ver;
                if (iter.hasNext()){
                    ver = iter.nextVersion();
                } else{
                    return ver;
                }
            }            

        }catch(Exception ex){
            log.warn("Error: Could not fetch version for date {}", date, ex);
        }
        return ver;
    }
}
