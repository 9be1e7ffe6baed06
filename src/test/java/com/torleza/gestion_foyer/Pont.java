/*
 * Boots MainActivity under Robolectric once per instance and passes web-layer calls to
 * TorlezaNative. appeler turns a rejection into an AssertionError carrying its message, while
 * rejet returns that message and fails if the call resolved. Both wait at most 20 seconds, so a
 * call that never settles ends in a TimeoutException.
 */
package com.torleza.gestion_foyer;

import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** Aide des tests : l'app démarrée, et les appels de la couche web passés à TorlezaNative. */
final class Pont {

    final MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();

    JSObject appeler(String methode, String json) throws Exception {
        try {
            return activite.callPluginMethod("TorlezaNative", methode, new JSObject(json)).get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new AssertionError("rejeté : " + e.getCause().getMessage());
        }
    }

    /** Le message de rejet (échoue si l'appel a été résolu). */
    String rejet(String methode, String json) throws Exception {
        try {
            activite.callPluginMethod("TorlezaNative", methode, new JSObject(json)).get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
        throw new AssertionError(methode + " aurait dû être rejeté");
    }
}
