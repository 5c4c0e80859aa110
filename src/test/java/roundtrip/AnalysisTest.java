/*
 * Drives the synthesis and analysis tabs end to end through the Swing components a user would
 * touch, then checks the numbers the transforms give. Each test starts from Gui.start() and, in
 * close, disposes the main window and any analysis or synthesis window still open. The helpers
 * chain together: send sets the harmonic count, picks a preset, waits until sending is possible
 * and sends; analyse sets the FT marks and waits for a result; amplitude reads one bin of the
 * first result list. Components are found by tooltip, label, text, item count or model range, so
 * changing those in the panels breaks the lookups.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.jfree.svg.SVGGraphics2D;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The analysis jobs, driven through the main window as a user does: a 440 Hz wave sent to
 * analysis at 44000 samples per second.
 */
class AnalysisTest {
	private FRTmain main;
	private AnalysisParameters analysis;

	@BeforeEach
	void start() {
		main = Gui.start();
		analysis = main.getAnalysisParamsWindow();
	}

	@AfterEach
	void close() {
		// Both windows are checked for null because some tests close them first, and a closed
		// analysis window reads back as null.
		Gui.run(() -> {
			if (analysis.getAnalysisWindow() != null) {
				analysis.getAnalysisWindow().dispose();
			}
			if (main.getSynthParams().getSynthesisWindow() != null) {
				main.getSynthParams().getSynthesisWindow().dispose();
			}
			main.dispose();
		});
	}

	// Makes a preset of n harmonics, waits for its sound and sends it to analysis.
	private AnalysisWindow send(String preset, int n) {
		SynthesisParameters synth = main.getSynthParams();
		// The harmonic count spinner is told apart by its model maximum of 10000, not by its place
		// in the layout.
		Gui.run(() -> Gui.find(synth, JSpinner.class,
				s -> ((SpinnerNumberModel) s.getModel()).getMaximum().equals(10000)).setValue(n));
		Gui.click(Gui.button(synth, preset));
		// Sending is only tried once its button is enabled, which waits out the sound being made.
		Gui.waitFor(() -> Gui.button(synth, "Send to Analysis").isEnabled());
		Gui.click(Gui.button(synth, "Send to Analysis"));
		return Gui.edt(analysis::getAnalysisWindow);
	}

	/**
	 * Marks are inclusive sample indices set straight on the panel, so 0 and 999 give a
	 * 1000-sample span; at 44000 per second that holds exactly 10 periods of 440 Hz.
	 */
	private void analyse(int mark1, int mark2) {
		Gui.run(() -> {
			analysis.getAnalysisWindow().getFtInputPanel().mark1Samples = mark1;
			analysis.getAnalysisWindow().getFtInputPanel().mark2Samples = mark2;
		});
		Gui.click(Gui.button(analysis, "Analyse"));
		// Both conditions are needed: the run must have ended and a first result list must exist.
		Gui.waitFor(() -> !analysis.isFTrunning() && analysis.getFTresult()[0] != null);
	}

	/**
	 * Bin index into the first result list, which for STFT is the first frame.
	 */
	private double amplitude(int bin) {
		return Gui.edt(() -> analysis.getFTresult()[0].getHarmonicByIndex(bin).getAmplitude());
	}

