package roundtrip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

class SynthesisedWavePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private FRTmain ourGUI;
	private SynthesisWindow synthesis;
	private SynthesisParameters ourParams;
	//Message shown when no valid constructor point exists.
	private String noValidCon = "No valid constructor";
	private Graphics2D g2d;
	private SynthesisedWave waveData;
	//Variables for the X and Y values for the zero point of the synthesised wave.
	private int xWaveBase, yWaveBase;
	//Width of the wave drawn (in pixels).
	private int xWaveWidth;
	//Variables for the X and Y values for the zero point of the signal figure.
	private int xFigBase, yFigBase;
	//The scale used for the signal figure. The x axis scale is the same as the y axis scale.
	private double scale;
	//The angle for the signal figure vector.
	private int vectorAngle;
	//The radius for the signal figure dots.
	private double pointRadius = 3;
	//The pattern used for the construction line.
	private static final float dash[] = { 5.0f };
	
	SynthesisedWavePanel(FRTmain mainGUI, SynthesisWindow window) {
		ourGUI = mainGUI;
		synthesis = window;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Parameters, wave and scale are read again on every paint, so a repaint is enough to show
		// changes.
		ourParams = ourGUI.getSynthParams();
		waveData = synthesis.getWave();
		scale = synthesis.getScale();
		//Work out the width, etc. of the synthesised wave and its axes.
		int xMargin = Utils.getXmarginL();
		// The wave gets the left half of the panel less a margin on each side, e.g. a 1000-pixel
		// panel with a 50-pixel margin gives 500 - 100 = 400 pixels. One sample is drawn per pixel
		// column.
		xWaveWidth = (getWidth() / 2) - (2 * xMargin);
		xWaveBase = xMargin;
		yWaveBase = getHeight() / 2;
		//Work out the position of the axes of the signal figure.
		xFigBase = getWidth() * 3 / 4;
		
		// The figure shares the wave's vertical centre, so amplitudes on both plots line up.
		yFigBase = yWaveBase;
		g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Utils.getGraphicBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setStroke(new BasicStroke(1.0f));
		// A cancelled calculation leaves only the background and this message. Nothing that
		// depends on the wave data is drawn.
		if (waveData.getCancelled()) {
			g2d.setColor(Utils.getMessageColor());
			g2d.drawString("Wave caclulation was cancelled!", 50, 50);
			return;
		}
		//Draw a horizontal line as the zero position of the synthesised wave.
		g2d.setColor(Utils.getAxisColor());
		g2d.drawLine(xWaveBase, yWaveBase, xWaveBase + xWaveWidth, yWaveBase);
		//Calibrate the horizontal (phase) axis. The phase should be 360 degrees wide.
		Utils.calibrateX(g2d, xWaveWidth / 360.0, 0.0, 360.0, xWaveBase, yWaveBase, 
				Utils.AxisOmit0.KEEP0, Utils.AxisOmitNeg.OMIT_NEG, 4, Utils.getAngleLabel());
		//Calibrate the vertical (amplitude) axis. Top should be the maximum amplitude.
		Utils.calibrateY(g2d, scale, waveData.getMaxAmplitude(), xWaveBase, 
				yWaveBase, xWaveWidth, Utils.AxisOmit0.KEEP0, Utils.AxisOmitNeg.KEEP_NEG, 
				Utils.AxisExtendYticks.No_ExtendYticks, 4, Utils.getAmplitudeLabel());
		//Coordinates for drawing the waveform.
		int waveX1, waveX2, waveY1, waveY2;
		waveX1 = xWaveBase;
		waveY1 = yWaveBase;
		waveX2 = 0;
		waveY2 = 0;
		//Coordinates for drawing the signal figure.
		int figureX1, figureX2, figureY1, figureY2;
		figureX1 = xFigBase;
		figureY1 = yFigBase;
		figureX2 = 0;
		figureY2 = 0;
		//Draw the synthesised wave.
		g2d.setColor(Utils.getWaveColor());
		double[] wave;
		wave = waveData.getWave();
		for (int i = 0; i < wave.length; i++) {
			waveX2 = xWaveBase + i;
			// Screen y grows downwards, so the amplitude is subtracted from the base.
			waveY2 = yWaveBase - (int) Math.round(wave[i] * scale);
			// The first sample only sets the start point. A line needs two points.
			if (i > 0) {
				g2d.drawLine(waveX1, waveY1, waveX2, waveY2);
			}
			waveX1 = waveX2;
			waveY1 = waveY2;
		}
		//Draw the point on the wave at the current vector angle.
		//Work out the index in the data arrays for the current vectorAngle.
		int dotXidx, dotX, dotY;
		// Maps the vector angle in degrees to a pixel column, e.g. a width of 400 and an angle of
		// 90 give index 100.
		dotXidx = (int) Math.round((xWaveWidth * vectorAngle) / 360.0);
		
		//Keep dotXidx within limits.
		dotXidx = Math.min(dotXidx, xWaveWidth - 1);
		
		//Work out the screen coordinates.
		dotX = xWaveBase + dotXidx;
		// Needs the wave array to hold at least xWaveWidth samples, so that every clamped index is
		// inside it.
		dotY = yWaveBase - (int) Math.round(wave[dotXidx] * scale);
		Color oldColor = g2d.getColor();
		Font oldFont = g2d.getFont();
		g2d.setColor(Utils.getRefPointColor());
		Ellipse2D circle = new Ellipse2D.Double(dotX - pointRadius, dotY - pointRadius, pointRadius * 2, pointRadius * 2);
		g2d.fill(circle);
		g2d.draw(circle);
		g2d.setColor(oldColor);
		boolean plotSound = false;
		if (plotSound) {
			//Draw the sound wave at the current fundamental frequency.
			g2d.setColor(Utils.getSoundColor());
			byte[] soundWave = waveData.getSound();
			int soundBytes = (int) Math.round(ourParams.getSampleRate() / waveData.getRealFrequency());
			int soundScale = 1;
			for (int i = 0; i <= soundBytes; i++) {
				waveX2 = xWaveBase + ((i * 360) / soundBytes);
				waveY2 = yWaveBase - Math.round(soundWave[i] * soundScale);
				if (i > 0) {
					g2d.drawLine(waveX1, waveY1, waveX2, waveY2);
				}
				waveX1 = waveX2;
				waveY1 = waveY2;
			}
		}
		//If the signal figure is being shown, display the axes.
		if ((ourParams.getDisplayConFig() || ourParams.getDisplayRefFig())) {
			//Draw the signal figure axes.
			g2d.setColor(Utils.getAxisColor());
			//Calibrate the horizontal axis. Top is derived from the maximum amplitude.
			double niceMax = Utils.getNiceAxisTop(waveData.getMaxAmplitude());
			// The same scale is used on both axes, so the signal figure keeps its shape.
			Utils.calibrateX(g2d, synthesis.getScale(), 0, niceMax, 
					xFigBase, yFigBase, 
					Utils.AxisOmit0.KEEP0, Utils.AxisOmitNeg.KEEP_NEG, 4, null);
			//Calibrate the vertical axis. Top and bottom are the max. amplitude.
			Utils.calibrateY(g2d, synthesis.getScale(), waveData.getMaxAmplitude(), 
					xFigBase, yFigBase, xWaveWidth, Utils.AxisOmit0.OMIT0, 
					Utils.AxisOmitNeg.KEEP_NEG, Utils.AxisExtendYticks.No_ExtendYticks, 4, null);
		}
		//Draw the reference signal figure, if it is being displayed.
		if (ourParams.getDisplayRefFig()) {
			g2d.setColor(Utils.getRefFigColor());
			double[] figureX, figureY;
			figureX = waveData.getFigureX();
			figureY = waveData.getFigureY();
			for (int i = 0; i < figureX.length; i++) {
				//Translate the right-handed x,y coords to the screen's left-handed xS, yS coords.
				figureX2 = xFigBase + (int) Math.round(figureX[i] * scale);
				// Screen y is flipped against the figure's y.
				figureY2 = yFigBase - (int) Math.round(figureY[i] * scale);
				if (i > 0) {
					g2d.drawLine(figureX1, figureY1, figureX2, figureY2);
				}
				figureX1 = figureX2;
				figureY1 = figureY2;
			}
			//Plot the reference figure vector and circles.
			plotVector(vectorAngle);
		}
		//Plot the constructor diagram.
		if (ourParams.getDisplayConFig()) {
			g2d.setColor(Utils.getConFigColor());
			double[] figureX, figureY;
			figureX = waveData.getConstructorX();
			figureY = waveData.getConstructorY();
			//Each segment is tested for validity and discarded if it is not valid.
			for (int i = 0; i < figureX.length; ++i) {
				figureY2 = yFigBase - (int) Math.round(figureY[i] * scale);
				figureX2 = 0;
				//Work out if figureX2 should be discarded.
				if (Double.isNaN(figureX[i])) {
					// Integer.MAX_VALUE marks a point as discarded. A segment is drawn only when
					// neither of its end points carries this mark.
					figureX2 = Integer.MAX_VALUE;
				}
				//Now work out if figureX2 should be discarded by comparing figureY2 with the DC base,
				//which depends on the value of DisplayConDC.
				double ourDCBase;
				ourDCBase = yFigBase;
				if (ourParams.getDisplayConDC()) {
					// Screen y grows downwards, so a positive DC moves the base line up.
					ourDCBase -= waveData.getTotalDC() * scale;
				}
				int ourDCBaseInt = (int) Math.round(ourDCBase);
				double angle;
				// Converts the sample index back to degrees, e.g. index 100 of a 400-pixel wave is
				// 90 degrees.
				angle = i * 360.0 / xWaveWidth;
				int c1, c2;
				c1 = 0;
				c2 = 0;
				// Keeps points on or above the DC base during the first half turn and on or below
				// it during the second. Angles of exactly 0, 180 and 360 pass neither test, so
				// they are always discarded.
				if (angle > 0.0 && angle < 180.0 && figureY2 <= ourDCBaseInt) {
					c1 = 1;
				}
				if (angle > 180.0 && angle < 360.0 && figureY2 >= ourDCBaseInt) {
					c2 = 1;
				}
				if ((c1 == 0 && c2 == 0)) {
					//exclude
					figureX2 = Integer.MAX_VALUE;
				}
				//Only need to recalculate figurex if angle remains valid.
				if (figureX2 != Integer.MAX_VALUE) {
					// The screen x is computed only for points that passed both tests, so the mark
					// is never overwritten.
					figureX2 = xFigBase + (int) Math.round(figureX[i] * scale);
				}
				//Only draw a line when both end points are valid.
				if (figureX1 != Integer.MAX_VALUE && figureX2 != Integer.MAX_VALUE) {
					g2d.drawLine(figureX1, figureY1, figureX2, figureY2);
				}
				// A discarded point is carried into figureX1, so the segment that starts from it
				// is skipped as well.
				figureX1 = figureX2;
				figureY1 = figureY2;
				//Only when both figureX1 and figureX2 are valid, draw a line from
				//centre to the end of the current segment.
				if (figureX1 != Integer.MAX_VALUE && figureX2 != Integer.MAX_VALUE &&
						Math.abs(vectorAngle - angle) < 360.0/xWaveWidth/2) {
					// Reached only for the sample whose angle is within half a column of
					// vectorAngle, e.g. 0.45 degrees on a 400-pixel wave. So at most one
					// constructor point is marked.
					oldColor = g2d.getColor();
					oldFont = g2d.getFont();
					g2d.setColor(Utils.getConPointColor());
					// The stroke is set back to solid further on, because g2d is reused for the
					// rest of the painting.
					g2d.setStroke(new BasicStroke(1.0f, 
							BasicStroke.CAP_BUTT, 
							BasicStroke.JOIN_MITER, 
							10.0f, dash, 0.0f));
					g2d.drawLine(xFigBase, ourDCBaseInt, figureX2, figureY2);
					//Draw the vertical and a line from the current point on the wave.
					if (ourParams.getDisplayConVerticals()) {
						g2d.drawLine(figureX2, figureY2, figureX2, yFigBase);
						g2d.drawLine(dotX, dotY, figureX2, figureY2);
					}
					//Reset the stroke.
					g2d.setStroke(new BasicStroke(1.0f)); //Solid line
					//Draw the circle.
					circle = new Ellipse2D.Double(figureX2 - pointRadius, figureY2 - pointRadius, pointRadius * 2, pointRadius * 2);
					g2d.fill(circle);
					g2d.draw(circle);
					g2d.setColor(oldColor);
				}
				else {
					//No valid constructor point at the current angle:
					//draw a stub towards the angle with a message.
					if (Math.abs(vectorAngle - angle) < 360.0/xWaveWidth/2) {
						// With no valid point, a stub one amplitude unit long (scale pixels) is
						// drawn from the DC base in the direction of the angle.
						int x, y;
						x = xFigBase + (int) Math.round(scale * (Math.cos(Math.toRadians(angle))));
						y = ourDCBaseInt - (int) Math.round(scale * (Math.sin(Math.toRadians(angle))));
						//Find the text string and if necessary move the string to the left
						//of the the line.
						int xString = x;
						// On the left half the message is moved left by its own width, so that it
						// ends at the stub rather than running over the axes.
						if (x < xFigBase) {
							g2d.setFont(Utils.getMsgFont());
							FontMetrics metrics = g2d.getFontMetrics(Utils.getMsgFont());
							xString = xString - metrics.stringWidth(noValidCon);
						}
						oldColor = g2d.getColor();
						g2d.setColor(Utils.getConPointColor());
						g2d.setStroke(new BasicStroke(1.0f, 
								BasicStroke.CAP_BUTT, 
								BasicStroke.JOIN_MITER, 
								10.0f, dash, 0.0f));
						g2d.drawLine(xFigBase, ourDCBaseInt, x, y);
						g2d.setStroke(new BasicStroke(1.0f)); //Solid line
						g2d.setFont(Utils.getMsgFont());
						g2d.drawString(noValidCon, xString, y);
						g2d.setColor(oldColor);
						g2d.setFont(oldFont);
					}
				}
			}
		}
	}
	//Sets the angle for the signal figure vector.
	public void setVectorAngle(int angle) {
		// Only stores the angle, in degrees. It takes effect at the next paint.
		vectorAngle = angle;
	}
	//Method to calculate and plot the reference figure vector.
	private void plotVector(int angle) {
		// Each row of vectors holds an x offset, a y offset and a circle radius. The vectors are
		// chained tip to tail, starting from the figure origin.
		if (ourParams.getDisplayRefVectors()) {
			Color oldColor = g2d.getColor();
			g2d.setColor(Utils.getRefFigCircleColor());
			Path2D.Double vectorPath = new Path2D.Double();
			vectorPath.moveTo(xFigBase, yFigBase);
			double x, y;
			double vectors[][] = waveData.getFigureVectors(angle);
			x = xFigBase;
			y = yFigBase;
			for (int i = 0; i < vectors.length; i++) {
				if (ourParams.getDisplayRefCircles()) {
					// Each circle is centred on the tip of the previous vector and has the current
					// vector's radius.
					g2d.draw(new Ellipse2D.Double(x - vectors[i][2] * scale,
							y - vectors[i][2] * scale, 
							2 * scale * vectors[i][2],
							2 * scale * vectors[i][2]));
				}
				//Now the vectors inside the circle.
				x = x + vectors[i][0] * scale;
				y = y - vectors[i][1] * scale;
				vectorPath.lineTo(x, y);
			}
			g2d.setColor(Utils.getRefFigVectorColor());
			g2d.draw(vectorPath);
			g2d.setColor(oldColor);
		}
	}
	//Return the width of the synthesised waveform, in pixels.
	public int getWaveWidth() {
		// This is the width worked out at the last paint. It is 0 before the first paint.
		return xWaveWidth;
	}
}
