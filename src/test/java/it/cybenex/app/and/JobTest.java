package it.cybenex.app.and;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import host.Hosts;
import host.cloud.CloudServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Base of the job tests: the hosts of stubs/host run around each test (devices() says which
 * simulated devices are near), and settle() lets the hosts answer while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected Hosts hosts;
    protected Application app;

    /** The simulated devices near the phone, as SimulatedDevices.start reads them; none by default. */
    /** The cloud stand-in of the test (a test's subclass may stand for what only tests may do). */
    protected CloudServer cloud() throws IOException {
        return new CloudServer();
    }

    protected String devices() {
        return "";
    }

    @Before
    public void startHosts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        hosts = Hosts.start(cloud(), devices());
    }

    @After
    public void stopHosts() {
        hosts.stop();
    }

    /** Runs the main looper for about ms milliseconds of real time, so answers from other threads arrive. */
    protected void settle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** The next activity the app started, created and resumed as Android would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
