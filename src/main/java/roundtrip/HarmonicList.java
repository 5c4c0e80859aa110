package roundtrip;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Container for a series of sinusoidal components
 */

class HarmonicList 
{
	
	/**
	 * Entries keep insertion order until sortHarmonics is called. The four extremes below are
	 * cached, so every method that changes a frequency or amplitude must refresh them.
	 */
	private ArrayList<Harmonic>		harmonics;

	
	private double					minFreq 	= 0;
	private double					maxFreq 	= 0;
	private double					minAmp 		= 0;
	private double					maxAmp 		= 0;

	
	// ===================================================================
	// METHODS
	// ===================================================================

	/**
	 * Build an empty list of Harmonics
	 */
	public HarmonicList() 
	{
		 harmonics			= new ArrayList<Harmonic>();
		
		harmonics.clear();
		// The extremes start at opposite sentinels so the first addHarmonic replaces both. While
		// the list is empty, the getters return these sentinels, not 0.
		minFreq = Double.MAX_VALUE;
		maxFreq = -Double.MAX_VALUE;
		minAmp 	= Double.MAX_VALUE;
		maxAmp 	= -Double.MAX_VALUE;

	}

	// -----------------------------------
	// Private methods for internal use
	// -----------------------------------

	/**
	 * Finds the mimimum and maximum frequencies present
	 */
	private void setMinMaxFreq() 
	{
		// This is a full rescan rather than an incremental update, because a removed or edited
		// entry may have held the extreme. An empty list leaves the sentinels in place.
		minFreq = Double.MAX_VALUE;
		maxFreq = -Double.MAX_VALUE;
		if (!harmonics.isEmpty()) 
		{
			for (int i = 0; i < harmonics.size(); i++) 
			{
				maxFreq = Math.max(maxFreq, harmonics.get(i).getFreqFactor());
				minFreq = Math.min(minFreq, harmonics.get(i).getFreqFactor());
			}
		} 
		else 
		{
			return;
		}
	}

	/**
	 * Finds the mimimum and maximum amplitudes present
	 */
	private void setMinMaxAmp() 
	{
		// This is the same rescan as setMinMaxFreq, applied to amplitudes.
		minAmp = Double.MAX_VALUE;
		maxAmp = -Double.MAX_VALUE;
		if (!harmonics.isEmpty()) 
		{
			for (int i = 0; i < harmonics.size(); i++) 
			{
				maxAmp = Math.max(maxAmp, harmonics.get(i).getAmplitude());
				minAmp = Math.min(minAmp, harmonics.get(i).getAmplitude());
			}
		} 
		else 
		{
			return;
		}

	}

	// -----------------------------------
	// Public methods
	// -----------------------------------
	
	public int getSize()
	{
		return harmonics.size();
	}

	/**
	 * Adds a sinusoid to the list and establishes the new extremes of amplitude and frequency
	 * 
	 * @param f Sinusoidal component to be added to the list
	 */
	void addHarmonic(Harmonic f) 
	{
		harmonics.add(f);
		// Adding can only widen the range, so comparing against the new entry alone keeps the
		// cached extremes correct without a rescan.
		maxFreq = Math.max(maxFreq, f.getFreqFactor());
		minFreq = Math.min(minFreq, f.getFreqFactor());
		maxAmp = Math.max(maxAmp, f.getAmplitude());
		minAmp = Math.min(minAmp, f.getAmplitude());
	}

	/**
	 * Returns the requested sinusoid
	 * 
	 * @param idx Index of the sinusoid to be returned
	 * @return The requested fully-specified sinusoid
	 */
	public Harmonic getHarmonicByIndex(int idx) 
	{
		return harmonics.get(idx);
	}

	/**
	 * Returns a double[] array with the frequencies of each sinusoid in the list
	 * 
	 * @return Double array with a frequency of each sinusoid in the list
	 */
	public double[] getFrequenciesAsArray() 
	{
		double[] tmp = new double[harmonics.size()];
		for (int i = 0; i < harmonics.size(); i++) 
		{
			tmp[i] = harmonics.get(i).getFreqFactor();
		}
		return tmp;
	}

