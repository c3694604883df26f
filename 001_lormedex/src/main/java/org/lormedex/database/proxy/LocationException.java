/*
 * A WebServiceException subtype whose constructors simply delegate to the superclass.
 */
package org.lormedex.database.proxy;

public class LocationException extends WebServiceException {

    public LocationException(){
        super();
    }

    public LocationException(String msg){
        super(msg);
    }
}
