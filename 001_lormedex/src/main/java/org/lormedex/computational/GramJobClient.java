package org.lormedex.computational;

import java.net.MalformedURLException;

import org.globus.gram.Gram;
import org.globus.gram.GramException;
import org.globus.gram.GramJob;
import org.globus.gram.WaitingForCommitException;
import org.globus.rsl.ParseException;
import org.globus.rsl.RSLParser;
import org.globus.rsl.RslNode;
import org.globus.util.deactivator.Deactivator;
import org.ietf.jgss.GSSException;

/** This class allows you to submit and interact with jobs on a grid
 *  managed resource (i.e. where a Gram gatekeeper is running)
 */
public class GramJobClient {
  private static boolean quiet = false;

  /** Interrogates a gatekeeper for the status of the job under the handle supplied.
   *  The handle is a gram job url in the form:
   *
   *    https://gatekeeper.example:48552/1281/1023360663/
   *
   */
  public static String jobStatus(String handle)
                          throws MalformedURLException, GSSException, GramException {

    // create the job from the handle
    GramJob jb = new GramJob("");
    String myStatus = null;

    try {
      // A malformed handle throws MalformedURLException here. The finally block still deactivates.
      jb.setID(handle);

      // retrieve the status from the gate keeper
      Gram.jobStatus(jb);
      myStatus = jb.getStatusAsString();

    } catch (GramException e) {
      
		  // ERROR_CONTACTING_JOB_MANAGER is reported as "DONE" instead of being thrown. Every other
		  // GramException is rethrown.
		  if(e.getErrorCode()==GramException.ERROR_CONTACTING_JOB_MANAGER){		
				myStatus = "DONE";
      } else
        throw e;
        
		}
		finally {
      // clean up any opened threads and objects
		  Deactivator.deactivateAll();
		}

    return myStatus;

  }
  
  
  /** Sends a cancel message to the gate keeper.
   */
  public static void jobKill(String handle) throws MalformedURLException, GramException,
                                                   GSSException {

    // create the job from the handle
    GramJob jb = new GramJob("");
    jb.setID(handle);

    // send the cancel to the gate keeper
    Gram.cancel(jb);

  }
  

  /** Sends the RSL request to the GRAM gate keeper detailed in the second string.
   */
  public static String jobSubmit(String rsl, String rmc)
    throws ParseException, GramException, GSSException {

    // Defaults to limited delegation of the proxy.
    return jobSubmit(rsl, rmc, true);

  }


  /** Sends the RSL request to the GRAM gate keeper detailed in the second string.
   *  Takes a flag selecting limited delegation of the grid proxy.
   */
  public static String jobSubmit(String rsl, String rmc, boolean isLimited)
    throws ParseException, GramException, GSSException {

    // parse the rsl into a tree to verify it
    RslNode rslTree = null;
    // Parsing first makes malformed RSL throw ParseException before the gatekeeper is contacted.
    rslTree = RSLParser.parse(rsl);

    boolean batch = true;

    // The job is built from the raw RSL string, not from the parsed tree.
    GramJob job = new GramJob(rsl);
    Exception exception = null;
    boolean sendCommit = false;

    // The request runs in batch mode. Only WaitingForCommitException is caught; any other
    // GramException propagates after deactivation.
    try {

      // try to send the request. We expect to throw a WaitingForCommitException
      job.request(rmc, batch, isLimited);

    } catch (WaitingForCommitException e) {

      // if reach here, then we're waiting for the commit (deliberate)
      // so send the commit signal and drop out to finish
      job.signal(GramJob.SIGNAL_COMMIT_REQUEST);
      sendCommit = true;

    } finally {
      // clean up any opened threads and objects
		  Deactivator.deactivateAll();
		}

    // This ID is the handle form that jobStatus and jobKill accept.
    return job.getIDAsString();

  }

}
