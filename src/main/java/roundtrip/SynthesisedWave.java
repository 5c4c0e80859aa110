package roundtrip;

import java.beans.PropertyChangeEvent;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The synthesised wave: one turn of the resultant wave with its reference and constructor figures
 * for drawing, and the sound made from the same harmonics, which it also plays.
 */
class SynthesisedWave {
	private FRTmain mainGUI;
	// One zero sample until the first calculation, so a paint before it still finds index 0. The wave
	// is also the y of the reference and constructor figures.
	private double[] wave = new double[1];
	private double[] figureX = new double[1];
	private double[] constructorX = {Double.NaN};
	// The harmonics of the last wave: frequency factors, amplitudes and phases in degrees.
	private double[] freqs = new double[0], amps = new double[0], phases = new double[0];
	private double maxAmplitude = 1;
	private double totalDC = 0;
	// The sound and its format; only touched on the event thread.
	private byte[] sound = new byte[0];
	private int soundRate = 44000;
	private int soundBits = 16;
	private double realFrequency = 0;
	private boolean cancelled = false;
	private SoundWorker soundWorker;
	private Player player;

	void waveRenew(FRTmain mainGUI, HarmonicList harmonics, double frequency, int waveWidth, boolean doWave,
			boolean doSound, boolean play) {
		this.mainGUI = mainGUI;
		SynthesisParameters params = mainGUI.getSynthParams();
		SynthesisWindow window = params.getSynthesisWindow();
		copyHarmonics(harmonics);
		if (doWave) {
			calculateWave(waveWidth, params.getDisplayConDC());
			if (window != null) {
				// Pixels per unit, so the largest amplitude fills half the effective height.
				double auto = window.getEffectiveHeight() / 2.0 / maxAmplitude;
				params.setAutoScale(String.format("%.2f", auto));
				window.setScale(params.isAutoScale() ? auto : params.getManScale());
			}
		}
		if (doSound) {
			// The sound is calculated in the background; the rest is done when it finishes.
			startSound(params, frequency, play);
		}
		else {
			finish(params);
		}
	}

	//Takes a copy of the list, so that later edits do not change the drawn wave or a running calculation.
	private void copyHarmonics(HarmonicList harmonics) {
		int n = harmonics.getSize();
		freqs = new double[n];
		amps = new double[n];
		phases = new double[n];
		for (int h = 0; h < n; h++) {
			Harmonic harmonic = harmonics.getHarmonicByIndex(h);
			freqs[h] = harmonic.getFreqFactor();
			amps[h] = harmonic.getAmplitude();
			phases[h] = harmonic.getPhase();
		}
	}

	//Works out the wave, the figures and the DC over waveWidth angles from 0 to 360 degrees.
	private void calculateWave(int waveWidth, boolean conDC) {
		totalDC = 0;
		for (int h = 0; h < freqs.length; h++) {
			if (freqs[h] == 0) {totalDC += amps[h] * Math.sin(Math.toRadians(phases[h]));}
		}
		double dc = conDC ? totalDC : 0;
		// Never shorter than one sample, as the panel reads index 0 even before the layout.
		int width = Math.max(waveWidth, 1);
		wave = new double[width];
		figureX = new double[width];
		constructorX = new double[width];
		double max = 0;
		for (int i = 0; i < width; i++) {
			double theta = i * 360.0 / width;
			double x = 0, y = 0;
			for (int h = 0; h < freqs.length; h++) {
				double angle = Math.toRadians(freqs[h] * theta + phases[h]);
				x += amps[h] * Math.cos(angle);
				y += amps[h] * Math.sin(angle);
			}
			wave[i] = y;
			figureX[i] = x;
			// tan is 0 or infinite at multiples of 90 degrees, where there is no constructor point.
			double t = Math.toRadians(theta);
			boolean noTan = Math.abs(Math.sin(t)) < 1e-9 || Math.abs(Math.cos(t)) < 1e-9;
			constructorX[i] = noTan ? Double.NaN : (y - dc) / Math.tan(t);
			max = Math.max(max, Math.max(Math.abs(x), Math.abs(y)));
		}
		// A silent wave keeps a maximum of 1, so the scale and the axes never divide by zero.
		maxAmplitude = (max > 0 && max < Double.POSITIVE_INFINITY) ? max : 1;
	}

	//Starts the sound calculation off the event thread, replacing one still running.
	private void startSound(SynthesisParameters params, double frequency, boolean play) {
		if (soundWorker != null) {soundWorker.cancel(true);}
		cancelled = false;
		params.setEnDisableSoundStart(false);
		params.setEnDisableSoundSave(false);
		soundWorker = new SoundWorker(params, frequency, play);
		soundWorker.execute();
	}

