package roundtrip;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The spectrum's amplitude magnifier, 1 to 51: it divides the linear axis top, and in dB modes
 * raises the lower limit.
 */
class YMagPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JSlider magSlider = new JSlider(JSlider.VERTICAL, 1, 51, 1);

	YMagPanel(AnalysisWindow window) {
		magSlider.setToolTipText("Magnify the spectrum amplitudes.");
		setLayout(new BorderLayout());
		add(new JLabel("Mag."), BorderLayout.NORTH);
		add(magSlider, BorderLayout.CENTER);
		magSlider.addChangeListener(e -> window.repaint());
	}

	int getSliderValue() {
		return magSlider.getValue();
	}
}
