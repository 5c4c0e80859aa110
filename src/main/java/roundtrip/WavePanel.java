package roundtrip;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;

/**
 * The time zoom and pan shared by the FT and decay input panels: how many samples are shown and
 * which sample is shown first.
 */
class WavePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	// The fewest samples the zoom shows.
	private static final int minShown = 50;
	private AnalysisWindow analysisWindow;
	private JSlider zoomSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
	private JScrollBar panBar = new JScrollBar(JScrollBar.HORIZONTAL);
	private int waveLength = 1;
	private int samplesShown = 1;

	WavePanel(AnalysisWindow window) {
		analysisWindow = window;
		zoomSlider.setToolTipText("Time zoom: move right to show fewer samples.");
		panBar.setToolTipText("Time pan: the first sample shown.");
		setLayout(new BorderLayout());
		JPanel zoomPanel = new JPanel(new BorderLayout());
		zoomPanel.add(new JLabel("Time zoom "), BorderLayout.WEST);
		zoomPanel.add(zoomSlider, BorderLayout.CENTER);
		add(zoomPanel, BorderLayout.NORTH);
		add(panBar, BorderLayout.SOUTH);
		zoomSlider.addChangeListener(e -> zoom());
		panBar.addAdjustmentListener(e -> analysisWindow.repaint());
	}

	/**
	 * A new wave of n samples: all of it is shown.
	 */
	void setWaveLength(int n) {
		waveLength = Math.max(n, 1);
		zoomSlider.setValue(0);
		zoom();
		panBar.setValue(0);
	}

	// The slider runs exponentially from the whole wave (0) down to minShown samples (100).
	private void zoom() {
		double fewest = Math.min(minShown, waveLength);
		samplesShown = (int) Math.round(waveLength * Math.pow(fewest / waveLength, zoomSlider.getValue() / 100.0));
		int first = Math.min(panBar.getValue(), waveLength - samplesShown);
		panBar.setValues(first, samplesShown, 0, waveLength);
		panBar.setBlockIncrement(Math.max(samplesShown / 2, 1));
		panBar.setUnitIncrement(Math.max(samplesShown / 20, 1));
		analysisWindow.repaint();
	}

	int getSamplesShown() {
		return samplesShown;
	}

	int getFirstSample() {
		return panBar.getValue();
	}
}
