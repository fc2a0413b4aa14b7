// PhmpStub: a stand-in for the app's PHMP backend, which can't be had. Plain JDK HTTP server, state in memory.
// It answers the 27 *.action endpoints of notes/protocol.md and serves uploaded head images. It sets itself as the
// JVM's HTTP proxy, so the app's own URLs (http://<any host>:81/PHMP/<name>.action) reach it; routing is by path.
package phmp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PhmpStub {
	private static final String ELSEWHERE = "已在其他地方登陆";
	private static final String NO_WEARER = "当前用户无被监护人，请先添加";
	private static final String[] WEARER = { "name", "gender", "relation", "stride", "height", "weight", "phoneOne", "peopleNumber" };
	// appSettingService 发送的字段名（也是保存用的名字）
	private static final String[] SETTINGS = { "intervalTime", "sendTimeStart", "sendTimeEnd", "temperatureTime", "sendTempTimeStart",
			"sendTempTimeEnd", "gpsTime", "sendGpsTimeStart", "sendGpsTimeEnd", "totalsteps", "sendStepTimeStart", "sendStepTimeEnd",
			"sleepStatus", "sendSleepTimeStart", "sendSleepTimeEnd" };
	private static final String[] DEFAULTS = { "30", "08:00", "20:00", "30", "08:00", "20:00", "30", "08:00", "20:00", "30", "08:00",
			"20:00", "1", "22:00", "07:00" };
	// 需要 loginKey 的 25 个接口（另有 regUser、appCheckLogin）
	private static final Set<String> ACTIONS = Set.of("appFindContactsMessage", "appEditContactMessage", "appUpdateClientPwd",
			"appUpdateHeadImg", "appAddContactFeedback", "appFindClientsByContact", "appAddClient", "appEditClient",
			"appDeleteClient", "appChangeClient", "appFindClientSOS", "appEditClientSOS", "appFindPulseByDate",
			"appFindSleepByDate", "appFindActivityByDate", "appFindLocation", "appFindExceptionProcessing", "appFindTemperature",
			"appFindAllCalendars", "appFindCalendarsByDay", "appAddCalendar", "appEditCalendar", "appDeleteCalendar",
			"appServiceSettingMessage", "appSettingService");
	private static final Pattern BIRTHDAY = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

	private static final class Account {
		final int id;
		String password;
		final Map<String, String> contact = new LinkedHashMap<>();
		final List<Map<String, String>> wearers = new ArrayList<>();
		int current; // 当前被监护人 id，0 = 无
		final List<Map<String, String>> events = new ArrayList<>();
		final List<String> feedback = new ArrayList<>();

		Account(int id, String password) {
			this.id = id;
			this.password = password;
		}
	}

	private final HttpServer server;
	private final Readings readings;
	private final Map<String, Account> accounts = new LinkedHashMap<>(); // phone → account
	private final Map<String, String> keys = new HashMap<>(); // live loginKey → phone
	private final Map<Integer, List<String>> sos = new HashMap<>();
	private final Map<Integer, Map<String, String>> settings = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private int nextId = 1; // one sequence for accounts, wearers, events, settings

	private PhmpStub(Readings readings) {
		this.readings = readings;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.clearProperty("http.nonProxyHosts");
	}

	/** Starts the stub with the readings file and points the JVM's HTTP proxy at it. */
	public static PhmpStub start(File readings) {
		return new PhmpStub(Readings.load(readings));
	}

	/** Starts the stub with the sample readings stubs/server/readings.txt (relative to the project root). */
	public static PhmpStub start() {
		return start(new File("stubs/server/readings.txt"));
	}

	/** The loopback port it listens on (also the http.proxyPort it set). */
	public int port() {
		return server.getAddress().getPort();
	}

	/** Stops the server and clears the proxy properties. */
	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// ---- for tests: what was stored (copies; null or empty for an unknown account or wearer) ----

	/** The account's password as stored (the one appCheckLogin accepts); null for an unknown phone. */
	public synchronized String password(String phone) {
		Account a = accounts.get(phone);
		return a == null ? null : a.password;
	}

	/** The contact profile: id, name, gender, phone, headimgpath, site, relation; null for an unknown phone. */
	public synchronized Map<String, String> contact(String phone) {
		Account a = accounts.get(phone);
		return a == null ? null : new LinkedHashMap<>(a.contact);
	}

	/** The account's feedback texts, oldest first. */
	public synchronized List<String> feedback(String phone) {
		Account a = accounts.get(phone);
		return a == null ? new ArrayList<String>() : new ArrayList<>(a.feedback);
	}

	/** The account's wearers in order: id, name, gender, tBirthday, relation, stride, height, weight, phoneOne, peopleNumber, deviceid. */
	public synchronized List<Map<String, String>> wearers(String phone) {
		List<Map<String, String>> l = new ArrayList<>();
		Account a = accounts.get(phone);
		if (a != null)
			for (Map<String, String> w : a.wearers)
				l.add(new LinkedHashMap<>(w));
		return l;
	}

	/** The id of the account's current wearer (the one the health endpoints use); 0 when none. */
	public synchronized int currentWearer(String phone) {
		Account a = accounts.get(phone);
		return a == null ? 0 : a.current;
	}

	/** The account's calendar events: id, title, content, start, end, category, userId. */
	public synchronized List<Map<String, String>> events(String phone) {
		List<Map<String, String>> l = new ArrayList<>();
		Account a = accounts.get(phone);
		if (a != null)
			for (Map<String, String> e : a.events)
				l.add(new LinkedHashMap<>(e));
		return l;
	}

	/** The wearer's watch settings under the names appSettingService sends, plus "id" (the settings id); null if unknown. */
	public synchronized Map<String, String> settings(int wearerId) {
		Map<String, String> s = settings.get(wearerId);
		return s == null ? null : new LinkedHashMap<>(s);
	}

	/** The wearer's three SOS numbers ("" = unset); null if unknown. */
	public synchronized List<String> sos(int wearerId) {
		List<String> s = sos.get(wearerId);
		return s == null ? null : new ArrayList<>(s);
	}

	/** The bytes of an uploaded head image by its headimgpath (e.g. "upload/1_1.jpg"); null if none. */
	public synchronized byte[] image(String path) {
		byte[] b = images.get(path);
		return b == null ? null : b.clone();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path != null && path.startsWith("/PHMP/") ? path.substring(6) : null;
			if (name != null && name.endsWith(".action")) {
				Map<String, String> p = new HashMap<>();
				form(p, ex.getRequestURI().getRawQuery());
				form(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				Map<String, Object> reply;
				synchronized (this) {
					reply = action(name.substring(0, name.length() - 7), p);
				}
				if (reply != null) {
					send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
					return;
				}
			} else if (name != null && ex.getRequestMethod().equals("GET")) {
				byte[] img = image(name);
				if (img != null) {
					send(ex, 200, "image/jpeg", img);
					return;
				}
			}
			send(ex, 404, "text/plain; charset=utf-8", "404".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** Adds the pairs of a form-urlencoded (UTF-8) string; a value that isn't valid %-encoding is kept raw. */
	private static void form(Map<String, String> p, String s) {
		if (s == null)
			return;
		for (String part : s.split("&")) {
			if (part.isEmpty())
				continue;
			int i = part.indexOf('=');
			p.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** JSON text of maps, collections, strings, numbers, booleans and null. */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(b, o);
		return b.toString();
	}

	private static void json(StringBuilder b, Object o) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				json(b, String.valueOf(e.getKey()));
				b.append(':');
				json(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof Collection) {
			String sep = "[";
			for (Object x : (Collection<?>) o) {
				b.append(sep);
				json(b, x);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else if (o == null || o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c == '\n')
					b.append("\\n");
				else if (c == '\r')
					b.append("\\r");
				else if (c == '\t')
					b.append("\\t");
				else if (c < 0x20 || c == '\u2028' || c == '\u2029')
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		}
	}

	// ---- endpoints ----

	private static Map<String, Object> reply(String status, String msg) {
		return Readings.map("status", status, "msg", msg);
	}

	private static String v(Map<String, String> p, String k) {
		String s = p.get(k);
		return s == null ? "" : s.trim();
	}

	/** The reply to /PHMP/<name>.action, or null for an unknown name. */
	private Map<String, Object> action(String name, Map<String, String> p) {
		if (name.equals("regUser"))
			return regUser(p);
		if (name.equals("appCheckLogin"))
			return login(p);
		if (!ACTIONS.contains(name))
			return null;
		String phone = keys.get(v(p, "loginKey"));
		if (phone == null)
			return reply("1", ELSEWHERE);
		Account a = accounts.get(phone);
		Map<String, String> w = wearer(a, String.valueOf(a.current));
		switch (name) {
		case "appFindContactsMessage":
			List<Object> rel = new ArrayList<>();
			String[] names = { "子女", "朋友", "兄弟姐妹", "其他" };
			for (int i = 0; i < names.length; i++)
				rel.add(Readings.map("key", String.valueOf(i + 1), "value", names[i]));
			Map<String, Object> r = reply("0", "获取成功");
			r.put("relations", rel);
			r.put("data", new LinkedHashMap<>(a.contact));
			return r;
		case "appEditContactMessage":
			for (String k : new String[] { "name", "gender", "phone", "site", "relation" })
				if (p.containsKey(k))
					a.contact.put(k, v(p, k));
			return reply("0", "修改成功");
		case "appUpdateClientPwd":
			if (v(p, "passWord").isEmpty())
				return reply("1", "新密码不能为空");
			a.password = v(p, "passWord");
			return reply("0", "修改成功");
		case "appUpdateHeadImg":
			return headImage(a, p);
		case "appAddContactFeedback":
			if (v(p, "content").isEmpty())
				return reply("1", "意见内容不能为空");
			a.feedback.add(v(p, "content"));
			return reply("0", "提交成功");
		case "appFindClientsByContact":
			List<Object> list = new ArrayList<>();
			for (Map<String, String> x : a.wearers)
				list.add(wearerJson(x));
			r = reply("0", "获取成功");
			r.put("data", list);
			return r;
		case "appAddClient":
		case "appEditClient":
			return saveWearer(a, p, name.equals("appAddClient"));
		case "appDeleteClient":
			Map<String, String> d = wearer(a, v(p, "clientId"));
			if (d == null)
				return reply("1", "该被监护人不存在");
			a.wearers.remove(d);
			sos.remove(Integer.valueOf(d.get("id")));
			settings.remove(Integer.valueOf(d.get("id")));
			if (a.wearers.isEmpty()) {
				a.current = 0;
				return reply("2", NO_WEARER);
			}
			if (d == w)
				a.current = Integer.parseInt(a.wearers.get(0).get("id"));
			return reply("0", "解除绑定成功");
		case "appChangeClient":
			Map<String, String> c = wearer(a, v(p, "id"));
			if (c == null)
				return reply("1", "该被监护人不存在");
			a.current = Integer.parseInt(c.get("id"));
			return reply("0", "切换成功");
		case "appFindClientSOS":
		case "appEditClientSOS":
			Map<String, String> s = wearer(a, v(p, "clientId"));
			if (s == null)
				return reply("1", "该被监护人不存在");
			List<String> slots = sos.get(Integer.valueOf(s.get("id")));
			if (name.equals("appEditClientSOS")) {
				for (int i = 0; i < 3; i++)
					slots.set(i, v(p, "sosNumber" + (i + 1)));
				return reply("0", "编辑成功");
			}
			List<Object> nums = new ArrayList<>();
			for (String n : slots)
				nums.add(Readings.map("sosNumber", n));
			r = reply("0", "获取成功");
			r.put("data", nums);
			return r;
		case "appFindAllCalendars":
			TreeSet<String> days = new TreeSet<>();
			for (Map<String, String> e : a.events) {
				LocalDate day = Readings.time(e.get("start"), false).toLocalDate();
				LocalDate last = Readings.time(e.get("end"), false).toLocalDate();
				for (int n = 0; !day.isAfter(last) && n < 3660; day = day.plusDays(1), n++)
					days.add(day.format(Readings.DAY));
			}
			r = reply("0", "获取成功");
			r.put("data", new ArrayList<>(days));
			return r;
		case "appFindCalendarsByDay":
			return eventsOfDay(a, p);
		case "appAddCalendar":
		case "appEditCalendar":
			return saveEvent(a, p, name.equals("appAddCalendar"));
		case "appDeleteCalendar":
			Map<String, String> e = event(a, v(p, "eventId"));
			if (e == null)
				return reply("1", "删除失败，该日程不存在");
			a.events.remove(e);
			return reply("0", "删除成功");
		case "appServiceSettingMessage":
		case "appSettingService":
			Map<String, String> t = v(p, "clientId").isEmpty() ? w : wearer(a, v(p, "clientId"));
			if (t == null)
				return reply("1", "该被监护人不存在");
			return watchSettings(t, p, name.equals("appSettingService"));
		default: // 健康数据：当前被监护人的手表
			if (w == null)
				return reply("1", NO_WEARER);
			String dev = w.get("deviceid");
			Map<String, Object> h;
			if (name.equals("appFindPulseByDate"))
				h = readings.pulse(dev, p);
			else if (name.equals("appFindSleepByDate"))
				h = readings.sleep(dev, p);
			else if (name.equals("appFindActivityByDate"))
				h = readings.activity(dev, p);
			else if (name.equals("appFindLocation"))
				h = readings.location(dev, p);
			else if (name.equals("appFindTemperature"))
				h = readings.records("temp", "abouttemperature", v(p, "temperatureFlag"), dev, p);
			else // exceptionType 0 = 心率异常（唯一的类型）
				h = readings.records(v(p, "exceptionType").matches("0?") ? "heart" : "none", "exceptionData", v(p, "exceptionFlag"), dev, p);
			r = reply("0", "获取成功");
			r.putAll(h);
			return r;
		}
	}

	private Map<String, Object> regUser(Map<String, String> p) {
		String phone = v(p, "userName"), pass = v(p, "passWord");
		if (phone.isEmpty() || pass.isEmpty())
			return reply("1", "手机号和密码不能为空");
		if (accounts.containsKey(phone))
			return reply("1", "该手机号已注册");
		Account a = new Account(nextId++, pass);
		a.contact.put("id", String.valueOf(a.id));
		a.contact.put("name", "");
		a.contact.put("gender", "1");
		a.contact.put("phone", phone);
		a.contact.put("headimgpath", "");
		a.contact.put("site", "");
		a.contact.put("relation", "");
		accounts.put(phone, a);
		return reply("0", "注册成功");
	}

	private Map<String, Object> login(Map<String, String> p) {
		String phone = v(p, "userName");
		Account a = accounts.get(phone);
		if (a == null || !a.password.equals(v(p, "passWord")))
			return reply("1", "手机号或密码错误");
		keys.values().removeIf(phone::equals); // 旧的登录失效
		String key = UUID.randomUUID().toString().replace("-", "");
		keys.put(key, phone);
		Map<String, Object> r = a.wearers.isEmpty() ? reply("2", NO_WEARER) : reply("0", "登录成功");
		r.put("user", Readings.map("account", phone, "password", a.password));
		r.put("loginKey", key);
		return r;
	}

	private Map<String, Object> headImage(Account a, Map<String, String> p) {
		String s = v(p, "image").replace(' ', '+').replaceAll("\\s", "");
		byte[] img;
		try {
			img = Base64.getDecoder().decode(s.replace('-', '+').replace('_', '/'));
		} catch (IllegalArgumentException e) {
			return reply("1", "图片格式错误");
		}
		if (img.length == 0)
			return reply("1", "图片不能为空");
		int n = 1;
		while (images.containsKey("upload/" + a.id + "_" + n + ".jpg"))
			n++;
		String path = "upload/" + a.id + "_" + n + ".jpg";
		images.put(path, img);
		a.contact.put("headimgpath", path);
		return reply("0", "修改成功");
	}

	private static Map<String, String> wearer(Account a, String id) {
		for (Map<String, String> w : a.wearers)
			if (w.get("id").equals(id))
				return w;
		return null;
	}

	private static Map<String, Object> wearerJson(Map<String, String> w) {
		Map<String, Object> m = new LinkedHashMap<>(w);
		m.put("id", Integer.valueOf(w.get("id")));
		String b = w.get("tBirthday");
		m.put("age", b.isEmpty() ? "" : String.valueOf(Math.max(0, Period.between(LocalDate.parse(b), LocalDate.now()).getYears())));
		for (String k : new String[] { "height", "stride", "weight" }) // 客户端用 getInt/getDouble 读
			m.put(k, w.get(k).matches("\\d+(\\.\\d+)?") ? w.get(k) : "0");
		return m;
	}

	private Map<String, Object> saveWearer(Account a, Map<String, String> p, boolean add) {
		Map<String, String> w = add ? new LinkedHashMap<String, String>() : wearer(a, v(p, "clientId"));
		if (w == null)
			return reply("1", "该被监护人不存在");
		String birthday = v(p, "birthday");
		Matcher m = BIRTHDAY.matcher(birthday);
		if (m.matches())
			birthday = String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		try {
			if (!birthday.isEmpty() && LocalDate.parse(birthday).isAfter(LocalDate.now()))
				return reply("1", "出生日期不能晚于今天");
		} catch (RuntimeException e) {
			return reply("1", "出生日期格式错误");
		}
		if (add) {
			String dev = v(p, "deviceid");
			if (v(p, "name").isEmpty() || dev.isEmpty())
				return reply("1", "姓名和设备号不能为空");
			for (Map<String, String> x : a.wearers)
				if (x.get("deviceid").equals(dev))
					return reply("1", "该设备已绑定");
			int id = nextId++;
			w.put("id", String.valueOf(id));
			w.put("name", "");
			w.put("gender", "");
			w.put("tBirthday", birthday); // 顺序：id, name, gender, tBirthday, ...
			for (String k : WEARER)
				w.put(k, v(p, k));
			w.put("deviceid", dev);
			a.wearers.add(w);
			if (a.current == 0)
				a.current = id;
			sos.put(id, new ArrayList<>(Arrays.asList("", "", "")));
			Map<String, String> s = new LinkedHashMap<>();
			s.put("id", String.valueOf(nextId++));
			for (int i = 0; i < SETTINGS.length; i++)
				s.put(SETTINGS[i], DEFAULTS[i]);
			settings.put(id, s);
			return reply("0", "添加成功");
		}
		if (p.containsKey("name") && v(p, "name").isEmpty())
			return reply("1", "姓名不能为空");
		if (p.containsKey("birthday"))
			w.put("tBirthday", birthday);
		for (String k : WEARER)
			if (p.containsKey(k))
				w.put(k, v(p, k));
		return reply("0", "修改成功");
	}

	private static Map<String, String> event(Account a, String id) {
		for (Map<String, String> e : a.events)
			if (e.get("id").equals(id))
				return e;
		return null;
	}

	private Map<String, Object> saveEvent(Account a, Map<String, String> p, boolean add) {
		Map<String, String> e = add ? new LinkedHashMap<String, String>() : event(a, v(p, "eventId"));
		if (e == null)
			return reply("1", "该日程不存在");
		LocalDateTime start = Readings.time(v(p, "start"), false), end = Readings.time(v(p, "end"), false);
		if (v(p, "title").isEmpty())
			return reply("1", "标题不能为空");
		if (start == null || end == null)
			return reply("1", "时间格式错误");
		if (end.isBefore(start))
			return reply("1", "结束时间不得小于开始时间");
		if (add) {
			e.put("id", String.valueOf(nextId++));
			a.events.add(e);
		}
		e.put("title", v(p, "title"));
		e.put("content", v(p, "content"));
		e.put("start", start.format(Readings.FULL));
		e.put("end", end.format(Readings.FULL));
		e.put("category", v(p, "category").equals("4") ? "4" : "3");
		e.put("userId", String.valueOf(a.id));
		return reply("0", add ? "添加成功" : "修改成功");
	}

	private Map<String, Object> eventsOfDay(Account a, Map<String, String> p) {
		LocalDateTime from = Readings.time(v(p, "day"), false), to = Readings.time(v(p, "day"), true);
		if (from == null)
			return reply("1", "日期格式错误");
		List<Map<String, String>> day = new ArrayList<>();
		for (Map<String, String> e : a.events)
			if (Readings.time(e.get("start"), false).isBefore(to) && !Readings.time(e.get("end"), false).isBefore(from))
				day.add(e);
		day.sort((x, y) -> x.get("start").compareTo(y.get("start")));
		List<Object> rows = new ArrayList<>();
		for (Map<String, String> e : day) {
			Map<String, Object> m = new LinkedHashMap<>(e);
			m.put("id", Integer.valueOf(e.get("id")));
			m.put("userId", Integer.valueOf(e.get("userId")));
			rows.add(m);
		}
		Map<String, Object> r = reply("0", "获取成功");
		r.put("count", String.valueOf(day.size()));
		r.put("data", Readings.page(rows, p));
		return r;
	}

	private Map<String, Object> watchSettings(Map<String, String> w, Map<String, String> p, boolean save) {
		Map<String, String> s = settings.get(Integer.valueOf(w.get("id")));
		if (save) {
			for (String k : SETTINGS)
				if (p.containsKey(k))
					s.put(k, v(p, k));
			return reply("0", "设置成功");
		}
		String type = readings.type(w.get("deviceid"));
		Map<String, Object> d = Readings.map("id", Integer.valueOf(s.get("id")));
		if (type.equals("1")) {
			d.put("intervalTime", s.get("intervalTime"));
			d.put("noSendTimeStart", s.get("sendTimeStart"));
			d.put("noSendTimeEnd", s.get("sendTimeEnd"));
		} else {
			for (String k : SETTINGS) {
				String out = k.equals("intervalTime") ? "ghyIntervalTime" : k.equals("sendTimeStart") ? "ghySendTimeStart"
						: k.equals("sendTimeEnd") ? "ghySendTimeEnd" : k.equals("temperatureTime") ? "temperature" : k;
				d.put(out, s.get(k));
			}
		}
		Map<String, Object> r = reply("0", "获取成功");
		r.put("device", type);
		r.put("data", d);
		return r;
	}
}
