/*
 * Drives DebugHelper end to end under Robolectric against a loopback EventServer, then checks the
 * exact batches the server received. Each test resets the shared Plotline settings and points
 * EventSender at a fresh server. Events named in metricEvents arrive at once as their own batch.
 * Queued events leave only after the debug looper is idled, the shadow clock moves forward by
 * FLUSH_DELAY_MS, and the looper is idled again. Settings and EventServer.batches are static, so
 * setUp must reset them or one test's leftovers would reach the next.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import so.plotline.insights.Helpers.*;
import so.plotline.insights.Network.EventSender;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventQueue;

@RunWith(RobolectricTestRunner.class)
public class DebugHelperTest {
    private final Plotline settings = Plotline.getInstance();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        startServer();
        // Starts empty so nextBatch returns only this test's batches.
        EventServer.batches.clear();
        settings.setShouldEnableDebug(false);
        settings.setShouldEnableDebugEvents(false);
        settings.setMetricEvents(List.of());
        settings.setMetricEventsType("");
        settings.setEnabledAnalyticsCodes(List.of());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the URL is built from the port actually
        // bound.
        server = EventServer.start(0);
        EventSender.eventsUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    // Runs what the debug thread holds; its sends are synchronous, so done after this
    private static void idle() {
        DebugHelper.startDebugThread();
        shadowOf(DebugHelper.debugThread.getLooper()).idle();
    }

    private static void flushQueue() {
        // The first idle runs pending work such as an enqueue, which posts the delayed flush. The
        // clock advance makes that flush due, and the second idle runs it.
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(EventQueue.FLUSH_DELAY_MS));
        idle();
    }

    private static String nextBatch() throws Exception {
        // Returns null after 5 seconds with no batch, so a missing send fails the assertion
        // instead of hanging.
        return EventServer.batches.poll(5, TimeUnit.SECONDS);
    }

    private static String batchOf(String eventName, String properties) {
        // Matches the body as exact text, so the property order matters. For example,
        // batchOf("Buy", "\"category\":\"billing\"") gives
        // [{"eventName":"Buy","properties":{"category":"billing"}}].
        return "[{\"eventName\":\"" + eventName + "\",\"properties\":{" + properties + "}}]";
    }

    @Test
    public void logsOnlyWhileDebugIsOn() {
        // Sent while debug is off, so it is not among the 3 logs expected.
        DebugHelper.log("hidden");
        settings.setShouldEnableDebug(true);
        DebugHelper.log("hello");
        DebugHelper.logException(new Exception("boom"));
        DebugHelper.logException(new Error("fatal"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Plotline");
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).msg.matches("\\d+, hello"));
        assertTrue(logs.get(1).msg.contains("Exception: boom\n\tat DebugHelperTest."));
        assertTrue(logs.get(2).msg.contains("Error: fatal\n\tat DebugHelperTest."));
    }

    @Test
    public void listedEventIsSentAtOnceAlone() throws Exception {
        settings.setMetricEvents(List.of("Buy"));
        Map<String, Object> data = new HashMap<>();
        data.put("plan", "pro");
        // The expected batch has no coupon key, so null values are left out of the properties.
        data.put("coupon", null);
        DebugHelper.postEvent("Buy", "billing", data);
        assertEquals(batchOf("Buy", "\"category\":\"billing\",\"plan\":\"pro\""), nextBatch());
    }

    @Test
    public void unlistedEventIsQueuedOnlyWhenTypeIsAll() throws Exception {
        // With the type still "", an unlisted event is dropped. The idle handles it before the
        // type changes to "ALL".
        DebugHelper.postEvent("Dropped", "misc", null);
        idle();
        settings.setMetricEventsType("ALL");
        DebugHelper.postEvent("Queued", "misc", null);
        idle();
        // Nothing has been sent yet, because the flush delay has not passed.
        assertTrue(EventServer.batches.isEmpty());
        flushQueue();
        assertEquals(batchOf("Queued", "\"category\":\"misc\""), nextBatch());
    }

    @Test
    public void failedBatchIsQueuedAgainAndSentLater() throws Exception {
        settings.setMetricEventsType("ALL");
        // With the server down the send fails and EventSender queues the event again. That first
        // item schedules a new flush, and the second flushQueue sends it to the new server.
        server.stop(0);
        DebugHelper.postEvent("Retried", "misc", null);
        flushQueue();
        startServer();
        flushQueue();
        assertEquals(batchOf("Retried", "\"category\":\"misc\""), nextBatch());
    }

    @Test
    public void debugEventIsPostedOnlyWhileDebugEventsAreOn() throws Exception {
        settings.setMetricEvents(List.of("Plotline Debug Event"));
        // Debug events are still off, so this call posts nothing; the final isEmpty check confirms
        // it.
        DebugHelper.sendDebugEvent(DebugCode.CONFIG_FETCH_FAILED, null);
        settings.setShouldEnableDebugEvents(true);
        DebugHelper.sendDebugEvent(DebugCode.EVENT_SEND_FAILED, null);
        idle();
        assertEquals(batchOf("Plotline Debug Event", "\"category\":\"EVENT_SEND_FAILED\""), nextBatch());
        assertTrue(EventServer.batches.isEmpty());
    }

    @Test
    public void analyticsArePostedForEnabledCodesOncePerKey() throws Exception {
        settings.setMetricEvents(List.of("Plotline Analytics Event"));
        settings.setEnabledAnalyticsCodes(List.of("FLOW_STARTED"));
        DebugHelper.trackAnalytics(AnalyticsCode.STEP_VIEWED, null);
        DebugHelper.trackAnalytics(AnalyticsCode.FLOW_STARTED, Map.of("stepId", "s1"));
        // Same stepId as the call above, so it is not posted again even though it carries an extra
        // key.
        DebugHelper.trackAnalytics(AnalyticsCode.FLOW_STARTED, Map.of("stepId", "s1", "x", 1));
        DebugHelper.trackAnalytics(AnalyticsCode.FLOW_STARTED, Map.of("stepId", "s2"));
        idle();
        String properties = "\"category\":\"FLOW_STARTED\",\"stepId\":";
        assertEquals(batchOf("Plotline Analytics Event", properties + "\"s1\""), nextBatch());
        assertEquals(batchOf("Plotline Analytics Event", properties + "\"s2\""), nextBatch());
        assertTrue(EventServer.batches.isEmpty());
    }

    @Test
    public void widgetLifecycleEventsAreQueuedAndSentInOneBatch() throws Exception {
        settings.setShouldEnableDebug(true);
        DebugHelper.trackWidgetLifecycle(AnalyticsCode.WIDGET_SHOWN, Map.of("widgetId", "w1"));
        DebugHelper.trackWidgetLifecycle(AnalyticsCode.WIDGET_DISMISSED, null);
        // Debug is on, so each lifecycle call is also logged.
        assertTrue(ShadowLog.getLogsForTag("Plotline").get(0).msg.contains("WIDGET_SHOWN"));
        flushQueue();
        JSONArray batch = new JSONArray(nextBatch());
        // The second event joined while the first one's flush was pending, so both go in one
        // batch.
        assertEquals(2, batch.length());
        JSONObject shown = batch.getJSONObject(0).getJSONObject("properties");
        // The category is a fixed label rather than the code; the code itself goes under
        // analyticsCode.
        assertEquals("EXAMPLECO_WIDGET_LOGS", shown.getString("category"));
        assertEquals("w1", shown.getString("widgetId"));
        assertEquals("WIDGET_SHOWN", shown.getString("analyticsCode"));
        assertTrue(shown.has("timestamp") && shown.has("thread"));
    }
}
