package kr.priretec.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/** The updater, against the update-server stand-in serving a temporary folder at bases.txt's address. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private static final long WAIT_MS = 60_000;

    @Rule public TemporaryFolder served = new TemporaryFolder();
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final JSONArray manifest = new JSONArray();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void updatesEachFileThenPlaysAndNextTimeIsUpToDate() throws Exception {
        byte[] pak = serve("client.pak", 300_000, null);
        byte[] spaced = serve("sub dir/a b.txt", 1_000, null);
        serve("pc/only.exe", 500, "pc");
        startServer();

        assertGameStarted(launch());
        assertArrayEquals(pak, Files.readAllBytes(new File(files, "client.pak").toPath()));
        assertArrayEquals(spaced, Files.readAllBytes(new File(files, "sub dir/a b.txt").toPath()));
        assertFalse(new File(files, "pc/only.exe").exists());

        UpdateActivity again = launch();
        assertTrue(Launch.shown(again).contains("최신 판입니다"));
        assertGameStarted(again);
    }

    @Test
    public void checkRefetchesChangedFilesKeepsPresenceOnlyOnesAndResumesParts() throws Exception {
        byte[] same = serve("same.bin", 4_000, null);
        local("same.bin", bytes(4_000, 99));
        serve("keep.dat", 2_000, "n");
        byte[] keep = local("keep.dat", bytes(10, 98));
        serve("salua/login.sq", 2_000, null);
        byte[] login = local("salua/login.sq", bytes(2_000, 97));
        // The manifest's bytes for resume.pak share their second half with the served file but not
        // their first, which the part holds: only a Range request for the rest gives these bytes.
        byte[] servedResume = serve("resume.pak", 8_000, null);
        byte[] resumed = bytes(8_000, 96);
        System.arraycopy(servedResume, 4_000, resumed, 4_000, 4_000);
        manifest.getJSONObject(manifest.length() - 1).put("h", sha256(resumed));
        local("resume.pak." + sha256(resumed).substring(0, 12) + ".raondl", Arrays.copyOf(resumed, 4_000));
        File stale = new File(files, "same.bin.0123456789ab.raondl");
        local(stale.getName(), bytes(100, 95));
        startServer();

        assertGameStarted(launch());
        assertArrayEquals(same, Files.readAllBytes(new File(files, "same.bin").toPath()));
        assertArrayEquals(keep, Files.readAllBytes(new File(files, "keep.dat").toPath()));
        assertArrayEquals(login, Files.readAllBytes(new File(files, "salua/login.sq").toPath()));
        assertArrayEquals(resumed, Files.readAllBytes(new File(files, "resume.pak").toPath()));
        assertFalse(stale.exists());
    }

    @Test
    public void failureShowsTheReasonAndRetryUpdates() throws Exception {
        UpdateActivity screen = launch();
        assertTrue(Launch.shown(screen).contains("실패 — 다시 시도해 주세요"));
        assertTrue(Launch.shown(screen).stream().anyMatch(s -> s.startsWith("업데이트 서버에 연결할 수 없습니다.")));

        byte[] pak = serve("client.pak", 1_000, null);
        startServer();
        Launch.button(screen).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null || Launch.button(screen) != null);
        assertGameStarted(screen);
        assertArrayEquals(pak, Files.readAllBytes(new File(files, "client.pak").toPath()));
    }

    @Test
    public void manifestPathOutsideTheFilesFolderFailsNamingIt() throws Exception {
        manifest.put(new JSONObject().put("p", "../evil.txt").put("s", 10).put("h", sha256(new byte[10])));
        startServer();

        UpdateActivity screen = launch();
        assertTrue(Launch.shown(screen).contains("잘못된 경로: ../evil.txt"));
        assertEquals("다시 시도", Launch.button(screen).getText().toString());
    }

    @Test
    public void bigDownloadOnMobileDataAsksAndLaterEndsInFailure() throws Exception {
        manifest.put(new JSONObject().put("p", "huge.pak").put("s", 60_000_000L).put("h", sha256(new byte[1])));
        startServer();

        UpdateActivity screen = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("받기", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> Launch.button(screen) != null);
        assertTrue(Launch.shown(screen).contains("실패 — 다시 시도해 주세요"));
        assertFalse(new File(files, "huge.pak").exists());
    }

    @Test
    public void runningGameIsBroughtBackWithoutUpdating() {
        ActivityController<RaonActivity> game = Robolectric.buildActivity(RaonActivity.class).setup();
        try {
            UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).create().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(RaonActivity.class.getName(), next.getComponent().getClassName());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            assertTrue(screen.isFinishing());
            // No update screen was built, so no update ran.
            assertEquals(0, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
        } finally {
            game.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    /** Puts size bytes at rel in the served folder, with an entry in its manifest ("o" or "m" as marked). */
    private byte[] serve(String rel, int size, String mark) throws Exception {
        byte[] data = bytes(size, manifest.length());
        File f = new File(served.getRoot(), rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        JSONObject e = new JSONObject().put("p", rel).put("s", size).put("h", sha256(data));
        if ("pc".equals(mark)) e.put("o", "pc");
        if ("n".equals(mark)) e.put("m", "n");
        manifest.put(e);
        return data;
    }

    /** Writes the manifest into the served folder and starts the stand-in on it. */
    private void startServer() throws Exception {
        Files.write(new File(served.getRoot(), "manifest.json").toPath(),
                new JSONObject().put("format", 1).put("files", manifest).toString().getBytes("UTF-8"));
        server = UpdateServer.start(served.getRoot().toPath(), UpdateServer.PORT);
    }

    private byte[] local(String rel, byte[] data) throws Exception {
        File f = new File(files, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return data;
    }

    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Starts the launcher and waits until it asks for the game screen, or shows the retry button or a dialog. */
    private static UpdateActivity launch() throws InterruptedException {
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null || Launch.button(screen) != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return screen;
    }

    /** Turns the main looper while the updater's thread works, until done or WAIT_MS. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("the updater did not finish within " + WAIT_MS + " ms");
    }

    private static void assertGameStarted(UpdateActivity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull("no game screen started: " + Launch.shown(screen), next);
        assertEquals(RaonActivity.class.getName(), next.getComponent().getClassName());
    }
}
