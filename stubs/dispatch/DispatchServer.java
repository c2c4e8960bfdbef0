/*
 * STAND-IN for the dispatch server, which can't be had here. It is not the real server: a small program on
 * the JDK alone that keeps accounts, vehicles and trips in memory, seeded at its start, and answers only the
 * calls that the driver app's ApiClient makes, computing every answer from that data.
 *
 * Run it alone:  java stubs/dispatch/DispatchServer.java [port] [latestVersionCode] [minRequiredVersionCode]
 * Seeded accounts (user / password): amb01 / amb01pass, tow01 / tow01pass, slide01 / slide01pass (drivers),
 * admin / admin1234 (admin), dispatch / dispatch1234 (dispatcher).
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DispatchServer {
    static final long ONLINE_MS = 5 * 60_000L;
    static final Map<String, String> TYPE_LABELS = Map.of("ambulance", "รถพยาบาล", "tow", "รถยก", "slide", "รถสไลด์");
    static final Map<String, String> STATUS_LABELS = Map.of(
            "pending", "รอจ่ายรถ", "assigned", "จ่ายงานแล้ว", "accepted", "รับงานแล้ว",
            "enroute_pickup", "กำลังไปจุดรับ", "arrived_pickup", "ถึงจุดรับ", "transporting", "กำลังไปปลายทาง",
            "arrived_hospital", "ถึงปลายทาง", "completed", "เสร็จสิ้น", "cancelled", "ยกเลิก");
    static final Map<String, String> VEHICLE_STATUS_LABELS = Map.of(
            "available", "พร้อมรับงาน", "assigned", "ถูกจ่ายงาน", "active_trip", "กำลังทำงาน");
    static final Map<String, String> ACTION_LABELS = Map.of(
            "accept", "รับงาน", "driver_cancel", "ปฏิเสธรับงาน", "enroute_pickup", "เริ่มเดินทางไปจุดรับ",
            "arrived_pickup", "ถึงจุดรับ", "transporting", "รับแล้ว เริ่มไปปลายทาง", "arrived_hospital", "ถึงปลายทาง",
            "completed", "ปิดงาน");
    /** The actions that each trip status allows, in the order the driver sees them. */
    static final Map<String, List<String>> ALLOWED = Map.of(
            "assigned", List.of("accept", "driver_cancel"),
            "accepted", List.of("enroute_pickup", "driver_cancel"),
            "enroute_pickup", List.of("arrived_pickup"),
            "arrived_pickup", List.of("transporting"),
            "transporting", List.of("arrived_hospital"),
            "arrived_hospital", List.of("completed"));

    static final class Account {
        final String username, password, name, role;
        final Vehicle vehicle;
        Account(String username, String password, String name, String role, Vehicle vehicle) {
            this.username = username; this.password = password; this.name = name; this.role = role; this.vehicle = vehicle;
        }
    }

    static final class Vehicle {
        final int id;
        final String code, plate, name, type;
        Double lat, lng;
        long lastSeen;
        Vehicle(int id, String code, String plate, String name, String type) {
            this.id = id; this.code = code; this.plate = plate; this.name = name; this.type = type;
        }
    }

    static final class Trip {
        int id;
        String no, caseType, status = "pending", customerName, customerPhone, pickup, destination;
        String scheduled = "", serviceType = "", caseNote = "", patientDetail = "";
        double pickupLat, pickupLng, destLat, destLng;
        boolean allowIntermediate;
        long createdAt, assignedAt, completedAt;
        Vehicle vehicle;
        final Set<Vehicle> everAssigned = new LinkedHashSet<>();
        final List<byte[]> photos = new ArrayList<>();
    }

    private final HttpServer server;
    private final int latestVersionCode, minRequiredVersionCode;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Vehicle> vehicles = new ArrayList<>();
    private final List<Trip> trips = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();

    public DispatchServer(int port, int latestVersionCode, int minRequiredVersionCode) throws IOException {
        this.latestVersionCode = latestVersionCode;
        this.minRequiredVersionCode = minRequiredVersionCode;
        seed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DispatchServer s = new DispatchServer(port, args.length > 1 ? Integer.parseInt(args[1]) : 2,
                args.length > 2 ? Integer.parseInt(args[2]) : 2);
        System.out.println("Dispatch server stand-in on http://127.0.0.1:" + s.port());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized String tripStatus(int tripId) { return trip(tripId).status; }

    public synchronized int photoCount(int tripId) { return trip(tripId).photos.size(); }

    private void seed() {
        long now = System.currentTimeMillis(), day = 86_400_000L;
        Vehicle amb = vehicle(1, "AMB-01", "1กข 1234", "รถพยาบาล 1", "ambulance", 13.7563, 100.5018);
        Vehicle tow = vehicle(2, "TOW-01", "2ขค 5678", "รถยก 1", "tow", 13.7300, 100.5200);
        Vehicle slide = vehicle(3, "SLD-01", "3คง 9012", "รถสไลด์ 1", "slide", 13.8000, 100.5500);
        accounts.add(new Account("amb01", "amb01pass", "สมชาย ใจดี", "driver", amb));
        accounts.add(new Account("tow01", "tow01pass", "สมศักดิ์ ยกเก่ง", "driver", tow));
        accounts.add(new Account("slide01", "slide01pass", "สมหมาย สไลด์ดี", "driver", slide));
        accounts.add(new Account("admin", "admin1234", "ผู้ดูแลระบบ", "admin", null));
        accounts.add(new Account("dispatch", "dispatch1234", "เจ้าหน้าที่ศูนย์สั่งการ", "dispatcher", null));

        Trip done = trip(1, "EMS-0001", "ambulance", "คุณสมใจ รักดี", "0811111111", "ชุมชนริมคลอง ซอย 5", 13.7450, 100.5100,
                "โรงพยาบาลกลาง", 13.7520, 100.5080, now - 2 * day);
        done.everAssigned.add(amb);
        done.assignedAt = now - 2 * day + 600_000L;
        done.status = "completed";
        done.completedAt = now - 2 * day + 5_400_000L;
        Trip assigned = trip(2, "EMS-0002", "ambulance", "คุณมานี มีสุข", "0822222222", "หมู่บ้านสุขใจ เลขที่ 9", 13.7600, 100.4900,
                "โรงพยาบาลศูนย์", 13.7700, 100.5300, now - 600_000L);
        assigned.serviceType = "รับส่งผู้ป่วยนัดหมาย";
        assigned.scheduled = format(now + 3_600_000L);
        assigned.allowIntermediate = true;
        assigned.patientDetail = "ผู้ป่วยหญิง 72 ปี นั่งรถเข็น";
        assign(assigned, amb, now - 300_000L);
        Trip towTrip = trip(3, "TOW-0003", "tow", "คุณวีระ ขับดี", "0833333333", "ถนนพระราม 4 หน้าตลาด", 13.7250, 100.5400,
                "อู่ช่างเอก", 13.7150, 100.5600, now - 900_000L);
        towTrip.caseNote = "รถเก๋งสีขาว สตาร์ทไม่ติด";
        Trip slideTrip = trip(4, "SLD-0004", "slide", "คุณปรีชา ใจเย็น", "0844444444", "ทางด่วนขาออก กม. 12", 13.8200, 100.5700,
                "ศูนย์บริการรถยนต์", 13.8400, 100.5900, now - 120_000L);
        slideTrip.caseNote = "รถกระบะ ล้อหน้าเสียหาย";
    }

    private Vehicle vehicle(int id, String code, String plate, String name, String type, double lat, double lng) {
        Vehicle v = new Vehicle(id, code, plate, name, type);
        v.lat = lat;
        v.lng = lng;
        vehicles.add(v);
        return v;
    }

    private Trip trip(int id, String no, String caseType, String customer, String phone, String pickup, double pickupLat,
                      double pickupLng, String destination, double destLat, double destLng, long createdAt) {
        Trip t = new Trip();
        t.id = id; t.no = no; t.caseType = caseType; t.customerName = customer; t.customerPhone = phone;
        t.pickup = pickup; t.pickupLat = pickupLat; t.pickupLng = pickupLng;
        t.destination = destination; t.destLat = destLat; t.destLng = destLng; t.createdAt = createdAt;
        trips.add(t);
        return t;
    }

    private Trip trip(int id) {
        return trips.stream().filter(t -> t.id == id).findFirst().orElseThrow();
    }

    private static void assign(Trip t, Vehicle v, long at) {
        t.vehicle = v;
        t.status = "assigned";
        t.assignedAt = at;
        t.everAssigned.add(v);
    }

    /** The trip the vehicle holds: assigned to it and neither completed, cancelled nor given back. */
    private Trip currentTrip(Vehicle v) {
        return trips.stream().filter(t -> t.vehicle == v && ALLOWED.containsKey(t.status)).findFirst().orElse(null);
    }

    // ── requests ───────────────────────────────────────────────────

    static final class Refusal extends RuntimeException {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = route(ex, ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/api/".length()), body);
            }
        } catch (Refusal r) {
            code = r.code;
            answer = Map.of("message", r.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            answer = Map.of("message", "คำขอไม่ถูกต้อง: " + e.getMessage());
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Object route(HttpExchange ex, String call, byte[] body) {
        if (call.equals("POST login")) return login(Json.parse(new String(body, StandardCharsets.UTF_8)));
        if (call.equals("GET app/version")) return appVersion(ex);
        Account me = account(ex);
        if (call.equals("GET me")) return profile(me);
        if (call.equals("POST logout")) return logout(ex, me);
        if (call.equals("GET admin/dashboard")) return dashboard(ex, me);
        Vehicle v = me.vehicle;
        if (v == null) throw new Refusal(403, "บัญชีนี้ไม่ได้ผูกกับรถ");
        if (call.equals("GET driver/state")) return state(v);
        if (call.equals("POST driver/gps")) return ping(v, Json.parse(new String(body, StandardCharsets.UTF_8)));
        if (call.equals("GET driver/history")) return history(v);
        Matcher m = Pattern.compile("POST driver/trips/(\\d+)/action").matcher(call);
        if (m.matches()) return tripAction(ex, v, Integer.parseInt(m.group(1)), body);
        throw new Refusal(404, "ไม่พบ " + call);
    }

    private Account account(HttpExchange ex) {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Account a = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (a == null) throw new Refusal(401, "เซสชันหมดอายุ กรุณาเข้าสู่ระบบใหม่");
        return a;
    }

    private Object login(Map<String, Object> in) {
        String user = String.valueOf(in.getOrDefault("username", "")).trim();
        String pass = String.valueOf(in.getOrDefault("password", ""));
        if (user.isEmpty() || pass.isEmpty()) throw new Refusal(422, "กรุณากรอกชื่อผู้ใช้และรหัสผ่าน");
        Account a = accounts.stream().filter(x -> x.username.equals(user) && x.password.equals(pass)).findFirst()
                .orElseThrow(() -> new Refusal(401, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง"));
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return map("token", token, "user", profile(a));
    }

    private static Map<String, Object> profile(Account a) {
        return map("username", a.username, "name", a.name, "role", a.role,
                "vehicle_code", a.vehicle == null ? null : a.vehicle.code);
    }

    private Object logout(HttpExchange ex, Account me) {
        tokens.remove(ex.getRequestHeaders().getFirst("Authorization").substring(7));
        Trip held = me.vehicle == null ? null : currentTrip(me.vehicle);
        if (held != null) giveBack(held);
        return map("ok", true);
    }

    private static void giveBack(Trip t) {
        t.vehicle = null;
        t.status = "pending";
    }

    private Object appVersion(HttpExchange ex) {
        return map("latest_version_code", latestVersionCode, "latest_version_name", "0.1." + (latestVersionCode - 1),
                "min_required_version_code", minRequiredVersionCode,
                "apk_url", base(ex) + "/downloads/driver-" + latestVersionCode + ".apk",
                "release_notes", latestVersionCode > 2 ? "ปรับปรุงการส่งตำแหน่งและการแจ้งเตือนงาน" : "",
                "force_update", false);
    }

    private Object state(Vehicle v) {
        Trip t = currentTrip(v);
        List<Object> actions = new ArrayList<>();
        if (t != null) {
            for (String a : ALLOWED.get(t.status)) actions.add(map("action", a, "label", ACTION_LABELS.get(a)));
        }
        String vehicleStatus = vehicleStatus(t);
        Map<String, Object> vehicle = map("text", v.code + " / " + v.plate, "type", v.type, "type_label", TYPE_LABELS.get(v.type),
                "status", vehicleStatus, "status_label", VEHICLE_STATUS_LABELS.get(vehicleStatus),
                "online_status", online(v) ? "online" : "offline", "last_seen_at", format(v.lastSeen));
        Map<String, Object> trip = t == null ? null : map("id", t.id, "trip_no", t.no, "case_type", t.caseType,
                "case_type_label", TYPE_LABELS.get(t.caseType), "status", t.status, "status_label", STATUS_LABELS.get(t.status),
                "assigned_at", format(t.assignedAt), "pickup_address", t.pickup, "pickup_lat", t.pickupLat,
                "pickup_lng", t.pickupLng, "destination_label", t.destination, "destination_lat", t.destLat,
                "destination_lng", t.destLng, "scheduled_pickup_at", blankToNull(t.scheduled),
                "service_type_label", blankToNull(t.serviceType), "allow_intermediate_jobs", t.allowIntermediate,
                "case_note", blankToNull(t.caseNote), "patient_detail_text", blankToNull(t.patientDetail));
        return map("vehicle", vehicle, "trip", trip, "actions", actions,
                "state_refresh_seconds", t == null ? 30 : t.status.equals("assigned") ? 8 : 15,
                "gps_interval_seconds", gpsInterval(t));
    }

    /** Pings come often while a trip is moving, seldom when the vehicle waits. */
    private static int gpsInterval(Trip t) {
        if (t == null) return 180;
        return t.status.equals("assigned") || t.status.equals("accepted") ? 60 : 30;
    }

    /** A vehicle's status follows the trip it holds. */
    private static String vehicleStatus(Trip t) {
        return t == null ? "available" : t.status.equals("assigned") ? "assigned" : "active_trip";
    }

    private Object ping(Vehicle v, Map<String, Object> in) {
        v.lat = ((Number) in.get("lat")).doubleValue();
        v.lng = ((Number) in.get("lng")).doubleValue();
        v.lastSeen = System.currentTimeMillis();
        return map("ok", true, "online_status", "online", "interval_seconds", gpsInterval(currentTrip(v)));
    }

    private Object tripAction(HttpExchange ex, Vehicle v, int tripId, byte[] body) {
        Trip t = currentTrip(v);
        if (t == null || t.id != tripId) throw new Refusal(409, "งานนี้ไม่ได้จ่ายให้รถคันนี้แล้ว");
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String action;
        byte[] photo = null;
        if (type.startsWith("multipart/form-data")) {
            Map<String, byte[]> parts = Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9));
            action = new String(parts.getOrDefault("action", new byte[0]), StandardCharsets.UTF_8);
            photo = parts.get("photo");
        } else {
            action = String.valueOf(Json.parse(new String(body, StandardCharsets.UTF_8)).get("action"));
        }
        if (!ALLOWED.get(t.status).contains(action)) {
            throw new Refusal(409, "ทำรายการ \"" + ACTION_LABELS.getOrDefault(action, action) + "\" ไม่ได้ในสถานะ "
                    + STATUS_LABELS.get(t.status));
        }
        if (photo != null) t.photos.add(photo);
        if (action.equals("driver_cancel")) giveBack(t);
        else t.status = action.equals("accept") ? "accepted" : action;
        if (action.equals("completed")) t.completedAt = System.currentTimeMillis();
        return map("ok", true, "trip_id", t.id, "status", t.status, "status_label", STATUS_LABELS.get(t.status));
    }

    private Object history(Vehicle v) {
        List<Object> list = new ArrayList<>();
        trips.stream().filter(t -> t.everAssigned.contains(v))
                .sorted(Comparator.comparingLong((Trip t) -> t.assignedAt).reversed())
                .forEach(t -> list.add(map("trip_id", t.id, "trip_no", t.no, "case_type", t.caseType,
                        "case_type_label", TYPE_LABELS.get(t.caseType), "status", t.status,
                        "status_label", STATUS_LABELS.get(t.status), "pickup_address", t.pickup,
                        "destination_label", t.destination, "scheduled_pickup_at", blankToNull(t.scheduled),
                        "created_at", format(t.createdAt), "completed_at", format(t.completedAt))));
        return map("trips", list);
    }

    private Object dashboard(HttpExchange ex, Account me) {
        boolean admin = me.role.equals("admin");
        if (!admin && !me.role.equals("dispatcher")) throw new Refusal(403, "เฉพาะผู้ดูแลระบบหรือศูนย์สั่งการ");
        Map<String, Object> counts = map("online_vehicles", vehicles.stream().filter(this::online).count(),
                "total_vehicles", vehicles.size(),
                "online_ambulance_vehicles", onlineOfType("ambulance"), "online_tow_vehicles", onlineOfType("tow"),
                "online_slide_vehicles", onlineOfType("slide"),
                "pending_trips", trips.stream().filter(t -> t.status.equals("pending")).count(),
                "assigned_trips", trips.stream().filter(t -> t.status.equals("assigned")).count(),
                "active_trips", trips.stream().filter(t -> ALLOWED.containsKey(t.status) && !t.status.equals("assigned")).count());
        List<Object> pending = new ArrayList<>();
        trips.stream().filter(t -> t.status.equals("pending")).sorted(Comparator.comparingLong((Trip t) -> t.createdAt).reversed())
                .forEach(t -> pending.add(map("id", t.id, "trip_no", t.no, "case_type", t.caseType,
                        "case_type_label", TYPE_LABELS.get(t.caseType), "status", t.status,
                        "status_label", STATUS_LABELS.get(t.status), "customer_name", t.customerName,
                        "customer_phone", t.customerPhone, "pickup_address", t.pickup,
                        "destination_label", t.destination, "created_at", format(t.createdAt))));
        List<Object> fleet = new ArrayList<>();
        for (Vehicle v : vehicles) {
            Trip t = currentTrip(v);
            String status = vehicleStatus(t);
            fleet.add(map("id", v.id, "vehicle_code", v.code, "plate_no", v.plate, "display_name", v.name,
                    "vehicle_type", v.type, "vehicle_type_label", TYPE_LABELS.get(v.type), "status", status,
                    "status_label", VEHICLE_STATUS_LABELS.get(status), "online_status", online(v) ? "online" : "offline",
                    "online_status_label", online(v) ? "ออนไลน์" : "ออฟไลน์", "last_seen_at", format(v.lastSeen),
                    "current_trip_no", t == null ? null : t.no, "mission_distance_label", missionDistance(v, t)));
        }
        String base = base(ex);
        Map<String, Object> links = map("create_ambulance", base + "/admin/trips/create?case_type=ambulance",
                "create_tow", base + "/admin/trips/create?case_type=tow",
                "create_slide", base + "/admin/trips/create?case_type=slide");
        if (admin) {
            links.put("vehicles", base + "/admin/vehicles");
            links.put("create_vehicle", base + "/admin/vehicles/create");
        }
        return map("user", map("name", me.name, "role", me.role), "counts", counts, "pending_trips", pending,
                "vehicles", fleet, "links", links);
    }

    private long onlineOfType(String type) {
        return vehicles.stream().filter(v -> v.type.equals(type) && online(v)).count();
    }

    private boolean online(Vehicle v) {
        return v.lastSeen > 0 && System.currentTimeMillis() - v.lastSeen < ONLINE_MS;
    }

    /** From the vehicle to the pickup until the patient or car is on board, then to the destination. */
    private static String missionDistance(Vehicle v, Trip t) {
        if (t == null || v.lat == null || v.lng == null) return null;
        boolean onBoard = t.status.equals("transporting") || t.status.equals("arrived_hospital");
        double lat = onBoard ? t.destLat : t.pickupLat, lng = onBoard ? t.destLng : t.pickupLng;
        double dLat = Math.toRadians(lat - v.lat), dLng = Math.toRadians(lng - v.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(v.lat)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return String.format("%.1f กม.", 2 * 6371.0 * Math.asin(Math.sqrt(h)));
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static String format(long millis) {
        return millis == 0 ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    private static String blankToNull(String s) { return s == null || s.isEmpty() ? null : s; }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ── formats ─────────────────────────────────────────────────────

    /** JSON for the answers, and the flat objects that the app sends. */
    static final class Json {
        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof String s) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : s.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (v instanceof Map<?, ?> m) {
                List<String> items = new ArrayList<>();
                m.forEach((k, x) -> items.add(write(k) + ":" + write(x)));
                return "{" + String.join(",", items) + "}";
            }
            if (v instanceof List<?> l) {
                List<String> items = new ArrayList<>();
                l.forEach(x -> items.add(write(x)));
                return "[" + String.join(",", items) + "]";
            }
            return String.valueOf(v);
        }

        /** A flat object of strings, numbers, booleans and nulls. */
        static Map<String, Object> parse(String text) {
            Map<String, Object> out = new LinkedHashMap<>();
            Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.+]+)").matcher(text);
            while (m.find()) {
                String raw = m.group(2);
                Object value = m.group(3) != null ? unescape(m.group(3))
                        : raw.equals("null") ? null : raw.equals("true") || raw.equals("false") ? (Object) Boolean.valueOf(raw)
                        : (Object) Double.valueOf(raw);
                out.put(unescape(m.group(1)), value);
            }
            return out;
        }

        private static String unescape(String s) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(++i);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }
    }

    /** The named parts of a multipart/form-data body. */
    static final class Multipart {
        static Map<String, byte[]> parse(byte[] body, String boundary) {
            Map<String, byte[]> parts = new HashMap<>();
            // ISO-8859-1 maps each byte to one char, so a photo's bytes come back unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }
    }
}
