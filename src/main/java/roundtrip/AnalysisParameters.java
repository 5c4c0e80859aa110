/*
 * Keeps the analysis settings and results that the Analysis tab and the Analysis window share. A
 * wave arrives through waveFromSynthesis, which opens or refreshes the window. Analyse then reads
 * the marks from the window's two input panels and runs a FourierTransform and the decay average
 * on a SwingWorker. Its done step stores the linear results and calls rescale. rescale derives the
 * shown spectra, the decay average and the fitted decay line in the chosen scales, which the
 * getters expose. Send to Synthesis turns the bins in the spectrum's visible range into a harmonic
 * list for the main GUI.
 */
package roundtrip;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * The Analysis tab: the transform, spectrum, notes and decay settings, the Analyse and Send to
 * Synthesis buttons, and the results that the Analysis window's panels read.
 */
class AnalysisParameters extends JPanel {
	private static final long serialVersionUID = 1L;

	enum FTcombine {Whole, STFT}
	/**
	 * SpectrumLogFS takes dB of each amplitude as it stands. SpectrumLogRel first divides by the
	 * largest amplitude over all frames, so the loudest bin of the whole run sits at 0 dB.
	 */
	enum SpectrumScale {SpectrumLinear, SpectrumLogFS, SpectrumLogRel}
	enum AvgScale {AvgLinear, AvgLogRel}

	private FRTmain mainGUI;
	private AnalysisWindow analysisWindow;		// Null until the first wave arrives, and after it is closed.
	private RawWave rawWave;
	/**
	 * Supplies the temperament names for the combo box below, so it must be built before
	 * temperamentBox.
	 */
	private MusicNotes musicNotes = new MusicNotes();

	// Transform section
	private JRadioButton dftButton = new JRadioButton("DFT");
	private JRadioButton fftButton = new JRadioButton("FFT");
	private JRadioButton cztButton = new JRadioButton("CZT");
	private JTextField cztF0Field = new JTextField(6);
	private JTextField cztDeltaFField = new JTextField(6);
	private JRadioButton wholeButton = new JRadioButton("Whole");
	private JRadioButton stftButton = new JRadioButton("STFT");
	private JTextField stftLengthField = new JTextField(6);
	// Spectrum section
	private JRadioButton linButton = new JRadioButton("Linear");
	private JRadioButton dbFSButton = new JRadioButton("dB FS");
	private JRadioButton dbRelButton = new JRadioButton("dB Rel");
	private JCheckBox showPhase = new JCheckBox("Show Phase");
	private JCheckBox showNotes = new JCheckBox("Show Notes");
	private JComboBox<String> temperamentBox = new JComboBox<String>(musicNotes.getTemperamentNames());
	private JTextField freqAField = new JTextField(6);
	// Decay section
	private JCheckBox showAvg = new JCheckBox("Show Average");
	private JRadioButton avgLinButton = new JRadioButton("Linear");
	private JRadioButton avgDBButton = new JRadioButton("dB Rel");
	private JTextField decaySpanField = new JTextField(6);
	private JButton buttonAnalyse = new JButton("Analyse");
	private JButton buttonToSynthesis = new JButton("Send to Synthesis");

	// Field values as numbers, kept when a field holds bad input.
	private double cztF0 = 0;
	private double cztDeltaF = 1;
	private int stftLength = 1024;
	private double freqA = 440;
	private int decaySpan = 100;

	// Results. ftResultLinear holds linear amplitudes, ftResult the same in the chosen scale.
	private HarmonicList[] ftResultLinear = new HarmonicList[1];
	private HarmonicList[] ftResult = new HarmonicList[1];
	/**
	 * The transform of the last completed run; rescale reads its largest amplitude over all frames
	 * for the dB Rel scale.
	 */
	private FourierTransform ftRunner;
	/**
	 * Set while a SwingWorker runs, so a second Analyse click is ignored until done resets it.
	 */
	private boolean ftRunning = false;
	private double resultF0;					// Hz of bin 0 and Hz between bins of the last result
	private double resultBinHz;
	private double frameDuration;				// seconds of one frame of the last result
	private double[] avgLinear;					// decay average in linear units, and in the chosen scale
	private double[] avgWave;
	/**
	 * Least-squares line intersect + gradient * x through avgWave, with x in samples from the
	 * decay Mark1 and y in avgWave's scale.
	 */
	private double decayIntersect;
	private double decayGradient;

