package roundtrip;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The SpectrumPlotPanel class presents the spectrum.
 * The paintComponent method creates the spectrum display. The spectrum axes and labels
 * are created by calling Utils.calibrateXint and Utils.calibrateY.
 * The vertical frequency lines and the notes are created here.
 * @see Utils
 *
 */
class SpectrumPlotPanel extends JPanel {
    private static final long serialVersionUID = 1L;
	private FRTmain mainGUI;
	private SpectrumPlotPanel ourPanel;
	private AnalysisParameters analysisParams;
	private ZoomPanPanel ourZoomPanel;
	private YMagPanel ourYMagPanel;
	private int frame = 0;
    
	private static final int spectrumXFirstLine = 10;				// X offset on spectrum to first line; allows a bit of blank space at start of spectrum
	private int spectrumHeight;								// panel height minus three Y margins
	private int freqAxisHeight = 22;
	private int xSpectrumWidthPx;
	private int ySpectrumBase;				// baseline of the spectrum lines
	private int yAxisBase;						// base of the Y axis: ySpectrumBase when linear, yMargin in dB modes
	private String yAxisLabel;				// to show amplitude or dB
	private double maxAmplitude;
	private double niceMaxAmplitude;
	private double spectrumYScale;			// convert amplitude in spectrum to Y pixels
	private double niceDBLimit;
	private double yTop;			// highest value on axis: either niceMaxAmplitude or niceDBLimit
    
	/**
	 * Creates the SpectrumPlotPanel and stores references to objects being used by many of its methods.
	 * @param mainGUI the application's main GUI class
	 * @param zPanel the zoom/pan controls
	 * @param yPanel the amplitude magnify panel
	 */
	SpectrumPlotPanel(FRTmain mainGUI, ZoomPanPanel zPanel, YMagPanel yPanel) {
		 
		this.mainGUI = mainGUI;
		this.ourPanel = this;
		this.ourZoomPanel = zPanel;
		this.ourYMagPanel = yPanel;
		analysisParams = mainGUI.getAnalysisParamsWindow();
	}
	
	/**
	 * Paints the spectrum of the current frame.
	 * In linear mode the Y scale follows the highest amplitude of the displayed frame,
	 * or of the whole STFT when combining as STFT; in dB modes the lower limit is taken
	 * from the magnify slider.
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		int yMargin = Utils.getYmargin();
		// Height left for the spectrum lines after three Y margins, e.g. 300 px panel with 20 px
		// margins gives 240 px.
		spectrumHeight = getHeight() - 3*yMargin;
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Utils.getGraphicBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());
		// The length test must come first so the [frame] index cannot go out of range. Frames past
		// the end of the results, a missing frame or no runner leave only the background.
		if (frame >= analysisParams.getFTresult().length			// no more frames in spectrogram
				|| analysisParams.getFTresult()[frame] == null
				|| analysisParams.getFTrunner() == null) {			// no spectrum available
		    return;
		}
		g2d.setStroke(new BasicStroke(1));

		/*
		 * The x axis length relates to the number of displayed frequencies; each gets an equal slot width.
		 * xMarginL is the start of the axis, the first line is spectrumXstart pixels further right.
		 */
		int xMarginL = Utils.getXmarginL();
		int xMarginR = Utils.getXmarginR();
		int xSpectrumBase = xMarginL;
		int spectrumXstart = spectrumXFirstLine;					// X offset on spectrum to first line; allows a bit of blank space at start of spectrum
		// Example: 800 px panel, 60 px left margin, 20 px right margin and 10 px first-line offset
		// give 710 px.
		xSpectrumWidthPx = getWidth() - xMarginL - xMarginR - spectrumXstart;	// width of plot area
		int yMag = ourYMagPanel.getSliderValue();		// get the magnify slider value
		/*
		 * Mark the display if the analysis is stale.
		 */
		if (analysisParams.getAnalysisWindow().getFtInputPanel()
				.getAnalysisIsStale()) {
			g2d.setColor(Utils.getFFTStalecolor());
			g2d.setFont(Utils.getMsgFont());
			String staleString = "Stale";
			FontMetrics metrics = g2d.getFontMetrics(Utils.getMsgFont());
			// top left corner of the panel
			g2d.drawString(staleString, 0, metrics.getHeight());
		}
		
