package com.torleza.gestion_foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Le serveur Wi-Fi : le Propriétaire l'appelle par le pont, les collaborateurs en HTTP sur la boucle locale. */
@RunWith(RobolectricTestRunner.class)
public class ServeurWifiTest {

    /**
     * One hour after class load; used as an expiry that stays in the future for every test.
     */
    private static final long FUTUR = System.currentTimeMillis() + 3_600_000L;

    /**
     * Not final: the restart test swaps in a fresh Pont, which boots a new activity that reads the
     * state file left by the previous one.
     */
    private Pont pont = new Pont();
    /**
     * Port actually bound, set by demarrer; every http call targets it, so demarrer must run
     * first.
     */
    private int port;

    /**
     * Status, Content-Type and body text of one exchange; json() parses the body and throws on
     * non-JSON bodies such as the HTML pages.
     */
    private record Reponse(int statut, String type, String corps) {
        JSONObject json() throws Exception {
            return new JSONObject(corps);
        }
    }

    @After
    public void arreter() throws Exception {
        // Stops the server after each test so no server keeps running once the test ends.
        pont.appeler("stopWifiServer", "{}");
    }

    /**
     * Account entry in the snapshot's shape; the test sends the same hex strings at login that it
     * stores here, all accounts share sel_hex 5e15, and nom_complet repeats the identifiant.
     */
    private static JSONObject compte(String id, String identifiant, String role, boolean actif, boolean premierAcces,
                                     String pin, String mdp) throws Exception {
        return new JSONObject().put("id", id).put("identifiant", identifiant).put("nom_complet", identifiant)
            .put("role", role).put("actif", actif).put("premier_acces", premierAcces).put("sel_hex", "5e15")
            .put("pin_hash_hex", pin).put("mot_de_passe_hash_hex", mdp);
    }

    /**
     * expire_le_ms is an epoch-millisecond deadline; statut takes the values active, annulee or
     * consommee.
     */
    private static JSONObject invitation(String code, String compteId, String statut, long expire) throws Exception {
        return new JSONObject().put("code", code).put("collaborateur_id", compteId).put("statut", statut).put("expire_le_ms", expire);
    }

    /**
     * c1 is a gestionnaire on first access with no password hash and the active invitation 100001.
     * c2 is a lecteur whose invitations are cancelled (100002), consumed (100003) or expired one
     * second ago (100004). c3 is an operateur and c5 a gestionnaire. c4 is inactive but holds the
     * otherwise valid invitation 100005. Row d1 starts at version_enregistrement 2, which the
     * conflict test relies on.
     */
    private static JSONObject instantane() throws Exception {
        return new JSONObject().put("app_nom", "TORLEZA").put("app_version", "1.2.0")
            .put("structure", new JSONObject().put("nomOrganisme", "Foyer Dupont"))
            .put("comptes", new JSONArray()
                .put(compte("c1", "marie", "gestionnaire", true, true, "1111", ""))
                .put(compte("c2", "paul", "lecteur", true, false, "2222", "3333"))
                .put(compte("c3", "olga", "operateur", true, false, "5555", "6666"))
                .put(compte("c4", "ancien", "gestionnaire", false, false, "7777", "7777"))
                .put(compte("c5", "gaston", "gestionnaire", true, false, "8888", "9999")))
            .put("invitations", new JSONArray()
                .put(invitation("100001", "c1", "active", FUTUR))
                .put(invitation("100002", "c2", "annulee", FUTUR))
                .put(invitation("100003", "c2", "consommee", FUTUR))
                .put(invitation("100004", "c2", "active", System.currentTimeMillis() - 1000))
                .put(invitation("100005", "c4", "active", FUTUR)))
            .put("tables", new JSONObject().put("depenses", new JSONArray()
                .put(new JSONObject().put("id", "d1").put("libelle", "Loyer").put("version_enregistrement", 2))))
            .put("tombstones", new JSONArray());
    }

