/*
 * Checks the main window's title, menus and tabs, the close confirmation, the three Help pages and
 * Extract Manual. Each test gets a freshly started window and all windows are disposed afterwards.
 * Dialogs are answered by Gui's answerer, which answers confirms with Gui.confirmAnswer, NO_OPTION
 * unless changed, and records every message.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The main window's jobs: start, close, the Help pages and the manual.
 */
class MainWindowTest {
	private FRTmain main;

	@BeforeEach
	void start() {
		main = Gui.start();
	}

	@AfterEach
	void close() {
		Gui.closeAll();
	}

	/**
	 * Searches the menus left to right and returns the first item whose text matches.
	 */
	private JMenuItem item(String text) {
		JMenuBar bar = main.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
				if (bar.getMenu(m).getItem(i).getText().equals(text)) {
					return bar.getMenu(m).getItem(i);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	@Test
	void startShowsTitleMenusAndTabs() {
		assertTrue(main.isShowing());
		assertEquals("Fourier Round Trip 08.01", main.getTitle());
		assertEquals("Program", main.getJMenuBar().getMenu(0).getText());
		assertEquals("Help", main.getJMenuBar().getMenu(1).getText());
		JTabbedPane tabs = Gui.find(main, JTabbedPane.class, t -> true);
		assertEquals("Synthesis", tabs.getTitleAt(0));
		assertEquals("Analysis", tabs.getTitleAt(1));
	}

	@Test
	void closeAndTheWindowsXAskFirstAndNoKeepsTheProgram() {
		// The Close item and the window's close button each raise a confirm. Both are answered No,
		// so two equal messages are recorded and the window stays showing.
		Gui.click(item("Close"));
		Gui.run(() -> main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING)));
		Gui.waitFor(() -> Gui.messages.size() == 2);
		assertTrue(Gui.messages.get(0).startsWith("Are you sure you want to close"));
		assertEquals(Gui.messages.get(0), Gui.messages.get(1));
		assertTrue(main.isShowing());
	}

	@Test
	void helpPagesOpen() {
		// Each pair holds the Help menu item text and the file name the loaded page must end with.
		for (String[] page : new String[][] {{"Release Notes", "relnotes.html"}, {"About", "about.html"},
				{"Help", "help.html"}}) {
			Gui.click(item(page[0]));
			// The page counts as open once a showing window other than main has an editor pane
			// with that page loaded and more than 100 characters in its document.
			Gui.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					List<JEditorPane> panes = w.isShowing() && w != main
							? Gui.findAll((java.awt.Container) w, JEditorPane.class, p -> p.getPage() != null
									&& p.getPage().toString().endsWith(page[1]) && p.getDocument().getLength() > 100)
							: List.of();
					if (!panes.isEmpty()) {
						return true;
					}
				}
				return false;
			});
		}
		assertTrue(Gui.messages.isEmpty());
	}

	@Test
	void extractManualWritesThePdfBesideTheClasses() throws Exception {
		// The folder or archive that holds the compiled classes, found through the class's code
		// source.
		File classes = new File(FRTmain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File pdf = new File(classes, "Fourier Round Trip_08.01.pdf");
		// Deleting first makes the byte comparison read the newly written file.
		pdf.delete();
		Gui.click(item("Extract Manual"));
		Gui.waitFor(() -> !Gui.messages.isEmpty());
		assertEquals("Manual copied to " + pdf.getPath() + "\nWill now open PDF", Gui.messages.get(0));
		assertArrayEquals(FRTmain.class.getResourceAsStream("Harmonics.pdf").readAllBytes(), Files.readAllBytes(pdf.toPath()));
		pdf.delete();
	}
}