		/*
		 * Draw the spectrum. We know this is not null, otherwise returned at the start.
		 */
		int spectrumX1 = 0;
		int spectrumY2 = 0;
		// The size of frame 0 is used as the harmonic count for every frame; it also bounds idx in
		// the drawing loop.
		int nFreqs = analysisParams.getFTresult()[0].getSize();
		if (nFreqs <= 0) {
		    return;
		}
		// Get the slider extent and the scroll value
		int panExt = ourZoomPanel.getSliderValue();
		int freqPan =  ourZoomPanel.getScrollValue();
		int startIdx = freqPan;
		int endIdx = freqPan + panExt;								// index of last drawn frequency
		// Nothing is plotted while the transform is running. endIdx must be strictly below the
		// size so getHarmonicByIndex(endIdx) is valid.
		if (!analysisParams.isFTrunning() && endIdx < analysisParams.getFTresult()[0].getSize()) {
				double endFreq = analysisParams.getFTresult()[frame].getHarmonicByIndex(endIdx).getFreqFactor();
				// X pixels per unit of frequency factor, e.g. 710 px over factors 0 to 100 gives
				// 7.1.
				double xScale = xSpectrumWidthPx/(endFreq - analysisParams.getFTresult()[frame]
						.getHarmonicByIndex(startIdx).getFreqFactor());						// X pixels per unit of frequency factor
				/* 
				 * Scale according to the selected linear or dB mode.
				 */
				AnalysisParameters.SpectrumScale scaling = analysisParams.getFtLinLog();
				switch (scaling) {
					case SpectrumLinear:
						ySpectrumBase = spectrumHeight + yMargin;				// base of spectrum for linear plot
						if (analysisParams.getFTcombine().equals(AnalysisParameters.FTcombine.STFT)) {
							maxAmplitude = analysisParams.getFTrunner().getOverallSTFTmaxAmp();	// highest amplitude in shown STFT
						} else {
						    maxAmplitude = analysisParams.getFTresult()[frame].getMaxAmp();	// highest amplitude in  shown frame
						}
						// A larger slider value lowers the axis top and so magnifies the lines,
						// e.g. max 0.8 with yMag 4 gives a top near 0.2.
						niceMaxAmplitude = Utils.getNiceAxisTop(maxAmplitude/yMag);
						spectrumYScale = spectrumHeight/niceMaxAmplitude;		// and scaling to panel height minus axes
						yAxisBase = ySpectrumBase;
						yTop = niceMaxAmplitude;
						yAxisLabel = Utils.getAmplitudeLabel();
						break;
					case SpectrumLogFS:
					case SpectrumLogRel:
						ySpectrumBase = spectrumHeight + yMargin;				// base of spectrum lines
						maxAmplitude = analysisParams.getFTresult()[frame].getMinAmp();	// lowest amplitude in frame
						// Example: yMag 1 gives -200 dB, yMag 26 gives -100 dB and yMag 51 gives 0
						// dB.
						double yMagAsLimit = -(51-yMag)*4;					// dB limit from the magnify slider
						/*
						 * and now recalibrate dB limit to "nice" values:
						 */
						niceDBLimit = Utils.getNiceAxisTop(yMagAsLimit);
						yAxisBase = yMargin;
						yTop = niceDBLimit;
						// Pixels per dB, e.g. 240 px over 100 dB gives 2.4. The dB axis hangs from
						// yAxisBase at the top, so 0 dB reaches the top margin.
						spectrumYScale = spectrumHeight/Utils.getNiceAxisTop(-niceDBLimit);
						yAxisLabel = Utils.getAmplitudeDBLabel();
						break;
					default:
						// Drawing still continues, using the Y values left from the previous
						// paint.
						JOptionPane.showMessageDialog(mainGUI, "SpectrumPanel: Invalid value for spectrum scaling:" + scaling);
						break;
				}
				g2d.setColor(Utils.getPlotColor());
				// X pixels per harmonic index, e.g. 710 px over 100 indices gives 7.1 px. This
				// differs from xScale, which is per frequency factor.
				double spectrumStepPx = (double) xSpectrumWidthPx/panExt;	// X pixels per frequency across visible range
				int idx = startIdx;
				double amplitude = 0;
				// The loop draws panExt + 1 lines, startIdx through endIdx.
				for(int i = 0; i <= panExt; i++) {							// yes <= so the end frequency is shown
				    amplitude = analysisParams.getFTresult()[frame].getHarmonicByIndex(idx).getAmplitude(); 
				    spectrumX1 = xSpectrumBase + spectrumXstart
							+ (int) Math.round(i * spectrumStepPx);
					/*
					 * Linear: up from the spectrum base by amplitude; dB: from the axis base, limited to the dB limit
					 */
				    if (scaling.equals(AnalysisParameters.SpectrumScale.SpectrumLinear)) {
						spectrumY2 = ySpectrumBase - (int) Math.round(amplitude * spectrumYScale);
					} else {
					    // Amplitudes below the dB limit are drawn at the limit's height rather
					    // than past it.
					    double limitedAmplitude = Math.max(amplitude, niceDBLimit);
					    // dB values are negative, so subtracting them moves the line end downward
					    // from the top.
					    spectrumY2 = yAxisBase - (int) Math.round(limitedAmplitude * spectrumYScale);
					}
					g2d.drawLine(spectrumX1, ySpectrumBase, spectrumX1, spectrumY2);
					// The index is clamped to the last harmonic so getHarmonicByIndex is never
					// given nFreqs.
					idx = Math.min(idx + 1, nFreqs - 1);					// increment index, limit to end
				}
		/*
		 * Draw the axes for the displayed range startIdx through endIdx.
		 */
		int freqAxisYBase = spectrumHeight + yMargin + freqAxisHeight;
		g2d.setColor(Utils.getAxisColor());
		/*
		 * Index ticks along the spectrum base.
		 */
		Utils.calibrateXint(g2d, xScale, startIdx, endIdx, 0, 1, xSpectrumBase + spectrumXstart, ySpectrumBase, null);
		Utils.calibrateY(g2d, spectrumYScale, yTop, xSpectrumBase, yAxisBase,
				xSpectrumWidthPx, Utils.AxisOmit0.KEEP0, Utils.AxisOmitNeg.OMIT_NEG, Utils.AxisExtendYticks.No_ExtendYticks, 4, yAxisLabel);
		/*
		 * Draw the frequency axis and its caption just left of plot start.
		 */
		double startFreq = 0;		// only CZT mode has non-zero start frequency
		// Hz per index, e.g. 44100 / 4096 gives about 10.77 Hz. In CZT mode this is replaced by
		// the CZT start frequency and step.
		double freqDelta = (double) analysisParams.getAnalysisWindow().getFtInputPanel().getSampleRate() / analysisParams.getFTrunner().getFFTexpandedSize();
		if (analysisParams.getFTdORf() == FourierTransform.FTtype.CZT) {
		    startFreq = analysisParams.getCZTf0();
		    freqDelta = analysisParams.getCZTdeltaF();
		} 
		Utils.calibrateXint(g2d, xScale, startIdx, endIdx, startFreq,
			freqDelta, xSpectrumBase + spectrumXstart, freqAxisYBase, Utils.getFrequencyLabel());
		FontMetrics metrics = g2d.getFontMetrics(Utils.getAxisFont());
		// "Hz" is right-aligned so it ends one space-width before the plot start.
		g2d.drawString("Hz", xSpectrumBase + spectrumXstart - metrics.stringWidth("Hz "), freqAxisYBase + metrics.getDescent());
		/*
		 * Draw the music notes if requested.
		 */
		if (analysisParams.getShowNotes()) {
			/*
			 * Draw a line and the name for each note within the displayed frequency range,
			 * skipping notes whose name would overlap the previously drawn one.
			 */
			MusicNotes music = analysisParams.getMusicNotes();
			MusicNotes.ScaleNote note;
			double startingC = music.getCfromA(analysisParams.getSelectedTemperament(), analysisParams.getFreqA());
			double freq;
			double firstFreq = (startFreq + startIdx * freqDelta);
			double lastFreq = (startFreq + endIdx * freqDelta);
			Rectangle2D prevBounds = new Rectangle2D.Double(0, 0, 0, 0);
			Rectangle2D nameBounds = new Rectangle2D.Double(0, 0, 0, 0);
			Rectangle2D nameBoundsString = new Rectangle2D.Double(0, 0, 0, 0);
			// Example: 44100 samples per second gives log2(22050) × 12, about 173 notes.
			int nNotes = (int) (Math.log(analysisParams.getRawWave().getSampleRate()/2)/Math.log(2) * 12);
			for (int i = 0; i < nNotes; i++) {
				note = music.getNoteCentC(analysisParams.getSelectedTemperament(), i);
				double centsFromC = note.cents();
				// 1200 cents per octave, e.g. 700 cents gives startingC × 1.498.
				freq = startingC * Math.pow(2, centsFromC/1200 );
				if (freq >= firstFreq && freq <= lastFreq) {
					int y1 = ySpectrumBase;
					// All names share this baseline, so the overlap test effectively compares
					// horizontal extents.
					int y2 = ySpectrumBase - spectrumHeight;
					nameBoundsString = metrics.getStringBounds(note.name(), g2d);
					int x = (int) Math.round(xSpectrumBase + spectrumXstart + ((freq - firstFreq) / freqDelta * xScale));
					/*
					 *  center the name on the line
					 */
					int xString = x - metrics.stringWidth( note.name() )/2;
							int boxOffset = 2;
							// The 2 px widening keeps adjacent names from touching.
							nameBounds.setRect(xString, y2, nameBoundsString.getWidth() + boxOffset, nameBoundsString.getHeight());
							// The starting prevBounds is an empty rectangle, which intersects
							// nothing, so the first note in range is always drawn.
							if (!nameBounds.intersects(prevBounds)) {
								g2d.drawLine(x, y1, x, y2);
								g2d.drawString(note.name(), xString, y2);
								// A clone is needed because nameBounds is reused on the next note.
								prevBounds = (Rectangle2D) nameBounds.clone();
							}
				}
			}
		}
		}
	}

	/**
	 * Returns the width of the spectrum area in pixels
	 * @return the width of the spectrum plotting area
	 */
	public int getSpectrumPlotWidth() {
		return xSpectrumWidthPx;
	}

	/**
	 * Stores the new frame number and updates the displayed spectrum.
	 * @param f the new frame number (from the top end of the spectrogram or some other 0.. value);
	 * if this is outside the range of the available spectra (at the bottom end) nothing will be displayed.
	 */
	public void setFrame(int f) {
		// A frame beyond the available spectra paints an empty panel; see paintComponent.
		frame = f;
		ourPanel.repaint();
	}
}
