/*
 * Drives the Synthesis tab through Gui as a user would: it sets the harmonic count, clicks preset
 * and table buttons, types into named fields, and then checks the HarmonicList by frequency
 * factor, amplitude and phase. Export and Import are answered by Gui's dialog answerer with the
 * file in Gui.chooserFile, and error dialogs are read back from Gui.messages. Each test must call
 * start before it touches synth.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The harmonics jobs of the Synthesis tab: presets, the table, and Export then Import.
 */
class HarmonicsTest {
	private FRTmain main;
	private SynthesisParameters synth;

	private void start() {
		main = Gui.start();
		synth = main.getSynthParams();
	}

	@AfterEach
	void close() {
		// roundTrip leaves GERMANY as the default locale, so the default is reset after each test
		// to keep other tests from parsing numbers in it.
		Locale.setDefault(Locale.US);
		Gui.closeAll();
	}

	private void preset(String button, int n) {
		// The harmonic count spinner is the first JSpinner whose maximum equals the Integer 10000.
		Gui.run(() -> Gui.find(synth, JSpinner.class,
				s -> ((SpinnerNumberModel) s.getModel()).getMaximum().equals(10000)).setValue(n));
		// Gui.click queues the click and waits for the event queue, so a dialog opened by the
		// preset cannot block the test.
		Gui.click(Gui.button(synth, button));
	}

	private JTextField field(String name) {
		return Gui.find(synth, JTextField.class, f -> name.equals(f.getName()));
	}

	/**
	 * Compares rows in list order, each value within 1e-6.
	 */
	private void assertList(double[][] expected) {
		HarmonicList list = main.getHarmonicList();
		assertEquals(expected.length, list.getSize());
		for (int i = 0; i < expected.length; i++) {
			Harmonic h = list.getHarmonicByIndex(i);
			assertEquals(expected[i][0], h.getFreqFactor(), 1e-6, "frequency " + i);
			assertEquals(expected[i][1], h.getAmplitude(), 1e-6, "amplitude " + i);
			assertEquals(expected[i][2], h.getPhase(), 1e-6, "phase " + i);
		}
	}

	@Test
	void presetsMakeTheirSeries() {
		start();
		preset("Sawtooth", 3);
		// The Sawtooth preset gives amplitude 1/n at factor n, and Square gives the same at odd
		// factors only. Triangle uses odd factors with alternating signs over n squared, so factor
		// 3 gives -1/9 and factor 5 gives +1/25.
		assertList(new double[][] {{1, 1, 0}, {2, 0.5, 0}, {3, 1. / 3, 0}});
		preset("Square", 3);
		assertList(new double[][] {{1, 1, 0}, {3, 1. / 3, 0}, {5, 0.2, 0}});
		preset("Triangle", 3);
		assertList(new double[][] {{1, 1, 0}, {3, -1. / 9, 0}, {5, 1. / 25, 0}});
		// x**n disables Triangle. Its enabled field, which starts at 0.9, is then set to 0.5, so
		// Sawtooth expects amplitudes 1, 0.5 and 0.25, which is 0.5 to the power of factor minus
		// one.
		Gui.click(Gui.button(synth, "x**n"));
		assertFalse(Gui.button(synth, "Triangle").isEnabled());
		Gui.type(Gui.find(synth, JTextField.class, f -> f.isEnabled() && f.getText().equals("0.9")), "0.5");
		preset("Sawtooth", 3);
		assertList(new double[][] {{1, 1, 0}, {2, 0.5, 0}, {3, 0.25, 0}});
	}

	@Test
	void tableEditsAddDeleteClearPhasesAndSort() {
		start();
		preset("Sawtooth", 3);
		// Field names count rows from 0, so A1 and P1 belong to the second row and F2 to the
		// third. Both bad entries are rejected, which leaves the amplitudes 0.5 and 1/3 as they
		// were.
		Gui.type(field("A1"), "-1");
		Gui.type(field("A2"), "x");
		assertTrue(Gui.messages.get(0).startsWith("Amplitude 1 cannot be negative"));
		assertTrue(Gui.messages.get(1).startsWith("Invalid number in amplitude 2"));
		Gui.type(field("P1"), "45");
		Gui.type(field("F2"), "7");
		// Add is expected to append factor 8 with amplitude 0 after the largest factor, 7.
		Gui.click(Gui.button(synth, "Add"));
		assertList(new double[][] {{1, 1, 0}, {2, 0.5, 45}, {7, 1. / 3, 0}, {8, 0, 0}});
		// The fourth Del. button, in depth-first component order, deletes the added row.
		Gui.click(Gui.findAll(synth, javax.swing.AbstractButton.class, b -> b.getText().equals("Del.")).get(3));
		// Amplitude sorts by ascending amplitude (1/3, 0.5, 1), and the next button sorts them
		// back in descending order.
		Gui.click(Gui.button(synth, "Amplitude"));
		assertList(new double[][] {{7, 1. / 3, 0}, {2, 0.5, 45}, {1, 1, 0}});
		Gui.click(Gui.button(synth, "Amplitude\u2B61"));
		Gui.click(Gui.button(synth, "0 Phases"));
		assertList(new double[][] {{1, 1, 0}, {2, 0.5, 0}, {7, 1. / 3, 0}});
	}

