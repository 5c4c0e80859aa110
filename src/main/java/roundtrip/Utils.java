package roundtrip;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * <b>Utils</b>
 * 
 * Static helpers shared by the panels: colours, fonts, margins, axis captions, number
 * conversions and the drawing of calibrated axes.
 */
class Utils {
	/** Whether an axis labels its zero tick. */
	enum AxisOmit0 {KEEP0, OMIT0}
	/** Whether an axis is mirrored to the negative side of its base. */
	enum AxisOmitNeg {KEEP_NEG, OMIT_NEG}
	/** Whether Y ticks are extended across the plot (only "no" is used). */
	enum AxisExtendYticks {No_ExtendYticks}

	// Length of a tick mark and the gap between tick and label, in pixels.
	private static final int TICK = 4;
	private static final int GAP = 2;
	// Relative tolerance for comparisons of axis values.
	private static final double EPS = 1e-9;
	// Floor of convertGainToDB; MASTER_GAIN usually has -80 dB as its minimum.
	private static final float MIN_GAIN_DB = -80f;

	private static final Font MSG_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 14);
	private static final Font AXIS_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

	// Colours
	static Color getGuiLineBorderColor() { return new Color(0x8FA3B8); }
	static Color getGraphicBackground() { return new Color(0xFCFCF7); }
	static Color getAxisColor() { return new Color(0x333333); }
	static Color getAxisGraticuleColor() { return new Color(0xD9D9D9); }
	static Color getMessageColor() { return new Color(0xC62828); }
	static Color getWaveColor() { return new Color(0x1565C0); }
	static Color getRefPointColor() { return new Color(0xD81B60); }
	static Color getSoundColor() { return new Color(0x2E7D32); }
	static Color getRefFigColor() { return new Color(0x1E88E5); }
	static Color getRefFigCircleColor() { return new Color(0xB0BEC5); }
	static Color getRefFigVectorColor() { return new Color(0xEF6C00); }
	static Color getConFigColor() { return new Color(0x8E24AA); }
	static Color getConPointColor() { return new Color(0x6A1B9A); }
	static Color getPlotColor() { return new Color(0x1565C0); }
	static Color getFFTStalecolor() { return new Color(0xC62828); }
	static Color getAvgWaveColor() { return new Color(0xF57C00); }
	static Color getDecayInterpolationColor() { return new Color(0x43A047); }
	static Color getDecayInterpolationColorFull() { return new Color(0x1B5E20); }
	static Color getMark1Color() { return new Color(0xE53935); }
	static Color getMark2Color() { return new Color(0x3949AB); }

	// Fonts and margins (pixels)
	static Font getMsgFont() { return MSG_FONT; }
	static Font getAxisFont() { return AXIS_FONT; }
	/** Left margin, wide enough for the Y axis labels. */
	static int getXmarginL() { return 60; }
	static int getXmarginR() { return 20; }
	static int getYmargin() { return 20; }

	// Axis captions
	static String getAngleLabel() { return "Angle [deg]"; }
	static String getAmplitudeLabel() { return "Amplitude"; }
	static String getAmplitudeDBLabel() { return "Amplitude [dB]"; }
	static String getPhaseLabel() { return "Phase [rad]"; }
	static String getFrequencyLabel() { return "Frequency"; }

	/**
	 * Converts the volume slider's 0..100 to decibels: 100 is 0 dB, 10 is -20 dB.
	 * The result is kept within -80..0 dB, so 0 gives -80 dB rather than minus infinity.
	 */
	static float convertGainToDB(float gain) {
		if (!(gain > 0)) {
			return MIN_GAIN_DB;
		}
		float dB = (float) (20.0 * Math.log10(gain / 100.0));
		return Math.max(MIN_GAIN_DB, Math.min(0f, dB));
	}

	/**
	 * Parses a number in the default locale's format.
	 * @return the number, or Double.NaN when the (trimmed) text is not wholly a number
	 */
	static double parseLocalDouble(String s) {
		if (s == null) {
			return Double.NaN;
		}
		String text = s.trim();
		if (text.isEmpty()) {
			return Double.NaN;
		}
		ParsePosition pos = new ParsePosition(0);
		Number n = NumberFormat.getInstance(Locale.getDefault()).parse(text, pos);
		if (n == null || pos.getIndex() != text.length()) {
			return Double.NaN;
		}
		return n.doubleValue();
	}

	/** The English ordinal suffix of i: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st... */
	static String ordinalSuffix(int i) {
		int n = Math.abs(i % 100);
		if (n >= 11 && n <= 13) {
			return "th";
		}
		switch (n % 10) {
			case 1: return "st";
			case 2: return "nd";
			case 3: return "rd";
			default: return "th";
		}
	}

	/** The throwable and its stack trace as text, for a message dialog. */
	static String displayError(Throwable t) {
		if (t == null) {
			return "Unknown error";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * The nearest round axis end (1, 2, 2.5 or 5 times a power of ten) at or beyond |v|, with
	 * v's sign: 0.8 gives 1, 2.2 gives 2.5, -196 gives -200. Callers divide by the result, so
	 * 0 (and NaN or infinity) gives 1.
	 */
	static double getNiceAxisTop(double v) {
		double a = Math.abs(v);
		if (a == 0 || !Double.isFinite(a)) {
			return 1.0;
		}
		int exp = (int) Math.floor(Math.log10(a));
		double p = Math.pow(10, Math.abs(exp));		// exact for the usual exponents
		double m = exp < 0 ? a * p : a / p;			// mantissa, about 1..10
		double[] nice = {1, 2, 2.5, 5, 10, 20};	// 20 covers log10 rounding just below a power
		double top = nice[nice.length - 1];
		for (double n : nice) {
			if (m <= n * (1 + EPS)) {
				top = n;
				break;
			}
		}
		double result = exp < 0 ? top / p : top * p;
		return v < 0 ? -result : result;
	}

	/**
	 * Draws a horizontal axis at yBase with labelled ticks from start to top; value v is at
	 * x = xBase + (v - start) * pxPerUnit. With KEEP_NEG the ticks are mirrored to -top left of
	 * xBase; with OMIT0 no "0" label. The caption (may be null) goes below the labels at the
	 * right end.
	 */
	static void calibrateX(Graphics2D g2d, double pxPerUnit, double start, double top, int xBase, int yBase,
			AxisOmit0 omit0, AxisOmitNeg omitNeg, int divisions, String caption) {
		Font oldFont = g2d.getFont();
		g2d.setFont(AXIS_FONT);
		FontMetrics fm = g2d.getFontMetrics();
		boolean mirror = omitNeg == AxisOmitNeg.KEEP_NEG;
		double range = top - start;
		if (!Double.isFinite(pxPerUnit) || !Double.isFinite(range)) {
			g2d.setFont(oldFont);
			return;
		}
		int xEnd = xBase + (int) Math.round(range * pxPerUnit);
		int xStart = mirror ? xBase - (int) Math.round(range * pxPerUnit) : xBase;
		g2d.drawLine(Math.min(xStart, xEnd), yBase, Math.max(xStart, xEnd), yBase);
		int yLabel = yBase + TICK + GAP + fm.getAscent();
		double step = tickStep(Math.abs(range), divisions);
		if (step > 0) {
			double sign = Math.signum(range);
			for (int k = 0; k * step <= Math.abs(range) * (1 + EPS); k++) {
				double offset = sign * k * step;
				for (int side = 1; side >= (mirror ? -1 : 1); side -= 2) {
					if (side < 0 && k == 0) {
						continue;
					}
					double value = start + side * offset;
					int x = xBase + side * (int) Math.round(offset * pxPerUnit);
					g2d.drawLine(x, yBase, x, yBase + TICK);
					if (Math.abs(value) <= step * EPS && omit0 == AxisOmit0.OMIT0) {
						continue;
					}
					String label = format(value, step);
					// A mirrored axis is crossed at zero, so that label moves right of the line.
					int xl = (k == 0 && mirror) ? x + GAP : x - fm.stringWidth(label) / 2;
					g2d.drawString(label, xl, yLabel);
				}
			}
		}
		if (caption != null) {
			int xr = Math.max(xStart, xEnd);
			g2d.drawString(caption, xr - fm.stringWidth(caption), yLabel + fm.getHeight());
		}
		g2d.setFont(oldFont);
	}

	/**
	 * Draws a vertical axis at xBase with labelled ticks from 0 to top; value v is at
	 * y = yBase - v * pxPerUnit, so a negative top (dB) runs down from yBase. With KEEP_NEG the
	 * ticks are mirrored to -top; with OMIT0 no "0" label. Labels are right-aligned left of the
	 * axis, the caption (may be null) goes above the axis. Ticks are not extended across the
	 * plot of the given width.
	 */
	static void calibrateY(Graphics2D g2d, double pxPerUnit, double top, int xBase, int yBase, int width,
			AxisOmit0 omit0, AxisOmitNeg omitNeg, AxisExtendYticks extend, int divisions, String caption) {
		if (!Double.isFinite(pxPerUnit) || !Double.isFinite(top)) {
			return;
		}
		Font oldFont = g2d.getFont();
		g2d.setFont(AXIS_FONT);
		FontMetrics fm = g2d.getFontMetrics();
		boolean mirror = omitNeg == AxisOmitNeg.KEEP_NEG;
		int yTop = yBase - (int) Math.round(top * pxPerUnit);
		int yOther = mirror ? yBase + (int) Math.round(top * pxPerUnit) : yBase;
		int yMin = Math.min(yTop, yOther);
		g2d.drawLine(xBase, yMin, xBase, Math.max(yTop, yOther));
		double step = tickStep(Math.abs(top), divisions);
		if (step > 0) {
			double sign = Math.signum(top);
			for (int k = 0; k * step <= Math.abs(top) * (1 + EPS); k++) {
				for (int side = 1; side >= (mirror ? -1 : 1); side -= 2) {
					if (side < 0 && k == 0) {
						continue;
					}
					double value = side * sign * k * step;
					int y = yBase - (int) Math.round(value * pxPerUnit);
					g2d.drawLine(xBase - TICK, y, xBase, y);
					if (k == 0 && omit0 == AxisOmit0.OMIT0) {
						continue;
					}
					String label = format(value, step);
					g2d.drawString(label, xBase - TICK - GAP - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
				}
			}
		}
		drawYCaption(g2d, fm, caption, xBase, yMin);
		g2d.setFont(oldFont);
	}

	/**
	 * Draws a horizontal axis at yBase over the indices startIdx..endIdx; index idx is at
	 * x = xBase + (idx - startIdx) * pxPerIndex and labelled startValue + idx * delta. The tick
	 * step is a round number of indices wide enough for the labels not to overlap. The caption
	 * (may be null) goes left of the axis start, level with the labels.
	 */
	static void calibrateXint(Graphics2D g2d, double pxPerIndex, int startIdx, int endIdx, double startValue,
			double delta, int xBase, int yBase, String caption) {
		Font oldFont = g2d.getFont();
		g2d.setFont(AXIS_FONT);
		FontMetrics fm = g2d.getFontMetrics();
		int yLabel = yBase + TICK + GAP + fm.getAscent();
		boolean spread = endIdx > startIdx && Double.isFinite(pxPerIndex) && pxPerIndex > 0;
		int last = spread ? endIdx : startIdx;
		int xEnd = xBase + (spread ? (int) Math.round((endIdx - startIdx) * pxPerIndex) : 0);
		g2d.drawLine(xBase, yBase, xEnd, yBase);
		// Widen the step (1, 2, 5 x 10^n indices) until the widest label fits between ticks.
		long step = 1;
		if (spread) {
			for (int i = 0; i < 30; i++) {
				long s = (long) ((i % 3 == 0 ? 1 : i % 3 == 1 ? 2 : 5) * Math.pow(10, i / 3));
				double labelStep = Math.abs(s * delta);
				int w = Math.max(fm.stringWidth(format(startValue + startIdx * delta, labelStep)),
						fm.stringWidth(format(startValue + endIdx * delta, labelStep)));
				step = s;
				if (s * pxPerIndex >= w + 3 * fm.charWidth(' ')) {
					break;
				}
			}
		}
		long first = Math.floorDiv(startIdx + step - 1, step) * step;	// first multiple of step
		int firstLabelLeft = xBase;
		for (long idx = first; idx <= last; idx += step) {
			int x = xBase + (int) Math.round((idx - startIdx) * (spread ? pxPerIndex : 0));
			g2d.drawLine(x, yBase, x, yBase + TICK);
			String label = format(startValue + idx * delta, Math.abs(step * delta));
			g2d.drawString(label, x - fm.stringWidth(label) / 2, yLabel);
			if (idx == first) {
				firstLabelLeft = Math.min(xBase, x - fm.stringWidth(label) / 2);
			}
		}
		if (caption != null) {
			int x = Math.max(0, firstLabelLeft - 2 * GAP - fm.stringWidth(caption));
			g2d.drawString(caption, x, yLabel);
		}
		g2d.setFont(oldFont);
	}

	/**
	 * Draws a vertical phase axis at xBase with ticks at 0, +/-pi/2 and +/-pi; phase p is at
	 * y = yBase - p * pxPerRadian. OMIT_NEG leaves out the negative half. The caption (may be
	 * null) goes above the axis.
	 */
	static void calibrateYPhase(Graphics2D g2d, double pxPerRadian, int xBase, int yBase, AxisOmitNeg omitNeg,
			String caption) {
		if (!Double.isFinite(pxPerRadian)) {
			return;
		}
		Font oldFont = g2d.getFont();
		g2d.setFont(AXIS_FONT);
		FontMetrics fm = g2d.getFontMetrics();
		int pi = (int) Math.round(Math.PI * pxPerRadian);
		boolean mirror = omitNeg == AxisOmitNeg.KEEP_NEG;
		g2d.drawLine(xBase, yBase - pi, xBase, mirror ? yBase + pi : yBase);
		String[] labels = {"-\u03c0", "-\u03c0/2", "0", "\u03c0/2", "\u03c0"};
		for (int i = mirror ? 0 : 2; i < labels.length; i++) {
			int y = yBase - (int) Math.round((i - 2) * Math.PI / 2 * pxPerRadian);
			g2d.drawLine(xBase - TICK, y, xBase, y);
			g2d.drawString(labels[i], xBase - TICK - GAP - fm.stringWidth(labels[i]), y + fm.getAscent() / 2 - 1);
		}
		drawYCaption(g2d, fm, caption, xBase, Math.min(yBase - pi, yBase + pi));
		g2d.setFont(oldFont);
	}

	// Draws a Y axis caption centred on the axis above its top end yMin, kept inside the panel.
	private static void drawYCaption(Graphics2D g2d, FontMetrics fm, String caption, int xBase, int yMin) {
		if (caption == null) {
			return;
		}
		int x = Math.max(GAP, xBase - fm.stringWidth(caption) / 2);
		int y = Math.max(fm.getAscent(), yMin - fm.getAscent() / 2 - fm.getDescent() - GAP);
		g2d.drawString(caption, x, y);
	}

	/*
	 * The tick spacing for an axis of the given length: length/divisions when that has one
	 * significant digit (e.g. 90 for 360 in 4) or is round (1, 2, 2.5 or 5 times a power of ten),
	 * otherwise the round value nearest to it, e.g. 1.85 in 4 divisions gives 0.5. 0 when the
	 * axis cannot be ticked.
	 */
	private static double tickStep(double length, int divisions) {
		if (!(length > 0) || !Double.isFinite(length)) {
			return 0;
		}
		double step = length / Math.max(1, divisions);
		double p = Math.pow(10, Math.floor(Math.log10(step)));
		double m = step / p;
		if (Math.abs(m - Math.round(m)) <= m * EPS || Math.abs(m - 2.5) <= m * EPS) {
			return step;
		}
		// Nearest of 1, 2, 2.5, 5, 10 on a log scale.
		double best = 1;
		for (double n : new double[] {2, 2.5, 5, 10}) {
			if (Math.abs(Math.log(m / n)) < Math.abs(Math.log(m / best))) {
				best = n;
			}
		}
		return best * p;
	}

	// Formats an axis value with enough decimals for the tick step, trailing zeros trimmed.
	private static String format(double value, double step) {
		if (Math.abs(value) <= Math.abs(step) * EPS) {
			value = 0;							// no "-0"
		}
		int decimals = 0;
		if (step > 0 && Double.isFinite(step)) {
			decimals = (int) Math.max(0, Math.min(10, 2 - Math.floor(Math.log10(step))));
		}
		NumberFormat df = NumberFormat.getInstance(Locale.getDefault());
		df.setGroupingUsed(false);
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(decimals);
		return df.format(value);
	}
}
