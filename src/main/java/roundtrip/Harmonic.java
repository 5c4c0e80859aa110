package roundtrip;

/**
 * One sinusoidal component: a frequency factor (multiple of the fundamental), an amplitude and a
 * phase. Phases in the synthesis list are degrees; analysis results hold radians.
 */
class Harmonic {
	private double freqFactor;
	private double amplitude;
	private double phase;

	Harmonic(double freqFactor, double amplitude, double phase) {
		this.freqFactor = freqFactor;
		this.amplitude = amplitude;
		this.phase = phase;
	}

	public double getFreqFactor() {
		return freqFactor;
	}

	public void setFreqFactor(double freqFactor) {
		this.freqFactor = freqFactor;
	}

	public double getAmplitude() {
		return amplitude;
	}

	public void setAmplitude(double amplitude) {
		this.amplitude = amplitude;
	}

	public double getPhase() {
		return phase;
	}

	public void setPhase(double phase) {
		this.phase = phase;
	}
}