	// Exports three harmonics with phases 0, 45 and -90, imports them back in the given locale.
	private void roundTrip(Locale locale) throws Exception {
		// The locale is set before the window is built, so both export and import run under it.
		Locale.setDefault(locale);
		start();
		preset("Sawtooth", 3);
		Gui.type(field("P1"), "45");
		Gui.type(field("P2"), "-90");
		// The temporary file is deleted at once, so its length stays 0 until Export writes it.
		File file = File.createTempFile("harmonics", ".csv");
		file.delete();
		file.deleteOnExit();
		Gui.chooserFile = file;
		Gui.click(Gui.button(synth, "Export"));
		Gui.waitFor(() -> file.length() > 0);
		// A single harmonic replaces the three, so a successful import must bring the count back
		// to 3.
		preset("Square", 1);
		Gui.click(Gui.button(synth, "Import"));
		// Waiting for a message as well makes a failed import fail the assertion below instead of
		// timing out.
		Gui.waitFor(() -> main.getHarmonicList().getSize() == 3 || !Gui.messages.isEmpty());
		assertList(new double[][] {{1, 1, 0}, {2, 0.5, 45}, {3, 1. / 3, -90}});
		assertTrue(Gui.messages.isEmpty(), Gui.messages.toString());
		// The window is disposed so that the second call starts a fresh one under the new locale.
		Gui.run(() -> main.dispose());
	}

	@Test
	void exportThenImportGivesBackTheHarmonics() throws Exception {
		roundTrip(Locale.US);
		roundTrip(Locale.GERMANY);
	}

	// Imports the text as a file; a faulty one shows the message and leaves the list as it was.
	private void importText(String text, String message) throws Exception {
		File file = File.createTempFile("import", ".csv");
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		Gui.messages.clear();
		Gui.chooserFile = file;
		Gui.click(Gui.button(synth, "Import"));
		// Only the valid pipe file reaches two harmonics. A faulty file stops the wait with its
		// message.
		Gui.waitFor(() -> !Gui.messages.isEmpty() || main.getHarmonicList().getSize() == 2);
		// The whole list is compared, so exactly one message is expected, or none when the message
		// is null.
		assertEquals(message == null ? "[]" : "[" + message + "]", Gui.messages.toString());
	}

	@Test
	void importReportsShortFilesAndTakesAnySeparator() throws Exception {
		Locale.setDefault(Locale.US);
		start();
		preset("Square", 1);
		importText("Description,none\n", "First line of input file must be sep=; or sep=, etc.");
		String header = "sep=;\nDescription;short\nFrequency;440";
		// The third line lacks its third field.
		importText(header + "\n", "Input File: line 003 missing or incomplete");
		importText(header + ";44000\n", "Input File: line 004 missing or incomplete");
		// "maybe" is not a boolean, and the message ends with a newline.
		importText(header + ";44000\nNoise;maybe;0\nFrequency;Amplitude;Phase\n", "Noise invalid boolean in line 004\n");
		assertList(new double[][] {{1, 1, 0}});
		importText("sep=|\nDescription|pipe\nFrequency|440|44000\nNoise|false|0\nFrequency|Amplitude|Phase\n1|1|0\n2|0.5|90\n", null);
		assertList(new double[][] {{1, 1, 0}, {2, 0.5, 90}});
	}

	@Test
	void theLargestOfNegativeValuesIsFound() {
		// Runs without a window. After the second amplitude is set to -3, the largest amplitude is
		// -2, not the one of largest magnitude.
		HarmonicList list = new HarmonicList();
		list.addHarmonic(new Harmonic(1, -2, 0));
		list.addHarmonic(new Harmonic(2, -1, 0));
		list.setAmplitudeOfIndex(1, -3);
		assertEquals(-2, list.getMaxAmp());
	}
}
