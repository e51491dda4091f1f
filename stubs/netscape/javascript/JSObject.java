/*
 * Stands in for the browser's Java plug-in bridge: the window of the applet's page, whose
 * <script> elements Rhino runs in one scope, with alert(message) printing on standard output.
 */
package netscape.javascript;

import java.applet.Applet;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JSObject {

	private final Scriptable scope;

	private JSObject(Scriptable scope) {
		this.scope = scope;
	}

	public static JSObject getWindow(Applet applet) {
		URL page = applet.getDocumentBase();
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "alert", new BaseFunction() {
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					System.out.println(Context.toString(args.length > 0 ? args[0] : ""));
					return Undefined.instance;
				}
			});
			// Each call reruns the page's scripts into a new scope, so two windows for the same
			// applet share no state, unlike a browser, where getWindow reaches the same live page.
			for (Element script : Jsoup.parse(page.openStream(), "UTF-8", page.toString()).select("script")) {
				cx.evaluateString(scope, script.data(), page.toString(), 1, null);
			}
			return new JSObject(scope);
		} catch (Exception e) {
			throw new JSException(e.toString());
		} finally {
			Context.exit();
		}
	}

	public Object eval(String script) {
		Context cx = Context.enter();
		try {
			return toJava(cx.evaluateString(scope, script, "eval", 1, null));
		} catch (RhinoException e) {
			throw new JSException(e.getMessage());
		} finally {
			Context.exit();
		}
	}

	public Object call(String name, Object... args) {
		Object function = ScriptableObject.getProperty(scope, name);
		if (!(function instanceof Function)) {
			throw new JSException(name + " is not a function");
		}
		Context cx = Context.enter();
		try {
			Object[] jsArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				jsArgs[i] = Context.javaToJS(args[i], scope);
			}
			return toJava(((Function) function).call(cx, scope, scope, jsArgs));
		} catch (RhinoException e) {
			throw new JSException(e.getMessage());
		} finally {
			Context.exit();
		}
	}

	// A JavaScript string, which Rhino may hold as any CharSequence, comes back as a Java String.
	private static Object toJava(Object value) {
		return value instanceof CharSequence ? value.toString() : value;
	}
}
