package org.lormedex.computational;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.Vector;

import org.globus.ftp.DataSinkStream;
import org.globus.ftp.FileInfo;
import org.globus.ftp.FileRandomIO;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.Session;
import org.globus.ftp.exception.ClientException;
import org.globus.ftp.exception.FTPException;
import org.globus.ftp.exception.ServerException;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/** This class is used to interact directly with a ftp server (i.e. gftp or
 *  gsiftp). Provided you have a valid grid proxy, you should be able to use
 *  this class to retrieve or put files in your ftp home directory.
 */
public class FtpClient {

  /** Default port number for the GridFTP server.
   */
  public int hostPort = 2811;


  /** Retrieve the specified file from the host argument, placing the file
   *  in the second "local" argument. Uses ASCII transfer. Both local and
   *  remote paths must be full paths to the files.
   */
  public void getFile(String host, String remoteFileName, String localFileName)
                throws ServerException, ClientException, GSSException, IOException {

    // Delegates with "-A", so this overload always transfers in ASCII.
    getFile(host, remoteFileName, localFileName, "-A");

  }


  /** Retrieve the specified file from the host argument, placing the file
   *  in the "local" argument. The file type is '-A' for ASCII or '-B' for
   *  binary transfer.
   */
  public void getFile(String host, String remoteFileName, String localFileName, String fileType)
                throws ServerException, ClientException, GSSException, IOException {

    // initialise the grid proxy
    GSSCredential proxy = null;
    // The credential is built fresh on every call and nothing is kept between calls. A missing or
    // invalid proxy throws GSSException here, before any client is constructed.
    ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();
    proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);

    // create the client connection
    GridFTPClient gsiClient = null;
    // Construction is outside the try, so if it throws, the finally block is not reached and the
    // local file is left as it was.
    gsiClient = new GridFTPClient(host, hostPort);

    DataSinkStream sink = null;

