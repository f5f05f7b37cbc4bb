/*
 * Imports a user-chosen 7z archive into app storage. It copies the archive into a fresh temporary
 * directory, checks its leading signature and validates every entry's name, count and size before
 * extracting anything. It then requires exactly one executable whose SHA-256 matches the title
 * metadata, with PortConfig supplying the name, hash, root layout and required folders. Only after
 * every check passes does it swap the "assets" directory for the imported tree and persist the
 * "verified7z" flag. The temporary directory is deleted whether the import succeeds or fails.
 */
package org.cydavia;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/** Extracts a .7z archive and commits only the safe, expected game file layout in one step.
 *  A failed verification leaves no partially imported asset directory behind. */
final class ChihiroImport {
    /**
     * Receives one human-readable status line per step, called on run()'s own thread, so a UI
     * receiver must post the update itself.
     */
    interface Progress { void update(String message); }

    /**
     * Steps run in order: copy, signature check, entry validation, extraction, hash check, then
     * the directory swap. Any throw before the swap leaves the existing assets untouched. One
     * import runs at a time, also when a recreated screen starts another.
     */
    static synchronized void run(Context context, Uri source, Progress progress) throws Exception {
        // Created under filesDir, on the same storage as "assets", so the ATOMIC_MOVE renames at
        // the end can work.
        File temporary = Files.createTempDirectory(
                context.getFilesDir().toPath(), "import-").toFile();
        // Holds the current assets during the swap so they can be restored if moving the new tree
        // in fails.
        File old = new File(context.getFilesDir(), "assets.previous");
        File assets = new File(context.getFilesDir(), "assets");
        try {
            File archive = new File(temporary, "source.7z");
            progress.update("Copying archive…");
            try (InputStream input = context.getContentResolver().openInputStream(source);
                 OutputStream output = new FileOutputStream(archive)) {
                // try-with-resources skips closing a null resource, so openInputStream returning
                // null can be checked inside the block.
                if (input == null) throw new IOException("Cannot read the selected archive");
                byte[] buffer = new byte[1024 * 1024];
                for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
            }

            // verify the 7z header before handing to the parser
            try (InputStream check = new FileInputStream(archive)) {
                byte[] magic = new byte[6];
                // A single read returning fewer than six bytes, as with a tiny file, is treated as
                // a wrong signature.
                if (check.read(magic) != 6
                        || !Arrays.equals(magic, new byte[] {
                                '7', 'z', (byte)0xbc, (byte)0xaf, '\'', 0x1c })) {
                    throw new IOException("Choose a genuine .7z archive");
                }
            }

            File unpacked = new File(temporary, "unpacked");
            unpacked.mkdir();
            // Stores lower-cased names, so "Media/a" and "media/A" count as a duplicate and are
            // rejected.
            Set<String> entryPaths = new HashSet<>();
            // Counts and sizes cover files only; directory entries are skipped below.
            long entryCount = 0, totalSize = 0;
            try (SevenZFile sevenZ = new SevenZFile(archive)) {
                for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                    String name = entry.getName();
                    if (name == null || name.isEmpty() || name.startsWith("/")
                            || name.contains("\\") || name.contains(":"))
                        throw new IOException("Unsafe archive path");
                    // Splitting on "/" exposes dot segments anywhere, e.g. "media/../x" yields the
                    // component "..".
                    for (String component : name.split("/"))
                        if (component.equals("..") || component.equals("."))
                            throw new IOException("Unsafe archive path");
                    if (!entryPaths.add(name.toLowerCase(Locale.ROOT)))
                        throw new IOException("Duplicate archive path: " + name);
                    // The upper 16 bits hold a Unix mode when one was stored; file type 0xA000
                    // marks a symbolic link.
                    if (((entry.getWindowsAttributes() >>> 16) & 0xF000) == 0xA000)
                        throw new IOException("Archive links are unsupported");
                    if (!entry.isDirectory()) {
                        // A negative size means the size is unknown. The count is pre-incremented,
                        // so the 100001st file fails.
                        if (entry.getSize() < 0 || ++entryCount > 100000)
                            throw new IOException("Archive exceeds the supported size");
                        totalSize += entry.getSize();
                        // 12L keeps the product in long arithmetic: 12,884,901,888 bytes, which
                        // would overflow an int.
                        if (totalSize > 12L*1024*1024*1024)
                            throw new IOException("Archive exceeds the supported size");
                    }
                }
                // Second pass: getEntries() only listed metadata, while getNextEntry() positions
                // the stream for reading each entry's data.
                byte[] buffer = new byte[1024 * 1024];
                for (SevenZArchiveEntry entry; (entry = sevenZ.getNextEntry()) != null; ) {
                    File target = new File(unpacked, entry.getName());
                    // Appending the separator stops a sibling such as "unpacked2/x" from passing
                    // the prefix test.
                    if (!target.getCanonicalPath().startsWith(
                            unpacked.getCanonicalPath() + File.separator))
                        throw new IOException("Unsafe archive path");
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    progress.update("Extracting " + entry.getName());
                    // Entries may arrive before their directory entries, so parent folders are
                    // created on demand.
                    target.getParentFile().mkdirs();
                    long written = 0;
                    try (OutputStream output = new FileOutputStream(target)) {
                        for (int n; (n = sevenZ.read(buffer)) != -1; ) { output.write(buffer, 0, n); written += n; }
                    }
                    // Rejects entries whose extracted length differs from the size declared in the
                    // listing.
                    if (written != entry.getSize()) throw new IOException("Incomplete archive entry");
                }
            }

            String executable = PortConfig.executable(context);
            List<File> matches = new ArrayList<>();
            // The search covers the whole tree and matches the exact, case-sensitive name.
            find(unpacked, executable, matches);
            if (matches.size() != 1)
                throw new IOException("Archive must contain exactly one " + executable);
            File xbe = matches.get(0);
            progress.update("Verifying game revision…");
            // sha256() yields lowercase hex and equals() is exact, so the metadata value must be
            // lowercase; an unset value never matches.
            if (!sha256(xbe).equals(PortConfig.sha256(context)))
                throw new IOException("This game revision is unsupported. Use " +
                        PortConfig.archive(context));

            // With ARCHIVE_ROOT the whole extraction becomes the assets; otherwise only the folder
            // holding the executable does.
            File importedRoot = PortConfig.archiveRoot(context) ? unpacked : xbe.getParentFile();
            File importedXbe = new File(importedRoot, executable);
            // Ensures the executable sits at the root of the new assets, where the launcher's
            // readiness check looks for it.
            if (!xbe.equals(importedXbe))
                Files.copy(xbe.toPath(), importedXbe.toPath());
            // Each required name must match exactly one direct subfolder, ignoring case, so
            // "media" accepts "Media".
            for (String required : PortConfig.requiredPaths(context)) {
                File[] matching = importedRoot.listFiles(file -> file.isDirectory() &&
                        file.getName().equalsIgnoreCase(required));
                if (matching == null || matching.length != 1)
                    throw new IOException("Missing game folder: " + required);
            }
            // Clears a backup left behind by an earlier interrupted import, so the rename below
            // has a free target.
            delete(old);
            if (assets.exists()) Files.move(assets.toPath(), old.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            try {
                Files.move(importedRoot.toPath(), assets.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception failure) {
                if (old.exists()) Files.move(old.toPath(), assets.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                throw failure;
            }
            // record the verified import before the previous assets are discarded
            if (!context.getSharedPreferences("game", Context.MODE_PRIVATE)
                    .edit().putBoolean("verified7z", true).commit())
                throw new IOException("Cannot save import status");
            // Runs only after the flag is committed, so a failed save keeps the old copy on disk.
            delete(old);
        } finally {
            // Also removes the copied archive; after a successful move, any remaining leftovers
            // are deleted here.
            delete(temporary);
        }
    }

    /**
     * Streams the file in 1 MiB chunks and returns 64 lowercase hex characters, two per digest
     * byte.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024];
            for (int n; (n = input.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        StringBuilder value = new StringBuilder();
        for (byte b : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return value.toString();
    }

    /**
     * Depth-first; unreadable directories, where listFiles returns null, are skipped silently.
     */
    private static void find(File directory, String name, List<File> results) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children)
            if (child.isDirectory()) find(child, name, results);
            else if (child.getName().equals(name)) results.add(child);
    }

    /**
     * Recursively empties directories before deleting them; Files.delete throws on failure and
     * stops the import.
     */
    private static void delete(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        Files.delete(file.toPath());
    }

}
