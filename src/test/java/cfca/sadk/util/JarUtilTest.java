/*
 * Checks how JarUtil finds a path: from the code source of the class it is given, or, for a class
 * without one, from the folder of the jar on the class path that holds compatible.cfg.
 */
package cfca.sadk.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class JarUtilTest {

    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    @Test
    void classesFolderAndJarHoldingCompatibleCfg(@TempDir Path dir) throws Exception {
        // JarUtil's own class is loaded from a folder or jar, so getJarPath returns that code
        // source's absolute path.
        assertEquals(new File(location(JarUtil.class).toURI()).getAbsolutePath(), new JarUtil(JarUtil.class).getJarPath());

        // String has no code source, so the folder of the jar that holds compatible.cfg is taken
        Path jar = dir.resolve("config.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("compatible.cfg"));
            out.write("cfg".getBytes());
            out.closeEntry();
        }
        // The parent loader is null, so JarUtil and slf4j load afresh from these URLs only, and
        // the new config.jar is the one place compatible.cfg can be found.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL(), location(JarUtil.class),
                location(org.slf4j.LoggerFactory.class)}, null)) {
            // Reflection is needed because this JarUtil is a different Class from the one the test
            // compiled against.
            Object jarUtil = loader.loadClass(JarUtil.class.getName()).getConstructor(Class.class).newInstance(String.class);
            assertEquals(dir.toFile().getAbsolutePath(), jarUtil.getClass().getMethod("getJarPath").invoke(jarUtil));
        }
    }
}
