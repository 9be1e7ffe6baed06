/*
 * Runs MainActivity under Robolectric and replays a script of TorlezaNative calls against it,
 * printing each result or rejection message and every activity the call started. Lines are handled
 * strictly in order, and each call waits up to 60 seconds.
 */
package com.torleza.gestion_foyer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Démarrage de l'app sous Robolectric (hors de la suite de tests) : lance MainActivity,
 * puis passe à TorlezaNative, par le pont, les appels de la couche web lus dans le
 * fichier nommé par -Dappels : une ligne « méthode {json} », ou « wait N » pour
 * continuer à servir N secondes.
 *   mvn test -Dtest=Demarrage -Dappels=exemple/appels.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String ligne : Files.readAllLines(Paths.get(System.getProperty("appels")))) {
            ligne = ligne.trim();
            if (ligne.isEmpty() || ligne.startsWith("#")) continue;
            // Text before the first space is the method name; a line with no space is called with
            // {} as its arguments.
            int espace = ligne.indexOf(' ');
            String methode = espace < 0 ? ligne : ligne.substring(0, espace);
            String args = espace < 0 ? "{}" : ligne.substring(espace + 1).trim();
            if ("wait".equals(methode)) {
                System.out.println("wait " + args + " s");
                // For example, wait 30 sleeps 30000 ms on the test thread while the app keeps
                // serving; a non-numeric N throws NumberFormatException and ends the run.
                Thread.sleep(Long.parseLong(args) * 1000);
                continue;
            }
            try {
                JSObject r = app.callPluginMethod("TorlezaNative", methode, new JSObject(args)).get(60, TimeUnit.SECONDS);
                System.out.println(methode + " -> " + r);
            } catch (ExecutionException e) {
                System.out.println(methode + " rejeté : " + e.getCause().getMessage());
            }
            // Drains every activity the call started so each is printed once, together with the
            // wrapped EXTRA_INTENT of a chooser.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  activité lancée : " + i + " " + i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
            }
        }
    }
}