	/**
	 * Returns a double[] array with the amplitudes of each sinusoid in the list
	 * 
	 * @return Double array with the amplitude of each sinusoid in the list
	 */
	public double[] getAmplitudesAsArray() 
	{
		double[] tmp = new double[harmonics.size()];
		for (int i = 0; i < harmonics.size(); i++) 
		{
			tmp[i] = harmonics.get(i).getAmplitude();
		}
		return tmp;
	}

	/**
	 * Removes the specified sinusoid and re-calculates the amplitude and frequency range
	 * 
	 * @param idx Index of the sinusoid to be removed
	 */
	public void removeHarmonicByIndex(int idx) 
	{
		// Both ranges are rebuilt because the removed entry may have held either extreme. An index
		// outside 0..size-1 throws IndexOutOfBoundsException.
		harmonics.remove(idx);
		setMinMaxFreq();
		setMinMaxAmp();
	}

	/**
	 * Removes all sinusoids in the list and sets min-max amp-freq values to default
	 */
	public void clearHarmonicList() 
	{
		harmonics.clear();
		minFreq = Double.MAX_VALUE;
		maxFreq = -Double.MAX_VALUE;
		minAmp = Double.MAX_VALUE;
		maxAmp = -Double.MAX_VALUE;
	}

	/**
	 * Returns the highest frequency of any sinusoid in the list
	 * 
	 * @return Maximum frequency present in the list
	 */
	public double getMaxFreq() 
	{
		return maxFreq;
	}

	/**
	 * Returns the lowest frequency of any sinusoid in the lists
	 * 
	 * @return Minimum frequency present in the list
	 */
	public double getMinFreq() 
	{
		return minFreq;
	}

	/**
	 * Returns the highest amplitude of any sinusoid in the list
	 * 
	 * @return Maximum amplitude present in the list
	 */
	public double getMaxAmp() 
	{
		return maxAmp;
	}

	/**
	 * Returns the lowest amplitude of any sinusoid in the list
	 * 
	 * @return Minimum amplitude present in the list
	 */
	public double getMinAmp() 
	{
		return minAmp;
	}

	/**
	 * Sets the frequency of a sinusoid at a given index to a specified frequency
	 * 
	 * @param index Index of the sinusoid whose frequency shall be set to a new value
	 * @param f Frequency to which the selected sinusoid shall be set
	 */
	public void setFrequencyOfIndex(int index, double f) 
	{
		Harmonic h = harmonics.get(index);
		h.setFreqFactor(f);
		harmonics.set(index, h);
		// Only the frequency range is recomputed, since the amplitude extremes are unaffected.
		setMinMaxFreq();
	}

	/**
	 * Sets the amplitude of a sinusoid at a given index to a specified amplitude
	 * 
	 * @param index Index of the sinusoid whose amplitude shall be set to a new value
	 * @param a Amplitude to which the selected sinusoid shall be set
	 */
	public void setAmplitudeOfIndex(int index, double a) 
	{
		Harmonic h = harmonics.get(index);
		h.setAmplitude(a);
		harmonics.set(index, h);
		// Only the amplitude range is recomputed, since the frequency extremes are unaffected.
		setMinMaxAmp();
	}

	/**
	 * Sets the initial phase of a sinusoid at a given index to a specified phase
	 * 
	 * @param index Index of the sinusoid whose initial phase shall be set to a new value
	 * @param p Initial phase to which the selected sinusoid shall be set
	 */
	public void setPhaseOfIndex(int index, double p) 
	{
		// Phase has no cached extremes, so no rescan follows.
		Harmonic h = harmonics.get(index);
		h.setPhase(p);
		harmonics.set(index, h);
	}

