/*
 * Copies every entry of the jars named by args[1] onward into the folder args[0], skipping
 * directories and META-INF. Class files go through ASM's ClassRemapper, whose Remapper sends each
 * internal name through map. A class is written with rewritten bytes only when at least one name
 * actually changed; every other entry keeps its original bytes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Copies every class of the given jars into the output folder, with the old support-library names
 *  that Glide 3 and others use remapped to their androidx names. */
public class Jetify {
    /**
     * Each pair is old name then new name, tried in array order, and the first match wins. An old
     * name ending in "/" is a package prefix and covers anything beneath it. Any other old name
     * matches only that exact class or its nested classes, which are joined by "$".
     */
    static final String[][] RULES = {
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity"},
        {"android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager"},
        {"android/support/v4/app/FragmentTransaction", "androidx/fragment/app/FragmentTransaction"},
        {"android/support/v4/app/DialogFragment", "androidx/fragment/app/DialogFragment"},
        {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    static String map(String name) {
        for (String[] r : RULES) {
            // "android/support/v4/app/FragmentActivity" does not start with "Fragment$" and is not
            // equal to "Fragment", so it skips the first rule and takes the second.
            // "android/support/v4/app/Fragment$SavedState" matches the first rule and becomes
            // "androidx/fragment/app/Fragment$SavedState".
            if (r[0].endsWith("/") ? name.startsWith(r[0]) : (name.equals(r[0]) || name.startsWith(r[0] + "$"))) {
                return r[1] + name.substring(r[0].length());
            }
        }
        return name;
    }

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        int rewritten = 0;
        // This is a one-element array so the anonymous Remapper can set it. It is reset before
        // each class.
        boolean[] changed = {false};
        Remapper remapper = new Remapper() {
            @Override public String map(String internalName) {
                String mapped = Jetify.map(internalName);
                changed[0] |= !mapped.equals(internalName);
                return mapped;
            }
        };
        for (int i = 1; i < args.length; i++) {
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(args[i]))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    byte[] data = zin.readAllBytes();
                    if (e.getName().endsWith(".class")) {
                        changed[0] = false;
                        // With flag 0, the writer computes no frames or stack sizes itself.
                        ClassWriter writer = new ClassWriter(0);
                        new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                        if (changed[0]) {
                            data = writer.toByteArray();
                            rewritten++;
                        }
                    }
                    // The output path mirrors the entry name. A later jar with the same entry name
                    // overwrites the earlier file.
                    Path p = out.resolve(e.getName());
                    Files.createDirectories(p.getParent());
                    Files.write(p, data);
                }
            }
        }
        System.out.println("jetify: " + (args.length - 1) + " jars, " + rewritten + " classes rewritten");
    }
}
