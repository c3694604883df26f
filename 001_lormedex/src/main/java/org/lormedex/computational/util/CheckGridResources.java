package org.lormedex.computational.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.globus.ftp.GridFTPClient;
import org.globus.ftp.exception.ServerException;
import org.globus.gram.Gram;
import org.globus.gram.GramAttributes;
import org.globus.gram.GramException;
import org.globus.gram.GramJob;
import org.globus.gram.WaitingForCommitException;
import org.globus.rsl.RslNode;
import org.globus.util.deactivator.Deactivator;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 <p>A set of utility methods used to check the accessibility and responsiveness
 of Grid resources. These methods enable us to:
 <ul>
 <li>check whether a resource can be authenticated using the same credentials
 as the end user;</li>
 <li>check whether a resource can be used to submit a job using the same
 credentials as the end user;</li>
 <li>check whether a file or directory exists on a given resource; and</li>
 <li>check whether files can be transfered to the resource.</li>
 </ul>
 These methods also enable us to measure the time taken for authentication,
 job submission and file transfer.
 </p>

 <p>Naming conventions used for the methods are:
 <ul>
 <li><i>timeActivityName</i>: returns the time taken to perform a certain
 activity.</li>
 <li><i>testActivityName</i>: performs the activity and returns true if the
 activity was performed successfully.</li>
 </ul>
 </p>

 <p>The authentication check is provided by the Gram library and uses the
 gatekeeper ping functionality.</p>

 <p>The job submission check is provided by the Gram library and submits a
 simple Grid job using the RSL executable attribute. The job is submitted
 as a batch job and a commit request is signalled if the job manager waits
 for one.</p>
 */

public class CheckGridResources
{

  /** Indicates whether a limited proxy should be used. */
  public static final boolean limitedDelegation = true;

  /**
   <p>Time the authentication process. The authentication process is simply
   a ping operation on the resource manager.</p>

   @param resourceManagerContact Host and port of resource manager.
   @return Number of msecs taken to perform authentication.
   */

  public static long timeAuthentication(
      String resourceManagerContact)
      throws
      Exception
  {
    boolean result = false;
    long startTime = 0;
    long endTime = 0;

    startTime = System.currentTimeMillis();
    result = testAuthentication(resourceManagerContact);
    endTime = System.currentTimeMillis();

    // Any interruption in the timed window also counts, since it is wall-clock time around the
    // whole test, credential loading included. For example, a start of 1000 and an end of 1250
    // gives 250 msec.
    if (result)
      return endTime - startTime;
    else
      return -1;
  }

  /**
   <p>Checks whether a resource can be authenticated using the same
   credentials as for the current user.</p>

   @param resourceManagerContact Host and port of resource manager.
   @return Result of the authentication process.
   */

  public static boolean testAuthentication(
      String resourceManagerContact)
      throws
      Exception
  {
    GSSCredential proxy = null;

    try
    {
      // Loading the user's default credential first means a credential problem gets its own "Could
      // not load user credentials" message before the resource is contacted.
      ExtendedGSSManager manager =
          (ExtendedGSSManager)ExtendedGSSManager.getInstance();
      proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);
    }
    catch (Exception e)
    {
      throw new Exception("Could not load user credentials:" +
          e.getMessage());
    }

