/*
 * Starts the Capacitor bridge with TorlezaNativePlugin registered first, because super.onCreate
 * builds the bridge from the plugins already registered.
 */
package com.torleza.gestion_foyer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Point d'entrée de l'app : la couche web, servie par Capacitor, appelle TorlezaNative. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TorlezaNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
