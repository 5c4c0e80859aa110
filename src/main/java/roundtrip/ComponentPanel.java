package roundtrip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

/**
 * The lower half of the Synthesis window: the component waves on the left and the spectrum of the
 * harmonics on the right.
 */
class ComponentPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private FRTmain ourGUI;
	private Graphics2D g2d;
	//The top and the bottom of the plots, in pixels.
	private int yTop, yBottom;

	ComponentPanel(FRTmain mainGUI, SynthesisWindow window) {
		ourGUI = mainGUI;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Utils.getGraphicBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setStroke(new BasicStroke(1.0f));
		// The list and the parameters are read on every paint, so a repaint shows any change.
		SynthesisParameters params = ourGUI.getSynthParams();
		HarmonicList harmonics = ourGUI.getHarmonicList();
		// The plots keep clear of the titled border, with a margin above and below.
		Insets insets = getInsets();
		yTop = insets.top + Utils.getYmargin();
		yBottom = getHeight() - insets.bottom - Utils.getYmargin();
		if (yBottom <= yTop) {
			return;
		}
		// The largest amplitude sets the vertical scale of both plots.
		double maxAmp = 0;
		for (int h = 0; h < harmonics.getSize(); h++) {
			maxAmp = Math.max(maxAmp, Math.abs(harmonics.getHarmonicByIndex(h).getAmplitude()));
		}
		double ampTop = maxAmp > 0 ? Utils.getNiceAxisTop(maxAmp) : 1;
		if (params.getDisplayComponents()) {
			paintComponents(harmonics, ampTop);
		}
		if (params.getDisplaySpectrum()) {
			paintSpectrum(harmonics, ampTop);
		}
	}

	//Draws each harmonic's wave a.sin(f.theta + phase) over 0 to 360 degrees in the left half.
	private void paintComponents(HarmonicList harmonics, double ampTop) {
		int xMargin = Utils.getXmarginL();
		// Left half of the panel less a margin on each side, as for the resultant wave above.
		int xWidth = (getWidth() / 2) - (2 * xMargin);
		if (xWidth < 1) {
			return;
		}
		int xBase = xMargin;
		int yBase = (yTop + yBottom) / 2;
		double scale = (yBottom - yTop) / 2.0 / ampTop;
		g2d.setColor(Utils.getAxisColor());
		g2d.drawLine(xBase, yBase, xBase + xWidth, yBase);
		Utils.calibrateX(g2d, xWidth / 360.0, 0.0, 360.0, xBase, yBase,
				Utils.AxisOmit0.KEEP0, Utils.AxisOmitNeg.OMIT_NEG, 4, Utils.getAngleLabel());
		Utils.calibrateY(g2d, scale, ampTop, xBase, yBase, xWidth, Utils.AxisOmit0.KEEP0,
				Utils.AxisOmitNeg.KEEP_NEG, Utils.AxisExtendYticks.No_ExtendYticks, 4, Utils.getAmplitudeLabel());
		for (int h = 0; h < harmonics.getSize(); h++) {
			Harmonic harmonic = harmonics.getHarmonicByIndex(h);
			// One point per pixel column, the last at exactly 360 degrees.
			Path2D.Double path = new Path2D.Double();
			for (int i = 0; i <= xWidth; i++) {
				double angle = Math.toRadians(harmonic.getFreqFactor() * i * 360.0 / xWidth + harmonic.getPhase());
				double y = yBase - harmonic.getAmplitude() * Math.sin(angle) * scale;
				if (i == 0) {
					path.moveTo(xBase + i, y);
				}
				else {
					path.lineTo(xBase + i, y);
				}
			}
			g2d.setColor(componentColor(h));
			g2d.draw(path);
		}
	}

	//Draws a vertical line per harmonic at its frequency factor, as high as its amplitude, in the right half.
	private void paintSpectrum(HarmonicList harmonics, double ampTop) {
		int xBase = (getWidth() / 2) + Utils.getXmarginL();
		int xWidth = getWidth() - xBase - Utils.getXmarginR();
		if (xWidth < 1) {
			return;
		}
		// Room below the axis for its labels and caption.
		int yBase = yBottom - Utils.getYmargin();
		double yScale = (yBase - yTop) / ampTop;
		double maxFreq = harmonics.getMaxFreq();
		double freqTop = maxFreq > 0 ? Utils.getNiceAxisTop(maxFreq) : 1;
		double xScale = xWidth / freqTop;
		g2d.setColor(Utils.getAxisColor());
		g2d.drawLine(xBase, yBase, xBase + xWidth, yBase);
		Utils.calibrateX(g2d, xScale, 0.0, freqTop, xBase, yBase,
				Utils.AxisOmit0.KEEP0, Utils.AxisOmitNeg.OMIT_NEG, 4, Utils.getFrequencyLabel());
		Utils.calibrateY(g2d, yScale, ampTop, xBase, yBase, xWidth, Utils.AxisOmit0.OMIT0,
				Utils.AxisOmitNeg.OMIT_NEG, Utils.AxisExtendYticks.No_ExtendYticks, 4, Utils.getAmplitudeLabel());
		g2d.setStroke(new BasicStroke(2.0f));
		for (int h = 0; h < harmonics.getSize(); h++) {
			Harmonic harmonic = harmonics.getHarmonicByIndex(h);
			int x = xBase + (int) Math.round(harmonic.getFreqFactor() * xScale);
			int y = yBase - (int) Math.round(Math.abs(harmonic.getAmplitude()) * yScale);
			// The line takes its component wave's colour, so the two halves can be matched up.
			g2d.setColor(componentColor(h));
			g2d.drawLine(x, yBase, x, y);
		}
		g2d.setStroke(new BasicStroke(1.0f));
	}

	//A colour per harmonic: hues a golden-ratio turn apart, so neighbours stay distinct.
	private static Color componentColor(int index) {
		return Color.getHSBColor((float) ((index * 0.618034) % 1.0), 0.85f, 0.75f);
	}
}
