/*
 * Drives Redraw, Sound and Save through the Synthesis tab and checks their results. Wave samples
 * are compared with sums of sines and cosines of the harmonics, together with the figure vectors
 * and the scale. The tests also read 16-bit sound samples, check the play, stop and volume control
 * states, and check the saved WAV file byte by byte. Every redraw goes through redrawWith, which
 * polls until Redraw and play are enabled again.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The synthesis jobs Redraw, Sound and Save, driven through the main window as a user does.
 * Sound goes to the stand-in device (ALSA_CONFIG_PATH=stubs/asound.conf).
 */
class SynthesisTest {
	/**
	 * Set anew by start before each test.
	 */
	private FRTmain main;
	private SynthesisParameters synth;
	private AbstractButton play, stop;

	@BeforeEach
	void start() {
		main = Gui.start();
		synth = main.getSynthParams();
		play = Gui.button(synth, "\u25B6");
		stop = Gui.button(synth, "\u23F9");
	}

	@AfterEach
	void close() {
		Gui.closeAll();
	}

	// Clicks a button that redraws and waits until the sound is made and no longer playing.
	private void redrawWith(AbstractButton button) {
		Gui.click(button);
		// Polled on the event thread for up to 30 seconds.
		Gui.waitFor(() -> Gui.button(synth, "Redraw").isEnabled() && play.isEnabled());
	}

	// Makes a sawtooth of n harmonics; Auto redraws it.
	private void sawtooth(int n) {
		Gui.run(() -> Gui.find(synth, JSpinner.class,
				s -> ((SpinnerNumberModel) s.getModel()).getMaximum().equals(10000)).setValue(n));
		redrawWith(Gui.button(synth, "Sawtooth"));
	}

	@Test
	void redrawDrawsTheSumOfTheHarmonicsAtTheChosenScale() {
		// The first Redraw opens the synthesis window.
		redrawWith(Gui.button(synth, "Redraw"));
		SynthesisWindow window = synth.getSynthesisWindow();
		assertTrue(window.isShowing());
		sawtooth(3);
		Gui.type(Gui.find(synth, JTextField.class, f -> "P1".equals(f.getName())), "30");
		redrawWith(Gui.button(synth, "Redraw"));
		double[][] h = {{1, 1, 0}, {2, 0.5, 30}, {3, 1. / 3, 0}};
		SynthesisedWave wave = window.getWave();
		double[] y = wave.getWave();
		// theta is i*360/length, so the samples span one period of factor 1. The sample at
		// length/3, for example, sits at 120 degrees.
		for (int i : new int[] {0, 1, y.length / 3, y.length - 1}) {
			double theta = i * 360.0 / y.length, sin = 0, cos = 0;
			for (double[] k : h) {
				// Each harmonic adds amplitude times sine, for the wave, or cosine, for the
				// figure, of factor*theta+phase in degrees.
				sin += k[1] * Math.sin(Math.toRadians(k[0] * theta + k[2]));
				cos += k[1] * Math.cos(Math.toRadians(k[0] * theta + k[2]));
			}
			assertEquals(sin, y[i], 1e-9, "wave " + i);
			assertEquals(cos, wave.getFigureX()[i], 1e-9, "figure " + i);
		}
		// For each harmonic at 90 degrees, the vector is amplitude times cosine and sine of
		// factor*90+phase, followed by the amplitude. For the second row that is 0.5 at 2*90+30 =
		// 210 degrees.
		double[][] vectors = wave.getFigureVectors(90);
		for (int k = 0; k < 3; k++) {
			double a = Math.toRadians(h[k][0] * 90 + h[k][2]);
			assertArrayEquals(new double[] {h[k][1] * Math.cos(a), h[k][1] * Math.sin(a), h[k][1]}, vectors[k], 1e-9);
		}
		// Manual scale, then automatic again.
		JTextField scaleField = Gui.find(synth, JTextField.class, f -> "ScaleField".equals(f.getName()));
		assertEquals("100.0", scaleField.getText());
		Gui.click(Gui.button(synth, "Manual"));
		Gui.type(scaleField, "50");
		redrawWith(Gui.button(synth, "Redraw"));
		assertEquals(50, window.getScale(), 1e-9);
		Gui.click(Gui.button(synth, "Automatic"));
		redrawWith(Gui.button(synth, "Redraw"));
		// In automatic mode the largest amplitude fills half the effective height.
		assertEquals(window.getEffectiveHeight() / 2.0 / wave.getMaxAmplitude(), window.getScale(), 1e-9);
		// The angle slider moves the point; the window paints without error.
		Gui.run(() -> Gui.find(window.getContentPane(), JSlider.class, s -> s.getMaximum() == 360).setValue(45));
		// Painting into an off-screen image runs the paint code without a screen.
		Gui.run(() -> window.printAll(new BufferedImage(window.getWidth(), window.getHeight(),
				BufferedImage.TYPE_INT_RGB).getGraphics()));
		// Any error dialog raised while drawing or painting would be recorded here.
		assertTrue(Gui.messages.isEmpty(), Gui.messages.toString());
	}

