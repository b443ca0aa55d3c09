// Stand-in for WMRouter's Router (WMRouter is not served): the services of an interface are the
// @RouterService classes that RouterServiceProcessor listed in META-INF/router/<interface>.
package com.sankuai.waimai.router;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Router {

    public static <T> List<T> getAllServices(Class<T> clazz) {
        List<T> services = new ArrayList<>();
        for (String[] entry : entries(clazz)) {
            services.add(create(clazz, entry[0]));
        }
        return services;
    }

    public static <T> T getService(Class<T> clazz, String key) {
        for (String[] entry : entries(clazz)) {
            if (Arrays.asList(entry).subList(1, entry.length).contains(key)) {
                return create(clazz, entry[0]);
            }
        }
        return null;
    }

    private static List<String[]> entries(Class<?> clazz) {
        Set<String> lines = new LinkedHashSet<>();
        try {
            ClassLoader loader = Router.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources("META-INF/router/" + clazz.getName());
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.trim().isEmpty()) {
                            lines.add(line.trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read services of " + clazz.getName(), e);
        }
        List<String[]> entries = new ArrayList<>();
        for (String line : lines) {
            entries.add(line.split(" "));
        }
        return entries;
    }

    /**
     * Makes a new instance on every call; WMRouter's loader can instead hand out one shared
     * instance of a service marked singleton.
     */
    private static <T> T create(Class<T> clazz, String className) {
        try {
            return clazz.cast(Class.forName(className).newInstance());
        } catch (Exception e) {
            throw new IllegalStateException("cannot create service " + className, e);
        }
    }
}
