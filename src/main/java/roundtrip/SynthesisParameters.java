package roundtrip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import roundtrip.HarmonicList.HarmonicSortBy;

/**
 * Panel of synthesis settings (display, sound, presets) plus an editable table of the harmonics
 * held by mainGUI's HarmonicList. Field values are copied into the list when a field loses focus,
 * and the synthesis window reads the list, not the fields.
 */
class SynthesisParameters extends JPanel{

	private static final long serialVersionUID = 1L;
	private FRTmain mainGUI;
	private SynthesisWindow synthesis;          // The new window for contructor/wave. Null if not open.
	private SynthesisParameters ourWindow;		// For the listeners .

	//Display Section
	private JCheckBox displayRefFig = new JCheckBox("Reference Figure");
		private String displayRefFigTip = "Select whether to display the Reference Figure.";
	private JCheckBox displayRefVectors = new JCheckBox("Show Vectors");	
		private String displayRefVectorsTip = "Select whether to display the vectors of the harmonics.";
	private JCheckBox displayRefCircles = new JCheckBox("Show Circles");
		private String displayRefCirclesTip = "Select whether to display the circles of the harmonics.";
	private JCheckBox displayConFig = new JCheckBox("Constructor Figure");
		private String displayConFigTip = "Select whether to display the Constructor Figure";
	private JCheckBox displayConVerticals = new JCheckBox("Show Vertical");
		private String displayConVertTip = "Select to display vertical height from constructor to wave";
	private JCheckBox displayConDC = new JCheckBox("Show DC as shift");
		private String displayConDCTip = "Select to apply DC as a vertical shift to the constructor figure";
	private JCheckBox displayComponents = new JCheckBox("Components");
		private String displayComponentsTip = "Select to display the component waves";
	private JCheckBox displaySpectrum = new JCheckBox("Spectrum");
		private String displaySpectrumTip = "Select to display the spectrum";
	private JLabel scaleLabel = new JLabel("Scale");
	private JLabel scaleFactorLabel = new JLabel ("Scaling Factor:");		// Manual
		private JTextField scaleFactorField = new JTextField();
		private String scaleTip = "Set the scaling factor manually if the automatic value is not good enough.";
		private JRadioButton scaleManButton = new JRadioButton("Manual");
		private String scaleManTip = "Use the manual scaling factor.";
		private JRadioButton scaleAutButton = new JRadioButton("Automatic");
		private String scaleAutTip = "Use the automatically calculated scaling factor.";
		private ButtonGroup scaleGroup = new ButtonGroup();
		private JLabel autScaleLabel = new JLabel("not set");						// Automatic
		private String autScaleTip = "This is the automatically calculated scaling factor.";
	private JButton buttonRedraw = new JButton("Redraw");
		private String buttonRedrawTip = "Redraw the diagrams with the current parameters.";
	private JCheckBox autoRedraw = new JCheckBox("Auto");
		private String autoRedrawTip = "Select to auatomatically redraw the graphic whenever a parameter is changed.";

