/*
 * Tests the experiment manager through the application. Tests point the experiments URL system
 * property at a local content server, call onCreate to start a fetch, then poll until a config
 * value appears or the Experiments log shows a failure. Bucket assignment and variant choice are
 * checked two ways: end to end through shared preferences, and directly on a parsed definition.
 * Enrolment reporting is checked through Analytics log lines. Tests that change the property put
 * its previous value back in finally.
 */
package com.quatalio.rainrain.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.quatalio.rainrain.RainRainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {

    /**
     * System property that the tests set to a content server path before each onCreate, so the
     * next start fetches from there.
     */
    private static final String URL_SETTING = "rainrain.experimentsUrl";
    private final RainRainApplication app = (RainRainApplication) RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times at 10 ms, about five seconds in all, then asserts the condition so
     * that a timeout fails the test instead of passing quietly.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String text) {
        // Matches a substring of any message logged under the Experiments tag, so a line logged by
        // an earlier start also counts.
        return ShadowLog.getLogsForTag("Experiments").stream().anyMatch(l -> l.msg.contains(text));
    }

    private String value(String key) {
        // Passes null as the default, so null means no value is loaded for the key yet; the awaits
        // below rely on this.
        return app.getExperimentManager().getConfigValue(key, null);
    }

    @Test
    public void startFetchesDefinitionsAndKeepsValuesForTheStoredBucket() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start();
        String setting = System.getProperty(URL_SETTING);
        try {
            System.setProperty(URL_SETTING, server.baseUrl() + "experiments/2");
            app.onCreate();
            // onCreate starts the fetch without blocking, so the test waits for the value to
            // arrive.
            await(() -> value("battery_prompt_app_opens") != null);
            SharedPreferences buckets = app.getSharedPreferences("com.example.sounds.exp.buckets", Context.MODE_PRIVATE);
            // The bucket is stored under the experiment name, not the config key; the default 0
            // would fail the range check if nothing were stored.
            int bucket = buckets.getInt("battery_prompt", 0);
            assertTrue(bucket >= 1 && bucket <= 100);
            // Buckets 1 to 50 get the first variant's values and 51 to 100 the second's. For
            // example, bucket 37 expects 2 and 3, and bucket 80 expects 4 and 5.
            assertEquals(bucket <= 50 ? "2" : "4", value("battery_prompt_app_opens"));
            assertEquals(bucket <= 50 ? "3" : "5", value("battery_prompt_max_shows"));

            // The next start fetches again and keeps the user in the same bucket.
            app.getSharedPreferences("com.example.sounds.exp.config", Context.MODE_PRIVATE).edit().clear().commit();
            // The config store was just cleared, so the await below can only pass after a fresh
            // fetch; the bucket store is left as it was and must be reused.
            app.onCreate();
            await(() -> value("battery_prompt_app_opens") != null);
            assertEquals(bucket, buckets.getInt("battery_prompt", 0));
        } finally {
            server.stop();
            System.setProperty(URL_SETTING, setting);
        }
    }

    @Test
    public void variantHoldsTheBucketsUpToItsPercentile() {
        // Short keys as the definitions JSON uses them; the variants list rising cumulative
        // percentiles, 50 and then 90.
        List<ExperimentDefinition> definitions = ExperimentDefinition.Companion.parseDefinitions(
                "{\"e\":[{\"n\":\"k\",\"d\":\"x\",\"vs\":[{\"v\":\"a\",\"p\":50},{\"v\":\"b\",\"p\":90}]}]}", new Gson());
        ExperimentDefinition definition = definitions.get(0);
        assertEquals("a", definition.variantFor(1).getValue());
        assertEquals("a", definition.variantFor(50).getValue());
        assertEquals("b", definition.variantFor(51).getValue());
        assertEquals("b", definition.variantFor(90).getValue());
        // Each variant covers the buckets up to its p, so a takes 1 to 50 and b takes 51 to 90;
        // buckets 91 to 100 fall in no variant and get null.
        assertNull(definition.variantFor(91));
    }

    @Test
    public void enrolmentIsReportedOncePerKey() {
        ExperimentEnrollRecorder recorder = new ExperimentEnrollRecorder(app, app.getAnalyticsManager());
        // The second value for the same key is not reported, and a null value is reported as
        // empty, so three calls give two tracked events.
        recorder.invoke("battery_prompt_app_opens", "2");
        recorder.invoke("battery_prompt_app_opens", "4");
        recorder.invoke("nux_howitworks_durationdefault", null);
        List<String> enrolments = ShadowLog.getLogsForTag("Analytics").stream()
                .map(l -> l.msg).filter(m -> m.contains("ENROLL_AB_TEST")).toList();
        assertEquals(List.of("track ENROLL_AB_TEST {key=battery_prompt_app_opens, value=2}",
                "track ENROLL_AB_TEST {key=nux_howitworks_durationdefault, value=empty}"), enrolments);
    }

    @Test
    public void defaultIsReturnedWhenTheServerFails() throws Exception {
        // As started in tests, the setting points at a closed port.
        await(() -> logged("failed due to"));
        // Until a definition is loaded, the caller's default comes back as given.
        assertEquals("3", app.getExperimentManager().getConfigValue("battery_prompt_app_opens", "3"));

        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start();
        String setting = System.getProperty(URL_SETTING);
        try {
            System.setProperty(URL_SETTING, server.baseUrl() + "experiments/1");
            app.onCreate();
            // The path experiments/1 answers 404; after that error the default is still returned.
            await(() -> logged("response code [404]"));
            assertEquals("3", app.getExperimentManager().getConfigValue("battery_prompt_app_opens", "3"));
        } finally {
            server.stop();
            System.setProperty(URL_SETTING, setting);
        }
    }
}