	//Enables Redraw and repaints the window once a calculation is over.
	private void finish(SynthesisParameters params) {
		params.setEnDisableRedraw(true);
		SynthesisWindow window = params.getSynthesisWindow();
		if (window != null) {
			window.clearInitialising();
			window.repaint();
			window.getComponentPanel().repaint();
		}
	}

	//True while this wave belongs to the open Synthesis window, so its buttons may be enabled.
	private boolean isCurrent() {
		SynthesisWindow window = mainGUI.getSynthParams().getSynthesisWindow();
		return window != null && window.getWave() == this;
	}

	/**
	 * Calculates the sound: each sample at its own angle of 360 degrees per period of whole samples,
	 * with the noise added per sample, scaled to full scale and packed little-endian.
	 */
	private class SoundWorker extends SwingWorker<byte[], Void> {
		private final SynthesisParameters params;
		private final boolean play;
		private final int rate, bits, samples, period;
		private final double noisePeak;
		private final double[] f = freqs, a = amps, p = phases;
		private final ProgressMonitor monitor;
		private long done, total;

		SoundWorker(SynthesisParameters params, double frequency, boolean play) {
			// Everything is read here, on the event thread; the background uses only these copies.
			this.params = params;
			this.play = play;
			rate = params.getSampleRate();
			bits = params.getSampleSize();
			samples = Math.max(1, params.getSoundDuration() * rate);
			noisePeak = params.getNoiseOn() ? params.getNoisePeak() : 0;
			// Whole samples per period nearest to rate / frequency, e.g. 44000 Hz at 440 Hz gives 100.
			period = (int) Math.min(samples, Math.max(1, Math.round(rate / frequency)));
			total = (long) samples * (noisePeak != 0 ? 3 : 2);
			monitor = new ProgressMonitor(mainGUI, "Calculating the sound", null, 0, 100);
			addPropertyChangeListener((PropertyChangeEvent e) -> {
				if ("progress".equals(e.getPropertyName())) {
					monitor.setProgress((Integer) e.getNewValue());
					if (monitor.isCanceled()) {cancel(true);}
				}
			});
		}

		//Counts the work done; false when cancelled.
		private boolean step() {
			if ((++done & 0xFFF) == 0) {
				setProgress((int) (done * 99 / total));
				return !isCancelled();
			}
			return true;
		}

		@Override
		protected byte[] doInBackground() {
			double[] tone = new double[samples];
			for (int j = 0; j < samples; j++) {
				double theta = 360.0 * j / period;
				for (int h = 0; h < f.length; h++) {
					tone[j] += a[h] * Math.sin(Math.toRadians(f[h] * theta + p[h]));
				}
				if (!step()) {return null;}
			}
			// The noise is made twice from the same seed: once for the peak, once for the bytes.
			long seed = System.nanoTime();
			double peak = 0;
			if (noisePeak != 0) {
				Random noise = new Random(seed);
				for (int i = 0; i < samples; i++) {
					peak = Math.max(peak, Math.abs(tone[i] + noisePeak * (2 * noise.nextDouble() - 1)));
					if (!step()) {return null;}
				}
			}
			else {
				for (double v : tone) {peak = Math.max(peak, Math.abs(v));}
			}
			// Full scale, e.g. 32767 for 16 bits; the 8-bit samples are unsigned around 128.
			long fullScale = (1L << (bits - 1)) - 1;
			double factor = peak > 0 ? fullScale / peak : 0;
			int bytes = bits / 8;
			byte[] out = new byte[samples * bytes];
			Random noise = new Random(seed);
			for (int i = 0, k = 0; i < samples; i++) {
				double v = tone[i];
				if (noisePeak != 0) {v += noisePeak * (2 * noise.nextDouble() - 1);}
				long s = Math.max(-fullScale, Math.min(fullScale, Math.round(v * factor)));
				if (bits == 8) {
					out[k++] = (byte) (s + 128);
				}
				else {
					for (int b = 0; b < bytes; b++) {out[k++] = (byte) (s >> (8 * b));}
				}
				if (!step()) {return null;}
			}
			return out;
		}