    // From here on, the sink (once opened) and the client are always closed, even when opening the
    // local file, authentication, the type switch or the get throws. An unrecognised fileType
    // throws IllegalArgumentException only after authenticating.
    try {

      // create our data repository (just write to file directly).
      sink = new DataSinkStream(new FileOutputStream(localFileName));

      // authenticate our connection.
      gsiClient.authenticate(proxy);

      // see if a binary type switch was passed.
      if (isBinary(fileType))
        gsiClient.setType(Session.TYPE_IMAGE);

      // retrieve the file
      gsiClient.get(remoteFileName, sink, null);

    } finally {

      // Close stream and disconnect client.
      if (sink != null)
        sink.close();
      gsiClient.close();

    }

  }


  /** Adds a dir to the remote filesystem.
   */
  public void makeDir(String host, String dir)
                throws ServerException, GSSException, IOException {

    // always use ASCII
    boolean isBinary = false;

    // initialise the grid proxy
    GSSCredential proxy = null;
    // Same credential and connection pattern as getFile. Because isBinary is fixed to false,
    // setType is never called for a directory operation.
    ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();
    proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);

    // create the client connection
    GridFTPClient gsiClient = null;
    gsiClient = new GridFTPClient(host, hostPort);

    try {

      // authenticate our connection.
      gsiClient.authenticate(proxy);

      // see if a binary type switch was passed.
      if (isBinary)
        gsiClient.setType(Session.TYPE_IMAGE);

      // make the directory
      gsiClient.makeDir(dir);

    } finally {

      // disconnect client.
      gsiClient.close();

    }

  }


  /** Removes a dir from the remote filesystem.
   */
  public void rmDir(String host, String dir)
                throws ServerException, GSSException, IOException {

    // always use ASCII
    boolean isBinary = false;

    // initialise the grid proxy
    GSSCredential proxy = null;
    // Same fixed-ASCII pattern as makeDir, with the client always closed in finally.
    ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();
    proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);

    // create the client connection
    GridFTPClient gsiClient = null;
    gsiClient = new GridFTPClient(host, hostPort);

    try {

      // authenticate our connection.
      gsiClient.authenticate(proxy);

      // see if a binary type switch was passed.
      if (isBinary)
        gsiClient.setType(Session.TYPE_IMAGE);

      // delete the directory
      gsiClient.deleteDir(dir);

    } finally {

      // disconnect client.
      gsiClient.close();

    }

  }


  /** Removes a file from the remote filesystem.
   */
  public void rmFile(String host, String file)
                throws ServerException, GSSException, IOException {

    // always use ASCII
    boolean isBinary = false;

    // initialise the grid proxy
    GSSCredential proxy = null;
    ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();
    proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);

    // create the client connection
    GridFTPClient gsiClient = null;

    try {
      // Unlike the other methods, construction is inside the try, so the finally block must check
      // for null before closing.
      gsiClient = new GridFTPClient(host, hostPort);


      // authenticate our connection.
      gsiClient.authenticate(proxy);

      // see if a binary type switch was passed.
      if (isBinary)
        gsiClient.setType(Session.TYPE_IMAGE);

      // delete the file
      gsiClient.deleteFile(file);

    } finally {

      // disconnect client (if the connection was made).
      if (gsiClient != null)
        gsiClient.close();

    }

  }


  /** Transfers a file to the host. Uses ASCII transfer.
   */
  public void putFile(String host, String localFileName, String remoteFileName)
                throws ServerException, ClientException, GSSException, IOException {

    // Delegates with "-A", so uploads through this overload are ASCII.
    putFile(host, localFileName, remoteFileName, "-A");

  }


  /** Transfers a file to the host.
   */
  public void putFile(String host, String localFileName, String remoteFileName, String fileType)
                throws ServerException, ClientException, GSSException, IOException {

    // open a stream
    RandomAccessFile myFile = new RandomAccessFile(localFileName, "r");

    // set the source - used by the client library to send data
    FileRandomIO mySource = new FileRandomIO(myFile);

    // create the client connection
    GridFTPClient gsiClient = null;

    // Both the local file and the client (once connected) are closed on every path, also when the
    // proxy or the connection fails.
    try {

      // initialise the grid proxy
      GSSCredential proxy = null;
      ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();
      proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);

      gsiClient = new GridFTPClient(host, hostPort);

      // authenticate our connection.
      gsiClient.authenticate(proxy);

      // see if a binary type switch was passed.
      if (isBinary(fileType))
        gsiClient.setType(Session.TYPE_IMAGE);

      // put (upload) the file
      gsiClient.put(remoteFileName, mySource, null);

    } finally {

      // Close stream and disconnect client.
      myFile.close();
      if (gsiClient != null)
        gsiClient.close();

    }

  }


  /** Third party transfer (ASCII).
   */
  public void transferFile(String hostFrom, String hostTo, String fromFilename, String toFilename)
                throws ServerException, ClientException, GSSException, IOException {

    // Delegates with "-A", so this overload is an ASCII third-party transfer.
    transferFile(hostFrom, hostTo, fromFilename, toFilename, "-A");

  }


  /** Third party transfer.
   */
  public void transferFile(String hostFrom, String hostTo, String fromFilename, String toFilename, String fileType)
                throws ServerException, ClientException, GSSException, IOException {

    // initialise the grid proxy
    GSSCredential proxy = null;
    ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();
    proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);

    // create the client connection
    GridFTPClient gsiClientFrom = null;
    GridFTPClient gsiClientTo = null;
    // Both ends use the same hostPort, so the two servers must listen on the same port.
    gsiClientFrom = new GridFTPClient(hostFrom, hostPort);

    try {

      // A destination that refuses the connection still closes the source client below.
      gsiClientTo = new GridFTPClient(hostTo, hostPort);

      // authenticate both connections.
      gsiClientFrom.authenticate(proxy);
      // The same proxy authenticates both servers.
      gsiClientTo.authenticate(proxy);

      // see if a binary type switch was passed.
      if (isBinary(fileType)) {
        // Both ends are switched together so that source and destination agree on the transfer
        // type.
        gsiClientFrom.setType(Session.TYPE_IMAGE);
        gsiClientTo.setType(Session.TYPE_IMAGE);
      }

      // do the third party transfer
      gsiClientFrom.transfer(fromFilename, gsiClientTo, toFilename, false, null);

    } finally {

      // disconnect both clients.
      gsiClientFrom.close();
      if (gsiClientTo != null)
        gsiClientTo.close();

    }

  }


  /** A method to interpret the binary/ASCII switch. -A for ASCII transfer
   *  is assumed, -B for binary is supported.
   */
  static boolean isBinary(String transferType)
    throws IllegalArgumentException {

    // Matching ignores case, so "-b" and "-a" are accepted. Any other value throws
    // IllegalArgumentException, and a null switch throws NullPointerException.
    if (transferType.equalsIgnoreCase("-B"))
      return true;
    else if (transferType.equalsIgnoreCase("-A"))
      return false;
    else
      throw new IllegalArgumentException("The filetype switch '"
        + transferType.toString()
        + "' was not recognised. Use '-A' for ASCII (default) or '-B' for binary.");
  }


  /** List all files in the home dir of the given client, using the '-Al'
   *  switches for the LIST command.
   *  The returned Vector is a collection of FileInfo objects.
   */
  public static Vector listAll(GridFTPClient gsiClient)
    throws IOException, ClientException, ServerException {

    // set the dir to list. If blank lists the home dir.
    String dirToList = " ";

    // set the switches for the LIST command. This determines the amount of
    // information received in addition to filenames.
    String switches = "-Al";

    // create the buffer to receive the results and pass it to the sink
    ByteArrayOutputStream received = new ByteArrayOutputStream(1000);
    // The whole listing is buffered in memory. 1000 is only the initial capacity, and the buffer
    // grows as needed.
    DataSinkStream sink = new DataSinkStream(received);

    // retrieve that list from the host
    gsiClient.list(dirToList, switches, sink);

    // Process the results, placing them in the returned vector
    BufferedReader reader = new BufferedReader(new StringReader(received.toString()));
    Vector fileList = new Vector();
    FileInfo fileInfo = null;
    String line = null;

    // Every line except a "total" header must parse as a FileInfo.
    while ((line = reader.readLine()) != null) {

      // ignore the 'total' line if returned (i.e. with -l switch)
      if (line.startsWith("total"))
        continue;

      try {
        // One unparsable line aborts the whole listing with a ClientException carrying the parse
        // error as root cause. Entries already parsed are discarded.
        fileInfo = new FileInfo(line);
      } catch (FTPException e) {
        ClientException ce = new ClientException(ClientException.UNSPECIFIED, "Could not create FileInfo");
        ce.setRootCause(e);
        throw ce;
      }

      fileList.addElement(fileInfo);

    } // while all lines from the result

    // An empty listing yields an empty Vector, not null.
    return fileList;

  }


}
