/*
 * Loads the coverage library into its own URLClassLoader, runs its startup method once, and keeps
 * a reflective handle to its static getProbes(String, int). After that, each probe request is a
 * single Method.invoke on that handle.
 */
package com.belnetra.caas.runtime.probe;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class Sandbox {

    private Method getProbeMethodUsingCustomKey;

    public Sandbox(List<URL> libs) throws Exception {
        loadCoverageLibrary(libs);
    }

    /**
     * Loads the coverage library in a new classloader and starts it.
     * Caches its getProbes method for future calls.
     */
    private void loadCoverageLibrary(List<URL> libs) throws Exception {
        // Classes are looked up child-first: the library jars are searched before the parent
        // loader, which is used only when findClass fails. Names equal to the slf4j binder or
        // starting with the log4j package return null instead of a class.
        URLClassLoader classLoader = new URLClassLoader(libs.toArray(new URL[]{})) {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                // dirty hack to suppress logging from some libraries
                if (name.equals("org.slf4j.impl.StaticLoggerBinder"))
                    return null;

                if (name.startsWith("org.apache.log4j"))
                    return null;

                Class<?> result = findLoadedClass(name);
                if (result != null)
                    return result;

                try {
                    result = findClass(name);
                } catch (ClassNotFoundException e) {
                    result = super.loadClass(name);
                }
                return result;
            }
        };
        Class<?> originalOfflineClass = classLoader.loadClass("com.belnetra.caas.runtime.agent.ProbeStore");

        //initialize coverage
        Method startupMethod = originalOfflineClass.getMethod("startup");
        // startup runs before getProbes is looked up, so the library is initialized before any
        // probe request can reach it.
        startupMethod.invoke(null);


        this.getProbeMethodUsingCustomKey = originalOfflineClass.getMethod("getProbes", String.class, int.class);
    }

    public boolean[] invokeGetProbeMethod(String instrId, int probecount) throws Exception {
        return (boolean[]) this.getProbeMethodUsingCustomKey.invoke(null, instrId, probecount);
    }
}
