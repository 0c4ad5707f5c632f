/*
 * Binds one port at a time to a document URL with any fragment stripped, so in-page anchor changes
 * keep the binding. Every method checks it runs on the thread that created the instance. attach
 * replaces the current lease, owns and active accept only that latest lease, and invalidate or
 * close drop it, with close also blocking further attach.
 */
package org.bratedex.android;

/** UI-thread binding of a port to a document URL, ignoring the fragment. */
final class MdoBrowserChannel<P> implements AutoCloseable {
    /**
     * Captured at construction, so the instance must be created on the thread that will use it.
     */
    private final Thread owner = Thread.currentThread();
    private boolean closed;

    final class Lease {
        private final P port;
        private final String document;

        private Lease(P port, String document) {
            this.port = port;
            this.document = document;
        }
    }

    private Lease current;

    private void thread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Browser channel requires its owning UI thread");
        }
    }

    private static String document(String url) {
        if (url == null) {
            return null;
        }
        int fragment = url.indexOf('#');
        // Example: "a/b#x" gives "a/b"; a URL without '#' is returned unchanged.
        return fragment < 0 ? url : url.substring(0, fragment);
    }

    Lease attach(String url, P port) {
        thread();
        if (closed) {
            throw new IllegalStateException("Browser channel closed");
        }
        if (url == null || url.isEmpty() || url.length() > 8192 || port == null) {
            throw new IllegalArgumentException("Invalid browser channel binding");
        }
        // Replaces any earlier lease, which then fails owns through the identity check against
        // current.
        current = new Lease(port, document(url));
        return current;
    }

    Lease current() {
        thread();
        return current;
    }

    /** True when the URL stays on the bound document but the current lease does not own it. */
    boolean requiresAttach(String binding, String url, P port) {
        thread();
        String boundDocument = document(binding);
        // False when closed, or when the binding has no document to compare.
        return !closed && boundDocument != null && !boundDocument.isEmpty()
                && boundDocument.equals(document(url)) && !owns(current, port, url);
    }

    boolean owns(Lease lease, P port, String url) {
        thread();
        // The port is compared by identity, not equals.
        return !closed && lease != null && lease == current && port == lease.port
                && lease.document.equals(document(url));
    }

    /** Checks the lease against its own port and the given document. */
    boolean active(Lease lease, String url) {
        thread();
        return lease != null && owns(lease, lease.port, url);
    }

    void invalidate() {
        thread();
        current = null;
    }

    @Override public void close() {
        thread();
        closed = true;
        current = null;
    }
}
