// Bouchon du pont Capacitor (stand-in) : la part de l'hôte. Enregistre les classes
// de plugins, les crée avec l'activité pour contexte, et passe un appel de la couche
// web à un plugin par son nom @CapacitorPlugin et le nom d'une @PluginMethod.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class BridgeActivity extends Activity {

    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.activity = this;
            // The map key is the annotation's name as given, so an empty name is stored under "",
            // unlike Capacitor, which falls back to the class's simple name.
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Plugin impossible à créer : " + pluginClass.getName(), e);
        }
    }

    /** Appel de la couche web ; la réponse arrive quand le plugin résout ou rejette. */
    public CompletableFuture<JSObject> callPluginMethod(String pluginName, String methodName, JSObject data) {
        CompletableFuture<JSObject> result = new CompletableFuture<>();
        PluginCall call = new PluginCall(data, result);
        Plugin plugin = plugins.get(pluginName);
        try {
            if (plugin == null) throw new NoSuchMethodException(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The method runs at once on the caller's thread, whereas Capacitor queues plugin
            // calls on its own plugin thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.reject("Méthode inconnue : " + pluginName + "." + methodName);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        }
        return result;
    }
}
