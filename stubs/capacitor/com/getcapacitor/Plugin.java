// Bouchon du pont Capacitor (stand-in) : base d'un plugin, créé par BridgeActivity
// avec l'activité pour contexte et activité.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    Activity activity;

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
