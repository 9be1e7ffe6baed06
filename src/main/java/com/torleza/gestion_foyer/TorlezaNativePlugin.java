/*
 * Exposes native Android operations to the web layer through Capacitor: a minimal HTTP server for
 * local-network collaboration, plus file saving, PDF printing, anchor storage, a POST to a fixed
 * license endpoint and opening of allow-listed external links. The web side pushes its data into
 * the server with startWifiServer or updateWifiSnapshot, collaborator devices read it and write to
 * it over HTTP, and pullWifiMutations hands the writes they queued back to the web side. All
 * server state (accounts, invitations, tables, tombstones, sessions, queued mutations, revision)
 * is shared between the plugin-call threads and the client-socket threads, and is only touched
 * while holding wifiLock, which is why helpers carry the Locked suffix. Sessions, applied op_uuids
 * and the revision are also written to a JSON file in the app's private storage so they are still
 * there after a restart.
 */
package com.torleza.gestion_foyer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin natif Android TORLEZA : impression PDF, ancres, enregistrement de
 * fichiers, appel du guichet de licences et serveur Wi-Fi local de
 * collaboration.
 *
 * Le serveur Wi-Fi utilise un jeton de session opaque (32 octets aléatoires),
 * une expiration après 5 min d'inactivité / 24 h, des droits par rôle
 * (Lecteur lecture seule, Opérateur pas de suppression), une concurrence
 * optimiste (conflit si base_version périmée) et l'idempotence par op_uuid.
 * L'état (sessions actives + op_uuid appliqués) est persisté dans
 * torleza_wifi_state.json.
 */
@CapacitorPlugin(name = "TorlezaNative")
public class TorlezaNativePlugin extends Plugin {

    // ─── Serveur Wi-Fi ───
    private final Object wifiLock = new Object();
    /**
     * Atomic because the accept loop reads it outside wifiLock; stopWifiServer sets it to false so
     * that loop stops.
     */
    private final AtomicBoolean wifiRunning = new AtomicBoolean(false);
    /**
     * Source of the 32 random bytes behind each session token.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Not null only while the server runs; stopWifiServer closes it and sets it back to null.
     */
    private ServerSocket wifiSocket = null;
    /**
     * Created in startWifiServer; it runs both the accept loop and one task per client connection.
     */
    private ExecutorService wifiPool = null;
    /**
     * Reported in the status JSON; detectLanIp replaces it at each start.
     */
    private String wifiIp = "127.0.0.1";
    /**
     * Holds the port actually bound, which can differ from the requested one when that port is
     * busy.
     */
    private int wifiPort = 47820;

    /**
     * Checked both by activeSessionsLocked, which only filters, and by validateSessionLocked,
     * which also flags the session as revoked.
     */
    private static final long SESSION_IDLE_MS = 5 * 60 * 1000L;            // 5 min d'inactivité
    /**
     * Added to the login time to give each session's expire_le_ms, which is never extended by
     * activity.
     */
    private static final long SESSION_MAX_MS = 24 * 60 * 60 * 1000L;       // 24 h maximum
    private static final int LOGIN_ECHECS_MAX = 5;                          // échecs avant verrouillage
    private static final long LOGIN_VERROU_MS = 15 * 60 * 1000L;            // 15 min de verrouillage
    /**
     * Kept in memory only and never persisted, so a restart clears counters and lockouts. A
     * successful login removes the entry for that identifier.
     */
    private final Map<String, long[]> echecsLogin = new HashMap<>();        // identifiant → {échecs, verrouillé jusqu'à}
    /**
     * These four values hold their defaults until a snapshot provides the matching keys; forfait
     * and etatLicence decide whether collaboration is allowed.
     */
    private String appNom = "TORLEZA";
    private String appVersion = "1.2.0";
    private String forfait = "DECOUVERTE";
    private String etatLicence = "DECOUVERTE_ACTIVE";
    /**
     * Mirror of the web side's data as last pushed in a snapshot, changed in place by collaborator
     * logins, joins and mutations.
     */
    private JSONObject structureObj = new JSONObject();
    private JSONArray comptesArr = new JSONArray();
    private JSONArray invitationsArr = new JSONArray();
    /**
     * Maps a table name to a JSON array of rows, each row identified by its "id" field.
     */
    private JSONObject tablesObj = new JSONObject();
    /**
     * Entries {table, id, deleted_at, deleted_by}, with at most one per table and id once a
     * mutation has gone through them.
     */
    private JSONArray tombstonesArr = new JSONArray();
    /**
     * Sessions are only appended and flagged "revoquee" in memory; revoked or expired entries are
     * dropped only when loadWifiStateLocked rebuilds the array from the file.
     */
    private JSONArray sessionsArr = new JSONArray();
    /**
     * Queue of accepted collaborator writes that the web side has not yet pulled;
     * pullWifiMutations replaces it with an empty array.
     */
    private JSONArray pendingMutationsArr = new JSONArray();
    /**
     * The shown code only adds to this set; it is written to and read back from the state file.
     */
    private final Set<String> appliedOpUuids = new HashSet<>();   // idempotence (historique)
    /**
     * Set when the server changes accounts or invitations itself; while set, a snapshot does not
     * overwrite that array, and pullWifiMutations clears it when it hands the array over.
     */
    private boolean comptesDirty = false;
    private boolean invitationsDirty = false;
    /**
     * Incremented by every applied snapshot and every accepted mutation, and restored as a maximum
     * on load so it never goes backwards.
     */
    private long revision = 1;

    // ═══════════════════════ utilitaires ═══════════════════════

    private String sanitize(String raw, String fallback) {
        // A null input gives the fallback; any other character outside letters, digits, dot,
        // underscore, hyphen and space becomes an underscore.
        if (raw == null) return fallback;
        // Example: "Rapport été.pdf" becomes "Rapport _t_.pdf" because each accented letter is
        // replaced by one underscore.
        String s = raw.replaceAll("[^A-Za-z0-9._\\- ]", "_").trim();
        // Example: "../x" first becomes ".._x", which still contains "..", so the fallback is
        // returned; an input made only of spaces trims to empty and also gives the fallback.
        if (s.isEmpty() || s.contains("..")) return fallback;
        return s;
    }

