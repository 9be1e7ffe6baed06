/*
 * Tests postGuichetLicence, which posts a JSON body to a licence URL and resolves with status,
 * body and error fields rather than rejecting on an HTTP refusal. The https.proxyHost and
 * https.proxyPort system properties route the request to the local GuichetLicence stub, and the
 * stub's own trust store is installed as the default HTTPS socket factory. The @After method
 * clears both, so later tests run with the defaults. A second case points the proxy at a closed
 * port to show the result when the network fails.
 */
package com.torleza.gestion_foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.torleza.bouchons.GuichetLicence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class GuichetLicenceTest {

    /**
     * Allowed destination; the request never reaches this host, because the proxy properties send
     * it to the stub.
     */
    private static final String URL_GUICHET = "https://editeur.example/index.php?rest_route=/editeur/v2/licence/activer";
    private static final String DEMANDE = "{\"cle\":\"ESSAI-2026\",\"appareil\":\"a1b2\"}";

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    private final Pont pont = new Pont();
    /**
     * Captured when the test instance is built, so retirerLesReglages can restore the factory that
     * the first test replaces.
     */
    private final SSLSocketFactory tlsParDefaut = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After
    public void retirerLesReglages() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(tlsParDefaut);
    }

    private JSObject poster(String url) throws Exception {
        return pont.appeler("postGuichetLicence", new JSONObject().put("url", url).put("body", DEMANDE).toString());
    }

    private static void viaLeProxy(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    @Test
    public void leGuichetListeRecoitLaDemandeEtRendSonRefus() throws Exception {
        // Port 0 lets the stub pick a free port; its trust store file and password are loaded so
        // the client accepts the stub's certificate.
        try (GuichetLicence guichet = new GuichetLicence(0, dossier.getRoot().toPath())) {
            KeyStore confiance = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(guichet.confiance)) {
                confiance.load(in, GuichetLicence.MOT_DE_PASSE.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(confiance);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            viaLeProxy(guichet.port());

            JSObject r = poster(URL_GUICHET);
            // The 403 resolves normally: status 403, an empty error, and the stub's refusal passed
            // through as a raw string in body.
            assertEquals(403, r.getInt("status"));
            assertEquals("", r.getString("error"));
            assertEquals("refusee", new JSONObject(r.getString("body")).getString("statut"));
            assertEquals(List.of(DEMANDE), guichet.corpsRecus);

            // A host carrying the allowed name as a prefix is rejected before any request is sent,
            // which corpsRecus shows by still holding a single body.
            assertTrue(pont.rejet("postGuichetLicence", "{\"url\":\"https://editeur.example.ailleurs.example/\"}")
                .startsWith("Destination non autorisée"));
            assertEquals(1, guichet.corpsRecus.size());
        }
    }

    @Test
    public void sansGuichetJoignableLeStatutEst0AvecLErreur() throws Exception {
        int portFerme;
        // Binding and then closing a socket gives a port where nothing listens, so the connection
        // fails with status 0, an empty body and an error that starts with the exception's simple
        // name.
        try (ServerSocket s = new ServerSocket(0)) {
            portFerme = s.getLocalPort();
        }
        viaLeProxy(portFerme);
        JSObject r = poster(URL_GUICHET);
        assertEquals(0, r.getInt("status"));
        assertEquals("", r.getString("body"));
        assertTrue(r.getString("error"), r.getString("error").startsWith("ConnectException"));
    }
}
