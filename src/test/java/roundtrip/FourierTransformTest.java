package roundtrip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import roundtrip.FourierTransform.FTtype;

/**
 * FourierTransform on waves of known harmonics, STFT framing, and RawWave decoding.
 */
class FourierTransformTest {
	private static final double EPS = 1e-9;
	private static final int RATE = 44000;

	// periods whole periods of sin(t) + 0.5 sin(2t + 45 deg) + 1/3 sin(3t - 90 deg) + 0.25 DC
	private static double[] wave(int n, int periods) {
		double[] w = new double[n];
		for (int i = 0; i < n; i++) {
			double t = 2 * Math.PI * periods * i / n;
			w[i] = Math.sin(t) + 0.5 * Math.sin(2 * t + Math.PI / 4) + Math.sin(3 * t - Math.PI / 2) / 3 + 0.25;
		}
		return w;
	}

	// The three harmonics at bins p, 2p, 3p, the DC at bin 0, and nothing at bin p + 1
	private static void assertHarmonics(HarmonicList h, int p) {
		double[][] expected = {{0, 0.25, Math.PI / 2}, {p, 1, 0}, {2 * p, 0.5, Math.PI / 4}, {3 * p, 1. / 3, -Math.PI / 2}};
		for (double[] e : expected) {
			Harmonic x = h.getHarmonicByIndex((int) e[0]);
			assertEquals(e[0], x.getFreqFactor(), 0, "frequency factor");
			assertEquals(e[1], x.getAmplitude(), EPS, "amplitude at bin " + e[0]);
			assertEquals(e[2], x.getPhase(), EPS, "phase at bin " + e[0]);
		}
		assertEquals(0, h.getHarmonicByIndex(p + 1).getAmplitude(), EPS);
	}

	@Test
	void dftGivesBackAmplitudesAndPhases() {
		FourierTransform ft = new FourierTransform(wave(1000, 10), 0, 1000, FTtype.DFT, RATE, 0, 0, 0);
		HarmonicList[] r = ft.transform();
		assertEquals(1, r.length);
		assertEquals(1000, ft.getFFTexpandedSize());
		assertEquals(501, r[0].getSize());
		assertHarmonics(r[0], 10);
		assertEquals(1, ft.getOverallSTFTmaxAmp(), EPS);
	}

	@Test
	void fftOfPowerOfTwoSpanGivesBackAmplitudesAndPhases() {
		FourierTransform ft = new FourierTransform(wave(1024, 8), 0, 1024, FTtype.FFT, RATE, 0, 0, 0);
		HarmonicList[] r = ft.transform();
		assertEquals(1024, ft.getFFTexpandedSize());
		assertEquals(513, r[0].getSize());
		assertHarmonics(r[0], 8);
	}

	@Test
	void fftPadsToNextPowerOfTwo() {
		// 440 Hz at 44000 Hz over 1000 samples: padded to 1024, peak at bin 10 (10.24 exactly)
		double[] s = new double[1000];
		for (int i = 0; i < s.length; i++) s[i] = Math.sin(2 * Math.PI * 440 * i / RATE);
		FourierTransform ft = new FourierTransform(s, 0, 1000, FTtype.FFT, RATE, 0, 0, 0);
		HarmonicList h = ft.transform()[0];
		assertEquals(1024, ft.getFFTexpandedSize());
		assertEquals(513, h.getSize());
		assertEquals(h.getMaxAmp(), h.getHarmonicByIndex(10).getAmplitude(), 0);
	}

	@Test
	void cztMatchesDftAndZoomsBetweenBins() {
		// From 0 Hz in steps of rate / span: the DFT's bins
		HarmonicList h = new FourierTransform(wave(1000, 10), 0, 1000, FTtype.CZT, RATE, 0, RATE / 1000., 0).transform()[0];
		assertEquals(501, h.getSize());
		assertHarmonics(h, 10);
		// 418 Hz (9.5 periods, so its mirror image cancels) lies between the DFT bins 44 Hz
		// apart, but on CZT point 10 of 400 + k * 1.8 Hz
		double[] s = new double[1000];
		for (int i = 0; i < s.length; i++) s[i] = 0.7 * Math.sin(2 * Math.PI * 418 * i / RATE + 1);
		FourierTransform ft = new FourierTransform(s, 0, 1000, FTtype.CZT, RATE, 400, 1.8, 0);
		h = ft.transform()[0];
		assertEquals(1000, ft.getFFTexpandedSize());
		assertEquals(0.7, h.getHarmonicByIndex(10).getAmplitude(), EPS);
		assertEquals(1, h.getHarmonicByIndex(10).getPhase(), EPS);
		assertEquals(h.getMaxAmp(), h.getHarmonicByIndex(10).getAmplitude(), 0);
	}

	@Test
	void stftCutsWholeFramesAndTracksOverallMax() {
		// 43999 samples in frames of 1024: 42 frames; the amplitude grows frame by frame
		double[] s = new double[44000];
		for (int i = 0; i < s.length; i++) s[i] = (i / 1024 + 1) / 50.0 * Math.sin(2 * Math.PI * 8 * i / 1024);
		FourierTransform ft = new FourierTransform(s, 1, 44000, FTtype.FFT, RATE, 0, 0, 1024);
		HarmonicList[] r = ft.transform();
		assertEquals(42, r.length);
		assertEquals(1024, ft.getFFTexpandedSize());
		double max = 0;
		for (HarmonicList h : r) max = Math.max(max, h.getMaxAmp());
		assertEquals(max, ft.getOverallSTFTmaxAmp(), 0);
		assertEquals(r[41].getMaxAmp(), max, 0);
		// A frame length at or beyond the span gives one frame; an empty span one empty list
		assertEquals(1, new FourierTransform(s, 0, 500, FTtype.DFT, RATE, 0, 0, 500).transform().length);
		HarmonicList[] empty = new FourierTransform(s, 7, 7, FTtype.DFT, RATE, 0, 0, 0).transform();
		assertEquals(1, empty.length);
		assertEquals(0, empty[0].getSize());
	}

	@Test
	void rawWaveDecodes8And24Bits() {
		byte[] b8 = {0, (byte) 128, (byte) 255, (byte) 192};
		RawWave w8 = new RawWave(b8, 8000, 8);
		assertArrayEquals(new double[] {-1, 0, 127 / 128., 0.5}, w8.getSamples(), 0);
		assertEquals(8000, w8.getSampleRate());
		byte[] b24 = {0, 0, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 0x7F, 0, 0, 0x40, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		RawWave w24 = new RawWave(b24, 96000, 24);
		assertArrayEquals(new double[] {-1, 8388607 / 8388608., 0.5, -1 / 8388608.}, w24.getSamples(), 0);
		assertEquals(96000, w24.getSampleRate());
	}
}
