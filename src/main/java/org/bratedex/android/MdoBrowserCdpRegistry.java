/*
 * Tracks at most eight views keyed by id on the thread that created the registry, and holds one
 * factory-built marker per view. A marker is reused while its channel matches and its lease is
 * current; otherwise the old one is closed, reported to the retirement hook and replaced. Each
 * marker's scope re-checks that the registry is open and that the entry, epoch, document quota and
 * channel are unchanged, so any later invalidation or frame change makes it stale. close retires
 * every entry and its quota.
 */
package org.bratedex.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class MdoBrowserCdpRegistry<T> implements AutoCloseable {
	interface Factory<T> {
		MdoBrowserCdpMarker create(
				T view,
				MdoBrowserCdpMarker.DocumentQuota document,
				BooleanSupplier scope);
	}

	interface Retired {
		void changed(MdoBrowserCdpMarker.Lease lease);
	}

	private final Factory<T> factory;
	private final Retired retired;
	private final Map<String, Entry> entries =
			new LinkedHashMap<>();
	/**
	 * Captured at construction; every method after the constructor checks it.
	 */
	private final Thread owner = Thread.currentThread();
	private boolean closed;

	MdoBrowserCdpRegistry(Factory<T> factory) {
		this(factory, lease -> { });
	}

	MdoBrowserCdpRegistry(
			Factory<T> factory,
			Retired retired) {
		if (factory == null || retired == null) {
			throw new IllegalArgumentException(
					"Missing CDP view factory/retirement hook");
		}
		this.factory = factory;
		this.retired = retired;
	}

	private void thread() {
		if (Thread.currentThread() != owner) {
			throw new IllegalStateException(
					"CDP registry requires its UI owner");
		}
	}

	/**
	 * Ids must be 1 to 100 characters, the epoch positive and the scope currently true. A new id
	 * counts against the limit of eight and may not reuse a view held under another id. A known id
	 * must keep the same view and epoch.
	 */
	MdoBrowserCdpMarker marker(
			String id,
			T view,
			long epoch,
			Object channel,
			BooleanSupplier scope) {
		thread();
		if (closed || id == null || id.isEmpty()
				|| id.length() > 100
				|| view == null || epoch <= 0 || channel == null
				|| scope == null || !scope.getAsBoolean()) {
			throw new IllegalStateException(
					"CDP view admission unavailable");
		}
		var entry = entries.get(id);
		if (entry == null) {
			if (entries.size() >= 8) {
				throw new IllegalStateException(
						"CDP view limit reached");
			}
			for (var candidate : entries.values()) {
				if (candidate.view == view) {
					throw new IllegalStateException(
							"CDP view already owned");
				}
			}
			entry = new Entry(view, epoch);
			entries.put(id, entry);
		} else if (entry.view != view
				|| entry.epoch != epoch) {
			throw new IllegalStateException(
					"CDP document owner changed");
		}
		var current = entry;
		if (current.marker != null
				&& current.channel == channel
				&& current.marker.lease().current()) {
			return current.marker;
		}
		// The old marker is closed before the channel is replaced. The quota is kept, so a new
		// channel on the same document shares it.
		current.invalidate();
		var quota = current.document;
		current.channel = channel;
		try {
			current.marker = factory.create(view, quota,
					() -> !closed
							&& entries.get(id) == current
							&& current.epoch == epoch
							&& current.document == quota
							&& current.channel == channel
							&& scope.getAsBoolean());
			if (current.marker == null) {
				throw new IllegalStateException(
						"Missing CDP view adapter");
			}
			return current.marker;
		} catch (RuntimeException | Error failure) {
			current.invalidate();
			throw failure;
		}
	}

	/**
	 * Never creates: it returns only a marker with matching view, epoch and channel whose lease is
	 * both current and busy.
	 */
	MdoBrowserCdpMarker existing(
			String id,
			T view,
			long epoch,
			Object channel) {
		thread();
		var entry = entries.get(id);
		if (closed || entry == null || view == null
				|| channel == null || epoch <= 0
				|| entry.view != view
				|| entry.epoch != epoch
				|| entry.channel != channel
				|| entry.marker == null
				|| !entry.marker.lease().current()
				|| !entry.marker.lease().busy()) {
			throw new IllegalStateException(
					"Original CDP binding unavailable");
		}
		return entry.marker;
	}

	void invalidate(
			String id,
			T view,
			long epoch,
			String reason) {
		// Unknown ids and a different view are ignored. For an entry at epoch 3, frame_changed
		// with epoch 3 only drops the marker, while epoch 4 also swaps the quota and advances the
		// epoch.
		thread();
		var entry = entries.get(id);
		if (entry == null || entry.view != view) {
			return;
		}
		entry.invalidate();
		if ("input_closed".equals(reason)) {
			entries.remove(id);
			entry.document.close();
		} else if ("frame_changed".equals(reason)
				&& epoch > entry.epoch) {
			entry.document.close();
			entry.document =
					new MdoBrowserCdpMarker.DocumentQuota();
			entry.epoch = epoch;
		}
	}

	void invalidateAll() {
		thread();
		for (var entry
				: new ArrayList<>(entries.values())) {
			entry.invalidate();
		}
	}

	int size() {
		thread();
		return entries.size();
	}

	@Override
	public void close() {
		thread();
		if (closed) {
			return;
		}
		closed = true;
		var current = new ArrayList<>(entries.values());
		entries.clear();
		for (var entry : current) {
			entry.retire();
		}
	}

	private final class Entry {
		final T view;
		long epoch;
		MdoBrowserCdpMarker.DocumentQuota document =
				new MdoBrowserCdpMarker.DocumentQuota();
		Object channel;
		MdoBrowserCdpMarker marker;

		Entry(T view, long epoch) {
			this.view = view;
			this.epoch = epoch;
		}

		/**
		 * Clears the fields before closing the marker and notifying the hook.
		 */
		void invalidate() {
			var current = marker;
			marker = null;
			channel = null;
			if (current != null) {
				current.close();
				retired.changed(current.lease());
			}
		}

		void retire() {
			// The document quota is closed even if invalidation throws.
			try {
				invalidate();
			} finally {
				document.close();
			}
		}
	}
}
