/*
 * Tests printPdf, which decodes the PDF and hands it to the print framework. The
 * SpouleurImpression stub records the last job in its static dernierTravail, so imprimer clears
 * that field before each call and never returns a job left over from an earlier call. The first
 * case checks the job name, the A4 media size in the requested orientation and the bytes of the
 * spooled file. The second drives the job's PrintDocumentAdapter directly with a signal that is
 * already cancelled.
 */
package com.torleza.gestion_foyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.torleza.bouchons.SpouleurImpression;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTest {

    private static final byte[] PDF = "%PDF-1.4\n% TORLEZA\n".getBytes(StandardCharsets.US_ASCII);

    private final Pont pont = new Pont();

    private SpouleurImpression.Travail imprimer(String orientation) throws Exception {
        SpouleurImpression.dernierTravail = null;
        pont.appeler("printPdf", "{\"filename\":\"facture.pdf\",\"base64\":\"JVBERi0xLjQKJSBUT1JMRVpBCg==\","
            + "\"jobName\":\"Facture mars\",\"orientation\":\"" + orientation + "\"}");
        return SpouleurImpression.dernierTravail;
    }

    @Test
    public void printPdfImprimeLePdfSurA4DansLOrientationDemandee() throws Exception {
        for (String orientation : new String[] { "portrait", "landscape" }) {
            SpouleurImpression.Travail travail = imprimer(orientation);
            assertEquals("Facture mars", travail.nom);
            PrintAttributes.MediaSize media = travail.attributs.getMediaSize();
            assertEquals(PrintAttributes.MediaSize.ISO_A4.getId(), media.getId());
            // landscape gives an A4 size whose isPortrait is false, while the media id stays
            // ISO_A4 for both orientations.
            assertEquals("portrait".equals(orientation), media.isPortrait());
            assertArrayEquals(PDF, Files.readAllBytes(travail.fichier.toPath()));
        }
    }

    @Test
    public void uneMiseEnPageOuUneEcritureAnnuleeNEcritRien() throws Exception {
        SpouleurImpression.Travail travail = imprimer("portrait");
        // The signal is cancelled before use, so both adapter calls must take their cancel branch;
        // the fail() calls in the finished callbacks catch any layout or write that goes ahead
        // anyway.
        CancellationSignal annule = new CancellationSignal();
        annule.cancel();
        // Flags set by the cancel callbacks, held in an array because the anonymous classes cannot
        // assign local variables.
        boolean[] annulations = {false, false};
        travail.adaptateur.onLayout(null, travail.attributs, annule, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { fail("mise en page annulée"); }
            @Override public void onLayoutCancelled() { annulations[0] = true; }
        }, null);
        // Empty temporary file used as the write target; its length must still be 0 afterwards,
        // which shows that onWrite copied nothing once cancelled.
        File sortie = File.createTempFile("annule", ".pdf");
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(sortie, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            travail.adaptateur.onWrite(new PageRange[] { PageRange.ALL_PAGES }, pfd, annule,
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { fail("écriture annulée"); }
                    @Override public void onWriteCancelled() { annulations[1] = true; }
                });
        }
        assertTrue(annulations[0] && annulations[1]);
        assertEquals(0, sortie.length());
    }
}
