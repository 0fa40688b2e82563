/*
 * Plays the till's signals as sine tones on a new virtual thread, so the caller never waits for
 * the sound. Each public method passes a fixed pattern of frequency and length pairs to play.
 */
package bg.market.desktop.ui;

import java.awt.Toolkit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** The till's short tones, played off the calling thread; without a sound card the system beep. */
public final class Beeper {

    private static final float RATE = 44100f;

    private Beeper() {}

    public static void success() { play(1200, 80); }

    public static void notice() { play(880, 120); }

    public static void error() { play(300, 250); }

    public static void unknownBarcode() { play(400, 120, 0, 60, 400, 120); }

    public static void saleClosed() { play(1000, 70, 0, 40, 1400, 90); }

    public static void shiftEnd() { play(880, 120, 660, 120, 440, 200); }

    /** Pairs of frequency (Hz, 0 = silence) and length (ms). */
    private static void play(int... tones) {
        Thread.ofVirtual().start(() -> {
            AudioFormat format = new AudioFormat(RATE, 8, 1, true, false);
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                // A last value without a partner is skipped.
                for (int i = 0; i + 1 < tones.length; i += 2) {
                    // Samples per tone are RATE × ms / 1000; for example, 80 ms gives 3528.
                    byte[] wave = new byte[(int) (RATE * tones[i + 1] / 1000)];
                    // Signed 8-bit samples with an amplitude of 60, about half the byte range. A
                    // frequency of 0 writes zeros, which is silence.
                    for (int s = 0; s < wave.length; s++)
                        wave[s] = (byte) (tones[i] == 0 ? 0 : 60 * Math.sin(2 * Math.PI * tones[i] * s / RATE));
                    line.write(wave, 0, wave.length);
                }
                line.drain();
            } catch (Exception noSound) {
                // Any failure to get, open or write the line falls back to a single system beep.
                Toolkit.getDefaultToolkit().beep();
            }
        });
    }
}
