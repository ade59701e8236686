/*
 * Stand-in for the maker's logback initializer, which can't be had here. JarUtil.main only names its class to
 * find the folder it was loaded from; nothing in it is called.
 */
package cfca.logback.util;

public final class LogbackInitializer {

	private LogbackInitializer() {
	}
}
