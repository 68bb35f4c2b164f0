// The Android steps that Maven has no plugin for, run by antrun before the sources compile:
// unpacks the AAR dependencies, strips the data binding layouts and writes their base binding
// classes, links the resources with aapt, and writes Robolectric's test config.
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.util.RelativizableFile;
import android.databinding.tool.writer.JavaFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The steps in main run in order and share the folders under target, and each step reads what an
 * earlier one wrote: the AAR resource folders and packages, and the stripped layouts in app-res,
 * must all exist before aapt runs.
 */
public class AndroidBuild {
    /**
     * The data binding processor, the binder and the Robolectric config all use this package.
     */
    static final String PACKAGE = "com.taldarel.ptd";

    /**
     * args[0] is the project folder and args[1] is the package given to aapt with -I; a missing
     * argument throws before anything is written.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        // Each AAR adds its resource folder and its manifest package to these lists, in the sorted
        // order that list gives. Both lists feed the aapt command.
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();

        // The AARs: code into target/classes, resources into a folder each that aapt 10 can read
        for (Path aar : list(target.resolve("aars"))) {
            // For example, foo-1.0.aar gets its resources in target/aar-res/foo-1.0.
            String name = aar.getFileName().toString().replace(".aar", "");
            Path resDir = target.resolve("aar-res").resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    // classes.jar and every jar under libs/ are expanded into target/classes
                    // beside the module's own classes. A later file with the same path replaces an
                    // earlier one.
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        unzip(zip.getInputStream(entry), classes);
                    } else if (path.startsWith("res/")) {
                        // substring(4) drops the res/ prefix, so res/layout/a.xml lands at
                        // aar-res/foo-1.0/layout/a.xml.
                        Path out = resDir.resolve(path.substring(4));
                        Files.createDirectories(out.getParent());
                        // Values files are rewritten as text. Each <id name="x"/> becomes <item
                        // type="id" name="x"/>, and the format attribute is dropped from
                        // declarations of android: attrs, whether format comes before or after
                        // name.
                        if (path.startsWith("res/values")) {
                            String xml = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                                .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                            // writeString writes UTF-8 and replaces a file left by an earlier run.
                            Files.writeString(out, xml);
                        } else {
                            Files.copy(zip.getInputStream(entry), out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (path.equals("AndroidManifest.xml")) {
                        // Only the first package="..." match is used. A manifest without one adds
                        // no package.
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // An AAR with no res/ entries never creates its folder, so it adds no -S folder to
            // aapt.
            if (Files.isDirectory(resDir)) resDirs.add(resDir.toString());
        }

        // Data binding: the layouts lose their <layout> wrapper, and the base binding classes are written
        Path appRes = target.resolve("app-res");
        Path generated = target.resolve("generated-sources").resolve("databinding");
        Path layoutInfo = target.resolve("databinding").resolve("layout-info");
        Path classLog = target.resolve("databinding").resolve("class-log");
        Path baseLog = target.resolve("databinding").resolve("base-log");
        for (Path dir : List.of(layoutInfo, classLog, baseLog)) Files.createDirectories(dir);
        // Every Java source that the processor or the binder emits goes through this writer. A
        // canonical name such as a.b.C maps to generated-sources/databinding/a/b/C.java.
        JavaFileWriter writer = new JavaFileWriter() {
            @Override
            public void writeToFile(String canonicalName, String contents) {
                writeToFile(generated.resolve(canonicalName.replace('.', '/') + ".java").toFile(), contents);
            }

            @Override
            public void deleteFile(String canonicalName) {
                // The result of delete is ignored, so an absent file raises no error.
                generated.resolve(canonicalName.replace('.', '/') + ".java").toFile().delete();
            }
        };
        LayoutXmlProcessor processor = new LayoutXmlProcessor(PACKAGE, writer, f -> f, true);
        Path srcRes = base.resolve("src/main/res");
        // Each file under src/main/res goes to the same relative path under target/app-res. A
        // missing src/main/res makes walk throw.
        for (Path file : walk(srcRes)) {
            Path out = appRes.resolve(srcRes.relativize(file).toString());
            Files.createDirectories(out.getParent());
            // Only files in folders such as layout or layout-land reach processSingleFile, because
            // && skips the call for all others. When the call returns true, the processor has
            // written its output to out itself. When it returns false, the plain copy on the next
            // line is made.
            boolean bound = file.getParent().getFileName().toString().startsWith("layout")
                && processor.processSingleFile(RelativizableFile.fromAbsoluteFile(file.toFile(), null), out.toFile(), false, true);
            if (!bound) Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
        }
        // This must run after every layout is processed, because the binder below reads this
        // folder to build the base binding classes.
        processor.writeLayoutInfoFiles(layoutInfo.toFile());
        // The generated classes go through the same writer, so they land beside the processor's
        // output.
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(List.of(), List.of(), layoutInfo.toFile(),
            List.of(), classLog.toFile(), baseLog.toFile(), PACKAGE, false, null, true, false, true)), null)
            .generateAll(writer);

        // Resources: the app's first, so that they win over the libraries'
        Path rDir = target.resolve("generated-sources").resolve("r");
        // -J puts R.java under target/generated-sources/r, -m creates the package folders there,
        // and -f overwrites earlier output.
        Files.createDirectories(rDir);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes, "-S", appRes.toString()));
        for (String dir : resDirs) {
            aapt.add("-S");
            aapt.add(dir);
        }
        // --extra-packages also writes an R class for each AAR package; for example, a.b and c.d
        // are joined as a.b:c.d. The linked resources go to target/resources.ap_, which the
        // Robolectric config points to.
        aapt.addAll(List.of("-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString(),
            "--extra-packages", String.join(":", packages)));
        // inheritIO shows aapt's output in the build log. A nonzero exit stops the build before
        // the config is written.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads the manifest and the linked resources from this file on the test class path
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        // Under test-classes, the file is found on the test class path.
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=" + PACKAGE + "\n");
    }

    /**
     * Returns the entries of dir sorted by path, or an empty list if dir is missing. Sorting fixes
     * the order of the AARs, and with it the order of the -S flags and the packages.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    /**
     * Returns every regular file at any depth below dir, sorted by path. Unlike list, a missing
     * dir throws.
     */
    static List<Path> walk(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Closing the ZipInputStream also closes the stream that was passed in.
     */
    static void unzip(InputStream jar, Path into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                Path out = into.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                // Files.copy reads only up to the end of the current entry, so the loop then moves
                // on to the next one.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
