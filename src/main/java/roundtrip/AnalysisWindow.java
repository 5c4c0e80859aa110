/*
 * Builds the Analysis frame from its panels and steps through the STFT frames of the current
 * result. The frame count comes from AnalysisParameters.getFTresult. The video buttons either jump
 * straight to a frame or start a Swing timer whose ticks call playStep, which moves currentFrame
 * by playMode until stop. Closing the window stops the timer, saves its size and position on the
 * main GUI and tells AnalysisParameters, so the next wave opens a new window.
 */
package roundtrip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * The Analysis window: the FT and decay input panels with their shared time zoom, the spectrum with
 * its zoom and magnify controls, the phase plot and the video controls for STFT frames.
 */
class AnalysisWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	private FRTmain mainGUI;
	private AnalysisParameters analysisParams;
	private InputPanel ftInputPanel;
	private DecayPanel decayPanel;
	private WavePanel wavePanel;
	private SpectrumPlotPanel spectrumPanel;
	private ZoomPanPanel spectrumZoomPanel;
	private YMagPanel yMagPanel;
	private PhasePlotPanel phasePanel;
	private VideoPanel videoPanel;
	private int currentFrame = 0;
	private Timer timer;
	/**
	 * The last timer play button pressed. The empty start value makes any stray tick stop the
	 * timer.
	 */
	private String playMode = "";
	/**
	 * +1 or -1, the direction of Bounce play.
	 */
	private int bounceStep = 1;
	private LineBorder panelsBorder = new LineBorder(Utils.getGuiLineBorderColor(), 3);

	AnalysisWindow(FRTmain main) {
		setTitle("Analysis");
		mainGUI = main;
		analysisParams = mainGUI.getAnalysisParamsWindow();
		// Disposing, not hiding, is what fires windowClosed below, where the position is saved and
		// AnalysisParameters drops this window.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setLocation(mainGUI.getAnalysisLastPosition());
		setPreferredSize(mainGUI.getAnalysisLastSize());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent windowEvent) {
				stop();
				mainGUI.setAnalysisLastSize(getSize());
				mainGUI.setAnalysisLastPosition(getLocation());
				analysisParams.analysisClosed();
			}
		});

		wavePanel = new WavePanel(this);
		ftInputPanel = new InputPanel(mainGUI, this, wavePanel, InputFtDecay.InputFT);
		decayPanel = new DecayPanel(mainGUI, this, wavePanel, InputFtDecay.InputDecay);
		spectrumZoomPanel = new ZoomPanPanel(this);
		yMagPanel = new YMagPanel(this);
		spectrumPanel = new SpectrumPlotPanel(mainGUI, spectrumZoomPanel, yMagPanel);
		phasePanel = new PhasePlotPanel(mainGUI);
		videoPanel = new VideoPanel(this);
		videoPanel.addListener(new VideoListener());
		// The 100 ms delay is replaced from the frame duration and speed each time play starts.
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				playStep();
			}
		});

		JPanel spectrumRow = new JPanel(new BorderLayout());
		spectrumRow.add(spectrumPanel, BorderLayout.CENTER);
		spectrumRow.add(yMagPanel, BorderLayout.EAST);
		spectrumRow.add(spectrumZoomPanel, BorderLayout.SOUTH);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		// The weights share out the preferred height in fourteenths: 3 + 3 + 4 + 2 go to the
		// titled panels, while the wave and video panels are not weighted.
		add(titled(ftInputPanel, "Wave and FT Marks (left click Mark1, right click Mark2)", 3));
		add(titled(decayPanel, "Decay Marks (left click Mark1, right click Mark2)", 3));
		add(wavePanel);
		add(titled(spectrumRow, "Spectrum", 4));
		add(titled(phasePanel, "Phase", 2));
		add(videoPanel);
		// Puts the marks on the wave already received before the frame is packed and shown.
		newWave();
		pack();
		setVisible(true);
	}

	private JComponent titled(JComponent c, String title, int weight) {
		c.setBorder(new TitledBorder(panelsBorder, title, TitledBorder.CENTER, TitledBorder.TOP));
		// Depends on setPreferredSize having run in the constructor; with a preferred height of
		// 700 and weight 4 the panel asks for 200 pixels.
		c.setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height * weight / 14));
		return c;
	}

	/**
	 * A new wave: both input panels put their marks on its first and last sample and are stale.
	 */
	void newWave() {
		// The wave must already be set; AnalysisParameters.waveFromSynthesis stores it before
		// calling here.
		int n = analysisParams.getRawWave().getSamples().length;
		wavePanel.setWaveLength(n);
		ftInputPanel.newWave();
		decayPanel.newWave();
		repaint();
	}

	private class VideoListener implements VideoPanel.VideoButtonListener {
		@Override
		public void videoEvent(String button) {
			int last = getLastFrame();
			switch (button) {
			case "Start":
				setFrame(0);
				break;
			case "End":
				setFrame(last);
				break;
			case "StepBck":
				setFrame(Math.max(currentFrame - 1, 0));
				break;
			case "StepFwd":
				setFrame(Math.min(currentFrame + 1, last));
				break;
			default:
				// Fwd, Bck, Loop and Bounce play with the timer, one frame per frame duration.
				playMode = button;
				// Each start plays Bounce forwards first.
				bounceStep = 1;
				// One frame per frame duration, divided by the speed: a 0.1 s frame at speed 2
				// gives 50 ms. The floor of 1 ms covers a duration of 0 before any analysis.
				int delay = (int) Math.round(analysisParams.getFrameDuration() * 1000 / videoPanel.getSpeed());
				timer.setDelay(Math.max(delay, 1));
				timer.setInitialDelay(Math.max(delay, 1));
				timer.start();
			}
		}
	}

	// One timer tick: move one frame in the play mode's direction.
	private void playStep() {
		int last = getLastFrame();
		switch (playMode) {
		case "Fwd":
			if (currentFrame >= last) {
				stop();
			} else {
				setFrame(currentFrame + 1);
			}
			break;
		case "Bck":
			if (currentFrame <= 0) {
				stop();
			} else {
				setFrame(currentFrame - 1);
			}
			break;
		case "Loop":
			// Loop wraps from the last frame back to frame 0 and never stops by itself.
			setFrame(currentFrame >= last ? 0 : currentFrame + 1);
			break;
		case "Bounce":
			// Turns round when the next step would leave 0..last; at frame 3 of 0..3 the step
			// becomes -1 and the next frame is 2. With a single frame it flips each tick and the
			// clamp keeps frame 0.
			if (currentFrame + bounceStep > last || currentFrame + bounceStep < 0) {
				bounceStep = -bounceStep;
			}
			setFrame(Math.max(0, Math.min(currentFrame + bounceStep, last)));
			break;
		default:
			stop();
		}
	}

	private int getLastFrame() {
		// Before any analysis the result holds one null entry, so the last frame is 0.
		return analysisParams.getFTresult().length - 1;
	}

	/**
	 * Shows frame f in the spectrum and the frame label.
	 */
	void setFrame(int f) {
		// No clamping is done here; every caller keeps f within 0..getLastFrame.
		currentFrame = f;
		spectrumPanel.setFrame(f);
		videoPanel.updateFrame();
	}

	int getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * Stops playing frames and restores the play buttons.
	 */
	void stop() {
		timer.stop();
		videoPanel.unPauseButtons();
	}

	InputPanel getFtInputPanel() {
		return ftInputPanel;
	}

	DecayPanel getDecayPanel() {
		return decayPanel;
	}

	SpectrumPlotPanel getSpectrumPanel() {
		return spectrumPanel;
	}

	ZoomPanPanel getSpectrumZoomPanel() {
		return spectrumZoomPanel;
	}
}
