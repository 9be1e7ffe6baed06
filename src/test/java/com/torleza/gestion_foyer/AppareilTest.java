/*
 * Robolectric tests of the device-side TorlezaNative methods, each called through a fresh Pont
 * that boots MainActivity and waits for the plugin's result. They cover the Android ID fallback,
 * anchor writing and read-back, saving a file into the app's external Documents directory and the
 * viewer chooser that follows, the FileProvider route taken when the media provider returns no
 * URI, and the allow-list on external links. Started activities are read from the Robolectric
 * shadow of the activity, and saved files are checked on disk under documents().
 */
package com.torleza.gestion_foyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppareilTest {

    /**
     * Expected file content: saveFile receives PDF_B64, and the saved or shared bytes are compared
     * against this array.
     */
    private static final byte[] PDF = "%PDF-1.4\n% TORLEZA\n".getBytes(StandardCharsets.US_ASCII);
    private static final String PDF_B64 = "JVBERi0xLjQKJSBUT1JMRVpBCg==";

    private final Pont pont = new Pont();

    /**
     * App-specific external Documents directory; every file path asserted in these tests is
     * resolved under it.
     */
    private File documents() {
        return pont.activite.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }

    @Test
    public void getAndroidIdRendLIdentifiantOuLeRepli() throws Exception {
        // With nothing stored in Settings.Secure the method answers with the fallback id, and
        // after a put it returns the stored value.
        assertEquals("ANDROID-FALLBACK", pont.appeler("getAndroidId", "{}").getString("id"));
        Settings.Secure.putString(pont.activite.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", pont.appeler("getAndroidId", "{}").getString("id"));
    }

    @Test
    public void ancreEcriteRelueAvecChaqueCopie() throws Exception {
        pont.appeler("writeAnchor", "{\"pkg\":\"com.torleza.pro\",\"folder\":\"Foyer\",\"content\":\"ancre-42\"}");
        JSObject r = pont.appeler("readAnchor", "{\"pkg\":\"com.torleza.pro\",\"folder\":\"Foyer\"}");
        assertEquals("ancre-42", r.getString("content"));
        JSONArray copies = r.getJSONArray("anchors");
        // readAnchor reports four copies in anchors and each must hold the written content; the
        // copy under the Documents folder must also exist as a file.
        assertEquals(4, copies.length());
        for (int i = 0; i < copies.length(); i++) assertEquals("ancre-42", copies.getString(i));
        assertTrue(new File(documents(), "Foyer/.torleza_anchor").isFile());
    }

    @Test
    public void ancreAuxNomsDangereuxRetombeSurLesNomsParDefaut() throws Exception {
        // Both pkg and folder contain .. segments, so the write lands in the default TORLEZA
        // folder, and readAnchor with no arguments finds it there, so the same defaults apply on
        // read.
        pont.appeler("writeAnchor", "{\"pkg\":\"../autre\",\"folder\":\"../../x\",\"content\":\"ancre-7\"}");
        assertEquals("ancre-7", new String(Files.readAllBytes(
            new File(documents(), "TORLEZA/.torleza_anchor").toPath()), StandardCharsets.UTF_8));
        assertEquals("ancre-7", pont.appeler("readAnchor", "{}").getString("content"));
    }

    @Test
    public void saveFileEcritDansDocumentsEtOuvreUnSelecteur() throws Exception {
        JSObject r = pont.appeler("saveFile", "{\"filename\":\"facture:mars.pdf\",\"base64\":\"" + PDF_B64
            + "\",\"folder\":\"Factures\",\"openAfter\":true}");
        // The colon in the filename becomes an underscore, and the path comes back in relative
        // form, unlike the absolute path returned when the media provider's insert yields null.
        assertEquals("Documents/Factures/facture_mars.pdf", r.getString("path"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(documents(), "Factures/facture_mars.pdf").toPath()));

        // openAfter wraps an ACTION_VIEW intent for the PDF in a chooser; the inner intent's data
        // must open through the content resolver and give back the saved bytes.
        Intent selecteur = shadowOf(pont.activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selecteur.getAction());
        Intent vue = selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("application/pdf", vue.getType());
        try (InputStream in = pont.activite.getContentResolver().openInputStream(vue.getData())) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
    }

    @Test
    public void saveFileSansUriMediaStorePartageParLeFileProvider() throws Exception {
        // Replaces the media authority with a provider whose insert returns null, which pushes
        // saveFile onto its FileProvider route.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // A filename made only of .. segments, with no folder given, falls back to the default
        // document name in the TORLEZA folder, and the returned path is absolute.
        JSObject r = pont.appeler("saveFile", "{\"filename\":\"../../etc\",\"base64\":\"" + PDF_B64 + "\",\"openAfter\":true}");
        File sortie = new File(documents(), "TORLEZA/document-torleza.pdf");
        assertEquals(sortie.getAbsolutePath(), r.getString("path"));
        Intent vue = shadowOf(pont.activite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The viewed URI uses the app's fileprovider authority under a documents root that mirrors
        // the folder layout inside the Documents directory.
        assertEquals(Uri.parse("content://com.torleza.gestion_foyer.fileprovider/documents/TORLEZA/document-torleza.pdf"),
            vue.getData());
    }

    @Test
    public void openWhatsAppNOuvreQueLesLiensAutorises() throws Exception {
        pont.appeler("openWhatsApp", "{\"url\":\"https://wa.me/33600000000\"}");
        Intent vue = shadowOf(pont.activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals(Uri.parse("https://wa.me/33600000000"), vue.getData());

        // A host that merely begins with the allowed one is rejected with this message, and no
        // activity is started.
        assertEquals("Lien externe non autorisé.", pont.rejet("openWhatsApp", "{\"url\":\"https://wa.me.ailleurs.example/\"}"));
        assertNull(shadowOf(pont.activite).getNextStartedActivity());
    }
}
