/*
 * Drives the real query screens in-process on the Swing event thread against a local store of 12
 * files, f0 to f11, all in datagroup dg1. act posts work to the event thread and waits for the
 * queue to drain. find searches the component tree depth first, and follow fires a hyperlink event
 * for a link found in the shown HTML. Every window is disposed after each test, so frame and
 * dialog only see the current test's windows.
 */
package org.lormedex.database;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the real query screens (needs a display, e.g. Xvfb; skipped when headless). */
public class QueryGUITest {

	@BeforeClass
	public static void setUp() throws Exception {
		// The assumption comes before any set-up, so the class is skipped rather than failed when
		// headless.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		LocalMode.setUp("1000");
		LocalMode.useUser("alice", true);
		// The datagroup must exist first because every file archived below names dg1.
		new GdDatagroup().createDatagroup("<datagroupmetadata><standard><datagroupname>runs</datagroupname></standard></datagroupmetadata>", "<a>1</a>", "dg1", null, null);
		GdArchive archive = new GdArchive();
		// Twelve files fill more than one page of ten, giving pages 1 - 10 and 11 - 12.
		for (int i = 0; i < 12; i++) {
			File f = new File(TestEnvironment.home, "f" + i + ".txt");
			Files.write(f.toPath(), ("data " + i).getBytes("UTF-8"));
			archive.archiveFileAndMetadata("f" + i, f.getPath(), "h", "/d", "<filemetadata><standard><localName>f" + i
					+ ".txt</localName><format>txt</format></standard></filemetadata>", "<run>" + i + "</run>", "dg1", new String[0], new String[0]);
		}
	}

