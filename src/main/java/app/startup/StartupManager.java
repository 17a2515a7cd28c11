/*
 * Discovers startup components listed in a metadata bundle and builds each one once, after its
 * dependencies, keeping the results in a process-wide registry. discoverComponents picks the
 * bundle keys whose value equals a string resource, loads those classes and keeps the ones
 * implementing Component, then passes each to initializeComponent. initializeComponent builds a
 * component through its no-argument constructor, first initializes every class its dependencies()
 * list names, and stores the result of create(context) in instances, keyed by class. One
 * resolutionPath set is shared across the recursion and holds the classes still being resolved, so
 * meeting one of them again is reported as a cycle.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import app.utils.U_2;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class StartupManager {

    public static final Object LOCK = new Object();
    /**
     * Double-checked locking: volatile lets the unlocked null check see a fully built instance,
     * and the second check under LOCK lets only one thread construct it.
     */
    public static volatile StartupManager instance;
    
    public final Context context;
    public final HashSet<Class<?>> components;
    public final HashMap<Class<?>, Object> instances;

    public StartupManager(Context context) {
        // Keeps the application context rather than the one passed in, because the instance lives
        // as long as the process.
        this.context = context.getApplicationContext();
        this.components = new HashSet<>();
        this.instances = new HashMap<>();
    }

    public static StartupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new StartupManager(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle bundle) {
        // Marker value that a bundle entry must carry for its key to be treated as a component
        // class name; it is read before the null check, so it is fetched even for a null bundle.
        String metaDataValue = context.getString(2131820571);
        if (bundle == null) {
            return;
        }

        try {
            // 1. Descubrir los componentes declarados en el bundle
            for (String key : bundle.keySet()) {
                if (metaDataValue.equals(bundle.getString(key, null))) {
                    // A key that names no loadable class throws ClassNotFoundException, which ends
                    // the whole discovery rather than skipping that key.
                    Class<?> cls = Class.forName(key);
                    if (Component.class.isAssignableFrom(cls)) {
                        components.add(cls);
                    }
                }
            }

            // 2. Inicializar los componentes y sus dependencias
            HashSet<Class<?>> resolutionPath = new HashSet<>();
            for (Class<?> component : components) {
                initializeComponent(component, resolutionPath);
            }
        } catch (ClassNotFoundException e) {
            throw new E2.a_2(e);
        }
    }

    public final Object initializeComponent(Class<?> component, HashSet<Class<?>> resolutionPath) {
        boolean traceEnabled = U_2.w();
        try {
            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }

            if (resolutionPath.contains(component)) {
                String message = "Cannot initialize " + component.getName() + ". Cycle detected.";
                throw new IllegalStateException(message);
            }

            // Built classes are served from the cache, so a component shared by several dependents
            // is created only once.
            if (!instances.containsKey(component)) {
                resolutionPath.add(component);
                
                try {
                    Constructor<?> constructor = component.getDeclaredConstructor();
                    Component instance = (Component) constructor.newInstance();

                    // The list is treated as Class objects; each one is built first, so its result
                    // is already in instances when create runs.
                    List dependencies = instance.dependencies();

                    if (!dependencies.isEmpty()) {
                        for (Class<?> dependencyClass : (List<Class<?>>) dependencies) {
                            if (!instances.containsKey(dependencyClass)) {
                                initializeComponent(dependencyClass, resolutionPath);
                            }
                        }
                    }

                    Object result = instance.create(context);
                    // The class leaves the path only after create succeeds, so a shared dependency
                    // is not mistaken for a cycle: if A and B both need C, C is off the path
                    // before B reaches it.
                    resolutionPath.remove(component);
                    instances.put(component, result);
                    
                } catch (Throwable th) {
                    // Any failure while constructing, resolving dependencies or creating,
                    // including a cycle found deeper in the graph, is rethrown as E2.a_2 built
                    // from the cause; a cycle on the component passed in is thrown earlier,
                    // outside this try, as a plain IllegalStateException.
                    throw new E2.a_2(th);
                }
            }

            return instances.get(component);

        } finally {
            Trace.endSection();
        }
    }
}
