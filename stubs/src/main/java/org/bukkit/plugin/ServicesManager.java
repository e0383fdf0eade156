// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: a registry of service providers by type.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class here, where Bukkit's is an interface; registering and unregistering fire no service
 * events, unlike Bukkit's implementation.
 */
public class ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    /** Registers a provider; the highest priority wins, the first registered among equals. */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = new ArrayList<>(providers.getOrDefault(service, List.of()));
        RegisteredServiceProvider<T> reg = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        int i = 0;
        while (i < list.size() && list.get(i).getPriority().compareTo(priority) >= 0) i++;
        list.add(i, reg);
        providers.put(service, list);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    public synchronized void unregisterAll(Plugin plugin) {
        for (Map.Entry<Class<?>, List<RegisteredServiceProvider<?>>> e : providers.entrySet()) {
            List<RegisteredServiceProvider<?>> list = new ArrayList<>(e.getValue());
            list.removeIf(r -> r.getPlugin() == plugin);
            e.setValue(list);
        }
    }
}
