/*
 * Test helper: runs stubs/server.py for each test on the port that the app's address setting names,
 * over a fresh copy of stubs/data.json, and waits for what the app's threads post to the UI.
 */
package ray.buket.user;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Each test gets its own temporary directory, data copy and python process. files is the folder
 * the stub serves from, where tests put photos and APKs.
 */
final class StandIn extends ExternalResource {
    /**
     * Lets a lambda change the parsed data while throwing the checked JSONException that
     * JSONObject.put declares.
     */
    interface Edit { void on(JSONObject data) throws Exception; }

    File files;
    private File data;
    private Process process;

    @Override protected void before() throws Exception {
        File dir = Files.createTempDirectory("stand-in").toFile();
        data = new File(dir, "data.json");
        files = new File(dir, "files");
        files.mkdir();
        Files.copy(Paths.get("stubs/data.json"), data.toPath());
        // The stub must listen where the app connects, so its port is read from the same HOST that
        // Api uses.
        int port = new URL(Api.HOST).getPort();
        // The output is discarded so that a full, unread pipe cannot stall the stub.
        process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port), data.getPath(), files.getPath())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect until the stub accepts, up to await's 10 seconds, so the first request
        // does not meet a closed port.
        await(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Override protected void after() { stop(); }

    /**
     * Tests call this to make the server unreachable, and after() calls it again. destroy has no
     * effect on a process that has already ended. If the wait is interrupted, the interrupt flag
     * is restored.
     */
    void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The file is read again on each call, so orders the stub has stored since are included.
     */
    JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole file, applies the change and writes it all back.
     */
    void edit(Edit edit) throws Exception {
        JSONObject d = data();
        edit.on(d);
        Files.write(data.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Results that the app's worker threads post to the main looper run only when the test
            // idles it, so it is idled on each pass before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
