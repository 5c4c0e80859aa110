package roundtrip;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;

/**
 * The spectrum's zoom (bins shown) and pan (first bin shown). The last bin shown,
 * getScrollValue() + getSliderValue(), always lies inside the result.
 */
class ZoomPanPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JSlider zoomSlider = new JSlider(JSlider.HORIZONTAL, 1, 1, 1);
	private JScrollBar panBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
	private boolean adjusting = false;

	ZoomPanPanel(AnalysisWindow window) {
		zoomSlider.setInverted(true);
		zoomSlider.setToolTipText("Spectrum zoom: move right to show fewer bins.");
		panBar.setToolTipText("Spectrum pan: the first bin shown.");
		setLayout(new BorderLayout());
		add(new JLabel("Zoom "), BorderLayout.WEST);
		add(zoomSlider, BorderLayout.CENTER);
		add(panBar, BorderLayout.SOUTH);
		zoomSlider.addChangeListener(e -> {
			if (!adjusting) {
				fitPan();
				window.repaint();
			}
		});
		panBar.addAdjustmentListener(e -> window.repaint());
	}

	/**
	 * A new result of size bins: all of them are shown.
	 */
	void setRange(int size) {
		adjusting = true;
		zoomSlider.setMaximum(Math.max(size - 1, 1));
		zoomSlider.setValue(zoomSlider.getMaximum());
		adjusting = false;
		fitPan();
	}

	// The pan bar's extent is the bins shown, so its value plus the extent stays below the size.
	private void fitPan() {
		int shown = zoomSlider.getValue();
		int max = zoomSlider.getMaximum();
		panBar.setValues(Math.min(panBar.getValue(), max - shown), shown, 0, max);
		panBar.setBlockIncrement(Math.max(shown / 2, 1));
	}

	int getSliderValue() {
		return zoomSlider.getValue();
	}

	int getScrollValue() {
		return panBar.getValue();
	}
}