	AnalysisParameters(FRTmain parentGUI) {
		mainGUI = parentGUI;
		LineBorder panelsBorder = new LineBorder(Utils.getGuiLineBorderColor(), 3);

		ButtonGroup typeGroup = new ButtonGroup();
		typeGroup.add(dftButton);
		typeGroup.add(fftButton);
		typeGroup.add(cztButton);
		fftButton.setSelected(true);
		ButtonGroup combineGroup = new ButtonGroup();
		combineGroup.add(wholeButton);
		combineGroup.add(stftButton);
		wholeButton.setSelected(true);
		ButtonGroup scaleGroup = new ButtonGroup();
		scaleGroup.add(linButton);
		scaleGroup.add(dbFSButton);
		scaleGroup.add(dbRelButton);
		linButton.setSelected(true);
		ButtonGroup avgGroup = new ButtonGroup();
		avgGroup.add(avgLinButton);
		avgGroup.add(avgDBButton);
		avgLinButton.setSelected(true);
		// Shown in the default locale's format, which Utils.parseLocalDouble reads back.
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
		// Without grouping, 1024 is shown as 1024 and not with a thousands separator.
		format.setGroupingUsed(false);
		cztF0Field.setText(format.format(cztF0));
		cztDeltaFField.setText(format.format(cztDeltaF));
		stftLengthField.setText(format.format(stftLength));
		freqAField.setText(format.format(freqA));
		decaySpanField.setText(format.format(decaySpan));

		dftButton.setToolTipText("Discrete Fourier transform of the samples between the marks.");
		fftButton.setToolTipText("Fast Fourier transform, the samples zero-padded to a power of two.");
		cztButton.setToolTipText("Chirp-z transform from the start frequency in steps of the step frequency.");
		stftButton.setToolTipText("Cut the span into frames of the frame length, one spectrum per frame.");
		decaySpanField.setToolTipText("Samples averaged around each sample for the decay average.");

		Box box = Box.createVerticalBox();
		JPanel typePanel = row(new JLabel("Transform"), dftButton, fftButton, cztButton);
		JPanel cztPanel = row(new JLabel("CZT start [Hz]"), cztF0Field, new JLabel("step [Hz]"), cztDeltaFField);
		JPanel combinePanel = row(new JLabel("Combine"), wholeButton, stftButton, new JLabel("frame length"),
				stftLengthField);
		JPanel ftBox = titled(panelsBorder, "Transform", typePanel, cztPanel, combinePanel,
				row(buttonAnalyse, buttonToSynthesis));
		box.add(ftBox);
		box.add(titled(panelsBorder, "Spectrum", row(new JLabel("Scale"), linButton, dbFSButton, dbRelButton,
				showPhase), row(showNotes, temperamentBox, new JLabel("A [Hz]"), freqAField)));
		box.add(titled(panelsBorder, "Decay", row(showAvg, avgLinButton, avgDBButton, new JLabel("span"),
				decaySpanField)));
		add(box);

		// The scales convert the results again; the other controls only change what is drawn.
		for (AbstractButton b : new AbstractButton[] {linButton, dbFSButton, dbRelButton, avgLinButton, avgDBButton}) {
			b.addActionListener(e -> rescale());
		}
		for (AbstractButton b : new AbstractButton[] {showPhase, showNotes, showAvg}) {
			b.addActionListener(e -> repaintWindow());
		}
		temperamentBox.addActionListener(e -> repaintWindow());
		// The fields commit on losing focus, not on Enter, so a value typed just before Analyse is
		// read once the button takes focus.
		cztF0Field.addFocusListener(fieldListener);
		cztDeltaFField.addFocusListener(fieldListener);
		stftLengthField.addFocusListener(fieldListener);
		freqAField.addFocusListener(fieldListener);
		decaySpanField.addFocusListener(fieldListener);

		buttonAnalyse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				analyse();
			}
		});
		buttonToSynthesis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendToSynthesis();
			}
		});
	}

	private JPanel row(JComponent... parts) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JComponent c : parts) {
			p.add(c);
		}
		return p;
	}

	private JPanel titled(LineBorder border, String title, JPanel... rows) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(new TitledBorder(border, title, TitledBorder.LEFT, TitledBorder.CENTER));
		for (JPanel r : rows) {
			p.add(r);
		}
		return p;
	}

	// Reads a field when it loses focus; bad input gets a message and the old value is kept.
	private FocusAdapter fieldListener = new FocusAdapter() {
		public void focusLost(FocusEvent f) {
			// A temporary loss, such as another window taking focus, is skipped; the field is
			// checked when focus moves to another component.
			if (f.isTemporary()) {
				return;
			}
			JTextField field = (JTextField) f.getSource();
			// NaN is rejected in every branch below. On bad input the typed text stays in the
			// field while the last good number is kept.
			double tmp = Utils.parseLocalDouble(field.getText());
			if (field == cztF0Field) {
				if (Double.isNaN(tmp) || tmp < 0) {
					JOptionPane.showMessageDialog(mainGUI, "CZT start frequency must be a number of 0 Hz or more.");
				} else {
					cztF0 = tmp;
				}
			} else if (field == cztDeltaFField) {
				if (Double.isNaN(tmp) || tmp <= 0) {
					JOptionPane.showMessageDialog(mainGUI, "CZT step must be a number above 0 Hz.");
				} else {
					cztDeltaF = tmp;
				}
			} else if (field == stftLengthField) {
				// A whole number check: 1024.5 differs from its rint and is refused, 1024.0
				// becomes 1024.
				if (Double.isNaN(tmp) || tmp < 4 || tmp != Math.rint(tmp)) {
					JOptionPane.showMessageDialog(mainGUI, "STFT frame length must be a whole number of 4 samples or more.");
				} else {
					stftLength = (int) tmp;
				}
			} else if (field == freqAField) {
				if (Double.isNaN(tmp) || tmp < 100 || tmp > 1000) {
					JOptionPane.showMessageDialog(mainGUI, "A frequency must be between 100 and 1000 Hz.");
				} else {
					freqA = tmp;
					repaintWindow();
				}
			} else if (field == decaySpanField) {
				if (Double.isNaN(tmp) || tmp < 1 || tmp != Math.rint(tmp)) {
					JOptionPane.showMessageDialog(mainGUI, "Decay span must be a whole number of 1 sample or more.");
				} else {
					decaySpan = (int) tmp;
					repaintWindow();
				}
			}
		}
	};

	/**
	 * Receives the synthesised sound, opens or refreshes the Analysis window and marks the result
	 * stale.
	 */
	void waveFromSynthesis(byte[] sound, int rate, int bits) {
		// rawWave is set before the window is made or refreshed, because AnalysisWindow.newWave
		// reads the wave length through getRawWave.
		rawWave = new RawWave(sound, rate, bits);
		if (analysisWindow == null) {
			analysisWindow = new AnalysisWindow(mainGUI);
		} else {
			analysisWindow.newWave();
			analysisWindow.toFront();
		}
		mainGUI.showAnalysisTab();
	}

	/**
	 * Runs the transform between the FT marks and the decay average between the decay marks off
	 * the event thread.
	 */
	private void analyse() {
		// analysisWindow is null both before the first wave and after the window closes, since the
		// marks come from its panels.
		if (rawWave == null || analysisWindow == null) {
			JOptionPane.showMessageDialog(mainGUI, "No wave to analyse: send one from the Synthesis tab.");
			return;
		}
		if (ftRunning) {
			return;
		}
		InputPanel ftPanel = analysisWindow.getFtInputPanel();
		InputPanel decayPanel = analysisWindow.getDecayPanel();
		int start = ftPanel.mark1Samples;
		int end = ftPanel.mark2Samples;
		// At least 4 samples apart means at least 5 samples in the inclusive span.
		if (end - start < 4) {
			JOptionPane.showMessageDialog(mainGUI, "Mark2 must be at least 4 samples after Mark1.");
			return;
		}
		// Every value the worker needs is copied into finals here, so edits to the fields during
		// the run do not change it.
		final double[] samples = rawWave.getSamples();
		final int rate = rawWave.getSampleRate();
		final FourierTransform.FTtype type = getFTdORf();
		// Zero asks FourierTransform for one frame over the whole span.
		final int frameLength = getFTcombine() == FTcombine.STFT ? stftLength : 0;
		// The span runs from Mark1 to Mark2 inclusive.
		final FourierTransform ft = new FourierTransform(samples, start, end + 1, type, rate, cztF0, cztDeltaF,
				frameLength);
		final double f0 = cztF0;
		final double df = cztDeltaF;
		final int decayStart = decayPanel.mark1Samples;
		final int decayEnd = decayPanel.mark2Samples;
		final int span = decaySpan;
		ftRunning = true;
		buttonAnalyse.setEnabled(false);
		// Stops frame playback, since the frame count changes when the new result arrives.
		analysisWindow.stop();
		new SwingWorker<HarmonicList[], Void>() {
			private double[] avg;

			@Override
			protected HarmonicList[] doInBackground() {
				// The decay average runs on the worker thread too; any exception from it or from
				// the transform reaches done through get().
				avg = averageWave(samples, decayStart, decayEnd, span);
				return ft.transform();
			}

			@Override
			protected void done() {
				ftRunning = false;
				buttonAnalyse.setEnabled(true);
				try {
					ftResultLinear = get();
				} catch (InterruptedException | ExecutionException e) {
					// On failure the earlier results are left as they were.
					JOptionPane.showMessageDialog(mainGUI, "Analysis failed\n" + Utils.displayError(e));
					return;
				}
				ftRunner = ft;
				int size = ft.getFFTexpandedSize();
				// Bin k lies at resultF0 + k * resultBinHz. For an FFT of 1000 samples at 44100 Hz
				// the padded size is 1024, giving about 43.07 Hz per bin from 0 Hz; a CZT uses its
				// own start and step.
				resultF0 = type == FourierTransform.FTtype.CZT ? f0 : 0;
				resultBinHz = type == FourierTransform.FTtype.CZT ? df : (double) rate / size;
				// Mirrors FourierTransform's rule: frames are used only when the frame length is
				// below the span of end + 1 - start samples. For example, with 4410 samples at
				// 44100 Hz and whole mode, a frame lasts 0.1 s.
				int frameSamples = frameLength > 0 && frameLength <= end - start ? frameLength : end + 1 - start;
				frameDuration = (double) frameSamples / rate;
				avgLinear = avg;
				// The window may have been closed during the run. The results above are still
				// kept, but nothing is left to update.
				if (analysisWindow == null) {
					return;
				}
				analysisWindow.getFtInputPanel().setAnalysisIsStale(false);
				analysisWindow.getDecayPanel().setAnalysisIsStale(false);
				// The spectrum zoom range is set to the bin count, which changes with the
				// transform type and length.
				analysisWindow.getSpectrumZoomPanel().setRange(ftResultLinear[0].getSize());
				// Back to the first frame, since the new result may have fewer frames than the one
				// shown.
				analysisWindow.setFrame(0);
				rescale();
			}
		}.execute();
	}

	/**
	 * The mean absolute value over span samples around each sample from start to end inclusive.
	 */
	static double[] averageWave(double[] samples, int start, int end, int span) {
		// Empty when end is before start. The window for each sample is clipped at both ends of
		// the wave and divided by the samples actually summed.
		double[] avg = new double[Math.max(end - start + 1, 0)];
		for (int i = 0; i < avg.length; i++) {
			// With span 100, start 0 and i 10, from is max(-40, 0) = 0 and to is 100, so sample 10
			// averages samples 0 to 99.
			int from = Math.max(start + i - span / 2, 0);
			int to = Math.min(from + span, samples.length);
			double sum = 0;
			for (int j = from; j < to; j++) {
				sum += Math.abs(samples[j]);
			}
			// The guard of 1 makes a window lying wholly past the wave give 0, where it would
			// otherwise divide by zero or a negative count.
			avg[i] = sum / Math.max(to - from, 1);
		}
		return avg;
	}

	/**
	 * Converts the results to the chosen scales, fits the decay line, then repaints.
	 */
	private void rescale() {
		SpectrumScale scaling = getFtLinLog();
		// Before any run there is no transform, so the divisor is 1.
		double overallMax = ftRunner == null ? 1 : ftRunner.getOverallSTFTmaxAmp();
		ftResult = new HarmonicList[ftResultLinear.length];
		for (int f = 0; f < ftResultLinear.length; f++) {
			// In linear scale ftResult shares the linear lists themselves; null entries, as before
			// any run, pass through as they are.
			if (ftResultLinear[f] == null || scaling == SpectrumScale.SpectrumLinear) {
				ftResult[f] = ftResultLinear[f];
				continue;
			}
			ftResult[f] = new HarmonicList();
			for (int i = 0; i < ftResultLinear[f].getSize(); i++) {
				Harmonic h = ftResultLinear[f].getHarmonicByIndex(i);
				// For example, 0.5 in dB FS gives about -6.02 dB. In dB Rel, 0.5 against a largest
				// amplitude of 0.25 gives about +6.02 dB.
				double amp = scaling == SpectrumScale.SpectrumLogFS ? h.getAmplitude() : h.getAmplitude() / overallMax;
				ftResult[f].addHarmonic(new Harmonic(h.getFreqFactor(), toDB(amp), h.getPhase()));
			}
		}
		if (avgLinear != null) {
			// A copy is made, so the dB conversion never alters avgLinear and the scale can be
			// switched back and forth.
			avgWave = avgLinear.clone();
			if (getAvgLinLog() == AvgScale.AvgLogRel) {
				double max = 0;
				for (double a : avgLinear) {
					max = Math.max(max, a);
				}
				for (int i = 0; i < avgWave.length; i++) {
					// dB relative to the largest average, so the loudest point of the decay span
					// is 0 dB.
					avgWave[i] = toDB(avgLinear[i] / max);
				}
			}
			// Least-squares line through the average, x in samples from the decay Mark1.
			double n = avgWave.length, sx = 0, sy = 0, sxx = 0, sxy = 0;
			for (int i = 0; i < avgWave.length; i++) {
				sx += i;
				sy += avgWave[i];
				sxx += (double) i * i;
				sxy += i * avgWave[i];
			}
			double denominator = n * sxx - sx * sx;
			// The denominator is zero for a single point, and the gradient is then taken as 0.
			decayGradient = denominator == 0 ? 0 : (n * sxy - sx * sy) / denominator;
			decayIntersect = (sy - decayGradient * sx) / n;
		}
		repaintWindow();
	}

	// Decibels of a ratio, floored at -400 dB so that silence stays finite.
	private static double toDB(double ratio) {
		return 20 * Math.log10(Math.max(ratio, 1e-20));
	}

	private void repaintWindow() {
		if (analysisWindow != null) {
			analysisWindow.repaint();
		}
	}

	/**
	 * Sends the bins shown in the spectrum of the shown frame to the synthesis.
	 */
	private void sendToSynthesis() {
		if (ftResultLinear[0] == null || analysisWindow == null) {
			JOptionPane.showMessageDialog(mainGUI, "No analysis result to send: Analyse first.");
			return;
		}
		// The shown frame is clamped to the last frame of the current result.
		int frame = Math.min(analysisWindow.getCurrentFrame(), ftResultLinear.length - 1);
		ZoomPanPanel zoom = analysisWindow.getSpectrumZoomPanel();
		HarmonicList shown = ftResultLinear[frame];
		HarmonicList list = new HarmonicList();
		// Only the bins from the zoom's scroll value through scroll plus slider value are sent,
		// clipped to the last bin.
		int last = Math.min(zoom.getScrollValue() + zoom.getSliderValue(), shown.getSize() - 1);
		for (int i = zoom.getScrollValue(); i <= last; i++) {
			Harmonic h = shown.getHarmonicByIndex(i);
			double binFreq = resultF0 + h.getFreqFactor() * resultBinHz;
			// Each bin's frequency factor becomes its frequency over the bin width. With a CZT
			// from 100 Hz in 5 Hz steps, bin 2 is 110 Hz and gets factor 22; for DFT and FFT the
			// factor stays the bin index.
			list.addHarmonic(new Harmonic(binFreq / resultBinHz, h.getAmplitude(), h.getPhase()));
		}
		mainGUI.setHarmonicsListAnalysed(list, resultBinHz);
		mainGUI.showSynthesisTab();
	}

	/**
	 * Called when the Analysis window closes, so that the next wave opens a new one.
	 */
	void analysisClosed() {
		// Any results already computed are kept; only the window reference is dropped.
		analysisWindow = null;
	}

	HarmonicList[] getFTresult() {
		return ftResult;
	}

	FourierTransform getFTrunner() {
		return ftRunner;
	}

	AnalysisWindow getAnalysisWindow() {
		return analysisWindow;
	}

	boolean isFTrunning() {
		return ftRunning;
	}

	double getFrameDuration() {
		return frameDuration;
	}

	SpectrumScale getFtLinLog() {
		if (dbFSButton.isSelected()) {
			return SpectrumScale.SpectrumLogFS;
		}
		return dbRelButton.isSelected() ? SpectrumScale.SpectrumLogRel : SpectrumScale.SpectrumLinear;
	}

	FTcombine getFTcombine() {
		return stftButton.isSelected() ? FTcombine.STFT : FTcombine.Whole;
	}

	FourierTransform.FTtype getFTdORf() {
		if (dftButton.isSelected()) {
			return FourierTransform.FTtype.DFT;
		}
		return cztButton.isSelected() ? FourierTransform.FTtype.CZT : FourierTransform.FTtype.FFT;
	}

	double getCZTf0() {
		return cztF0;
	}

	double getCZTdeltaF() {
		return cztDeltaF;
	}

	boolean getShowNotes() {
		return showNotes.isSelected();
	}

	MusicNotes getMusicNotes() {
		return musicNotes;
	}

	String getSelectedTemperament() {
		return (String) temperamentBox.getSelectedItem();
	}

	double getFreqA() {
		return freqA;
	}

	RawWave getRawWave() {
		return rawWave;
	}

	boolean getFFTShowPhase() {
		return showPhase.isSelected();
	}

	boolean getShowAvg() {
		return showAvg.isSelected();
	}

	AvgScale getAvgLinLog() {
		return avgDBButton.isSelected() ? AvgScale.AvgLogRel : AvgScale.AvgLinear;
	}

	double[] getAvgWave() {
		return avgWave;
	}

	double getDecayIntersect() {
		return decayIntersect;
	}

	double getDecayGradient() {
		return decayGradient;
	}

	int getDecaySpan() {
		return decaySpan;
	}
}
