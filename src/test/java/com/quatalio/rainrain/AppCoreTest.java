/*
 * Checks the application's shared pieces: the singletons it builds, the start counter it keeps in
 * preferences, the event bus's delivery order across threads, and what analytics writes to the
 * log.
 */
package com.quatalio.rainrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.quatalio.rainrain.models.RREventBusDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.sounds.AnalyticsManager;
import app.util.EventType;
import events.EventBus;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @Test
    public void applicationBuildsItsSingletonsOnceAndCountsTheStart() {
        RainRainApplication app = (RainRainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, RainRainApplication.getInstance());
        assertSame(app.getSoundRepository(), RainRainApplication.getInstance().getSoundRepository());
        assertSame(app.getSleepTimer(), RainRainApplication.getInstance().getSleepTimer());
        assertEquals("rainrainoriginal", app.getSoundRepository().getDefaultSound().getSoundCode());
        // Robolectric starts the application once before the test, so the counter reads 1, and
        // each further onCreate adds one.
        long opens = app.getSharedPreferences("com.example.soundapp.counters", Context.MODE_PRIVATE).getLong("app_open", 0);
        assertEquals(1, opens);
        app.onCreate();
        assertEquals(opens + 1, app.getSharedPreferences("com.example.soundapp.counters", Context.MODE_PRIVATE).getLong("app_open", 0));
    }

    @Test
    public void postedEventsReachObserverInOrderFromAnyThread() throws Exception {
        List<EventType> seen = new ArrayList<>();
        // An event posted on the main thread reaches the observer at once, while posts from
        // another thread wait for the main looper. That is why the worker's two events arrive
        // after the later main-thread event, with both kept and in their own order.
        EventBus.getInstance().getEvents().observeForever(event -> seen.add(event.getType()));
        Thread worker = new Thread(() -> {
            EventBus.getInstance().post(new RREventBusDataModel(EventType.DidPlaySound, null));
            EventBus.getInstance().post(new RREventBusDataModel(EventType.DidPauseSound, null));
        });
        worker.start();
        worker.join();
        EventBus.getInstance().post(new RREventBusDataModel(EventType.DidStopAllSounds, null));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last three events are compared, so anything seen before these posts does not
        // affect the result.
        assertEquals(List.of(EventType.DidStopAllSounds, EventType.DidPlaySound, EventType.DidPauseSound), seen.subList(seen.size() - 3, seen.size()));
    }

    @Test
    public void analyticsEventsAreRecordedInTheLog() {
        AnalyticsManager analytics = ((RainRainApplication) RuntimeEnvironment.getApplication()).getAnalyticsManager();
        analytics.logEvent("sound_played", Collections.singletonMap("sound", "rain"));
        // logEvent writes the event name and its parameter map to the log under the Analytics tag,
        // where the shadow log captures it.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("sound_played {sound=rain}")));
    }
}
