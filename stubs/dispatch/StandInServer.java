/*
 * Stand-in for the company's dispatch server, which can't be had here. It answers the calls that
 * the driver app makes ("https://" + domain + "/android/*.php"), from state held in memory and
 * loaded from a seed data file, and prints each call and each change of state on standard output.
 * JDK only. Loopback only, HTTPS with a self-signed certificate for localhost.
 *
 * Settings (system properties): port (0 picks a free one; default 8443), keystore (PKCS12, default
 * target/stub-keystore.p12), storepass (default changeit), seed (default stubs/seed.txt).
 * Run: java -Dport=8443 stubs/dispatch/StandInServer.java
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** A seed record: its kind and its fields in file order. */
    static class Rec extends LinkedHashMap<String, String> {
        final String kind;
        final List<Rec> children = new ArrayList<>();
        Rec(String kind) { this.kind = kind; }
    }

    /** A request's parameters (query, then body: a later value of a key wins) and its files. */
    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        String get(String k) { return p.getOrDefault(k, ""); }
        List<String> array(String k) {
            TreeMap<Integer, String> byIndex = new TreeMap<>();
            p.forEach((key, v) -> {
                if (key.startsWith(k + "[") && key.endsWith("]")) {
                    byIndex.put(Integer.parseInt(key.substring(k.length() + 1, key.length() - 1)), v);
                }
            });
            return new ArrayList<>(byIndex.values());
        }
    }

    final List<Rec> vehicles = new ArrayList<>(), drivers = new ArrayList<>(), trips = new ArrayList<>(),
            questionnaires = new ArrayList<>(), pays = new ArrayList<>();
    final Map<String, String> registrations = new LinkedHashMap<>();
    /** What drivers sent: messages and positions ("D100 text"), and uploaded files by what they belong to. */
    final List<String> messages = new ArrayList<>(), positions = new ArrayList<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    StandInServer(List<Rec> seed) {
        Rec tripDefaults = new Rec("trip-defaults");
        Rec lastQuestionnaire = null;
        for (Rec r : seed) {
            switch (r.kind) {
                case "vehicle": vehicles.add(r); break;
                case "driver": r.put("clock", "out"); r.put("loggedin", "no"); drivers.add(r); break;
                case "trip-defaults": tripDefaults = r; break;
                case "trip":
                    Rec trip = new Rec("trip");
                    trip.putAll(tripDefaults);
                    trip.putAll(r);
                    trip.put("date", LocalDate.now().plusDays(Long.parseLong(r.get("day"))).format(dateFormat));
                    trips.add(trip);
                    break;
                case "questionnaire": r.put("pending", "yes"); questionnaires.add(r); lastQuestionnaire = r; break;
                case "question": lastQuestionnaire.children.add(r); break;
                case "pay": pays.add(r); break;
                default: throw new IllegalArgumentException("unknown seed kind " + r.kind);
            }
        }
    }

    static List<Rec> readSeed(String path) throws IOException {
        List<Rec> records = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                records.add(new Rec(line.substring(1, line.indexOf(']'))));
            } else {
                int eq = line.indexOf('=');
                records.get(records.size() - 1).put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return records;
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- the calls ----

    synchronized Object answer(String path, Req q) {
        String action = q.get("action");
        log("CALL " + path + " action=" + action + " driverID=" + q.get("driverID") + " username=" + q.get("username"));
        switch (path) {
            case "/android/driver_login.php": return driverLogin(action, q);
            case "/android/driver_schedule.php": return driverSchedule(action, q);
            case "/android/driver_message.php": return driverMessage(q);
            case "/android/userRegistration.php": return registration(q);
            case "/android/patientSignatureUploader.php": return signature("pick", q);
            case "/android/patientSignatureUploader2.php": return signature("drop", q);
            case "/android/driverReceiptUploader.php": return receipt(q);
            default: return fail("unknown call");
        }
    }

    Object driverLogin(String action, Req q) {
        switch (action) {
            case "getvehicles": return ok("data", vehicles);
            case "login": return login(q);
            case "send_drv_qdetail": return pendingQuestionnaires(q);
            case "get_drv_qdetail": return answers(q);
            case "logout": case "clockin": case "clockout": break;
            default: return fail("unknown action");
        }
        Rec d = signedDriver(q);
        if (d == null) return fail("Invalid driver");
        if (action.equals("logout")) {
            change(d, "loggedin", "no", "driver " + d.get("drv_code"));
        } else {
            change(d, "clock", action.substring(5), "driver " + d.get("drv_code"));
            log("STATE driver " + d.get("drv_code") + " " + action + " mileage=" + q.get("mileage"));
            d.put(action + "_mileage", q.get("mileage"));
        }
        return ok();
    }

    Object login(Req q) {
        Rec d = find(drivers, "username", q.get("username"));
        if (d == null || !d.get("password").equals(q.get("password"))) {
            return fail("Invalid username or password");
        }
        Map<String, String> userdata = new LinkedHashMap<>(d);
        userdata.keySet().removeAll(List.of("username", "password", "clock", "loggedin", "assignvehicle"));
        change(d, "loggedin", "yes", "driver " + d.get("drv_code"));
        change(d, "assignvehicle", q.get("vname") + " ( " + q.get("vnumber") + " )", "driver " + d.get("drv_code"));
        Map<String, Object> reply = ok();
        reply.put("userdata", List.of(userdata));
        return reply;
    }

    Object pendingQuestionnaires(Req q) {
        Rec d = find(drivers, "drv_code", q.get("driverID"));
        if (d == null) return fail("Invalid driver");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Rec qn : questionnaires) {
            if (qn.get("driver").equals(d.get("drv_code")) && qn.get("pending").equals("yes")) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (String k : List.of("id", "questionnairetype", "sort_order", "is_na")) m.put(k, qn.get(k));
                m.put("questions", qn.children.stream().map(c -> {
                    Map<String, String> question = new LinkedHashMap<>(c);
                    question.put("questionnaire_type_id", qn.get("id"));
                    return question;
                }).collect(Collectors.toList()));
                data.add(m);
            }
        }
        data.sort(Comparator.comparing(m -> Integer.parseInt((String) m.get("sort_order"))));
        Map<String, Object> reply = data.isEmpty() ? fail("No questionnaire pending") : ok();
        reply.put("data", data);
        return reply;
    }

    Object answers(Req q) {
        Rec d = find(drivers, "drv_code", q.get("driverID"));
        if (d == null) return fail("Invalid driver");
        Rec qn = null;
        for (Rec r : questionnaires) {
            if (r.get("driver").equals(d.get("drv_code")) && r.get("id").equals(q.get("qtype_id")) && r.get("pending").equals("yes")) qn = r;
        }
        if (qn == null) return fail("No such questionnaire pending");
        List<String> names = q.array("question"), ids = q.array("questionIds"), answers = q.array("answer"),
                images = q.array("image"), notes = q.array("notes");
        for (int i = 0; i < ids.size(); i++) {
            log("STATE questionnaire " + qn.get("id") + " vehicle=" + q.get("vehicleID") + " question " + ids.get(i)
                    + " '" + names.get(i) + "' answer=" + answers.get(i) + " notes='" + notes.get(i) + "' image="
                    + images.get(i).replaceAll("\\s", "").length() + " chars");
            qn.put("answer." + ids.get(i), answers.get(i));
            qn.put("notes." + ids.get(i), notes.get(i));
            qn.put("image." + ids.get(i), images.get(i));
        }
        change(qn, "pending", "no", "questionnaire " + qn.get("id"));
        return ok();
    }

    Object driverSchedule(String action, Req q) {
        Rec d = signedDriver(q);
        if (d == null) return fail("Invalid driver");
        String code = d.get("drv_code");
        String today = LocalDate.now().format(dateFormat), tomorrow = LocalDate.now().plusDays(1).format(dateFormat);
        switch (action) {
            case "GetMessages": {
                Map<String, Object> reply = ok();
                reply.put("clockstatus", d.get("clock"));
                reply.put("assignvehicle", d.getOrDefault("assignvehicle", ""));
                return reply;
            }
            case "getPendingSchedule_List": {
                List<String> open = List.of("9", "5", "10", "6", "2");
                List<Rec> own = tripsOf(t -> t.get("drv_id").equals(code) && t.get("date").equals(today) && open.contains(t.get("status")));
                List<Rec> team = tripsOf(t -> t.get("partner").equals(code) && t.get("date").equals(today) && open.contains(t.get("status")));
                Map<String, Object> reply = own.isEmpty() ? fail("No Call Assigned") : ok();
                reply.put("status2", team.isEmpty() ? "false" : "true");
                reply.put("userdata", own);
                reply.put("userdata2", team);
                return reply;
            }
            case "getnextday_List": {
                List<Rec> own = tripsOf(t -> t.get("drv_id").equals(code) && t.get("date").equals(tomorrow));
                if (own.isEmpty()) return fail("No trips scheduled for tomorrow");
                return ok("userdata", own);
            }
            case "getpay_detail": {
                Rec pay = find(pays, "driver", code);
                if (pay == null) return fail("No pay details");
                Map<String, String> data = new LinkedHashMap<>(pay);
                data.remove("driver");
                return ok("data", data);
            }
            case "updateCurrentTrip_Status": {
                Rec t = ownTrip(code, q);
                if (t == null) return fail("Invalid trip");
                change(t, "status", q.get("tripstatus"), "trip " + t.get("tdid"));
                for (String k : List.of("comments", "paperwork", "personal_belonging", "medication", "startMilage", "endMilage")) {
                    if (q.p.containsKey(k)) change(t, k, q.get(k), "trip " + t.get("tdid"));
                }
                return ok();
            }
            case "updateAcknowledge_status": {
                Rec t = ownTrip(code, q);
                if (t == null || !t.get("status").equals("9")) return fail("Trip can't be acknowledged");
                change(t, "status", "5", "trip " + t.get("tdid"));
                change(t, "acknowledge_status", "1", "trip " + t.get("tdid"));
                return ok();
            }
            case "denytrip_status": {
                Rec t = ownTrip(code, q);
                if (t == null) return fail("Invalid trip");
                change(t, "drv_id", "", "trip " + t.get("tdid"));
                return ok();
            }
            case "updateDriver_Location":
                log("STATE driver " + code + " position " + q.get("latitude") + "," + q.get("longitude"));
                positions.add(code + " " + q.get("latitude") + "," + q.get("longitude"));
                return ok();
            default: return fail("unknown action");
        }
    }

    Object driverMessage(Req q) {
        Rec d = find(drivers, "drv_code", q.get("driverID"));
        if (d == null || q.get("driverMessage").isEmpty()) return fail("Message not stored");
        log("STATE driver " + d.get("drv_code") + " message '" + q.get("driverMessage") + "'");
        messages.add(d.get("drv_code") + " " + q.get("driverMessage"));
        return ok();
    }

    Object registration(Req q) {
        registrations.put(q.get("udid"), q.get("reg_id"));
        log("STATE registration udid=" + q.get("udid") + " reg_id=" + q.get("reg_id"));
        return ok();
    }

    Object signature(String kind, Req q) {
        Rec d = signedDriver(q);
        byte[] file = q.files.get("myFile");
        if (d == null || file == null) return fail("Signature not stored");
        if (q.p.containsKey("timesheet_id")) {
            Rec pay = find(pays, "timesheet_id", q.get("timesheet_id"));
            if (pay == null || !pay.get("driver").equals(d.get("drv_code"))) return fail("Invalid timesheet");
            log("STATE timesheet " + pay.get("timesheet_id") + " signature " + file.length + " bytes");
            uploads.put("timesheet " + pay.get("timesheet_id") + " signature", file);
            change(pay, "confirmed", "1", "timesheet " + pay.get("timesheet_id"));
            return ok();
        }
        Rec t = ownTrip(d.get("drv_code"), q);
        if (t == null) return fail("Invalid trip");
        log("STATE trip " + t.get("tdid") + " " + kind + " signature " + file.length + " bytes");
        uploads.put("trip " + t.get("tdid") + " " + kind + " signature", file);
        return ok();
    }

    Object receipt(Req q) {
        Rec d = signedDriver(q);
        byte[] file = q.files.get("myFile");
        if (d == null || file == null || file.length == 0) return fail("Receipt not stored");
        log("STATE driver " + d.get("drv_code") + " receipt " + file.length + " bytes");
        uploads.put("driver " + d.get("drv_code") + " receipt " + uploads.size(), file);
        return ok();
    }

    // ---- helpers ----

    Rec signedDriver(Req q) {
        Rec d = find(drivers, "drv_code", q.get("driverID"));
        if (d == null || !d.get("username").equals(q.get("username")) || !d.get("password").equals(q.get("password"))) return null;
        return d;
    }

    Rec ownTrip(String code, Req q) {
        Rec t = find(trips, "tdid", q.get("tripID"));
        return t != null && t.get("drv_id").equals(code) ? t : null;
    }

    List<Rec> tripsOf(java.util.function.Predicate<Rec> which) {
        return trips.stream().filter(which).collect(Collectors.toList());
    }

    static Rec find(List<Rec> records, String key, String value) {
        for (Rec r : records) if (value.equals(r.get(key))) return r;
        return null;
    }

    static void change(Rec r, String key, String value, String what) {
        log("STATE " + what + " " + key + " " + r.getOrDefault(key, "") + " -> " + value);
        r.put(key, value);
    }

    static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "true");
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static Map<String, Object> fail(String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "false");
        m.put("error", error);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List) return ((List<?>) o).stream().map(StandInServer::json).collect(Collectors.joining(",", "[", "]"));
        StringBuilder s = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }

    // ---- parsing what the app sends ----

    static void parseForm(String text, Map<String, String> into) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        log("REQUEST " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery());
        Req q = new Req();
        parseForm(ex.getRequestURI().getRawQuery(), q.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1), q);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), q.p);
        }
        return q;
    }

    static void parseMultipart(byte[] body, byte[] boundary, Req q) {
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            byte[] content = java.util.Arrays.copyOfRange(body, start + split + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) q.files.put(name, content);
            else q.p.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
    }

    static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("port", "8443"));
        char[] pass = System.getProperty("storepass", "changeit").toCharArray();
        StandInServer state = new StandInServer(readSeed(System.getProperty("seed", "stubs/seed.txt")));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("keystore", "target/stub-keystore.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try {
                byte[] reply = json(state.answer(ex.getRequestURI().getPath(), parse(ex))).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, reply.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply);
                }
            } catch (RuntimeException e) {
                log("ERROR " + e);
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
        log("listening on port " + server.getAddress().getPort());
    }
}
