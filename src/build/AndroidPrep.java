import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by the pom (exec-maven-plugin, phase generate-sources) with Java's single-file
 * source launcher, so it needs nothing but the JDK.
 *
 * <ol>
 *   <li>unpacks every AAR that Maven resolved (lists written by dependency:build-classpath) into
 *       target/aars/NAME/;
 *   <li>extracts each main AAR's classes.jar (and libs/*.jar) into target/classes, each test-only
 *       AAR's into target/test-classes, so they are on javac's/kotlinc's and surefire's class path;
 *   <li>rewrites, in copies, what aapt2 accepts but aapt v1 rejects (see sanitizeRes), in every
 *       AAR's res/ and in src/main/res (copied to target/aapt-res/app);
 *   <li>runs Debian's aapt (v1) once over the app's res plus every AAR's res/ (app first, then
 *       the AARs in Maven's order, as overlays), against framework-res.apk, generating R.java for
 *       the app package and for every package whose R the AAR classes use (--extra-packages),
 *       and the resource package target/resources.ap_;
 *   <li>writes com/android/tools/test_config.properties (Robolectric's "build system API") into
 *       target/test-classes pointing at the manifest and the .ap_.
 * </ol>
 *
 * <p>Arguments: basedir buildDir mainAarList testAarList aaptExecutable frameworkResApk.
 * System properties: androidprep.extraRPackages=a.b:c.d, androidprep.verbose=true.
 */
public class AndroidPrep {

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]).toAbsolutePath();
    Path target = Paths.get(args[1]).toAbsolutePath();
    List<Path> mainAars = readList(Paths.get(args[2]));
    List<Path> testAars = readList(Paths.get(args[3]));
    String aapt = args[4];
    Path frameworkRes = Paths.get(args[5]);

    if (!Files.isRegularFile(frameworkRes)) {
      throw new IllegalStateException(frameworkRes + " missing: apt-get install -y aapt android-framework-res");
    }
    try {
      new ProcessBuilder(aapt, "version").redirectErrorStream(true).start().waitFor();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run '" + aapt + "': apt-get install -y aapt android-framework-res", e);
    }

    Path aarsDir = target.resolve("aars");
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path appAssets = base.resolve("src/main/assets");
    Path genDir = target.resolve("generated-sources/aapt");
    Path apk = target.resolve("resources.ap_");

    List<Path> testOnly = new ArrayList<>(testAars);
    testOnly.removeAll(mainAars);

    // 1. unpack
    List<Path> mainDirs = new ArrayList<>();
    for (Path aar : mainAars) mainDirs.add(unpackAar(aar, aarsDir));
    List<Path> testDirs = new ArrayList<>();
    for (Path aar : testOnly) testDirs.add(unpackAar(aar, aarsDir));

    // 2. classes
    extractClasses(mainDirs, target.resolve("classes"), aarsDir.resolve("main-classes.list"));
    extractClasses(testDirs, target.resolve("test-classes"), aarsDir.resolve("test-classes.list"));

    // 3. aapt
    String appPackage = manifestPackage(manifest);
    if (appPackage == null) throw new IllegalStateException(manifest + ": <manifest package=...> is required by aapt v1");
    List<Path> resDirs = new ArrayList<>();
    if (isNonEmptyDir(appRes)) resDirs.add(sanitizedCopy(appRes, target.resolve("aapt-res/app")));
    // R classes: only for the packages whose R the AAR classes name (every generated R holds all
    // resources, so each one costs javac time), plus -Dandroidprep.extraRPackages=a.b:c.d
    Set<String> extraPackages = new java.util.TreeSet<>();
    for (Path dir : mainDirs) {
      Path res = dir.resolve("res");
      if (isNonEmptyDir(res)) resDirs.add(res);
    }
    for (Path dir : concat(mainDirs, testDirs)) extraPackages.addAll(rReferences(dir));
    for (String p : System.getProperty("androidprep.extraRPackages", "").split("[:,]")) {
      if (!p.isBlank()) extraPackages.add(p.trim());
    }
    extraPackages.remove("android");
    extraPackages.remove(appPackage);
    for (Path dir : testDirs) {
      if (isNonEmptyDir(dir.resolve("res"))) {
        System.out.println("[android-prep] note: test-only AAR with resources ignored: " + dir);
      }
    }

    List<String> cmd = new ArrayList<>();
    cmd.add(aapt);
    cmd.add("package");
    cmd.add("-f");
    cmd.add("-m");
    cmd.add("--auto-add-overlay");
    cmd.add("-M");
    cmd.add(manifest.toString());
    for (Path r : resDirs) {
      cmd.add("-S");
      cmd.add(r.toString());
    }
    if (isNonEmptyDir(appAssets)) {
      cmd.add("-A");
      cmd.add(appAssets.toString());
    }
    cmd.add("-I");
    cmd.add(frameworkRes.toString());
    cmd.add("-J");
    cmd.add(genDir.toString());
    cmd.add("-F");
    cmd.add(apk.toString());
    if (!extraPackages.isEmpty()) {
      cmd.add("--extra-packages");
      cmd.add(String.join(":", extraPackages));
    }

    Path aaptStamp = aarsDir.resolve("aapt.cmd");
    StringBuilder stampText = new StringBuilder(String.join("\n", cmd));
    for (Path dir : mainDirs) stampText.append('\n').append(Files.readString(dir.resolve(".unpacked")));
    String cmdText = stampText.toString();
    boolean upToDate =
        Files.isRegularFile(apk)
            && Files.isRegularFile(aaptStamp)
            && Files.readString(aaptStamp).equals(cmdText)
            && newestMtime(List.of(manifest, appRes, appAssets)) < Files.getLastModifiedTime(apk).toMillis();
    if (upToDate) {
      if (Boolean.getBoolean("androidprep.verbose")) System.out.println("[android-prep] resources up to date");
    } else {
      deleteTree(genDir);
      Files.createDirectories(genDir);
      Files.deleteIfExists(apk);
      System.out.println("[android-prep] aapt: " + resDirs.size() + " res dirs, R for " + appPackage
          + " + " + extraPackages.size() + " library packages");
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int rc = p.waitFor();
      if (rc != 0) {
        System.err.println(out);
        System.err.println("[android-prep] aapt failed (exit " + rc + "): " + String.join(" ", cmd));
        System.exit(1);
      }
      if (Boolean.getBoolean("androidprep.verbose")) System.out.println(out);
      Files.writeString(aaptStamp, cmdText);
    }

    // 4. Robolectric build-system properties
    Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    String text =
        "android_merged_manifest=" + manifest + "\n"
            + "android_resource_apk=" + apk + "\n"
            + "android_custom_package=" + appPackage + "\n";
    if (!Files.isRegularFile(props) || !Files.readString(props).equals(text)) {
      Files.writeString(props, text);
    }
  }

  static final Pattern R_REF = Pattern.compile("L?([a-z][A-Za-z0-9_$]*(?:/[A-Za-z0-9_$]+)*)/R\\$[a-z]+");

  /** Packages whose R class the AAR's classes refer to (cached in the unpacked dir). */
  static Set<String> rReferences(Path dir) throws IOException {
    Path cache = dir.resolve(".r-references");
    if (Files.isRegularFile(cache)) return new LinkedHashSet<>(Files.readAllLines(cache));
    Set<String> pkgs = new java.util.TreeSet<>();
    List<Path> jars = new ArrayList<>();
    if (Files.isRegularFile(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
    if (Files.isDirectory(dir.resolve("libs"))) {
      try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
      }
    }
    for (Path jar : jars) {
      try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
          if (!e.getName().endsWith(".class")) continue;
          String s = new String(zin.readAllBytes(), StandardCharsets.ISO_8859_1);
          Matcher m = R_REF.matcher(s);
          while (m.find()) pkgs.add(m.group(1).replace('/', '.'));
        }
      }
    }
    Files.write(cache, pkgs);
    return pkgs;
  }

  static <T> List<T> concat(List<T> a, List<T> b) {
    List<T> out = new ArrayList<>(a);
    out.addAll(b);
    return out;
  }

  /** Copies res to dest and sanitizes the copy, unless dest is newer than everything in res. */
  static Path sanitizedCopy(Path res, Path dest) throws IOException {
    Path stamp = Paths.get(dest + ".stamp");
    String sig = "v" + SANITIZE_VERSION + " api" + maxResApi;
    if (Files.isRegularFile(stamp) && Files.readString(stamp).equals(sig)
        && newestMtime(List.of(res)) < Files.getLastModifiedTime(stamp).toMillis()) {
      return dest;
    }
    deleteTree(dest);
    try (Stream<Path> s = Files.walk(res)) {
      for (Path src : (Iterable<Path>) s::iterator) {
        Path out = dest.resolve(res.relativize(src).toString());
        if (Files.isDirectory(src)) Files.createDirectories(out);
        else Files.copy(src, out);
      }
    }
    sanitizeRes(dest);
    Files.writeString(stamp, sig);
    return dest;
  }

  static List<Path> readList(Path file) throws IOException {
    List<Path> out = new ArrayList<>();
    if (!Files.isRegularFile(file)) return out;
    String s = Files.readString(file).trim();
    if (s.isEmpty()) return out;
    for (String e : s.split(java.io.File.pathSeparator)) {
      if (e.endsWith(".aar")) out.add(Paths.get(e.trim()));
    }
    return out;
  }

  static Path unpackAar(Path aar, Path aarsDir) throws IOException {
    String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
    Path dir = aarsDir.resolve(name);
    Path stamp = dir.resolve(".unpacked");
    String sig = aar + " " + Files.size(aar) + " " + Files.getLastModifiedTime(aar).toMillis() + " v" + SANITIZE_VERSION + " api" + maxResApi;
    if (Files.isRegularFile(stamp) && Files.readString(stamp).equals(sig)) return dir;
    deleteTree(dir);
    Files.createDirectories(dir);
    unzip(aar, dir);
    sanitizeRes(dir.resolve("res"));
    Files.writeString(stamp, sig);
    return dir;
  }

  /** Bump when the rewrite rules below change, so that AARs are unpacked again. */
  static final int SANITIZE_VERSION = 5;

  /** API level of the framework-res.apk given to aapt -I (Debian's is Android 10). */
  static final int FRAMEWORK_API = Integer.getInteger("androidprep.frameworkApi", 29);
  /** res/*-vNN above this are dropped from AARs. */
  static final int maxResApi = FRAMEWORK_API;
  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

  static final Pattern FRACTION_DIMEN =
      Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  static final Pattern ANDROID_ATTR_WITH_FORMAT =
      Pattern.compile("<attr\\s+((?:format=\"[^\"]*\"\\s+)?name=\"android:[^\"]+\")(\\s+format=\"[^\"]*\")?\\s*/>");

  /**
   * Rewrites what aapt2 accepts in an AAR's values XML but aapt v1 rejects:
   * {@code <id name="x"/>} (aapt v1: "Found tag id where item is expected") becomes
   * {@code <item type="id" name="x"/>}; a format on a re-used android: attribute inside a
   * declare-styleable (aapt v1: "Attribute android:x has already been defined") is dropped; in
   * other XML (layouts...) a forward reference {@code "@id/x"} (aapt v1: "No resource found that
   * matches the given name") becomes {@code "@+id/x"}; {@code <dimen name="x">30%</dimen>}
   * (aapt v1: "Fraction types not allowed") becomes an item of type dimen, format fraction;
   * {@code <macro>}s (aapt v1: "Found tag macro where item is expected") are inlined.
   */
  static void sanitizeRes(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    // res/<type>-...-vNN with NN above the framework's API may reference newer android: resources
    // (e.g. @android:color/system_neutral1_1000 in values-v31); aapt can't link those, so drop
    // them: at run time the unversioned fallbacks are used instead.
    try (Stream<Path> s = Files.list(res)) {
      for (Path d : s.collect(Collectors.toList())) {
        Matcher m = VERSION_QUALIFIER.matcher(d.getFileName().toString());
        if (m.find() && Integer.parseInt(m.group(1)) > maxResApi) {
          System.out.println("[android-prep] dropped " + d + " (API " + m.group(1) + " > " + maxResApi + ")");
          deleteTree(d);
        }
      }
    }
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    // <macro name="m">value</macro> (aapt2 only, material >= 1.7): inline every @macro/m, drop the macros
    java.util.Map<String, String> macros = new java.util.HashMap<>();
    for (Path f : files) {
      if (!f.getParent().getFileName().toString().startsWith("values")) continue;
      String in = Files.readString(f);
      Matcher m = MACRO_DEF.matcher(in);
      boolean any = false;
      while (m.find()) {
        macros.put(m.group(1), m.group(2).trim());
        any = true;
      }
      if (any) Files.writeString(f, MACRO_DEF.matcher(in).replaceAll(""));
    }
    if (!macros.isEmpty()) {
      for (Path f : files) {
        String in = Files.readString(f);
        String out = in;
        for (int i = 0; i < 5 && MACRO_REF.matcher(out).find(); i++) {
          out = MACRO_REF.matcher(out).replaceAll(r -> Matcher.quoteReplacement(
              macros.getOrDefault(r.group(1), r.group())));
        }
        if (!out.equals(in)) Files.writeString(f, out);
      }
    }
    for (Path f : files) {
      String in = Files.readString(f);
      if (!f.getParent().getFileName().toString().startsWith("values")) {
        String out = in.replace("\"@id/", "\"@+id/");
        if (!out.equals(in)) Files.writeString(f, out);
        continue;
      }
      String out = ID_TAG.matcher(in).replaceAll("<item type=\"id\" name=\"$1\"/>");
      out = FRACTION_DIMEN.matcher(out)
          .replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      Matcher m = ANDROID_ATTR_WITH_FORMAT.matcher(out);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String nameAttr = m.group(1).replaceAll("format=\"[^\"]*\"\\s+", "");
        m.appendReplacement(sb, Matcher.quoteReplacement("<attr " + nameAttr + "/>"));
      }
      m.appendTail(sb);
      out = sb.toString();
      if (!out.equals(in)) Files.writeString(f, out);
    }
  }

  /** Extracts classes.jar and libs/*.jar of each dir into dest; records what it wrote. */
  static void extractClasses(List<Path> dirs, Path dest, Path listFile) throws IOException {
    String key = dirs.stream().map(Path::toString).collect(Collectors.joining("\n"));
    Path keyFile = Paths.get(listFile + ".key");
    if (Files.isRegularFile(keyFile) && Files.readString(keyFile).equals(key) && Files.isRegularFile(listFile)) {
      List<String> written = Files.readAllLines(listFile);
      if (written.isEmpty() || Files.exists(Paths.get(written.get(0)))) return;
    }
    // the AAR set changed (or first run): remove what an earlier run put there
    if (Files.isRegularFile(listFile)) {
      for (String f : Files.readAllLines(listFile)) Files.deleteIfExists(Paths.get(f));
    }
    List<String> written = new ArrayList<>();
    Files.createDirectories(dest);
    for (Path dir : dirs) {
      List<Path> jars = new ArrayList<>();
      if (Files.isRegularFile(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      Path libs = dir.resolve("libs");
      if (Files.isDirectory(libs)) {
        try (Stream<Path> s = Files.list(libs)) {
          s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
      }
      for (Path jar : jars) {
        for (Path f : unzip(jar, dest)) {
          if (f.toString().endsWith(".class")) written.add(f.toString());
        }
      }
    }
    Files.createDirectories(listFile.getParent());
    Files.write(listFile, written);
    Files.writeString(keyFile, key);
  }

  static List<Path> unzip(Path zip, Path dest) throws IOException {
    List<Path> files = new ArrayList<>();
    try (InputStream in = Files.newInputStream(zip);
        ZipInputStream zin = new ZipInputStream(in)) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName() + " in " + zip);
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          try (OutputStream os = Files.newOutputStream(out)) {
            zin.transferTo(os);
          }
          files.add(out);
        }
      }
    }
    return files;
  }

  static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.isRegularFile(manifest)) return null;
    Matcher m = PACKAGE.matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static boolean isNonEmptyDir(Path p) throws IOException {
    if (!Files.isDirectory(p)) return false;
    try (Stream<Path> s = Files.list(p)) {
      return s.findAny().isPresent();
    }
  }

  static long newestMtime(List<Path> roots) throws IOException {
    long newest = 0;
    for (Path r : roots) {
      if (!Files.exists(r)) continue;
      try (Stream<Path> s = Files.walk(r)) {
        for (Path p : (Iterable<Path>) s::iterator) {
          newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
        }
      }
    }
    return newest;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }
}
