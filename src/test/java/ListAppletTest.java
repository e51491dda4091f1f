/*
 * Exercises ListApplet end to end against one ListService, which is started once for the class on
 * a free port and serves four rows from a temporary JSON file. Each test writes its own HTML page
 * with extra script and params, loads the applet through AppletPage, calls init, and then checks
 * the JTable, the status label or the page's script variables. The table and status helpers reach
 * the applet's first and second components, so they depend on the scroll pane and the status panel
 * being added in that order. Row counts and totals in every test come from that one data file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.applet.Applet;
import java.awt.Label;
import java.awt.Panel;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import netscape.javascript.JSObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ListAppletTest {

	/**
	 * As a class rule the folder exists before startService runs and is deleted after the last
	 * test, and it holds the data file and every page.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer service;
	private static String serviceUrl;

	@BeforeClass
	public static void startService() throws Exception {
		File data = folder.newFile();
		// The query sends MONTH 2026-11, so only the first three rows match and the 2026-10 row is
		// filtered out. The second row's BUSI_COUNT is a JSON number rather than a string.
		Files.writeString(data.toPath(), "{\"svc.list\":["
				+ "{\"BRANCH_NAME\":\"鼓楼支行\",\"BUSI_COUNT\":\"100\",\"BUSI_RATE\":\"12.5%\",\"MONTH\":\"2026-11\"},"
				+ "{\"BRANCH_NAME\":\"玄武支行\",\"BUSI_COUNT\":20,\"BUSI_RATE\":\"9%\",\"MONTH\":\"2026-11\"},"
				+ "{\"BRANCH_NAME\":\"秦淮支行\",\"BUSI_COUNT\":\"3\",\"BUSI_RATE\":\"100%\",\"MONTH\":\"2026-11\"},"
				+ "{\"BRANCH_NAME\":\"建邺支行\",\"BUSI_COUNT\":\"7\",\"BUSI_RATE\":\"1%\",\"MONTH\":\"2026-10\"}]}");
		// Port 0 makes the service take a free port, and serviceUrl is built from the port it
		// actually got.
		service = ListService.start(data.getPath(), 0);
		serviceUrl = "http://localhost:" + service.getAddress().getPort() + "/list";
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	// Writes a page that embeds ListApplet, its params after the defaults, and creates the
	// applet as the page host does.
	private static ListApplet page(String script, String... params) throws Exception {
		// The test's script is appended after these definitions, so a test can reassign month or
		// add functions before the applet queries. setJSONAllStr turns every value of an object
		// into a string.
		String html = "<html><head><script>var month = '2026-11';"
				+ " function query() { return { MONTH: month, YEAR: 2026 }; }"
				+ " function setJSONAllStr(obj) { for (var k in obj) obj[k] = String(obj[k]); return obj; }\n"
				+ script + "</script></head><body><applet code=\"ListApplet.class\" width=\"400\" height=\"300\">";
		// Each header entry reads title|field|width|alignment|type; the tests show that the width
		// becomes the preferred width and that N and % columns sort by value.
		String[] defaults = { "url", serviceUrl, "serviceid", "svc.list", "listWidth", "380", "listHeight", "200",
				"onGetParams", "query",
				"header", "序号|SEQ|50|CENTER|N,网点|BRANCH_NAME|120|LEFT|S,业务量|BUSI_COUNT|90|RIGHT|N,占比|BUSI_RATE|80|RIGHT|%" };
		// Defaults are written first, and AppletPage collects params into a HashMap, so a later
		// param with the same name replaces the default; this is how tests swap the url or
		// serviceid.
		for (String[] list : new String[][] { defaults, params }) {
			for (int i = 0; i < list.length; i += 2) {
				html += "<param name=\"" + list[i] + "\" value=\"" + list[i + 1] + "\">";
			}
		}
		File page = folder.newFile();
		Files.writeString(page.toPath(), html + "</applet></body></html>");
		// load only creates the applet and sets its stub, so each test has to call init itself to
		// run the query.
		return (ListApplet) AppletPage.load(page);
	}

	private static JTable table(Applet applet) {
		return (JTable) ((JScrollPane) applet.getComponent(0)).getViewport().getView();
	}

	private static String status(Applet applet) {
		return ((Label) ((Panel) applet.getComponent(1)).getComponent(0)).getText();
	}

	private static String column(JTable table, int column) {
		String values = "";
		for (int row = 0; row < table.getRowCount(); row++) {
			values += table.getValueAt(row, column) + " ";
		}
		return values.trim();
	}

	// What the page's script gives for this expression, in the page that the applet is on.
	private static Object pageValue(Applet applet, String script) throws Exception {
		// Reads the applet's private window field, which holds a value only after init.
		Field window = ListApplet.class.getDeclaredField("window");
		window.setAccessible(true);
		return ((JSObject) window.get(applet)).eval(script);
	}

	@Test
	public void showsTheRowsTheQueryMatches() throws Exception {
		ListApplet applet = page("");
		applet.init();
		JTable table = table(applet);
		assertEquals(3, table.getRowCount());
		assertEquals("序号", table.getColumnName(0));
		// The data has no SEQ field, so this column shows row numbering from 1.
		assertEquals("1 2 3", column(table, 0));
		assertEquals("鼓楼支行 玄武支行 秦淮支行", column(table, 1));
		assertEquals("12.5% 9% 100%", column(table, 3));
		TableColumn count = table.getColumnModel().getColumn(2);
		assertEquals(90, count.getPreferredWidth());
		assertEquals(SwingConstants.RIGHT, ((DefaultTableCellRenderer) count.getCellRenderer()).getHorizontalAlignment());
		// The total is 100 + 20 + 3 = 123, and the numeric 20 is counted as well; BUSI_RATE is
		// left out because its values end in %.
		assertEquals("数据加载完毕!  记录总数： 3 条       合计：BUSI_COUNT 123", status(applet));
	}

	@Test
	public void tellsThePageThatTheQueryStarts() throws Exception {
		ListApplet applet = page("var starts = 0; function started() { starts++; }", "onStart", "started");
		applet.init();
		assertEquals("1", pageValue(applet, "String(starts)"));
	}

	@Test
	public void sortsNumbersAndPercentagesByValue() throws Exception {
		ListApplet applet = page("");
		applet.init();
		JTable table = table(applet);
		// Compared as text, the values would order 100, 20, 3 and 100%, 12.5%, 9%, so these orders
		// show that the comparison is by numeric value.
		table.getRowSorter().toggleSortOrder(2);
		assertEquals("3 20 100", column(table, 2));
		table.getRowSorter().toggleSortOrder(3);
		assertEquals("9% 12.5% 100%", column(table, 3));
	}

	@Test
	public void saysSoWhenNothingMatches() throws Exception {
		// The reassigned month matches no row, so ListService returns ROWS 0 with an empty list.
		ListApplet applet = page("month = '1999-01';");
		applet.init();
		assertEquals(0, table(applet).getRowCount());
		assertEquals(" 查询不到相关的数据，请核对查询条件是否正确。 ", status(applet));
	}

	@Test
	public void reportsAFailedQueryToThePage() throws Exception {
		// ListService has no none.list entry and answers 404, and the connection reports that
		// failure as FileNotFoundException for the URL.
		ListApplet applet = page("var failure; function failed(text) { failure = text; }",
				"serviceid", "none.list", "onFail", "failed");
		applet.init();
		assertEquals(0, table(applet).getRowCount());
		assertEquals("java.io.FileNotFoundException: " + serviceUrl, pageValue(applet, "failure"));
	}

	@Test
	public void sendsTheQueryAndSessionAndKeepsTheLocation() throws Exception {
		// Arrays let the handler lambda record the body and the Cookie header and let the test
		// change the Location header later.
		final String[] seen = new String[2];
		final String[] location = { "/list/next" };
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			seen[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			seen[1] = exchange.getRequestHeaders().getFirst("Cookie");
			if (location[0] != null) {
				exchange.getResponseHeaders().set("Location", location[0]);
			}
			// The reply has the shape of ListService's answer, with ROWS and MXLIST but no LISTHJ.
			byte[] reply = "{\"RTN\":[{\"ROWS\":0,\"MXLIST\":[]}]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/list";
			// A month containing &, + and % checks that the query is form-encoded, and svc.list is
			// expected to split at the dot into serviceId and method.
			ListApplet applet = page("month = '11&+1%'; function session() { return 'abc'; }", "url", url,
					"onGetJsessionid", "session");
			applet.init();
			assertEquals("parameters=" + URLEncoder.encode("[{\"serviceId\":\"svc\",\"method\":\"list\","
					+ "\"parameters\":{\"MONTH\":\"11&+1%\",\"YEAR\":\"2026\"}}]", StandardCharsets.UTF_8)
					+ "&shareArguments={}", seen[0]);
			assertEquals("JSESSIONID=abc", seen[1]);
			assertEquals("/list/next", applet.getResponseLocation());

			// Without onGetJsessionid no Cookie header is sent, and a reply without Location gives
			// an empty string rather than null.
			location[0] = null;
			applet = page("", "url", url);
			applet.init();
			assertNull(seen[1]);
			assertEquals("", applet.getResponseLocation());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void takesTheHeaderFromThePage() throws Exception {
		// The header that this page function returns takes the place of the header param.
		ListApplet applet = page("function listHeader() { return '序号|SEQ|40|CENTER|N,支行|BRANCH_NAME|100|LEFT|S'; }",
				"onGetListHeader", "listHeader");
		applet.init();
		JTable table = table(applet);
		assertEquals(2, table.getColumnCount());
		assertEquals("支行", table.getColumnName(1));
		assertEquals("鼓楼支行", table.getValueAt(0, 1));
	}

	@Test
	public void readsAJsonObjectAsAMap() {
		Map<String, Object> map = ListApplet.jsonToMap("{\"ROWS\":2,\"LISTHJ\":\"合计\"}");
		// The expected boxed Integer 2 means a JSON integer comes back as Integer and not as Long.
		assertEquals(2, map.get("ROWS"));
		assertEquals("合计", map.get("LISTHJ"));
	}
}
