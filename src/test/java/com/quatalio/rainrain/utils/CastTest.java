/*
 * Tests casting and the stream encoder under Robolectric. Setup registers an AAC encoder with the
 * MediaCodec shadows whose processing copies its input to its output. It also hooks a listener on
 * every AudioTrack write, binds RRSoundService through the application's service provider, starts
 * sound 66 at volume 0.5 and wires up a MediaRouteButton. The cast tests choose the device in the
 * button's dialog, then check the remote client, read the ADTS stream from the local server, and
 * watch local writes go silent or resume. The encoder tests build AudioStreamMixEncoder directly
 * with hand-made sources.
 */
package com.quatalio.rainrain.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.quatalio.rainrain.RainRainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.audio.stream.AudioStreamMixEncoder;
import app.audio.stream.AudioStreamSource;
import app.sounds.AnalyticsManager;
import app.util.CommandType;
import contentserver.ContentServerRule;

/**
 * Casting through RRSoundService as the application binds it: the route button's stand-in device starts the
 * session, the mix is encoded by an AAC codec registered through Robolectric's MediaCodec shadows (a stand-in
 * device codec that hands its PCM input on as the frame) and fetched from the stream server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * The same name registers the codec's capabilities in the codec list and attaches its
     * processing behaviour, so the two registrations must match.
     */
    private static final String CODEC = "standin.aac.encoder";

    @Rule
    public final ContentServerRule content = new ContentServerRule();
    // Local output: count of AudioTrack writes, and of those that were not silent
    private final AtomicInteger writes = new AtomicInteger();
    private final AtomicInteger soundingWrites = new AtomicInteger();
    /**
     * Kept in a field so that teardown removes the very listener it added; a second method
     * reference need not be the same object.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener localOutput = this::onLocalOutput;
    private RainRainApplication app;
    private RRSoundService service;
    private MediaRouteButton routeButton;

    @Before
    public void bindServiceAndPlay() throws Exception {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaCodecInfo.CodecProfileLevel lc = new MediaCodecInfo.CodecProfileLevel();
        lc.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(CODEC).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{lc}).build())
                .build());
        // Input and output buffers are 4096 bytes, and the lambda copies each PCM input into the
        // frame, so raw samples follow each ADTS header in the stream.
        ShadowMediaCodec.addEncoder(CODEC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Registered before playback starts, so every AudioTrack write is counted.
        ShadowAudioTrack.addAudioDataListener(localOutput);

        app = (RainRainApplication) RuntimeEnvironment.getApplication();
        RRSoundService created = Robolectric.buildService(RRSoundService.class).create().get();
        // Makes bindService return this service's binder, so the application's provider binds to
        // an instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RRSoundService.class), created.onBind(null));
        List<RRSoundService> handed = new ArrayList<>();
        // The provider hands over the bound service later; the test keeps the first one it
        // receives.
        app.getServiceProvider().addServiceListener(s -> { handed.add(s); return null; });
        waitFor(() -> !handed.isEmpty());
        service = handed.get(0);

        service.executeCommand(CommandType.PlaySound, app.getSoundRepository().findSoundById(66));
        waitFor(() -> service.getTrackCount() == 1 && service.isAnyPlaying());
        // The arguments are track index 0 and volume 0.5, which halves the tone's level in the
        // stream.
        service.executeCommand(CommandType.SetVolume, new ArrayList<>(Arrays.asList(0, 0.5f)));
        routeButton = new MediaRouteButton(app);
        CastButtonFactory.setUpMediaRouteButton(app, routeButton);
    }

    @After
    public void stopServers() {
        service.onDestroy();
        // Removing the listener keeps writes made after this test from reaching the counters.
        ShadowAudioTrack.removeAudioDataListener(localOutput);
    }

    @Test
    public void choosingTheDeviceStreamsTheMixAsAdtsAacWhileLocalOutputIsSilent() throws Exception {
        CastSession session = chooseInRouteButton();
        // The media info loaded on the receiver carries the stream URL as its content id.
        MediaInfo loaded = session.getRemoteMediaClient().getMediaInfo();
        assertEquals("audio/aac", loaded.getContentType());
        assertEquals(app.getString(com.quatalio.rainrain.R.string.cast_media_metadata_title),
                loaded.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(session.getRemoteMediaClient().isPlaying());

        HttpURLConnection connection = (HttpURLConnection) localStreamUrl(loaded).openConnection();
        // Three frames' worth: each frame is a 7-byte ADTS header plus the 4096 bytes the codec
        // copies from its input.
        byte[] stream = read(connection, 3 * (4096 + 7));
        assertEquals("audio/aac", connection.getContentType());
        assertEquals("chunked", connection.getHeaderField("Transfer-Encoding"));
        // Frame after frame: the 0xFFF sync word, stereo at 44.1 kHz, the frame length leading to the next frame
        int peak = 0;
        // Only the first two frames are walked; reading the third as well makes sure the second is
        // complete.
        for (int frame = 0, length; frame < 2 * (4096 + 7); frame += length) {
            assertEquals(0xFF, stream[frame] & 0xFF);
            assertEquals(0xF0, stream[frame + 1] & 0xF0);
            // Bits 2 to 5 of the third byte hold the sampling frequency index, where 4 means 44.1
            // kHz.
            assertEquals(4, (stream[frame + 2] >> 2) & 0xF);
            // The channel configuration spans the last bit of the third byte and the top two bits
            // of the fourth; 2 means two channels.
            assertEquals(2, ((stream[frame + 2] & 1) << 2) | ((stream[frame + 3] & 0xC0) >> 6));
            // The 13-bit frame length includes the header and is spread over bytes 3 to 5; with a
            // 4096-byte payload it is 4103, which is how far frame moves on.
            length = ((stream[frame + 3] & 3) << 11) | ((stream[frame + 4] & 0xFF) << 3) | ((stream[frame + 5] & 0xFF) >> 5);
            // The payload after the 7-byte header is read as little-endian 16-bit samples, and the
            // largest absolute value is kept as the peak.
            for (int i = frame + 7; i + 1 < frame + length; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((stream[i] & 0xFF) | (stream[i + 1] << 8))));
            }
        }
        // The mix carries the tone (peak 8000 of 32767) at the track's volume 0.5
        assertTrue("peak " + peak, peak > 3000 && peak < 4400);

        // The counters restart here so only writes made after casting began are judged; local
        // playback keeps writing, but every buffer must be all zeros.
        soundingWrites.set(0);
        int seen = writes.get();
        // Waiting for more than 20 further writes means the silence is measured over actual
        // output, not over a track that has stopped writing.
        waitFor(() -> writes.get() > seen + 20);
        assertEquals(0, soundingWrites.get());
    }

    @Test
    public void pauseAllPausesTheReceiver() throws Exception {
        CastSession session = chooseInRouteButton();
        // The remote client reflects each command at once, since every assert follows its command
        // with no wait.
        service.executeCommand(CommandType.PauseAllSounds, null);
        assertFalse(session.getRemoteMediaClient().isPlaying());
        service.executeCommand(CommandType.PlayAllSounds, null);
        assertTrue(session.getRemoteMediaClient().isPlaying());
    }

    @Test
    public void endingTheSessionStopsTheServerAndReturnsToLocalPlayback() throws Exception {
        CastSession session = chooseInRouteButton();
        URL stream = localStreamUrl(session.getRemoteMediaClient().getMediaInfo());
        // In the Cast library's CastState, 4 is CONNECTED and 2, checked below, is NOT_CONNECTED.
        assertEquals(4, CastContext.getSharedInstance(app).getCastState());

        routeButton.performClick();
        // Clicking the button while connected opens a dialog again, and its first item ends the
        // session, as the state check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, CastContext.getSharedInstance(app).getCastState());
        try {
            // The connection must fail, which shows the stream server stopped with the session.
            stream.openConnection().getInputStream();
            fail("the stream server still answers");
        } catch (IOException expected) {
        }
        soundingWrites.set(0);
        // Local output must make sound again, which shows playback moved back to the device.
        waitFor(() -> service.isAnyPlaying() && soundingWrites.get() > 0);
    }

    // The WAV encoding mixes into stereo float: a mono float source is mixed into both channels
    @Test
    public void wavEncodingMixesAMonoSource() throws Exception {
        AudioStreamMixEncoder encoder = new AudioStreamMixEncoder(new AnalyticsManager());
        List<AudioStreamSource.AudioBufferListener> mono = new ArrayList<>();
        encoder.addAudioStreamSource(source(mono));
        // The listener list was filled by addAudioStreamSource; the source then announces 44.1 kHz
        // mono float.
        mono.get(0).onFormat(44100, 1, AudioFormat.ENCODING_PCM_FLOAT);
        PipedInputStream wav = new PipedInputStream();
        // With float encoding the output is a WAV stream whose 44-byte header comes before the
        // samples; the pipe lets the test read it as it is written.
        Closeable encoding = encoder.startEncoding(new PipedOutputStream(wav), AudioFormat.ENCODING_PCM_FLOAT);
        // 2048 bytes of native-order floats are 512 mono samples, each 0.5.
        ByteBuffer half = ByteBuffer.allocate(2048).order(ByteOrder.nativeOrder());
        while (half.hasRemaining()) half.putFloat(0.5f);
        half.flip();
        mono.get(0).onBuffer(half);
        // The header plus one stereo float frame of 8 bytes; left and right must each carry the
        // mono 0.5 unchanged at level 1.
        byte[] data = new byte[44 + 8];
        new DataInputStream(wav).readFully(data);
        encoding.close();
        ByteBuffer frame = ByteBuffer.wrap(data, 44, 8).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0.5f, frame.getFloat(), 0f);
        assertEquals(0.5f, frame.getFloat(), 0f);
    }

    // A source registered while an encoder starts (here: while the encoder's job list is taken, as startEncoding does)
    @Test
    public void sourceAddedWhileAnEncoderStartsDoesNotDeadlock() throws Exception {
        AudioStreamMixEncoder encoder = new AudioStreamMixEncoder(new AnalyticsManager());
        // Reflection exposes the encoder's own job list so the test can hold its lock.
        Field jobs = AudioStreamMixEncoder.class.getDeclaredField("mixJobs");
        jobs.setAccessible(true);
        Thread adding = new Thread(() -> encoder.addAudioStreamSource(source(new ArrayList<>())));
        FutureTask<Closeable> starting = new FutureTask<>(() -> {
            synchronized (jobs.get(encoder)) {
                adding.start();
                while (adding.getState() != Thread.State.BLOCKED) Thread.sleep(1);
                return encoder.startEncoding(new ByteArrayOutputStream(), AudioFormat.ENCODING_PCM_FLOAT);
            }
        });
        new Thread(starting).start();
        // Both must finish within five seconds; a deadlock would time out the get or leave the
        // adding thread alive.
        starting.get(5, TimeUnit.SECONDS).close();
        adding.join(5000);
        assertFalse(adding.isAlive());
    }

    // A device codec that refuses the format at configure is still released
    @Test
    @Config(shadows = ReleaseCountingCodec.class)
    public void codecThatFailsToConfigureIsReleased() throws Exception {
        // Registers, under the same codec name, a codec whose configure throws.
        ShadowMediaCodec.addEncoder(CODEC, new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("format refused");
            }
        }));
        ReleaseCountingCodec.released.set(0);
        // startEncoding must return without throwing even though the codec refuses the format.
        new AudioStreamMixEncoder(new AnalyticsManager()).startEncoding(new ByteArrayOutputStream(), AudioFormat.ENCODING_AAC_LC);
        // The release may happen on another thread, so the count is polled until exactly one
        // release is seen.
        waitFor(() -> ReleaseCountingCodec.released.get() == 1);
    }

    /**
     * Shadow that counts native releases in a static counter, which the test resets before
     * starting the encoder.
     */
    @Implements(MediaCodec.class)
    public static class ReleaseCountingCodec extends ShadowMediaCodec {
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected void native_release() {
            released.incrementAndGet();
        }
    }

    // A stream source as a sound player's sink gives it, at level 1: the listeners go to the given list
    private static AudioStreamSource source(List<AudioStreamSource.AudioBufferListener> listeners) {
        // Registration returns a no-op handle, so closing it unregisters nothing.
        return new AudioStreamSource() {
            @Override
            public Closeable addListener(AudioStreamSource.AudioBufferListener listener) {
                listeners.add(listener);
                return () -> { };
            }

            @Override
            public float getLevel() {
                return 1f;
            }
        };
    }

    /**
     * Choosing the dialog's first item connects to the listed device and starts a cast session.
     */
    private CastSession chooseInRouteButton() throws InterruptedException {
        routeButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CastSession session = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
        // The session exists as soon as the item is chosen, but the method waits for playback so
        // callers see the cast under way.
        waitFor(() -> service.isAnyPlaying());
        return session;
    }

    // The server names its URL by the machine's first non-loopback IPv4 address; the test fetches 127.0.0.1 only
    private static URL localStreamUrl(MediaInfo loaded) throws IOException {
        // The content id is the stream URL the receiver was given.
        URL named = new URL(loaded.getContentId());
        assertNotEquals("127.0.0.1", named.getHost());
        // Same port on loopback, at the root path.
        return new URL("http", "127.0.0.1", named.getPort(), "/");
    }

    // Reads on another thread while the main looper keeps running the players
    private static byte[] read(HttpURLConnection connection, int size) throws Exception {
        // Reading off the main thread lets waitFor keep idling the looper, which the players need
        // in order to feed the server.
        CompletableFuture<byte[]> read = CompletableFuture.supplyAsync(() -> {
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // Stops once size bytes have arrived or the stream ends; a read of 0 or -1 ends
                // the loop.
                for (int n; out.size() < size && (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
                return out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        waitFor(read::isDone);
        byte[] data = read.get();
        // A stream that ended early fails here instead of in the frame parsing.
        assertTrue(data.length >= size);
        return data;
    }

    /**
     * Counts every write, and counts a write as sounding as soon as any byte is nonzero; the scan
     * stops at the first such byte.
     */
    private void onLocalOutput(AudioTrack track, byte[] data, AudioFormat format) {
        writes.incrementAndGet();
        for (byte b : data) {
            if (b != 0) {
                soundingWrites.incrementAndGet();
                return;
            }
        }
    }

    /**
     * Each round moves the main looper 10 ms of virtual time on and sleeps 2 ms of real time for
     * other threads. There are up to 2000 rounds, about 4 s real and 20 s virtual.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }
}
