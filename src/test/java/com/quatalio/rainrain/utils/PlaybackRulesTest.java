/*
 * Unit-tests the playback audio processors and the built-in sound repository. The helpers
 * configure and flush a media3 AudioProcessor, feed it native-order float samples and read back
 * one output buffer, so each assert looks at what a single queueInput produced. Calling queue on
 * its own goes on without a reset, so filter and phase state carry over between calls.
 */
package com.quatalio.rainrain.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import com.quatalio.rainrain.models.RRSoundModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import app.audio.stream.FloatConversionProcessor;
import app.audio.stream.LowPassProcessor;
import app.audio.stream.SineTremoloProcessor;
import app.sounds.SoundRepository;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /**
     * configure and then flush is the order AudioProcessor needs before any input; flush also
     * clears state from an earlier run.
     */
    private static float[] process(AudioProcessor processor, AudioFormat format, float... samples) throws Exception {
        processor.configure(format);
        processor.flush();
        return queue(processor, samples);
    }

    private static float[] queue(AudioProcessor processor, float... samples) {
        ByteBuffer input = ByteBuffer.allocateDirect(samples.length * 4).order(ByteOrder.nativeOrder());
        for (float sample : samples) input.putFloat(sample);
        input.flip();
        processor.queueInput(input);
        // Output is read right after queuing, which relies on these processors producing it within
        // the same call.
        ByteBuffer output = processor.getOutput();
        float[] result = new float[output.remaining() / 4];
        // asFloatBuffer keeps the output's byte order, which matches the native order of the
        // input.
        output.asFloatBuffer().get(result);
        return result;
    }

    private static float[] repeat(int count, float... pattern) {
        float[] samples = new float[count];
        // Cycles through the pattern; for example, repeat(4, 1, -1) gives 1, -1, 1, -1.
        for (int i = 0; i < count; i++) samples[i] = pattern[i % pattern.length];
        return samples;
    }

    @Test
    public void floatConversionTurns16BitPcmIntoFloatAndLeavesFloatAlone() throws Exception {
        FloatConversionProcessor processor = new FloatConversionProcessor();
        // 16-bit input is reported as float output.
        AudioFormat out = processor.configure(new AudioFormat(8000, 1, C.ENCODING_PCM_16BIT));
        assertEquals(C.ENCODING_PCM_FLOAT, out.encoding);
        processor.flush();
        ByteBuffer input = ByteBuffer.allocateDirect(6).order(ByteOrder.LITTLE_ENDIAN);
        // Samples are scaled by 1/32768: 16384 gives 0.5 and -32768 gives -1.
        input.putShort((short) 16384).putShort((short) -32768).putShort((short) 0).flip();
        processor.queueInput(input);
        ByteBuffer output = processor.getOutput();
        assertEquals(0.5f, output.getFloat(), 0f);
        assertEquals(-1f, output.getFloat(), 0f);
        assertEquals(0f, output.getFloat(), 0f);

        processor.configure(new AudioFormat(8000, 1, C.ENCODING_PCM_FLOAT));
        processor.flush();
        // Float input needs no conversion, so the processor makes itself inactive.
        assertFalse(processor.isActive());
    }

    @Test
    public void lowPassPassesEverythingAtFullCutoffAndDampsHighNotesWhenSoftened() throws Exception {
        AudioFormat format = new AudioFormat(44100, 1, C.ENCODING_PCM_FLOAT);
        // Alternating 1 and -1 is the highest possible note; at the default cutoff it passes
        // unchanged, so the last sample is still -1.
        float[] open = process(new LowPassProcessor(), format, repeat(1600, 1f, -1f));
        assertEquals(-1f, open[1599], 0f);

        LowPassProcessor softened = new LowPassProcessor();
        softened.setCutoff(100f);
        // At a 100 Hz cutoff the same alternating signal dies away to under 0.01, with as many
        // samples out as in.
        float[] highNote = process(softened, format, repeat(1600, 1f, -1f));
        assertEquals(1600, highNote.length);
        assertTrue(Math.abs(highNote[1599]) < 0.01f);
        // Queued without a flush, a steady 1 rises to near 1 by the end, so low frequencies pass.
        float[] steady = queue(softened, repeat(1600, 1f));
        assertEquals(1f, steady[1599], 0.01f);
    }

    @Test
    public void tremoloSwingsTheGainDownOnlyWhileARateIsSet() throws Exception {
        AudioFormat format = new AudioFormat(1000, 1, C.ENCODING_PCM_FLOAT);
        SineTremoloProcessor tremolo = new SineTremoloProcessor();
        // Without a rate the gain stays 1 and samples pass through unchanged.
        assertEquals(0.5f, process(tremolo, format, repeat(4000, 0.5f))[3999], 0f);
        assertEquals(1.0, tremolo.getGain(), 0.0);

        tremolo.setRate(1 / 8f);
        // The first sample after the rate is set is at the top of the swing, at gain 1, and 4000
        // samples at 1000 Hz make four seconds.
        assertEquals(0.5f, queue(tremolo, repeat(4000, 0.5f))[0], 1e-6f);
        // Four seconds in, a period of 8 s is at its low point: gain 0.1
        assertEquals(0.05f, queue(tremolo, repeat(10, 0.5f))[0], 1e-3f);
        // 0.5 at gain 0.1 gives the 0.05 sample above.
        assertEquals(0.1, tremolo.getGain(), 1e-3);
    }

    @Test
    public void repositoryFindsSoundsByIdAmongRepeatedKeys() {
        SoundRepository repository = new SoundRepository();
        // Sound keys repeat across categories; id 141 resolves to its Popular entry and id 50 to
        // one under Rain.
        RRSoundModel popular = repository.findSoundById(141);
        RRSoundModel rain = repository.findSoundById(50);
        assertEquals("rainonwindow", popular.getSoundCode());
        assertEquals("Popular", popular.getCategoryName());
        assertEquals("Rain", rain.getCategoryName());
        assertTrue(rain.isPremium());
        // An unknown id gives null instead of throwing.
        assertNull(repository.findSoundById(-1));
        List<?> list = (List<?>) repository.getSoundList().getValue();
        assertEquals(136, list.size());
        // The default sound is the first entry of the list.
        assertEquals(repository.getDefaultSound(), list.get(0));
    }
}
