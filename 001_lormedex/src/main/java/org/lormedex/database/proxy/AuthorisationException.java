/*
 * A WebServiceException subtype whose two constructors only pass their argument to the superclass.
 */
package org.lormedex.database.proxy;

public class AuthorisationException extends WebServiceException {

    public AuthorisationException(){
        super();
    }

    public AuthorisationException(String msg){
        super(msg);
    }
}
