/*
 * Stand-in for the academy's attendance server, which is not part of this app (see README).
 * A small HTTPS server, JDK only, on 127.0.0.1:443 for every host the app names (stubs/hosts maps
 * them here, stubs/make-cert.sh makes its certificate). It answers the paths the app posts to from
 * stubs/data.txt and its own state in memory: the tokens it handed out and what it recorded.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class AttServer {

	/** The app's AES256Util key: "c" and "n" are AES-256/CBC with the key's first 16 bytes as IV. */
	private static final String KEY = "attendanceKioskSharedKey32Bytes!";
	private static final DateTimeFormatter C_FORMAT = DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT);
	private static final Map<String, String> KIND_NAMES = Map.of("I", "등원", "O", "하원", "G", "외출", "B", "복귀");
	private static final String UNKNOWN_NUMBER = "등록되지 않은 번호입니다.";
	private static final String IMAGE_URL = "https://school.attendance.example/images/students/";

	public static class Account {
		String id, password, compName, priceType, goBackYn, recheckYn, tempChkType;
		final Map<String, String[]> lessons = new LinkedHashMap<>();
		final List<Student> students = new ArrayList<>();
	}

	public static class Student {
		public String number, membNo, name, grade, point, pointYn, picture;
		final List<String> lessons = new ArrayList<>();
	}

	public static class Event {
		public final Student student;
		public final String kind;
		public String lessonCode = "";
		public String temp;
		public String photo;
		final LocalDateTime time = LocalDateTime.now();

		Event(Student student, String kind, String photo) {
			this.student = student;
			this.kind = kind;
			this.photo = photo;
		}
	}

	private static HttpsServer server;
	private static String version;
	private static final Map<String, Account> accounts = new HashMap<>();
	private static final Map<String, Account> tokens = new HashMap<>();
	private static final Map<String, Event> pending = new HashMap<>();
	/** Every event recorded since the last start, oldest first. */
	public static final List<Event> events = new ArrayList<>();
	private static int seq;

	/**
	 * Starts the server once per process and (re)loads its data, dropping tokens and records.
	 */
	public static synchronized void start() throws Exception {
		accounts.clear();
		tokens.clear();
		pending.clear();
		events.clear();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.dir"), "data.txt"))) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("version")) {
				version = f[1];
			} else if (f[0].equals("account")) {
				Account a = new Account();
				a.id = f[1]; a.password = f[2]; a.compName = f[3]; a.priceType = f[4]; a.goBackYn = f[5]; a.recheckYn = f[6]; a.tempChkType = f[7];
				accounts.put(a.id, a);
			} else if (f[0].equals("lesson")) {
				accounts.get(f[1]).lessons.put(f[2], new String[] { f[3], f[4], f[5] });
			} else if (f[0].equals("student")) {
				Student s = new Student();
				s.number = f[2]; s.membNo = f[3]; s.name = f[4]; s.grade = f[5]; s.point = f[7]; s.pointYn = f[8]; s.picture = f[9];
				for (String code : f[6].split(",")) {
					if (!code.isEmpty()) s.lessons.add(code);
				}
				accounts.get(f[1]).students.add(s);
			}
		}
		if (server != null) {
			return;
		}
		char[] pass = System.getProperty("stub.pass").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keyStore.load(in, pass);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", AttServer::handle);
		server.start();
	}

	/** Stops answering, as an unreachable server; the next start() serves again. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		byte[] reply = null;
		String type = "application/json; charset=UTF-8";
		synchronized (AttServer.class) {
			if (path.startsWith("/images/")) {
				Path file = Paths.get(System.getProperty("stub.dir"), "images", path.substring(path.lastIndexOf('/') + 1));
				type = "image/png";
				reply = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			} else if (path.equals("/version/ver_att.html")) {
				type = "text/plain; charset=UTF-8";
				reply = (version + "\n").getBytes(UTF_8);
			} else {
				Map<String, byte[]> files = new HashMap<>();
				Object answer = answer(path, form(exchange.getRequestHeaders().getFirst("Content-Type"), body, files), files.get("file1"));
				reply = answer == null ? null : json(answer).getBytes(UTF_8);
			}
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static Object answer(String path, Map<String, String> f, byte[] photo) throws IOException {
		if (path.equals("/att/getTokenKey.do")) {
			Account a = accounts.get(f.get("membId"));
			if (a == null || !a.password.equals(f.get("password"))) {
				return obj("flag", false, "resultMsg", "로그인 정보가 올바르지 않습니다.");
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, a);
			return obj("flag", true, "tokenKey", token, "compName", a.compName, "priceType", a.priceType);
		}
		Account a = tokens.get(f.get("tokenKey"));
		// The photo form URL-encodes "c" once more; attLessonStudList.do carries no "c".
		String c = path.equals("/att/attPhotoChk.do") ? URLDecoder.decode(f.getOrDefault("c", ""), UTF_8) : f.get("c");
		if (a == null || (!path.equals("/att/attLessonStudList.do") && !isNow(c))) {
			return obj("flag", false, "resultMsg", "로그인 정보가 올바르지 않습니다.", "resultCode", "999");
		}
		switch (path) {
			case "/att/attGoBackChk.do":
				return obj("flag", true, "goBackYn", a.goBackYn);
			case "/att/attNumberChk.do":
				return numberChk(a, f, null);
			case "/att/attPhotoChk.do":
				return numberChk(a, f, savePhoto(photo));
			case "/att/attLessonChk.do": {
				Event e = pending.get(f.get("seq"));
				if (e == null || !e.student.number.equals(f.get("attNo"))) {
					return notRecorded(a, f.get("attKind"), "선택할 수업이 없습니다.");
				}
				pending.remove(f.get("seq"));
				e.lessonCode = f.get("lessonCode");
				return record(a, e);
			}
			case "/att/attTempChk.do": {
				Student s = find(a, decode(f.get("n")), null);
				for (int i = events.size() - 1; i >= 0; i--) {
					Event e = events.get(i);
					if (e.student == s && (e.kind.equals("I") || e.kind.equals("O"))) {
						e.temp = f.get("temp");
						break;
					}
				}
				return obj("flag", true);
			}
			case "/att/attHistList.do": {
				List<Object> list = new ArrayList<>();
				for (int i = events.size() - 1; i >= 0; i--) {
					Event e = events.get(i);
					if (a.students.contains(e.student) && today(e)) {
						String[] lesson = a.lessons.get(e.lessonCode);
						list.add(obj("membNo", e.student.membNo, "membName", e.student.name, "ioTypeVw", KIND_NAMES.get(e.kind), "ioType", e.kind,
								"logHm", e.time.format(DateTimeFormatter.ofPattern("HH:mm")), "grade", e.student.grade,
								"lessonName", lesson == null ? "" : lesson[0], "lessonCode", e.lessonCode));
					}
				}
				return list.isEmpty() ? obj("flag", false, "resultCode", "001") : obj("flag", true, "attList", list);
			}
			case "/att/attLessonList.do": {
				List<Object> list = new ArrayList<>();
				for (Map.Entry<String, String[]> lesson : a.lessons.entrySet()) {
					list.add(obj("lessonName", lesson.getValue()[0], "lessonCode", lesson.getKey()));
				}
				return list;
			}
			case "/att/attLessonStudList.do": {
				String code = f.get("lessonCode");
				String lessonCode = "not".equals(code) ? "" : code;
				List<Object> list = new ArrayList<>();
				for (Student s : a.students) {
					if ("not".equals(code) ? s.lessons.isEmpty() : s.lessons.contains(code)) {
						list.add(obj("imgUrl", IMAGE_URL + s.picture, "iconAttPntYn", s.pointYn, "point", s.point,
								"inYn", recorded(s, lessonCode, "I") ? "Y" : "N", "outYn", recorded(s, lessonCode, "O") ? "Y" : "N",
								"membName", s.name, "membNo", s.membNo, "lessonCode", lessonCode));
					}
				}
				return list;
			}
			case "/att/attIconChk.do": {
				Student s = find(a, null, f.get("membNo"));
				if (s == null) {
					return notRecorded(a, f.get("eventKind"), UNKNOWN_NUMBER);
				}
				Event e = new Event(s, f.get("eventKind"), null);
				e.lessonCode = f.get("lessonCode");
				return record(a, e);
			}
			case "/att/attIconCancelChk.do": {
				Student s = find(a, null, f.get("membNo"));
				events.removeIf(e -> e.student == s && e.kind.equals("I") && e.lessonCode.equals(f.get("lessonCode")) && today(e));
				return obj("flag", true, "ttsMsg", (s == null ? "" : s.name + "님 ") + "등원이 취소되었습니다.");
			}
			default:
				return null;
		}
	}

	/**
	 * attNumberChk.do and attPhotoChk.do: re-check by name, lesson choice, or the event recorded.
	 */
	private static Object numberChk(Account a, Map<String, String> f, String photo) {
		Student s = find(a, f.get("attNo"), null);
		String kind = f.getOrDefault("eventKind", "");
		if (s == null) {
			return notRecorded(a, kind, UNKNOWN_NUMBER);
		}
		if (kind.isEmpty()) {
			kind = recorded(s, null, "I") ? "O" : "I";
		}
		if (a.recheckYn.equals("Y") && !"Y".equals(f.get("attConfirmYn"))) {
			return obj("flag", true, "attRechkYn", "Y", "studName", s.name, "attNo", s.number);
		}
		Event e = new Event(s, kind, photo);
		if (s.lessons.size() > 1 && (kind.equals("I") || kind.equals("O"))) {
			String key = String.valueOf(++seq);
			pending.put(key, e);
			List<Object> list = new ArrayList<>();
			for (String code : s.lessons) {
				String[] lesson = a.lessons.get(code);
				list.add(obj("lessonCode", code, "lessonName", lesson[0], "attKind", kind, "inTime", lesson[1], "outTime", lesson[2],
						"dupYn", recorded(s, code, kind) ? "Y" : "N"));
			}
			return obj("flag", true, "lessonListYn", "Y", "lessonList", list, "seq", key, "attNo", s.number, "tempChkType", a.tempChkType, "okYn", "N");
		}
		e.lessonCode = s.lessons.isEmpty() ? "" : s.lessons.get(0);
		return record(a, e);
	}

	private static Object record(Account a, Event e) {
		events.add(e);
		String kindName = KIND_NAMES.get(e.kind);
		return obj("flag", true, "lessonListYn", "N", "msg", e.student.name + "님 " + kindName + " 처리되었습니다.", "ttsMsg", e.student.name + "님 " + kindName,
				"okYn", "Y", "attKind", e.kind, "membName", e.student.name, "tempChkType", a.tempChkType);
	}

	private static Object notRecorded(Account a, String kind, String msg) {
		return obj("flag", true, "lessonListYn", "N", "msg", msg, "ttsMsg", msg, "okYn", "N", "attKind", kind, "membName", "", "tempChkType", a.tempChkType);
	}

	private static Student find(Account a, String number, String membNo) {
		for (Student s : a.students) {
			if (s.number.equals(number) || s.membNo.equals(membNo)) {
				return s;
			}
		}
		return null;
	}

	/** Whether s has an event of that kind today, for that lesson (any lesson when lessonCode is null). */
	private static boolean recorded(Student s, String lessonCode, String kind) {
		for (Event e : events) {
			if (e.student == s && e.kind.equals(kind) && today(e) && (lessonCode == null || lessonCode.equals(e.lessonCode))) {
				return true;
			}
		}
		return false;
	}

	private static boolean today(Event e) {
		return e.time.toLocalDate().equals(LocalDate.now());
	}

	private static String decode(String text) {
		try {
			byte[] key = KEY.getBytes(UTF_8);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isNow(String c) {
		try {
			LocalDateTime.parse(decode(c), C_FORMAT);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Keeps the uploaded photo in a temporary file when it is a JPEG; its path, or null. */
	private static String savePhoto(byte[] photo) throws IOException {
		if (photo == null || photo.length < 3 || (photo[0] & 0xFF) != 0xFF || (photo[1] & 0xFF) != 0xD8 || (photo[2] & 0xFF) != 0xFF) {
			return null;
		}
		Path file = Files.createTempFile("att-photo-", ".jpg");
		Files.write(file, photo);
		return file.toString();
	}

	/** Form fields of a url-encoded or multipart body; multipart files go into files. */
	private static Map<String, String> form(String type, byte[] body, Map<String, byte[]> files) {
		Map<String, String> f = new HashMap<>();
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
				if (!name.find()) {
					continue;
				}
				byte[] value = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
				if (part.substring(0, head).contains("filename=")) {
					files.put(name.group(1), value);
				} else {
					f.put(name.group(1), new String(value, UTF_8));
				}
			}
		} else {
			for (String pair : new String(body, UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					f.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
				}
			}
		}
		return f;
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static String json(Object value) {
		if (value instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				j.add(json(e.getKey()) + ":" + json(e.getValue()));
			}
			return j.toString();
		}
		if (value instanceof List) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object o : (List<?>) value) {
				j.add(json(o));
			}
			return j.toString();
		}
		if (value instanceof Boolean) {
			return value.toString();
		}
		StringBuilder b = new StringBuilder("\"");
		for (char ch : String.valueOf(value).toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}
}