	/**
	 * Converts the phase of all sinusoids in the list to degrees
	 */
	public void radToDeg()
	{
		// Each call multiplies every phase by 180/pi again, so call it only once on radian phases;
		// pi becomes 180 on the first call.
		for (int i = 0; i < harmonics.size(); ++i)
		{
			Harmonic tmp = harmonics.get(i);
			tmp.setPhase(Math.toDegrees(tmp.getPhase()));
			harmonics.set(i, tmp);
		}
	}

	/**
	 * Inserts a reciprocal or exponential series of amplitudes for each frequency to simulate a sawtooth
	 * 
	 * @param n Number of sinusoid harmonics to add into the list (interval is fixed)
	 * @param lin boolean indicating whether to use an amplitude of 1/i (true), or an exponential function (false)
	 * @param x base raised to the power (i - 1) to give the amplitude when lin is false
	 */
	public void makeSawtooth(int n, boolean lin, double x) 
	{
		// This replaces any existing content, and n <= 0 leaves the list empty. Frequencies run
		// 1..n. With lin, n = 4 gives amplitudes 1, 0.5, 0.333, 0.25; otherwise x = 0.5 gives 1,
		// 0.5, 0.25, 0.125.
		clearHarmonicList();
		for (int i = 1; i <= n; ++i) 
		{
			double f = i;
			double a = 1;
			if (lin) 
			{
				a = 1. / i;
			} 
			else {
				a = (Math.pow(x, i - 1));
			}

			Harmonic tmp = new Harmonic(f, a, 0);
			addHarmonic(tmp);
		}
	}

	/**
	 * Inserts a reciprocal or exponential series of amplitudes for each odd frequency to simulate a square
	 * 
	 * @param n Number of sinusoid harmonics to add into the list (interval is fixed)
	 * @param lin boolean indicating whether to use an amplitude of 1/i (true), or an exponential function (false)
	 * @param x base raised to the power (i - 1) to give the amplitude when lin is false
	 */
	public void makeSquare(int n, boolean lin, double x) 
	{
		clearHarmonicList();
		// The loop steps over odd frequencies only, so n components are made; n = 3 gives 1, 3, 5.
		// Because i is odd, the exponential series uses even powers x^0, x^2, x^4.
		for (int i = 1; i <= n * 2; i += 2) 
		{
			double f = i;
			double a = 1;
			if (lin) 
			{
				a = 1. / i;
			} 
			else 
			{
				a = (Math.pow(x, i - 1));
			}
			Harmonic tmp = new Harmonic(f, a, 0);
			addHarmonic(tmp);
		}
	}

	/**
	 * Inserts an exact series of amplitudes for each odd frequency to simulate a triangle
	 * 
	 * @param n Number of sinusoid harmonics to add into the list (interval is fixed)
	 */
	public void makeTriangle(int n) 
	{
		clearHarmonicList();
		for (int i = 1; i <= n * 2; i += 2) 
		{
			double f = i;
			// Integer division makes (i + 3) / 2 equal 2, 3, 4 for i = 1, 3, 5, so the sign
			// alternates +, -, +. The amplitudes are 1, -1/9, 1/25.
			double a = (Math.pow(-1, (i + 3) / 2)) * (1. / (i * i));
			Harmonic tmp = new Harmonic(f, a, 0);
			addHarmonic(tmp);
		}
	}

	// -----------------------------------
	// Sorting methods
	// -----------------------------------

	public enum HarmonicSortBy 
	{
		/**
		 * Each constant needs a case in sortHarmonics; a constant with no case leaves the list
		 * unchanged.
		 */
		FREQUENCYUP, AMPLITUDEUP, PHASEUP, FREQUENCYDOWN, AMPLITUDEDOWN, PHASEDOWN
	}

	/**
	 * Sorts the sinusoids in the list based on the specified comparator
	 * 
	 * @param criterion Criterion by which the sinusoids shall be sorted
	 */
	public void sortHarmonics(HarmonicSortBy criterion) 
	{
		switch (criterion) 
		{
			case FREQUENCYUP:
				// List.sort is stable, so entries with equal keys keep their current relative
				// order.
				harmonics.sort(new FreqSorterUp());
				break;
			case AMPLITUDEUP:
				harmonics.sort(new AmpSorterUp());
				break;
			case PHASEUP:
				harmonics.sort(new PhaseSorterUp());
				break;
			case FREQUENCYDOWN:
				harmonics.sort(new FreqSorterDown());
				break;
			case AMPLITUDEDOWN:
				harmonics.sort(new AmpSorterDown());
				break;
			case PHASEDOWN:
				harmonics.sort(new PhaseSorterDown());
				break;
		}
	}

