package roundtrip;

/**
 * Fourier analysis of a span of samples by a direct DFT, a zero-padded radix-2 FFT or a chirp-z
 * transform (Bluestein), over the whole span or over consecutive STFT frames. Each frame gives a
 * HarmonicList with, per bin, the sine amplitude and the phase in radians. Free of Swing, so it
 * runs off the event thread.
 */
class FourierTransform {
	enum FTtype {DFT, FFT, CZT}

	private final double[] samples;
	private final int spanStart;		// first sample of the span
	private final int frameLen;			// real samples per frame (L)
	private final int nFrames;
	private final FTtype type;
	private final int sampleRate;
	private final double cztF0;
	private final double cztDeltaF;
	private final int transformLen;		// L for DFT and CZT, the padded power of two for FFT
	private final int nBins;			// transformLen/2 + 1 (0 for an empty span)
	private double overallMaxAmp = 0;

	// Tables built on the first frame and shared by the others
	private double[] dftCos, dftSin;	// DFT: cos and sin of 2*pi*j/L
	private double[] twCos, twSin;		// FFT twiddles: cos and sin of 2*pi*j/n, j < n/2
	private double[] preRe, preIm;		// CZT: exp(-i*2*pi*f0*n/fs) * chirp(n), n < L
	private double[] postRe, postIm;	// CZT: chirp(k) = exp(-i*pi*deltaF*k*k/fs), k < M
	private double[] kernRe, kernIm;	// CZT: FFT of the conjugate chirp, laid out for circular convolution

	/**
	 * @param samples     the whole received wave, -1..1
	 * @param start       first sample of the span (Mark1)
	 * @param end         end of the span (Mark2), exclusive: the span is end - start samples
	 * @param type        DFT, FFT or CZT
	 * @param sampleRate  samples per second
	 * @param cztF0       CZT start frequency in Hz
	 * @param cztDeltaF   CZT step in Hz
	 * @param frameLength STFT frame length in samples; 0 for one frame over the whole span
	 */
	FourierTransform(double[] samples, int start, int end, FTtype type, int sampleRate, double cztF0,
			double cztDeltaF, int frameLength) {
		// Marks given in either order are accepted; the span is clipped to the wave.
		int lo = Math.max(0, Math.min(start, end));
		int hi = Math.min(samples.length, Math.max(start, end));
		int n = Math.max(0, hi - lo);
		this.samples = samples;
		this.spanStart = lo;
		this.type = type;
		this.sampleRate = sampleRate;
		this.cztF0 = cztF0;
		this.cztDeltaF = cztDeltaF;
		// STFT: floor(n / frameLength) whole frames, the remainder is left out
		boolean whole = frameLength <= 0 || frameLength >= n;
		frameLen = whole ? n : frameLength;
		nFrames = whole ? 1 : n / frameLength;
		transformLen = type == FTtype.FFT ? nextPow2(frameLen) : Math.max(1, frameLen);
		nBins = frameLen == 0 ? 0 : transformLen / 2 + 1;
	}

	/** @return one HarmonicList per frame (an empty span gives one empty list) */
	HarmonicList[] transform() {
		HarmonicList[] result = new HarmonicList[nFrames];
		overallMaxAmp = 0;
		double[] re = new double[nBins], im = new double[nBins];
		for (int f = 0; f < nFrames; f++) {
			int first = spanStart + f * frameLen;
			if (nBins > 0) {
				switch (type) {
					case DFT: dft(first, re, im); break;
					case FFT: fftFrame(first, re, im); break;
					case CZT: czt(first, re, im); break;
				}
			}
			result[f] = toHarmonics(re, im);
		}
		return result;
	}

	/** @return the largest amplitude over all frames, after transform() */
	double getOverallSTFTmaxAmp() {
		return overallMaxAmp;
	}

	/** @return the transform length: the frame length for DFT and CZT, the padded power of two for FFT */
	int getFFTexpandedSize() {
		return transformLen;
	}

	// Direct sum; the table index (k*n) mod L is stepped by k, so it never overflows.
	private void dft(int first, double[] re, double[] im) {
		int len = frameLen;
		if (dftCos == null) {
			dftCos = new double[len];
			dftSin = new double[len];
			for (int j = 0; j < len; j++) {
				dftCos[j] = Math.cos(2 * Math.PI * j / len);
				dftSin[j] = Math.sin(2 * Math.PI * j / len);
			}
		}
		for (int k = 0; k < nBins; k++) {
			double sr = 0, si = 0;
			long idx = 0;
			for (int n = 0; n < len; n++) {
				double x = samples[first + n];
				sr += x * dftCos[(int) idx];
				si -= x * dftSin[(int) idx];
				idx += k;
				if (idx >= len) idx -= len;
			}
			re[k] = sr;
			im[k] = si;
		}
	}

	// The frame zero-padded to transformLen
	private void fftFrame(int first, double[] re, double[] im) {
		double[] r = new double[transformLen], i = new double[transformLen];
		System.arraycopy(samples, first, r, 0, frameLen);
		fft(r, i, false);
		System.arraycopy(r, 0, re, 0, nBins);
		System.arraycopy(i, 0, im, 0, nBins);
	}

