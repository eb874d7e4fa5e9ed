/*
 * Runs its stages once, in order, and each stage feeds later ones. The name-to-folder map built
 * while unpacking decides which res folders become aapt overlays and which library R.txt files are
 * read at the end. The ids and arrays parsed from the app's R.txt are the only values the
 * generated library R classes receive. keepFolder and rewrite shape each library file before aapt
 * sees it, and run stops the build when aapt exits nonzero.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
 * 1. unpacks every AAR of target/aar and its classes (classes.jar, libs/*.jar) into target/classes;
 * 2. rewrites the libraries' res/ into a form Debian's aapt (v1) reads;
 * 3. runs aapt on src/main/res + AndroidManifest.xml with the library res as overlays, writing the
 *    resource apk that Robolectric loads (target/resources.ap_) and R.txt;
 * 4. fails if any id of the hand-kept R.java differs from aapt's;
 * 5. writes one R class per library package, with the ids of the app's R.txt.
 *
 * Usage: java tools/AndroidBuild.java <aapt> <framework-res.apk> <target dir>
 */
public class AndroidBuild {

    /**
     * Needs at least three arguments in the usage order; fewer throw
     * ArrayIndexOutOfBoundsException before any file is touched.
     */
    public static void main(String[] args) throws Exception {
        String aapt = args[0];
        Path framework = Path.of(args[1]);
        Path target = Path.of(args[2]);
        Path unpacked = target.resolve("aar-unpacked");
        Path classes = target.resolve("classes");
        Path libRes = target.resolve("lib-res");
        Path gen = target.resolve("generated-sources/lib-r");
        Path aaptOut = target.resolve("aapt");
        Files.createDirectories(classes);

        List<Path> aars = new ArrayList<>();
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            // Sorting fixes the library order, and with it which jar wins when two hold the same
            // class file (the later overwrites) and the order of the -S overlays.
            s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
        }
        Map<String, Path> libraries = new LinkedHashMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(aar, dir);
            Path jar = dir.resolve("classes.jar");
            // Classes of every library go into one shared directory, and unzip leaves out META-INF
            // files.
            if (Files.exists(jar)) unzip(jar, classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path l : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                        unzip(l, classes);
                    }
                }
            }
            libraries.put(name, dir);
        }

        // Library resources, rewritten for aapt v1
        deleteTree(libRes);
        List<Path> overlays = new ArrayList<>();
        // Macros from all libraries are gathered before any rewrite, so one library can use a
        // macro another defines; on a repeated name the library sorting last wins.
        Map<String, String> macros = new TreeMap<>();
        for (Path dir : libraries.values()) {
            Path values = dir.resolve("res/values/values.xml");
            if (!Files.exists(values)) continue;
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(values));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Map.Entry<String, Path> lib : libraries.entrySet()) {
            Path res = lib.getValue().resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path out = libRes.resolve(lib.getKey());
            // Turns true only when a file is copied, so a library whose folders are all dropped or
            // empty adds no -S overlay.
            boolean any = false;
            try (Stream<Path> folders = Files.list(res)) {
                for (Path folder : (Iterable<Path>) folders.sorted()::iterator) {
                    if (!keepFolder(folder.getFileName().toString())) continue;
                    try (Stream<Path> files = Files.list(folder)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            Path dest = out.resolve(folder.getFileName().toString()).resolve(f.getFileName().toString());
                            Files.createDirectories(dest.getParent());
                            // Only XML goes through rewrite, which uses the folder name to tell
                            // values files apart; other files are copied byte for byte.
                            if (f.toString().endsWith(".xml")) {
                                write(dest, rewrite(read(f), folder.getFileName().toString(), macros));
                            } else {
                                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                            }
                            any = true;
                        }
                    }
                }
            }
            if (any) overlays.add(out);
        }

        // android:lStar (API 31) is missing from the API 29 framework-res: a one-attribute package supplies it
        Path lstar = aaptOut.resolve("lstar");
        write(lstar.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        write(lstar.resolve("res/values/attrs.xml"), "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        run(List.of(aapt, "package", "-f", "-x", "-M", lstar.resolve("AndroidManifest.xml").toString(),
                "-S", lstar.resolve("res").toString(), "-I", framework.toString(),
                "-F", lstar.resolve("lstar.apk").toString()));

        // --auto-add-overlay lets the library overlays add resources that src/main/res does not
        // define.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (Path o : overlays) {
            cmd.add("-S");
            cmd.add(o.toString());
        }
        Files.createDirectories(aaptOut.resolve("r"));
        cmd.addAll(List.of("-I", framework.toString(), "-I", lstar.resolve("lstar.apk").toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-J", aaptOut.resolve("r").toString(), "--output-text-symbols", aaptOut.toString()));
        run(cmd);

        // The app's ids: aapt's R.txt against the hand-kept R.java
        Map<String, String> ids = new LinkedHashMap<>();
        Map<String, String> arrays = new LinkedHashMap<>();
        // Rows are value type, resource type, name, value; a limit of four keeps an array's braces
        // together. For example int string app_name 0x7f0e0001 stores ids[string/app_name]; int[]
        // rows are keyed by name alone.
        for (String line : Files.readAllLines(aaptOut.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            if (p[0].equals("int[]")) arrays.put(p[2], p[3]);
            else ids.put(p[1] + "/" + p[2], p[3]);
        }
        String rJava = read(Path.of("src/main/java/com/alvenex/aismap/R.java"));
        // Each match is one nested class, its body ending at the first line holding only a
        // two-space-indented brace; inside it only int fields with decimal values are checked.
        Matcher type = Pattern.compile("static final class (\\w+) \\{(.*?)\\n  \\}", Pattern.DOTALL).matcher(rJava);
        int checked = 0;
        List<String> drift = new ArrayList<>();
        while (type.find()) {
            Matcher f = Pattern.compile("int (\\w+) = (\\d+);").matcher(type.group(2));
            while (f.find()) {
                String key = type.group(1) + "/" + f.group(1);
                String got = ids.get(key);
                long want = Long.parseLong(f.group(2));
                // Long.decode reads aapt's hex, so 0x7f0e0001 equals 2131623937; a name missing
                // from R.txt counts as drift.
                if (got == null || Long.decode(got) != want) drift.add(key + " R.java=" + want + " aapt=" + got);
                checked++;
            }
        }
        if (!drift.isEmpty()) throw new IllegalStateException("R.java ids differ from aapt's:\n" + String.join("\n", drift));
        System.out.println("AndroidBuild: " + checked + " ids of R.java match aapt's R.txt");

        // One R class per library package
        deleteTree(gen);
        for (Path dir : libraries.values()) {
            Path rtxt = dir.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            // A missing manifest stops the build with an IOException; a manifest without a package
            // attribute is skipped.
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
            if (!pkg.find()) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                // Values come from the app's R.txt, not the library's, so they match the ids in
                // resources.ap_; rows the app lacks are left out.
                String value = p[0].equals("int[]") ? arrays.get(p[2]) : ids.get(p[1] + "/" + p[2]);
                if (value == null) continue;
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ")
                        .append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + pkg.group(1) + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            src.append("}\n");
            // Package a.b becomes gen/a/b/R.java; two libraries with one package write the same
            // file and the later replaces it.
            write(gen.resolve(pkg.group(1).replace('.', '/')).resolve("R.java"), src.toString());
        }
    }

    /** Locale folders are dropped (the app is shown in its default strings), and API 30+ folders name
     * framework resources that the API 29 framework-res lacks. */
    static boolean keepFolder(String name) {
        // Part 0 is the resource type and is never tested. values-v31 is dropped (31 ≥ 30), and
        // values-fr, values-en-rGB and values-b+sr+Latn are dropped as locales. drawable-hdpi and
        // values-land are kept because those qualifiers have four letters, and values-car is kept
        // because car is on the exempt list.
        String[] q = name.split("-");
        for (int i = 1; i < q.length; i++) {
            if (q[i].matches("v(\\d+)") && Integer.parseInt(q[i].substring(1)) >= 30) return false;
            if (q[i].matches("[a-z]{2,3}|b\\+.*|r[A-Z]{2}")
                    && !q[i].matches("land|port|night|ldrtl|ldltr|small|large|xlarge|long|notlong|car|desk|television|watch")) {
                return false;
            }
        }
        return true;
    }

    static String rewrite(String xml, String folder, Map<String, String> macros) {
        if (folder.startsWith("values")) {
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // format= on android: attrs inside declare-styleable
            xml = xml.replaceAll("<attr format=\"[^\"]+\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
            xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]+\"", "<attr name=\"$1\"");
        } else {
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = macros.get(m.group(1));
            while (value != null && value.startsWith("@macro/")) value = macros.get(value.substring(7));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dir, such as ../x, are skipped.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else if (!e.getName().startsWith("META-INF/")) {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        // Errors are merged into the output, and all of it is read before waitFor, so aapt cannot
        // stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + out);
        // aapt warns about the lStar package's short attr table on every lookup: not a fault
        out = out.replaceAll("(?m)^ResourceType W .*\\n", "");
        if (!out.isBlank()) System.out.print(out);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // A child path sorts after its parent, so reversing deletes contents before their
            // directory.
            for (Path p : (Iterable<Path>) s.sorted((a, b) -> b.compareTo(a))::iterator) Files.delete(p);
        }
    }

    static String read(Path p) throws IOException {
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    static void write(Path p, String s) throws IOException {
        Files.createDirectories(p.getParent());
        Files.writeString(p, s, StandardCharsets.UTF_8);
    }
}
