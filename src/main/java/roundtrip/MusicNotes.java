package roundtrip;

import javax.swing.JOptionPane;

/**
 * Helper class containing logic to map sinusoid frequencies to discrete
 * musical notes matching various historical and contemporary temperaments
 */

class MusicNotes
{
	/**
	 * Each name must match a case label in getNoteCentC character for character, including the
	 * spelling "Niedhardt III". Otherwise the lookup falls back to Equal.
	 */
	private String[] temperamentNames = { "Equal", "Kirnberger III", "Monochord", "Neidhardt I", "Neidhardt II",
			"Niedhardt III", "Silbermann-Sorge", "Vallotti-Young", "Werckmeister III" };
	
	/**
	 * Each entry is the cents above C for a note of the octave, in the same order as scale; 1200
	 * cents is one octave.
	 */
	double[] equal 				= { 0,     100,  200,  300,  400,  500,  600,  700,  800,  900, 1000, 1100, 1200 };
	double[] kirnbergerIII 		= { 0,   90.22, 192.18, 294.13, 384.36, 498.04, 588.27, 696.09, 792.18, 888.27, 996.09, 1086.31, 1200};
	double[] monochord 			= { 0,   70.67, 203.91, 274.58, 386.31, 498.04, 590.22, 701.96, 772.63, 884.36, 1017.6, 1088.27, 1200};
	double[] neidhardt1 		= { 0,   94.13, 196.09, 296.09, 392.18, 498.04, 592.18, 698.04, 796.09, 894.13,  996.09, 1092.18, 1200};
	double[] neidhardt2 		= { 0,   96.09, 196.09, 298.04, 394.13,    500, 596.09, 698.04, 796.09, 894.13, 	1000, 1096.09, 1200};
	double[] neidhardt3 		= { 0,   98.04, 196.09,    300, 398.04, 501.96, 598.04, 698.04,    800, 896.09, 	1000, 1098.04, 1200};
	double[] silbermannSorge 	= { 0,   86.31, 196.09, 305.87, 392.18, 501.96, 588.27, 698.04, 784.36, 894.13, 1003.91, 1090.22, 1200};
	double[] vallottiYoung 		= { 0,   90.22, 196.09, 294.13, 392.18, 498.04, 588.27, 698.04, 792.18, 894.13, 996.09, 1090.22, 1200};
	double[] werckmeisterIII 	= { 0,   90.22, 192.18, 294.13, 390.22, 498.04, 588.27, 696.09, 792.18, 888.27, 996.09, 1092.18, 1200};
	
	String[] scale 				= { "C", "C#",  "D",  "D#",  "E",  "F",  "F#",  "G",  "G#",  "A",  "A#",  "B" };
	
	public record ScaleNote (String name, double cents) {};
	
	/**
	 * @return Names of the supported temperaments
	 */
	public String [] getTemperamentNames()
	{
		return temperamentNames;
	}
	
	public MusicNotes()
	{
	}
	
	/**
	 * Derives the frequency of C four octaves below the C matching the given A
	 * @param t Name of the temperament
	 * @param a Frequency of A
	 * @return Frequency of the resulting C
	 */
	public double getCfromA(String t, double a)
	{
		// Index 9 is A. In Equal with a = 440, A sits 900 cents above C, so c = 440 / 2^0.75 =
		// 261.63 and the result is 261.63 / 16 = 16.35.
		double temperedA = getNoteCentC(t, 9).cents();
		double c =  a / Math.pow(2., temperedA / 1200.);
		double cOct =  c/ Math.pow(2.,4.);
		return cOct;
	}
	
	/**
	 * Getter for specified index of the scale with given musical tempreament 
	 * @param temperament String specifying tuning temperament
	 * @param idx Index of the comma and pitch-shifted scale
	 * @return A pair consisting of the name of the note as a String, and the
	 * number of cents this scale differs from "natural" C
	 */
	public ScaleNote getNoteCentC(String temperament, int idx)
	{
		// idx counts semitones from C: idx 21 gives oct 1 and noteIdx 9, so A at 900 + 1200 = 2100
		// cents. idx must not be negative, since a negative remainder is not a valid array index.
		int oct = idx/12;
		int noteIdx = idx % 12;

		double[] theTemperament = equal;

		switch(temperament)
		{
		case "Equal":
			theTemperament = equal;
			break;
		case "Kirnberger III":
			theTemperament = kirnbergerIII;
			break;
		case "Monochord":
			theTemperament = monochord;
			break;
		case "Neidhardt I":
			theTemperament = neidhardt1;
			break;
		case "Neidhardt II":
			theTemperament = neidhardt2;
			break;
		case "Niedhardt III":
			theTemperament = neidhardt3;
			break;
		case "Silbermann-Sorge":
			theTemperament = silbermannSorge;
			break;
		case "Vallotti-Young":
			theTemperament = vallottiYoung;
			break;
		case "Werckmeister III":
			theTemperament = werckmeisterIII;
			break;
		default:
			// An unknown name shows a dialog and returns C of the requested octave in Equal
			// temperament.
			JOptionPane.showMessageDialog(null,"Music Temperament not found: " + temperament);
			noteIdx = 0;
			break;
		}

		ScaleNote result = new ScaleNote(scale[noteIdx], theTemperament[noteIdx] + 1200 * oct);
		return result;
	}
}
