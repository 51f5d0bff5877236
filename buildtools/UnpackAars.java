/*
 * Unpacks each AAR listed under aar/test into aar/unpacked and copies its classes.jar into the
 * main class output when the same file name is also under aar/main, or into the test class output
 * otherwise. It then runs one aapt package command over the app's manifest and resources plus the
 * resources of those main AARs. main drives the steps. names supplies sorted .aar file names, and
 * unzip extracts an archive and returns the target directory. aapt runs only after every AAR has
 * been handled.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper, JDK only: unpacks the AARs that copy-dependencies left in target/aar/main and
 * target/aar/test, puts their classes into target/classes (test-only AARs into
 * target/test-classes), and runs aapt over the app's and the AARs' resources to make R and
 * target/resources.ap_.
 * Usage: java UnpackAars.java PROJECT_DIR TARGET_DIR
 */
public class UnpackAars {

    /**
     * args[0] is the project directory and args[1] the build output directory; fewer than two
     * arguments throws before any work.
     */
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path aars = target.resolve("aar");
        List<String> mainNames = names(aars.resolve("main"));
        // The -J directory is created first because aapt writes the R sources there, and -m makes
        // package subdirectories under it. The app's own -S comes before any AAR's, so the app's
        // resources win when both define one.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", Files.createDirectories(target.resolve("generated-sources/r")).toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", project.resolve("src/main/res").toString()));
        // Distinct manifest packages of main AARs that have a non-empty R.txt, in sorted AAR
        // order, so aapt also emits an R class in each of those packages.
        List<String> packages = new ArrayList<>();
        for (String name : names(aars.resolve("test"))) {
            // An AAR present in both directories counts as main.
            boolean main = mainNames.contains(name);
            // Each AAR gets its own directory named after its file, so two AARs never mix their
            // res or R.txt.
            Path dir = unzip(aars.resolve("test").resolve(name), aars.resolve("unpacked").resolve(name));
            Path classes = dir.resolve("classes.jar");
            // classes.jar is optional; an AAR without it adds only resources.
            if (Files.exists(classes)) {
                unzip(classes, target.resolve(main ? "classes" : "test-classes"));
            }
            // Test-only AARs give classes but never resources or R packages.
            if (!main) {
                continue;
            }
            Path res = dir.resolve("res");
            // An empty res directory adds no -S argument.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                command.add("-S");
                command.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // A missing or empty R.txt means no R class is asked for in that AAR's package.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                // Takes the first package attribute in the AAR's manifest; if none matches,
                // nothing is added.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
        // Always passed, with an empty value when no package qualified; for packages a.b and c.d
        // the value is "a.b:c.d".
        command.add("--extra-packages");
        command.add(String.join(":", packages));
        // inheritIO sends aapt's output to the build's console.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit fails the build and reports the full command line.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }
    }

    /**
     * A missing directory makes listFiles return null, which gives an empty list. Natural sorting
     * keeps the processing order and the --extra-packages order stable between builds.
     */
    private static List<String> names(Path dir) throws IOException {
        List<String> names = new ArrayList<>();
        File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (files != null) {
            for (File f : files) {
                names.add(f.getName());
            }
        }
        names.sort(null);
        return names;
    }

    private static Path unzip(Path zip, Path into) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Files.copy reads the zip stream only to the end of the current entry and
                    // overwrites earlier copies, such as classes from an AAR handled before.
                    Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return into;
    }
}
