package org.lormedex.database.server;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.rpc.handler.MessageContext;

import org.apache.axis.transport.http.ServletEndpointContextImpl;
import org.lormedex.database.util.SubjectHolder;

/**
 * An abstract class for services that provide a {@link #getSubject()}
 * method to retrieve the user certificate subject from the message context.
 */
public abstract class GenericService {

  /**
   * Error message for when the subject of the user could not be found.
   */
  String subjectNotFoundMessage = "Could not find certificate subject in message context.";

  /**
   * Gets the user certificate subject from the message context when running under Axis.
   * Otherwise, the certificate subject passed as an argument to this method is returned.
   *
   * @return String the user certificate subject.
   * @throws Exception The certificate subject could not be retrieved from the context.
   */
  protected String getSubject(String certificateSubject) throws Exception {

    // The subject is mapped back to a database user in the
    // user table (usercertificates).
    String certSubject = null;

    // The message context is non-null only while an Axis request is being served.
    MessageContext jaxMesgContext = new ServletEndpointContextImpl()
        .getMessageContext();

    if (jaxMesgContext != null) {
      // only get the subject if running under axis
      // (i.e. jaxMessageContext is not null)
      String subject = (String) jaxMesgContext.getProperty("subject");
      // Under Axis the argument is ignored, and a missing subject property is an error.
      if (subject == null) {
        throw new Exception(subjectNotFoundMessage);
      }
      else {
        certSubject = subject;
      }
    }
    else {
      // certificate subject has been provided as a parameter
      certSubject = certificateSubject;
    }

    // Outside Axis the argument is returned unchecked and may be null.
    return certSubject;
  }

  /**
   * Gets the user certificate subject from the message context, or from the
   * subject held for the current thread when not running under Axis. This method is used
   * instead of {@link #getSubject(String)}  by methods that don't have a certificate subject argument
   * in its signature.
   *
   * @return String - the user certificate subject.
   * @throws Exception - Thrown when the certificate subject could not be determined from the context.
   */
  protected String getSubject() throws Exception {

    String certSubject = null;

    MessageContext jaxMesgContext = new ServletEndpointContextImpl()
        .getMessageContext();
    if (jaxMesgContext != null) {
      // only get the subject if running with axis
      // (i.e. jaxMessageContext is not null)
      String subject = (String) jaxMesgContext.getProperty("subject");
      if (subject == null) {
        throw new Exception(subjectNotFoundMessage);
      }
      else {
        certSubject = subject;
      }
    }
   else {
     // Outside Axis the subject must already have been placed in SubjectHolder for this thread.
     certSubject = SubjectHolder.getSubject();
    }
    return certSubject;
  }

  /**
   * Gets the current date in the format yyyy-MM-dd'T'HH:mm:ss.
   *
   * @return String the current date.
   * @throws Exception Thrown if could not retrieve the date.
   */
  String getCurrentDate() throws Exception {
    // A new formatter is made per call because SimpleDateFormat instances are not thread-safe. The
    // output uses the local time zone and carries no zone offset.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    Date today = new Date();
    return formatter.format(today);
  }
}
