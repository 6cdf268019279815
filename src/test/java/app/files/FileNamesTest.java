/*
 * Checks that getExtension keeps only what follows the last dot of the file name, not of a parent
 * folder, and gives an empty string when the name has no dot.
 */
package app.files;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FileNamesTest {
    @Test
    public void keepsWhatFollowsTheLastDotOfTheName() {
        assertEquals("gz", FileNames.getExtension(new File("/data/v1.2/backup.tar.gz")));
        // The dot in the folder "v1.2" is ignored, so "README" has no extension.
        assertEquals("", FileNames.getExtension(new File("/data/v1.2/README")));
    }
}
