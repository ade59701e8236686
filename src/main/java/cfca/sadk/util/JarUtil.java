package cfca.sadk.util;

import cfca.logback.util.LogbackInitializer;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.logging.LoggerManager;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;

/**
 * <p>
 * Title: Jar Path detector
 * </p>
 * <p>
 * Description: Jar Path detector
 * </p>
 */
public class JarUtil {
    private String jarPath;

    /**
     * Resolves the directory holding clazz's code: the classes directory itself, or the folder
     * containing its jar. If the code source gives nothing, the folder of the compatible.cfg
     * resource is used instead. If that also fails, jarPath stays null. Exceptions are logged,
     * never thrown.
     */
    public JarUtil(Class<?> clazz) {
        String path = null;
        try {
            CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
            if (codeSource != null) {
                path = codeSource.getLocation().getFile();
                LoggerManager.systemLogger.info("JarUtil detecting class path: {}", path);
                if (path != null) {
                    // The URL path is percent-encoded (a space arrives as %20), so it must be
                    // decoded before a File is built from it; a '+' in it is a plus, not a space.
                    path = URLDecoder.decode(path.replace("+", "%2B"),"UTF-8");
                    LoggerManager.systemLogger.info("JarUtil detecting class path: {}", path);
                    File jarFile = new File(path);
                    // An exploded classes directory is used as is; a jar file yields the folder
                    // that contains it.
                    if (jarFile.isDirectory()) {
                        jarPath = jarFile.getAbsolutePath();
                    } else {
                        jarPath = jarFile.getParentFile().getAbsolutePath();
                    }
                    LoggerManager.systemLogger.info("JarUtil detecting jarPath: {}", jarPath);
                }
            }

            if (jarPath == null) {
                ClassLoader classLoader = classLoader();
                URL url = classLoader.getResource("compatible.cfg");

                if (url != null) {
                    path = URLDecoder.decode(url.getPath().replace("+", "%2B"),"UTF-8");
                    // A resource inside a jar has the path "file:/dir/x.jar!/compatible.cfg"; the
                    // scheme is dropped so the File below names the jar's folder.
                    if (path.startsWith("file:")) {
                        path = path.substring("file:".length());
                    }
                    File file = new File(path);
                    // A resource path with no parent is ignored and jarPath stays null.
                    if (file.getParent () != null) {
                        // resources inside a jar resolve to "...jar!/name", so step over the jar entry
                        if (file.getParent().endsWith("!")) {
                            file = file.getParentFile().getParentFile();
                        } else {
                            file = file.getParentFile();
                        }
                        // With no grandparent, the decoded resource path itself is kept as
                        // jarPath.
                        if (file != null) {
                            path = file.getAbsolutePath();
                        }
                        jarPath = path;
                    }
                }
            }
        } catch (Exception e) {
        	LoggerManager.exceptionLogger.info("JarUtil detecting class path failed", e);
        }
    }

    public String getJarPath() {
        return jarPath;
    }

    /**
     * A null loader means the bootstrap loader, and a null result would fail at the getResource
     * call, so the system loader stands in.
     */
    public static ClassLoader classLoader () {
        ClassLoader classLoader = CompatibleConfig.class.getClassLoader();
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        LoggerManager.systemLogger.info("detecting classLoader: {}", classLoader);
        return classLoader;
    }

    public static void main(String[] args) throws Exception {
        JarUtil jarUtil = new JarUtil(JarUtil.class);
        System.out.println("Jar path: " + jarUtil.getJarPath());

        JarUtil logbackJarUtil = new JarUtil(LogbackInitializer.class);
        System.out.println("Jar path: " + logbackJarUtil.getJarPath());
    }
}
