// Build step, run by Maven (antrun) in generate-sources: unpacks the AARs that Maven copied to
// target/aars, puts their classes on the class paths, runs Debian's aapt on the app's and the
// libraries' resources (R and target/resources.ap_), and tells Robolectric where these are.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs once per build with the project's base directory as its only argument; each AAR is unpacked
 * into target/aar, its jars are extracted into target/classes or target/test-classes, and aapt is
 * called once for the app together with every main-scope library.
 */
public class Aapt {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        List<String> packages = new ArrayList<>();
        // The app's own target/res is the first -S, so it takes precedence over the library -S
        // folders appended later. --auto-add-overlay lets those later folders add resources the
        // app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", target.resolve("res").toString()));
        // The main scope runs first. Test AARs only give classes, to test-classes, because their
        // res folders are never passed to aapt.
        for (String scope : new String[] {"main", "test"}) {
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            File[] aars = target.resolve("aars/" + scope).toFile().listFiles();
            // listFiles gives null when target/aars/<scope> does not exist, so a scope with no
            // AARs is skipped.
            if (aars == null) continue;
            // Sorting fixes the order by file name. This makes the build repeatable: for a.aar and
            // b.aar, a class in both comes from b, since it is unzipped last, while a resource in
            // both comes from a, whose -S comes first.
            Arrays.sort(aars);
            for (File aar : aars) {
                // For example, foo-1.0.aar is unpacked to target/aar/foo-1.0.
                Path dir = target.resolve("aar/" + aar.getName().replace(".aar", ""));
                unzip(new FileInputStream(aar), dir);
                List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
                File[] libs = dir.resolve("libs").toFile().listFiles();
                if (libs != null) for (File lib : libs) jars.add(lib.toPath());
                // classes.jar is checked because an AAR may lack it.
                for (Path jar : jars) if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
                File res = dir.resolve("res").toFile();
                // res.list() cannot be null here because isDirectory was checked first.
                if (scope.equals("main") && res.isDirectory() && res.list().length > 0) {
                    String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    // The result of find() is not checked, so a manifest without a package
                    // attribute makes group(1) throw IllegalStateException and stops the build.
                    m.find();
                    packages.add(m.group(1));
                    cmd.addAll(List.of("-S", res.toString()));
                }
            }
        }
        // aapt also writes an R class into each library package. The package names are joined with
        // ':'; with no libraries, an empty list is passed.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // The -J folder is created before aapt runs, because aapt writes into it.
        Files.createDirectories(target.resolve("generated-sources/r"));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // With inheritIO, aapt's messages appear in the build log, and a nonzero exit fails the
        // build.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads com/android/tools/test_config.properties from the test class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths keep the settings independent of the working directory the tests run in.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=fsi.filmigratis.net\n");
    }

    /**
     * Closing the ZipInputStream also closes `in`.
     */
    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Directory entries are not needed, because each file creates its parent folders.
                // META-INF is skipped so that the jars' manifests and signatures don't land in the
                // class folders.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = to.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry. REPLACE_EXISTING lets a rerun, or a
                // later jar, overwrite files already there.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