	//Sound Section
	private JLabel soundFrequencyLabel = new JLabel("Frequency");
		private JTextField soundFrequencyField = new JTextField();
		private String soundFrequencyTip = "Set the frequency with which to play the wave as a sound.";
	private JLabel sampleRateLabel = new JLabel("Sample rate");
		private JTextField sampleRateField = new JTextField();
		private String sampleRateTip = "Set the sample rate in samples per second for the saved WAV file.";
	private JLabel sampleSizeLabel = new JLabel("size");
	private Integer sampleSizes[] = {8,16,24,32};
		private JComboBox<Integer> sampleSizeField = new JComboBox<Integer>(sampleSizes);
		private String sampleSizeTip = "Set the sample size in bits for the sound and sending to analysis. NOTE: sound is full volume above 16 bits!";
	private JLabel durationLabel = new JLabel("Duration [s]:");
		private String durationTip = "Set the number of seconds for which the sound will be played.";
		private SpinnerModel durationModel = new SpinnerNumberModel(1,1,10, 1);
		private JSpinner durationSpinner = new JSpinner(durationModel);
	private JLabel volumeLabel = new JLabel("Volume:");
	private JSlider volumeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 10);			// Slider 0 to 100 start at 10
		private String volumeSliderTip = "Use the slider to change the sound volume.";
	private JCheckBox playSoundOnRedraw = new JCheckBox("Auto-Play");
		private String playSoundonRedrawTip = "If this is checked the sound will be played every time the graphic is redrawn or the frequency is changed.";
	private JButton buttonSoundPlay = new JButton("\u25B6");
		private String buttonSoundPlayTip = "Click this to play the sound for the selected duration.";
	private JButton buttonSoundStop = new JButton("\u23F9");
		private String buttonSoundStopTip = "Click this to stop the sound playing.";
	private JLabel titleLabel = new JLabel("Title:");
	private JTextField titleField = new JTextField(35);
		private String titleTip = "Enter a title text which will be added as metadata to the saved WAV file";
	private JButton buttonSave = new JButton("Save");
		private String buttonSaveTip = "Save the synthesised wave to a sound file .wav.";
		private String newOverwriteDialog = "New output file already exists. Do you want to overwrite it?"; 
	private JButton buttonToAnalysis = new JButton("Send to Analysis");
		private String buttonToAnalysisTip = "Send the synthesised wave too the analysis function.";

	//Presets Section
	private JLabel harmonicsLabel = new JLabel("Harmonics:");								// For the preset waveforms
		private SpinnerModel harmonicsModel = new SpinnerNumberModel(1,1,10000, 1);
		private JSpinner harmonicsSpinner = new JSpinner(harmonicsModel);
		private String harmonicsTip = "Set the number of harmonics to generate. (The first overtone is the second harmonic.)";
	private JButton buttonPopulateSt = new JButton("Sawtooth");
	private String buttonPopulateStTip = "<html>Generate the data for an approximation to a sawtooth wave with the selected number of harmonics<br>1*sin(x) + 1/2*sin(2x) + 1/3*sin(3x) + ..."
			+ " or exponential progression</html>";
	private JButton buttonPopulateSq = new JButton("Square");
	private String buttonPopulateSqTip = "<html>Generate the data for an approximation to a square wave with the selected number of harmonics<br>1*sin(x) + 1/3*sin(3x) + 1/5* sin(5x) + ..."
			+ " or exponential progression</html>";
	private JButton buttonPopulateTr = new JButton("Triangle");
	private String buttonPopulateTrTip = "<html>Generate the data for an approximation to a trangular wave with the selected number of harmonics<br>1*sin(x) - (1/3**2)*sin(3x) + (1/5**2)*sin(5x) - ...</html>";
	private JLabel progressionLabel = new JLabel("Progression");
	private JRadioButton linButton = new JRadioButton("1/n");
		private String buttonLinTip = "Select for a 1/n progression of nth harmonic amplitudes.";
	private JRadioButton expButton = new JRadioButton("x**n");								// Progression power factor control
		private String buttonExpTip = "Select for x**n progression of nth harmonic amplitudes (not available for triangular).";
	private ButtonGroup progressionGroup = new ButtonGroup();
	private JLabel progressionXlabel = new JLabel("x:");
	private JTextField progressionXfield = new JTextField();								// x value for progression
		private String progressionXtip = "Enter the value for x in the x**n harmonic progression.";
	private JCheckBox noiseOn = new JCheckBox("Add Noise");								// Noise control
	private JLabel noiseLabel = new JLabel("Peak");
	private String noiseTip = "Check the box to add white noise and enter the positive peak value.";
	private JTextField noisePeakField = new JTextField();
	private JButton buttonImport = new JButton("Import");								// Imports harmonics from a file
		private String buttonImportTip = "Import harmonics from a CSV file.";
	private JButton buttonExport = new JButton("Export");								// Exports the harmonics to file
		private String buttonExportTip = "Export harmonics to a CSV file.";
	private JButton buttonAdd = new JButton("Add"); 									// Add a harmonic row
		private String buttonAddTip = "Add a row to the data below.";
	private JButton buttonClearPhases = new JButton("0 Phases");						// Set all the phases to 0
		private String buttonClearPhasesTip = "Set all the phases to zero"; 

	//Harmonics List		
	//For the sort buttons on the header. The user presses a button and its text is updated in the listener.
	private String frequencyHeader = "Frequency";
		private String amplitudeHeader = "Amplitude";
		private String phaseHeader = "Phase";
	private String sortUpArrow = "\u2B61";										// Unicode up and down arrow characters				
		private String sortDownArrow = "\u2B63";
	//The label "text" is used as a flag that shows which column is currently sorted. Buttons always have same text, headers have arrows
	private JButton buttonFreqHeader = new JButton(frequencyHeader);
	private JButton buttonAmplHeader = new JButton(amplitudeHeader);		// Could create and add in createHaFields, but no real difference 
	private JButton buttonPhaseHeader = new JButton(phaseHeader);

	private HarmonicList harmonics;				// A list of harmonic terms just for reading from/writing to the fields
	// Changes are applied as each field loses focus.
	private JTextField freqFields[];			// Later used as array holding the freq fields for each harmonic
    private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());
    private NumberFormat freqFormat;
	private JTextField ampFields[];
	private DecimalFormat ampFormat = new DecimalFormat("0.00000");
	private JTextField phaseFields[];
	private DecimalFormat phaseFormat = new DecimalFormat("0.0");
	private static final int harmonicCols = 10;
		private JButton deleteButtons[];
	private JPanel harmonicsPanel;
    private JScrollPane hScrollPane;
    
    // File handling 
	private String currentSaveDir = "";
	private String currentImportDir = "";
	private String currentExportDir = "";
	private BufferedWriter outBuffer = null;

	private LineBorder panelsBorder = new LineBorder(Utils.getGuiLineBorderColor(), 3);
	private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);

	// Parameters as numbers rather than components. Set in constructor then updated.
	private double frequency;
	private int sampleRate;
	private int duration;
	private double calcScale;
	private double manScale;
	private float gainDB;
	private double progressionX;
	private double noisePeak;
	private HarmonicList.HarmonicSortBy currentSort;		// Keeps track of sort order in HarmonicList.

	SynthesisParameters(FRTmain parentGUI) {

		//Uses vertical boxes to arrange the main components - Display, Sound and Presets

		mainGUI = parentGUI;
		ourWindow = this;
		
		// Enter anywhere in the main window's root pane triggers Redraw. mainGUI must already be
		// inside a root pane.
		SwingUtilities.getRootPane(mainGUI).setDefaultButton(buttonRedraw);
		// Initialise volume.
		float gain = volumeSlider.getValue();
		// The dB gain starts from the slider's initial value of 10 on its 0 to 100 scale.
		gainDB = Utils.convertGainToDB(gain);

		// Initialise the current sort variable
		currentSort = HarmonicList.HarmonicSortBy.FREQUENCYUP;

		// Initialise the frequency number format, used to format the panel frequencies and as a template for other format code.
        freqFormat = NumberFormat.getInstance(Locale.getDefault());
        // Frequencies show at least 1 and at most 5 decimals. E.g. 2 shows as "2.0" and 1.234567
        // as "1.23457", in the default locale.
        freqFormat.setMaximumFractionDigits(5);
        freqFormat.setMinimumFractionDigits(1);

        // Add tooltips
		scaleFactorLabel.setToolTipText(scaleTip);							// Tool Tips
		scaleFactorField.setToolTipText(scaleTip);
		scaleManButton.setToolTipText(scaleManTip);
		scaleAutButton.setToolTipText(scaleAutTip);
		autScaleLabel.setToolTipText(autScaleTip);
		soundFrequencyLabel.setToolTipText(soundFrequencyTip);
		soundFrequencyField.setToolTipText(soundFrequencyTip);
		sampleRateLabel.setToolTipText(sampleRateTip);
		sampleRateField.setToolTipText(sampleRateTip);
		sampleSizeLabel.setToolTipText(sampleSizeTip);
		sampleSizeField.setToolTipText(sampleSizeTip);
		durationLabel.setToolTipText(durationTip);
		durationSpinner.setToolTipText(durationTip);
		titleLabel.setToolTipText(titleTip);
		titleField.setToolTipText(titleTip);
		playSoundOnRedraw.setToolTipText(playSoundonRedrawTip);
		buttonSoundPlay.setToolTipText(buttonSoundPlayTip);
		buttonSoundStop.setToolTipText(buttonSoundStopTip);
		buttonSave.setToolTipText(buttonSaveTip);
		buttonToAnalysis.setToolTipText(buttonToAnalysisTip);
		volumeSlider.setToolTipText(volumeSliderTip);
		volumeLabel.setToolTipText(volumeSliderTip);
		displayRefFig.setToolTipText(displayRefFigTip);
		displayRefVectors.setToolTipText(displayRefVectorsTip);
		displayRefCircles.setToolTipText(displayRefCirclesTip);
		displayConFig.setToolTipText(displayConFigTip);
		displayConVerticals.setToolTipText(displayConVertTip);
		displayConDC.setToolTipText(displayConDCTip);
		displayComponents.setToolTipText(displayComponentsTip);
		displaySpectrum.setToolTipText(displaySpectrumTip);
		harmonicsLabel.setToolTipText(harmonicsTip);
		harmonicsSpinner.setToolTipText(harmonicsTip);
		buttonPopulateSt.setToolTipText(buttonPopulateStTip);
		buttonPopulateSq.setToolTipText(buttonPopulateSqTip);
		buttonPopulateTr.setToolTipText(buttonPopulateTrTip);
		buttonRedraw.setToolTipText(buttonRedrawTip);
		autoRedraw.setToolTipText(autoRedrawTip);
		buttonAdd.setToolTipText(buttonAddTip);
		buttonImport.setToolTipText(buttonImportTip);
		buttonExport.setToolTipText(buttonExportTip);
		buttonClearPhases.setToolTipText(buttonClearPhasesTip);
		linButton.setToolTipText(buttonLinTip);
		expButton.setToolTipText(buttonExpTip);
		progressionXfield.setToolTipText(progressionXtip);
		noiseOn.setToolTipText(noiseTip);
		noiseLabel.setToolTipText(noiseTip);
		noisePeakField.setToolTipText(noiseTip);
		buttonFreqHeader.setToolTipText("Sort harmonics by ascending or descending frequency");
		buttonAmplHeader.setToolTipText("Sort harmonics by ascending or descending amplitude");
		buttonPhaseHeader.setToolTipText("Sort harmonics by ascending or descending phase");

		//Redraw button starts enabled.
		buttonRedraw.setEnabled(true);

		//Display Panel
		JPanel scalePanel = new JPanel(flowLayoutLeft);
		// Manual scale must be at least 0.1 (see scaleListener); it has no upper limit.
		manScale = 100.0;		// Start with large scale value so user must reduce to see anything.
		scaleFactorField.setColumns(5);
		scaleFactorField.setText(freqFormat.format(manScale));		// Same field format as frequencies
		scaleGroup.add(scaleManButton);
		scaleGroup.add(scaleAutButton);
		scaleAutButton.setSelected(true);
		    scaleFactorField.addFocusListener(scaleListener);
		    scaleFactorField.setName("ScaleField");
		    scaleAutButton.addFocusListener(scaleListener);
		    scaleAutButton.setName("ScaleAut");
		    scaleManButton.addFocusListener(scaleListener);
		    scaleManButton.setName("ScaleMan");
		// Add components to scale panel
      	scalePanel.add(scaleLabel);
		scalePanel.add(scaleAutButton);
    // calcScale is still 0 here, so the label reads 0.00 in default-locale format until
    // setAutoScale replaces it.
    autScaleLabel.setText(String.format("%.2f", calcScale));	// calcScale is not calculated yet at this point.
		scalePanel.add(autScaleLabel);
		scalePanel.add(scaleManButton);
		scalePanel.add(scaleFactorLabel);
		scalePanel.add(scaleFactorField);

		//Display checkboxes and button
		JPanel figuresPanel = new JPanel();				// Panel to hold figure,vector,circle etc, checkboxes
		    figuresPanel.setLayout(new GridLayout(3,3));
		    figuresPanel.add(displayRefFig); 
		    figuresPanel.add(displayConFig); 
		    figuresPanel.add(displayComponents);
		    figuresPanel.add(displayRefVectors); 	
		    figuresPanel.add(displayConVerticals);
		    figuresPanel.add(displaySpectrum);
		    figuresPanel.add(displayRefCircles);		
		    figuresPanel.add(displayConDC);

		// Set visible / enabled.
		displayRefFig.setSelected(true);
		displayRefVectors.setSelected(true);
		displayRefCircles.setSelected(false);
		displayConFig.setSelected(false);
		displayConVerticals.setSelected(true);
		// The constructor options stay disabled while Constructor Figure is unticked; its listener
		// enables them.
		displayConVerticals.setEnabled(false);
		displayConDC.setSelected(true);
		displayConDC.setEnabled(false);
		displayComponents.setSelected(true);
		displaySpectrum.setSelected(true);
		autoRedraw.setSelected(true);

		// Add action listeners. Trigger a redraw if auto is ticked.

		displayRefFig.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if(displayRefFig.isSelected()){
					displayRefVectors.setEnabled(true);
					// Circles are only enabled while both the reference figure and its vectors are
					// shown.
					if(displayRefVectors.isSelected()) {displayRefCircles.setEnabled(true);}
					else {displayRefCircles.setEnabled(false);}
				}
				else {							// Reference Figure not displayed so roll up the reference circles and vectors. Changing values for these will do nothng.
					displayRefVectors.setEnabled(false);
					displayRefCircles.setEnabled(false);
				}
				if(autoRedraw.isSelected()) {reDrawActions();}
			}
		});

		displayRefVectors.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if(displayRefVectors.isSelected()) {displayRefCircles.setEnabled(true);}
				else {displayRefCircles.setEnabled(false);}
				if(autoRedraw.isSelected()) {reDrawActions();}
			}
		});

		displayRefCircles.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if(autoRedraw.isSelected()) {reDrawActions();}
			}
		});

		displayConFig.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if(displayConFig.isSelected()) {
					displayConVerticals.setEnabled(true);
					displayConDC.setEnabled(true);
				}
				else {
					displayConVerticals.setEnabled(false);
					displayConDC.setEnabled(false);
				}
				if(autoRedraw.isSelected()) {reDrawActions();}
			}
		});

		displayConVerticals.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if(autoRedraw.isSelected()) {reDrawActions();}
			}
		});

		displayConDC.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if(autoRedraw.isSelected()) {reDrawActions();}
			}
		});

		displayComponents.addActionListener(componentSpectrumListener);
		displaySpectrum.addActionListener(componentSpectrumListener);

		//Do a redraw using the current parameters
		JPanel redrawPanel = new JPanel(flowLayoutLeft); 
		buttonRedraw.setPreferredSize(new Dimension(80,20));
		buttonRedraw.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				buttonRedraw.requestFocus();
				reDrawActions();
			}
		});
		
		redrawPanel.add(buttonRedraw);
			//Auto Redraw check box
		redrawPanel.add(autoRedraw);

		//Place display panels in a vertical Box
		Box displayPanel = Box.createVerticalBox();		// Box to enclose the panels for layout
		TitledBorder displayTitle = new TitledBorder(panelsBorder, "Display", TitledBorder.LEFT, TitledBorder.CENTER);
		displayPanel.setBorder(displayTitle);
		    displayPanel.add(figuresPanel);				// Panel containing the Display controls - components, spectrum, etc.
		    displayPanel.add(scalePanel);
		    displayPanel.add(redrawPanel);
		    
		//Sound Panels - Sound frequency, sample rate, duration, volume, title, save and send to analysis

		JPanel soundFreqPanel = new JPanel(flowLayoutLeft); 								//Sound clip length and frequency below							
		frequency = 440.0;				// Starting frequency, Concert A4
		soundFrequencyField.setColumns(5);
		soundFrequencyField.setText(String.format("%.1f", frequency));
		soundFrequencyField.setHorizontalAlignment(SwingConstants.LEFT);
		soundFrequencyField.setCaretPosition(0);							// For long text. User input should not be a problem
		soundFrequencyField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent f){
				SwingUtilities.invokeLater(new Runnable() {					// Immediate invocation throws selection at caret position
		            public void run() {
		        		JTextField field = (JTextField) f.getSource(); 		//Cast
		                field.selectAll();
		            }
		        });
			}
			
			public void focusLost(FocusEvent f){
				// A temporary loss, for example to the message dialog or another window, is
				// skipped. The value is checked only when focus moves permanently to another
				// component.
				if(f.isTemporary()){
					return;                                             // Dont use co-ords as may be disabled for an input field
				}
				JTextField field = (JTextField) f.getSource(); 			//Cast
		        double tmp = 0.0;                                       // Initialise
                tmp = Utils.parseLocalDouble(field.getText());
                // NaN from parseLocalDouble is treated as unparsable text. Values outside 1 to
                // 20000 Hz are rejected, and frequency keeps its old value.
                if (Double.isNaN(tmp)){
                    JOptionPane.showMessageDialog(mainGUI, "Invalid number in frequency field");
                }
                else if (tmp < 1.0 || tmp > 20000.0){
                    JOptionPane.showMessageDialog(mainGUI, "Frequency must be between 1Hz and 20kHz.");
                }
                else if (tmp != frequency) {        // Changed: redraw the waveform if it exists.
                    // Only a real change recalculates, so leaving the field unchanged does not
                    // replay the sound.
                    frequency = tmp;

                    if (synthesis != null){
                        synthesis.recalculate(false, true, playSoundOnRedraw.isSelected ());
			        }
                }
			}
		});
		
		sampleRate = 44000;
		sampleRateField.setColumns(6);
		sampleRateField.setText(String.valueOf(sampleRate));
		sampleRateField.setHorizontalAlignment(SwingConstants.LEFT);
		sampleRateField.setCaretPosition(0);								// Long text
		sampleRateField.addFocusListener(new FocusListener(){
			public void focusGained(final FocusEvent f){
				SwingUtilities.invokeLater(new Runnable() {					// Immediate invocation throws selection at caret position
		            public void run() {
		        		JTextField field = (JTextField) f.getSource(); 		//Cast
		                field.selectAll();
		            }
		        });
			}
			
			public void focusLost(FocusEvent f){
				if(f.isTemporary()){
					return;                   								//  Dont use co-ords as may be disabled (if component triggered a button causing focus change); error otherwise.

				}	
				JTextField field = (JTextField) f.getSource(); 				//Cast
				int tmp = 0;
		        try{
                    tmp = Integer.parseInt(field.getText());
		        }
		        catch(NumberFormatException n){
                    JOptionPane.showMessageDialog(mainGUI, "Invalid number in sample rate field");
                    return;
			    }

                // Limits are 2 to 440000 samples per second. Text with grouping separators or
                // decimals fails parseInt above.
                if(tmp < 2 || tmp > 440000){
		            JOptionPane.showMessageDialog(mainGUI, "Sample rate must be between 2 and 440 000.");
			    }
                else if (tmp != sampleRate){							// Only write if value changes. If user presses enter twice!

                    sampleRate = tmp;

                    if (synthesis != null){
                        synthesis.recalculate(false, true, playSoundOnRedraw.isSelected ());
			        }
                }
			}

		});
		// Index 1 selects 16 bits from {8,16,24,32}.
		sampleSizeField.setSelectedIndex(1);
		
		// For Duration
		((JSpinner.DefaultEditor)durationSpinner.getEditor()).getTextField().addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent f){}				// Do nothing
			
			public void focusLost(FocusEvent f){
				if(f.isTemporary()){
					return;                										// Dont use co-ords as may be disabled for an input field
				}
				// The listener sits on the spinner's text field, so the value is compared when
				// that editor loses focus. Duration is limited to 1 to 10 s by its model.
				int newDuration = (int)durationSpinner.getValue();

				if(newDuration != duration){											//Only write if value changes. If user presses enter twice!
					duration = newDuration;
                    if (synthesis != null) {
                        synthesis.recalculate(false, true, playSoundOnRedraw.isSelected());
                    }
				}
			}

		});
		// Set after the listener is attached; setValue alone does not move focus, so no
		// recalculation runs here.
		duration = 1;						// Starting value
		durationSpinner.setValue(duration);

		soundFreqPanel.add(soundFrequencyLabel);
		soundFreqPanel.add(soundFrequencyField);
		soundFreqPanel.add(sampleRateLabel);
		soundFreqPanel.add(sampleRateField);
		soundFreqPanel.add(sampleSizeLabel);
		soundFreqPanel.add(sampleSizeField);
		soundFreqPanel.add(durationLabel);
		soundFreqPanel.add(durationSpinner);

		//Sound volume control
		volumeSlider.setPaintTicks(false);
		volumeSlider.addChangeListener(new VolumeListener());
		volumeSlider.setPaintLabels(false);
		JPanel volumePlayPanel = new JPanel(flowLayoutLeft);
		volumePlayPanel.add(volumeLabel);
		volumePlayPanel.add(volumeSlider);
		playSoundOnRedraw.setSelected(true);
		volumePlayPanel.add(playSoundOnRedraw);
		buttonSoundPlay.setEnabled(false);
		buttonSoundPlay.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// Play and Stop are enabled only through setEnDisableSoundStart/Stop, and
				// synthesisClosed disables them, so synthesis is expected to be non-null when they
				// are clicked.
				synthesis.getWave().asyncPlay();
			}
		});
		buttonSoundStop.setEnabled(false);
		buttonSoundStop.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				synthesis.getWave().stopSound();
			}
		});
		volumePlayPanel.add(buttonSoundPlay);
		volumePlayPanel.add(buttonSoundStop);

		buttonSave.setEnabled(false);
		buttonSave.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(synthesis != null){
					// Each chooser starts in the user's home folder until a file has been picked,
					// then in that file's folder.
					if(currentSaveDir == ""){currentSaveDir = System.getProperty("user.home");}
					JFileChooser outFileChooser = new JFileChooser(currentSaveDir);
					outFileChooser.setDialogTitle("Save to File");
					outFileChooser.setApproveButtonText("Save");
					// An open dialog relabelled "Save" is used, so the chosen file must be typed
					// or picked; nothing here adds a .wav extension.
					int outfolderChoice = outFileChooser.showOpenDialog(mainGUI);
					if(outfolderChoice != JFileChooser.APPROVE_OPTION){return;}		// Cancelled 
					File saveFile = outFileChooser.getSelectedFile();			// getSelectedFile does not give absolute path
					currentSaveDir = saveFile.getParent();						// Update and remember new path for next time.
					// Check the file does not exist
					if(saveFile.exists()){							
						int newOverwriteSelection = JOptionPane.showConfirmDialog(mainGUI, newOverwriteDialog, "That File Already Exists - overwrite it?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						// Only an explicit No cancels; closing the dialog returns -1 and the
						// file is overwritten.
						if(newOverwriteSelection == JOptionPane.NO_OPTION){return;}						// Resolves to the user choosing no.
					}
					// Write output waveform
					// Add the list of harmonics and their values to the description that will be written whether typed or not
					String hString = "Frequency="+synthesis.getWave().getRealFrequency()+"Hz. Harmonics";
					// Harmonics are listed with zero-based indices in the list's current order,
					// e.g. " 0: Freq.=1.0 Ampl.=1.0 Phase=0.0".
					for(int i=0;i<harmonics.getSize();i++){
						Harmonic h = harmonics.getHarmonicByIndex(i);
	 					hString += " "+i+": Freq.=";
					    hString += (h.getFreqFactor());
					    hString += " Ampl.=";
						hString += (h.getAmplitude());
					    hString += " Phase=";
						hString += (h.getPhase());
					}
				    // "\000" is a NUL character, ending the text inside its INFO sub-chunk.
				    hString += "\000";															// Add a harmonica string end character.
				    // Pads to an even length so the next sub-chunk starts on an even offset. E.g.
				    // 2 characters plus NUL is 3, so a second NUL makes 4.
				    if((hString.length() & 1) != 0){hString += "\000";}							// Pad to even length for word boundary? Not actually needed..
				    // The title goes into the INAM tag; an empty title still yields a 2-byte tag
				    // (NUL plus pad).
				    String dString = titleField.getText() + "\000";
				    if((dString.length() & 1) != 0){dString += "\000";}							// Same for description string
				    // Bytes of the LIST chunk as written by writeTags: "LIST" and its size (8),
				    // "INFO" (4), "INAM" and size (8), the title, "ICMT" and size (8), the
				    // harmonics text, i.e. 28 + h + d. E.g. h = 50 and d = 10 give 88. This must
				    // stay in step with writeTags or the RIFF size will be wrong.
				    int tagsLength = 4 + 8 + 8 + hString.length() + 8 + dString.length();	// Tag bytes: LIST, INFO, INAM and ICMT headers plus strings.
					try(FileOutputStream out = new FileOutputStream(saveFile))
					{
				        // The sound bytes are written as they are; their length must match the
				        // sample size and rate written in the header below.
				        byte[] sound = synthesis.getWave().getSound();
				        //Header details.
				        int bytesPSample = synthesis.getWave().getBytesPerSample();
				        // Mono only, so byte rate and block align below are simply rate times
				        // bytes per sample.
				        int channels = 1;							// Only deal with one channel.
				        int bits = bytesPSample * 8;								// Only dealing with 1 channel for the moment.
				        int waveChunkSize = 16;
				        // Value for the RIFF size field, which counts everything after its own 8
				        // bytes: "WAVE", the fmt sub-chunk and the "data" header with its length
				        // (4+8+16+8 = 36 after the RIFF size), plus the samples
				        // and tags. E.g. 88000 sample bytes and tagsLength 88 give 88124.
				        int fileSize = sound.length + tagsLength + 36; 				// Total file size, is data + 12 + 8 + 16 bytes PCM sub-chunk (NB LE)!
					    out.write("RIFF".getBytes());								// 0
					    write4ByteValueLE(out, fileSize);
					    out.write("WAVEfmt ".getBytes());							// 8
					    write4ByteValueLE(out, waveChunkSize);						// 16
					    // Format code 1 marks uncompressed PCM samples.
					    write2ByteValueLE(out, 1);									// 20		
					    write2ByteValueLE(out, channels);							// 22
					    write4ByteValueLE(out, sampleRate);							// 24		
					    // Byte rate. E.g. 44000 Hz, one channel, 2 bytes per sample gives 88000
					    // bytes per second.
					    write4ByteValueLE(out, sampleRate * channels * bytesPSample);//28	
					    // Block align: bytes per sample frame, e.g. 2 for 16-bit mono.
					    write2ByteValueLE(out, channels * bytesPSample);		//32		// Bytes per sample * channels
					    // Bits per sample follow the wave's bytes per sample, e.g. 2 bytes gives
					    // 16.
					    write2ByteValueLE(out, bits);								//34		// Bits per sample
					    out.write("data".getBytes());								// 36		// Start of DATA sub_chunk
					    write4ByteValueLE(out, sound.length);						// 40
					    out.write(sound);												// 44
					    // Add tags
					    writeTags(out, hString, dString);
					    out.flush();
					    out.close();
					}
					catch (IOException ex){
						JOptionPane.showMessageDialog(mainGUI, "Output File: IO Exception opening sound file for write");
					}		
				}			
			}
		});
		JPanel titlePanel = new JPanel(flowLayoutLeft); 
		titlePanel.add(titleLabel);
		titlePanel.add(titleField);
		titlePanel.add(buttonSave);
		buttonToAnalysis.setEnabled(false);
		buttonToAnalysis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				byte[] sound = synthesis.getWave().getSound();
				// Get the window
				AnalysisParameters analysisParams = mainGUI.getAnalysisParamsWindow();
				// Sends the raw bytes with the rate from this panel and the bit size they were made with.
				analysisParams.waveFromSynthesis(sound, sampleRate, synthesis.getWave().getBytesPerSample() * 8);
			}
		});

		JPanel soundButtonsPanel = new JPanel(flowLayoutLeft);
				soundButtonsPanel.add(buttonToAnalysis);
		Box soundPanel = Box.createVerticalBox();						// Box to enclose the panels for layout
		TitledBorder soundTitle = new TitledBorder(panelsBorder, "Sound", TitledBorder.LEFT, TitledBorder.CENTER);
		soundPanel.setBorder(soundTitle);										// Container for sound parameter panels
		    soundPanel.add(soundFreqPanel);
		    soundPanel.add(volumePlayPanel);
		    soundPanel.add(titlePanel);
	    	soundPanel.add(soundButtonsPanel);
	    		 
		//Presets Panel for presets and argument controls
		JPanel presetsShapesPanel = new JPanel(flowLayoutLeft);							// Panel containing the populate buttons and # harmonics etc.
		presetsShapesPanel.add(harmonicsLabel);
		presetsShapesPanel.add(harmonicsSpinner);
		presetsShapesPanel.add(buttonPopulateSt);		
		presetsShapesPanel.add(buttonPopulateSq);		
		presetsShapesPanel.add(buttonPopulateTr);
		//Action for these buttons clears the current harmonics and generates a new set
	      buttonPopulateSt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				HarmonicList ourHarmonics = mainGUI.getHarmonicList();
				ourHarmonics.clearHarmonicList();
				// Replaces the whole list. The count comes from the spinner; the progression type
				// and x are passed as well.
				ourHarmonics.makeSawtooth((int)harmonicsSpinner.getValue(),getProgressionLin(), progressionX);
				// Create the appropriate components on display.
				createHaFields();
				if (autoRedraw.isSelected()) {reDrawActions();}
			}
		});
		//Action for these buttons clears the current harmonics and generates a new set
		buttonPopulateSq.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e){
				HarmonicList ourHarmonics = mainGUI.getHarmonicList();
				ourHarmonics.clearHarmonicList();
				ourHarmonics.makeSquare((int)harmonicsSpinner.getValue(),getProgressionLin(), progressionX);
				// Create the appropriate components on display.
				createHaFields();
				if (autoRedraw.isSelected()) {reDrawActions();}
			}
		});
		buttonPopulateTr.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e){					
				HarmonicList ourHarmonics = mainGUI.getHarmonicList();
				ourHarmonics.clearHarmonicList();
				// Triangle takes only the count, and its button is disabled while x**n is
				// selected.
				ourHarmonics.makeTriangle((int)harmonicsSpinner.getValue());		
				// Add the triangle harmonics
				createHaFields();
				if (autoRedraw.isSelected()) {reDrawActions();}
			}
		});
		
		progressionGroup.add(linButton);
		progressionGroup.add(expButton);
		linButton.setSelected(true);
		linButton.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {
				if (linButton.isSelected()) {
					progressionXfield.setEnabled(false);
					buttonPopulateTr.setEnabled(true);
				}
				else {
					progressionXfield.setEnabled(true);		// Cannot make a x^n triangular waveform.
					buttonPopulateTr.setEnabled(false);
				}
				if (autoRedraw.isSelected()) {reDrawActions();}
			}
			});
		progressionXfield.setColumns(5);
		progressionXfield.setEnabled(false);		// Start with linear progression selected
		// Initial x for the x**n progression; accepted range is 0.01 to 10.
		progressionX = 0.9;
		expButton.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {
				if (expButton.isSelected()) {
					progressionXfield.setEnabled(true);
					buttonPopulateTr.setEnabled(false);
				}
				else {
					progressionXfield.setEnabled(false);		
					buttonPopulateTr.setEnabled(true);
				}
				if (autoRedraw.isSelected()) {reDrawActions();}
			}
		});
		progressionXfield.setText(String.format("%.1f", progressionX));		// Starting value
		progressionXfield.setHorizontalAlignment(SwingConstants.LEFT);
		progressionXfield.setCaretPosition(0);
		progressionXfield.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent f){
				SwingUtilities.invokeLater(new Runnable() {					// Immediate invocation throws selection at caret position
		            public void run() {
		        		JTextField field = (JTextField) f.getSource(); 		//Cast
		                field.selectAll();
		            }
		        });
			}
			
			public void focusLost(FocusEvent f){
				if(f.isTemporary()){
					return;                										// Dont use co-ords as may be disabled for an input field
				}
				JTextField field = (JTextField) f.getSource(); 			// Cast
		        double tmp = 0.0;                									// Initialise
                tmp = Utils.parseLocalDouble(field.getText());
                if (Double.isNaN(tmp)){
                    JOptionPane.showMessageDialog(mainGUI, "Invalid number in progression x field");
                    return;
			    }
                // Out-of-range or unparsable x leaves progressionX unchanged and skips any redraw.
                if (tmp < 0.01 || tmp > 10.0){
                    JOptionPane.showMessageDialog(mainGUI, "x must be between 0.01 and 10.");
                    return;
			    }									// Changed: redraw the waveform if it exists
                if (tmp != progressionX) {

                    progressionX = tmp;

                    if (synthesis != null){
                        // With Auto ticked, a changed x is applied here and again by reDrawActions
                        // below.
                        synthesis.recalculate(true, true, playSoundOnRedraw.isSelected());
                    }
			    }

				if (autoRedraw.isSelected()) {reDrawActions();}
			}
		});
		// Noise
		noiseOn.setSelected(false);
		noisePeakField.setColumns(5);
		noisePeakField.setEnabled(false);
		noiseOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 if(!noiseOn.isSelected()) {noisePeakField.setEnabled(false);}
				 else{  noisePeakField.setEnabled(true);}
				 if (autoRedraw.isSelected()) {reDrawActions();}
 				}
			});
		
		noisePeak = 0.8;			// Initialisation
		noisePeakField.setColumns(5);
		noisePeakField.setText(String.format("%.1f", noisePeak));		// Starting value
		noisePeakField.setHorizontalAlignment(SwingConstants.LEFT);
		noisePeakField.setCaretPosition(0);
		noisePeakField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent f){
				SwingUtilities.invokeLater(new Runnable() {					// Immediate invocation throws selection at caret position
		            public void run() {
		        		JTextField field = (JTextField) f.getSource(); 		//Cast
		                field.selectAll();
		            }
		        });
			}
			
			public void focusLost(FocusEvent f){
				if(f.isTemporary()){
					return;                										// Dont use co-ords as may be disabled for an input field
				}
				JTextField field = (JTextField) f.getSource(); 			//Cast
		        double tmp = 0.0;                									// Initialise
                tmp = Utils.parseLocalDouble(field.getText());
                if (Double.isNaN(tmp)){
                    JOptionPane.showMessageDialog(mainGUI, "Invalid number in Noise Peak field");
                        // Invalid peak text keeps focus in the field, so the user must correct it
                        // before moving on.
                        field.requestFocus();
        			    field.selectAll();
                        return;
        		    }
                // Peak must be 0 to 2 inclusive.
                if (tmp < 0.0 || tmp > 2.0){
                    JOptionPane.showMessageDialog(mainGUI, "Noise Peak must be between 0 and 2.");
                        field.requestFocus();
        			    field.selectAll();
                        return;
        			    }									// Changed: redraw the waveform if it exists
                if (tmp != noisePeak) {
			        
                    noisePeak = tmp;

                    // Unlike frequency and sample rate, a changed peak recalculates only when Auto
                    // is ticked.
                    if (synthesis != null && autoRedraw.isSelected()){
                        synthesis.recalculate(true, true, playSoundOnRedraw.isSelected());
                    }
			    }
			}
		});
		
		JPanel progressionNoisePanel = new JPanel(flowLayoutLeft);
		progressionNoisePanel.add(progressionLabel);
		progressionNoisePanel.add(linButton);
		progressionNoisePanel.add(expButton);
		progressionNoisePanel.add(progressionXlabel);
		progressionNoisePanel.add(progressionXfield);
		progressionNoisePanel.add(noiseOn);
		progressionNoisePanel.add(noiseLabel);
		progressionNoisePanel.add(noisePeakField);

		Box presetsPanel = Box.createVerticalBox();						// Box to enclose the panels for layout
		TitledBorder presetsTitle = new TitledBorder(panelsBorder, "Presets", TitledBorder.LEFT, TitledBorder.CENTER);
		presetsPanel.setBorder(presetsTitle);										
		presetsPanel.add(presetsShapesPanel);						// Panel containing the populate buttons and # harmonics etc.
		presetsPanel.add(progressionNoisePanel);

		//The Harmonic List Panel
		// List of all the harmonics. Adding a harmonic adds it to the HarmonicList and then a new field to the panels initiated with default values.
		// Delete removes the harmonic from the list. Stored values read from file etc. are used to initialise the harmonic.
		// The HarmonicList is referred to for the defining parameters in the synthesis, does not use the fields.
		// The fields are used simply to read and write their parameters into the actual list.
		// Changes to the fields are sensed by the focus lost listener and applied when a change is detected - done on field loss of focus to avoid use of key events.
		// Generally use a grid bag layout for the panels.
		  		
		buttonAdd.addActionListener(new ActionListener() {		// Adds a new terms to the list and trigger redraw
			public void actionPerformed(ActionEvent e){
				int i;
				HarmonicList ourHarmonics = mainGUI.getHarmonicList();
				i = ourHarmonics.getSize();
				// Needs a non-empty list. The delete listener never removes the last harmonic, so
				// i-1 is at least 0.
				double lastFreq = ourHarmonics.getHarmonicByIndex(i-1).getFreqFactor(); // List counts from 0.
				// The new row's factor is one above the last row in the current sort order. E.g.
				// last 5 gives 6; when sorted descending the last row is the smallest.
				ourHarmonics.addHarmonic(new Harmonic(lastFreq+1, 0.0, 0.0));
				// freq in addHarmonic is the multiplier of the lowest frequency.
				createHaFields();
				if (autoRedraw.isSelected()) {reDrawActions();}

				}
		});
		
		buttonImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				if(currentImportDir == ""){currentImportDir = System.getProperty("user.home");}
				JFileChooser openChooser = new JFileChooser(currentImportDir);
				openChooser.setDialogTitle("Read Parameters from File");
				
				int openChoice = openChooser.showOpenDialog(mainGUI);
				if(openChoice != JFileChooser.APPROVE_OPTION){return;}		// Cancelled.
				File chosenOpenFile = openChooser.getSelectedFile();		// getSelectedFile does not give absolute path
				currentImportDir = chosenOpenFile.getParent();				// Update and remember new path for next time.
				
				SynthImport fileIn = new SynthImport(mainGUI, chosenOpenFile);
				// The current list is replaced only when the file reads successfully; a failed
				// read leaves it untouched.
				if(fileIn.readFile()){
					HarmonicList ourHarmonics = mainGUI.getHarmonicList();
					// The old list is emptied before the imported one is installed through
					// setHarmonicsList.
					ourHarmonics.clearHarmonicList();
					ourHarmonics = fileIn.getHarmonics();			// Ignore title for now
					mainGUI.setHarmonicsList(ourHarmonics);
					// Redraw
					createHaFields();
					if (autoRedraw.isSelected()) {reDrawActions();}
				}
			}
		});		

		buttonExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				if(currentExportDir == ""){currentExportDir = System.getProperty("user.home");}
				JFileChooser expChooser = new JFileChooser(currentExportDir);			// File chooser
				expChooser.setDialogTitle("Save Parameters to File");
				int expChoice = expChooser.showSaveDialog(mainGUI);
				if(expChoice != JFileChooser.APPROVE_OPTION){return;}	// Cancelled 
				File saveFile = expChooser.getSelectedFile();			// getSelectedFile does not give absolute path
				currentExportDir = saveFile.getParent();				// Update and remember new path for next time.

				// Check the file does not exist
				if(saveFile.exists()){							
					int newOverwriteSelection = JOptionPane.showConfirmDialog(mainGUI, newOverwriteDialog, "That File Already Exists - overwrite it?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
											if(newOverwriteSelection == JOptionPane.NO_OPTION){return;}		// Resolves to the user choosing no.
				}										

				try {
				    // createNewFile has no effect on an existing file; the FileOutputStream below
				    // truncates it.
				    saveFile.createNewFile();										//Error output handled by try catch block
				    String path = saveFile.getAbsolutePath();
				    Writer outWriter = new BufferedWriter(new OutputStreamWriter(
					      new FileOutputStream(path), StandardCharsets.UTF_8));
				    outBuffer = new BufferedWriter(outWriter);
				}
				catch (IOException ex){
					JOptionPane.showMessageDialog(mainGUI, "Output File: IO Exception opening file for write");
				    return;
				}
				try{
					// Locales here
					Locale here = Locale.getDefault();
                    // Chooses the column separator from the default format locale's decimal
                    // separator, so numbers with a comma decimal stay in one column.
                    char decSep = new DecimalFormatSymbols(Locale.getDefault(Locale.Category.FORMAT)).getDecimalSeparator();
                    String sep = ","; // Excel separator.
                    if (",".equals(new String(new char[] {decSep}))){
                        sep = ";";
                    }

                    // A leading sep= line tells spreadsheet readers which separator the file uses.
                    outBuffer.write("sep=" + sep + "\n");       // Specify ';' as the data separator if comma is the decimal separator.
					
					String buffer;
					// Function description
					buffer = titleField.getText();
				    outBuffer.write("Description"+ sep +buffer+ "\n");
					// Frequency etc. on one line
				    outBuffer.write("Frequency"+ sep + frequency + sep + sampleRate + "\n");
				    outBuffer.write("Noise"+ sep + noiseOn.isSelected() + sep + noisePeak + "\n");
				    outBuffer.write("Frequency"+ sep  +"Amplitude"+ sep  +"Phase"+"\n"); 
					// Harmonic frequency factors
					HarmonicList freqResults = mainGUI.getHarmonicList();
					
					for(int i=0;i<freqResults.getSize();i++){
					    buffer = "";
					    // %f with the default locale gives six decimals and the local separator,
					    // e.g. 0.5 becomes "0.500000" or "0,500000".
					    buffer = buffer + String.format(here, "%f", freqResults.getHarmonicByIndex(i).getFreqFactor()) + sep;
					    buffer = buffer + String.format(here, "%f", freqResults.getHarmonicByIndex(i).getAmplitude()) + sep;
					    // Phase is exported in degrees, as the list holds it.
					    buffer = buffer + String.format(here, "%f", freqResults.getHarmonicByIndex(i).getPhase())+"\n";
					    outBuffer.write(buffer);
					}
					 
					outBuffer.flush();
		            outBuffer.close();
				}
				catch (Exception ex) {
		            JOptionPane.showMessageDialog(mainGUI, "Output File: IO Exception writing file");
		            try {
		                outBuffer.close();
		            } catch (IOException exc) {
		                // The write has already failed and been reported.
		            }
		        }			
			}
		});		
		
		buttonClearPhases.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				HarmonicList ourHarmonics = mainGUI.getHarmonicList();
				for(int i=0;i<ourHarmonics.getSize();i++){
					Harmonic h = ourHarmonics.getHarmonicByIndex(i);
					h.setPhase(0);
				}
				// update the frequency fields
				createHaFields();
				if (autoRedraw.isSelected()) {reDrawActions();}


				
			}
		});
		
		//Panel for the buttons
		JPanel okPanel = new JPanel();   
			okPanel.add(buttonImport);
			okPanel.add(buttonExport);
			okPanel.add(buttonAdd);
			okPanel.add(buttonClearPhases);

		Box top = Box.createVerticalBox();			// Contains the header, not part of the scrolling panel
			top.add(displayPanel);
			top.add(soundPanel);
			top.add(presetsPanel);
			top.add(okPanel);
		
		Dimension buttonSize = new Dimension(120,20);
		// Header buttons placed on the harmonics panel in createHaFields.
		// Use JButtons to allow clicking on them to sort. Make all the same size: 120 x 20
		buttonFreqHeader.setText(frequencyHeader+sortUpArrow);
		buttonFreqHeader.setPreferredSize(buttonSize);
		buttonFreqHeader.addActionListener(sortButtonsListener);
		buttonAmplHeader.setText(amplitudeHeader);
		buttonAmplHeader.setPreferredSize(buttonSize);
		buttonAmplHeader.addActionListener(sortButtonsListener);
		buttonPhaseHeader.setText(phaseHeader);
		buttonPhaseHeader.setPreferredSize(buttonSize);
		buttonPhaseHeader.addActionListener(sortButtonsListener);
		    
		// create the phase, frequency and amplitude entry fields
		createHaFields();		// Reads values from the list of harmonics.
		
		// Add a border panel and the top Box. Then harmonics Panel is stored in the window for later updating and redrawing
		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(hScrollPane, BorderLayout.CENTER);
	    // Rebuilds the list from the formatted field text, so stored values take the display
	    // precision. E.g. phase 0.7854 becomes 0.8 and amplitude 0.1234567 becomes 0.12346.
	    reCreateHarmonicList();
		if(synthesis != null){synthesis.recalculate(true, true, getPlayOnRedraw());}
	}
	
	/**
	 * Validates the harmonic fields, opens the synthesis window if needed, re-sorts and redisplays
	 * the list, then recalculates. Any unparsable field aborts silently; the field listener has
	 * already reported it.
	 */
	private void reDrawActions(){
		String errors = checkHarmonicInputs();				// Error check the harmonic fields
		if(!errors.equals("")){
			return;
		}		
        if (synthesis == null) {
            createSynthesisWindow();
        }
        // Sorting and then rebuilding the fields keeps row indices and field names aligned with
        // list positions.
        mainGUI.getHarmonicList().sortHarmonics(currentSort);
        createHaFields();
        // Disabled during recalculation; setEnDisableRedraw restores it.
        buttonRedraw.setEnabled(false);
        // Any playing sound is stopped before the wave is rebuilt.
        synthesis.getWave().stopSound();
        synthesis.recalculate(true, true, playSoundOnRedraw.isSelected());
}

	/**
	 * Returns one line per unparsable field with its zero-based row, or "" when all parse. Assumes
	 * the field arrays are at least as long as the list, so createHaFields must run after every
	 * list change.
	 */
	private String checkHarmonicInputs(){
		harmonics = mainGUI.getHarmonicList();
		int size = harmonics.getSize();
		String errors = "";
		for(int i=0; i<size; i++) {
		

			try{
				// NumberFormat.parse reads from the start and may stop early, so text like "1.5x"
				// is accepted; empty text throws.
				genFormat.parse(freqFields[i].getText());
			}
			catch(Exception n){
				errors = errors + "Invalid number in frequency "+i+ "\n";
			}
			
			try{
				genFormat.parse(ampFields[i].getText());
			}
			catch(Exception n){
				errors = errors + "Invalid number in amplitude "+i+ "\n";
			}

			try{
				genFormat.parse(phaseFields[i].getText());
			}
			catch(Exception n){
				errors = errors + "Invalid number in phase "+i+ "\n";
			}
		}
		return errors;
	}
	
	
	/**
	 * Rebuilds every row from the HarmonicList and replaces the scroll pane. Old field and button
	 * objects are discarded, so references to them go stale.
	 */
	public void createHaFields() {		// Make sure called after the HListPanel is created.
		// Rebuilds the harmonics panel and its fields from the HarmonicList.
		                  
		harmonics = mainGUI.getHarmonicList();
		// The data are the harmonic frequencies (multiplicative factor not actual multiplied frequency), amplitudes and phases.
		int size = harmonics.getSize();
		// Keeps the preset count in step with the list; a following preset click regenerates that
		// many harmonics.
		harmonicsSpinner.setValue(size);								// Maintain the harmonics spinner at the correct value
		// Allocate space for the harmonic freq./ ampl. /phase fields and delete buttons
		freqFields = new JTextField[size];
		ampFields = new JTextField[size];
		phaseFields = new JTextField[size];
		deleteButtons = new JButton[size];
	
		// If not the first run remove the old panel, and make the new panel
		if(harmonicsPanel != null) {
			// The previous panel and scroll pane are removed first, so rebuilds do not stack
			// duplicates.
			remove(harmonicsPanel);
		}
		if(hScrollPane != null) {
			remove(hScrollPane);
		}
		// Set up the grid bag formats
		harmonicsPanel = new JPanel();
			TitledBorder hListTitle = new TitledBorder(panelsBorder, "Harmonics List",TitledBorder.LEFT, TitledBorder.CENTER);
		harmonicsPanel.setBorder(hListTitle);
		GridBagLayout harmonicsGrid = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.weightx = 0;
			c.weighty = 0;
			c.insets = new Insets(2, 2, 2, 2);
		harmonicsPanel.setLayout(harmonicsGrid);
		    //Added a scroll pane so very large lists of harmonics can be accessed.
		hScrollPane = new JScrollPane(harmonicsPanel);
			hScrollPane.setVerticalScrollBarPolicy(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			hScrollPane.setHorizontalScrollBarPolicy(
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Add the header titles - buttons on a button rows
		c.gridx = 1;
		c.gridy = 0;
		harmonicsPanel.add(buttonFreqHeader, c);
		c.gridx = 2;
		c.gridy = 0;
		harmonicsPanel.add(buttonAmplHeader, c);
		c.gridx = 3;
		c.gridy = 0;
		harmonicsPanel.add(buttonPhaseHeader, c);
		Dimension labelSize = new Dimension(40, 20);
		
		for(int i=0; i<size; i++) {
			// Labels for harmonic number, 40 x 20
			JLabel rowLabel = new JLabel(i+":", SwingConstants.RIGHT);
			rowLabel.setPreferredSize(labelSize);

			// Make the fields, need names for error messages: line starts at 0
			freqFields[i] = new JTextField();
			freqFields[i].setColumns(harmonicCols);
			freqFields[i].setText(freqFormat.format(harmonics.getHarmonicByIndex(i).getFreqFactor()));
			freqFields[i].setHorizontalAlignment(SwingConstants.LEFT);
			freqFields[i].setCaretPosition(0);
			freqFields[i].addFocusListener(fieldListener);
			// fieldListener decodes this name: first letter F/A/P for the column, rest for the
			// list index, e.g. "A3".
			freqFields[i].setName("F"+i);
			freqFields[i].setToolTipText("The freqency of the "+i+ Utils.ordinalSuffix(i) + " overtone, the N in sin(Nx).");

			ampFields[i] = new JTextField();
			ampFields[i].setColumns(harmonicCols);
			ampFields[i].setText(ampFormat.format(harmonics.getHarmonicByIndex(i).getAmplitude()));
			ampFields[i].setHorizontalAlignment(SwingConstants.LEFT);
			ampFields[i].setCaretPosition(0);
			ampFields[i].addFocusListener(fieldListener);
			ampFields[i].setName("A"+i);
			ampFields[i].setToolTipText("The amplitude of the "+i + Utils.ordinalSuffix(i) + " overtone, the 1/N in (1/N)*sin(Nx+P)");
			
			phaseFields[i] = new JTextField();
			phaseFields[i].setColumns(harmonicCols);
			phaseFields[i].setText(phaseFormat.format(harmonics.getHarmonicByIndex(i).getPhase()));
			phaseFields[i].setHorizontalAlignment(SwingConstants.LEFT);
			phaseFields[i].setCaretPosition(0);
			phaseFields[i].addFocusListener(fieldListener);
			phaseFields[i].setName("P"+i);
			phaseFields[i].setToolTipText("The phase shift in degrees of the " + i + Utils.ordinalSuffix(i) + " overtone, the P in sin(x+P).");
			
			// Button to delete the row.
			deleteButtons[i] = new JButton("Del.");
			deleteButtons[i].setPreferredSize(new Dimension(60, 20));
			// The delete listener parses this string back into the list index.
			deleteButtons[i].setActionCommand(String.valueOf(i));   // Give it unique order action command, allows getting index
			deleteButtons[i].addActionListener(hDeleteButtonsListener);
			deleteButtons[i].setToolTipText("Delete this row.");
			
			c.gridx = 0;
			c.gridy = i+1;
			harmonicsPanel.add(rowLabel, c);
			c.gridx = 1;
			c.gridy = i+1;
			harmonicsPanel.add(freqFields[i], c);
			ampFields[i].setPreferredSize(labelSize);
			c.gridx = 2;
			c.gridy = i+1;
			harmonicsPanel.add(ampFields[i], c);
			phaseFields[i].setPreferredSize(labelSize);
			c.gridx = 3;
			c.gridy = i+1;
			harmonicsPanel.add(phaseFields[i], c);
			c.gridx = 4;
			c.gridy = i+1;
			// Only the last row takes the spare space, keeping the grid packed at the top left.
			if(i==size-1) {
				c.weightx = 1.0;	// Stop them being sucked to the right and centrally seperated
				c.weighty = 1.0;
			}
			harmonicsPanel.add(deleteButtons[i], c);
		}
		// Add it to the overall Synthesis panel containing sound and display parameters.
		add(hScrollPane);
		revalidate();
}
	
	// All the action listeners. Buttons listed first then action listeners for controls, most data items are linked to.
	private ActionListener componentSpectrumListener = new ActionListener () {
		public void actionPerformed(ActionEvent e) {
			if (synthesis != null){
				// Component and spectrum views share one switch: hidden only when both boxes are
				// unticked.
				if (!displayComponents.isSelected() && !displaySpectrum.isSelected()){
					synthesis.setComponentSpectrumVisible(false);
				}
				else{
					synthesis.setComponentSpectrumVisible(true);
				}
			}
		}
	};
	private ActionListener sortButtonsListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			JButton which = (JButton)e.getSource();
			if(which == buttonFreqHeader) {
				// Clicking the active header flips its direction; clicking another header starts
				// it ascending.
				if(currentSort == HarmonicSortBy.FREQUENCYUP){
					currentSort = HarmonicSortBy.FREQUENCYDOWN;
					buttonFreqHeader.setText(frequencyHeader+sortDownArrow);
				}
				else{
					currentSort = HarmonicSortBy.FREQUENCYUP;
					buttonFreqHeader.setText(frequencyHeader+sortUpArrow);
				}
				// Set the other button flags to not sorted (ie. just text
				buttonAmplHeader.setText(amplitudeHeader);
				buttonPhaseHeader.setText(phaseHeader);
			}
			if(which == buttonAmplHeader){
				if(currentSort == HarmonicSortBy.AMPLITUDEUP){
					currentSort = HarmonicSortBy.AMPLITUDEDOWN;
					buttonAmplHeader.setText(amplitudeHeader+sortDownArrow);
				}
				else{
					currentSort = HarmonicSortBy.AMPLITUDEUP;
					buttonAmplHeader.setText(amplitudeHeader+sortUpArrow);
				}
				// Set flags
				buttonFreqHeader.setText(frequencyHeader);
				buttonPhaseHeader.setText(phaseHeader);
			}
			if(which == buttonPhaseHeader){
				if(currentSort == HarmonicSortBy.PHASEUP){
					currentSort = HarmonicSortBy.PHASEDOWN;
					buttonPhaseHeader.setText(phaseHeader+sortDownArrow);
				}
				else{
					currentSort = HarmonicSortBy.PHASEUP;
					buttonPhaseHeader.setText(phaseHeader+sortUpArrow);
				}
				// Set flags
				buttonFreqHeader.setText(frequencyHeader);
				buttonAmplHeader.setText(amplitudeHeader);
			}
			// Sort the master HarmonicList
			mainGUI.getHarmonicList().sortHarmonics(currentSort);
			// Now instantiate the new HListPanel panel and harmonics entry boxes
			createHaFields();
			if (autoRedraw.isSelected()) {reDrawActions();}
		}
	};
	
	private ActionListener hDeleteButtonsListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String cmd = e.getActionCommand();                        	// Identifies which buttons -  the index in the command
				// Row index set by createHaFields; valid because the rows are rebuilt after every
				// list change.
				int index = Integer.parseInt(cmd);
				harmonics = mainGUI.getHarmonicList();
				// At least one harmonic always remains, which buttonAdd relies on.
				if(harmonics.getSize() < 2) {return;}						// Only delete if more than one harmonic in the list
				// Remove the harmonic from the list
				harmonics.removeHarmonicByIndex(index);						 
				//Repopulate the HListPanel and redraw using the current parameters
				createHaFields();
				if (autoRedraw.isSelected()) {reDrawActions();}
				
			}
	};

	private FocusListener scaleListener = new FocusListener(){
		public void focusGained(FocusEvent f){ // When the scale field gains focus switch to the manual scale factor.
            // Editing the scale field switches to manual scaling.
            if (f.getSource() == scaleFactorField){
                scaleManButton.setSelected (true);

                SwingUtilities.invokeLater (new Runnable (){ // Immediate invocation throws selection at caret position
                    public void run (){
                        JTextField field = (JTextField) f.getSource (); //Cast
                        field.selectAll ();
			        }
		        });
            }
	    }
			
		public void focusLost(FocusEvent f){
			if(f.isTemporary()){
				return;                              // Dont use co-ords as may be disabled for an input field
			}
			// Only the field is parsed. The radio buttons share this listener, so switching the
			// scale mode is applied when a scale control loses focus. With Auto ticked, that
			// redraws without sound.
			if (f.getSource() == scaleFactorField){
			    // Read the scale
				boolean scaleOK = true;
				Number tmp = 0; // Initialise. tmp can be number or double!
				double tmp2 = 0.0;
				try{
					tmp = genFormat.parse(scaleFactorField.getText());
				}
				catch(Exception n){
					JOptionPane.showMessageDialog(mainGUI, "Invalid number in Scaling Factor");	
					scaleOK = false;
				}
				if (scaleOK){ 
					tmp2 = tmp.doubleValue();
					// Below 0.1, or unparsable, keeps the previous manScale.
					if(tmp2 < 0.1){
						JOptionPane.showMessageDialog(mainGUI, "Scaling Factor cannot be less than 0.1");
						scaleOK = false;
			    	}
				}

				if (scaleOK){
					manScale = tmp2;
				}
			}
			// Buttons for manual and automatic scaling selection.
			if (synthesis != null && autoRedraw.isSelected()) {synthesis.recalculate(true, false, false);}
		}
								
	};
	private FocusListener fieldListener = new FocusListener(){			// Overall for the list of harmonics
		public void focusGained(final FocusEvent f){
			SwingUtilities.invokeLater(new Runnable() {					// Immediate invocation throws selection at caret position
	            public void run() {
	        		JTextField field = (JTextField) f.getSource(); 		//Cast
	                field.selectAll();
	            }
	        });
		}
		
		public void focusLost(FocusEvent f){
			if(f.isTemporary()){
				return;                                             // Dont use co-ords as may be disabled for an input field
			}
			JTextField field = (JTextField) f.getSource(); 			//Cast
			String name = field.getName();
			if(name == null || name == "" || name.isEmpty()) {return;}
			
			// Names come from createHaFields, e.g. "F0", "A3", "P12".
			String type = name.substring(0,1);						// First character is the field type code
			
			int index = 0;
			try{
				index = Integer.parseInt(name.substring(1));		// The rest of the name is the index of the harmonic
			}
			catch(NumberFormatException n){
				JOptionPane.showMessageDialog(mainGUI, "Internal index of field "+name+" is invalid - written when fields created.");	
				return;
			}
			// Depending on type update the value in the harmonics list. It will be resorted (and reinstantiated later) 
			Number tmp;
			Number tmp2;
			double amp;									// to convert number to basic type
			double phase;
			double freq;
			HarmonicList harmonics = mainGUI.getHarmonicList();
			// Frequency and phase accept any number; amplitude must be at least 0. With Auto
			// ticked, reDrawActions re-sorts and rebuilds every field after the change.
			switch(type){
			case "F":
		        try{
		            tmp2 = genFormat.parse(field.getText());
		        }
		        catch(Exception n){
	                JOptionPane.showMessageDialog(mainGUI, "Invalid number in frequency " + index + "\n");
	                field.requestFocus();
	        	    field.selectAll();
	        	    return;
		        }
		        freq = tmp2.doubleValue();
			    harmonics.setFrequencyOfIndex(index, freq);
				break;
			case "A":
		        try{
		            tmp = genFormat.parse(field.getText());
		        }
		        catch(Exception n){
	                JOptionPane.showMessageDialog(mainGUI, "Invalid number in amplitude " + index + "\n");
	                field.requestFocus();
	        	    field.selectAll();
	        	    return;
	        	}
				// The sign belongs in the phase, so a negative amplitude is refused and focus
				// stays in the field.
				if(tmp.doubleValue() < 0.0){
                    JOptionPane.showMessageDialog(ourWindow, "Amplitude " + index + " cannot be negative - use the phase.\n");
	    			field.requestFocus();
	    			field.selectAll();
	        	    return;
				}
                amp = tmp.doubleValue();
				harmonics.setAmplitudeOfIndex(index, amp);
				break;
			case "P":
		        try{
		            tmp = genFormat.parse(field.getText());
		        }
		        catch(Exception n){
	                JOptionPane.showMessageDialog(mainGUI, "Invalid number in phase " + index + "\n");
	                field.requestFocus();
	        	    field.selectAll();
	        	    return;
	        	}
                phase = tmp.doubleValue();
				harmonics.setPhaseOfIndex(index, phase);
				break;
			default:
				JOptionPane.showMessageDialog(mainGUI, "Internal type of field "+name+" is invalid - written when fields created.");	
			}
			// Redraw the graphics if the Auto checkbox is ticked
			if (autoRedraw.isSelected()) {reDrawActions();}
		}
	};
	/**
	 * Replaces the list with the values shown in the fields. Unparsable entries and negative
	 * amplitudes become 0 after a message, so one row is always added per field.
	 */
	private void reCreateHarmonicList(){
		HarmonicList ourHarmonics = mainGUI.getHarmonicList();
		ourHarmonics.clearHarmonicList();
	    double freq; double amp; double ph;					// to convert number from int to double and generic to basic type
		for(int i=0; i<freqFields.length; i++) {			// Reads all the freq fields, could use any set of pointers as all same length.
	        Number number = 0;
            try{
    		    number = genFormat.parse(freqFields[i].getText());
    		}
    		catch(Exception c){
                JOptionPane.showMessageDialog(ourWindow, "Invalid number " + freqFields[i].getText() + " in Frequency field " + i);
    		    number = 0;
    		}
		    freq = number.doubleValue();
	        try{
    		    number = genFormat.parse(ampFields[i].getText());
    		}
    		catch(Exception c){
                JOptionPane.showMessageDialog(ourWindow, "Invalid number  " + ampFields[i].getText() + " in Amplitude field " + i);
    		    number = 0;
    		}
            if(number.doubleValue() < 0.0){
                JOptionPane.showMessageDialog(ourWindow, "Invalid number  " + ampFields[i].getText() + " in Amplitude field " + i+ " Amplitude cannot be negative - use the phase.");
	            number = 0;
			}
	        amp = number.doubleValue();
	        try{
    		    number = genFormat.parse(phaseFields[i].getText());
    		}
    		catch(Exception c){
                JOptionPane.showMessageDialog(ourWindow, "Invalid number  " + phaseFields[i].getText() + " in Phase field " + i);
    		    number = 0;
    		}	
	        ph = number.doubleValue();
			ourHarmonics.addHarmonic(new Harmonic(freq, amp, ph));		// Read from fields
		}
	}
	
	/**
	 * Enables Redraw; reDrawActions disables it again right after creating the window.
	 */
	public void createSynthesisWindow(){
		buttonRedraw.setEnabled(true);
		synthesis = new SynthesisWindow (mainGUI);
	}

	/**
	 * Turns the 0 to 100 slider value into dB via Utils and applies it to a live wave straight
	 * away.
	 */
	private class VolumeListener implements ChangeListener
    {
        //Called each time there is change in the volume slider value.
        public void stateChanged(ChangeEvent e)
        {
            JSlider source = (JSlider) e.getSource();
            float gain = source.getValue();

            gainDB = Utils.convertGainToDB(gain);

            if (synthesis != null){
                synthesis.getWave().setSoundGain(gainDB);
            }
        }
    }
	
	/**
	 * Writes the int least significant byte first (little-endian), the byte order RIFF and WAV
	 * fields use. E.g. 44000 (0x0000ABE0) is written as E0 AB 00 00. An IOException is reported in
	 * a dialog and writing carries on.
	 */
	private void write4ByteValueLE(FileOutputStream out, int in){
		// Write a four byte little-endian value from the integer in to File out
		byte[] buffer = new byte[4];
		buffer[0] = (byte) (in & 0xFF);
		buffer[1] = (byte) ((in >> 8) & 0xFF);
		buffer[2] = (byte) ((in >> 16) & 0xFF);
		buffer[3] = (byte) ((in >> 24) & 0xFF);
		try {
			out.write(buffer);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mainGUI, "Wave File: IO Exception writing 4 bytes - "+e.getMessage());
		}
	}

	/**
	 * Writes the low 16 bits little-endian; higher bits of in are dropped. E.g. 16 is written as
	 * 10 00.
	 */
	private void write2ByteValueLE(FileOutputStream out, int in){
		// Write a two byte little-endian value from the integer in to File out
		byte[] buffer = new byte[2];
		buffer[0] = (byte) (in & 0xFF);
		buffer[1] = (byte) ((in >> 8) & 0xFF);
		try {
			out.write(buffer);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mainGUI, "Wave File: IO Exception writing 2 bytes - "+e.getMessage());
		}
	}
	
	/**
	 * Appends a LIST/INFO chunk: INAM holds the description and ICMT the harmonics text. Both
	 * strings must already be NUL-terminated and padded to an even length.
	 */
	private void writeTags(FileOutputStream out, String harmonics, String description){
		// Include the harmonic frequencies, amplitude and phases, plus readable descriptor which may be missing
		int dStringLength = description.length();
		int hStringLength = harmonics.length();
		// LIST size excludes "LIST" and its own length field: "INFO" (4) + INAM header (8) + ICMT
		// header (8) = 20, plus both strings. E.g. 10 + 50 gives 80.
		int listLength = dStringLength + hStringLength +20;					// 12 bytes labels + 2 x 4 byte length
		try{
			out.write("LIST".getBytes());
			write4ByteValueLE(out, listLength);
			out.write("INFO".getBytes());
			out.write("INAM".getBytes());								// For descriptor to be seen in Windows file ex. 
			write4ByteValueLE(out, dStringLength);
			// ISO-8859-1 encodes every char as one byte, so the char counts written as sizes equal
			// the byte counts. Characters outside it are replaced, not widened.
			out.write(description.getBytes("ISO-8859-1"));
			out.write("ICMT".getBytes());								// The comments tag
			write4ByteValueLE(out, hStringLength);
			out.write(harmonics.getBytes("ISO-8859-1"));
	}
		catch(IOException e){
		 JOptionPane.showMessageDialog(mainGUI, "Wave File: IO Exception writing tags - "+e.getMessage());
		}
	
	}

	// Getters and setters for the parameters.
	public SynthesisWindow getSynthesisWindow() {
		return synthesis;
	}

	public boolean getDisplayRefFig()
	{
		return displayRefFig.isSelected ();
	}

	public boolean getDisplayRefVectors()
	{
		return displayRefVectors.isSelected ();
	}

	public boolean getDisplayRefCircles()
	{
		return displayRefCircles.isSelected ();
	}

	public boolean getDisplayConFig()
	{
		return displayConFig.isSelected ();
	}

	public boolean getDisplayConVerticals()
	{
		return displayConVerticals.isSelected ();
	}
	
	public boolean getDisplayConDC()
	{
		return displayConDC.isSelected ();
	}
	
	public boolean getDisplayComponents()
	{
		return displayComponents.isSelected ();
	}
	
	public boolean getDisplaySpectrum()
	{
		return displaySpectrum.isSelected ();
	}

	public double getManScale(){
		return manScale;
	}

    public boolean isAutoScale(){
        return scaleAutButton.isSelected();
    }

	public double getFrequency (){
		return frequency;
	}

	public void setFrequency(double freq){
		frequency = freq;
		try{
			// Shows three decimals in the default locale, e.g. 440 as "440.000". No recalculation
			// runs here.
			soundFrequencyField.setText(String.format("%.3f", frequency));
		}
		catch (IllegalFormatException f){
			// Field not changed, problem reading freq.
			System.out.println("Illegal format exception in set Frequency: "+ f.getMessage());
		}
		catch(FormatterClosedException c){
			System.out.println("Formatter closed exception in set Frequency:"+ c.getMessage());
		}
	}

	public int getSampleRate (){
		return sampleRate;
	}
	
	public int getSampleSize (){
		// The combo holds Integers from {8,16,24,32}, so the cast unboxes the bit size.
		return ((int) sampleSizeField.getSelectedItem());
	}
	
	public void setSampleRate(int rate){
		sampleRate = rate;
		try{
			sampleRateField.setText(String.valueOf(rate));
		}
		catch (IllegalFormatException f){
			// Field not changed.
			System.out.println("Illegal format exception in set Sample Rate: "+ f.getMessage());
		}
		catch(FormatterClosedException c){
			System.out.println("Formatter closed exception in set Sample Rate:"+ c.getMessage());
		}
	}
	
	public float getGainDB(){
		return gainDB;
	}

	public boolean getAutoRedraw(){
		return autoRedraw.isSelected();
	}

    public void setEnDisableRedraw(boolean en){
        buttonRedraw.setEnabled(en);
    }

    public void setEnDisableSoundStop(boolean en){
        buttonSoundStop.setEnabled(en);
    }

    public void setEnDisableSoundStart(boolean en){
        buttonSoundPlay.setEnabled(en);
    }

    public void setEnDisableSoundSave(boolean en){
        buttonSave.setEnabled(en);
        buttonToAnalysis.setEnabled(en);
    }

    public int getSoundDuration(){return ((int)durationSpinner.getValue());}

    public boolean getPlayOnRedraw(){
        return playSoundOnRedraw.isSelected();
    }

    public void setAutoScale(String s){
        autScaleLabel.setText(s);
    }

    public void enDisableVolume(boolean x){
        volumeSlider.setEnabled(x);
    }
    
    public boolean getProgressionLin() {
    	return linButton.isSelected();
    }
    
    public double getProgressionX() {
    	return progressionX;
    }
    
    public boolean getNoiseOn() {
    	return noiseOn.isSelected();
    }
    
    public void setNoiseOn(boolean b) {
    	noiseOn.setSelected(b);
    	if(b) {noisePeakField.setEnabled(true);}
    	else {noisePeakField.setEnabled(false);}
    }
    
    public double getNoisePeak() {
    	return noisePeak;
    }
    
    public void setNoisePeak(double peak) {
    	noisePeak = peak;
		// Written in Double.toString form, e.g. 0.8 as "0.8", whatever the locale.
		noisePeakField.setText(String.valueOf(peak));
    }
    
    public void setDescription(String description) {
    	titleField.setText(description);
    	titleField.setCaretPosition(0);				// Displays the start of long strings 
    }

    public void focusNew(){
        buttonRedraw.requestFocusInWindow();
    }

    public void synthesisClosed(){
        // Cleared so the next redraw creates a new window; the buttons that use synthesis are
        // disabled.
        synthesis = null;
        buttonSoundPlay.setEnabled(false);
        buttonSoundStop.setEnabled(false);
        buttonSave.setEnabled(false);
        buttonToAnalysis.setEnabled(false);
    }
}