	/** Opens the screen the way its main does and returns it. */
	static Frame open() throws Exception {
		// main runs on the event thread, so the screen is built there; its checked exceptions are
		// wrapped to fit Runnable.
		act(() -> {
			try {
				QueryGUI.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The result is null when no showing frame has this title.
		return frame("Metadata Query GUI");
	}

	@After
	public void closeAll() throws Exception {
		act(() -> {
			// Every window is disposed, dialogs and linked windows too, so none remains for the
			// next test's lookups.
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/** Runs r on the event thread and waits until it ends or shows a modal dialog. */
	static void act(Runnable r) throws Exception {
		// invokeLater keeps the test thread free when r opens a modal dialog. The empty
		// invokeAndWait then returns once the events queued before it have run, because a modal
		// dialog keeps dispatching events.
		SwingUtilities.invokeLater(r);
		SwingUtilities.invokeAndWait(() -> {});
	}

	static Frame frame(String title) {
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals(title)) return f;
		return null;
	}

	static JDialog dialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
		return null;
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// A non-null text casts the child to AbstractButton, so text may only be given when
			// searching for button types. The first match in pre-order wins.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void click(Container c, String text) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, text);
		// doClick runs on the event thread, and its listeners run there.
		act(b::doClick);
	}

	static String html(Container c) {
		// The first JEditorPane found holds the result or linked-content HTML.
		return find(c, JEditorPane.class, null).getText();
	}

	/** Follows the first link in the pane whose href starts with http://source=. */
	static void follow(Container c, String source) throws Exception {
		JEditorPane pane = find(c, JEditorPane.class, null);
		Matcher m = Pattern.compile("href=\"(http://" + Pattern.quote(source) + "=[^\"]+)\"").matcher(pane.getText());
		assertTrue(pane.getText(), m.find());
		URL url = new URL(m.group(1));
		// ACTIVATED is the event type a click on the link produces.
		act(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, url)));
	}

	@Test
	public void opensWithUserID() throws Exception {
		Frame f = open();
		assertNull(dialog());
		// Row 0, column 2 of the criteria table is filled in with the current user ID.
		assertEquals("alice", find(f, JTable.class, null).getValueAt(0, 2));
	}

	@Test
	public void dataSourceRebuildsCriteria() throws Exception {
		Frame f = open();
		JComboBox combo = find(f, JComboBox.class, null);
		JTable table = find(f, JTable.class, null);
		// Index 1 gives ten criteria rows with datagroupname in row 2. Index 5 gives the single ID
		// row that the unspecified test uses.
		act(() -> combo.setSelectedIndex(1));
		assertEquals(10, table.getRowCount());
		assertEquals("datagroupname", table.getValueAt(2, 0));
		assertEquals("alice", table.getValueAt(0, 2));
		act(() -> combo.setSelectedIndex(5));
		assertEquals(1, table.getRowCount());
		assertEquals("ID", table.getValueAt(0, 0));
	}

	@Test
	public void submitShowsTenResultsAPage() throws Exception {
		Frame f = open();
		click(f, "Submit Query");
		assertNull(dialog());
		// The default query is the current user's file metadata with all fields.
		assertTrue(html(f).contains("gd_query('standard.userID = alice', 'file', '*')"));
		assertTrue(html(f).contains("results 1 - 10 of total 12"));
		assertTrue(html(f).contains("{10} ( Total 12 )"));
		// Entry numbering stops at {10} on the first page.
		assertFalse(html(f).contains("{11}"));
		click(f, "Next Page");
		assertTrue(html(f).contains("results 11 - 12 of total 12"));
		assertTrue(html(f).contains("<a href=\"http://file_metadata.standard.ID=f"));
		// Next Page is hidden on the last page and Previous Page on the first.
		assertFalse(find(f, AbstractButton.class, "Next Page").isVisible());
		click(f, "Previous Page");
		assertTrue(html(f).contains("results 1 - 10 of total 12"));
		assertFalse(find(f, AbstractButton.class, "Previous Page").isVisible());
	}

	@Test
	public void resetClearsCriteria() throws Exception {
		Frame f = open();
		JTable table = find(f, JTable.class, null);
		act(() -> {
			// A criterion is set in row 3 so that Reset has something to clear in both the table
			// and the result pane.
			table.setValueAt(">", 3, 1);
			table.setValueAt("txt", 3, 2);
		});
		click(f, "Submit Query");
		click(f, "Reset");
		for (int r = 0; r < table.getRowCount(); r++) {
			assertEquals("=", table.getValueAt(r, 1));
			assertEquals("", table.getValueAt(r, 2));
		}
		assertFalse(html(f).contains("Query command"));
	}

	@Test
	public void closeClosesBothWindows() throws Exception {
		Frame f = open();
		click(f, "Submit Query");
		// Following a datagroup link opens a second frame titled "Linked Contents".
		follow(f, "standard.datagroups.datagroupID");
		Frame linked = frame("Linked Contents");
		assertNotNull(linked);
		// Close on the main screen also disposes the linked window.
		click(f, "Close");
		assertFalse(f.isDisplayable());
		assertFalse(linked.isDisplayable());
	}

	@Test
	public void linkedWindowFollowsLinksAndGoesBack() throws Exception {
		Frame f = open();
		click(f, "Submit Query");
		follow(f, "standard.datagroups.datagroupID");
		assertNull(dialog());
		Frame linked = frame("Linked Contents");
		assertTrue(html(linked).contains("runs"));
		// Following a file link replaces the page, and Previous returns to the datagroup page.
		follow(linked, "standard.files.fileID");
		assertTrue(html(linked).contains("localName: f"));
		click(linked, "Previous");
		assertTrue(html(linked).contains("runs"));
		click(linked, "Close window");
		assertFalse(linked.isDisplayable());
		assertTrue(f.isShowing());
	}

	@Test
	public void fileLinkSavesTheFile() throws Exception {
		File target = new File(TestEnvironment.home, "saved.txt");
		Files.write(target.toPath(), "old".getBytes("UTF-8"));
		Frame f = open();
		JTable table = find(f, JTable.class, null);
		// An ID value in row 1 narrows the results to f3.
		act(() -> table.setValueAt("f3", 1, 2));
		click(f, "Submit Query");
		follow(f, "file_metadata.standard.ID");
		// The save dialog offers the file's localName, f3.txt, as its default.
		assertEquals("f3.txt", saveAs(target).getName());
		// closing the overwrite question keeps the file
		JDialog ask = dialog();
		// Closing the overwrite question by its window counts as no, so the existing content
		// stays.
		act(() -> ask.dispatchEvent(new WindowEvent(ask, WindowEvent.WINDOW_CLOSING)));
		assertNull(dialog());
		assertEquals("old", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		follow(f, "file_metadata.standard.ID");
		saveAs(target);
		// Answering yes overwrites the file, and a confirmation message follows that must be
		// dismissed with OK.
		answer(JOptionPane.YES_OPTION);
		assertEquals("File is saved in " + target.getPath(), find(dialog(), JOptionPane.class, null).getMessage());
		answer(JOptionPane.OK_OPTION);
		assertEquals("data 3", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
	}

	/** Saves to target in the open save dialog; returns the file it offered. */
	static File saveAs(File target) throws Exception {
		JFileChooser chooser = find(dialog(), JFileChooser.class, null);
		File offered = chooser.getSelectedFile();
		act(() -> {
			// approveSelection acts like pressing Save; because target exists, an overwrite
			// question follows.
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		return offered;
	}

	static void answer(int option) throws Exception {
		JOptionPane pane = find(dialog(), JOptionPane.class, null);
		// Setting a value on a JOptionPane closes its dialog with that option.
		act(() -> pane.setValue(option));
	}

	@Test
	public void unspecifiedLooksTheIDUp() throws Exception {
		Frame f = open();
		// Index 5 is the unspecified source, which looks an ID up without knowing its type.
		act(() -> find(f, JComboBox.class, null).setSelectedIndex(5));
		JTable table = find(f, JTable.class, null);
		act(() -> table.setValueAt("f5", 0, 2));
		click(f, "Submit Query");
		assertNull(dialog());
		assertTrue(html(f).contains("gd_query('standard.ID=f5', 'unspecified', '*')"));
		assertTrue(html(f).contains("f5.txt"));
		act(() -> table.setValueAt("nosuch", 0, 2));
		click(f, "Submit Query");
		// An unknown ID produces an error dialog rather than an empty result.
		assertEquals("Cannot find metadata or variable with ID 'nosuch'.", find(dialog(), JOptionPane.class, null).getMessage());
	}
}
