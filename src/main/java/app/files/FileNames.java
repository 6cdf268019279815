/*
 * Provides a static helper that returns the text after the last dot in a file's name, treated as
 * the file's extension.
 */
package app.files;

import kotlin.text.StringsKt;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public abstract class FileNames extends FileBase {

    public static final String getExtension(File file) {
        Intrinsics.checkNotNullParameter(file, "<this>");
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        // For example "a.tar.gz" gives "gz", while "README" or "a." gives "".
        return StringsKt.substringAfterLast(name, '.', "");
    }
}
