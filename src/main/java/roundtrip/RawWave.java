package roundtrip;

/**
 * The sound received for analysis: mono little-endian PCM decoded to samples in -1..1.
 * 8 bits are unsigned (128 is zero), 16, 24 and 32 bits signed two's complement.
 */
class RawWave {
	private final double[] samples;
	private final int sampleRate;

	/**
	 * @param sound      the PCM bytes, mono, little-endian
	 * @param sampleRate samples per second
	 * @param bits       bits per sample: 8, 16, 24 or 32
	 */
	RawWave(byte[] sound, int sampleRate, int bits) {
		this.sampleRate = sampleRate;
		int bytes = Math.max(1, bits / 8);
		int n = sound == null ? 0 : sound.length / bytes;	// a trailing partial sample is dropped
		double fullScale = 1L << (8 * bytes - 1);	// 128, 32768, 8388608, 2147483648
		samples = new double[n];
		for (int i = 0; i < n; i++) {
			int p = i * bytes;
			if (bytes == 1) {
				samples[i] = ((sound[p] & 0xFF) - 128) / fullScale;
			} else {
				// The most significant byte comes last and carries the sign.
				long v = sound[p + bytes - 1];
				for (int b = bytes - 2; b >= 0; b--) {
					v = (v << 8) | (sound[p + b] & 0xFF);
				}
				samples[i] = v / fullScale;
			}
		}
	}

	/** @return the samples in -1..1 (the array itself, not a copy) */
	double[] getSamples() {
		return samples;
	}

	int getSampleRate() {
		return sampleRate;
	}
}
