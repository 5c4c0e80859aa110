/*
 * Draws the phase of each sinusoid in the first analysis result as a vertical bar from a central
 * zero line, over the same frequency window the spectrum panel shows. paintComponent rereads the
 * shared analysis parameters on every repaint: the zoom slider gives the number of bars, the
 * scroll value the first index, and the spectrum panel supplies the plot width. Frequency and
 * phase axes follow, then graticule lines at plus and minus pi.
 */
package roundtrip;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * <b>Phase Spectrum Panel</b>
 * 
 * Specializations for Phase display
 */

class PhasePlotPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;
	private AnalysisParameters analysisParams;

	private static final int phaseXFirstLine = 17;

	/**
	 * Recomputed on every paint as the panel height minus the y margin.
	 */
	private int phaseHeight;

	private int freqAxisHeight = 25;

	/**
	 * Constructor:
	 * 
	 * @param mainGUI The main data structure, containing instances of analysis parameters set by the user
	 */
	PhasePlotPanel(FRTmain mainGUI) 
	{
		analysisParams = mainGUI.getAnalysisParamsWindow();
	}

	/**
	 * Redraws the entire phase plot
	 * 
	 * @param g System-mandated graphics context
	 */
	@Override
	public void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
		int yMargin = Utils.getYmargin();

		phaseHeight = getHeight() - yMargin;
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Utils.getGraphicBackground());
		g2d.fillRect(0, 0, this.getWidth(), this.getHeight());

		// Until a result and a runner both exist, only the background is painted.
		if (analysisParams.getFTresult()[0] == null || analysisParams.getFTrunner() == null)
		{
			return;
		}
		if (analysisParams.getAnalysisWindow().getFtInputPanel().getAnalysisIsStale()) 
		{
			g2d.setColor(Utils.getFFTStalecolor());
			g2d.setFont(Utils.getMsgFont());
			final String staleString = "Stale";

			FontMetrics metrics = g2d.getFontMetrics(Utils.getMsgFont());
			g2d.drawString(staleString, 0, metrics.getHeight());
		}
		g2d.setStroke(new BasicStroke(1));
		int xMargin = Utils.getXmarginL();
		if (analysisParams.getFFTShowPhase())
		{
			int nFreqs = analysisParams.getFTresult()[0].getSize();
			if (nFreqs == 0)
			{
				return;
			}
			int xPhaseWidthPx = analysisParams.getAnalysisWindow().getSpectrumPanel().getSpectrumPlotWidth();
			int panExt = analysisParams.getAnalysisWindow().getSpectrumZoomPanel().getSliderValue();
			int freqPan = analysisParams.getAnalysisWindow().getSpectrumZoomPanel().getScrollValue();
			
			int startIdx = freqPan;
			int endIdx = freqPan + panExt;
			double startFreq = analysisParams.getFTresult()[0].getHarmonicByIndex(startIdx).getFreqFactor();
			double endFreq = analysisParams.getFTresult()[0].getHarmonicByIndex(endIdx).getFreqFactor();
			double xScale = xPhaseWidthPx / (endFreq - startFreq);
			// Bars are spaced by index rather than by frequency, e.g. 800 px over 200 bars puts
			// them 4 px apart.
			double phaseStepPx = ((double)xPhaseWidthPx)/panExt;
			int freqAxisYBase = phaseHeight + freqAxisHeight;
			// phase zero line sits in the vertical middle of the plot
			int yPhaseBase = freqAxisYBase - phaseHeight / 2;
			int xPhaseBase = xMargin;
			int phaseXstart = phaseXFirstLine;
			// Eight radians span the plot height, so phases of plus or minus 4 fit; height 400
			// gives 50 px per radian.
			double phaseScale = phaseHeight / 8.;
				
			int phaseX1 = 0;
			g2d.setColor(Utils.getPlotColor());
			int idx = startIdx;
			for (int i = 0; i < panExt; i++) 
			{
				double phase = analysisParams.getFTresult()[0].getHarmonicByIndex(idx).getPhase();
				phaseX1 = xPhaseBase + phaseXstart + (int) Math.round(i * phaseStepPx);
				// Screen y grows downward, so the phase is subtracted to draw positive phases
				// upward.
				int phaseY2 = yPhaseBase - (int) Math.round((phase) * phaseScale);
				g2d.drawLine(phaseX1, yPhaseBase, phaseX1, phaseY2);
				// Clamped to the last index so reads never run past the end of the list.
				idx = Math.min(idx + 1, nFreqs - 1);
			}
			
			if (nFreqs > 0)
			{
				g2d.setColor(Utils.getAxisColor());
				Utils.calibrateXint(g2d, xScale, startIdx, endIdx, 0., 1., xPhaseBase + phaseXstart, yPhaseBase, null);
				Utils.calibrateYPhase(g2d, phaseScale, xPhaseBase,  yPhaseBase, Utils.AxisOmitNeg.KEEP_NEG, Utils.getPhaseLabel());
				
				// add horizontal +/-  pi lines
				int pi = (int) Math.round(Math.PI * phaseScale);
				g2d.setColor(Utils.getAxisGraticuleColor());
				g2d.drawLine(xPhaseBase, yPhaseBase + pi, xPhaseBase + phaseXstart + xPhaseWidthPx, yPhaseBase + pi);
				g2d.drawLine(xPhaseBase, yPhaseBase - pi, xPhaseBase + phaseXstart + xPhaseWidthPx, yPhaseBase - pi);
			}
		}
	}
}
