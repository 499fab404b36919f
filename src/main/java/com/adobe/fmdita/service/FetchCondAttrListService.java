/*
 * Reads the text of the conditional-attribute list file from the repository, preferring an overlay
 * under /apps to the default under /libs. getAttrData(session) tries the condAttrList.xml suffix
 * first and the condAttrList.csv suffix second. For each suffix, /apps is checked before /libs. As
 * a result, an xml file under /libs wins over a csv file under /apps.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = FetchCondAttrListService.class, property = {
        "service.description=DXML Manage Label Utilities",
        "service.vendor=Adobe" })
public class FetchCondAttrListService {

    private static final String ATTR_CSV_OLD = "fmdita/config/condAttrList.xml";
    private static final String ATTR_CSV_NEW = "fmdita/config/condAttrList.csv";

    protected final Logger log = LoggerFactory.getLogger(FetchCondAttrListService.class);
    
    @Reference
   ConfigManagerUtil configManagerUtil;
    

    // Reads jcr:data from the file's jcr:content node. null is returned only when that node is
    // missing, which is the signal the callers use to move on to the next location.
    public String getAttrData(Session session, String appsOrLibs, String attrPathSuffix) throws RepositoryException {
        String path = NodeUrlUtil.appendPath(NodeUrlUtil.appendPath(appsOrLibs, attrPathSuffix), JcrConstants.JCR_CONTENT);
        log.debug("using file path  {}", path);
        Node attrFile = JcrUtils.getNodeIfExists(path, session);
        log.debug("checking existing of file  {} and returning data if exists", path);
        return (attrFile == null) ? null : NodeUtils.getStringProperty(attrFile, JcrConstants.JCR_DATA, "");
    }
    
    
    public String getAttrData(Session session, String attrPathSuffix) throws RepositoryException {
        log.info("trying to fetch data from the overlayed node");
        String attrData =  getAttrData(session, "/apps", attrPathSuffix);
        // The /libs default is read only when /apps has no such node.
        if (attrData == null) {
            log.info("data from the overlayed node is not available using the default data");
            attrData =  getAttrData(session, "/libs", attrPathSuffix);
        }
        log.debug("data fetched from the file {}", attrData);
        return attrData;
    }
    


    public String getAttrData(Session session) throws RepositoryException {
       String attrString =  getAttrData(session, ATTR_CSV_OLD);
        // The csv suffix is tried only when neither /apps nor /libs has the xml file. null is
        // returned if neither file exists.
        if (attrString == null) {
            attrString =  getAttrData(session, ATTR_CSV_NEW);
        }
        
        return attrString;
    }

   
}
