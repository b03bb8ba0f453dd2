import java.io.File;
import java.io.IOException;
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
 * Build helper: explodes the AARs of a folder (copied there by maven-dependency-plugin) and puts
 * their classes into a class folder. With more arguments it runs them as the aapt command, adding
 * the AARs' resource folders and their packages, so that aapt makes R for every library too.
 * Usage: java Aars.java AAR_DIR CLASSES_DIR [aapt package ...]
 */
public class Aars {

    public static void main(String[] args) throws Exception {
        File aarDir = new File(args[0]);
        Path classes = new File(args[1]).toPath();
        // The exploded tree sits beside the AAR folder, e.g. /x/aars gives /x/aars-exploded.
        Path exploded = aarDir.toPath().resolveSibling(aarDir.getName() + "-exploded");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        File[] aars = aarDir.listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles gives null for a missing or unreadable folder; the empty array turns that into
        // no work, and the command below still runs with only its own arguments.
        for (File aar : aars == null ? new File[0] : aars) {
            Path out = exploded.resolve(aar.getName().replace(".aar", ""));
            unzip(aar, out);
            Path jar = out.resolve("classes.jar");
            // Every jar unpacks into the same classes folder, so a file found in two libraries
            // keeps the copy unpacked last.
            if (Files.exists(jar)) unzip(jar.toFile(), classes);
            File[] libs = out.resolve("libs").toFile().listFiles((d, n) -> n.endsWith(".jar"));
            for (File lib : libs == null ? new File[0] : libs) unzip(lib, classes);
            File res = out.resolve("res").toFile();
            String[] resChildren = res.list();
            // A missing or empty res folder adds no -S.
            if (resChildren != null && resChildren.length > 0) resDirs.add(res.getPath());
            Path rTxt = out.resolve("R.txt");
            // Only a library with a non-empty R.txt adds a package, taken from the first
            // package="..." in its manifest; package="com.example.lib" gives com.example.lib.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(Files.readAllBytes(out.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find()) packages.add(m.group(1));
            }
        }
        if (args.length > 2) {
            List<String> command = new ArrayList<>();
            for (int i = 2; i < args.length; i++) command.add(args[i]);
            for (String dir : resDirs) {
                command.add("-S");
                command.add(dir);
            }
            if (!packages.isEmpty()) {
                command.add("--extra-packages");
                // Packages are joined by colons, e.g. "a.b:c.d".
                command.add(String.join(":", packages));
            }
            for (int i = 0; i < command.size(); i++) {
                // The folder named after each -J is created before the command runs.
                if (command.get(i).equals("-J")) Files.createDirectories(new File(command.get(i + 1)).toPath());
            }
            int code = new ProcessBuilder(command).inheritIO().start().waitFor();
            // A nonzero status from the command becomes this program's exit status.
            if (code != 0) System.exit(code);
        }
    }

    static void unzip(File zip, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // normalize() folds "..", so an entry such as "../x" lands outside target and is
                // skipped.
                Path p = target.resolve(e.getName()).normalize();
                if (e.isDirectory() || !p.startsWith(target)) continue;
                // Parents are created per entry, since a file's folder entry may be absent or come
                // later.
                Files.createDirectories(p.getParent());
                // Files.copy reads only the current entry from the ZipInputStream.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
