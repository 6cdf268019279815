package app.files;

import cc.o_2;

import java.io.File;

import vb.l_2;

public abstract class FileNames extends FileBase {

    /**
     * Works on the last name segment returned by getName(), never on the parent path.
     */
    public static final String fileNameWithoutDots(File file) {
        l_2.e(file, "<this>");
        String name = file.getName();
        l_2.d(name, "getName(...)");
        return o_2.S(name, '.', "");
    }
}
