// Bouchon du pont Capacitor (stand-in) : un appel de la couche web, ses arguments
// et sa réponse (résolue ou rejetée, éventuellement plus tard depuis un autre thread).
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {

    private final JSObject data;
    private final CompletableFuture<JSObject> result;

    PluginCall(JSObject data, CompletableFuture<JSObject> result) {
        this.data = data;
        this.result = result;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result.complete(value);
    }

    public void reject(String message) {
        result.completeExceptionally(new Exception(message));
    }
}
