package org.garbevel.mlink.stubs;

import android.media.AudioTrack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Stand-in for the phone's audio output under AudioTrack: Robolectric's AudioTrack shadow, which
 * also takes a preferred output device and keeps each float clip written to a track in PLAYED,
 * where a run can read back what would have sounded. */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    /** The float clips written, in order. */
    public static final List<float[]> PLAYED = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected boolean native_setOutputDevice(int deviceId) { return true; }

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format, boolean isBlocking) {
        float[] clip = new float[sizeInFloats];
        System.arraycopy(audioData, offsetInFloats, clip, 0, sizeInFloats);
        PLAYED.add(clip);
        return sizeInFloats;
    }
}
