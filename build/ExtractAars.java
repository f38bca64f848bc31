/*
 * Turns a folder of AARs into what a plain JVM test run can use. main opens each AAR once, in
 * file-name order, and routes its entries three ways: jars go to unjar, resource files go into a
 * work folder of their own (values files pass through forAapt1 first), and the manifest's package
 * joins a list. The aapt arguments and the package list are built up during that loop and become
 * one aapt call after it. Only once aapt exits with 0 are the R sources it wrote compiled
 * in-process into the same class folder, and any failure stops the run with an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Maven can't put an AAR on a class path, nor link its resources: this copies the classes of every
 * AAR in a folder (its classes.jar and libs/*.jar) into the build's class folder, extracts each
 * AAR's res/, links them with the app's manifest and resources in one aapt call into the APK that
 * Robolectric reads, and compiles the R classes aapt generates into the class folder.
 * Run as: java ExtractAars.java <aar folder> <classes folder> <manifest> <res folder> <apk> <work folder>
 */
public class ExtractAars {
  public static void main(String[] args) throws Exception {
    File out = new File(args[1]);
    File work = new File(args[5]);
    // listFiles gives null when the first argument is not a readable folder. An empty folder gives
    // an empty array instead, and the run then links the app's resources alone.
    File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
    if (aars == null) throw new IllegalStateException("no AAR in " + args[0]);
    // Name order fixes both overlays. With a.aar and b.aar defining the same resource, a.aar's -S
    // comes first and wins, while a class found in both ends up as b.aar's copy, since unjar
    // replaces existing files.
    java.util.Arrays.sort(aars);
    // The app's resources first: aapt gives the earlier -S the last word.
    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id",
        "-M", args[2], "-S", args[3], "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", args[4]));
    List<String> packages = new ArrayList<>();
    for (File aar : aars) {
      // Each AAR gets a folder named after its file, so two AARs with the same resource path don't
      // overwrite each other on disk.
      File res = new File(work, "res/" + aar.getName());
      boolean hasRes = false;
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
          String n = e.getName();
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            unjar(zip.getInputStream(e).readAllBytes(), out);
          } else if (n.startsWith("res/") && !e.isDirectory()) {
            // Set only for file entries, so an AAR whose res/ holds nothing but directories adds
            // no -S.
            hasRes = true;
            byte[] bytes = zip.getInputStream(e).readAllBytes();
            // The prefix test matches every values folder, qualified ones such as res/values-v21
            // too.
            if (n.startsWith("res/values")) bytes = forAapt1(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // Dropping the res/ prefix puts res/layout/a.xml at <work>/res/<aar
            // name>/layout/a.xml.
            File f = new File(res, n.substring(4));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
          } else if (n.equals("AndroidManifest.xml")) {
            // Takes the first package attribute in the manifest text; an AAR without one gets no R
            // class of its own.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) packages.add(m.group(1));
          }
        }
      }
      if (hasRes) aapt.addAll(List.of("-S", res.getPath()));
    }
    File gen = new File(work, "r");
    gen.mkdirs();
    // With -m and -J, aapt writes one R.java per package under r/, in package folders, for the
    // app's package and for each collected one.
    aapt.addAll(List.of("--extra-packages", String.join(":", packages), "-m", "-J", gen.getPath()));
    Process p = new ProcessBuilder(aapt).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    List<String> javac = new ArrayList<>(List.of("-d", out.getPath(), "-nowarn"));
    try (var files = Files.walk(gen.toPath())) {
      files.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
      throw new IllegalStateException("the R classes don't compile");
    }
  }

  /**
   * Debian's aapt 1 knows the framework up to API 29: it takes no <id name="x"/> short form and
   * no android:lStar (API 31) attribute.
   */
  private static String forAapt1(String xml) {
    // For example <id name="x" /> becomes <item name="x" type="id"/>, and an android:lStar
    // declaration with no other attribute is dropped whole.
    return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
  }

  private static void unjar(byte[] jar, File out) throws Exception {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // Only classes: the jars' manifests and module descriptors would clash with each other.
        if (e.isDirectory() || !e.getName().endsWith(".class") || e.getName().endsWith("module-info.class")) continue;
        File f = new File(out, e.getName());
        f.getParentFile().mkdirs();
        // Copies only the current entry, because ZipInputStream reports end of stream at the
        // entry's end; a class already written by an earlier jar is replaced.
        Files.copy((InputStream) in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
