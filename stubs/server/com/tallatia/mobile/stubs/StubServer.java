// Stand-in for the app's servers (authorize, binary and verification APIs, files, lookup, data gateway, web app):
// one HTTPS server on 127.0.0.1:443 that keeps state per run and answers from its requests and a data file.
package com.tallatia.mobile.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Hosts are told apart by the Host header (region variants such as authorize-api-eu included).
 * Token keys: "a" authorize-api, "v" verification-api, "g" gateway installation, "s" gateway single-use.
 */
public class StubServer {

    /** One request as it reached the server; code is the status it was answered with. */
    public static class Req {
        public final String method, host, path, auth, body;
        public final Map<String, String> query;
        public int code = 200;

        Req(String method, String host, String path, Map<String, String> query, String auth, String body) {
            this.method = method; this.host = host; this.path = path; this.query = query; this.auth = auth; this.body = body;
        }

        public JsonObject json() {
            return new JsonParser().parse(body).getAsJsonObject();
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query.isEmpty() ? "" : "?" + query) + " -> " + code;
        }
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private static class Upload {
        boolean sync;
        String token, file;
        JsonObject decl, rec;
        JsonElement fileMeta;
        List<String> hashes = new ArrayList<>();
        TreeMap<Integer, String> parts = new TreeMap<>();
    }

