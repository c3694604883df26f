package org.lormedex.database.proxy;

import org.lormedex.database.util.LormedexDBException;

public class WebServiceException extends LormedexDBException {

    public WebServiceException(){
        super();
    }

    public WebServiceException(String msg){
        super(msg);
    }

    // Extracts a meaningful message from a Fault message: keeps the first
    // line and returns only the text after the last "Exception:"
    public String getMessage(){
        String msg = super.getMessage();
        if (msg == null)
            return null;
        String newMsg = msg;

        // make sure we don't pick up junk
        int newlineIndex = msg.indexOf("\n");
        if (newlineIndex != -1)
            newMsg=msg=msg.substring(0,newlineIndex); // get first line

        // back tokenise Message s.t. only message returned
        String delimeter = "Exception:";
        int index = msg.lastIndexOf(delimeter);
        if (index!=-1)
            newMsg = msg.substring(Math.min(index+delimeter.length()+1, msg.length()));

        return newMsg;
    }
}
