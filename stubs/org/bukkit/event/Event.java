// Stand-in for Bukkit's Event; the cancellable state is kept here for the events that the stand-in server
// lets a listener cancel.
package org.bukkit.event;

public abstract class Event {
	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
