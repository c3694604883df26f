/*
 * Exercises the Ant line-editing tasks and the properties class that keeps its template's layout,
 * all on temporary files. The first test runs the example build's default target and checks the
 * two files it leaves in the given folder. The second checks that a missing or out-of-range line
 * index raises a BuildException and leaves the file unchanged. The third round-trips a properties
 * file through load, edit and store twice, checking layout, removed keys and escaped values.
 */
package org.lormedex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;
import org.lormedex.util.anttasks.InsertFileLine;
import org.lormedex.util.anttasks.ReplaceFileLine;

public class AntTasksTest {

	/**
	 * Files.readAllLines decodes as UTF-8 and drops line terminators, so the assertions compare
	 * plain strings.
	 */
	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void exampleBuildRunsTheThreeTasks() throws Exception {
		File dir = Files.createTempDirectory("anttasks").toFile();
		Project p = new Project();
		p.init();
		// The temporary folder is handed to the build as the user property dir; the assertions
		// below then read lines.txt and app.properties from that folder.
		p.setUserProperty("dir", dir.getPath());
		// The path is relative to the working directory, so the test must run from the folder that
		// holds examples/build.xml.
		ProjectHelper.configureProject(p, new File("examples/build.xml"));
		p.executeTarget(p.getDefaultTarget());
		assertEquals(Arrays.asList("replaced", "inserted", "two", "appended"), lines(new File(dir, "lines.txt")));
		assertEquals(Arrays.asList("# server", "host = localhost", "", "port = 8080", "user = lormedex"),
				lines(new File(dir, "app.properties")));
	}

	@Test
	public void badIndexOrMissingAttributeLeavesTheFile() throws Exception {
		File f = File.createTempFile("lines", ".txt");
		Files.write(f.toPath(), Arrays.asList("one", "two"));
		Project p = new Project();
		ReplaceFileLine replace = new ReplaceFileLine();
		replace.setProject(p);
		replace.setFilename(f.getPath());
		// No line index has been set yet, so the first execute must fail with a message naming
		// lineindex.
		replace.setNewline("x");
		try {
			replace.execute();
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("lineindex"));
		}
		// In the two-line file, index 2 is rejected with a message containing greater.
		replace.setLineindex(2);
		try {
			replace.execute();
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("greater"));
		}
		InsertFileLine insert = new InsertFileLine();
		insert.setProject(p);
		insert.setFilename(f.getPath());
		insert.setNewline("x");
		// Index 3 lies past the end of the two-line file; any BuildException is accepted here.
		insert.setLineindex(3);
		try {
			insert.execute();
			fail();
		} catch (BuildException e) {
			// index past the end
		}
		// None of the three failed runs may have changed the file.
		assertEquals(Arrays.asList("one", "two"), lines(f));
	}

	@Test
	public void templateKeepsLayoutOfEverySeparator() throws Exception {
		File f = File.createTempFile("template", ".properties");
		// The entries use the three key separators colon, space and equals, between a blank line
		// and comments at both ends.
		Files.write(f.toPath(), Arrays.asList("# head", "a:1", "b 2", "", "c=3", "# tail"));
		PropertiesWithTemplate props = new PropertiesWithTemplate();
		props.loadWithTemplate(f.getPath());
		assertEquals("2", props.getProperty("b"));
		props.setProperty("a", "9");
		props.remove("c");
		props.storeWithTemplate(f.getPath());
		// Store writes each entry as key = value, keeps the blank and comment lines in place, and
		// writes the removed key c as the line #@c.
		assertEquals(Arrays.asList("# head", "a = 9", "b = 2", "", "#@c", "# tail"), lines(f));
		props = new PropertiesWithTemplate();
		props.loadWithTemplate(f.getPath());
		// A backslash and a leading space both need escaping in properties syntax; reloading the
		// stored file must give both values back unchanged.
		props.setProperty("a", "C:\\data");
		props.setProperty("b", " two");
		props.storeWithTemplate(f.getPath());
		props = new PropertiesWithTemplate();
		props.loadWithTemplate(f.getPath());
		assertEquals("C:\\data", props.getProperty("a"));
		assertEquals(" two", props.getProperty("b"));
	}
}
