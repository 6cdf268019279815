/*
 * Runs as three stages that share the folders under the build folder: a one-time unpack guarded by
 * the marker libs/.unpacked, an aapt run repeated only when the app's manifest, res or assets are
 * newer than resources.ap_, and a rewrite of test_config.properties on every run. Library folders
 * reach aapt in rank order, which decides whose resource wins a name clash. fixResources edits
 * each library's unpacked res in place during the unpack, so aapt only ever reads the edited
 * files.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec plugin) as a single-file program: unpacks the AARs that
 * maven-dependency-plugin copied to target/aars (jetifying the two built on the support library),
 * extracts their classes into target/classes, makes their resources readable for Debian's aapt v1,
 * runs aapt once for the app and every library (R classes and the resources .ap_), and writes the
 * test_config.properties through which Robolectric finds the app.
 * Arguments: the project's folder and its build folder.
 */
public class AndroidBuild {
    static final String APP_PACKAGE = "brivorio.miradiode";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        Path libs = target.resolve("libs"), classes = target.resolve("classes");
        // Once this marker exists, AARs added or changed later are not unpacked or fixed until it
        // is deleted, for instance by cleaning the build folder.
        Path done = libs.resolve(".unpacked");
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorted by file name so the order is fixed: when two jars hold the same class file,
            // the one unpacked last overwrites the other in target/classes.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        if (!Files.exists(done)) {
            Files.createDirectories(classes);
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replace(".aar", "");
                // Matched with their versions, so another version of either is unpacked without
                // being jetified.
                if (name.equals("core-0.9.6.0") || name.equals("library-1.4.2")) {
                    aar = jetify(aar, target.resolve("jetified").resolve(aar.getFileName()));
                }
                Path out = libs.resolve(name);
                unzip(aar, out);
                Path jar = out.resolve("classes.jar");
                if (Files.exists(jar)) unzip(jar, classes);
                Path jars = out.resolve("libs");
                if (Files.isDirectory(jars)) {
                    try (Stream<Path> s = Files.list(jars)) {
                        for (Path j : s.toList()) unzip(j, classes);
                    }
                }
                if (Files.isDirectory(out.resolve("res"))) fixResources(out.resolve("res"));
            }
            // Written only after every AAR has been handled, so a failure part-way leaves no
            // marker and the next run unpacks all of them again over the existing files.
            Files.writeString(done, "");
        }

        // The app's res first, then Material's, then androidx's, then the rest.
        Map<String, Path> resDirs = new LinkedHashMap<>();
        Set<String> packages = new LinkedHashSet<>();
        List<Path> ordered = new ArrayList<>();
        try (Stream<Path> s = Files.list(libs)) {
            // Rank 0 for folders named material-*, 1 for a manifest package under androidx., 2 for
            // the rest, with ties broken by path: Material's res thus comes before any androidx
            // library's, and those before all others.
            s.filter(Files::isDirectory).sorted(Comparator.comparing(AndroidBuild::rank).thenComparing(Path::toString)).forEach(ordered::add);
        }
        for (Path lib : ordered) {
            // Each library folder must hold an AndroidManifest.xml, or readString throws
            // NoSuchFileException and the build stops.
            String manifest = Files.readString(lib.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // The app's own package is left out; the set drops repeats and keeps first-seen order
            // for --extra-packages.
            if (m.find() && !m.group(1).equals(APP_PACKAGE)) packages.add(m.group(1));
            if (Files.isDirectory(lib.resolve("res"))) resDirs.put(lib.toString(), lib.resolve("res"));
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path res = base.resolve("src/main/res"), assets = base.resolve("src/main/assets");
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        // aapt runs when resources.ap_ is missing or when any file or folder under the manifest,
        // res or assets has a later modification time; changes inside the library folders alone
        // are not compared.
        if (!Files.exists(apk) || newest(manifest, res, assets) > Files.getLastModifiedTime(apk).toMillis()) {
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "--no-version-vectors", "-M", manifest.toString(), "-S", res.toString()));
            // aapt takes the first match from left to right, so the app's res, given first, wins
            // over every library, and Material's over androidx's.
            for (Path r : resDirs.values()) {
                cmd.add("-S");
                cmd.add(r.toString());
            }
            if (Files.isDirectory(assets)) {
                cmd.add("-A");
                cmd.add(assets.toString());
            }
            Files.createDirectories(gen);
            cmd.addAll(List.of("-I", FRAMEWORK_RES, "-J", gen.toString(), "--extra-packages",
                    String.join(":", packages), "-F", apk.toString()));
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) {
                // Removing the output makes the next run retry aapt instead of keeping a file from
                // a failed run.
                Files.deleteIfExists(apk);
                throw new IllegalStateException("aapt failed");
            }
        }

        // Robolectric reads this file from the test classpath at
        // com/android/tools/test_config.properties; the absolute paths keep it valid whatever the
        // working directory.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static int rank(Path lib) {
        String name = lib.getFileName().toString();
        if (name.startsWith("material-")) return 0;
        return isAndroidx(lib) ? 1 : 2;
    }

    static boolean isAndroidx(Path lib) {
        try {
            return Files.readString(lib.resolve("AndroidManifest.xml")).contains("package=\"androidx.");
        } catch (IOException e) {
            return false;
        }
    }

    static long newest(Path... paths) throws IOException {
        // Starts at 0, so paths that do not exist leave it unchanged and none at all give 0;
        // folders' own modification times are included too.
        long newest = 0;
        for (Path path : paths) {
            if (!Files.exists(path)) continue;
            try (Stream<Path> s = Files.walk(path)) {
                for (Path p : s.toList()) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
            }
        }
        return newest;
    }

    static Path jetify(Path in, Path out) throws IOException {
        Files.createDirectories(out.getParent());
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false,
                false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
                .transform2(Set.of(new FileMapping(in.toFile(), out.toFile())), true, false);
        return out;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Normalising first lets the check below skip an entry such as ../x, which would
                // land outside dir.
                Path p = dir.resolve(e.getName()).normalize();
                if (!p.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The textual fixes that aapt v1 needs in library resources (BUILD-NOTES.md). */
    static void fixResources(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) {
            dirs = s.toList();
        }
        for (Path dir : dirs) {
            // Drops every resource folder whose name contains -v3 and a digit, such as values-v31
            // or drawable-v30.
            if (dir.getFileName().toString().matches(".*-v3\\d.*")) deleteTree(dir);
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        Map<String, String> macros = new LinkedHashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path xml : xmls) {
            String text = read(xml);
            Matcher m = macro.matcher(text);
            boolean found = false;
            while (m.find()) {
                // Macros from all files of this library share one map; a name defined twice keeps
                // the later value.
                macros.put(m.group(1), m.group(2).trim());
                found = true;
            }
            if (found) Files.writeString(xml, m.replaceAll(""));
        }
        for (Path xml : xmls) {
            String text = read(xml), fixed = text;
            for (Map.Entry<String, String> e : macros.entrySet()) {
                // A reference counts only when followed by a quote or <, so @macro/ab is never
                // replaced with the value of a macro named a.
                fixed = fixed.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                        .replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            }
            if (xml.getParent().getFileName().toString().startsWith("values")) {
                // In values files: format is dropped from android: attr references in either
                // attribute order, <id name="x"/> becomes an id item, and a dimen such as 50%
                // becomes <item name="x" type="dimen" format="fraction">50%</item>.
                fixed = fixed.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                        .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>")
                        .replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
            } else if (xml.getParent().getFileName().toString().startsWith("layout")) {
                // In layouts, every @id/ reference becomes @+id/, so the id is created where it is
                // first used.
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            if (!fixed.equals(text)) Files.writeString(xml, fixed);
        }
    }

    static String read(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order visits children before their parent, since Files.delete fails on
            // a folder that is not empty.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