	@Test
	void aHarmonicOfAFractionalFactorSoundsAtItsOwnFrequency() {
		sawtooth(1);
		Gui.click(Gui.button(synth, "Add"));
		// sawtooth(1) leaves one row, so F1 and A1 address the row just added.
		Gui.type(Gui.find(synth, JTextField.class, f -> "F1".equals(f.getName())), "1.5");
		Gui.type(Gui.find(synth, JTextField.class, f -> "A1".equals(f.getName())), "0.5");
		redrawWith(Gui.button(synth, "Redraw"));
		// 100 samples a period: at 180 and 540 degrees factor 1 gives 0 and factor 1.5 gives -0.5 and +0.5.
		ByteBuffer b = ByteBuffer.wrap(synth.getSynthesisWindow().getWave().getSound()).order(ByteOrder.LITTLE_ENDIAN);
		assertTrue(b.getShort(100) < -10000);
		// A tolerance of 1 allows for rounding to whole sample values.
		assertEquals(-b.getShort(100), b.getShort(300), 1);
	}

	@Test
	void playStopAndVolumeAbove16Bits() {
		Gui.click(Gui.button(synth, "Auto-Play"));
		redrawWith(Gui.button(synth, "Redraw"));
		// redrawWith waits until play is enabled again, so any playback has ended and stop is off.
		assertFalse(stop.isEnabled());
		Gui.click(play);
		// Starting playback enables stop and disables play before the click returns.
		assertTrue(stop.isEnabled() && !play.isEnabled());
		Gui.click(stop);
		Gui.waitFor(() -> play.isEnabled() && !stop.isEnabled());

		JSlider volume = Gui.find(synth, JSlider.class, s -> s.getMaximum() == 100);
		@SuppressWarnings("unchecked")
		JComboBox<Integer> size = Gui.find(synth, JComboBox.class, c -> c.getItemCount() == 4);
		Gui.run(() -> size.setSelectedItem(24));
		redrawWith(Gui.button(synth, "Redraw"));
		redrawWith(play);
		// The volume slider is disabled after 24-bit sound and enabled again after 16-bit sound.
		assertFalse(volume.isEnabled());
		Gui.run(() -> size.setSelectedItem(16));
		redrawWith(Gui.button(synth, "Redraw"));
		redrawWith(play);
		assertTrue(volume.isEnabled());
		assertTrue(Gui.messages.isEmpty(), Gui.messages.toString());
	}

	@Test
	void saveWritesAWavFileWithTitleAndHarmonics() throws Exception {
		sawtooth(3);
		// The title field is the one with 35 columns.
		Gui.type(Gui.find(synth, JTextField.class, f -> f.getColumns() == 35), "My wave");
		File file = File.createTempFile("synth", ".wav");
		file.delete();
		file.deleteOnExit();
		Gui.chooserFile = file;
		Gui.click(Gui.button(synth, "Save"));
		Gui.waitFor(() -> file.length() > 0);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", text(b, 4));
		// The RIFF size counts everything after the first 8 bytes.
		assertEquals(file.length() - 8, b.getInt());
		assertEquals("WAVEfmt ", text(b, 8));
		// fmt chunk of 16 bytes: PCM format 1, one channel, 44000 samples a second, 88000 bytes a
		// second (44000 × 2), 2-byte blocks and 16 bits per sample.
		assertEquals(16, b.getInt());
		assertEquals(1, b.getShort());
		assertEquals(1, b.getShort());
		assertEquals(44000, b.getInt());
		assertEquals(88000, b.getInt());
		assertEquals(2, b.getShort());
		assertEquals(16, b.getShort());
		assertEquals("data", text(b, 4));
		// The data chunk holds 88000 bytes, one second of sound, which is skipped.
		assertEquals(88000, b.getInt());
		b.position(b.position() + 88000);
		assertEquals("LIST", text(b, 4));
		// The LIST size covers every byte after its own size field.
		assertEquals(b.remaining() - 4, b.getInt());
		assertEquals("INFO", text(b, 4));
		assertEquals("INAM", text(b, 4));
		// Each text chunk's size field counts its trailing zero bytes.
		assertEquals("My wave\0", text(b, b.getInt()));
		assertEquals("ICMT", text(b, 4));
		assertEquals("Frequency=440.0Hz. Harmonics 0: Freq.=1.0 Ampl.=1.0 Phase=0.0 1: Freq.=2.0 Ampl.=0.5 Phase=0.0"
				+ " 2: Freq.=3.0 Ampl.=0.3333333333333333 Phase=0.0\0\0", text(b, b.getInt()));
		// Nothing may follow the comment chunk.
		assertEquals(0, b.remaining());
		assertTrue(Gui.messages.isEmpty(), Gui.messages.toString());
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one character.
	 */
	private static String text(ByteBuffer b, int length) {
		byte[] bytes = new byte[length];
		b.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
