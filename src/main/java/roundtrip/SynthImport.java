package roundtrip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Reads a synthesis parameter file in user-editable format.
 * Records are built as follows:<br>
 * first line:      sep=X      giving the separator character X<br>
 * second line:     Description, followed by the text placed into the text box<br>
 * third line:      Frequency, the frequency and the sample rate<br>
 * fourth line:     Noise, true or false, and the noise peak value<br>
 * fifth line:      the column titles Frequency, Amplitude and Phase, separated by X<br>
 * following lines: 3 columns with frequency, amplitude and phase of a harmonic.<br>
 * Empty lines and lines in which the first two non-space chars are // are skipped in the harmonics table.
 *
 */
class SynthImport {

	private File inFile;
	private BufferedReader in;
	private Integer inLineNo = 0;
	private String errors = "";
	private String sep = "|";
	private FRTmain mainGUI;
	private JFrame mainFrame;
	private HarmonicList harmonics;
	private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());
	/**
	 * Java string for the regex \\n, which matches a literal backslash followed by n.
	 */
	private static String findNewLine = "\\\\n";
	private static String replaceNewLine = "\n";

	/**
	 * Creates a SynthImport class to import a harmonics file.
	 * @param parentGUI the GUI which called us
	 * @param file the File from the Open File dialog
	 */
	SynthImport(FRTmain parentGUI, File file) {
		mainGUI = parentGUI;
		mainFrame = parentGUI.getMainWindow();
		inFile = file;
	}
		
	/**
	 * Reads the file and creates a list of harmonic frequencies and amplitudes.
	 * @return true if the file was read without errors
	 */
	boolean readFile() {
		String line = " ";

		inLineNo = 1;
		errors = "";
		/*
		 *  The file is read as UTF-8.
		 */
		try {
		    /*
		     * Read the file header to find which separator char is used.
		     */
			in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), "UTF8"));
			line = in.readLine();
			if (line == null || line.length() < 5 || !line.startsWith("sep=")) {
				JOptionPane.showMessageDialog(mainFrame, "First line of input file must be sep=; or sep=, etc.");
				return false;
			}
			// The separator is the single character after "sep=".
			sep = line.substring(4, 5);				// read the separator and store it
			inLineNo++;
			line = in.readLine();					// read the Description line from the file
			// A limit of -1 keeps trailing empty fields, so "Description;;" gives three parts.
			String[] parts = line.split(Pattern.quote(sep), -1);
			if (!parts[0].equals("Description")) {
				errors += "Description missing in line " + String.format("%03d", inLineNo) + "\n";
			}
			// The description is rejoined from part 1 on, so separators inside the text survive.
			String buffer = buildText(parts, sep, 1);
			mainGUI.getSynthParams().setDescription(buffer);
			inLineNo++;
			line = in.readLine();					// read the Frequency line from the file
			parts = line.split(Pattern.quote(sep), -1);
			if (!parts[0].equals("Frequency")) {
				errors += "Frequency and sample rate missing in line " + String.format("%03d", inLineNo) + "\n";
			}
			double realFreq = 0;
			try {
				// Header numbers use Double.parseDouble, which always expects a dot as decimal
				// point. Table numbers use the default locale.
				realFreq = Double.parseDouble(parts[1]);
			} catch (NumberFormatException | NullPointerException e) {
				errors += "Frequency invalid value in line " + String.format("%03d", inLineNo) + "\n";
				}
			mainGUI.getSynthParams().setFrequency(realFreq);
			// This value is kept when the sample rate field is not an integer.
			int rate = 44000;
			try {
				rate = Integer.parseInt(parts[2]);
			} catch (NumberFormatException | NullPointerException e) {
				errors += "Sample rate invalid value in line " + String.format("%03d", inLineNo) + "\n";
				}
			mainGUI.getSynthParams().setSampleRate(rate);
			inLineNo++;
			/*
			 * The noise flag must be true or false.
			 */
			line = in.readLine();					// read the Noise line from the file
			parts = line.split(Pattern.quote(sep), -1);
			if (!parts[0].equals("Noise")) {
				errors += "Noise missing in line " + String.format("%03d", inLineNo) + "\n";
			}
			if (!(parts[1].toLowerCase().equals("true") || parts[1].toLowerCase().equals("false"))) {
				errors += "Noise invalid boolean in line " + String.format("%03d", inLineNo) + "\n";
			}
			// Boolean.valueOf ignores case and returns false for anything other than "true".
			Boolean result = Boolean.valueOf(parts[1]);
			if (result == null) {
				errors += "Noise invalid boolean in line " + String.format("%03d", inLineNo) + "\n";
			}
			mainGUI.getSynthParams().setNoiseOn(result);

			double peak = 0;
			try {
				peak = Double.parseDouble(parts[2]);
			} catch (NumberFormatException | NullPointerException e) {
				errors += "Noise invalid peak value in line " + String.format("%03d", inLineNo) + "\n";
				}
			mainGUI.getSynthParams().setNoisePeak(peak);
			/*
			 * Now read the table of column titles and harmonics. Check the titles for equality.
			 */
			inLineNo++;
			line = in.readLine();
			// The titles are joined by the separator the file declares.
			if (!line.equals("Frequency" + sep + "Amplitude" + sep + "Phase")) {
				errors += "Column titles missing in line " + String.format("%03d", inLineNo) + "\n";
			}
			inLineNo++;
			// Each read starts a new list and discards earlier results.
			harmonics = new HarmonicList();
			while ( (line = in.readLine()) != null ) {
				inLineNo++;
				// Blank lines and lines starting with // after leading spaces are skipped.
				if (line.trim().length() > 0 && !line.trim().startsWith("//")) {			// line not empty
					parts = line.split(Pattern.quote(sep), -1);
				        Number partD = 0;
				        try {
					        // Parsing uses the default locale: with a comma decimal point, "1.5"
					        // can read as 15. Trailing non-numeric text is ignored, e.g. "12abc"
					        // gives 12.
					        partD = genFormat.parse(parts[0]);
		    		    } catch (Exception n) {
					        errors += "Invalid number in frequency in line " + String.format("%03d", inLineNo) + "\n";
		    		    }
					double freq = partD.doubleValue();
				        try {
					        partD = genFormat.parse(parts[1]);
		    		    } catch (Exception n) {
					        errors += "Invalid number in amplitude in line " + String.format("%03d", inLineNo) + "\n";
		    		    }
					double amp = partD.doubleValue();
				        try {
					        partD = genFormat.parse(parts[2]);
		    		    } catch (Exception n) {
					        errors += "Invalid number in phase in line " + String.format("%03d", inLineNo) + "\n";
		    		    }
					double phase = partD.doubleValue();
					// Errors collected in the header and in this line are reported together here.
					// The first faulty harmonic line ends the read with false.
					if (errors.equals("")) {
						Harmonic newH =	new Harmonic(freq, amp, phase);
						harmonics.addHarmonic(newH);
					} else {
						JOptionPane.showMessageDialog(mainFrame, errors);
						return false;
					}
				}
			}
			// Header errors are reported even when no harmonic line follows.
			if (!errors.equals("")) {
				JOptionPane.showMessageDialog(mainFrame, errors);
				return false;
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mainFrame, "Input File: IO Exception reading file" );
			return false;
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
			// A header line that is missing, or has fewer fields than it needs, ends the read.
			JOptionPane.showMessageDialog(mainFrame, errors + "Input File: line " + String.format("%03d", inLineNo) + " missing or incomplete");
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException f) {
				JOptionPane.showMessageDialog(mainFrame, "Input File: IO Exception closing input file after read error" );
				return false;
			}
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException f) {
			JOptionPane.showMessageDialog(mainFrame, "Input File: IO Exception closing input file" );
			return false;
		}
		return true;
	}
	
	/**
	 * Get the reference to the HarmonicList.
	 * @return the HarmonicList we have imported from the input file.
	 */
	public HarmonicList getHarmonics() {					// return reference to the harmonic list, created by reader
		return harmonics;
	}

	/**
	 * Composes an input line from the split parts.
	 * @param parts the array of individual parts of the input string
	 * @param sep the separator to use between the parts, normally the one from the start of the input file
	 * @param start the index of the first part to use; it is added without a leading separator
	 * @return the text to display
	 */
	private static String buildText(String[] parts, String sep, int start) {
		String buffer = "";
		Pattern pattern = Pattern.compile(findNewLine);
		for (int k = start; k < parts.length; k++) {
			// The separator goes only between parts, e.g. parts "a" and "b" give "a;b".
			if (k > start) {
				buffer += sep;
			}
		    /*
		     * Now the content may contain the \n (backslash n) sequence, convert this to a newline
		     */
			Matcher matcher = pattern.matcher(parts[k]);
			// This replaces the part in the caller's array.
			parts[k] = matcher.replaceAll(Matcher.quoteReplacement(replaceNewLine));
			buffer += parts[k];
		}
		return buffer;
	}
}
