/*
 * Shows the result of one server query as a sortable table inside a web page applet. init gets the
 * page window, then callService reads the applet parameters, calls page JavaScript for the session
 * id, the query parameters and optionally the header, posts one form-encoded request, and parses
 * the JSON reply into dataMap and iRowNum. setHeader, setData and setColumn then each split the
 * same header string to build column titles, row cells taken from MXLIST, and widths, alignment
 * and sort comparators. A label under the table reports the row count and the LISTHJ text, or a
 * no-data message.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class ListApplet extends Applet {
	
	private Map<String, String> params = null;// 查询参数
	private Map<String, Object> dataMap = null;// JSON数据
	private JTable table = null;
	private JScrollPane scrollPane = null;
	/**
	 * Shared by setHeader (column titles), setData (rows) and setColumn (the row sorter), so all
	 * three must agree on column order.
	 */
	private DefaultTableModel model= new DefaultTableModel();

	private String onGetJsessionid;
	private Object jsessionid;// 登录人的会话ID
	private String url;// 提交数据的URL
	private String title;// 标题
	private String onGetParams;// 获取查询参数的
	private String onStart;// 查询方法开始后执行的
	private String onFail; // 查询出错后执行的
	private String onGetListHeader = "";//获取列表的Header
	/**
	 * Must be set before callService runs, because getParameters and the onStart and onFail
	 * callbacks all go through it.
	 */
	private JSObject window = null;

	private String responseLocation = "";

	private HttpURLConnection con;
	/**
	 * Taken from the reply's ROWS field, not counted from MXLIST; it only chooses which text msg
	 * gets.
	 */
	private int iRowNum = 0;
	//header格式： 列名|对应JAVA属性名|列的显示宽度|对齐方式|排序方式(N-按数值, %-按百分数)，多列以逗号分隔
	//如：数量|BUSI_COUNT|100|RIGHT|N
	private String header = "";
	private String serviceid = "";	//向后台传入的serviceid，格式：服务名.方法名
	private String paramsjson = "";// 请求的json串参数
	/**
	 * Stays null when callService fails before the reply is parsed.
	 */
	private String msg = null;
	
	/**
	 * Kept as strings and parsed with Integer.valueOf in init, so both must be decimal integers.
	 */
	private String listWidth = null;
	private String listHeight = null; 

	public void init() {
		System.out.println("=====================ListApplet init=====================");
		window = JSObject.getWindow(this);
		// callService must come first: it fills header, which the page may replace, and dataMap,
		// which the next steps read. setColumn also needs the table that setData creates.
		callService();
		setHeader();
		setData();	    
		setColumn();
		scrollPane = new JScrollPane(table);
		
		scrollPane.setPreferredSize(new Dimension(Integer.valueOf(listWidth), Integer.valueOf(listHeight)));
		add(scrollPane, BorderLayout.CENTER);
		Panel ps = new Panel();
		ps.add(new Label(msg), BorderLayout.WEST);
		add(ps,BorderLayout.SOUTH);
		setVisible(true);
	}

	private void getParameters() {
		System.out.println("=====================ListApplet getParameters=====================");
		try {
			onGetJsessionid = getParameter("onGetJsessionid");
			if (onGetJsessionid != null) {
				// The page function's result is stored as a string and later sent as the
				// JSESSIONID cookie.
				jsessionid = window.call(onGetJsessionid).toString();
			}
			url = getParameter("url");
			onGetParams = getParameter("onGetParams");
			onStart = getParameter("onStart");
			onFail = getParameter("onFail");
			onGetListHeader = getParameter("onGetListHeader");
			
			header = getParameter("header");
			title = getParameter("title");
			serviceid = getParameter("serviceid");
			listWidth = getParameter("listWidth");
			listHeight = getParameter("listHeight");
			

			System.out.println("提供数据如下: ");
			System.out.println("jsessionid: " + (jsessionid != null ? "******" : null));
			System.out.println("onGetParams: " + onGetParams);
			System.out.println("listWidth: " + listWidth);
			System.out.println("listHeight: " + listHeight);
			System.out.println("title: " + title);
			System.out.println("onStart: " + onStart);
			System.out.println("onFail: " + onFail);
			System.out.println("onGetListHeader: " + onGetListHeader);

			System.out.println("HTTP上传的所有字段: ");

			try {
				// The page must define setJSONAllStr and the function named by onGetParams. The
				// resulting JSON text is also sent unchanged as the service parameters in
				// callService.
				paramsjson = window
						.eval("javascript:JSON.stringify(setJSONAllStr("
								+ onGetParams + "()))").toString();
				System.out.println("JSONStrParams: " + paramsjson);

				if (paramsjson != null && !"".equals(paramsjson)) {

					// Errors here are caught by the inner catch, so the header lookup below still
					// runs.
					params = (Map<String, String>) JSON
							.parse(paramsjson, Feature.SafeMode);

					System.out.println("普通字段: " + params.toString());

				} else {
					System.out.println(onGetParams + "方法为未获取到参数！");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			if( onGetListHeader != null && !"".equals(onGetListHeader) ){
				// A page-supplied header replaces the header applet parameter completely.
				header = window.eval( onGetListHeader + "()").toString();
				System.out.println("header22: " + header);
			}
				
			
		} catch (JSException e1) {

			e1.printStackTrace();
		}

	}
	//设置列Header
	private void setHeader(){
		// An entry without a pipe still yields its whole text as the column title.
		String[] h = header.split(","); 
	    int   iLen = h.length;
		String[] obj = new String[iLen];
	    for(int i = 0; i < iLen; i++ ){
	    	String tm = h[i];
	    	String[] a = tm.split("\\|");
	    	obj[i] = a[0];
	    }
		model.setColumnIdentifiers(obj);
	}
	
	private void setData(){
		Map<String, Object> map = null;
		String[] h = header.split(","); 
		int seq = 1;   
		System.out.println("h:::::"+h.length);
		String[] column = new String[h.length];
	    // Only the property name, the second part, is read here; an entry with fewer than two
	    // parts throws.
	    for(int i = 0; i < h.length; i++ ){
	    	String tm = h[i];
	    	String[] a = tm.split("\\|");
	    	//列名|对应JAVA属性名|列的显示宽度|对齐方式|排序方式(N或%)
			column[i] = a[1];
	    }
	    System.out.println("c:::::"+column.length);
		// After a failed query there may be no dataMap or no MXLIST; the table then has no rows.
		JSONArray rtnArray = dataMap == null || dataMap.get("MXLIST") == null ? new JSONArray()
				: (JSONArray) dataMap.get("MXLIST");
		for (Object data : rtnArray) {
			System.out.println("data:::::"+data.toString());
			map = (Map<String, Object>) JSON.parse(data.toString(), Feature.SafeMode);
			String[] obj = new String[column.length];
			// Column 0 always shows a running row number from 1, so the property name of the first
			// header entry is never read. With header
			// "序号|SEQ|40|CENTER|N,数量|BUSI_COUNT|100|RIGHT|N", the first row becomes {"1", value of
			// BUSI_COUNT}.
			obj[0] = String.valueOf(seq);
			for(int n=1;n<column.length;n++){
				System.out.println(n+":::::::"+column[n]);
				// A key missing from the row yields a null cell, shown empty.
				obj[n] = Objects.toString(map.get(column[n]), null);
			}
			model.addRow(obj);
			seq++;
		}

		// Created only after all rows are added; setColumn reads its column model.
		table = new JTable(model);
		// 改变大小的方式，这里设成不自动调整
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	}
	
	
	private void setColumn(){
	    String[] h = header.split(",");
	    int   iLen = h.length;
	    int[] colw = new int[iLen];
	    String[] align = new String[iLen];
	    String[] compa = new String[iLen];
	    for(int i = 0; i < iLen; i++ ){
	    	String tm = h[i];
	    	// Each entry needs all five parts and a numeric width; otherwise this throws and init
	    	// stops.
	    	String[] a = tm.split("\\|");
	    	//列名|对应JAVA属性名|列的显示宽度|对齐方式|排序方式(N或%)
	    	colw[i] = Integer.valueOf( a[2] );
	    	align[i] = a[3];
	    	compa[i] = a[4];
	    }
	    
	    //设置每列的宽度
		TableColumn column = null;
		for (int i = 0; i < colw.length; i++) {
			// View index i equals model index i here because no column has been moved yet.
			column = table.getColumnModel().getColumn(i);
			column.setPreferredWidth(colw[i]);
			
			
			// Any other alignment value, such as LEFT, keeps the default renderer.
			if("RIGHT".equals(align[i])){// 靠右排列
				// 创建一个新的存取器
				final DefaultTableCellRenderer render = new DefaultTableCellRenderer();
				// 设置存取器排列方式
				render.setHorizontalAlignment(SwingConstants.RIGHT);
				// 设置第i列为此存取器排列方式
				column.setCellRenderer( render);
			}
			if("CENTER".equals(align[i])){
				// 创建一个新的存取器
				final DefaultTableCellRenderer render = new DefaultTableCellRenderer();
				// 设置存取器排列方式
				render.setHorizontalAlignment(SwingConstants.CENTER);
				// 设置第i列为此存取器排列方式
				column.setCellRenderer( render);
			}
			
		}
		// 为了使表格能按照业务要求排序，需要加上下边这两个语句
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(model);
		// Columns marked with neither N nor % keep the sorter's default ordering of the cell text.
		for(int i =0 ; i < iLen;i++){
			if("N".equals(compa[i])){
				//设置按照数值顺序排序
				sorter.setComparator(i, new CompareObj(""));
			}
			if("%".equals(compa[i])){
				//设置按照百分数顺序排序
				sorter.setComparator(i, new CompareObj("%"));
			}
			
		}
		table.setRowSorter(sorter);
	}
	
	private final class CompareObj implements Comparator{
		String sign = "";
		
	    public CompareObj(String str){    
	        sign = str;      
	    }      
	    /**
	     * Cells arrive as the strings stored by setData. With sign "%", "12.5%" vs "3%" compares
	     * 12.5 with 3 and returns 1, whereas text ordering would put "12.5%" first.
	     */
	    public int compare(Object a1, Object a2){ 
	    	Double a = 0D;
	    	Double b = 0D;
		    try {
		    	if(sign.equals("")){
		    		a = Double.valueOf(a1.toString());
		    		b = Double.valueOf(a2.toString());
		    	}else if(sign.equals("%")){
		    		String t1 = a1.toString();
		    		String t2 = a2.toString();
		    		a = Double.valueOf( t1.replaceAll("%", "") );
		    		b = Double.valueOf( t2.replaceAll("%", "") );
		    	}
		    	if( a > b ){
		    		return 1;
		    	}else if( a.doubleValue() != b.doubleValue()){
		    		return -1;
		    	}else{
		    		return 0;
		    	}
		    	
			} catch (Exception e) {
				e.printStackTrace();
				// A cell that does not parse as a number makes the pair count as equal.
				return 0;
			}
	    }
	}

	public String getResponseLocation() {
		// Null when the reply had no Location header; callers then get "".
		if (responseLocation == null) {
			return "";
		}
		return responseLocation;
	}

	private void callService() {
		System.out.println("=====================ListApplet callService=====================");
		try {
			getParameters();	//取到js传来的参数
			// Runs after the parameters are read, so a failure in getParameters's JavaScript calls
			// does not prevent it.
			if (onStart != null) {
				window.call(onStart);
			}
			// URL: 监听地址（商户系统的提供的Web接口地址）
			this.con = (HttpURLConnection) new URL(url).openConnection();// 创建HttpUrlConnection对象

			if (con == null) {
				System.out.println("con is null;wrong;");
			}

			// 设置请求方式（GET/POST）
			con.setRequestMethod("POST");

			// 是否从HttpURLConnection读入，默认情况下是true;
			con.setDoInput(true);

			// 是否往HttpURLConnection写，默认情况下是false;
			con.setDoOutput(true);

			con.setUseCaches(false);// Post 请求不能使用缓存

			con.setRequestProperty("Accept", "*/*");
			con.setRequestProperty("Accept-Language", "zh-cn");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			con.setRequestProperty("Accept-Encoding", "gzip, deflate");

			// 设置长连接
			con.setRequestProperty("Connection", "Keep-Alive");
			// 设置请求不使用缓存
			con.setRequestProperty("Cache-Control", "no-cache");

			// Sends the page session so the server handles the request as the logged-in user.
			if (jsessionid != null && !"".equals(jsessionid)) {
				con.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
			}
			// 连接服务器,connect()方法不必显示调用，在getInputStream()内部已经隐含的进行了connect。
			con.connect();

			// serviceid must contain a dot. For "orderService.query" the body is parameters=
			// followed by the URL-encoded
			// [{"serviceId":"orderService","method":"query","parameters":<paramsjson>}] and then
			// &shareArguments={}. Without a dot, arrName[1] throws and the catch below calls
			// onFail.
			String[] arrName = serviceid.split("\\.");

			// 构建参数内容
			// 注意：此处的参数必须新传递过来的参数构成
			String post = "parameters=" + URLEncoder.encode("[{\"serviceId\":\"" + arrName [0]
					+ "\",\"method\":\"" + arrName [1] + "\",\"parameters\":"
					+ paramsjson + "}]", "utf-8") + "&shareArguments={}";

			// 拿到输出流
			PrintWriter printWriter = new PrintWriter(con.getOutputStream());
			// 向服务端发送数据
			printWriter.write(post);
			// The flush pushes the body out; reading the headers next completes the request and
			// waits for the reply.
			printWriter.flush();

			printResponseHeader(con);
			System.out.println("\n");
			printResponseBody(con);

			String listhj = "";
			msg = " 查询不到相关的数据，请核对查询条件是否正确。 ";
			// When ROWS is above zero, the reply must also carry LISTHJ; otherwise toString throws
			// and onFail is called.
			if (iRowNum > 0) {
				listhj = dataMap.get("LISTHJ").toString();
				msg = "数据加载完毕!  记录总数： " + iRowNum + " 条"
						+ "       " + listhj;
			}

		} catch (Exception e) {

			System.err.println("查询数据出错");
			if (onFail != null) {
				// The page callback receives the exception text; init still goes on to build an
				// empty table.
				window.call(onFail, e.toString());
			}
			e.printStackTrace();

			return;
		} finally {
			// Runs on success and after the early return.
			if (con != null) {
				con.disconnect();
			}
		}

	}

	private void printResponseHeader(HttpURLConnection con) throws Exception {
		// 获取服务器端的返回的Header列表(注意，第一行对应getHeaderField(0)，多行以此类推getHeaderField(1)...)
		System.out.println("响应头部:\n");
		// Only the first header read is timed, since that is where the call blocks until the
		// server answers.
		long begin = new Date().getTime();
		System.out.println(con.getHeaderField(0));// 响应头部第一行
		long end = new Date().getTime();

		// Headers are numbered from 1 after the status line at 0; the first null value ends the
		// loop.
		for (int headCount = 1;; headCount++) {
			if (con.getHeaderField(headCount) == null) {
				break;
			}
			System.out.println(con.getHeaderFieldKey(headCount) + ": "
					+ con.getHeaderField(headCount));
		}
		responseLocation = con.getHeaderField("Location");
		System.out.println("等待服务器回应Header耗时： " + (end - begin) + "毫秒");
	}

	private void printResponseBody(HttpURLConnection con) throws Exception {
		long begin = new Date().getTime();
		InputStream dis = con.getInputStream();// 商户接收response回应的输入流
		BufferedReader br = new BufferedReader(new InputStreamReader(dis,
				"utf-8"));
		String line = null;

		StringBuffer rspBuf = new StringBuffer();

		// 商户重新定义Map 对象，用于保存查寻数据
		dataMap = new HashMap<String, Object>();
		System.out.println("响应内容:===========================");

		iRowNum = 0;

		// 读取服务器返回信息
		while ((line = br.readLine()) != null) {
			// Lines are joined with no separator, so the reply must be JSON that tolerates lost
			// line breaks.
			rspBuf.append(line);
		}

		System.out.println("响应内容JSON:" + rspBuf.toString());
		Map<String, Object> resultMaps = (Map<String, Object>) JSON.parse(rspBuf.toString(), Feature.SafeMode);

		System.out.println("这个是用JSON类的parseObject来解析JSON字符串:::");
		for (Object key : resultMaps.keySet()) {
			System.out.println("key为：" + key + "....值为：" + resultMaps.get(key));

			if ("RTN".equals(key)) {
				JSONArray rtnArray = (JSONArray) resultMaps.get(key);
				for (Object data : rtnArray) {
					System.out.println("data:::::"+data.toString());
					// Each element replaces dataMap, so only the last entry of RTN is kept.
					dataMap = (Map<String, Object>) JSON.parse(data.toString(), Feature.SafeMode);
				}
				break;
			}

		}

		System.out.println("rows===" + dataMap.get("ROWS"));

		// If RTN or ROWS is missing, this parses the text "null" and throws, which callService
		// handles as a failed query.
		iRowNum = Integer.parseInt("" + dataMap.get("ROWS"));
		System.out.println("MXLIST===" + dataMap.get("MXLIST") );
		

		System.out.println("响应内容完毕=========================");
		long end = new Date().getTime();
		System.out.println("等待服务器回应Body耗时： " + (end - begin) + "毫秒");
		// Reached only when parsing succeeds; on an exception the stream is left to
		// con.disconnect.
		dis.close();

	}


	/**
	 * JSON字符串转换Map
	 */
	@SuppressWarnings("rawtypes")
	public static  Map<String, Object> jsonToMap(Object object) {
		// 如果jsonStr有问题,会产生语法错误
		Map<String, Object> maps = (Map<String, Object>) JSON.parse((String) object, Feature.SafeMode);
		 
		// Static and independent of applet state; the argument must be a JSON object string, or
		// the casts throw.
		System.out.println("这个是用JSON类来解析JSON字符串:::");
		for (Object map : maps.entrySet()) {
			System.out.println(((Map.Entry) map).getKey() + "     "
					+ ((Map.Entry) map).getValue());
		}
		return maps;
	}



	
}
