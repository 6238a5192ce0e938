/*
 * Writes a streamed zip to disk, extracts only its first entry into a .part file and moves that
 * over the target. The finally block deletes the zip and the .part file on every path, including
 * early return and failure; callers learn of failure only from a null result.
 */
package com.jalralor.showcase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class Download {
    /**
     * Saves the source as folder/zipName, unpacks the zip's first entry to folder/fileName and
     * deletes the zip. Returns the unpacked file's path, or null when anything fails.
     */
    public static String downloadFile(BufferedSource source, File folder, String zipName, String fileName) {
        File zipFile = new File(folder, zipName);
        // Unpacks beside the file first, so a cut-off download leaves an existing file whole
        File partFile = new File(folder, fileName + ".part");
        try {
            folder.mkdirs();
            try (BufferedSink sink = Okio.buffer(Okio.sink(zipFile))) {
                sink.writeAll(source);
            }
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
                // A body with no readable entry, such as plain text, returns null here with the
                // target unchanged.
                if (zip.getNextEntry() == null) {
                    return null;
                }
                File file = new File(folder, fileName);
                // A truncated zip throws here mid-copy, so only the .part file is lost.
                Files.copy(zip, partFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(partFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            zipFile.delete();
            partFile.delete();
        }
    }
}
