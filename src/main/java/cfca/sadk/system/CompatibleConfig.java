package cfca.sadk.system;

/**
 * Marks the library's class loader, where JarUtil looks for compatible.cfg.
 */
public final class CompatibleConfig {

	/**
	 * The private constructor means only the class itself is ever used.
	 */
	private CompatibleConfig() {
	}
}
