package uz.smartscreen.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import uz.smartscreen.tv.Model.AppDatabaseHelper;

/**
 * Runs the stand-in server of stubs/ once per JVM on a free loopback port, over a copy of
 * stubs/data that each test may edit, and points BuildConfig.API_BASE_URL at it.
 */
final class TestServer {

    private static final Properties STATE = System.getProperties();

    static {
        if (STATE.get("smartscreen.test.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                STATE.put("smartscreen.test.port", socket.getLocalPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            STATE.put("smartscreen.test.data", Paths.get("target", "stub-data").toAbsolutePath());
            System.setProperty("smartscreen.apiBaseUrl", "http://127.0.0.1:" + STATE.get("smartscreen.test.port"));
            resetData();
            start();
        }
    }

    private TestServer() {
    }

    static Path data() {
        return (Path) STATE.get("smartscreen.test.data");
    }

    static Path shots() {
        return data().resolveSibling("stub-shots");
    }

    /**
     * Lays stubs/data anew, so each test starts from the sample content, and forgets the screen
     * and payload an earlier test in this sandbox left behind.
     */
    static void resetData() {
        ActiveUiRegistry.unregister(ActiveUiRegistry.getActivity());
        PreparedLaunchStore.consume();
        try {
            if (Files.exists(data())) {
                try (Stream<Path> files = Files.walk(data())) {
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            Path source = Paths.get("stubs", "data").toAbsolutePath();
            try (Stream<Path> files = Files.walk(source)) {
                for (Path path : (Iterable<Path>) files::iterator) {
                    Files.copy(path, data().resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(String name, String text) throws IOException {
        Files.write(data().resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    static void delete(String name) throws IOException {
        Files.deleteIfExists(data().resolve(name));
    }

    /** Starts the stand-in unless it is running. */
    static synchronized void start() {
        if (Boolean.TRUE.equals(STATE.get("smartscreen.test.running"))) {
            return;
        }
        try {
            Object server = Class.forName("SignageServer").getConstructor(int.class, Path.class, Path.class, long.class)
                    .newInstance(STATE.get("smartscreen.test.port"), data(), shots(), 300L);
            STATE.put("smartscreen.test.server", server);
            STATE.put("smartscreen.test.running", true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void stop() {
        Object server = STATE.get("smartscreen.test.server");
        try {
            Method stop = server.getClass().getMethod("stop");
            stop.invoke(server);
            STATE.put("smartscreen.test.running", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs to the stand-in's admin side and returns the answer's code. */
    static int admin(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("smartscreen.apiBaseUrl") + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        int code = connection.getResponseCode();
        try (InputStream ignored = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code;
        } finally {
            connection.disconnect();
        }
    }

    static void saveDemoCredentials(AppDatabaseHelper db) {
        db.saveAuthCredentials("screen-demo", "user-1", "demo-secret");
    }

    /**
     * Runs the main looper until the condition holds, moving its clock a frame at a time while
     * background work goes on in real time. Frames come only as the clock moves, so an endless
     * animation (a marquee) can't keep the looper busy forever.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        ShadowChoreographer.setPaused(true);
        long deadline = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Moves the app's clock on, running what falls due. */
    static void advance(long millis) {
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