    private JSONObject demarrer(int portDemande, JSONObject instantane) throws Exception {
        // Port 0 asks for any free port, and the returned state's port field tells which one was
        // bound.
        JSONObject etat = new JSONObject(pont.appeler("startWifiServer", new JSONObject().put("port", portDemande)
            .put("snapshotJson", instantane.toString()).toString()).getString("json"));
        port = etat.getInt("port");
        return etat;
    }

    private JSONObject proprietaire(String methode, JSONObject args) throws Exception {
        return new JSONObject(pont.appeler(methode, args.toString()).getString("json"));
    }

    private Reponse http(String methode, String chemin, String jeton, JSONObject corps) throws Exception {
        // The 30-second read timeout makes a stalled server fail the test instead of hanging it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + chemin).openConnection();
        c.setRequestMethod(methode);
        c.setReadTimeout(30_000);
        // A null token sends no Authorization header, which the snapshot checks expect to give
        // 401.
        if (jeton != null) c.setRequestProperty("Authorization", "Bearer " + jeton);
        // The body is written as UTF-8 JSON text, with no explicit Content-Type header.
        if (corps != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(corps.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int statut = c.getResponseCode();
        // Statuses of 400 and above expose their body only through the error stream, so refusals
        // such as the 409 conflict are read from getErrorStream.
        try (InputStream in = statut < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Reponse(statut, c.getContentType(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private int statut(String methode, String chemin, String jeton, JSONObject corps) throws Exception {
        return http(methode, chemin, jeton, corps).statut();
    }

    /**
     * Logs in with both secrets and fails with the response body as the message unless the status
     * is 200.
     */
    private String jeton(String identifiant, String pin, String mdp) throws Exception {
        Reponse r = http("POST", "/api/wifi/login", null, new JSONObject().put("identifiant", identifiant)
            .put("pin_hash_hex", pin).put("mot_de_passe_hash_hex", mdp));
        assertEquals(r.corps(), 200, r.statut());
        return r.json().getString("token");
    }

    /**
     * A null baseVersion leaves base_version out of the body, because org.json's put removes a key
     * given null; such upserts carry no version to check.
     */
    private static JSONObject upsert(String op, String id, Object baseVersion) throws Exception {
        return new JSONObject().put("type", "upsert").put("table", "depenses").put("op_uuid", op)
            .put("record", new JSONObject().put("id", id).put("libelle", "fiche " + id)).put("base_version", baseVersion);
    }

    private static JSONObject supprimer(String op, String id) throws Exception {
        return new JSONObject().put("type", "delete").put("table", "depenses").put("op_uuid", op).put("id", id);
    }

    /**
     * Rows of the depenses table inside a snapshot response; throws if the table is missing.
     */
    private static JSONArray depenses(Reponse snapshot) throws Exception {
        return snapshot.json().getJSONObject("tables").getJSONArray("depenses");
    }

    private static boolean contient(JSONArray lignes, String id) {
        for (int i = 0; i < lignes.length(); i++) {
            if (id.equals(lignes.optJSONObject(i).optString("id"))) return true;
        }
        return false;
    }

    @Test
    public void leServeurDemarreSurLePortDemandeSertLesPagesPuisSArrete() throws Exception {
        // Binding to port 0 and closing the socket yields a port that is free at that moment, so
        // the server can be asked for it explicitly.
        int libre;
        try (ServerSocket s = new ServerSocket(0)) {
            libre = s.getLocalPort();
        }
        JSONObject etat = demarrer(libre, instantane());
        assertEquals(libre, port);
        assertTrue(etat.getBoolean("actif"));
        assertTrue(etat.getString("url_base").endsWith(":" + libre));
        assertEquals(0, etat.getJSONArray("sessions").length());
        // The status call reports the same revision as the start call, since nothing changed in
        // between.
        assertEquals(etat.getLong("revision"), proprietaire("wifiServerStatus", new JSONObject()).getLong("revision"));

        JSONObject info = http("GET", "/api/wifi/info", null, null).json();
        assertEquals("TORLEZA", info.getString("app_nom"));
        assertEquals("1.2.0", info.getString("app_version"));
        assertEquals("Foyer Dupont", info.getString("structure_nom"));
        Reponse accueil = http("GET", "/", null, null);
        // The served index page carries a marker meta tag inserted just before </head>.
        assertTrue(accueil.corps().contains("<meta name=\"torleza-wifi-host\" content=\"1\" /></head>"));
        assertTrue(http("GET", "/index.html", null, null).type().startsWith("text/html"));
        // A missing asset gives 404; the server does not fall back to the index page.
        assertEquals(404, statut("GET", "/assets/absent.js", null, null));

        pont.appeler("stopWifiServer", "{}");
        assertFalse(proprietaire("wifiServerStatus", new JSONObject()).getBoolean("actif"));
        try {
            http("GET", "/api/wifi/info", null, null);
            fail("le serveur arrêté répond encore");
        } catch (IOException attendu) {
            // plus rien n'écoute (ou la connexion acceptée pendant l'arrêt est fermée)
        }
        // With the requested port held open by this socket, the server binds another port instead
        // of failing, and that port answers.
        try (ServerSocket occupe = new ServerSocket(libre)) {
            demarrer(libre, instantane());
            assertNotEquals(libre, port);
            assertEquals(200, statut("GET", "/api/wifi/info", null, null));
        }
    }

    @Test
    public void unCollaborateurInviteRejointSeConnecteLitModifieEtSeDeconnecte() throws Exception {
        demarrer(0, instantane());
        // The identifiant lookup ignores case: a capitalised spelling finds the c1 account, which
        // is on first access and returns its sel_hex.
        JSONObject sel = http("GET", "/api/wifi/salt?identifiant=Marie", null, null).json();
        assertTrue(sel.getBoolean("premier_acces"));
        assertEquals("5e15", sel.getString("sel_hex"));
        // rejoindre resolves the invitation code to its account's identifiant without any token.
        JSONObject rejoint = http("POST", "/api/wifi/rejoindre", null, new JSONObject().put("code", "100001")).json();
        assertEquals("marie", rejoint.getString("identifiant"));

        // A first-access login needs the invite code plus a new salt, PIN hash and password hash;
        // laConnexionVerifieLesSecretsEtLePremierAcces shows that leaving some of them out gives
        // 400.
        Reponse login = http("POST", "/api/wifi/login", null, new JSONObject().put("identifiant", "marie")
            .put("pin_hash_hex", "1111").put("code_invite", "100001").put("nouveau_sel_hex", "a0a0")
            .put("nouveau_pin_hash_hex", "4444").put("nouveau_mdp_hash_hex", "4545"));
        String jeton = login.json().getString("token");
        // The token is 64 characters long, and the returned compte has its secrets blanked, so
        // pin_hash_hex comes back empty.
        assertEquals(64, jeton.length());
        assertEquals("", login.json().getJSONObject("compte").getString("pin_hash_hex"));

        assertTrue(contient(depenses(http("GET", "/api/wifi/snapshot", jeton, null)), "d1"));
        assertEquals(200, statut("POST", "/api/wifi/mutate", jeton, upsert("op-1", "d2", null)));
        assertEquals(200, statut("POST", "/api/wifi/mutate", jeton, supprimer("op-2", "d1")));
        assertEquals(200, statut("POST", "/api/wifi/logout", jeton, null));
        // After logout the same token is refused with 401.
        assertEquals(401, statut("GET", "/api/wifi/snapshot", jeton, null));

        // The pull returns the queued mutations in order, each tagged with the acting identifiant,
        // plus comptes_maj holding the new PIN hash with premier_acces cleared, and
        // invitations_maj with the used invitation now consommee.
        JSONObject pull = proprietaire("pullWifiMutations", new JSONObject());
        JSONArray mutations = pull.getJSONArray("mutations");
        assertEquals(2, mutations.length());
        assertEquals("upsert", mutations.getJSONObject(0).getString("type"));
        assertEquals("marie", mutations.getJSONObject(1).getString("utilisateur"));
        JSONObject marie = pull.getJSONArray("comptes_maj").getJSONObject(0);
        assertEquals("4444", marie.getString("pin_hash_hex"));
        assertFalse(marie.getBoolean("premier_acces"));
        assertEquals("consommee", pull.getJSONArray("invitations_maj").getJSONObject(0).getString("statut"));
        // A second pull is empty and omits both _maj arrays, so each change is handed to the owner
        // only once.
        JSONObject suivant = proprietaire("pullWifiMutations", new JSONObject());
        assertEquals(0, suivant.getJSONArray("mutations").length());
        assertFalse(suivant.has("comptes_maj") || suivant.has("invitations_maj"));
    }

    @Test
    public void laLicenceDuProprietaireDecideDeLaCollaboration() throws Exception {
        // Licence LICENCE_ACTIVE with forfait SIXVIP allows collaboration, so joining succeeds.
        JSONObject instantane = instantane().put("etat_licence", "LICENCE_ACTIVE").put("forfait", "SIXVIP");
        demarrer(0, instantane);
        assertEquals(200, statut("POST", "/api/wifi/rejoindre", null, new JSONObject().put("code", "100001")));
        // An active licence on another forfait, or an expired licence on SIXVIP, turns both
        // rejoindre and login into 403; instantane.put mutates the same object, so each pass
        // replaces both fields before the snapshot is resent.
        for (String[] refus : new String[][] { {"LICENCE_ACTIVE", "ESSENTIEL"}, {"LICENCE_EXPIREE", "SIXVIP"} }) {
            proprietaire("updateWifiSnapshot", new JSONObject().put("snapshotJson",
                instantane.put("etat_licence", refus[0]).put("forfait", refus[1]).toString()));
            assertEquals(403, statut("POST", "/api/wifi/rejoindre", null, new JSONObject().put("code", "100001")));
            assertEquals(403, statut("POST", "/api/wifi/login", null, new JSONObject().put("identifiant", "paul")
                .put("pin_hash_hex", "2222").put("mot_de_passe_hash_hex", "3333")));
        }
    }

    @Test
    public void lesInvitationsEtComptesInvalidesSontRefuses() throws Exception {
        demarrer(0, instantane());
        // An unknown identifiant gives 404 and an inactive account gives 403.
        assertEquals(404, statut("GET", "/api/wifi/salt?identifiant=personne", null, null));
        assertEquals(403, statut("GET", "/api/wifi/salt?identifiant=ancien", null, null));
        // An unknown code gives 404, a cancelled, consumed or expired invitation gives 400, and a
        // valid invitation on an inactive account gives 403.
        String[][] cas = { {"999999", "404"}, {"100002", "400"}, {"100003", "400"}, {"100004", "400"}, {"100005", "403"} };
        for (String[] c : cas) {
            assertEquals(c[0], Integer.parseInt(c[1]),
                statut("POST", "/api/wifi/rejoindre", null, new JSONObject().put("code", c[0])));
        }
        // Presenting the expired invitation marks it expiree, and that change reaches the owner
        // through invitations_maj.
        JSONArray invitations = proprietaire("pullWifiMutations", new JSONObject()).getJSONArray("invitations_maj");
        assertEquals("expiree", invitations.getJSONObject(3).getString("statut"));
    }

    @Test
    public void laConnexionVerifieLesSecretsEtLePremierAcces() throws Exception {
        demarrer(0, instantane());
        JSONObject paul = new JSONObject().put("identifiant", "paul").put("pin_hash_hex", "2222").put("mot_de_passe_hash_hex", "3333");
        // A wrong PIN, an empty password hash and an unknown identifiant all get the same 401.
        assertEquals(401, statut("POST", "/api/wifi/login", null, new JSONObject(paul.toString()).put("pin_hash_hex", "2223")));
        assertEquals(401, statut("POST", "/api/wifi/login", null, new JSONObject(paul.toString()).put("mot_de_passe_hash_hex", "")));
        assertEquals(401, statut("POST", "/api/wifi/login", null, new JSONObject(paul.toString()).put("identifiant", "personne")));
        // An inactive account gets 403, here without any password hash sent.
        assertEquals(403, statut("POST", "/api/wifi/login", null, new JSONObject().put("identifiant", "ancien").put("pin_hash_hex", "7777")));
        // On first access, a login that omits code_invite, nouveau_sel_hex and
        // nouveau_mdp_hash_hex gets 400.
        assertEquals(400, statut("POST", "/api/wifi/login", null, new JSONObject().put("identifiant", "marie")
            .put("pin_hash_hex", "1111").put("nouveau_pin_hash_hex", "4444")));
        JSONObject gaston = new JSONObject().put("identifiant", "gaston").put("pin_hash_hex", "8888").put("mot_de_passe_hash_hex", "9999");
        // Five wrong PINs in a row block the account, so the sixth attempt gets 429 even with the
        // correct secrets.
        for (int i = 0; i < 5; i++) statut("POST", "/api/wifi/login", null, new JSONObject(gaston.toString()).put("pin_hash_hex", "000" + i));
        assertEquals(429, statut("POST", "/api/wifi/login", null, gaston));
        // None of these failures changed an account, so no comptes_maj is queued.
        assertFalse(proprietaire("pullWifiMutations", new JSONObject()).has("comptes_maj"));
    }

    @Test
    public void lesSessionsManquantesInconnuesOuRevoqueesSontRefusees() throws Exception {
        JSONObject instantane = instantane();
        demarrer(0, instantane);
        // Both a missing token and an unknown one get 401.
        assertEquals(401, statut("GET", "/api/wifi/snapshot", null, null));
        assertEquals(401, statut("GET", "/api/wifi/snapshot", "00ff", null));
        String olga = jeton("olga", "5555", "6666");
        // Revoking from the owner side ends the session at once.
        pont.appeler("revokeWifiSession", new JSONObject().put("token", olga).toString());
        assertEquals(401, statut("GET", "/api/wifi/snapshot", olga, null));

        String paul = jeton("paul", "2222", "3333");
        assertEquals(200, statut("GET", "/api/wifi/snapshot", paul, null));
        // Marking c2 inactive in a new snapshot drops its session: the token gets 401, and the
        // status lists no sessions, the revoked one included.
        instantane.getJSONArray("comptes").getJSONObject(1).put("actif", false);
        proprietaire("updateWifiSnapshot", new JSONObject().put("snapshotJson", instantane.toString()));
        assertEquals(401, statut("GET", "/api/wifi/snapshot", paul, null));
        assertEquals(0, proprietaire("wifiServerStatus", new JSONObject()).getJSONArray("sessions").length());
    }

    @Test
    public void lesMutationsSuiventLesRolesLesVersionsEtLIdempotence() throws Exception {
        demarrer(0, instantane());
        String lecteur = jeton("paul", "2222", "3333");
        String operateur = jeton("olga", "5555", "6666");
        String gestionnaire = jeton("gaston", "8888", "9999");
        // A lecteur cannot upsert and an operateur cannot delete, both 403; an empty op_uuid gives
        // 400.
        assertEquals(403, statut("POST", "/api/wifi/mutate", lecteur, upsert("op-l", "d7", null)));
        assertEquals(403, statut("POST", "/api/wifi/mutate", operateur, supprimer("op-o", "d1")));
        assertEquals(400, statut("POST", "/api/wifi/mutate", operateur, upsert("", "d7", null)));

        // base_version 1 against the stored version 2 is a conflict: 409, with the stored record
        // returned in current.
        Reponse conflit = http("POST", "/api/wifi/mutate", operateur, upsert("op-1", "d1", 1));
        assertEquals(409, conflit.statut());
        assertEquals(2, conflit.json().getJSONObject("current").getInt("version_enregistrement"));
        // force skips the version check and bumps the version from 2 to 3; sending the same
        // op_uuid again returns idempotent true instead of applying it twice.
        JSONObject force = upsert("op-2", "d1", 1).put("force", true);
        assertEquals(3, http("POST", "/api/wifi/mutate", operateur, force).json().getJSONObject("record").getInt("version_enregistrement"));
        assertTrue(http("POST", "/api/wifi/mutate", operateur, force).json().getBoolean("idempotent"));

        // A gestionnaire delete removes d1 from the table and records a tombstone with its id, and
        // the later upsert of d1 clears that tombstone.
        assertEquals(200, statut("POST", "/api/wifi/mutate", gestionnaire, supprimer("op-3", "d1")));
        Reponse apres = http("GET", "/api/wifi/snapshot", gestionnaire, null);
        assertFalse(contient(depenses(apres), "d1"));
        assertEquals("d1", apres.json().getJSONArray("tombstones").getJSONObject(0).getString("id"));
        assertEquals(200, statut("POST", "/api/wifi/mutate", gestionnaire, upsert("op-4", "d1", null)));
        assertEquals(0, http("GET", "/api/wifi/snapshot", gestionnaire, null).json().getJSONArray("tombstones").length());
        // Only applied mutations are queued: the forced upsert, the delete and the re-upsert; the
        // refusals, the conflict and the idempotent replay are not.
        assertEquals(3, proprietaire("pullWifiMutations", new JSONObject()).getJSONArray("mutations").length());
    }

    @Test
    public void unNouvelInstantaneRejoueLesMutationsNonLues() throws Exception {
        JSONObject instantane = instantane();
        demarrer(0, instantane);
        String gestionnaire = jeton("gaston", "8888", "9999");
        assertEquals(200, statut("POST", "/api/wifi/mutate", gestionnaire, upsert("op-1", "d9", null)));
        assertEquals(200, statut("POST", "/api/wifi/mutate", gestionnaire, supprimer("op-2", "d1")));
        long avant = proprietaire("wifiServerStatus", new JSONObject()).getLong("revision");

        // The new snapshot adds d5 but still holds d1 and lacks d9; since the two mutations were
        // never pulled, the server replays them on top, so the table shows d5 and d9 without d1,
        // and the revision goes up.
        instantane.getJSONObject("tables").getJSONArray("depenses").put(new JSONObject().put("id", "d5"));
        long revision = proprietaire("updateWifiSnapshot", new JSONObject().put("snapshotJson", instantane.toString())).getLong("revision");
        assertTrue(revision > avant);
        JSONArray lignes = depenses(http("GET", "/api/wifi/snapshot", gestionnaire, null));
        assertTrue(contient(lignes, "d5") && contient(lignes, "d9"));
        assertFalse(contient(lignes, "d1"));
    }

    @Test
    public void sessionsEtOperationsSurviventAuRedemarrage() throws Exception {
        demarrer(0, instantane());
        String jeton = jeton("olga", "5555", "6666");
        assertEquals(200, statut("POST", "/api/wifi/mutate", jeton, upsert("op-1", "d8", null)));
        pont.appeler("stopWifiServer", "{}");

        // Server state lives in torleza_wifi_state.json in the app's files directory and is read
        // back at the next start.
        File fichier = new File(pont.activite.getFilesDir(), "torleza_wifi_state.json");
        JSONObject etat = new JSONObject(new String(Files.readAllBytes(fichier.toPath()), StandardCharsets.UTF_8));
        // Injected session idle for six minutes with a future expiry; after the restart it is
        // refused while the recently active session still works.
        long ilYA6min = System.currentTimeMillis() - 6 * 60 * 1000L;
        etat.getJSONArray("sessions").put(new JSONObject().put("token", "ab12").put("compte_id", "c3")
            .put("derniere_activite_ms", ilYA6min).put("expire_le_ms", FUTUR).put("revoquee", false));
        Files.write(fichier.toPath(), etat.toString().getBytes(StandardCharsets.UTF_8));

        // A fresh Pont boots a new activity over the same files: the earlier token still works,
        // and replaying op-1 is reported as idempotent.
        pont = new Pont();
        demarrer(0, instantane());
        assertEquals(200, statut("GET", "/api/wifi/snapshot", jeton, null));
        assertEquals(401, statut("GET", "/api/wifi/snapshot", "ab12", null));
        assertTrue(http("POST", "/api/wifi/mutate", jeton, upsert("op-1", "d8", null)).json().getBoolean("idempotent"));
    }
}
