// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.plugin;

public interface ServicesManager {
    /** The registered provider of the service, or null when there is none. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
