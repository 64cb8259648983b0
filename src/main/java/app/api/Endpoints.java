package app.api;

import app.core.Preferences;

/**
 * The fixed server addresses the code names, pointed at another server when the preference
 * {@code d_access_alt} is set: then {@link #resolve(String)} replaces the scheme, host and port of
 * any of them by {@code d_access_address} (the same preferences {@link ApiClient} reads) and keeps
 * the path.
 */
public class Endpoints {

    public static final String[] HOSTS = {"api.example", "api.service.example", "chat-server.example",
            "server.example", "config.example", "updates.example"};

    public static String resolve(String url) {
        if (url == null || !Preferences.getBoolean("d_access_alt", false))
            return url;
        String address = Preferences.getString("d_access_address", null);
        if (address == null || address.isEmpty())
            return url;
        int hostStart = url.indexOf("://");
        if (hostStart < 0)
            return url;
        hostStart += 3;
        int pathStart = url.indexOf('/', hostStart);
        String authority = pathStart < 0 ? url.substring(hostStart) : url.substring(hostStart, pathStart);
        String host = authority.contains(":") ? authority.substring(0, authority.indexOf(':')) : authority;
        for (String known : HOSTS) {
            if (known.equals(host)) {
                String path = pathStart < 0 ? "" : url.substring(pathStart + 1);
                return (address.endsWith("/") ? address : address + "/") + path;
            }
        }
        return url;
    }
}