		@Override
		protected void done() {
			monitor.close();
			// A calculation replaced by a newer one leaves everything to that one.
			if (soundWorker != this) {return;}
			soundWorker = null;
			boolean ok = false;
			if (isCancelled()) {
				cancelled = true;
				sound = new byte[0];
			}
			else {
				try {
					sound = get();
					soundRate = rate;
					soundBits = bits;
					realFrequency = rate / (double) period;
					ok = true;
				}
				catch (InterruptedException | ExecutionException e) {
					sound = new byte[0];
					JOptionPane.showMessageDialog(mainGUI, "The sound could not be calculated:\n"
							+ Utils.displayError(e.getCause() != null ? e.getCause() : e));
				}
			}
			if (ok && isCurrent()) {
				params.setEnDisableSoundStart(true);
				params.setEnDisableSoundSave(true);
			}
			finish(params);
			if (ok && play && isCurrent()) {asyncPlay();}
		}
	}

	/** Plays the sound on its own thread, with Stop enabled and Play disabled meanwhile. */
	void asyncPlay() {
		if (sound.length == 0) {return;}
		stopSound();
		SynthesisParameters params = mainGUI.getSynthParams();
		params.setEnDisableSoundStop(true);
		params.setEnDisableSoundStart(false);
		player = new Player(sound, new AudioFormat(soundRate, soundBits, 1, soundBits > 8, false), params.getGainDB());
		Thread thread = new Thread(player, "Synthesis sound");
		thread.setDaemon(true);
		thread.start();
	}

	//Stops the playing sound, if any. Safe on the event thread: it never waits for the player.
	void stopSound() {
		if (player != null) {player.stop();}
	}

	void setSoundGain(float dB) {
		if (player != null) {setGain(player.line, dB);}
	}

	//Sets the line's MASTER_GAIN clamped to its range; nothing when there is no line or no control.
	private static boolean setGain(SourceDataLine line, float dB) {
		if (line == null || !line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {return false;}
		FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
		gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB)));
		return true;
	}

	/** Writes the bytes to a SourceDataLine until they are played or stop() is called. */
	private class Player implements Runnable {
		private final byte[] data;
		private final AudioFormat format;
		private final float gainDB;
		private volatile boolean stopped = false;
		private volatile SourceDataLine line;

		Player(byte[] data, AudioFormat format, float gainDB) {
			this.data = data;
			this.format = format;
			this.gainDB = gainDB;
		}

		void stop() {
			stopped = true;
			SourceDataLine l = line;
			if (l != null) {
				// A stopped and flushed line releases a blocked write or drain.
				l.stop();
				l.flush();
			}
		}

		@Override
		public void run() {
			SourceDataLine l = null;
			try {
				l = AudioSystem.getSourceDataLine(format);
				l.open(format);
				// Above 16 bits there is usually no gain control: full volume, slider disabled.
				boolean hasGain = setGain(l, gainDB);
				SwingUtilities.invokeLater(() -> {
					if (isCurrent()) {mainGUI.getSynthParams().enDisableVolume(hasGain);}
				});
				line = l;
				if (!stopped) {
					l.start();
					int frame = format.getFrameSize();
					int chunk = Math.max(frame, l.getBufferSize() / 2 / frame * frame);
					for (int off = 0; off < data.length && !stopped; ) {
						off += l.write(data, off, Math.min(chunk, data.length - off));
					}
					if (!stopped) {l.drain();}
				}
			}
			catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mainGUI,
						"The sound cannot be played (" + format + "):\n" + e.getMessage()));
			}
			finally {
				line = null;
				if (l != null) {
					l.stop();
					l.close();
				}
				// The buttons go back, unless a newer sound has taken over.
				SwingUtilities.invokeLater(() -> {
					if (player != this) {return;}
					player = null;
					if (isCurrent()) {
						SynthesisParameters params = mainGUI.getSynthParams();
						params.setEnDisableSoundStop(false);
						params.setEnDisableSoundStart(soundWorker == null && sound.length > 0);
					}
				});
			}
		}
	}

	boolean getCancelled() {return cancelled;}
	double[] getWave() {return wave;}
	double[] getFigureX() {return figureX;}
	double[] getFigureY() {return wave;}
	double[] getConstructorX() {return constructorX;}
	double[] getConstructorY() {return wave;}

	//One row per harmonic at the given angle: {x, y, radius} of its vector in the reference figure.
	double[][] getFigureVectors(int angleDegrees) {
		double[][] vectors = new double[freqs.length][];
		for (int h = 0; h < freqs.length; h++) {
			double angle = Math.toRadians(freqs[h] * angleDegrees + phases[h]);
			vectors[h] = new double[] {amps[h] * Math.cos(angle), amps[h] * Math.sin(angle), Math.abs(amps[h])};
		}
		return vectors;
	}

	double getMaxAmplitude() {return maxAmplitude;}
	double getTotalDC() {return totalDC;}
	byte[] getSound() {return sound;}
	int getBytesPerSample() {return soundBits / 8;}
	double getRealFrequency() {return realFrequency;}
}
