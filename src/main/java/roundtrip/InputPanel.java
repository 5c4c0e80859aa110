package roundtrip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Plots the received wave against time in samples, with its axes and two marks: a left click sets
 * Mark1, a right click Mark2. The FT input panel's marks bound the transform; the decay panel, a
 * subclass, has its own marks for the decay average. The fields are set at each paint.
 */
class InputPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected AnalysisParameters analysisParams;
	protected Graphics2D g2d;
	protected FontMetrics metrics;
	protected double[] waveSamples;
	protected int sampleRate;
	protected InputFtDecay ftDecay;
	protected int mark1Samples, mark2Samples;
	protected int mark1Pixels, mark2Pixels;
	protected int xStartTimeSamples;
	protected int samplesPerPixel = 1;
	protected int xWaveBase, xWaveWidthPx;
	protected int yWaveBase, yAxisBase, yTop, yBottom;
	// Pixels per unit from yWaveBase, or in the decay panel with AvgLogRel pixels per dB from
	// yAxisBase down to niceDBLimit.
	protected double scale;
	protected double niceDBLimit = -60;

	private AnalysisWindow analysisWindow;
	private WavePanel wavePanel;
	private boolean analysisIsStale = true;

	InputPanel(FRTmain mainGUI, AnalysisWindow an, WavePanel wp, InputFtDecay inFT) {
		analysisParams = mainGUI.getAnalysisParamsWindow();
		analysisWindow = an;
		wavePanel = wp;
		ftDecay = inFT;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (waveSamples == null) {
					return;
				}
				int sample = xStartTimeSamples + (e.getX() - xWaveBase) * samplesPerPixel;
				sample = Math.max(0, Math.min(sample, waveSamples.length - 1));
				if (SwingUtilities.isRightMouseButton(e)) {
					mark2Samples = sample;
				} else {
					mark1Samples = sample;
				}
				// Mark1 stays before Mark2.
				if (mark1Samples > mark2Samples) {
					int tmp = mark1Samples;
					mark1Samples = mark2Samples;
					mark2Samples = tmp;
				}
				setAnalysisIsStale(true);
				analysisWindow.repaint();
			}
		});
	}

	/**
	 * A new wave: the marks go to its first and last sample and the analysis is stale.
	 */
	void newWave() {
		waveSamples = analysisParams.getRawWave().getSamples();
		sampleRate = analysisParams.getRawWave().getSampleRate();
		mark1Samples = 0;
		mark2Samples = waveSamples.length - 1;
		setAnalysisIsStale(true);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Utils.getGraphicBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setStroke(new BasicStroke(1));
		g2d.setFont(Utils.getAxisFont());
		metrics = g2d.getFontMetrics(Utils.getAxisFont());
		if (waveSamples == null) {
			return;
		}
		// Three text lines of room above yTop and below yBottom for the labels and span bars.
		int lines = 3 * metrics.getHeight();
		xWaveBase = Utils.getXmarginL();
		xWaveWidthPx = Math.max(getWidth() - xWaveBase - Utils.getXmarginR(), 1);
		yTop = getInsets().top + lines;
		yBottom = Math.max(getHeight() - getInsets().bottom - lines, yTop + 2);
		yWaveBase = (yTop + yBottom) / 2;
		xStartTimeSamples = wavePanel.getFirstSample();
		samplesPerPixel = Math.max(1, (int) Math.ceil((double) wavePanel.getSamplesShown() / xWaveWidthPx));
		mark1Pixels = xWaveBase + (mark1Samples - xStartTimeSamples) / samplesPerPixel;
		mark2Pixels = xWaveBase + (mark2Samples - xStartTimeSamples) / samplesPerPixel;
		double waveScale = (yBottom - yTop) / 2.0;
		int endSample = Math.min(xStartTimeSamples + xWaveWidthPx * samplesPerPixel, waveSamples.length) - 1;

		// The wave: the extremes of the samples in each pixel column.
		g2d.setColor(Utils.getWaveColor());
		for (int x = 0; xStartTimeSamples + x * samplesPerPixel <= endSample; x++) {
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			int first = xStartTimeSamples + x * samplesPerPixel;
			for (int s = first; s < first + samplesPerPixel && s <= endSample; s++) {
				min = Math.min(min, waveSamples[s]);
				max = Math.max(max, waveSamples[s]);
			}
			if (x > 0 && samplesPerPixel == 1) {
				g2d.drawLine(xWaveBase + x - 1, yWaveBase - (int) Math.round(waveSamples[first - 1] * waveScale),
						xWaveBase + x, yWaveBase - (int) Math.round(max * waveScale));
			}
			g2d.drawLine(xWaveBase + x, yWaveBase - (int) Math.round(max * waveScale), xWaveBase + x,
					yWaveBase - (int) Math.round(min * waveScale));
		}

		// Axes: amplitude, or dB for the decay average in AvgLogRel, and time in samples.
		g2d.setColor(Utils.getAxisColor());
		boolean decayDB = ftDecay == InputFtDecay.InputDecay
				&& analysisParams.getAvgLinLog() == AnalysisParameters.AvgScale.AvgLogRel;
		if (decayDB) {
			double lowest = 0;
			if (analysisParams.getAvgWave() != null) {
				for (double a : analysisParams.getAvgWave()) {
					lowest = Math.min(lowest, a);
				}
			}
			niceDBLimit = Utils.getNiceAxisTop(Math.min(lowest, -1));
			yAxisBase = yTop;
			scale = (yBottom - yTop) / -niceDBLimit;
			Utils.calibrateY(g2d, scale, niceDBLimit, xWaveBase, yAxisBase, xWaveWidthPx, Utils.AxisOmit0.KEEP0,
					Utils.AxisOmitNeg.OMIT_NEG, Utils.AxisExtendYticks.No_ExtendYticks, 4, Utils.getAmplitudeDBLabel());
		} else {
			yAxisBase = yWaveBase;
			scale = waveScale;
			Utils.calibrateY(g2d, scale, 1.0, xWaveBase, yWaveBase, xWaveWidthPx, Utils.AxisOmit0.KEEP0,
					Utils.AxisOmitNeg.KEEP_NEG, Utils.AxisExtendYticks.No_ExtendYticks, 2, null);
		}
		g2d.drawLine(xWaveBase, yWaveBase, xWaveBase + xWaveWidthPx, yWaveBase);
		Utils.calibrateXint(g2d, 1.0 / samplesPerPixel, xStartTimeSamples, Math.max(endSample, xStartTimeSamples + 1),
				0, 1, xWaveBase, yBottom, "Samples");

		// The marks.
		drawMark(mark1Pixels, "Mark1", Utils.getMark1Color());
		drawMark(mark2Pixels, "Mark2", Utils.getMark2Color());
	}

	private void drawMark(int x, String name, Color color) {
		if (x < xWaveBase || x > xWaveBase + xWaveWidthPx) {
			return;
		}
		g2d.setColor(color);
		g2d.drawLine(x, yTop, x, yBottom);
		g2d.drawString(name, x + 2, yBottom - metrics.getDescent());
	}

	boolean getAnalysisIsStale() {
		return analysisIsStale;
	}

	void setAnalysisIsStale(boolean stale) {
		analysisIsStale = stale;
	}

	int getSampleRate() {
		return sampleRate;
	}
}