	@Test
	void sendToAnalysisOpensTheWindowWithMarksOnTheWholeWave() {
		AnalysisWindow window = send("Sawtooth", 5);
		assertNotNull(window);
		assertEquals(1, Gui.edt(() -> Gui.find(main, JTabbedPane.class, t -> true).getSelectedIndex()));
		InputPanel in = window.getFtInputPanel();
		assertEquals(0, in.mark1Samples);
		// The 440 Hz sound lasts one second, 44000 samples, so Mark2 starts on the last index,
		// 43999.
		assertEquals(43999, in.mark2Samples);
		assertTrue(in.getAnalysisIsStale());
		// A right click moves Mark2 to the sample under the mouse.
		Gui.waitFor(() -> in.samplesPerPixel > 1);
		int x = in.xWaveBase + 100;
		Gui.run(() -> in.dispatchEvent(new MouseEvent(in, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
				x, 50, 1, false, MouseEvent.BUTTON3)));
		assertEquals(100 * in.samplesPerPixel, in.mark2Samples);
		// The time zoom shows fewer samples per pixel.
		Gui.run(() -> Gui.find(window.getContentPane(), javax.swing.JSlider.class, s -> s.getMaximum() == 100).setValue(100));
		Gui.waitFor(() -> in.samplesPerPixel == 1);
		// Closed and sent again, the window comes back where and as large as it was.
		Gui.run(() -> window.setBounds(40, 60, 800, 700));
		Gui.run(() -> window.dispatchEvent(new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		Gui.waitFor(() -> analysis.getAnalysisWindow() == null);
		Gui.click(Gui.button(main.getSynthParams(), "Send to Analysis"));
		assertEquals(new java.awt.Rectangle(40, 60, 800, 700), Gui.edt(() -> analysis.getAnalysisWindow().getBounds()));
	}

	@Test
	void dftFftAndCztFindTheHarmonicsAndScalesChangeWithoutATransform() {
		send("Sawtooth", 5);
		Gui.click(Gui.button(analysis, "DFT"));
		analyse(0, 999);
		// With 1000 samples the bins are 44 Hz apart, so harmonic h of 440 Hz is bin 10h and the
		// sawtooth's amplitudes fall as first / h; bin 15 sits between harmonics and must be
		// empty.
		double first = amplitude(10);
		for (int h = 1; h <= 5; h++) {
			assertEquals(first / h, amplitude(10 * h), 1e-4, "harmonic " + h);
		}
		assertEquals(0, amplitude(15), 1e-4);
		assertFalse(analysis.getAnalysisWindow().getFtInputPanel().getAnalysisIsStale());
		// The spectrum draws its notes and the phase plot its phases, in another temperament too.
		Gui.click(Gui.button(analysis, "Show Notes"));
		Gui.click(Gui.button(analysis, "Show Phase"));
		Gui.run(() -> Gui.find(analysis, javax.swing.JComboBox.class, c -> true).setSelectedIndex(3));
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1000, 900, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Painting into an off-screen image runs the note, phase and temperament drawing, so any
		// exception there fails the test.
		Gui.run(() -> analysis.getAnalysisWindow().paint(image.getGraphics()));
		// dB Rel: the largest line is 0 dB, the second 1/2 of it.
		FourierTransform runner = analysis.getFTrunner();
		Gui.click(Gui.button(analysis, "dB Rel"));
		// The same runner object after switching scales shows the dB view was derived from the
		// stored result without a new transform.
		assertEquals(runner, analysis.getFTrunner());
		assertEquals(0, amplitude(10), 1e-9);
		// The second harmonic is half the first, 20 log10(0.5), about -6.02 dB.
		assertEquals(20 * Math.log10(0.5), amplitude(20), 1e-3);
		// Back to Linear so later amplitudes compare with first in linear units.
		Gui.click(Gui.button(analysis, "Linear"));

		Gui.click(Gui.button(analysis, "FFT"));
		analyse(0, 999);
		assertEquals(1024, analysis.getFTrunner().getFFTexpandedSize());
		// 440 Hz falls between bins 10 and 11 of 1024 at 44000 per second.
		assertTrue(amplitude(10) > 0.5 * first);

		Gui.click(Gui.button(analysis, "CZT"));
		// The CZT field showing 1 is set to 44; CZT points 44 Hz apart from 0 Hz fall on the
		// 1000-sample DFT's bins, so bins 10 and 30 match the DFT amplitudes.
		Gui.type(Gui.find(analysis, JTextField.class, f -> f.getText().equals("1")), "44");
		analyse(0, 999);
		assertEquals(first, amplitude(10), 1e-6);
		assertEquals(first / 3, amplitude(30), 1e-4);
	}

	@Test
	void badInputAndMissingWaveGiveMessages() {
		Gui.click(Gui.button(analysis, "Analyse"));
		// With no wave sent yet, Analyse only reports a message, which Gui.messages collects.
		Gui.waitFor(() -> Gui.messages.size() == 1);
		assertTrue(Gui.messages.get(0).startsWith("No wave"));
		Gui.type(Gui.find(analysis, JTextField.class, f -> f.getText().equals("440")), "abc");
		Gui.waitFor(() -> Gui.messages.size() == 2);
		// A bad frequency entry adds a second message and leaves the old value, 440, in place.
		assertEquals(440, analysis.getFreqA());
	}

	@Test
	void sendToSynthesisGivesBackTheShownBins() {
		send("Sawtooth", 5);
		Gui.click(Gui.button(analysis, "DFT"));
		// 100 samples are one period of 440 Hz, so bin h is harmonic h and the result has 100 / 2
		// + 1 = 51 bins, all shown and all sent.
		analyse(0, 99);
		SynthesisWindow synthesis = main.getSynthParams().getSynthesisWindow();
		// Cloned so the check below compares against the wave as it was before sending.
		double[] before = synthesis.getWave().getWave().clone();
		Gui.click(Gui.button(analysis, "Send to Synthesis"));
		assertEquals(0, Gui.edt(() -> Gui.find(main, JTabbedPane.class, t -> true).getSelectedIndex()));
		HarmonicList list = main.getHarmonicList();
		assertEquals(51, list.getSize());
		// The frequency sent is the bin spacing, 44000 / 100 = 440 Hz.
		assertEquals(440, main.getSynthParams().getFrequency(), 1e-9);
		double first = list.getHarmonicByIndex(1).getAmplitude();
		for (int h = 1; h <= 5; h++) {
			assertEquals(h, list.getHarmonicByIndex(h).getFreqFactor(), 1e-9);
			assertEquals(first / h, list.getHarmonicByIndex(h).getAmplitude(), 1e-4);
			assertEquals(0, list.getHarmonicByIndex(h).getPhase(), 1e-2);
		}
		// The Synthesis window redraws the same shape, scaled by the sound's full-scale factor.
		double[] after = synthesis.getWave().getWave();
		for (int i = 0; i < before.length; i += 10) {
			assertEquals(before[i] * first, after[i], 1e-3);
		}
	}

	@Test
	void sendToSynthesisAfterTheSynthesisWindowIsClosedFillsTheTab() {
		send("Sawtooth", 5);
		SynthesisWindow synthesis = main.getSynthParams().getSynthesisWindow();
		Gui.run(() -> synthesis.dispatchEvent(new java.awt.event.WindowEvent(synthesis, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		Gui.click(Gui.button(analysis, "DFT"));
		analyse(0, 99);
		// Clicked on the test's own call, so an exception fails the test instead of ending the program.
		Gui.run(() -> Gui.button(analysis, "Send to Synthesis").doClick());
		assertEquals(51, main.getHarmonicList().getSize());
		assertEquals(440, main.getSynthParams().getFrequency(), 1e-9);
		Gui.click(Gui.button(main.getSynthParams(), "Redraw"));
		Gui.waitFor(() -> main.getSynthParams().getSynthesisWindow() != null);
		// Redraw reopens the closed window, and its figure has one vector per harmonic in the
		// list, 51.
		assertEquals(51, main.getSynthParams().getSynthesisWindow().getWave().getFigureVectors(0).length);
	}

	@Test
	void sendToAnalysisDecodesWithTheSizeTheSoundWasMadeWith() {
		SynthesisParameters synth = main.getSynthParams();
		@SuppressWarnings("unchecked")
		javax.swing.JComboBox<Integer> size = Gui.find(synth, javax.swing.JComboBox.class, c -> c.getItemCount() == 4);
		Gui.run(() -> size.setSelectedItem(24));
		send("Sawtooth", 1);
		Gui.run(() -> size.setSelectedItem(8));
		// The sound was made at 24 bits and the box was then set to 8; decoding at 24 bits gives
		// back one second, 44000 samples, where 8 bits would give three times as many.
		Gui.click(Gui.button(synth, "Send to Analysis"));
		assertEquals(44000, analysis.getRawWave().getSamples().length);
	}

	@Test
	void theWholeWaveTransformTakesMark2sSample() {
		send("Sawtooth", 1);
		Gui.click(Gui.button(analysis, "DFT"));
		analyse(0, 43999);
		// A 44000-sample span gives 1 Hz bins, and 440 whole periods land exactly on bin 440.
		assertEquals(44000, analysis.getFTrunner().getFFTexpandedSize());
		// 440 whole periods: the bins beside 440 are below -100 dB.
		assertTrue(amplitude(439) < 1e-5 * amplitude(440) && amplitude(441) < 1e-5 * amplitude(440));
		// A spectrum zoom of 1 shows a single bin.
		Gui.run(() -> Gui.find(analysis.getAnalysisWindow().getSpectrumZoomPanel(), javax.swing.JSlider.class, s -> true).setValue(1));
		Gui.click(Gui.button(analysis, "Send to Synthesis"));
		// Sent frequency is the bin spacing again: 44000 / 44000 = 1 Hz.
		assertEquals(1.0, main.getSynthParams().getFrequency(), 1e-12);
	}

	@Test
	void stftFramesStepAndPlay() {
		// Noise makes the frames differ, so bin 100 is not the same in frames 0 and 1.
		Gui.click(Gui.button(main.getSynthParams(), "Add Noise"));
		AnalysisWindow window = send("Sawtooth", 5);
		Gui.click(Gui.button(analysis, "STFT"));
		analyse(0, 43999);
		HarmonicList[] frames = analysis.getFTresult();
		assertEquals(42, frames.length);
		assertTrue(frames[0].getHarmonicByIndex(100).getAmplitude() != frames[1].getHarmonicByIndex(100).getAmplitude());
		Gui.click(Gui.button(window.getContentPane(), ">>"));
		// The frame buttons step through frames 0 to 41: >> jumps to the last, < steps back one,
		// << to the first and > forward one.
		assertEquals(41, window.getCurrentFrame());
		Gui.click(Gui.button(window.getContentPane(), "<"));
		assertEquals(40, window.getCurrentFrame());
		Gui.click(Gui.button(window.getContentPane(), "<<"));
		Gui.click(Gui.button(window.getContentPane(), ">"));
		assertEquals(1, window.getCurrentFrame());
		assertTrue(Gui.find(window.getContentPane(), javax.swing.JLabel.class, l -> l.getText().equals("Frame: 1")).isShowing());
		// Play forwards runs to the last frame and stops there.
		Gui.click(Gui.button(window.getContentPane(), "\u25BA"));
		Gui.waitFor(() -> window.getCurrentFrame() == 41
				&& Gui.findAll(window.getContentPane(), javax.swing.AbstractButton.class, b -> b.getText().equals("\u23F8")).isEmpty());
		// Still on 41 after the pause shows playing really stopped at the end.
		Gui.sleep(300);
		assertEquals(41, window.getCurrentFrame());
		// Bounce turns at the end and keeps playing until pressed again.
		Gui.click(Gui.button(window.getContentPane(), "\u21BA\u21BB"));
		Gui.waitFor(() -> window.getCurrentFrame() < 35);
		Gui.click(Gui.button(window.getContentPane(), "\u23F8"));
		int stopped = window.getCurrentFrame();
		Gui.sleep(300);
		assertEquals(stopped, window.getCurrentFrame());
		Gui.type(Gui.find(window.getContentPane(), JTextField.class, f -> true), "fast");
		assertEquals("Invalid number in speed field", Gui.messages.get(Gui.messages.size() - 1));

		Gui.click(Gui.button(analysis, "Whole"));
		analyse(0, 43999);
		// Whole turns STFT off, giving a single result list again.
		assertEquals(1, analysis.getFTresult().length);
	}

	// The text the decay panel draws.
	private static String labels(DecayPanel decay) {
		// Painting into an SVG graphics turns every drawn string into searchable SVG text.
		return Gui.edt(() -> {
			SVGGraphics2D g = new SVGGraphics2D(decay.getWidth(), decay.getHeight());
			decay.paintComponent(g);
			return g.getSVGElement();
		});
	}

	@Test
	void decayAverageFallsAndRisesWithTheWave() {
		AnalysisWindow window = send("Sawtooth", 1);
		// Sets the decay span field from 100 to 10.
		Gui.type(Gui.find(analysis, JTextField.class, f -> f.getText().equals("100")), "10");
		Gui.click(Gui.button(analysis, "Show Average"));
		DecayPanel decay = window.getDecayPanel();
		Gui.run(() -> {
			decay.mark1Samples = 25;
			decay.mark2Samples = 50;
		});
		analyse(0, 1000);
		assertFalse(decay.getAnalysisIsStale());
		double[] avg = analysis.getAvgWave();
		// Decay marks 25 and 50 take in 26 samples, inclusive.
		assertEquals(26, avg.length);
		assertTrue(avg[25] < avg[0] && analysis.getDecayGradient() < 0);
		// The second dB Rel button belongs to the decay section; the first is the spectrum's.
		Gui.click(Gui.findAll(analysis, javax.swing.AbstractButton.class, b -> b.getText().equals("dB Rel")).get(1));
		avg = analysis.getAvgWave();
		assertEquals(0, Math.max(avg[0], avg[1]), 0.5);
		assertTrue(avg[25] < avg[0] && analysis.getDecayGradient() < 0);
		// The decay in dB is the difference of the dB values, per second over the marks' span,
		// also with Mark1 scrolled out of view.
		String decayLabel = String.format("%.2fdB %.2fdB/Sec", avg[25] - avg[0], (avg[25] - avg[0]) / (50 / 44000.0 - 25 / 44000.0));
		assertTrue(labels(decay).contains(decayLabel));
		Gui.run(() -> {
			// Zooming to 50 samples and panning to sample 30 puts Mark1 at 25 off screen, yet the
			// label must not change.
			Gui.find(window.getContentPane(), JSlider.class, s -> s.getToolTipText().startsWith("Time zoom")).setValue(100);
			Gui.find(window.getContentPane(), JScrollBar.class, b -> b.getToolTipText().startsWith("Time pan")).setValue(30);
		});
		assertTrue(labels(decay).contains(decayLabel));
		Gui.run(() -> decay.mark1Samples = 0);
		Gui.run(() -> decay.mark2Samples = 25);
		analyse(0, 1000);
		// With the marks on 0 and 25 the average rises, so the gradient turns positive.
		assertTrue(analysis.getAvgWave()[25] > analysis.getAvgWave()[0] && analysis.getDecayGradient() > 0);
		// Moving a decay mark makes the decay panel stale.
		Gui.run(() -> decay.dispatchEvent(new MouseEvent(decay, MouseEvent.MOUSE_PRESSED, 0, 0, decay.xWaveBase + 5, 50, 1,
				false, MouseEvent.BUTTON1)));
		assertTrue(decay.getAnalysisIsStale());
		// A decay span of 0 is rejected with a message starting Decay span.
		Gui.type(Gui.find(analysis, JTextField.class, f -> f.getText().equals("10")), "0");
		assertTrue(Gui.messages.get(Gui.messages.size() - 1).startsWith("Decay span"));
	}
}
