import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: unzips classes.jar and libs/*.jar of every AAR in a folder into a classes folder,
 * since Maven puts no AAR on a class path. Usage: java UnpackAars.java AAR_FOLDER CLASSES_FOLDER
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        // listFiles gives null when the first argument is not a readable folder, so the tool then
        // copies nothing.
        if (aars == null) return;
        Path out = Path.of(args[1]);
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unzipClasses(zip.getInputStream(entry), out);
                    }
                }
            }
        }
    }

    private static void unzipClasses(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = out.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                Files.createDirectories(target.getParent());
                // Copying stops at the end of the current entry; a class with the same path from a
                // later jar overwrites the earlier one.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
