// Readings: the watch data of PhmpStub, a stand-in for the app's PHMP backend, which can't be had.
// Loads the readings file (format at the top of stubs/server/readings.txt) and computes what the
// health endpoints answer: ranges, hour/day buckets, averages, totals, pages, latest values.
package phmp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Readings {
	static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:00");
	private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM-dd");
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final Pattern AGO = Pattern.compile("(?:(\\d+)d)?(\\d+)?");
	private static final Pattern TIME = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");
	static final int PAGE = 10;
	// 每种读数的字段数（不含 kind、设备号、时间）
	private static final Map<String, Integer> FIELDS = Map.of("pulse", 1, "sleep", 1, "steps", 3, "location", 3, "heart", 1, "temp", 1);

	private static final class Rec {
		final String kind, device;
		final LocalDateTime time;
		final String[] v;

		Rec(String kind, String device, LocalDateTime time, String[] v) {
			this.kind = kind;
			this.device = device;
			this.time = time;
			this.v = v;
		}
	}

	private static final class Range {
		final LocalDateTime from, to; // [from, to), null = open
		final DateTimeFormatter label;

		Range(LocalDateTime from, LocalDateTime to, DateTimeFormatter label) {
			this.from = from;
			this.to = to;
			this.label = label;
		}
	}

	private final Map<String, String> types = new HashMap<>();
	private final List<Rec> recs = new ArrayList<>(); // newest first

	/** Loads the file; reading times are relative to now. A malformed line throws, naming its number. */
	static Readings load(File file) {
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		LocalDateTime now = LocalDateTime.now().withNano(0);
		Readings r = new Readings();
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			try {
				String[] t = line.split("\\s+", 2);
				if (t[0].equals("device")) {
					t = line.split("\\s+");
					if (t.length != 3 || !t[2].matches("[12]"))
						throw new IllegalArgumentException("device <id> <1|2>");
					r.types.put(t[1], t[2]);
					continue;
				}
				Integer k = FIELDS.get(t[0]);
				if (k == null)
					throw new IllegalArgumentException("unknown kind " + t[0]);
				t = line.split("\\s+", 3 + k);
				if (t.length != 3 + k)
					throw new IllegalArgumentException(t[0] + " needs " + k + " value(s)");
				Matcher m = AGO.matcher(t[2]);
				if (t[2].isEmpty() || !m.matches())
					throw new IllegalArgumentException("bad time " + t[2]);
				long ago = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 1440)
						+ (m.group(2) == null ? 0 : Long.parseLong(m.group(2)));
				String[] v = new String[k];
				System.arraycopy(t, 3, v, 0, k);
				if (t[0].equals("location")) {
					Double.parseDouble(v[0]);
					Double.parseDouble(v[1]);
				} else {
					for (int i = 0; i < k; i++) // 整数或小数，规范成纯文本
						v[i] = new BigDecimal(v[i]).stripTrailingZeros().toPlainString();
					if (!t[0].equals("temp") && !t[0].equals("steps"))
						Integer.parseInt(v[0]);
				}
				r.recs.add(new Rec(t[0], t[1], now.minusMinutes(ago), v));
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(file + " line " + (n + 1) + ": " + e.getMessage(), e);
			}
		}
		r.recs.sort(Comparator.comparing((Rec x) -> x.time).reversed());
		return r;
	}

	/** The declared device type ("1" or "2"); "2" for undeclared devices. */
	String type(String device) {
		String t = types.get(device);
		return t == null ? "2" : t;
	}

	Map<String, Object> pulse(String device, Map<String, String> p) {
		Range r = range(p.get("pulseFlag"), "day", p);
		List<Rec> l = find("pulse", device, r);
		List<Object> rows = new ArrayList<>();
		for (Map.Entry<String, List<Rec>> e : buckets(l, r.label).entrySet()) {
			long max = Long.MIN_VALUE, min = Long.MAX_VALUE;
			for (Rec x : e.getValue()) {
				max = Math.max(max, Long.parseLong(x.v[0]));
				min = Math.min(min, Long.parseLong(x.v[0]));
			}
			rows.add(map("timeInfo", e.getKey(), "avgPulse", avg(e.getValue()), "maxPulse", "" + max, "minPulse", "" + min));
		}
		return map("avgPulse", avg(l), "data", page(rows, p));
	}

	Map<String, Object> sleep(String device, Map<String, String> p) {
		Range r = range(p.get("sleepFlag"), "week", p);
		List<Rec> l = find("sleep", device, r);
		List<Object> rows = new ArrayList<>();
		for (Map.Entry<String, List<Rec>> e : buckets(l, r.label).entrySet())
			rows.add(map("timeInfo", e.getKey(), "avgSleep", avg(e.getValue())));
		return map("avgSleep", avg(l), "data", page(rows, p));
	}

	Map<String, Object> activity(String device, Map<String, String> p) {
		Range r = range(p.get("activityFlag"), "day", p);
		List<Rec> l = find("steps", device, r);
		List<Object> rows = new ArrayList<>();
		for (Map.Entry<String, List<Rec>> e : buckets(l, r.label).entrySet())
			rows.add(map("timeInfo", e.getKey(), "distance", sum(e.getValue(), 1), "calories", sum(e.getValue(), 2),
					"step", sum(e.getValue(), 0)));
		return map("totalSteps", sum(l, 0), "totalDistance", sum(l, 1), "totalCalories", sum(l, 2), "data", page(rows, p));
	}

	Map<String, Object> location(String device, Map<String, String> p) {
		List<Rec> l = find("location", device, range(p.get("locationFlag"), "day", p));
		List<Object> rows = new ArrayList<>();
		for (Rec x : l)
			rows.add(point(x));
		List<Rec> latest = l.isEmpty() ? find("location", device, new Range(null, null, DAY)) : l;
		return map("newLocation", latest.isEmpty() ? map() : point(latest.get(0)), "locationList", page(rows, p));
	}

	/** Heart-rate exceptions (kind "heart", field exceptionData) or temperatures ("temp", abouttemperature). */
	Map<String, Object> records(String kind, String field, String flag, String device, Map<String, String> p) {
		if ("new".equals(flag)) {
			List<Rec> l = find(kind, device, new Range(null, null, DAY));
			return map("allCount", l.size(), "data", l.isEmpty() ? map() : map("time", l.get(0).time.format(FULL), field, l.get(0).v[0]));
		}
		List<Rec> l = find(kind, device, range(flag, "more", p));
		Map<String, List<Object>> days = new LinkedHashMap<>();
		for (Object o : page(new ArrayList<Object>(l), p)) {
			Rec x = (Rec) o;
			days.computeIfAbsent(x.time.format(DAY), d -> new ArrayList<>()).add(map("time", x.time.format(CLOCK), field, x.v[0]));
		}
		List<Object> data = new ArrayList<>();
		for (Map.Entry<String, List<Object>> e : days.entrySet())
			data.add(map("key", e.getKey(), "value", e.getValue()));
		return map("allCount", l.size(), "pageCount", "" + (l.size() + PAGE - 1) / PAGE, "data", data);
	}

	// ---- helpers ----

	private static Map<String, Object> point(Rec x) {
		return map("fmtUpdatetime", x.time.format(FULL), "address", x.v[2], "latitude", Double.valueOf(x.v[0]),
				"longitude", Double.valueOf(x.v[1]));
	}

	/** day = today, week = this week from Monday, month = this month, else = [startTime, endTime], more = all; other flags = def. */
	private static Range range(String flag, String def, Map<String, String> p) {
		LocalDate today = LocalDate.now();
		if (flag == null || !flag.matches("day|week|month|else|more"))
			flag = def;
		switch (flag) {
		case "day":
			return new Range(today.atStartOfDay(), today.plusDays(1).atStartOfDay(), HOUR);
		case "week":
			LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
			return new Range(monday.atStartOfDay(), monday.plusDays(7).atStartOfDay(), MONTH_DAY);
		case "month":
			LocalDate first = today.withDayOfMonth(1);
			return new Range(first.atStartOfDay(), first.plusMonths(1).atStartOfDay(), MONTH_DAY);
		case "else":
			return new Range(time(p.get("startTime"), false), time(p.get("endTime"), true), DAY);
		default:
			return new Range(null, null, DAY);
		}
	}

	/** "yyyy-MM-dd[ HH:mm[:ss]]" (unpadded fields accepted); an end without time = the end of that day; blank or bad = open. */
	static LocalDateTime time(String s, boolean end) {
		Matcher m = TIME.matcher(s == null ? "" : s.trim());
		if (!m.matches())
			return null;
		try {
			LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			if (m.group(4) == null)
				return end ? d.plusDays(1).atStartOfDay() : d.atStartOfDay();
			LocalDateTime t = d.atTime(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
					m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
			return end ? t.plusSeconds(1) : t;
		} catch (DateTimeException e) {
			return null;
		}
	}

	private List<Rec> find(String kind, String device, Range r) {
		List<Rec> l = new ArrayList<>();
		for (Rec x : recs)
			if (x.kind.equals(kind) && x.device.equals(device) && (r.from == null || !x.time.isBefore(r.from))
					&& (r.to == null || x.time.isBefore(r.to)))
				l.add(x);
		return l;
	}

	/** Newest first, keyed by the range's label (hour or day). */
	private static Map<String, List<Rec>> buckets(List<Rec> l, DateTimeFormatter label) {
		Map<String, List<Rec>> b = new LinkedHashMap<>();
		for (Rec x : l)
			b.computeIfAbsent(x.time.format(label), k -> new ArrayList<>()).add(x);
		return b;
	}

	/** Rounded integer average of the first values; "0" when none. */
	private static String avg(List<Rec> l) {
		if (l.isEmpty())
			return "0";
		return new BigDecimal(sum(l, 0)).divide(BigDecimal.valueOf(l.size()), 0, RoundingMode.HALF_UP).toPlainString();
	}

	private static String sum(List<Rec> l, int i) {
		BigDecimal s = BigDecimal.ZERO;
		for (Rec x : l)
			s = s.add(new BigDecimal(x.v[i]));
		return s.stripTrailingZeros().toPlainString();
	}

	/** Page ("page", 1-based, absent or bad = 1) of PAGE rows; past the end = empty. */
	static List<Object> page(List<Object> rows, Map<String, String> p) {
		int n = 1;
		try {
			n = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1").trim()));
		} catch (NumberFormatException e) {
			// 默认第一页
		}
		long from = (long) (n - 1) * PAGE;
		if (from >= rows.size())
			return new ArrayList<>();
		return new ArrayList<>(rows.subList((int) from, (int) Math.min(rows.size(), from + PAGE)));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
