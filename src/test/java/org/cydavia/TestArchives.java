/*
 * Supplies the fixtures that both test classes share. expectGame writes the hex SHA-256 of GAME
 * into the app's meta-data, so archives built with GAME as default.xbe pass the hash check.
 * archive() uses Commons Compress to write a .7z from alternating name and content arguments.
 */
package org.cydavia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/** Builds the .7z archives that the tests import, and points the title's SHA256 at their
 *  executable. */
public final class TestArchives {
    /** Content of the executable whose hash the tests expect. */
    public static final String GAME = "game executable";

    /** Called before every test: PortConfig keeps the first meta-data it reads for the process. */
    public static void expectGame(Context context) throws Exception {
        // HexFormat.of() gives lowercase hex of the digest of GAME's UTF-8 bytes.
        // applicationInfo.metaData must not be null here, or putString throws
        // NullPointerException.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).applicationInfo.metaData.putString("org.cydavia.SHA256",
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(GAME.getBytes(StandardCharsets.UTF_8))));
    }

    /** Pairs of entry name and text content; a null content makes a directory entry. */
    public static File archive(File directory, String... entries) throws Exception {
        // createTempFile picks a fresh name on each call, so repeated archives in one test never
        // overwrite each other.
        File file = File.createTempFile("test", ".7z", directory);
        try (SevenZOutputFile output = new SevenZOutputFile(file)) {
            // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
            // at the last name.
            for (int i = 0; i < entries.length; i += 2) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(entries[i]);
                entry.setDirectory(entries[i + 1] == null);
                output.putArchiveEntry(entry);
                if (entries[i + 1] != null)
                    output.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                // Every entry is closed before the next one is put, directories included, even
                // though no data was written for them.
                output.closeArchiveEntry();
            }
        }
        return file;
    }
}
