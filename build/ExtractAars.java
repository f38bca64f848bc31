import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven can't put an AAR on a class path: this copies the classes of every AAR in a folder
 * (its classes.jar and libs/*.jar) into the build's class folder.
 * Run as: java ExtractAars.java <aar folder> <classes folder>
 */
public class ExtractAars {
  public static void main(String[] args) throws Exception {
    File out = new File(args[1]);
    File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
    if (aars == null) throw new IllegalStateException("no AAR in " + args[0]);
    for (File aar : aars) {
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
          String n = e.getName();
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            unjar(zip.getInputStream(e).readAllBytes(), out);
          }
        }
      }
    }
  }

  private static void unjar(byte[] jar, File out) throws Exception {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // Only classes: the jars' manifests and module descriptors would clash with each other.
        if (e.isDirectory() || !e.getName().endsWith(".class") || e.getName().endsWith("module-info.class")) continue;
        File f = new File(out, e.getName());
        f.getParentFile().mkdirs();
        Files.copy((InputStream) in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
