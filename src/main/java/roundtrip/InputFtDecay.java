package roundtrip;

/**
 * Whether an InputPanel shows the Fourier transform's input (with the FT marks) or the decay
 * input (with the decay marks).
 */
enum InputFtDecay {InputFT, InputDecay}
