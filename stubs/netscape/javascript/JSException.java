/*
 * Stands in for the browser's Java plug-in bridge: what eval and call throw when a page script
 * fails or a page function does not exist.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

	public JSException(String message) {
		super(message);
	}
}
