// Stand-in server: the plug-in manager (Bukkit's PluginManager). Finds @EventHandler methods and
// calls them in registration order, with Bukkit's thread checks.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private volatile List<Handler> handlers = new ArrayList<>();

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> eventType;

        Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventType = eventType;
        }
    }

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equals(name)) return p;
        }
        for (Plugin p : plugins) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " is not enabled: cannot register " + listener);
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        List<Handler> list = new ArrayList<>(handlers);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            list.add(new Handler(plugin, listener, m, m.getParameterTypes()[0]));
        }
        handlers = list;
    }

    synchronized void unregisterAll(Plugin plugin) {
        List<Handler> list = new ArrayList<>(handlers);
        list.removeIf(h -> h.plugin == plugin);
        handlers = list;
    }

    public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) {
                throw new IllegalStateException(event.getEventName() + " is asynchronous: fire it off the main thread");
            }
        } else if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " must be fired on the main thread");
        }
        // Handlers run in registration order only: EventHandler priority and ignoreCancelled are
        // never read, whereas Bukkit calls handlers from LOWEST to MONITOR priority and skips
        // ignoreCancelled ones once the event is cancelled.
        for (Handler h : handlers) {
            if (!h.eventType.isInstance(event)) continue;
            if (!h.plugin.isEnabled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.logThrowable("SEVERE", event.getEventName() + " handler of " + server.fullName(h.plugin) + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                server.logThrowable("SEVERE", event.getEventName() + " handler of " + server.fullName(h.plugin) + " failed", e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disablePlugin(plugin);
    }
}