	// private inner comparators for sorting
	private class FreqSorterUp implements Comparator<Harmonic> 
	{
		@Override
		public int compare(Harmonic o1, Harmonic o2) 
		{
			if (o1.getFreqFactor() < o2.getFreqFactor()) 
			{
				return -1;
			} 
			else if (o1.getFreqFactor() > o2.getFreqFactor()) 
			{
				return 1;
			} 
			else if (o1.getFreqFactor() == o2.getFreqFactor()) 
			{
				return 0;
			} 
			else 
			{
				// This is reached only when a frequency is NaN, since every comparison with NaN is
				// false. Such entries compare as equal to anything.
				return 0;
			}
		}
	}

	/**
	 * This mirrors FreqSorterUp with the tests swapped, giving descending order.
	 */
	private class FreqSorterDown implements Comparator<Harmonic> 
	{
		@Override
		public int compare(Harmonic o1, Harmonic o2) 
		{
			if (o1.getFreqFactor() > o2.getFreqFactor()) 
			{
				return -1;
			} 
			else if (o1.getFreqFactor() < o2.getFreqFactor()) 
			{
				return 1;
			} 
			else if (o1.getFreqFactor() == o2.getFreqFactor()) 
			{
				return 0;
			} 
			else 
			{
				return 0;
			}
		}
	}

	private class AmpSorterUp implements Comparator<Harmonic> 
	{
		@Override
		public int compare(Harmonic o1, Harmonic o2) 
		{
			if (o1.getAmplitude() < o2.getAmplitude()) 
			{
				return -1;
			} 
			else if (o1.getAmplitude() > o2.getAmplitude()) 
			{
				return 1;
			} 
			else if (o1.getAmplitude() == o2.getAmplitude()) {
				return 0;
			} 
			else {
				// As in FreqSorterUp, NaN amplitudes land here and compare as equal.
				return 0;
			}
		}
	}

	private class AmpSorterDown implements Comparator<Harmonic> 
	{
		@Override
		public int compare(Harmonic o1, Harmonic o2) 
		{
			if (o1.getAmplitude() > o2.getAmplitude()) 
			{
				return -1;
			} 
			else if (o1.getAmplitude() < o2.getAmplitude()) 
			{
				return 1;
			} 
			else if (o1.getAmplitude() == o2.getAmplitude()) 
			{
				return 0;
			} 
			else 
			{
				return 0;
			}
		}
	}

	private class PhaseSorterUp implements Comparator<Harmonic> 
	{
		@Override
		public int compare(Harmonic o1, Harmonic o2) 
		{
			if (o1.getPhase() < o2.getPhase()) 
			{
				return -1;
			} 
			else if (o1.getPhase() > o2.getPhase()) 
			{
				return 1;
			} 
			else if (o1.getPhase() == o2.getPhase()) 
			{
				return 0;
			} 
			else 
			{
				return 0;
			}
		}
	}

	private class PhaseSorterDown implements Comparator<Harmonic> 
	{
		@Override
		public int compare(Harmonic o1, Harmonic o2) 
		{
			if (o1.getPhase() > o2.getPhase()) 
			{
				return -1;
			} 
			else if (o1.getPhase() < o2.getPhase()) 
			{
				return 1;
			} 
			else if (o1.getPhase() == o2.getPhase()) 
			{
				return 0;
			} 
			else 
			{
				// As in FreqSorterUp, NaN phases land here and compare as equal.
				return 0;
			}
		}
	}

	// -----------------------------------
	// END OF LIST CLASS
	// -----------------------------------
}
