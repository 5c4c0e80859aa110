/*
 * Draws, over the inherited input panel, the averaged wave between two markers, a straight decay
 * line fitted to it, and marker labels giving level, difference and rate per second. It also draws
 * bars for the decay span around each marker. The panel starts out stale, and while stale a
 * "Stale" note is shown and the value parts of the labels stay blank. Painting reads inherited
 * fields for the sample-to-pixel mapping, marker positions and axis bases, and draws through the
 * inherited g2d after the superclass has painted.
 */
package roundtrip;

import java.awt.BasicStroke;
import java.awt.Graphics;

class DecayPanel extends InputPanel {
    private static final long serialVersionUID = 1L;
	
    DecayPanel(FRTmain mainGUI, AnalysisWindow an, WavePanel wp, InputFtDecay inFT) {
    	super(mainGUI, an, wp, inFT);
    	// A new panel is marked stale, so its first paint shows the Stale note and blank label
    	// values.
    	setAnalysisIsStale(true);                                        	
        setFocusable(true);
    }

// Displays avg wave, decay line and marker spans when decay in time mode
@Override
public void paintComponent(Graphics g)
{
    super.paintComponent(g);
    // Nothing is drawn without a loaded wave or with the average display switched off.
    if ((waveSamples == null) || !analysisParams.getShowAvg())
        return;

    if (analysisParams.getShowAvg())
    {
        if (getAnalysisIsStale())
        {
        	// Stale indicator
        	g2d.setStroke(new BasicStroke(1));
        	g2d.setColor(Utils.getFFTStalecolor());
            g2d.setFont(Utils.getMsgFont());
            String staleString = "Stale";
            metrics = g2d.getFontMetrics(Utils.getMsgFont());
            g2d.drawString(staleString, 0, metrics.getHeight());
        }
        
        // Clamps the average drawing range to the visible wave area, e.g. mark1Pixels 40 with
        // xWaveBase 60 starts at pixel 60.
        int avgStartPixel = Math.max(mark1Pixels, xWaveBase);
        int avgEndPixel = Math.min(mark2Pixels, (xWaveBase+xWaveWidthPx));
        int currentAvgSample = 0;
        int yBase;

        // Establish yBase, 0 position with any rescaling
        if (ftDecay == InputFtDecay.InputFT || analysisParams.getAvgLinLog().equals(AnalysisParameters.AvgScale.AvgLinear))
        {
        	// FT input or a linear scale puts zero at the wave baseline, while the log relative
        	// scale measures from the axis base.
        	yBase = yWaveBase;
        }
        else
        {
        	yBase = yAxisBase;
        }

		g2d.setColor(Utils.getAvgWaveColor());
        g2d.setStroke(new BasicStroke());
		
        int prevAvgXPos = mark1Pixels;
        int scaledAvgY1 = yBase;
        int scaledAvgY2 = 0;
        if (analysisParams.getAvgWave() != null)
        {
            double[] avgWave = analysisParams.getAvgWave(); 
            // Skip the part of the avg wave before the visible start
            if (mark1Samples < xStartTimeSamples)
            {
                // When marker 1 lies left of the visible start, the hidden samples are skipped,
                // e.g. mark1Samples 1000 and xStartTimeSamples 1600 start at index 600 and at x
                // xWaveBase.
                currentAvgSample = xStartTimeSamples - mark1Samples;
                prevAvgXPos = xWaveBase;
            }
            // Draw avg wave up to markers
            scaledAvgY1 = yBase - (int) Math.round(avgWave[Math.min(currentAvgSample, avgWave.length - 1)]*scale);
            // The starting level uses an index clamped to the array end, so a skip longer than the
            // average wave still reads a valid sample.
            double pixelSum = 0;
            double pixelAvg = 0;
            for (int i = avgStartPixel; i < avgEndPixel; i++)
            {
                pixelSum = 0;
                pixelAvg = 0;
                // Average the samples falling into this pixel
                for (int j = currentAvgSample; (j <= (currentAvgSample+samplesPerPixel-1)) && (j < avgWave.length); j++)
                    pixelSum += avgWave[j];
                // Each pixel column shows the mean of samplesPerPixel consecutive samples, e.g. 4
                // samples 2, 4, 6, 8 give 5.
                pixelAvg = (pixelSum/samplesPerPixel);
                if (analysisParams.getAvgLinLog().equals(AnalysisParameters.AvgScale.AvgLogRel))
                {
                    // In dB mode very low averages are floored at niceDBLimit.
                    pixelAvg = Math.max(pixelAvg, niceDBLimit);
                }
                scaledAvgY2 = yBase - (int) Math.round(pixelAvg*scale);
                // A vertical segment at one x joins the previous level to the new one, giving a
                // stepped trace.
                g2d.drawLine(prevAvgXPos, scaledAvgY1, prevAvgXPos, scaledAvgY2);
                scaledAvgY1 = scaledAvgY2;
                prevAvgXPos++;
                currentAvgSample += samplesPerPixel;
            }

            // Draw decay interpolation line
		    if ((mark1Pixels > xWaveBase && mark1Pixels < (xWaveBase+xWaveWidthPx)) || (mark2Pixels > xWaveBase && mark2Pixels < (xWaveBase+xWaveWidthPx)))
			{
                g2d.setColor(Utils.getDecayInterpolationColor());
		        int intStartPixel = Math.max(mark1Pixels, xWaveBase);
		        int intEndPixel = Math.min(mark2Pixels, (xWaveBase+xWaveWidthPx));
		        int decayLineY1 = yBase - (int)Math.round(analysisParams.getDecayIntersect()*scale);
		        // The end level is the intercept plus gradient times the marker span in samples,
		        // e.g. -3 + 2000 × -0.01 = -23.
		        int decayLineY2 = yBase - (int)Math.round((analysisParams.getDecayIntersect()+((mark2Samples-mark1Samples) * analysisParams.getDecayGradient()))*scale);
                g2d.drawLine(intStartPixel, decayLineY1, intEndPixel, decayLineY2);
			}
		    
		    // Add avg wave mark labels and diff between
		    String yUnits = "";
		    if (analysisParams.getAvgLinLog().equals(AnalysisParameters.AvgScale.AvgLogRel))
		    	yUnits = "dB";
            g2d.setFont(Utils.getAxisFont());		    
            metrics = g2d.getFontMetrics(Utils.getAxisFont());
			double decayStartSecs = ((double)mark1Samples/sampleRate);
            if (mark1Pixels >= xWaveBase && mark1Pixels <=  (xWaveBase+xWaveWidthPx))
            {
                g2d.setColor(Utils.getDecayInterpolationColorFull());
                long timeSmps = mark1Samples;
                String timeSmpsStr = String.valueOf(timeSmps);
                String yStr = ""; 
                if (!getAnalysisIsStale())
                	yStr = String.format("%.2f",avgWave[0]);
                String markDecayStartLabel = timeSmpsStr + " : " + yStr + yUnits;
                g2d.drawString(markDecayStartLabel, mark1Pixels, yTop - metrics.getDescent());
            }

            if (mark2Pixels >= xWaveBase && mark2Pixels <=  (xWaveBase+xWaveWidthPx))
            {
                g2d.setColor(Utils.getDecayInterpolationColorFull());
                long timeSmps = mark2Samples;
                double timeSecs = ((double)timeSmps/sampleRate);
                String timeSmpsStr = String.valueOf(timeSmps);
                String yStr = ""; 
                String markDecayDB = "diff. not ready";
                String markDecayEndLabel = "";
                if (!getAnalysisIsStale())
                {
                	yStr = String.format("%.2f",avgWave[avgWave.length -1]);
                	double diff = avgWave[avgWave.length -1] - avgWave[0];
                	// The rate divides the level change by the time between markers, e.g. -30 dB
                	// over 0.5 s gives -60 dB/Sec.
                	double diffPerSec = diff/(timeSecs - decayStartSecs);
                	markDecayDB = String.format("%.2f",diff) + yUnits + " " + String.format("%.2f",diffPerSec) + yUnits + "/Sec" ;
                }
                markDecayEndLabel = timeSmpsStr + " : " + yStr + yUnits;
                // Both labels are right-aligned to marker 2 and stacked above the top edge.
                g2d.drawString(markDecayEndLabel, mark2Pixels - metrics.stringWidth(markDecayEndLabel), yTop - metrics.getHeight()*3);
                g2d.drawString(markDecayDB, mark2Pixels - metrics.stringWidth(markDecayDB), yTop - metrics.getHeight()*2);
            }
        }
		    
        // MARK1 - Now draw markers and duration
        g2d.setColor(Utils.getMark1Color());
        // Half the decay span converted to pixels by integer division, e.g. span 4800 at 10
        // samples per pixel gives 240.
        int halfSpanPx = (analysisParams.getDecaySpan()/2)/samplesPerPixel; 
        int halfSpanLeftPx = Math.max(mark1Pixels-halfSpanPx, xWaveBase);
        int halfSpanRightPx = Math.min(mark1Pixels+halfSpanPx, xWaveBase+xWaveWidthPx);
        if (halfSpanRightPx >= xWaveBase && halfSpanLeftPx <= (xWaveBase+xWaveWidthPx))
        	g2d.drawLine(halfSpanLeftPx, yBottom+metrics.getHeight()*3, halfSpanRightPx, yBottom+metrics.getHeight()*3);

        // MARK2
        g2d.setColor(Utils.getMark2Color());
        halfSpanLeftPx = Math.max(mark2Pixels-halfSpanPx, xWaveBase);
        halfSpanRightPx = Math.min(mark2Pixels+halfSpanPx, xWaveBase+xWaveWidthPx);
        // With half span
        if (halfSpanLeftPx <= xWaveBase+xWaveWidthPx && halfSpanRightPx >= xWaveBase)
        	g2d.drawLine(halfSpanLeftPx, yBottom+metrics.getHeight()*3-10, halfSpanRightPx, yBottom+metrics.getHeight()*3-10);
    }
}

}
