/*
 * Base chain step whose execute only forwards to the next step. goNext adds one to the stage
 * counter and then calls the next step if one is set. setNextCOR returns its argument, so
 * a.setNextCOR(b).setNextCOR(c) links a to b to c.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CORDefaultPostProcess implements COR<CORPostProcessPOJO>
{
    protected static final Logger log = LoggerFactory.getLogger(CORDefaultPostProcess.class.getName());

    COR<CORPostProcessPOJO> next;

    public void execute(CORPostProcessPOJO ppData) throws ApplicationException, SAXException {
        try	{
        	goNext(ppData);
        }catch(Exception ex){
        	// Every failure, including a SAXException, is rethrown as an ApplicationException
        	// carrying the original message.
        	throw new ApplicationException(ex.getMessage(),ex);
        }
    }

    public COR<CORPostProcessPOJO> setNextCOR(COR<CORPostProcessPOJO> cor) {
        next = cor;
        return cor;
    }

    protected void goNext(CORPostProcessPOJO ppData) throws ApplicationException, SAXException
    {
        // The stage rises even when there is no next step, so three linked steps that each forward
        // raise it by three.
        ppData.stage++;
        if(next != null)
        	
            next.execute(ppData);
    }
}
