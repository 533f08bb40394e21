/*
 * JUnit rule that writes the given spots JSON to a temporary file before each test, starts a
 * Python server process on it and blocks until that process prints a line, then destroys the
 * process after the test. spots() reads back what the app posted. idleUntil lets the paused
 * Robolectric main looper and real background threads both make progress.
 */
package de.lannedor.skate.spots;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the spot server stand-in (stubs/spot_server.py) on the port of the app's server_url
 * setting, loaded with the given spots JSON.
 */
public class SpotServer extends ExternalResource {

    private final String spotsJson;
    private Process process;
    private URL url;

    public SpotServer(String spotsJson) {
        this.spotsJson = spotsJson;
    }

    @Override
    protected void before() throws Exception {
        // The port of the app's own server URL is passed to the process, so the app under test
        // reaches it without further setup.
        url = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        File data = File.createTempFile("spots", ".json");
        Files.write(data.toPath(), spotsJson.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("python3", "stubs/spot_server.py", "--port",
                String.valueOf(url.getPort()), data.getPath()).redirectErrorStream(true).start();
        // The server prints one line once it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    @Override
    protected void after() {
        // waitFor blocks until the process has ended, so the next test's server can start; an
        // interrupt is flagged again instead of being dropped.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The server's spot list, as GET answers it. */
    public JsonArray spots() throws Exception {
        // A plain GET on the app's server URL; if the body is not a JSON array, getAsJsonArray
        // throws.
        try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        }
    }

    /** Runs the main looper and its clock, with background work in between, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, each moving the looper clock 50 ms and sleeping 50 real milliseconds
        // for worker threads, about five seconds in all; the method returns without error even if
        // the condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A final idle runs whatever the last round made due.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
