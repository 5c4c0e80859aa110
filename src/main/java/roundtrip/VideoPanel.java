/*
 * Builds a bottom row of playback controls, a speed field and a frame counter for an
 * AnalysisWindow. Jump and step buttons first stop the parent and reset every button label, then
 * broadcast a command word. Play, loop and bounce buttons use the shared playing flag: when idle
 * they show the pause symbol and broadcast their command, and when busy they stop the parent.
 * Registered VideoButtonListener objects receive every command string. The speed field is checked
 * when it permanently loses focus, and the result is read through getSpeed.
 */
package roundtrip;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class VideoPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JPanel videoPanel;
	private JButton buttonGoToStart = new JButton("<<");
	private JButton buttonGoToEnd = new JButton(">>");
	//Symbols for the play, pause, loop and bounce buttons.
	private String pause = "\u23F8";
	private String fwd = "\u25BA";
	private String bck = "\u25C0";
	private JButton buttonPlayBck = new JButton(bck);
	private JButton buttonPlayFwd = new JButton(fwd);
	private JButton buttonStepBck = new JButton("<");
	private JButton buttonStepFwd = new JButton(">");
	private String loop = "\u21BA";
	private String bounce = "\u21BA" + "\u21BB";
	private JButton buttonLoop = new JButton(loop);
	private JButton buttonBounce = new JButton(bounce);
	//The tooltips...
	private String goToStartTip = "Go to the Start of the frames.";
	private String goToEndTip = "Go to the End of the frames.";
	private String playBckTip = "Play backwards.";
	private String playFwdTip = "Play forwards.";
	private String stepBckTip = "Step back to previous frame.";
	private String stepFwdTip = "Step forward to next frame.";
	private String loopTip = "Repeatedly play from the beginning.";
	private String bounceTip = "Continually play forward from the beginning then backwards from the end.";

	//The label and the field for the speed.
	private JLabel labelSpeed = new JLabel("Speed");
	private String speedTip = "Adjust the video speed.";
	private JTextField fieldSpeed = new JTextField(5);
		
	private JLabel frameLabel = new JLabel();
	private NumberFormat decimalFormat;
	
	//Video variables and constants.
	private AnalysisWindow parentPanel;
	/**
	 * One flag is shared by the four play-type buttons, so it records only that something is
	 * playing, not which mode started it.
	 */
	private boolean playing = false;
	private double speed;
	/**
	 * With the format set below, this value starts the field at 0.5, written with the default
	 * locale's decimal separator.
	 */
	private static final double defaultSpeed = 0.5;
	private FlowLayout flowLayoutCenter = new FlowLayout(FlowLayout.CENTER);
	private List<VideoButtonListener> listeners = new ArrayList<VideoButtonListener>();
	
	VideoPanel(AnalysisWindow p) {
		
		parentPanel = p;
		
		//Labels.
		frameLabel.setText("Frame: " + parentPanel.getCurrentFrame());
		
		//Set up a number format for the Speed field.
		decimalFormat = NumberFormat.getInstance(Locale.getDefault());
		// A value of 2 is shown as "2.0", and the smallest allowed value of 0.0001 keeps all its
		// digits.
		decimalFormat.setMaximumFractionDigits(6);
		decimalFormat.setMinimumFractionDigits(1);
		
		//Set tooltips for the video buttons.
		buttonGoToStart.setToolTipText(goToStartTip);
		buttonGoToEnd.setToolTipText(goToEndTip);
		buttonPlayBck.setToolTipText(playBckTip);
		buttonPlayFwd.setToolTipText(playFwdTip);
		buttonStepBck.setToolTipText(stepBckTip);
		buttonStepFwd.setToolTipText(stepFwdTip);
		buttonLoop.setToolTipText(loopTip);
		buttonBounce.setToolTipText(bounceTip);
		
		//Tooltips for speedLabel and speedField.
		labelSpeed.setToolTipText(speedTip);
		fieldSpeed.setToolTipText(speedTip);
		
		//Other bits.
		speed = defaultSpeed;
		fieldSpeed.setText(decimalFormat.format(speed));
		fieldSpeed.setHorizontalAlignment(JTextField.LEFT);
		fieldSpeed.setCaretPosition(0);
		
		//Add the buttons and label to the videoPanel.
		videoPanel = new JPanel(flowLayoutCenter);
		videoPanel.add(buttonGoToStart);
		videoPanel.add(buttonPlayBck);
		videoPanel.add(buttonStepBck);
		videoPanel.add(buttonStepFwd);
		videoPanel.add(buttonPlayFwd);
		videoPanel.add(buttonGoToEnd);		
		videoPanel.add(buttonLoop);
		videoPanel.add(buttonBounce);
		videoPanel.add(labelSpeed);
		videoPanel.add(fieldSpeed);
		videoPanel.add(frameLabel);
		
		this.setLayout(new BorderLayout());
		this.add(videoPanel, BorderLayout.PAGE_END);
		
		//Use anonymous inner classes to deal with the button actions.
		buttonGoToStart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stopping and resetting the labels before notifying ends any running playback,
				// and the play buttons show their play symbols again before the jump.
				parentPanel.stop();
				unPauseButtons();
				toDoOnAction("Start");
			}
		});
		buttonGoToEnd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parentPanel.stop();
				unPauseButtons();
				toDoOnAction("End");
			}
		});
		buttonPlayBck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// While anything is playing, this button stops playback whichever button started
				// it. For example, pressing it during forward play stops and resets instead of
				// reversing.
				if (!playing) {
					buttonPlayBck.setText(pause);
					playing = true;
					toDoOnAction("Bck");
				}
				else {
					parentPanel.stop();
					unPauseButtons();
				}
			}
		});
		buttonPlayFwd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!playing) {
					buttonPlayFwd.setText(pause);
					playing = true;
					toDoOnAction("Fwd");
				}
				else {
					parentPanel.stop();
					unPauseButtons();
				}
			}
		});
		buttonStepBck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parentPanel.stop();
				unPauseButtons();
				toDoOnAction("StepBck");
			}
		});
		buttonStepFwd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parentPanel.stop();
				unPauseButtons();
				toDoOnAction("StepFwd");
			}
		});
		buttonLoop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// While playing, this branch stops the parent and clears the flag but leaves every
				// button label unchanged.
				if (!playing) {
					buttonLoop.setText(pause);
					playing = true;
					toDoOnAction("Loop");
				}
				else {
					parentPanel.stop();
					playing = false;
				}
			}
		});

		buttonBounce.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!playing) {
					buttonBounce.setText(pause);
					playing = true;
					toDoOnAction("Bounce");
				}
				else {
					parentPanel.stop();
					playing = false;
				}
			}
		});
		
		//Focus listener for the fieldSpeed.
		//Use the anonymous form to deal with invokeLater().
		fieldSpeed.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent f) {
				// The select-all is deferred until after the current focus event has been handled,
				// so it runs once the field has taken focus.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						JTextField field = (JTextField) f.getSource();
						field.selectAll();
					}
				});
			}
			@Override
			public void focusLost(FocusEvent f) {
				// Temporary focus loss, for example when the window is deactivated, skips
				// validation. The speed is checked only when focus moves to another component.
				if (f.isTemporary()) {
					return;
				}
				JTextField field = (JTextField) f.getSource(); 
				if (field != fieldSpeed) {
					JOptionPane.showMessageDialog(parentPanel, "Wrong speed field");
					return;
				}
				double tmp = 1.0;
				//Parse the speed.
				tmp = Utils.parseLocalDouble(field.getText());
				// The parsed result is treated as NaN when the text is not a number. On this and
				// the range failure below, the previous speed is kept and the rejected text stays
				// in the field.
				if (Double.isNaN(tmp)) {
					JOptionPane.showMessageDialog(parentPanel, 
							"Invalid number in speed field");
					return;
				}
				//Crude test for validity.
				if (tmp < 0.0001 || tmp > 1000) {
					JOptionPane.showMessageDialog(parentPanel, 
							"Speed must be between 0.0001 and 1000");
					return;
				}
				//Update the field contents with the correctly formatted speed.
				fieldSpeed.setText(decimalFormat.format(tmp));
				//Store the value.
				speed = tmp;
			}
		});
	}
	
	/**
	 * Listeners are notified in the order they were added, on the thread that handled the click.
	 * With no listeners registered, a press only changes the labels and the flag.
	 */
	private void toDoOnAction(String button) {
		for (VideoButtonListener listener : listeners) {
			listener.videoEvent(button);
		};
	}
	
	void addListener(VideoButtonListener l) {
		listeners.add(l);
	}
	
	interface VideoButtonListener {
		void videoEvent(String button);
	}
	
	/**
	 * Every play-type label is restored, and the flag is cleared so the next play-type press
	 * starts playback again.
	 */
	public void unPauseButtons() {
		playing = false;
		buttonPlayFwd.setText(fwd);
		buttonPlayBck.setText(bck);
		buttonLoop.setText(loop);
		buttonBounce.setText(bounce);
	}
	
	public double getSpeed() {
		return this.speed;
	}
	
	/**
	 * The frame number is read from the parent each time, so callers should call this after the
	 * parent's current frame changes.
	 */
	public void updateFrame() {
		frameLabel.setText("Frame: " + parentPanel.getCurrentFrame());
	}
}
