/*
 * Counts processed audio frames and turns the count into a presentation timestamp; reset returns
 * the count to zero.
 */
package io.lorvorio.core.audio;

public final class RecordingClock {
    private long processedFrames;

    public final void advance(long frameCount) {
        if (frameCount < 0L) {
            throw new IllegalArgumentException("frameCount must not be negative.");
        } else {
            this.processedFrames += frameCount;
        }
    }

    // Converts the processed frame count at 16 kHz into microseconds.
    public final long currentPresentationTimeUs() {
        // Integer division truncates: 1 frame gives 1000000 / 16000 = 62 us, not 62.5.
        return this.processedFrames * 1000000L / 16000L;
    }

    public final void reset() {
        this.processedFrames = 0L;
    }
}
