// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in helper (not a host class): the en_us translations of every assets/<namespace>/lang/en_us.json
 * found on the classpath, loaded once on first use. The roots searched are the java.class.path
 * entries (directories and jars) plus every root that the class loader reports holding an
 * "assets" folder (this covers launchers that hide the real path, such as a manifest-only jar).
 * Where two files hold the same key, the root met first wins.
 */
final class TranslationTable {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Map<String, String> table;

    private TranslationTable() {
    }

    static String get(String key) {
        Map<String, String> t = table;
        if (t == null) {
            synchronized (TranslationTable.class) {
                if (table == null) table = load();
                t = table;
            }
        }
        return t.get(key);
    }

    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        for (Path root : roots()) {
            try {
                if (Files.isDirectory(root)) {
                    Path assets = root.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> namespaces = Files.list(assets)) {
                        for (Path ns : (Iterable<Path>) namespaces::iterator) {
                            Path lang = ns.resolve("lang").resolve("en_us.json");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in, result);
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            if (LANG_ENTRY.matcher(entry.getName()).matches()) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    read(in, result);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable root or a malformed file only loses its own translations.
            }
        }
        return result;
    }

    private static Set<Path> roots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Paths.get(entry).toAbsolutePath().normalize());
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = TranslationTable.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources("assets");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    roots.add(Paths.get(url.toURI()).getParent().toAbsolutePath().normalize());
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    roots.add(Paths.get(connection.getJarFileURL().toURI()).toAbsolutePath().normalize());
                }
            }
        } catch (Exception e) {
            // The class path entries above remain.
        }
        return roots;
    }

    private static void read(InputStream in, Map<String, String> into) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonPrimitive()) into.putIfAbsent(e.getKey(), e.getValue().getAsString());
        }
    }
}