	// Bluestein: X_k = chirp(k) * sum_n [x_n exp(-i*2*pi*f0*n/fs) chirp(n)] conj(chirp(k-n)),
	// with the sum done as a circular convolution by power-of-two FFTs.
	private void czt(int first, double[] re, double[] im) {
		int len = frameLen, m = nBins;
		int p = nextPow2(len + m - 1);
		if (kernRe == null) {
			preRe = new double[len];
			preIm = new double[len];
			postRe = new double[m];
			postIm = new double[m];
			kernRe = new double[p];
			kernIm = new double[p];
			for (int n = 0; n < len; n++) {
				double chirp = Math.PI * cztDeltaF * ((double) n * n) / sampleRate;
				double a = -2 * Math.PI * cztF0 * n / sampleRate - chirp;
				preRe[n] = Math.cos(a);
				preIm[n] = Math.sin(a);
				// the conjugate chirp at lag n (n < M) and, wrapped round, at lag -n
				if (n < m) {
					kernRe[n] = Math.cos(chirp);
					kernIm[n] = Math.sin(chirp);
					postRe[n] = Math.cos(chirp);
					postIm[n] = -Math.sin(chirp);
				}
				if (n > 0) {
					kernRe[p - n] = Math.cos(chirp);
					kernIm[p - n] = Math.sin(chirp);
				}
			}
			fft(kernRe, kernIm, false);
		}
		double[] yr = new double[p], yi = new double[p];
		for (int n = 0; n < len; n++) {
			yr[n] = samples[first + n] * preRe[n];
			yi[n] = samples[first + n] * preIm[n];
		}
		fft(yr, yi, false);
		for (int j = 0; j < p; j++) {
			double r = yr[j] * kernRe[j] - yi[j] * kernIm[j];
			yi[j] = yr[j] * kernIm[j] + yi[j] * kernRe[j];
			yr[j] = r;
		}
		fft(yr, yi, true);
		for (int k = 0; k < m; k++) {
			re[k] = yr[k] * postRe[k] - yi[k] * postIm[k];
			im[k] = yr[k] * postIm[k] + yi[k] * postRe[k];
		}
	}

	// In-place iterative radix-2 FFT; the length must be a power of two. The inverse divides by n.
	private void fft(double[] re, double[] im, boolean inverse) {
		int n = re.length;
		if (twCos == null || twCos.length != n / 2) {
			twCos = new double[n / 2];
			twSin = new double[n / 2];
			for (int j = 0; j < n / 2; j++) {
				twCos[j] = Math.cos(2 * Math.PI * j / n);
				twSin[j] = Math.sin(2 * Math.PI * j / n);
			}
		}
		for (int i = 1, j = 0; i < n; i++) {		// bit-reversal permutation
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int size = 2; size <= n; size <<= 1) {
			int half = size >> 1, step = n / size;
			for (int s = 0; s < n; s += size) {
				for (int j = 0; j < half; j++) {
					double wr = twCos[j * step], wi = inverse ? twSin[j * step] : -twSin[j * step];
					int a = s + j, b = a + half;
					double tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
		if (inverse) {
			for (int i = 0; i < n; i++) {
				re[i] /= n;
				im[i] /= n;
			}
		}
	}

	// Sine amplitudes (2|X|/L, |X|/L on a real bin) and phases arg(X) + pi/2 in (-pi, pi]
	private HarmonicList toHarmonics(double[] re, double[] im) {
		HarmonicList list = new HarmonicList();
		double[] amp = new double[nBins];
		double max = 0;
		for (int k = 0; k < nBins; k++) {
			amp[k] = (isRealBin(k) ? 1 : 2) * Math.hypot(re[k], im[k]) / frameLen;
			max = Math.max(max, amp[k]);
		}
		for (int k = 0; k < nBins; k++) {
			double phase;
			if (amp[k] <= max * 1e-9) {
				phase = 0;							// rounding noise has no meaningful phase
			} else if (isRealBin(k)) {
				phase = re[k] >= 0 ? Math.PI / 2 : -Math.PI / 2;
			} else {
				phase = Math.atan2(im[k], re[k]) + Math.PI / 2;
				if (phase > Math.PI) phase -= 2 * Math.PI;
			}
			list.addHarmonic(new Harmonic(k, amp[k], phase));
		}
		overallMaxAmp = Math.max(overallMaxAmp, max);
		return list;
	}

	// DC and Nyquist bins hold a real cosine term: no negative-frequency twin to add.
	private boolean isRealBin(int k) {
		if (type != FTtype.CZT) {
			return k == 0 || 2 * k == transformLen;
		}
		double f = Math.abs(Math.IEEEremainder(cztF0 + k * cztDeltaF, sampleRate));
		double tol = 1e-9 * sampleRate;
		return f < tol || Math.abs(f - sampleRate / 2.0) < tol;
	}

	private static int nextPow2(int n) {
		int p = 1;
		while (p < n) p <<= 1;
		return p;
	}
}