    /** Lifetime in seconds of the tokens issued from now on (the app keeps a token until 300 s before its end). */
    public long ttl = 3600;
    private final JsonObject data;
    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<Req> log = new CopyOnWriteArrayList<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>(), otps = new HashMap<>(), installs = new HashMap<>();
    private final Map<String, String> lastOtp = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Set<String>> used = new HashMap<>();
    private final Map<String, Integer> stepsDone = new HashMap<>();
    private final Map<String, List<JsonObject>> stored = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    /** Starts the server with the partner applications of dataFile; TLS key from stubs/certs/server.p12. */
    public static StubServer start(File dataFile) throws Exception {
        return new StubServer(new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), UTF_8)).getAsJsonObject());
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data/partners.json"));
        System.out.println("stub: listening on 127.0.0.1:443");
    }

    private StubServer(JsonObject data) throws Exception {
        this.data = data;
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream("stubs/certs/server.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx;
        try { // inside Robolectric SunJSSE breaks on Conscrypt's EC parameters: serve with Conscrypt when it is there
            ctx = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null));
        } catch (ClassNotFoundException e) {
            ctx = SSLContext.getInstance("TLS");
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ctx));
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The requests whose path starts with path, oldest first. */
    public List<Req> received(String path) {
        return log.stream().filter(r -> r.path.startsWith(path)).collect(Collectors.toList());
    }

    /** The last one-time code sent to this phone number (as the SMS would show it). */
    public synchronized String otp(String phone) {
        return lastOtp.get(phone);
    }

    /** A file reassembled by BIN /complete, by the id it answered with. */
    public synchronized byte[] file(String id) {
        return files.get(id);
    }

    /**
     * What the server keeps, by kind: session, upload, sync, profile, liveness_test_instructions, installation (gateway), mobile/Data,
     * services/Stats, application/Partner, mobile/PartnerToken.
     */
    public synchronized List<JsonObject> stored(String kind) {
        return new ArrayList<>(stored.getOrDefault(kind, Collections.emptyList()));
    }

    /** Every token issued so far stops being live. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    private void serve(HttpExchange x) throws IOException {
        Headers h = x.getRequestHeaders();
        InputStream in = x.getRequestBody();
        if ("gzip".equalsIgnoreCase(h.getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] a = kv.split("=", 2);
            q.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
        }
        String auth = h.getFirst("Authorization");
        Req r = new Req(x.getRequestMethod(), String.valueOf(h.getFirst("Host")).replaceFirst(":\\d+$", ""),
                x.getRequestURI().getPath(), q, auth == null ? null : auth.substring(auth.indexOf("token=") + 6),
                new String(in.readAllBytes(), UTF_8));
        log.add(r);
        Object out;
        try {
            out = handle(r);
        } catch (Fail f) {
            r.code = f.code;
            out = obj("error", f.getMessage());
        } catch (Exception e) {
            r.code = 400;
            out = obj("error", "BAD_REQUEST", "message", String.valueOf(e));
        }
        if (r.code >= 400 && (r.host.equals("files.example") || r.host.startsWith("web."))) {
            out = page(r.code + " " + out);
        }
        byte[] b = out instanceof byte[] ? (byte[]) out : String.valueOf(out == null ? new JsonArray() : out).getBytes(UTF_8);
        String type = out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
        x.getResponseHeaders().set("Content-Type", out instanceof byte[] ? String.valueOf(URLConnection.guessContentTypeFromName(r.path)) : type);
        x.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
        System.out.println("stub: " + r);
    }

    private synchronized Object handle(Req r) throws Exception {
        String h = r.host;
        JsonObject b = r.body.trim().startsWith("{") ? r.json() : new JsonObject();
        if (h.startsWith("authorize-api")) {
            return authorize(r, b);
        }
        if (h.startsWith("bin-api")) {
            Upload u = uploads.get(s(b, "upload_token"));
            if (u == null) {
                throw new Fail(404, "UPLOAD_TOKEN_UNKNOWN");
            }
            if (!u.sync) { // data-sync uploads are made without a service token
                need("a", r.auth);
            }
            if (at(r, "POST files")) {
                if (u.file != null) {
                    throw new Fail(409, "UPLOAD_ALREADY_COMPLETE");
                }
                u.fileMeta = b.has("meta") ? b.get("meta") : u.fileMeta;
                if (b.has("content")) {
                    String v = s(b.getAsJsonObject("content"), "value"), full = s(u.decl, "full_hash");
                    if (v == null || full != null && !full.equalsIgnoreCase(sha(v))) {
                        throw new Fail(400, "HASH_MISMATCH");
                    }
                    return store(u, v);
                }
                JsonObject o = new JsonObject();
                JsonArray ok = new JsonArray(), bad = new JsonArray();
                for (JsonElement e : b.getAsJsonArray("chunks")) {
                    JsonObject c = e.getAsJsonObject();
                    String i = s(c, "chunk_index"), d = s(c, "chunk_data");
                    int k = Integer.parseInt(i);
                    if (k < u.hashes.size() && d != null && u.hashes.get(k).equalsIgnoreCase(sha(d))) {
                        u.parts.put(k, d);
                        ok.add(i);
                    } else {
                        bad.add(i);
                    }
                }
                o.add("success_chunk_ids", ok);
                o.add("failed_chunk_index", bad);
                return o;
            }
            if (at(r, "POST complete")) {
                if (u.file != null) {
                    return u.rec;
                }
                if (u.hashes.isEmpty() || u.parts.size() != u.hashes.size()) {
                    throw new Fail(409, "CHUNKS_MISSING");
                }
                String all = String.join("", u.parts.values());
                if (all.length() != u.decl.get("file_size").getAsInt() || !sha(all).equalsIgnoreCase(s(u.decl, "full_hash"))) {
                    throw new Fail(400, "HASH_MISMATCH");
                }
                return store(u, all);
            }
        } else if (h.startsWith("verification-api")) {
            if (at(r, "GET service/token")) {
                return token("v");
            }
            need("v", r.auth);
            if (seg(r, 0).equals("applications")) {
                JsonObject app = app(seg(r, 1)), e = entry(app, null);
                if (at(r, "GET applications/*")) {
                    return e;
                }
                if (at(r, "GET applications/*/themes")) {
                    return app.get("themes");
                }
                if (at(r, "GET applications/*/fields")) {
                    return e.get("verification_form");
                }
                if (at(r, "GET applications/*/attachments")) {
                    return e.get("document_groups");
                }
            }
        } else if (h.equals("files.example")) {
            if (at(r, "GET translations/*")) {
                JsonElement t = app(seg(r, 1).replaceFirst("\\.json$", "")).get("translations");
                if (t != null) {
                    return t;
                }
            }
            if (at(r, "GET modules/*/*")) { // a zip of the step's pages, index.html at its root
                JsonObject sc = get(data, "partner_scripts", seg(r, 1));
                for (JsonElement e : sc == null ? new JsonArray() : sc.getAsJsonObject("workflow").getAsJsonArray("steps")) {
                    JsonObject st = e.getAsJsonObject();
                    if ((s(st, "name") + ".zip").equals(seg(r, 2)) && st.has("pages")) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        try (ZipOutputStream z = new ZipOutputStream(bo)) {
                            for (Map.Entry<String, JsonElement> p : st.getAsJsonObject("pages").entrySet()) {
                                z.putNextEntry(new ZipEntry(p.getKey()));
                                z.write(p.getValue().getAsString().getBytes(UTF_8));
                            }
                        }
                        return bo.toByteArray();
                    }
                }
            }
            JsonObject st = data.getAsJsonObject("static");
            if (r.method.equals("GET") && st != null && st.has(r.path.substring(1))) {
                return Base64.getDecoder().decode(st.get(r.path.substring(1)).getAsString());
            }
        } else if (h.equals("lookup.example") && at(r, "GET autocomplete/*/*/*")) {
            JsonObject ac = data.getAsJsonObject("autocomplete");
            String key = r.path.substring("/autocomplete/".length()), q = r.query.getOrDefault("q", "").toLowerCase();
            if (ac != null && ac.has(key)) {
                JsonArray out = new JsonArray();
                for (JsonElement e : ac.getAsJsonArray(key)) {
                    if (e.getAsString().toLowerCase().contains(q)) {
                        out.add(e);
                    }
                }
                return out;
            }
        } else if (h.startsWith("gateway.")) {
            return gateway(r, b);
        } else if (h.equals("web.onboarding.example")) {
            if (at(r, "GET init/*")) {
                need("a", seg(r, 1));
                JsonObject sn = sessions.get(seg(r, 1));
                return page("Onboarding" + (sn == null ? "" : " of application " + s(sn, "application_id")));
            }
            if (at(r, "GET sync/*") || at(r, "GET legal/*")) {
                return page(seg(r, 0) + " " + seg(r, 1));
            }
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private Object authorize(Req r, JsonObject b) {
        if (at(r, "GET service/token")) {
            return token("a");
        }
        if (at(r, "POST service/data_sync_token")) {
            return upload(true, b);
        }
        if (at(r, "POST service/data_sync")) {
            String id = s(b, "sync_id");
            if (id == null || uploads.values().stream().noneMatch(u -> u.sync && id.equals(u.file))) {
                throw new Fail(404, "SYNC_FILE_NOT_FOUND");
            }
            JsonObject o = keep("sync", b.deepCopy());
            o.addProperty("received_at", now());
            return o;
        }
        need("a", r.auth);
        if (at(r, "POST validate/application_id")) {
            JsonObject app = app(s(b, "app_code"));
            String ps = s(b, "partner_script_id"), id = s(b, "application_id"), pattern = s(b, "pattern");
            if (ps != null && !ps.isEmpty() && entry(app, ps) == null) {
                throw new Fail(400, "PARTNER_SCRIPT_MISMATCH");
            }
            id = id == null ? "" : id;
            if (pattern != null && !pattern.isEmpty() && !id.isEmpty() && !id.matches(pattern)) {
                throw new Fail(400, "APPLICATION_ID_INVALID");
            }
            return obj("application_id", id, "app_code", s(b, "app_code"));
        }
        if (at(r, "GET applications/*")) {
            JsonObject app = app(seg(r, 1));
            String q = r.query.get("q");
            if (q == null || q.equals("themes")) {
                return app.get(q == null ? "entries" : "themes");
            }
            throw new Fail(400, "UNKNOWN_QUERY");
        }
        if (at(r, "GET partnerscripts/*") || at(r, "GET partnerscripts/workflow/*")) {
            return script(seg(r, r.path.contains("/workflow/") ? 2 : 1));
        }
        if (at(r, "GET service/checkDuplicateAppId/*/*")) {
            script(seg(r, 2));
            JsonObject o = new JsonObject();
            o.addProperty("duplicate", used(seg(r, 2)).contains(seg(r, 3)));
            return o;
        }
        if (at(r, "POST onboarding/session")) {
            String ps = s(b, "partner_script_id"), id = s(b, "application_id");
            JsonObject sc = script(ps), e = entryOf(ps), sn = b.deepCopy(), o = new JsonObject();
            if (id == null || id.isEmpty()) {
                throw new Fail(400, "APPLICATION_ID_MISSING");
            }
            used(ps).add(id);
            sn.addProperty("state", "started");
            sn.add("documents", new JsonArray());
            sessions.put(r.auth, keep("session", sn));
            o.add("application", obj("application_id", id));
            o.addProperty("partner_name", e == null ? null : s(e, "partner_name"));
            o.add("partner_script", sc);
            o.add("onboarding", onboarding(sn));
            o.add("verification_data", b.get("verification_data"));
            return o;
        }
        if (at(r, "GET onboarding/liveness_test_instructions")) {
            List<String> a = new ArrayList<>(Arrays.asList("blink", "smile", "look_front", "look_left", "look_right", "show_id"));
            Collections.shuffle(a, rnd);
            JsonObject o = new JsonObject();
            o.add("instructions", new Gson().toJsonTree(a.subList(0, 3)));
            return keep("liveness_test_instructions", o);
        }
        if (at(r, "POST service/upload_token")) {
            return upload(false, b);
        }
        if (at(r, "GET service/upload_token")) { // declares no hashes: for the single-body upload
            Upload u = new Upload();
            u.decl = new Gson().toJsonTree(r.query).getAsJsonObject();
            u.token = id();
            uploads.put(u.token, u);
            return obj("token", u.token);
        }
        if (at(r, "POST onboarding/upload_complete")) {
            Upload u = uploads.get(s(b, "upload_token"));
            if (u == null || u.sync) {
                throw new Fail(404, "UPLOAD_TOKEN_UNKNOWN");
            }
            if (u.file == null) {
                throw new Fail(409, "UPLOAD_NOT_COMPLETE");
            }
            u.rec.addProperty("onboarding_complete", true);
            if (sessions.containsKey(r.auth)) {
                sessions.get(r.auth).getAsJsonArray("documents").add(u.rec);
            }
            return u.rec;
        }
        if (at(r, "POST onboarding/upload_step_complete")) {
            int n = stepsDone.merge(r.auth, 1, Integer::sum);
            JsonObject o = sessions.getOrDefault(r.auth, new JsonObject());
            o.addProperty("upload_steps_completed", n);
            return o;
        }
        if (at(r, "POST verifications/phone")) {
            String ph = s(b, "phone_number"), ps = s(b, "partner_script_id"), vid = id(), code = String.format("%06d", rnd.nextInt(1000000));
            if (ph == null || !ph.matches("\\+?\\d{8,15}")) {
                throw new Fail(400, "PHONE_NUMBER_INVALID");
            }
            if (ps != null && !ps.isEmpty() && entryOf(ps) == null) {
                throw new Fail(400, "PARTNER_SCRIPT_UNKNOWN");
            }
            long exp = now() + 300;
            int n = 1;
            for (JsonObject v : otps.values()) { // a new code replaces the ones sent before to this number
                if (ph.equals(s(v, "phone_number"))) {
                    v.addProperty("state", "replaced");
                    n++;
                }
            }
            JsonObject v = obj("phone_verification_id", vid, "phone_number", ph, "code", code, "state", "sent");
            v.addProperty("expires", exp);
            v.addProperty("attempts", 0);
            otps.put(vid, v);
            lastOtp.put(ph, code);
            System.out.println("stub: SMS to " + ph + ": your verification code is " + code);
            JsonObject o = obj("phone_verification_id", vid, "phone_number", ph, "mobile_device_id", s(b, "device_id"));
            JsonObject or = obj("phone_number", ph, "otp_source", "sms", "message", "sent");
            or.addProperty("is_sent", true);
            or.addProperty("is_mobile", true);
            or.addProperty("expires_in_seconds", 300);
            or.addProperty("expires_in_time", exp);
            or.addProperty("request_count", n);
            o.add("otp_response", or);
            return o;
        }
        if (at(r, "PUT verifications/phone")) {
            JsonObject v = otps.get(s(b, "phone_verification_id"));
            if (v == null || !"sent".equals(s(v, "state")) || v.get("expires").getAsLong() < now()) {
                throw new Fail(400, "INVALID_SESSION_FLOW");
            }
            if (!s(v, "code").equals(s(b, "verification_code"))) {
                int a = v.get("attempts").getAsInt() + 1;
                v.addProperty("attempts", a);
                if (a >= 5) {
                    v.addProperty("state", "locked");
                }
                throw new Fail(400, "VERIFICATION_CODE_INCORRECT");
            }
            v.addProperty("state", "verified");
            return obj("phone_verification_id", s(v, "phone_verification_id"), "phone_number", s(v, "phone_number"), "status", "verified");
        }
        if (at(r, "POST profiles/client_token/*")) {
            JsonObject o = keep("profile", obj("provider", seg(r, 2), "client_token", id(), "data", r.body));
            return obj("provider", seg(r, 2), "client_token", s(o, "client_token"));
        }
        if (at(r, "GET onboarding/workflows/*")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("partner_scripts").entrySet()) {
                JsonObject w = e.getValue().getAsJsonObject().getAsJsonObject("workflow");
                if (e.getKey().equals(seg(r, 2)) || seg(r, 2).equals(s(w, "id"))) {
                    return script(e.getKey()).get("workflow");
                }
            }
            throw new Fail(404, "WORKFLOW_NOT_FOUND");
        }
        JsonObject sn = sessions.get(r.auth);
        if (r.path.startsWith("/onboarding/session/") || r.path.equals("/onboarding/attachments")) {
            if (sn == null) {
                throw new Fail(404, "SESSION_NOT_FOUND");
            }
            if (at(r, "GET onboarding/session/steps")) {
                return onboarding(sn);
            }
            if (at(r, "POST onboarding/session/completed")) {
                sn.addProperty("state", "completed");
                return onboarding(sn);
            }
            if (at(r, "POST onboarding/attachments")) {
                add(sn, "attachments", b);
                return sn.get("attachments");
            }
            if (at(r, "POST onboarding/session/verifiedphones")) {
                String app = s(b, "application_id");
                if (app != null && !app.equals(s(sn, "application_id"))) {
                    throw new Fail(400, "APPLICATION_ID_MISMATCH");
                }
                for (JsonElement id : b.getAsJsonArray("phone_verification_ids")) {
                    JsonObject v = otps.get(id.getAsString());
                    if (v == null || !"verified".equals(s(v, "state"))) {
                        throw new Fail(400, "PHONE_NOT_VERIFIED");
                    }
                    add(sn, "verified_phones", obj("phone_verification_id", id.getAsString(), "phone_number", s(v, "phone_number")));
                }
                return sn.get("verified_phones");
            }
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private Object gateway(Req r, JsonObject b) {
        if (at(r, "GET Status")) {
            JsonObject o = obj("status", "ok");
            o.addProperty("timestamp", now());
            return o;
        }
        if (at(r, "POST services/Stats")) {
            keep("services/Stats", b);
            return obj("status", "ok");
        }
        if (at(r, "POST service_token/VerifymeInstallation")) {
            String inst = s(b, "installation_id");
            if (entryOf(s(b, "partner_script_id")) == null || inst == null || inst.isEmpty()) {
                throw new Fail(400, "INVALID_INSTALLATION");
            }
            JsonObject o = token("g");
            b.addProperty("service_token", s(o, "token"));
            installs.put(inst, keep("installation", b));
            o.addProperty("service_token", s(o, "token"));
            return o;
        }
        if (at(r, "GET service_token/SingleUseTokenForInstallation/*")) {
            JsonObject i = installs.get(r.query.get("installation_id"));
            if (i == null || !seg(r, 2).equals(s(i, "partner_script_id"))) {
                throw new Fail(404, "INSTALLATION_NOT_FOUND");
            }
            JsonObject o = token("s");
            o.addProperty("ttl", ttl);
            return o;
        }
        String t = r.query.get("service_token");
        Long single = tokens.remove("s" + t);
        if (single == null || single < now()) {
            need("g", t);
        }
        if (at(r, "POST mobile/Data") || at(r, "POST application/Partner") || at(r, "POST mobile/PartnerToken")) {
            keep(r.path.substring(1), b);
            return obj("status", "ok");
        }
        if (at(r, "PUT application/Partner/*")) {
            b.addProperty("application_id", seg(r, 2));
            keep("application/Partner", b);
            return b;
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private JsonObject upload(boolean sync, JsonObject b) {
        Upload u = new Upload();
        u.sync = sync;
        u.decl = b;
        for (JsonElement e : b.has("part_hashes") ? b.getAsJsonArray("part_hashes") : new JsonArray()) {
            u.hashes.add(e.getAsString());
        }
        if (!"base64".equals(s(b, "encoding")) || !"sha256".equals(s(b, "algorithm")) || s(b, "full_hash") == null
                || u.hashes.isEmpty() || sync && s(b, "sync_id") == null) {
            throw new Fail(400, "INVALID_UPLOAD");
        }
        u.token = id();
        uploads.put(u.token, u);
        return obj("token", u.token);
    }

    private JsonObject store(Upload u, String base64) {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        u.file = "file-" + (files.size() + 1);
        files.put(u.file, bytes);
        u.rec = u.decl.deepCopy();
        u.rec.remove("part_hashes");
        u.rec.add("file_meta", u.fileMeta);
        u.rec.addProperty("upload_token", u.token);
        u.rec.addProperty("kind", u.sync ? "sync" : "document");
        u.rec.addProperty("file", u.file);
        u.rec.addProperty("size", bytes.length);
        return keep("upload", u.rec);
    }

    /** The partner script as the app gets it: module pages left out, each module's zip URL filled in. */
    private JsonObject script(String id) {
        JsonObject sc = get(data, "partner_scripts", id);
        if (sc == null) {
            throw new Fail(404, "PARTNER_SCRIPT_NOT_FOUND");
        }
        sc = sc.deepCopy();
        for (JsonElement e : sc.getAsJsonObject("workflow").getAsJsonArray("steps")) {
            JsonObject st = e.getAsJsonObject();
            if (st.remove("pages") != null) {
                st.add("options", obj("react_module_uri", "https://files.example/modules/" + id + "/" + s(st, "name") + ".zip"));
            }
        }
        return sc;
    }

    private JsonObject onboarding(JsonObject session) {
        JsonObject o = obj("state", s(session, "state"));
        o.add("steps", script(s(session, "partner_script_id")).getAsJsonObject("workflow").get("steps"));
        o.add("documents", session.get("documents"));
        return o;
    }

    private JsonObject app(String code) {
        JsonObject a = get(data, "applications", code);
        if (a == null) {
            throw new Fail(404, "APPLICATION_NOT_FOUND");
        }
        return a;
    }

    /** The app's entry for that partner script, or with ps null its entry without data collection. */
    private static JsonObject entry(JsonObject app, String ps) {
        for (JsonElement e : app.getAsJsonArray("entries")) {
            JsonObject o = e.getAsJsonObject();
            if (ps == null ? !o.has("enableDataCollection") || !o.get("enableDataCollection").getAsBoolean()
                    : ps.equals(s(o, "partner_script_id"))) {
                return o;
            }
        }
        return null;
    }

    private JsonObject entryOf(String ps) {
        for (Map.Entry<String, JsonElement> a : data.getAsJsonObject("applications").entrySet()) {
            JsonObject e = ps == null ? null : entry(a.getValue().getAsJsonObject(), ps);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private Set<String> used(String scope) {
        return used.computeIfAbsent(scope, k -> {
            Set<String> ids = new HashSet<>();
            JsonObject u = data.getAsJsonObject("used_application_ids");
            for (JsonElement e : u != null && u.has(k) ? u.getAsJsonArray(k) : new JsonArray()) {
                ids.add(e.getAsString());
            }
            return ids;
        });
    }

    private JsonObject token(String kind) {
        String t = id();
        long n = now();
        tokens.put(kind + t, n + ttl);
        JsonObject o = obj("token", t);
        o.addProperty("timestamp", n);
        o.addProperty("expiration_time", n + ttl);
        return o;
    }

    private void need(String kind, String token) {
        Long end = tokens.get(kind + token);
        if (token == null || end == null || end < now()) {
            throw new Fail(401, "UNAUTHORIZED");
        }
    }

    private JsonObject keep(String kind, JsonObject o) {
        stored.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
        return o;
    }

    private static boolean at(Req r, String pattern) {
        String[] m = pattern.split(" "), t = m[1].split("/"), p = r.path.substring(1).split("/");
        if (!m[0].equals(r.method) || t.length != p.length) {
            return false;
        }
        for (int i = 0; i < t.length; i++) {
            if (!t[i].equals("*") && !t[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    private static String seg(Req r, int i) {
        String[] p = r.path.substring(1).split("/");
        return i < p.length ? p[i] : "";
    }

    private static JsonObject get(JsonObject o, String map, String key) {
        JsonObject m = o.getAsJsonObject(map);
        return key == null || m == null || !m.has(key) ? null : m.getAsJsonObject(key);
    }

    private static String s(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    private static void add(JsonObject o, String key, JsonElement e) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        o.getAsJsonArray(key).add(e);
    }

    private static String page(String text) {
        return "<!doctype html><html><body><p>" + text + "</p></body></html>";
    }

    private static String sha(String s) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
