package app.files;

/** Base of the file-name helpers. */
public abstract class FileBase {
}
