package org.lormedex.computational.util;

/**
 * <p>A class which defines a Grid resource (host and port) and a temporary directory
 * in which files can be staged.</p>
 */

public class GridResource
{

  /** The name of the Grid resource which to test. */
  private String gridResource;

  /** The directory on the host machine in which to run tests. */
  private String testDirectory;

  /**
   * <p>Constructs an empty GridResource object.</p>
   */

  public GridResource()
  {
    // These are empty strings, not null. The CheckGridResources test methods treat only null as
    // the default location, and an empty directory makes their trailing-slash check throw.
    this.gridResource = "";
    this.testDirectory = "";
  }

  /**
   * <p>Constructs a GridResource object.</p>
   *
   * @param gridResource    The host and port of the Grid resource.
   * @param testDirectory   The directory in which test will be run.
   */

  public GridResource(
      String gridResource,
      String testDirectory)
  {
    // The value is stored as given; null is accepted and not checked.
    this.gridResource = gridResource;
    this.testDirectory = testDirectory;
  }

  /**
   * Returns the name of the Grid resource.
   * @return The host and port of the Grid resource.
   */

  public String getGridResource()
  {
    return gridResource;
  }

  /**
   * Returns the name of the temporary directory in which jobs and tests
   * will be run.
   * @return The name of the temporary directory.
   */

  public String getTestDirectory()
  {
    return testDirectory;
  }

  /**
   * Sets the name of the Grid resource.
   * @param gridResource    The host and port of the Grid resource.
   */

  public void setGridResource(
      String gridResource)
  {
    this.gridResource = gridResource;
  }

  /**
   * Sets the name of the temporary directory in which jobs and tests
   * will be run.
   * @param testDirectory   The name of the temporary directory.
   */

  public void setTestDirectory(
      String testDirectory)
  {
    // Pass null rather than an empty string when the default remote location is wanted.
    this.testDirectory = testDirectory;
  }

}