    try
    {
      // A ping that completes means the gatekeeper accepted the user's credentials. Any failure is
      // rethrown as a plain Exception carrying only the message, so callers see failure as an
      // exception rather than false.
      Gram.ping(resourceManagerContact);
      return true;
    }
    catch (GramException gramException)
    {
      throw new Exception(gramException.getMessage());
    }
    catch (GSSException gssException)
    {
      throw new Exception(gssException.getMessage());
    }
  }

  /**
   <p>Time the job submission process. The job simply starts the "ls"
   Unix command at the given resource manager. The directory in which to
   start the executable and in which to place the end of job files is set
   to null and uses the default location.</p>

   @param resourceManagerContact Host and port of resource manager.
   @return Number of msecs taken to perform job submission.
   */

  public static long timeJobSubmission(
      String resourceManagerContact)
      throws
      Exception
  {
    String dir = null;
    return timeJobSubmission(resourceManagerContact, dir);
  }

  /**
   <p>Time the job submission process. The job simply starts the "ls"
   Unix command at the given resource manager.</p>

   @param resourceManagerContact Host and port of resource manager.
   @param testDirectory Directory in which to start the executable and in
   which to place the end of job files.
   @return Number of msecs taken to perform job submission.
   */

  public static long timeJobSubmission(
      String resourceManagerContact,
      String testDirectory)
      throws
      Exception
  {
    boolean result = false;
    long startTime = 0;
    long endTime = 0;

    // The window covers the whole test, so it includes credential loading, attribute set-up and
    // the Globus deactivation as well as the request itself.
    startTime = System.currentTimeMillis();
    result = testJobSubmission(resourceManagerContact, testDirectory);
    endTime = System.currentTimeMillis();

    if (result)
      return endTime - startTime;
    else
      return -1;
  }

  /**
   <p>Checks whether a job can be submitted to the resource using the same
   credentials as for the current user. The job simply starts the "ls"
   Unix command. The directory in which to start the executable is set to
   null and uses the default location.</p>

   <p>The output file and the error files from the job are generated in the
   default location.</p>

   @param resourceManagerContact Host and port of resource manager.
   @return Result of the job submission.
   */

  public static boolean testJobSubmission(
      String resourceManagerContact)
      throws
      Exception
  {
    String dir = null;
    return testJobSubmission(resourceManagerContact, dir);
  }

  /**
   <p>Checks whether a job can be submitted to the resource using the same
   credentials as for the current user. The job simply starts the "ls"
   Unix command.</p>

   <p>The output and error files from the job are created in the directory
   specified by <code>testDirectory</code>.</p>

   @param resourceManagerContact Host and port of resource manager.
   @param testDirectory Directory in which to start the executable and in
   which to place the end of job file. If null then uses the default.
   @return Result of the job submission.
   */

  public static boolean testJobSubmission(
      String resourceManagerContact,
      String testDirectory)
      throws
      Exception
  {
    RslNode rslTree = null;
    GramJob job = null;

    String jobHandle = null;
    String rsl = null;
    boolean batch = true;
    boolean sendCommit = false;
    boolean limitedDelegation = true;
    Exception exception = null;

    GSSCredential proxy = null;

    try
    {
      ExtendedGSSManager manager =
          (ExtendedGSSManager)ExtendedGSSManager.getInstance();
      proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);
    }
    catch (Exception e)
    {
      throw new Exception("Could not load user credentials:" +
          e.getMessage());
    }

    GramAttributes gramAttr = new GramAttributes();

    // If the directory to run the job in has not been set then uses the
    // default location.
    //
    if (testDirectory != null)
    {
      // testDirectory must be null or non-empty: charAt(length - 1) on an empty string throws
      // StringIndexOutOfBoundsException. The directory is always passed '/'-terminated, so
      // "/home/gridtest" becomes "/home/gridtest/".
      if (testDirectory.charAt(testDirectory.length() - 1) != '/')
        gramAttr.setDirectory(testDirectory + "/");
      else
        gramAttr.setDirectory(testDirectory);
    }

    gramAttr.setExecutable("/bin/ls");
    // The output and error names are relative, so they land in the job directory set above, or in
    // the job manager's default when none is set.
    gramAttr.setStdout("lormedex_job_submission_test.out");
    gramAttr.setStderr("lormedex_job_submission_test.err");
    gramAttr.setNumProcs(1);

    // toRSL renders the attributes as an RSL string, which is the form GramJob is built from.
    rsl = gramAttr.toRSL();
    job = new GramJob(rsl);

    try
    {
      // With batch true, request returns once the job is accepted and does not wait for the ls to
      // finish. The submission time therefore excludes the job's run time. The third argument asks
      // for limited delegation of the proxy.
      job.request(resourceManagerContact, batch, limitedDelegation);
    }
    catch (WaitingForCommitException e)
    {
      // A job manager that wants a two-phase commit reports WaitingForCommitException. Sending the
      // commit request lets the job go ahead, and a failed signal counts as a failed submission.
      try
      {
        job.signal(GramJob.SIGNAL_COMMIT_REQUEST);
        sendCommit = true;
      }
      catch (Exception ee)
      {
        exception = ee;
      }
    }
    catch (Exception e)
    {
      exception = e;
    }

    // Release the Globus modules before returning or throwing.
    //
    if (exception instanceof GramException)
    {
      Deactivator.deactivateAll();
      // Only the message survives; the original exception type and stack trace are dropped.
      throw new Exception(exception.getMessage());
    }
    else if (exception instanceof GSSException)
    {
      Deactivator.deactivateAll();
      throw new Exception(exception.getMessage());
    }
    else if (exception != null)
    {
      Deactivator.deactivateAll();
      throw new Exception(exception.getMessage());
    }

    Deactivator.deactivateAll();
    return true;
  }

  /**
   <p>Time the file transfer process. The file is created locally and
   transfered to the default directory.</p>

   @param resourceManagerContact Host and port of resource manager.
   @return Number of msecs taken to perform the file transfer.
   */

  public static long timeFileTransfer(
      String resourceManagerContact)
      throws
      Exception
  {
    String dir = null;
    return timeFileTransfer(resourceManagerContact, dir);
  }

  /**
   <p>Time the file transfer process. The file is created locally and
   transfered to the directory specified by <code>testDirectory</code>.</p>

   @param resourceManagerContact Host and port of resource manager.
   @param testDirectory Directory in which to place the test file. If null
   then places the file in the default location.
   @return Number of msecs taken to perform the file transfer.
   */

  public static long timeFileTransfer(
      String resourceManagerContact,
      String testDirectory)
      throws
      Exception
  {
    boolean result = false;
    long startTime = 0;
    long endTime = 0;

    startTime = System.currentTimeMillis();
    result = testFileTransfer(resourceManagerContact, testDirectory);
    endTime = System.currentTimeMillis();

    if (result)
      return endTime - startTime;
    else
      return -1;
  }

  /**
   <p>Checks whether a file can be transfered to the resource using
   GridFTP and the given credentials.</p>

   <p>The test file is placed in the default directory.</p>

   @param resourceManagerContact Host and port of resource manager.
   @return Result of the test.
   */

  public static boolean testFileTransfer(
      String resourceManagerContact)
      throws
      Exception
  {
    String dir = null;
    return testFileTransfer(resourceManagerContact, dir);
  }

  /**
   <p>Checks whether a file can be transfered to the resource using
   GridFTP and the given credentials.</p>

   <p>Places the test file in the directory specified by <code>testDirectory
   </code>.</p>

   @param resourceManagerContact Host and port of resource manager.
   @param testDirectory Directory in which to place the test file. If null
   then places the file in the default location.
   @return Result of the test.
   */

  public static boolean testFileTransfer(
      String resourceManagerContact,
      String testDirectory)
      throws
      Exception
  {
    // FTP port
    int ftpPort = 2811;

    // Output file name.
    //
    String filename = "lormedex_file_transfer_test.dat";
    FileWriter fileWriter = null;

    GSSCredential proxy = null;
    GridFTPClient gridFTPClient = null;

    try
    {
      ExtendedGSSManager manager =
          (ExtendedGSSManager)ExtendedGSSManager.getInstance();
      proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);
    }
    catch (Exception e)
    {
      throw new Exception("Could not load user credentials:" +
          e.getMessage());
    }

    // Create a file in the default location.
    //
    File outputFile = new File(filename);
    // The local file is relative to the working directory and is removed only when the JVM exits
    // normally. Runs sharing a working directory write the same file.
    outputFile.deleteOnExit();
    String filePath = outputFile.getAbsolutePath();

    try
    {
      fileWriter = new FileWriter(outputFile);
    }
    catch (IOException e)
    {
      throw new Exception("Error writing to temporary file: " +
          e.getMessage());
    }

    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
    PrintWriter printWriter = new PrintWriter(bufferedWriter);
    printWriter.println("This is a test file");
    // Closing flushes the buffered text into the file before put reads it. Without the close the
    // uploaded file could be empty.
    printWriter.close();

    try
    {
      ExtendedGSSManager manager =
          (ExtendedGSSManager)ExtendedGSSManager.getInstance();
      proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);
    }
    catch (Exception e)
    {
      throw new Exception(e.getMessage());
    }

    try
    {
      // 2811 is the standard GridFTP control port. The host is the GRAM contact's part before any
      // ":port" or "/service".
      gridFTPClient = new GridFTPClient(resourceManagerContact.split("[:/]")[0], ftpPort);
      // The client must be authenticated with the proxy before any transfer command.
      gridFTPClient.authenticate(proxy);

      // If the directory to place the file in has not been set then uses
      // the default location.
      //
      if (testDirectory != null)
      {
        // The remote path is built with exactly one '/' between directory and file name, whatever
        // form testDirectory takes.
        if (testDirectory.charAt(testDirectory.length() - 1) != '/')
          gridFTPClient.put(outputFile, testDirectory + "/" + filename, false);
        else
          gridFTPClient.put(outputFile, testDirectory + filename, false);
      }
      else
      {
        // A bare file name resolves against the GridFTP session's starting directory on the
        // server.
        gridFTPClient.put(outputFile, filename, false);
      }

      return true;
    }
    catch (Exception e)
    {
      // Connection, authentication and transfer errors all surface as a plain Exception with the
      // original message only.
      throw new Exception(e.getMessage());
    }
    finally
    {
      // An opened connection is closed whether the check passes or fails.
      if (gridFTPClient != null)
        gridFTPClient.close();
    }
  }

  /**
   <p>Checks whether a file or directory exists on a resource.</p>

   @param resourceManagerContact Host and port of resource manager.
   @param fileName Name of the file or directory (include full path name)
   to check.
   @return true if the file or directory exist on the resource.
   */

  public static boolean fileExists(
      String resourceManagerContact,
      String fileName)
      throws
      GSSException,
      IOException,
      ServerException
  {
    // FTP port
    int ftpPort = 2811;
    boolean isBinary = false;
    boolean directoryExists = false;

    GSSCredential proxy = null;
    GridFTPClient gridFTPClient = null;

    ExtendedGSSManager manager =
        (ExtendedGSSManager)ExtendedGSSManager.getInstance();
    // Unlike the test methods, errors here propagate with their original GSS, IO or server
    // exception types.
    proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);

    gridFTPClient = new GridFTPClient(resourceManagerContact.split("[:/]")[0], ftpPort);
    try
    {
      gridFTPClient.authenticate(proxy);
      // The check covers files and directories alike. It is true only when the server reports the
      // path as present.
      directoryExists = gridFTPClient.exists(fileName);
    }
    finally
    {
      gridFTPClient.close();
    }

    if (directoryExists)
    {
      return true;
    }

    return false;
  }

}
