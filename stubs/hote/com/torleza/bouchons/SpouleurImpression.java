// Bouchon du spouleur d'impression Android (stand-in), ombre Robolectric de
// PrintManager.print : sous Robolectric aucun service d'impression n'existe. Comme le
// spouleur, il met en page le travail (onLayout avec ses attributs), l'écrit par
// l'adaptateur du plugin dans un fichier du cache de l'app (onWrite), puis onFinish,
// et dit où se trouve le fichier imprimé.
package com.torleza.bouchons;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

@Implements(PrintManager.class)
public class SpouleurImpression {

    /** Le dernier travail reçu par le spouleur. */
    public static volatile Travail dernierTravail;

    public static final class Travail {
        public final String nom;
        public final PrintAttributes attributs;
        public final PrintDocumentAdapter adaptateur;
        public final File fichier;

        Travail(String nom, PrintAttributes attributs, PrintDocumentAdapter adaptateur, File fichier) {
            this.nom = nom;
            this.attributs = attributs;
            this.adaptateur = adaptateur;
            this.fichier = fichier;
        }
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes)
            throws Exception {
        File dossier = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spouleur");
        dossier.mkdirs();
        File fichier = new File(dossier, printJobName.replaceAll("[^A-Za-z0-9._-]", "_") + ".pdf");
        CancellationSignal signal = new CancellationSignal();
        boolean[] misEnPage = {false};
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                misEnPage[0] = true;
            }
        }, new Bundle());
        // The file is written only if onLayoutFinished came before onLayout returned, whereas
        // Android's spooler waits for a later layout callback.
        if (misEnPage[0]) {
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                // The callback is empty and the descriptor closes once onWrite returns, whereas
                // Android waits for onWriteFinished.
                documentAdapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, pfd, signal,
                    new PrintDocumentAdapter.WriteResultCallback() {});
            }
        }
        documentAdapter.onFinish();
        PrintAttributes.MediaSize media = attributes.getMediaSize();
        dernierTravail = new Travail(printJobName, attributes, documentAdapter, fichier);
        System.out.println("Spouleur : « " + printJobName + " » sur " + media.getId()
            + (media.isPortrait() ? " portrait" : " paysage") + " imprimé dans " + fichier.getAbsolutePath() + " ("
            + fichier.length() + " octets, sha256 " + (fichier.exists() ? HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(fichier.toPath()))) : "-") + ")");
        // Always null here, where PrintManager.print returns the created job on success.
        return null;
    }
}
