package cfca.sadk.system;

/**
 * Readable text of an object for debug logs.
 */
public final class SADKDebugger {

	private SADKDebugger() {
	}

	/**
	 * A String "ab" dumps as "String[ab]", and null dumps as "null".
	 */
	public static String dump(Object object) {
		return object == null ? "null" : object.getClass().getSimpleName() + "[" + object + "]";
	}
}
