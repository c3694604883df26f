/*
 * Runs a manual check of six hard-coded hosts, printing for each whether authentication, job
 * submission and file transfer succeed and whether two remote paths exist. A second pass then
 * prints the milliseconds each of the first three activities takes. Any exception from
 * CheckGridResources propagates out of main and stops the remaining hosts.
 */
package org.lormedex.computational.util;

public class CheckGridResourcesMain
{

  public static void main(
      String args[])
      throws
      Exception
  {
    boolean result = false;
    // Starts at -1, the value the time methods return when a check yields false.
    long duration = -1;

    // The list of resource managers which to test.
    //
    String[] hosts = {
      "node1.grid.example",
      "node2.grid.example",
      "node3.grid.example",
      "node4.grid.example",
      "node5.grid.example",
      "node6.grid.example"};

    // Directories in which to place executables and files on the remote
    // machines.
    //
    String[] testDirectory = {
                             "/home/gridtest",
                             "/home/gridtest",
                             "/home/gridtest/",
                             "/home/gridtest/",
                             "/home/griduser",
                             "/home/gridtest"};

    System.out.println("Checking Grid resources");
    System.out.println("=======================");

    // hosts[i] is paired with testDirectory[i], so testDirectory needs at least as many entries. A
    // trailing '/' is optional because the called methods add one only when it is missing.
    for (int i = 0; i < hosts.length; i++)
    {
      System.out.println("");
      System.out.println("Host: " + hosts[i]);

      result = CheckGridResources.testAuthentication(hosts[i]);
      System.out.println("Authentication successful: " + result);

      result = CheckGridResources.testJobSubmission(hosts[i], testDirectory[i]);
      System.out.println("Job submission successful: " + result);

      result = CheckGridResources.testFileTransfer(hosts[i], testDirectory[i]);
      System.out.println("File transfer successful : " + result);

      // Always checks /home/gridtest, even for the host whose test directory is /home/griduser.
      result = CheckGridResources.fileExists(hosts[i], "/home/gridtest");
      System.out.println("Directory exists         : " + result);

      result = CheckGridResources.fileExists(hosts[i],
          "/usr/local/lormedex/matlab6p5/bin/matlab");
      System.out.println("File exists              : " + result);
    }

    System.out.println("");
    System.out.println("Checking Time Metrics of Grid Resources");
    System.out.println("=======================================");

    // This pass submits another job and uploads the file again. Each duration includes credential
    // loading and connection setup.
    for (int i = 0; i < hosts.length; i++)
    {
      System.out.println("");
      System.out.println("Host: " + hosts[i]);

      duration = CheckGridResources.timeAuthentication(hosts[i]);
      System.out.println("Authentication duration (msec.): " + duration);

      duration = CheckGridResources.timeJobSubmission(hosts[i],
                                                      testDirectory[i]);
      System.out.println("Job submission duration (msec.): " + duration);

      duration = CheckGridResources.timeFileTransfer(hosts[i],
                                                     testDirectory[i]);
      System.out.println("File transfer duration (msec.) : " + duration);
    }


  }
}
