/*
 * Tracks temporary files and deletes them in one pass. The constructor makes sure the JVM temp
 * directory exists and starts with an empty list. clearTempFiles tries to delete every entry and
 * then empties the list.
 */
package app.activation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

public final class TempFileCleaner {
    public final ArrayList tempFiles;

    public TempFileCleaner() {
        File tempDir =
                new File(
                        System.getProperty(
                                "java.io.tmpdir"));

        if (
                !tempDir.exists()
        ) {
            tempDir.mkdirs();
        }

        this.tempFiles =
                new ArrayList();
    }

    public final void clearTempFiles() {
        int listSize = tempFiles.size();

        // Each entry is cast to File. A non-File entry throws ClassCastException, which the catch
        // below logs like a failed delete.
        for (int i = 0; i < listSize; i++) {

            Object tempFile = tempFiles.get(i);

            // Each entry is a temp file; one that cannot be deleted is logged and the rest go on
            try {

                if (
                        !((File) tempFile).delete()
                ) {
                    throw new IOException("could not delete temporary file: " + tempFile);
                }

            } catch (
                    Exception e
            ) {
                HttpServer.logger.log(
                        Level.WARNING,
                        "could not delete file ",
                        e);
            }
        }

        // The list is cleared even after failures, so an undeleted file is dropped from tracking
        // and not retried.
        tempFiles.clear();
    }
}