    /**
     * A new SimpleDateFormat is built on each call because instances are not thread-safe and this
     * runs on several client threads.
     */
    private String nowIsoUtc() {
        // ISO-8601 UTC avec millisecondes
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Forcing UTC is what makes the literal 'Z' in the pattern correct.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * Gives a 64-character lowercase hex string built from 32 random bytes.
     */
    private String randomTokenHex() {
        byte[] b = new byte[32];
        secureRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder(64);
        // Masking with 0xff turns each byte into an int from 0 to 255, so a byte like -1 prints as
        // "ff" and every byte takes exactly two digits.
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }

    private boolean ctEq(String a, String b) {
        // A null or empty side never matches, so an account whose stored hash is empty can never
        // be matched by a blank submission.
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        // MessageDigest.isEqual compares the whole byte arrays instead of stopping at the first
        // byte that differs.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** Compte un échec de connexion ; au 5e, l'identifiant est verrouillé 15 min. Sous wifiLock. */
    private void noterEchecLoginLocked(String ident) {
        // Missing identifiers start at {0, 0}: element 0 counts failures and element 1 holds the
        // lock-until time in epoch milliseconds.
        long[] e = echecsLogin.computeIfAbsent(ident, k -> new long[2]);
        // Example: on the fifth failure the counter goes back to 0 and the lock is set to now +
        // 900000 ms; after the lock ends, five new failures are needed to lock again.
        if (++e[0] >= LOGIN_ECHECS_MAX) {
            e[0] = 0;
            e[1] = System.currentTimeMillis() + LOGIN_VERROU_MS;
        }
    }

    /**
     * Returns the first usable IPv4 address on an up, non-loopback interface whose name starts
     * with wlan, ap, swlan or eth. Otherwise it returns the last site-local IPv4 address seen, and
     * otherwise 127.0.0.1.
     */
    private String detectLanIp() {
        String best = "127.0.0.1";
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                // Interfaces that are down or loopback are skipped before their addresses are
                // listed.
                if (!iface.isUp() || iface.isLoopback()) continue;
                String name = iface.getName() == null ? "" : iface.getName().toLowerCase(Locale.US);
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    // Link-local addresses (169.254.x.x) and loopback addresses are never
                    // returned.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        String ip = a.getHostAddress();
                        if ((name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("eth")) && ip != null) {
                            return ip;
                        }
                        if (ip != null && a.isSiteLocalAddress()) best = ip;
                    }
                }
            }
        } catch (Exception ignored) {}
        return best;
    }

    /**
     * Lives in the app's private files directory, so it is removed with the app's data.
     */
    private File wifiStateFile() {
        return new File(getContext().getFilesDir(), "torleza_wifi_state.json");
    }

    /** Persiste les sessions actives + op_uuid appliqués (survie au redémarrage
     *  de l'app principale). Appelé sous wifiLock. */
    private void persistWifiStateLocked() {
        // Rewrites the whole file each time, including revoked sessions and their tokens;
        // revocation state on disk therefore matches memory after each call.
        try {
            JSONObject state = new JSONObject();
            state.put("sessions", sessionsArr);
            JSONArray opArr = new JSONArray();
            for (String u : appliedOpUuids) opArr.put(u);
            state.put("applied_op_uuids", opArr);
            state.put("revision", revision);
            try (FileOutputStream fos = new FileOutputStream(wifiStateFile())) {
                fos.write(state.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    /** Charge l'état persisté (sessions non expirées, op_uuid). Sous wifiLock. */
    private void loadWifiStateLocked() {
        // Must run under wifiLock, and startWifiServer calls it only when the server is not
        // already running.
        File f = wifiStateFile();
        if (!f.exists()) return;
        try (FileInputStream fis = new FileInputStream(f)) {
            // Sized from the file length and filled with a single read; an empty file returns with
            // nothing changed.
            byte[] buf = new byte[(int) f.length()];
            int n = fis.read(buf);
            if (n <= 0) return;
            JSONObject state = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            JSONArray persisted = state.optJSONArray("sessions");
            if (persisted != null) {
                JSONArray kept = new JSONArray();
                for (int i = 0; i < persisted.length(); i++) {
                    JSONObject o = persisted.optJSONObject(i);
                    if (o == null) continue;
                    // Only sessions that are not revoked and whose 24-hour limit is still in the
                    // future are kept; idle time is not checked here, so validateSessionLocked
                    // deals with it on the next request.
                    if (!o.optBoolean("revoquee", false) && o.optLong("expire_le_ms", 0) > now) {
                        kept.put(o);
                    }
                }
                // Replaces the in-memory session list entirely, while the op_uuids below are added
                // to the existing set.
                sessionsArr = kept;
            }
            JSONArray opsArr = state.optJSONArray("applied_op_uuids");
            if (opsArr != null) {
                for (int i = 0; i < opsArr.length(); i++) {
                    String u = opsArr.optString(i, "");
                    if (!u.isEmpty()) appliedOpUuids.add(u);
                }
            }
            // Example: if the revision is 3 after the snapshot and the file holds 12, the revision
            // becomes 12.
            revision = Math.max(revision, state.optLong("revision", 1));
        } catch (Exception ignored) {}
    }

    /** Copie d'un compte sans aucune donnée sensible (jamais de hash, jamais de sel). */
    private JSONObject publicAccount(JSONObject c) {
        // The toString/parse round trip makes a deep copy, so blanking the fields below never
        // touches the stored account.
        try {
            JSONObject copie = new JSONObject(c.toString());
            // The salt and both hashes are overwritten with empty strings rather than removed, so
            // the keys are still present in the client's copy.
            copie.put("sel_hex", "");
            copie.put("pin_hash_hex", "");
            copie.put("mot_de_passe_hash_hex", "");
            return copie;
        } catch (Exception e) {
            // Any JSON failure returns an empty object instead of the unmasked account.
            return new JSONObject();
        }
    }

    /** La collaboration Wi-Fi est autorisée en Découverte active, ou avec une
     *  licence active au forfait SIX VIP sur l'appareil principal. */
    private boolean isWifiCollabAllowedLocked() {
        // Two states allow collaboration; for example LICENCE_ACTIVE with a forfait other than
        // SIXVIP returns false, so join, login and mutate all answer 403.
        if ("DECOUVERTE_ACTIVE".equals(etatLicence)) return true;
        return "LICENCE_ACTIVE".equals(etatLicence) && "SIXVIP".equals(forfait);
    }

    /** Adopte un snapshot JS en respectant les écritures secondaires récentes
     *  non encore lues (comptesDirty/invitationsDirty, et pendingMutationsArr :
     *  les mutations en file qui n'ont pas encore été lues sont rejouées sur le
     *  snapshot entrant, pour ne jamais perdre une écriture collaborateur). */
    private void applySnapshotLocked(String snapJson) throws Exception {
        // Each top-level key replaces the current value only when it is present, so a partial
        // snapshot such as {"tables":{...}} leaves the license fields and accounts as they were.
        JSONObject s = new JSONObject(snapJson);
        if (s.has("app_nom")) appNom = s.optString("app_nom", appNom);
        if (s.has("app_version")) appVersion = s.optString("app_version", appVersion);
        if (s.has("forfait")) forfait = s.optString("forfait", forfait);
        if (s.has("etat_licence")) etatLicence = s.optString("etat_licence", etatLicence);
        if (s.optJSONObject("structure") != null) structureObj = s.getJSONObject("structure");
        // While comptesDirty is set, credentials created at a first-access login have not yet
        // reached the web side, so an incoming accounts array would erase them; it is ignored
        // until pullWifiMutations clears the flag.
        if (!comptesDirty && s.optJSONArray("comptes") != null) {
            comptesArr = s.getJSONArray("comptes");
            // Désactivation compte → révocation de ses sessions
            for (int i = 0; i < sessionsArr.length(); i++) {
                JSONObject sess = sessionsArr.optJSONObject(i);
                if (sess == null) continue;
                String cid = sess.optString("compte_id", "");
                boolean stillActive = false;
                for (int j = 0; j < comptesArr.length(); j++) {
                    JSONObject c = comptesArr.optJSONObject(j);
                    if (c != null && cid.equals(c.optString("id", "")) && c.optBoolean("actif", false)) {
                        stillActive = true;
                        break;
                    }
                }
                if (!stillActive) sess.put("revoquee", true);
            }
        }
        // The same dirty-flag rule protects invitation statuses (reservee, consommee, expiree) set
        // by the join and login handlers.
        if (!invitationsDirty && s.optJSONArray("invitations") != null) invitationsArr = s.getJSONArray("invitations");

        if (s.optJSONObject("tables") != null) {
            // The replay below runs on a copy of the incoming tables, which then replaces
            // tablesObj as a whole.
            JSONObject incoming = new JSONObject(s.getJSONObject("tables").toString());
            // Rejouer les mutations encore en file (jamais lues par le JS : elles
            // n'auraient pas encore été appliquées à sa base ; sans ce rejeu elles
            // seraient écrasées par ce snapshot, puis effacées par le pull d'après).
            for (int i = 0; i < pendingMutationsArr.length(); i++) {
                JSONObject m = pendingMutationsArr.optJSONObject(i);
                if (m == null) continue;
                String t = m.optString("table", "");
                String type = m.optString("type", "");
                if (t.isEmpty()) continue;
                JSONArray rows = incoming.optJSONArray(t);
                // A table missing from the snapshot is created empty so that a replayed upsert has
                // somewhere to go.
                if (rows == null) { rows = new JSONArray(); incoming.put(t, rows); }
                if ("upsert".equals(type)) {
                    JSONObject rec = m.optJSONObject("record");
                    if (rec == null) continue;
                    String rid = rec.optString("id", "");
                    boolean replaced = false;
                    for (int j = 0; j < rows.length(); j++) {
                        JSONObject row = rows.optJSONObject(j);
                        if (row != null && rid.equals(row.optString("id", ""))) {
                            // Replacing at index j keeps the row order of the snapshot; only a row
                            // with no match is appended.
                            rows.put(j, rec);
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) rows.put(rec);
                } else if ("delete".equals(type)) {
                    String id = m.optString("id", "");
                    JSONArray kept = new JSONArray();
                    for (int j = 0; j < rows.length(); j++) {
                        JSONObject row = rows.optJSONObject(j);
                        if (row != null && !id.equals(row.optString("id", ""))) kept.put(row);
                    }
                    // The delete builds a filtered array and swaps it in, which also drops any
                    // element that is not an object.
                    incoming.put(t, kept);
                }
            }
            tablesObj = incoming;
        }
        // Tombstones are taken as a whole from the snapshot when present; queued deletes are
        // replayed only into the tables above.
        if (s.optJSONArray("tombstones") != null) tombstonesArr = s.getJSONArray("tombstones");
        // Every applied snapshot raises the revision, even one that changes nothing, so
        // collaborators comparing revisions see a change after each push.
        revision += 1;
    }

    /**
     * Only filters and does not flag anything as revoked, unlike validateSessionLocked; used for
     * the status and pull payloads.
     */
    private JSONArray activeSessionsLocked() {
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (int i = 0; i < sessionsArr.length(); i++) {
            JSONObject s = sessionsArr.optJSONObject(i);
            if (s == null) continue;
            if (s.optBoolean("revoquee", false)) continue;
            if (s.optLong("expire_le_ms", 0) <= now) continue;
            // Example: a session last active 301 seconds ago exceeds the 300000 ms idle limit and
            // is left out, although its flag is still false.
            if (now - s.optLong("derniere_activite_ms", 0) > SESSION_IDLE_MS) continue;
            out.put(s);
        }
        return out;
    }

    /**
     * Called under wifiLock by the plugin methods; url_base is empty whenever the running flag is
     * false.
     */
    private String buildStatusJsonLocked() {
        try {
            boolean running = wifiRunning.get();
            JSONObject o = new JSONObject();
            o.put("actif", running);
            o.put("ip", wifiIp);
            o.put("port", wifiPort);
            o.put("url_base", running ? ("http://" + wifiIp + ":" + wifiPort) : "");
            o.put("sessions", activeSessionsLocked());
            o.put("revision", revision);
            return o.toString();
        } catch (Exception e) {
            // If building the JSON fails, a fixed status reporting an inactive server with the
            // default port is returned.
            return "{\"actif\":false,\"ip\":\"127.0.0.1\",\"port\":47820,\"url_base\":\"\",\"sessions\":[],\"revision\":0}";
        }
    }

    /** Valide un jeton Bearer et rafraîchit l'inactivité. Retourne le compte lié. */
    private JSONObject validateSessionLocked(String bearer, String[] errOut) {
        // errOut is a one-element array used as an output parameter; on a null result the caller
        // sends its message with a 401.
        if (bearer == null || bearer.isEmpty()) {
            errOut[0] = "Jeton de session manquant.";
            return null;
        }
        JSONObject sess = null;
        // Revoked sessions still match here, so a revoked token gets the specific "revoked"
        // message instead of "unknown".
        for (int i = 0; i < sessionsArr.length(); i++) {
            JSONObject s = sessionsArr.optJSONObject(i);
            if (s != null && ctEq(s.optString("token", ""), bearer)) {
                sess = s;
                break;
            }
        }
        if (sess == null) {
            errOut[0] = "Session inconnue ou expirée.";
            return null;
        }
        if (sess.optBoolean("revoquee", false)) {
            errOut[0] = "Session révoquée par le Propriétaire.";
            return null;
        }
        // The checks run in this order: revoked, 24-hour limit, idle limit, account still active.
        // The failures after the first also flag the session, so later calls with that token get
        // the revoked message.
        long now = System.currentTimeMillis();
        if (now > sess.optLong("expire_le_ms", 0)) {
            try { sess.put("revoquee", true); } catch (Exception ignored) {}
            errOut[0] = "Session expirée (limite maximale de 24 heures).";
            return null;
        }
        // Example: login at t, request at t+4 min refreshes activity, next request at t+10 min is
        // 6 minutes idle and is refused.
        if (now - sess.optLong("derniere_activite_ms", 0) > SESSION_IDLE_MS) {
            try { sess.put("revoquee", true); } catch (Exception ignored) {}
            errOut[0] = "Session expirée après 5 minutes d'inactivité.";
            return null;
        }
        // Le compte doit encore être actif dans la base déléguée
        String cid = sess.optString("compte_id", "");
        JSONObject compte = null;
        for (int i = 0; i < comptesArr.length(); i++) {
            JSONObject c = comptesArr.optJSONObject(i);
            if (c != null && cid.equals(c.optString("id", ""))) { compte = c; break; }
        }
        // A missing account and an inactive account are treated the same, so an account removed
        // from the snapshot ends the session on its next request.
        if (compte == null || !compte.optBoolean("actif", false)) {
            try { sess.put("revoquee", true); } catch (Exception ignored) {}
            errOut[0] = "Ce compte a été révoqué par le Propriétaire.";
            return null;
        }
        // Activity is refreshed only after every check has passed, and only in memory; the file
        // gets it at the next persist.
        try { sess.put("derniere_activite_ms", now); } catch (Exception ignored) {}
        return compte;
    }

    // ═══════════════════════ HTTP minimal embarqué ═══════════════════════

    private void sendHttp(OutputStream o, int code, String ctype, byte[] body) throws IOException {
        // Maps the codes this server sends to reason phrases; any other code, such as the 429 sent
        // on lockout, gets "Error".
        String statusText = (code == 200) ? "OK"
            : (code == 204) ? "No Content"
            : (code == 400) ? "Bad Request"
            : (code == 401) ? "Unauthorized"
            : (code == 403) ? "Forbidden"
            : (code == 404) ? "Not Found"
            : (code == 409) ? "Conflict"
            : "Error";
        // Every response disables caching and closes the connection, so each request uses its own
        // socket and handler thread.
        String head = "HTTP/1.1 " + code + " " + statusText + "\r\n"
            + "Content-Type: " + ctype + "\r\n"
            + "Content-Length: " + body.length + "\r\n"
            + "Cache-Control: no-store\r\n"
            + "Connection: close\r\n\r\n";
        // Headers are ASCII, and Content-Length counts bytes of the already encoded body, not
        // characters.
        o.write(head.getBytes(StandardCharsets.US_ASCII));
        o.write(body);
        o.flush();
    }

    private void sendJson(OutputStream o, int code, JSONObject obj) throws IOException {
        sendHttp(o, code, "application/json; charset=utf-8", obj.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Chosen from the lowercased extension; for example "APP.JS" gives JavaScript and an unknown
     * extension gives application/octet-stream.
     */
    private String mimeForPath(String p) {
        String l = p.toLowerCase(Locale.US);
        if (l.endsWith(".html")) return "text/html; charset=utf-8";
        if (l.endsWith(".js") || l.endsWith(".mjs")) return "application/javascript; charset=utf-8";
        if (l.endsWith(".css")) return "text/css; charset=utf-8";
        if (l.endsWith(".svg")) return "image/svg+xml";
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
        if (l.endsWith(".json")) return "application/json; charset=utf-8";
        if (l.endsWith(".woff2")) return "font/woff2";
        if (l.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    /**
     * Splits on '&' and then on the first '='; pairs without '=' or with an empty name are
     * skipped, and the first matching name wins.
     */
    private String queryParam(String query, String name) {
        if (query == null || query.isEmpty()) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            if (name.equals(pair.substring(0, eq))) {
                // URLDecoder turns '+' into a space and decodes %xx sequences; malformed escapes
                // fall back to the raw value.
                try { return URLDecoder.decode(pair.substring(eq + 1), "UTF-8"); }
                catch (Exception e) { return pair.substring(eq + 1); }
            }
        }
        // A missing parameter gives "", which the salt lookup then compares with identifiers as an
        // empty string.
        return "";
    }

    /**
     * Reads from the APK assets under "public/"; a path containing ".." or any read failure,
     * including a missing asset, returns null and callers turn that into a 404.
     */
    private byte[] readAssetBytes(String relPath) {
        if (relPath.contains("..")) return null;
        try (InputStream is = getContext().getAssets().open("public/" + relPath)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // ─── une connexion client ───
    private void handleClientSocket(Socket client) {
        // Try-with-resources closes the socket on every return path; any exception, including a
        // malformed JSON body, ends the connection without sending a response.
        try (Socket s = client) {
            // The 5000 ms read timeout makes a stalled client throw instead of holding a pool
            // thread indefinitely.
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();

            // Lire les en-têtes (jusqu'à \r\n\r\n)
            ByteArrayOutputStream headBuf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int headEnd = -1;
            while (headEnd < 0 && headBuf.size() < 65536) {
                int n = in.read(tmp);
                if (n <= 0) break;
                headBuf.write(tmp, 0, n);
                byte[] arr = headBuf.toByteArray();
                for (int i = 0; i + 3 < arr.length; i++) {
                    if (arr[i] == '\r' && arr[i + 1] == '\n' && arr[i + 2] == '\r' && arr[i + 3] == '\n') {
                        headEnd = i + 4;
                        break;
                    }
                }
            }
            // No blank line within the limit, or early end of stream, closes the connection
            // without a reply.
            if (headEnd < 0) return;
            byte[] headAll = headBuf.toByteArray();
            // ISO-8859-1 maps each byte to one char, so the byte offset headEnd is also a valid
            // char offset.
            String headStr = new String(headAll, 0, headEnd, StandardCharsets.ISO_8859_1);
            String[] lines = headStr.split("\r\n");
            if (lines.length == 0) return;
            // Example: "GET /api/wifi/salt?identifiant=ab HTTP/1.1" gives method GET, path
            // "/api/wifi/salt" and query "identifiant=ab".
            String[] reqLine = lines[0].split(" ");
            if (reqLine.length < 2) return;
            String method = reqLine[0].toUpperCase(Locale.US);
            String rawPath = reqLine[1];
            String query = "";
            int qi = rawPath.indexOf('?');
            if (qi >= 0) {
                query = rawPath.substring(qi + 1);
                rawPath = rawPath.substring(0, qi);
            }
            // Decoding happens after the query is split off, so an encoded %3F in the path stays
            // part of the path.
            String path = URLDecoder.decode(rawPath, "UTF-8");

            int contentLength = 0;
            String bearer = "";
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0) continue;
                String hn = lines[i].substring(0, colon).trim().toLowerCase(Locale.US);
                String hv = lines[i].substring(colon + 1).trim();
                if ("content-length".equals(hn)) {
                    // Content-Length is capped at 4194304 bytes (4 MiB); a value that does not
                    // parse leaves it at 0, meaning no body is read.
                    try { contentLength = Math.min(Integer.parseInt(hv), 4 * 1024 * 1024); }
                    catch (Exception ignored) {}
                } else if ("authorization".equals(hn) && hv.toLowerCase(Locale.US).startsWith("bearer ")) {
                    bearer = hv.substring("bearer ".length()).trim();
                }
            }

            ByteArrayOutputStream bodyBuf = new ByteArrayOutputStream();
            // Bytes received with the headers may already contain the start of the body; at most
            // contentLength of them are kept.
            if (headAll.length > headEnd) {
                int leftover = Math.min(headAll.length - headEnd, contentLength);
                bodyBuf.write(headAll, headEnd, leftover);
            }
            // The rest is read in pieces of up to 4096 bytes; early end of stream leaves a short
            // body that is parsed as it is.
            while (bodyBuf.size() < contentLength) {
                int want = Math.min(4096, contentLength - bodyBuf.size());
                int n = in.read(tmp, 0, want);
                if (n <= 0) break;
                bodyBuf.write(tmp, 0, n);
            }
            String body = new String(bodyBuf.toByteArray(), StandardCharsets.UTF_8);

            // Answered before routing and without checking method or path, with an empty 204.
            if ("OPTIONS".equals(method)) {   // CORS
                sendHttp(out, 204, "text/plain", new byte[0]);
                return;
            }

            // Needs no session; the values are read under the lock so they belong to the same
            // snapshot.
            if ("/api/wifi/info".equals(path) && "GET".equals(method)) {
                JSONObject o = new JSONObject();
                synchronized (wifiLock) {
                    o.put("mode_principal", true);
                    o.put("app_nom", appNom);
                    o.put("app_version", appVersion);
                    o.put("structure_nom", structureObj.optString("nomOrganisme", "Mon Entreprise"));
                    o.put("revision", revision);
                }
                sendJson(out, 200, o);
                return;
            }

            if ("/api/wifi/salt".equals(path) && "GET".equals(method)) {
                // The identifier is trimmed and lowercased, and accounts are compared lowercased,
                // so "Ab " matches a stored "aB".
                String ident = queryParam(query, "identifiant").trim().toLowerCase(Locale.US);
                synchronized (wifiLock) {
                    JSONObject found = null;
                    for (int i = 0; i < comptesArr.length(); i++) {
                        JSONObject c = comptesArr.optJSONObject(i);
                        if (c != null && ident.equals(c.optString("identifiant", "").toLowerCase(Locale.US))) {
                            found = c;
                            break;
                        }
                    }
                    if (found == null) {
                        sendJson(out, 404, new JSONObject().put("ok", false).put("erreur", "Identifiant collaborateur introuvable sur l'appareil maître."));
                        return;
                    }
                    if (!found.optBoolean("actif", false)) {
                        sendJson(out, 403, new JSONObject().put("ok", false).put("erreur", "Ce compte a été révoqué par le Propriétaire."));
                        return;
                    }
                    // Needs no session; it gives the stored salt plus whether a password hash
                    // exists and whether first access is pending, which the login request's hashes
                    // are later compared against.
                    sendJson(out, 200, new JSONObject()
                        .put("ok", true)
                        .put("sel_hex", found.optString("sel_hex", ""))
                        .put("a_mot_de_passe", !found.optString("mot_de_passe_hash_hex", "").isEmpty())
                        .put("premier_acces", found.optBoolean("premier_acces", false))
                    );
                }
                return;
            }

            if ("/api/wifi/rejoindre".equals(path) && "POST".equals(method)) {
                // An empty body is treated as {}, so a missing code becomes "" and matches only an
                // invitation whose code is also empty.
                JSONObject bo = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String code = bo.optString("code", "").trim();
                synchronized (wifiLock) {
                    if (!isWifiCollabAllowedLocked()) {
                        sendJson(out, 403, new JSONObject().put("ok", false).put("erreur",
                            "Le partage Wi-Fi local exige une licence SIX VIP active ou un essai Découverte en cours sur l'appareil principal (08-C §2.4)."));
                        return;
                    }
                    long now = System.currentTimeMillis();
                    JSONObject invite = null;
                    for (int i = 0; i < invitationsArr.length(); i++) {
                        JSONObject v = invitationsArr.optJSONObject(i);
                        if (v != null && code.equals(v.optString("code", ""))) { invite = v; break; }
                    }
                    if (invite == null) {
                        sendJson(out, 404, new JSONObject().put("ok", false).put("erreur", "Code d'invitation introuvable sur l'appareil maître."));
                        return;
                    }
                    // A missing status counts as "active"; a "reservee" invitation is not refused
                    // here, so the same code can be joined again until a login marks it consumed.
                    String st = invite.optString("statut", "active");
                    if ("annulee".equals(st)) {
                        sendJson(out, 400, new JSONObject().put("ok", false).put("erreur", "Cette invitation a été annulée."));
                        return;
                    }
                    if ("consommee".equals(st)) {
                        sendJson(out, 400, new JSONObject().put("ok", false).put("erreur", "Cette invitation a déjà été utilisée."));
                        return;
                    }
                    // An expiry of 0 or less means the invitation never expires; a passed expiry
                    // flags the invitation "expiree" before refusing it.
                    long exp = invite.optLong("expire_le_ms", 0);
                    if (exp > 0 && now > exp) {
                        invite.put("statut", "expiree");
                        invitationsDirty = true;
                        sendJson(out, 400, new JSONObject().put("ok", false).put("erreur", "Cette invitation de 15 minutes a expiré. Demandez-en une nouvelle au propriétaire."));
                        return;
                    }
                    String cId = invite.optString("collaborateur_id", "");
                    String cIdent = invite.optString("identifiant", "").toLowerCase(Locale.US);
                    JSONObject compte = null;
                    for (int i = 0; i < comptesArr.length(); i++) {
                        JSONObject c = comptesArr.optJSONObject(i);
                        if (c == null) continue;
                        // Matches the account either by collaborateur_id or by lowercased
                        // identifier, whichever account comes first in the array.
                        if (cId.equals(c.optString("id", "")) || cIdent.equals(c.optString("identifiant", "").toLowerCase(Locale.US))) {
                            compte = c;
                            break;
                        }
                    }
                    if (compte == null || !compte.optBoolean("actif", false)) {
                        sendJson(out, 403, new JSONObject().put("ok", false).put("erreur", "Compte collaborateur inactif ou révoqué."));
                        return;
                    }
                    // Marking it dirty keeps this status from being overwritten by the next
                    // snapshot until the web side pulls it.
                    invite.put("statut", "reservee"); // consommation à la première connexion réussie
                    invitationsDirty = true;
                    sendJson(out, 200, new JSONObject()
                        .put("ok", true)
                        .put("identifiant", compte.optString("identifiant", ""))
                        .put("nom_complet", compte.optString("nom_complet", ""))
                        .put("role", compte.optString("role", "operateur"))
                        .put("premier_acces", compte.optBoolean("premier_acces", false))
                        .put("a_mot_de_passe", !compte.optString("mot_de_passe_hash_hex", "").isEmpty())
                        .put("sel_hex", compte.optString("sel_hex", ""))
                    );
                }
                return;
            }

            if ("/api/wifi/login".equals(path) && "POST".equals(method)) {
                JSONObject bo = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                // Fields the client leaves out become empty strings, which ctEq never accepts as
                // matching.
                String ident = bo.optString("identifiant", "").trim().toLowerCase(Locale.US);
                String pinHash = bo.optString("pin_hash_hex", "");
                String mdpHash = bo.optString("mot_de_passe_hash_hex", "");
                String inviteCode = bo.optString("code_invite", "").trim();
                String nouveauSel = bo.optString("nouveau_sel_hex", "");
                String nouveauPin = bo.optString("nouveau_pin_hash_hex", "");
                String nouveauMdp = bo.optString("nouveau_mdp_hash_hex", "");
                String deviceLabel = bo.optString("device_label", "Appareil collaborateur");
                // Example: a 100-character device label is cut to its first 80 characters before
                // being stored in the session.
                if (deviceLabel.length() > 80) deviceLabel = deviceLabel.substring(0, 80);

                synchronized (wifiLock) {
                    // Seule la licence de l'appareil principal fait foi.
                    if (!isWifiCollabAllowedLocked()) {
                        sendJson(out, 403, new JSONObject().put("ok", false).put("erreur",
                            "Connexion collaborateur refusée : la licence de l'appareil principal n'autorise pas la collaboration Wi-Fi (SIX VIP ou Découverte active requis)."));
                        return;
                    }
                    JSONObject compte = null;
                    for (int i = 0; i < comptesArr.length(); i++) {
                        JSONObject c = comptesArr.optJSONObject(i);
                        if (c != null && ident.equals(c.optString("identifiant", "").toLowerCase(Locale.US))) {
                            compte = c;
                            break;
                        }
                    }
                    if (compte == null) {
                        sendJson(out, 401, new JSONObject().put("ok", false).put("erreur", "Identifiant introuvable sur l'appareil maître."));
                        return;
                    }
                    if (!compte.optBoolean("actif", false)) {
                        sendJson(out, 403, new JSONObject().put("ok", false).put("erreur", "Ce compte a été révoqué par le Propriétaire."));
                        return;
                    }
                    // The lockout is checked only for known, active accounts, and failures are
                    // counted only after this point, so unknown identifiers never build up a
                    // counter.
                    long[] echecs = echecsLogin.get(ident);
                    if (echecs != null && echecs[1] > System.currentTimeMillis()) {
                        sendJson(out, 429, new JSONObject().put("ok", false).put("erreur", "Trop d'échecs de connexion : identifiant verrouillé 15 minutes."));
                        return;
                    }
                    // Vérif credentials (le PIN fait foi ; le mot de passe n'est vérifié
                    // que s'il existe — en premier accès il DOIT être défini à ce login).
                    if (!ctEq(pinHash, compte.optString("pin_hash_hex", ""))) {
                        noterEchecLoginLocked(ident);
                        sendJson(out, 401, new JSONObject().put("ok", false).put("erreur", "Code PIN incorrect."));
                        return;
                    }
                    String storedMdp = compte.optString("mot_de_passe_hash_hex", "");
                    // The password hash is checked only when one is stored; a stored empty hash
                    // skips this check.
                    if (!storedMdp.isEmpty() && !ctEq(mdpHash, storedMdp)) {
                        noterEchecLoginLocked(ident);
                        sendJson(out, 401, new JSONObject().put("ok", false).put("erreur", "Mot de passe incorrect."));
                        return;
                    }
                    // Clearing the counter here happens before the first-access check, so a 400
                    // for missing new credentials still resets the failures.
                    echecsLogin.remove(ident);
                    // Premier accès : définir le vrai secret + nouveau sel
                    if (compte.optBoolean("premier_acces", false)) {
                        if (nouveauSel.isEmpty() || nouveauPin.isEmpty() || nouveauMdp.isEmpty()) {
                            sendJson(out, 400, new JSONObject().put("ok", false).put("erreur", "Premier accès : définissez votre nouveau mot de passe personnel et votre nouveau PIN à 6 chiffres."));
                            return;
                        }
                        compte.put("sel_hex", nouveauSel);
                        compte.put("pin_hash_hex", nouveauPin);
                        compte.put("mot_de_passe_hash_hex", nouveauMdp);
                        compte.put("premier_acces", false);
                        comptesDirty = true;
                    }
                    // Consommer l'invitation
                    if (!inviteCode.isEmpty()) {
                        for (int i = 0; i < invitationsArr.length(); i++) {
                            JSONObject v = invitationsArr.optJSONObject(i);
                            if (v != null && inviteCode.equals(v.optString("code", ""))) {
                                v.put("statut", "consommee");
                                invitationsDirty = true;
                            }
                        }
                    }
                    // Créer la session — jeton opaque, expiration durcie
                    long now = System.currentTimeMillis();
                    String token = randomTokenHex();
                    JSONObject sess = new JSONObject();
                    sess.put("token", token);
                    sess.put("compte_id", compte.optString("id", ""));
                    sess.put("identifiant", compte.optString("identifiant", ""));
                    sess.put("nom_complet", compte.optString("nom_complet", ""));
                    sess.put("role", compte.optString("role", "operateur"));
                    sess.put("device_label", deviceLabel);
                    sess.put("cree_le_ms", now);
                    sess.put("derniere_activite_ms", now);
                    sess.put("expire_le_ms", now + SESSION_MAX_MS);
                    sess.put("revoquee", false);
                    sessionsArr.put(sess);
                    // Persisting right away lets the new token survive a restart of the app before
                    // any other change is written.
                    persistWifiStateLocked();
                    // The account is sent through publicAccount, so its salt and hashes arrive
                    // blanked.
                    sendJson(out, 200, new JSONObject()
                        .put("ok", true)
                        .put("token", token)
                        .put("compte", publicAccount(compte))
                        .put("structure", structureObj)
                        .put("forfait", forfait)
                        .put("etat_licence", etatLicence)
                        .put("revision", revision)
                    );
                }
                return;
            }

            // Any valid session, whatever its role, gets the full tables and tombstones.
            if ("/api/wifi/snapshot".equals(path) && "GET".equals(method)) {
                synchronized (wifiLock) {
                    String[] err = new String[1];
                    // A failed validation may flag the session revoked in memory; that flag is not
                    // written to the file here.
                    JSONObject compte = validateSessionLocked(bearer, err);
                    if (compte == null) {
                        sendJson(out, 401, new JSONObject().put("ok", false).put("erreur", err[0]));
                        return;
                    }
                    sendJson(out, 200, new JSONObject()
                        .put("ok", true)
                        .put("revision", revision)
                        .put("structure", structureObj)
                        .put("forfait", forfait)
                        .put("etat_licence", etatLicence)
                        .put("compte", publicAccount(compte))
                        .put("tables", tablesObj)
                        .put("tombstones", tombstonesArr)
                    );
                }
                return;
            }

            // Checks run in this order: session (401), license (403), role (403), required fields
            // (400), duplicate op_uuid (200 with idempotent flag), then the upsert or delete
            // itself.
            if ("/api/wifi/mutate".equals(path) && "POST".equals(method)) {
                JSONObject bo = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                synchronized (wifiLock) {
                    String[] err = new String[1];
                    JSONObject compte = validateSessionLocked(bearer, err);
                    if (compte == null) {
                        sendJson(out, 401, new JSONObject().put("ok", false).put("erreur", err[0]));
                        return;
                    }
                    // L'écriture secondaire exige une licence autorisée sur l'appareil principal.
                    if (!isWifiCollabAllowedLocked()) {
                        sendJson(out, 403, new JSONObject().put("ok", false).put("erreur",
                            "Écriture secondaire refusée : la licence de l'appareil principal est expirée, en période de grâce, reculée ou non SIX VIP (08-C §2.4)."));
                        return;
                    }
                    // A missing role counts as "lecteur" and is read-only; "operateur" may upsert
                    // but not delete; any other role value passes both checks.
                    String role = compte.optString("role", "lecteur");
                    String utilisateur = compte.optString("identifiant", "collab");
                    String type = bo.optString("type", "");
                    String table = bo.optString("table", "");
                    String opUuid = bo.optString("op_uuid", "");
                    boolean forceMerge = bo.optBoolean("force", false);

                    if ("lecteur".equals(role)) {
                        sendJson(out, 403, new JSONObject().put("ok", false).put("erreur", "Rôle Lecteur : accès strictement en lecture seule."));
                        return;
                    }
                    if ("delete".equals(type) && "operateur".equals(role)) {
                        sendJson(out, 403, new JSONObject().put("ok", false).put("erreur", "Rôle Opérateur : suppression réservée au Gestionnaire ou au Propriétaire."));
                        return;
                    }
                    if (table.isEmpty() || opUuid.isEmpty()) {
                        sendJson(out, 400, new JSONObject().put("ok", false).put("erreur", "Mutation incomplète."));
                        return;
                    }
                    // Idempotence : un même op_uuid rejoué (double-clic, sync rejouée)
                    // n'est appliqué qu'une fois.
                    if (appliedOpUuids.contains(opUuid)) {
                        sendJson(out, 200, new JSONObject().put("ok", true).put("idempotent", true).put("revision", revision));
                        return;
                    }
                    String nowIso = nowIsoUtc();

                    if ("upsert".equals(type)) {
                        JSONObject record = bo.optJSONObject("record");
                        if (record == null || record.optString("id", "").isEmpty()) {
                            sendJson(out, 400, new JSONObject().put("ok", false).put("erreur", "Fiche invalide."));
                            return;
                        }
                        String id = record.getString("id");
                        // Without a base_version, or with a JSON null, no conflict check is made
                        // and the write always goes through.
                        boolean knowsBase = bo.has("base_version") && !bo.isNull("base_version");
                        long baseVersion = knowsBase ? bo.optLong("base_version", 0) : 0;

                        JSONArray arr = tablesObj.optJSONArray(table);
                        if (arr == null) {
                            arr = new JSONArray();
                            tablesObj.put(table, arr);
                        }
                        JSONObject existing = null;
                        int existingIdx = -1;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.optJSONObject(i);
                            if (row != null && id.equals(row.optString("id", ""))) {
                                existing = row;
                                existingIdx = i;
                                break;
                            }
                        }

                        // Example: stored version 3 and base 3 give version 4; base 2 without
                        // force gives a 409 carrying the current row; base 2 with force gives
                        // max(3,2)+1 = 4. A new row always starts at 1.
                        long newVersion = 1;
                        String creeLe = nowIso;
                        if (existing != null) {
                            long curVersion = existing.optLong("version_enregistrement", 1);
                            if (knowsBase && !forceMerge && curVersion > baseVersion) {
                                // Concurrence optimiste : fiche modifiée ailleurs entre-temps.
                                sendJson(out, 409, new JSONObject()
                                    .put("ok", false)
                                    .put("conflit", true)
                                    .put("erreur", "Conflit de version : cette fiche a été modifiée ailleurs.")
                                    .put("current", existing)
                                    .put("revision", revision)
                                );
                                return;
                            }
                            newVersion = Math.max(curVersion, baseVersion) + 1;
                            // The original creation time is kept on updates; only modifie_le takes
                            // the current time.
                            creeLe = existing.optString("cree_le", nowIso);
                        }
                        // These fields are always set by the server, overriding any values the
                        // client sent in the record.
                        record.put("version_enregistrement", newVersion);
                        record.put("op_uuid", opUuid);
                        record.put("cree_le", creeLe);
                        record.put("modifie_le", nowIso);
                        record.put("est_formation", false);
                        if (existingIdx >= 0) arr.put(existingIdx, record);
                        else arr.put(record);

                        // Purger une tombstone éventuelle (réintégration idempotente)
                        JSONArray keptTombs = new JSONArray();
                        for (int i = 0; i < tombstonesArr.length(); i++) {
                            JSONObject tb = tombstonesArr.optJSONObject(i);
                            if (tb != null && (!table.equals(tb.optString("table")) || !id.equals(tb.optString("id")))) {
                                keptTombs.put(tb);
                            }
                        }
                        tombstonesArr = keptTombs;

                        // A write is finished in this order: op_uuid recorded, queued for the web
                        // side, revision raised, state persisted, then the stored record returned
                        // with its server-set fields.
                        appliedOpUuids.add(opUuid);
                        pendingMutationsArr.put(new JSONObject()
                            .put("op_uuid", opUuid).put("type", "upsert").put("table", table)
                            .put("record", record).put("utilisateur", utilisateur));
                        revision += 1;
                        persistWifiStateLocked();
                        sendJson(out, 200, new JSONObject().put("ok", true).put("record", record).put("revision", revision));
                        return;
                    }

                    if ("delete".equals(type)) {
                        String id = bo.optString("id", "");
                        if (id.isEmpty()) {
                            sendJson(out, 400, new JSONObject().put("ok", false).put("erreur", "Identifiant manquant."));
                            return;
                        }
                        // A table that does not exist is left alone, but the tombstone is still
                        // recorded below.
                        JSONArray arr = tablesObj.optJSONArray(table);
                        if (arr != null) {
                            JSONArray kept = new JSONArray();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject row = arr.optJSONObject(i);
                                if (row != null && !id.equals(row.optString("id", ""))) kept.put(row);
                            }
                            tablesObj.put(table, kept);
                        }
                        // Tombstone dédupliquée
                        JSONArray keptTombs = new JSONArray();
                        for (int i = 0; i < tombstonesArr.length(); i++) {
                            JSONObject tb = tombstonesArr.optJSONObject(i);
                            if (tb != null && (!table.equals(tb.optString("table")) || !id.equals(tb.optString("id")))) {
                                keptTombs.put(tb);
                            }
                        }
                        // Any older tombstone for the same table and id was filtered out above, so
                        // this new one with the current time and user replaces it.
                        keptTombs.put(new JSONObject().put("table", table).put("id", id).put("deleted_at", nowIso).put("deleted_by", utilisateur));
                        tombstonesArr = keptTombs;

                        appliedOpUuids.add(opUuid);
                        pendingMutationsArr.put(new JSONObject()
                            .put("op_uuid", opUuid).put("type", "delete").put("table", table)
                            .put("id", id).put("utilisateur", utilisateur));
                        revision += 1;
                        persistWifiStateLocked();
                        sendJson(out, 200, new JSONObject().put("ok", true).put("revision", revision));
                        return;
                    }

                    // An unknown type is refused with 400 and its op_uuid is not recorded, so the
                    // same op can be sent again with a valid type.
                    sendJson(out, 400, new JSONObject().put("ok", false).put("erreur", "Type de mutation inconnu."));
                }
                return;
            }

            // Needs no valid session: any session whose token matches is flagged revoked, and an
            // empty bearer matches none because ctEq refuses empty strings. The answer is always
            // 200.
            if ("/api/wifi/logout".equals(path) && "POST".equals(method)) {
                synchronized (wifiLock) {
                    for (int i = 0; i < sessionsArr.length(); i++) {
                        JSONObject sess = sessionsArr.optJSONObject(i);
                        if (sess != null && ctEq(sess.optString("token", ""), bearer)) {
                            sess.put("revoquee", true);
                        }
                    }
                    persistWifiStateLocked();
                }
                sendJson(out, 200, new JSONObject().put("ok", true));
                return;
            }

            // Assets statiques (l'app embarquée du collaborateur)
            String base = (path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path);
            if (!("/".equals(path) || "/rejoindre-equipe".equals(path) || path.startsWith("/rejoindre-equipe/")) && base.contains(".")) {
                String rel = path.startsWith("/") ? path.substring(1) : path;
                byte[] data = readAssetBytes(rel);
                if (data != null) {
                    sendHttp(out, 200, mimeForPath(rel), data);
                } else {
                    sendHttp(out, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            // Page d'entrée (connexion collaborateur) : index.html + marqueur hôte.
            byte[] html = readAssetBytes("index.html");
            if (html == null) {
                sendHttp(out, 404, "text/plain", "index.html introuvable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String page = new String(html, StandardCharsets.UTF_8);
            String host = "<meta name=\"torleza-wifi-host\" content=\"1\" />";
            String injected = page.contains("</head>") ? page.replace("</head>", host + "</head>") : (host + page);
            sendHttp(out, 200, "text/html; charset=utf-8", injected.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Connexion client perdue / trame invalide — on ignore proprement
        }
    }

    // ═══════════════════════ méthodes serveur Wi-Fi ═══════════════════════

    @PluginMethod
    public void startWifiServer(PluginCall call) {
        // The snapshot is applied even when the server already runs, so a second start acts as an
        // update and simply returns the current status.
        int port = call.getInt("port", 47820);
        String snapJson = call.getString("snapshotJson", "{}");
        try {
            synchronized (wifiLock) {
                applySnapshotLocked(snapJson);
                if (wifiRunning.get()) {
                    JSObject ret = new JSObject();
                    ret.put("json", buildStatusJsonLocked());
                    call.resolve(ret);
                    return;
                }
                // Persisted state is loaded after the snapshot, so the revision ends up as the
                // larger of the two and the sessions come from the file.
                loadWifiStateLocked();   // sessions persistantes (survie au redémarrage)
                // Port demandé, ou premier port libre parmi les 10 suivants, ou auto.
                ServerSocket sock = null;
                // Example: with 47820 busy, 47821 to 47829 are tried in turn; if all ten are busy,
                // port 0 asks the OS for any free port, and the bound port is read back below.
                for (int p = port; p < port + 10; p++) {
                    try {
                        sock = new ServerSocket(p);
                        break;
                    } catch (IOException ignored) {}
                }
                if (sock == null) {
                    sock = new ServerSocket(0); // port éphémère attribué par l'OS
                }
                wifiSocket = sock;
                wifiPort = sock.getLocalPort();
                // The LAN address is found once at start and not refreshed if the network changes
                // later.
                wifiIp = detectLanIp();
                wifiRunning.set(true);
                ServerSocket ssRef = sock;
                wifiPool = Executors.newCachedThreadPool();
                // The accept loop takes one thread of the cached pool and each client gets
                // another; when stopWifiServer closes the socket, the blocked accept throws and
                // the loop exits.
                wifiPool.execute(() -> {
                    while (wifiRunning.get() && !ssRef.isClosed()) {
                        try {
                            Socket client = ssRef.accept();
                            // The pool is read from the field at each accept, so a connection
                            // accepted during a stop finds it null or shut down and is closed
                            // without a reply.
                            ExecutorService pool = wifiPool;
                            if (pool != null && !pool.isShutdown()) {
                                pool.execute(() -> handleClientSocket(client));
                            } else {
                                client.close(); // acceptée pendant l'arrêt : sans réponse, on ferme
                            }
                        } catch (IOException e) {
                            // An I/O error while the server is still meant to run is ignored and
                            // the loop accepts again.
                            if (!wifiRunning.get()) break;
                        }
                    }
                });
                JSObject ret = new JSObject();
                ret.put("json", buildStatusJsonLocked());
                call.resolve(ret);
            }
        } catch (Exception e) {
            // Invalid snapshot JSON or a failure to bind even an ephemeral port rejects the call.
            call.reject("Démarrage serveur Wi-Fi impossible : " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopWifiServer(PluginCall call) {
        // The flag is cleared first so the loop stops; closing the socket unblocks accept, and
        // shutdownNow interrupts the client threads. Tables, accounts and sessions stay in memory
        // for a later start.
        synchronized (wifiLock) {
            wifiRunning.set(false);
            if (wifiSocket != null) {
                try { wifiSocket.close(); } catch (Exception ignored) {}
                wifiSocket = null;
            }
            if (wifiPool != null) {
                wifiPool.shutdownNow();
                wifiPool = null;
            }
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void wifiServerStatus(PluginCall call) {
        // Can be called at any time; when stopped it reports actif false with the last known
        // address and port.
        synchronized (wifiLock) {
            JSObject ret = new JSObject();
            ret.put("json", buildStatusJsonLocked());
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void updateWifiSnapshot(PluginCall call) {
        String snapJson = call.getString("snapshotJson", "{}");
        try {
            synchronized (wifiLock) {
                applySnapshotLocked(snapJson);
                JSObject ret = new JSObject();
                ret.put("json", new JSONObject().put("ok", true).put("revision", revision).toString());
                call.resolve(ret);
            }
        } catch (Exception e) {
            call.reject("Mise à jour snapshot impossible : " + e.getMessage());
        }
    }

    @PluginMethod
    public void pullWifiMutations(PluginCall call) {
        try {
            synchronized (wifiLock) {
                JSONObject payload = new JSONObject();
                payload.put("mutations", pendingMutationsArr);
                pendingMutationsArr = new JSONArray();
                if (comptesDirty) {
                    payload.put("comptes_maj", comptesArr);
                    comptesDirty = false;
                }
                if (invitationsDirty) {
                    payload.put("invitations_maj", invitationsArr);
                    invitationsDirty = false;
                }
                // Active sessions come from activeSessionsLocked, so idle or expired sessions are
                // left out even though they are not flagged.
                payload.put("sessions", activeSessionsLocked());
                payload.put("revision", revision);
                JSObject ret = new JSObject();
                ret.put("json", payload.toString());
                call.resolve(ret);
            }
        } catch (Exception e) {
            call.reject("Lecture mutations Wi-Fi impossible : " + e.getMessage());
        }
    }

    /** Révocation immédiate d'une session depuis l'UI du Propriétaire. */
    @PluginMethod
    public void revokeWifiSession(PluginCall call) {
        // A missing token becomes "", which matches nothing; the call resolves ok even when no
        // session matched.
        String token = call.getString("token", "");
        synchronized (wifiLock) {
            for (int i = 0; i < sessionsArr.length(); i++) {
                JSONObject sess = sessionsArr.optJSONObject(i);
                if (sess != null && ctEq(sess.optString("token", ""), token)) {
                    try { sess.put("revoquee", true); } catch (Exception ignored) {}
                }
            }
            persistWifiStateLocked();
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getAndroidId(PluginCall call) {
        // A fixed fallback string is returned when the system gives no ANDROID_ID.
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "ANDROID-FALLBACK";
        JSObject ret = new JSObject();
        ret.put("id", androidId);
        call.resolve(ret);
    }

    @PluginMethod
    public void writeAnchor(PluginCall call) {
        // The same content goes to shared preferences, an internal file, a file inside the named
        // external Documents folder and one at its root; an I/O failure rejects, but writes made
        // before it stay.
        String pkg = sanitize(call.getString("pkg"), "com.torleza.app");
        String folder = sanitize(call.getString("folder"), "TORLEZA");
        String content = call.getString("content", "");
        try {
            getContext().getSharedPreferences("torleza_anchor_store", Context.MODE_PRIVATE)
                .edit().putString("anchor_" + pkg, content).apply();

            File internal = new File(getContext().getFilesDir(), ".torleza_anchor_" + pkg);
            try (FileOutputStream fos = new FileOutputStream(internal)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // Without external storage only the first two copies are written, and the call still
            // resolves.
            File docs = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (docs != null) {
                File inFolder = new File(docs, folder);
                if (!inFolder.exists()) inFolder.mkdirs();
                File folderAnchor = new File(inFolder, ".torleza_anchor");
                try (FileOutputStream fos = new FileOutputStream(folderAnchor)) {
                    fos.write(content.getBytes(StandardCharsets.UTF_8));
                }
                File docsAnchor = new File(docs, ".torleza_anchor_" + pkg);
                try (FileOutputStream fos = new FileOutputStream(docsAnchor)) {
                    fos.write(content.getBytes(StandardCharsets.UTF_8));
                }
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Ancre non écrite: " + e.getMessage());
        }
    }

    @PluginMethod
    public void readAnchor(PluginCall call) {
        // Collects non-empty trimmed values from preferences and then from the three files, in
        // that order; the first becomes "content", and "anchors" keeps all of them, duplicates
        // included.
        String pkg = sanitize(call.getString("pkg"), "com.torleza.app");
        String folder = sanitize(call.getString("folder"), "TORLEZA");
        JSONArray foundArr = new JSONArray();
        String firstValid = "";
        try {
            String pref = getContext().getSharedPreferences("torleza_anchor_store", Context.MODE_PRIVATE)
                .getString("anchor_" + pkg, "");
            if (pref != null && !pref.trim().isEmpty()) {
                foundArr.put(pref.trim());
                firstValid = pref.trim();
            }
        } catch (Exception ignored) {}

        File docs = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // The external paths are null when app-specific Documents storage is unavailable, and are
        // then skipped.
        File[] paths = new File[] {
            new File(getContext().getFilesDir(), ".torleza_anchor_" + pkg),
            docs != null ? new File(new File(docs, folder), ".torleza_anchor") : null,
            docs != null ? new File(docs, ".torleza_anchor_" + pkg) : null
        };
        for (File p : paths) {
            if (p != null && p.exists() && p.isFile()) {
                // Each file is read with a single read sized from its length; read errors skip
                // that file only, so the call always resolves.
                try (FileInputStream fis = new FileInputStream(p)) {
                    byte[] buf = new byte[(int) p.length()];
                    int n = fis.read(buf);
                    if (n > 0) {
                        String c = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
                        if (!c.isEmpty()) {
                            foundArr.put(c);
                            if (firstValid.isEmpty()) firstValid = c;
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
        JSObject ret = new JSObject();
        ret.put("content", firstValid);
        ret.put("anchors", foundArr);
        call.resolve(ret);
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        // Invalid base64 makes Base64.decode throw, which rejects the call before anything is
        // written.
        String filename = sanitize(call.getString("filename"), "document-torleza.pdf");
        String mimeType = call.getString("mimeType", "application/pdf");
        String base64 = call.getString("base64", "");
        String folder = sanitize(call.getString("folder"), "TORLEZA");
        // Boolean.TRUE.equals turns a null result into false.
        boolean openAfter = Boolean.TRUE.equals(call.getBoolean("openAfter", false));
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            String outputPath = "";
            Uri shareUri = null;
            // From Android 10 the file is also inserted into MediaStore under Documents/<folder>;
            // the app-specific copy below is written on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + folder);
                Uri uri = getContext().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                if (uri != null) {
                    OutputStream os = getContext().getContentResolver().openOutputStream(uri);
                    if (os != null) {
                        // Try-with-resources on the existing effectively final variable closes the
                        // stream after writing.
                        try (os) {
                            os.write(data);
                            os.flush();
                        }
                        outputPath = "Documents/" + folder + "/" + filename;
                        shareUri = uri;
                    }
                }
            }
            File docs = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            File outDir = docs != null ? new File(docs, folder) : new File(getContext().getCacheDir(), folder);
            if (!outDir.exists()) outDir.mkdirs();
            File out = new File(outDir, filename);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data);
            }
            // The returned path is the MediaStore relative path when that insert worked, otherwise
            // the absolute path of the app-specific copy.
            if (outputPath.isEmpty()) outputPath = out.getAbsolutePath();
            if (shareUri == null) {
                // The FileProvider authority is the package name plus ".fileprovider"; a file
                // outside the provider's configured paths makes this throw and the call rejects
                // even though the file was written.
                shareUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", out);
            }
            // The viewer chooser is started on the UI thread; its errors are ignored and the call
            // resolves either way.
            if (openAfter && shareUri != null) {
                final Uri finalShareUri = shareUri;
                getActivity().runOnUiThread(() -> {
                    try {
                        Intent view = new Intent(Intent.ACTION_VIEW);
                        view.setDataAndType(finalShareUri, mimeType);
                        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getContext().startActivity(Intent.createChooser(view, "Ouvrir " + filename));
                    } catch (Exception ignored) {}
                });
            }
            JSObject ret = new JSObject();
            ret.put("path", outputPath);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Enregistrement impossible : " + e.getMessage());
        }
    }

    @PluginMethod
    public void printPdf(PluginCall call) {
        // The PDF is written to the cache directory under the sanitized name, replacing any
        // earlier file with the same name.
        String filename = sanitize(call.getString("filename"), "document-torleza.pdf");
        String base64 = call.getString("base64", "");
        String jobName = call.getString("jobName", "Document TORLEZA");
        String orientation = call.getString("orientation", "portrait");
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            File cacheDir = getContext().getCacheDir();
            File pdf = new File(cacheDir, filename);
            try (FileOutputStream fos = new FileOutputStream(pdf)) {
                fos.write(data);
            }
            // The print dialog is started on the UI thread, and the call resolves once print()
            // returns, not when the job is done.
            getActivity().runOnUiThread(() -> {
                PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                if (printManager == null) {
                    call.reject("Service d'impression Android indisponible.");
                    return;
                }
                PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                        // A cancelled layout is reported as cancelled and the page count is left
                        // unknown.
                        if (cancellationSignal.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdf.getName())
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                            .build();
                        // Reports the layout as changed each time, so the framework asks for the
                        // content again through onWrite.
                        callback.onLayoutFinished(info, true);
                    }

                    @Override
                    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
                        // Copies the cached file to the print destination in 8 KiB chunks,
                        // checking for cancellation between chunks.
                        try (InputStream in = new FileInputStream(pdf); OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                if (cancellationSignal.isCanceled()) {
                                    callback.onWriteCancelled();
                                    return;
                                }
                                out.write(buffer, 0, n);
                            }
                            // Always reports all pages, whatever ranges were requested, since the
                            // file is sent whole.
                            callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                        } catch (IOException e) {
                            callback.onWriteFailed(e.getMessage());
                        }
                    }
                };
                // A4 is used, turned to landscape only when the orientation is "landscape" in any
                // letter case; any other value gives portrait.
                PrintAttributes.MediaSize media = "landscape".equalsIgnoreCase(orientation)
                    ? PrintAttributes.MediaSize.ISO_A4.asLandscape()
                    : PrintAttributes.MediaSize.ISO_A4;
                PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(media)
                    .build();
                printManager.print(jobName, adapter, attributes);
                call.resolve();
            });
        } catch (Exception e) {
            call.reject("Impression impossible : " + e.getMessage());
        }
    }

    // ─── POST JSON vers le guichet de licences ───

    /** Garde-fou : l'API native ne contacte QUE l'URL de validation de licence.
     *  Toute autre destination est refusée (isolation réseau TORLEZA). */
    private boolean estUrlGuichetAutorisee(String url) {
        // Exact string comparison against four fixed addresses, so any change such as an added
        // query parameter or trailing slash is refused.
        return "https://www.editeur.example/wp-json/editeur/v2/licence/activer".equals(url)
            || "https://www.editeur.example/index.php?rest_route=/editeur/v2/licence/activer".equals(url)
            || "https://editeur.example/wp-json/editeur/v2/licence/activer".equals(url)
            || "https://editeur.example/index.php?rest_route=/editeur/v2/licence/activer".equals(url);
    }

    /**
     * POST un corps JSON vers une URL de guichet et renvoie l'état HTTP + le corps
     * de réponse (ou une erreur de connexion). Exécuté dans un thread dédié pour
     * ne pas bloquer le bridge Capacitor.
     */
    @PluginMethod
    public void postGuichetLicence(PluginCall call) {
        String targetUrl = call.getString("url", "");
        String jsonBody = call.getString("body", "{}");
        // The check happens before any thread or connection is created, so a refused URL never
        // reaches the network.
        if (!estUrlGuichetAutorisee(targetUrl)) {
            call.reject("Destination non autorisée (isolation réseau TORLEZA UNI-29/UNI-31).");
            return;
        }
        // Each call gets its own named thread, and the PluginCall is resolved from that thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(targetUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                // Statuses from 200 to 399, including an unfollowed redirect, are read from the
                // normal input stream, and 400 or more from the error stream.
                conn.setInstanceFollowRedirects(false);   // aucune redirection suivie : le JSON ne part jamais ailleurs
                conn.setDoOutput(true);
                conn.setRequestProperty("User-Agent", "TORLEZA-App/2.0");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                byte[] payload = jsonBody.getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact byte count of the UTF-8 body as
                // Content-Length.
                conn.setFixedLengthStreamingMode(payload.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                    os.flush();
                }
                int status = conn.getResponseCode();
                InputStream is = (status >= 200 && status < 400)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
                String responseBody = "";
                // The error stream can be null, in which case the body stays empty.
                if (is != null) {
                    try (is) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                        responseBody = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                    }
                }
                JSObject ret = new JSObject();
                ret.put("status", status);
                ret.put("body", responseBody);
                ret.put("error", "");
                call.resolve(ret);
            } catch (Exception e) {
                // Network failures resolve rather than reject, with status 0 and the exception
                // class and message in "error".
                JSObject ret = new JSObject();
                ret.put("status", 0);
                ret.put("body", "");
                ret.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
                call.resolve(ret);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "torleza-licence-http").start();
    }

    @PluginMethod
    public void openWhatsApp(PluginCall call) {
        String url = call.getString("url", "");
        // Only three fixed https prefixes are accepted; anything else is refused before any intent
        // is built.
        if (!url.startsWith("https://wa.me/") && !url.startsWith("https://boutique.example/") && !url.startsWith("https://www.editeur.example/")) {
            call.reject("Lien externe non autorisé.");
            return;
        }
        // Started on the UI thread; the call resolves after startActivity and rejects when no
        // activity can handle the link.
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                call.reject("Impossible d'ouvrir le lien externe : " + e.getMessage());
            }
        });
    }
}
