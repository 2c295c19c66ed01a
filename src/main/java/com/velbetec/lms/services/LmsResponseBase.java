/*
 * Serves as the base for typed LMS replies. The constructor parses the XML body with a SAX handler
 * supplied by the subclass, stores the result code and system error, and throws when the
 * subclass's rule says the code is a failure. Subclasses read their own fields from getParser()
 * after super returns. BasicResponse is the plain form used when only the result code matters.
 */
package com.velbetec.lms.services;

import com.velbetec.common.SpLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public abstract class LmsResponseBase{
    private static final String TAG = "SP_ST_LmsResponseBase";
    /**
     * Set from createParser, which is a virtual call made inside this constructor, so a subclass
     * override runs before that subclass's constructor body.
     */
    private final LmsResponseXmlParser mParser;

    public final int ResultCode;
    public final String SystemError;

    protected LmsResponseBase(String response) throws FailedLmsServiceCallException, SAXException{
        // Stays -1 when parsing stops on a configuration or I/O error; -1 is non-zero, so the base
        // rule then throws. A SAXException from malformed XML is not caught and propagates to the
        // caller.
        int resultCode = -1;
        String systemError = null;
    	SpLog.d(TAG,response);
        mParser = createParser();
        SAXParserFactory saxPF = SAXParserFactory.newInstance();
        //Don't resolve external entities where the parser supports turning them off
        try {
            saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SAXParser parser = saxPF.newSAXParser();
            parser.parse(new ByteArrayInputStream(response.getBytes()), mParser);
            resultCode = mParser.getResultCode();                
            systemError = mParser.getSystemError();                
        } 
        catch (ParserConfigurationException e) {  //shouldn't happen - this means a serious issue with the system
            e.printStackTrace();                
        } 
        catch (IOException e) {
            e.printStackTrace();                
        }
        
        ResultCode = resultCode;
        SystemError = systemError;
        
        // Checked only after both fields are set, so the exception carries the code and error
        // text. Subclasses override the rule to accept extra codes.
        if (isResultCodeMeansFail(ResultCode)){
            throw new FailedLmsServiceCallException(ResultCode, SystemError);
        }
    }
    
    /**
     * Default rule: any code other than SUCCESS (0) is a failure.
     */
    public boolean isResultCodeMeansFail(int resultCode){
        return resultCode != LmsErrorCodes.SUCCESS;
    }
    
    protected abstract LmsResponseXmlParser createParser();
    protected LmsResponseXmlParser getParser() {
        return mParser;        
    }
    
    
    public static class BasicResponse extends LmsResponseBase{
        public BasicResponse(String response)
                throws FailedLmsServiceCallException, SAXException {
            super(response);
        }
        
        protected LmsResponseXmlParser createParser(){ 
            return new LmsResponseXmlParser(); 
        }
    }

}
