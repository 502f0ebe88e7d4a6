import java.io.ByteArrayInputStream;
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
 * Build helper: Maven resolves AARs but puts none on a class path. For each pair of arguments
 * (folder of .aar files, class output folder) this unpacks every AAR's classes.jar and libs/*.jar
 * into the output folder.
 */
public class ExplodeAars {
    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            File[] aars = new File(args[i]).listFiles((dir, name) -> name.endsWith(".aar"));
            if (aars == null) continue;
            Path out = Path.of(args[i + 1]);
            for (File aar : aars) {
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                        String name = entry.getName();
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            unpackJar(zip.getInputStream(entry).readAllBytes(), out);
                        }
                    }
                }
            }
        }
    }

    private static void unpackJar(byte[] jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                Path target = out.resolve(entry.getName()).normalize();
                if (!target.startsWith(out.normalize())) continue;
                Files.createDirectories(target.getParent());
                Files.copy((InputStream) in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
