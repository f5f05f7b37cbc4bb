/*
 * Checks the importer's refusal rules and its success path directly, without the launcher screen.
 * Every test starts with the expected hash set and assets/default.xbe holding "previous". run()
 * registers the archive's stream under its file URI and calls the import with a progress callback
 * that ignores its messages. refused() requires an IOException with the exact message and then
 * checks that the "previous" executable is untouched, so every refusal also proves that the old
 * assets stay.
 */
package org.cydavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of ChihiroImport.run: each refused archive names its reason and leaves the
 *  previous assets in place. */
@RunWith(RobolectricTestRunner.class)
public class ChihiroImportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File xbe = new File(context.getFilesDir(), "assets/default.xbe");

    /**
     * Writing "previous" marks an earlier import, and refused() checks that it survives. The
     * parent folder must exist before Files.write.
     */
    @Before public void previousImport() throws Exception {
        TestArchives.expectGame(context);
        xbe.getParentFile().mkdirs();
        Files.write(xbe.toPath(), "previous".getBytes());
    }

    private void run(File archive) throws Exception {
        // Registering the stream lets the content resolver open this file URI for the importer.
        Uri uri = Uri.fromFile(archive);
        shadowOf(context.getContentResolver()).registerInputStream(uri,
                new FileInputStream(archive));
        ChihiroImport.run(context, uri, message -> {});
    }

    private void refused(String reason, File archive) throws Exception {
        try {
            run(archive);
            // fail() throws an AssertionError, which the IOException catch does not catch, so an
            // import that succeeds still fails the test.
            fail("imported: " + reason);
        } catch (IOException error) {
            assertEquals(reason, error.getMessage());
        }
        assertEquals("previous", new String(Files.readAllBytes(xbe.toPath())));
    }

    private File archive(String... entries) throws Exception {
        return TestArchives.archive(context.getCacheDir(), entries);
    }

    @Test public void refusesUnsafeOrUnexpectedArchives() throws Exception {
        File zip = File.createTempFile("game", ".7z", context.getCacheDir());
        // The bytes begin with the ZIP signature, so a .7z file name alone is not enough: the
        // archive's content is judged.
        Files.write(zip.toPath(), "PK\3\4 not a 7z".getBytes());
        refused("Choose a genuine .7z archive", zip);
        // Each archive breaks one rule. The first has a path that climbs out with "..". The next
        // has two names equal apart from case, and the message names the later one, "DEFAULT.XBE".
        // Another has an executable at two depths, and the last lacks the media folder, since
        // "video" does not count.
        refused("Unsafe archive path", archive("../x", "x"));
        refused("Duplicate archive path: DEFAULT.XBE", archive("default.xbe", TestArchives.GAME,
                "DEFAULT.XBE", TestArchives.GAME));
        refused("Archive must contain exactly one default.xbe", archive("default.xbe",
                TestArchives.GAME, "disc/default.xbe", TestArchives.GAME, "media", null));
        refused("Missing game folder: media", archive("default.xbe", TestArchives.GAME,
                "video", null));
    }

    @Test public void refusesLinks() throws Exception {
        File archive = File.createTempFile("link", ".7z", context.getCacheDir());
        try (SevenZOutputFile output = new SevenZOutputFile(archive)) {
            SevenZArchiveEntry link = new SevenZArchiveEntry();
            link.setName("media");
            // Unix mode 0120777 (a symbolic link) in the high bits, with 7-Zip's Unix flag.
            link.setHasWindowsAttributes(true);
            link.setWindowsAttributes((0120777 << 16) | 0x8000);
            output.putArchiveEntry(link);
            // The entry carries data like a file, and only its attributes make it a link, which
            // alone must cause the refusal.
            output.write("/".getBytes());
            output.closeArchiveEntry();
        }
        refused("Archive links are unsupported", archive);
    }

    @Test public void executableFolderBecomesTheAssets() throws Exception {
        // The folder holding default.xbe becomes the assets root. media/stage1.bin under that
        // folder lands at assets/media/stage1.bin, and the "previous" executable is replaced;
        // readme.txt lies outside that folder.
        run(archive("Ghost Squad/default.xbe", TestArchives.GAME,
                "Ghost Squad/media/stage1.bin", "stage", "readme.txt", "notes"));
        assertEquals(TestArchives.GAME, new String(Files.readAllBytes(xbe.toPath())));
        assertTrue(new File(xbe.getParentFile(), "media/stage1.bin").isFile());
        // A successful import also records the verified7z flag in the "game" preferences.
        assertTrue(context.getSharedPreferences("game", Context.MODE_PRIVATE)
                .getBoolean("verified7z", false));
        // Exactly one entry in the files directory means the import left nothing beside the assets
        // folder.
        assertEquals(1, context.getFilesDir().list().length);
    }
}
