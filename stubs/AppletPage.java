/*
 * Stands in for the browser: opens one HTML page, creates the applet that its <applet> element
 * names, hands it the <param> values, and shows it in a window of the element's width and height.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class AppletPage {

	public static void main(String[] args) throws Exception {
		final Applet applet = load(new File(args[0]));
		final Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
	}

	// Reads the page's <applet> element and its <param>s, and creates the applet it names.
	public static Applet load(File page) throws Exception {
		final URL base = page.toURI().toURL();
		Element tag = Jsoup.parse(page, "UTF-8").selectFirst("applet");
		final Map<String, String> params = new HashMap<String, String>();
		for (Element param : tag.select("param")) {
			params.put(param.attr("name"), param.attr("value"));
		}
		Applet applet = (Applet) Class.forName(tag.attr("code").replaceAll("\\.class$", ""))
				.getDeclaredConstructor().newInstance();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				return params.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.setPreferredSize(new Dimension(Integer.parseInt(tag.attr("width")), Integer.parseInt(tag.attr("height"))));
		return applet;
	}
}
