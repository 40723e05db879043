// Stand-in for Bukkit's PluginManager: finds a listener's @EventHandler methods and hands them the events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final List<Method> handlers = new ArrayList<Method>();

	/** As on a real server, a plug-in that is not enabled may not register listeners. */
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		if (!plugin.isEnabled())
			throw new IllegalStateException("Plugin attempted to register " + listener.getClass().getName() + " while not enabled");
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1) {
				listeners.add(listener);
				handlers.add(method);
			}
	}

	/** Drops every listener, as when the plug-in is disabled. */
	public void unregisterAll() {
		listeners.clear();
		handlers.clear();
	}

	public void callEvent(Event event) {
		for (int i = 0; i < handlers.size(); i++)
			if (handlers.get(i).getParameterTypes()[0].isInstance(event))
				try {
					handlers.get(i).invoke(listeners.get(i), event);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to the plug-in", e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
	}
}
