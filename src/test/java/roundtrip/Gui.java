package roundtrip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test support: runs code on the event thread, finds components, and answers the modal dialogs
 * and file choosers that the program opens, recording their messages.
 */
final class Gui {
	/** Every message shown in a JOptionPane, in order. */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	/** The option the next confirm dialogs answer, JOptionPane.YES_OPTION or NO_OPTION. */
	static volatile int confirmAnswer = JOptionPane.NO_OPTION;
	/** The file the next file chooser selects; null cancels it. */
	static volatile File chooserFile;
	private static Thread closer;

	private Gui() {
	}

	static <T> T edt(Callable<T> c) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(c.call());
				} catch (Exception e) {
					error.set(e);
				}
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		return result.get();
	}

	static void run(Runnable r) {
		edt(() -> {
			r.run();
			return null;
		});
	}

	/** Starts the main window as FRTmain.main does, with the dialog answerer running. */
	static FRTmain start() {
		startCloser();
		messages.clear();
		FRTmain main = edt(() -> new FRTmain());
		run(() -> main.setVisible(true));
		return main;
	}

	/** Disposes every window the test opened. */
	static void closeAll() {
		run(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** Clicks a button later on the event thread, so a dialog it opens does not block the test. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
		idle();
	}

	/** Waits until the event queue has run what is queued so far. */
	static void idle() {
		run(() -> { });
	}

	static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!edt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Types text in a field and moves the focus away, as a user does. */
	static void type(JTextField field, String text) {
		run(() -> {
			field.setText(text);
			for (java.awt.event.FocusListener l : field.getFocusListeners()) {
				l.focusLost(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_LOST));
			}
		});
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> all = findAll(root, type, test);
		if (all.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + " found");
		}
		return all.get(0);
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test((T) c)) {
				found.add((T) c);
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type, test));
			}
		}
		return found;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The visible window of the given class, or null. */
	static <T extends Window> T window(Class<T> type) {
		return edt(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			return null;
		});
	}

	private static synchronized void startCloser() {
		if (closer != null) {
			return;
		}
		closer = new Thread(() -> {
			while (true) {
				sleep(50);
				SwingUtilities.invokeLater(Gui::answerDialogs);
			}
		}, "dialog answerer");
		closer.setDaemon(true);
		closer.start();
	}

	// Answers each showing dialog: records and closes message and confirm panes, and selects
	// chooserFile in a file chooser.
	private static void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing()) {
				continue;
			}
			JDialog d = (JDialog) w;
			List<JOptionPane> panes = findAll(d.getContentPane(), JOptionPane.class, p -> true);
			List<JFileChooser> choosers = findAll(d.getContentPane(), JFileChooser.class, p -> true);
			if (!panes.isEmpty()) {
				JOptionPane pane = panes.get(0);
				messages.add(String.valueOf(pane.getMessage()));
				pane.setValue(pane.getOptionType() == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_OPTION : confirmAnswer);
				d.dispose();
			} else if (!choosers.isEmpty()) {
				JFileChooser chooser = choosers.get(0);
				if (chooserFile == null) {
					chooser.cancelSelection();
				} else {
					chooser.setSelectedFile(chooserFile);
					chooser.approveSelection();
				}
			}
		}
	}
}
