/*
 * Drives the launcher screen under Robolectric the way a user would: it taps buttons, answers the
 * screen's document request with a fake provider and stream, and reads back the status text, files
 * and preferences. Each test starts by putting the expected executable hash in meta-data,
 * registering the "picker" provider and building a fresh launcher. pick() runs choose(), which
 * delivers the chosen document, and then settle(), which pumps the main looper until Import is
 * enabled again. Views are found by their position in the layout root, so the constants must
 * follow the layout's child order. Archives come from TestArchives and land in the app's files
 * directory, which the assertions read directly.
 */
package com.lanrafen.ghostsquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.cydavia.TestArchives;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the launcher as the manifest's MAIN/LAUNCHER entry and runs its jobs on its screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Positions in the launcher's layout. */
    private static final int TITLE = 0, DESCRIPTION = 1, STATUS = 2, START = 4, IMPORT = 5,
            CONTROLS = 6, SOURCE = 7;

    /** The host's document picker: names a document by its last path segment, and fails the
     *  name query for "unreadable". */
    public static class Picker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection,
                String[] arguments, String order) {
            // A name of "unreadable" makes the name lookup throw, and the launcher then shows
            // "Cannot read the selected file", as importRefusedKeepsPreviousAssets expects.
            if (uri.getLastPathSegment().equals("unreadable")) throw new SecurityException();
            // Each row holds one value, so the caller must ask for exactly one column:
            // MatrixCursor.addRow throws IllegalArgumentException when a row's length differs from
            // the projection. The name returned is the decoded last segment, so "My Game.7z", sent
            // as My%20Game.7z, comes back with its space.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { uri.getLastPathSegment() });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection,
                String[] arguments) { return 0; }
    }

    /**
     * This is the same application context the launcher runs in, so the files directory and
     * preferences checked here are the ones it writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private LauncherActivity launcher;

    /**
     * The hash is set before the launcher is built, because PortConfig keeps the first meta-data
     * it reads. setup() then takes the activity through create, start and resume.
     */
    @Before public void openLauncher() throws Exception {
        TestArchives.expectGame(context);
        Robolectric.setupContentProvider(Picker.class, "picker");
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * The content view's first child is the layout root, and position indexes that root's direct
     * children.
     */
    private View child(int position) {
        return ((ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(position);
    }

    private String text(int position) { return ((TextView) child(position)).getText().toString(); }

    /** Taps Import, picks the archive under the given name and waits for the import to end. */
    private void pick(String name, File archive) throws Exception {
        choose(name, new FileInputStream(archive));
        settle(60000);
    }

    private void choose(String name, InputStream archive) {
        // Runs the picker round trip without waiting for the import. The launcher must ask for
        // ACTION_OPEN_DOCUMENT with request code 1. The stream is registered under the encoded
        // name so the resolver returns it, and the result is delivered as if the user had chosen
        // it.
        child(IMPORT).performClick();
        ShadowActivity.IntentForResult request =
                shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals(1, request.requestCode);
        Uri uri = Uri.parse("content://picker/" + Uri.encode(name));
        shadowOf(context.getContentResolver()).registerInputStream(uri, archive);
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    /** Waits at most the given time for the screen's import to end. */
    private void settle(long millis) throws Exception {
        // Each round idles the main looper so posted results reach the screen, then sleeps 20 ms.
        // It waits only while Import is disabled: if the button is already enabled when called, it
        // returns at once without idling. Reaching the deadline is not a failure, because the
        // assertions that follow decide the outcome.
        for (long end = System.currentTimeMillis() + millis; !child(IMPORT).isEnabled()
                && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private File game(String executable) throws Exception {
        // With TestArchives.GAME as the executable, the hash matches expectGame. Any other text
        // gives an archive of the same shape whose revision is refused.
        return TestArchives.archive(context.getCacheDir(), "default.xbe", executable,
                "media", null, "media/stage1.bin", "stage");
    }

    /**
     * A fresh launcher has imported nothing, so Start is disabled and the status asks for the
     * archive.
     */
    @Test public void opensTheLauncherScreen() {
        assertEquals("Ghost Squad", text(TITLE));
        assertTrue(text(DESCRIPTION).startsWith("Import Ghost Squad.7z once"));
        assertEquals("Choose the supported .7z archive", text(STATUS));
        assertFalse(child(START).isEnabled());
        RadioGroup controls = (RadioGroup) child(CONTROLS);
        assertEquals(2, controls.getChildCount());
        assertEquals(100, controls.getCheckedRadioButtonId());
    }

    @Test public void importThenStart() throws Exception {
        pick("Ghost Squad.7z", game(TestArchives.GAME));
        assertEquals("Game files imported and verified. Experimental build.", text(STATUS));
        assertTrue(new File(context.getFilesDir(), "assets/default.xbe").isFile());
        assertTrue(new File(context.getFilesDir(), "assets/media/stage1.bin").isFile());
        assertTrue(child(START).isEnabled());

        child(START).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Start only launches GameActivity. Building that activity from the intent and finding it
        // not finishing checks that it accepts the imported assets.
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(GameActivity.class, started).setup().get()
                .isFinishing());
    }

    @Test public void importRefusedKeepsPreviousAssets() throws Exception {
        // A .zip name is refused before anything is copied, and so is a document whose name cannot
        // be read. The absent assets folder shows that neither left files behind.
        pick("Ghost Squad.zip", game(TestArchives.GAME));
        assertEquals("Choose a .7z archive", text(STATUS));
        pick("unreadable", game(TestArchives.GAME));
        assertEquals("Cannot read the selected file", text(STATUS));
        assertFalse(new File(context.getFilesDir(), "assets").exists());

        pick("Ghost Squad.7z", game(TestArchives.GAME));
        // After a good import, a second well-formed archive whose executable hash differs is
        // refused. The good executable survives it, and Start stays enabled.
        pick("Other.7z", game("another revision"));
        assertEquals("Import failed: This game revision is unsupported. Use Ghost Squad.7z",
                text(STATUS));
        assertEquals(TestArchives.GAME, new String(Files.readAllBytes(
                new File(context.getFilesDir(), "assets/default.xbe").toPath())));
        assertTrue(child(START).isEnabled());
    }

    @Test public void importFromARecreatedScreenWaitsForTheRunningOne() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Only read(byte[]) waits on the latch, so the first import stalls mid-copy as long as the
        // importer reads through that overload. An interrupt is turned into an IOException.
        choose("Ghost Squad.7z", new FileInputStream(game(TestArchives.GAME)) {
            @Override public int read(byte[] buffer) throws IOException {
                try { release.await(); } catch (InterruptedException error) { throw new IOException(error); }
                return super.read(buffer);
            }
        });
        // The screen rotates: a new instance, while the first import still copies.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        choose("Ghost Squad.7z", new FileInputStream(game(TestArchives.GAME)));
        // This settle is expected to use up its 2 seconds with Import still disabled on the new
        // screen. The first import is still blocked, and the second choice waits for it instead of
        // starting alongside it.
        settle(2000);
        assertFalse(child(IMPORT).isEnabled());
        // Releasing the latch lets the first copy finish, and the long settle then waits for the
        // screen's import to end.
        release.countDown();
        settle(60000);
        assertEquals("Game files imported and verified. Experimental build.", text(STATUS));
        assertTrue(new File(context.getFilesDir(), "assets/default.xbe").isFile());
    }

    @Test public void controlChoiceIsSavedAndShownAgain() {
        ((RadioGroup) child(CONTROLS)).getChildAt(1).performClick();
        // Clicking the second control button saves "controllers" under "controls" in the "game"
        // preferences. A new launcher instance then reads that value back and checks the same
        // button.
        assertEquals("controllers", context.getSharedPreferences("game", Context.MODE_PRIVATE)
                .getString("controls", null));
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(((RadioButton) ((RadioGroup) child(CONTROLS)).getChildAt(1)).isChecked());
    }

    @Test public void sourceOpensTheArchiveAddress() {
        // The Source button opens the fixed download address in a VIEW intent rather than starting
        // an import.
        child(SOURCE).performClick();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://archive.org/download/extracted-sega-chihiro-roms",
                view.getDataString());
    }
}
