/*
 * Binds a named browser profile to one native view through reflective provider calls and tracks
 * whether that binding is confirmed. A profile comes from open or inherit, gets its name through
 * assign, which writes the name and reads it back, and is then sealed so provider will hand out
 * the native provider. All state sits in unsynchronized fields guarded by an owner-thread check.
 * An interrupted assignment leaves the profile uncertain, which hides the name and blocks seal and
 * assign until viewDestroyed clears it after close.
 */
package org.bratedex.android;

import java.lang.reflect.InvocationHandler;
import java.util.Objects;

/** Tracks the browser profile bound to one native view, used only from its owning thread. */
final class MdoBrowserProfile implements AutoCloseable {
    /**
     * Captured at construction; each instance method calls thread(), so an object works only on
     * the thread that built it.
     */
    private final Thread owner = Thread.currentThread();
    private final Object view;
    private final ClassLoader loader;
    private final InvocationHandler provider;
    private final boolean supported;
    /**
     * Holds the last name confirmed by readback; it is not cleared by close, which name() hides
     * instead.
     */
    private String assigned;
    /**
     * Set once assign reaches the native calls, so a repeat call with the same name returns early
     * and a different name is refused.
     */
    private boolean attempted;
    private boolean closed;
    private boolean sealed;
    /**
     * True from just before the first native call until readback succeeds or viewDestroyed runs.
     */
    private boolean uncertain;

    MdoBrowserProfile(Object view, ClassLoader loader, InvocationHandler provider,
            boolean supported) {
        if (view == null || loader == null || provider == null) {
            throw new IllegalArgumentException("Missing native profile owner");
        }
        this.view = view;
        this.loader = loader;
        this.provider = provider;
        this.supported = supported;
    }

    static MdoBrowserProfile open(Object view, ClassLoader loader)
            throws MdoBrowserWorld.Failure {
        if (view == null || loader == null) {
            throw new MdoBrowserWorld.Failure("world_arguments_invalid");
        }
        MdoBrowserWorld.Features features = MdoBrowserWorld.inspect(loader);
        if (!features.profiles) {
            throw new MdoBrowserWorld.Failure("browser_profile_unsupported");
        }
        // Always supported here, because features.profiles was checked just above.
        return new MdoBrowserProfile(view, loader, MdoBrowserWorld.provider(features, view), true);
    }

    static MdoBrowserProfile inherit(
            Object view, ClassLoader loader, MdoBrowserProfile source)
            throws MdoBrowserWorld.Failure {
        // The source is validated before any provider lookup, so a bad source fails without
        // opening a new profile.
        String name = inheritedName(view, loader, source);
        MdoBrowserProfile profile = null;
        try {
            profile = open(view, loader);
            profile.inherit(source, name);
            return profile;
        } catch (MdoBrowserWorld.Failure | RuntimeException | Error error) {
            // Closing the half-built profile makes its name() and owns() report nothing, then the
            // original error is rethrown unchanged.
            if (profile != null) {
                profile.close();
            }
            throw error;
        }
    }

    /**
     * Validate that the source profile has a confirmed name and belongs to a
     * different view with the same class loader, and return that name.
     */
    static String inheritedName(
            Object view, ClassLoader loader, MdoBrowserProfile source)
            throws MdoBrowserWorld.Failure {
        if (source == null) {
            throw new MdoBrowserWorld.Failure("browser_profile_source_invalid");
        }
        source.thread();
        String name = source.name();
        // Views are compared by identity and the loader must be the same instance; a source
        // without a confirmed name is rejected.
        if (view == null || view == source.view || loader != source.loader || name == null) {
            throw new MdoBrowserWorld.Failure("browser_profile_source_invalid");
        }
        return name;
    }

    void inherit(MdoBrowserProfile source, String name)
            throws MdoBrowserWorld.Failure {
        thread();
        if (source == null || name == null || view == source.view
                || loader != source.loader) {
            throw new MdoBrowserWorld.Failure("browser_profile_source_invalid");
        }
        source.thread();
        if (!name.equals(source.name())) {
            throw new MdoBrowserWorld.Failure("browser_profile_owner_changed");
        }
        assign(name);
        // Re-read after assign because source.name() turns null if the source was closed or became
        // unconfirmed meanwhile; the new profile is then left unsealed.
        if (!name.equals(source.name())) {
            throw new MdoBrowserWorld.Failure("browser_profile_owner_changed");
        }
        seal();
    }

    private void thread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Profile requires its owning UI thread");
        }
    }

    boolean supported() {
        thread();
        return supported;
    }

    boolean owns(Object nativeView) {
        thread();
        // Needs the identical view object and a confirmed, open name.
        return view == nativeView && name() != null;
    }

    /**
     * Provide the native provider only for the same view and loader once the
     * profile is sealed, confirmed and still open.
     */
    InvocationHandler provider(Object nativeView, ClassLoader loader)
            throws MdoBrowserWorld.Failure {
        thread();
        if (view != nativeView || this.loader != loader
                || !sealed || name() == null) {
            throw new MdoBrowserWorld.Failure("browser_profile_source_invalid");
        }
        return provider;
    }

    /** Set the profile on the native view and read it back before committing the name. */
    void assign(String profile)
            throws MdoBrowserWorld.Failure {
        thread();
        available();
        // The && binds tighter than ||: after assign("a"), assign("a") returns early while
        // assign("b") throws world_profile_order.
        if (closed || sealed || attempted
                && !Objects.equals(profile, assigned)) {
            throw new MdoBrowserWorld.Failure("world_profile_order");
        }
        if (!supported) {
            throw new MdoBrowserWorld.Failure("browser_profile_unsupported");
        }
        // "Default" is refused outright; otherwise only 1 to 80 letters, digits, dots, underscores
        // or hyphens pass.
        if (profile == null || profile.equals("Default")
                || !profile.matches("[A-Za-z0-9._-]{1,80}")) {
            throw new MdoBrowserWorld.Failure("world_profile_invalid");
        }
        if (attempted) {
            return;
        }
        attempted = true;
        // Set before calling out, so any exception, including runtime ones not caught below,
        // leaves the profile unconfirmed.
        uncertain = true;
        try {
            MdoBrowserWorld.invoke(loader, provider,
                    "WebViewProviderBoundaryInterface", "setProfile", profile);
            // Each step rechecks closed so a profile closed during a native call is never
            // confirmed.
            if (closed) {
                throw new MdoBrowserWorld.Failure("browser_profile_unconfirmed");
            }
            Object handler = MdoBrowserWorld.invoke(loader, provider,
                    "WebViewProviderBoundaryInterface", "getProfile");
            if (closed || !(handler instanceof InvocationHandler)) {
                throw new MdoBrowserWorld.Failure("browser_profile_unconfirmed");
            }
            Object actual = MdoBrowserWorld.invoke(loader, (InvocationHandler) handler,
                    "ProfileBoundaryInterface", "getName");
            if (closed || !profile.equals(actual)) {
                throw new MdoBrowserWorld.Failure("browser_profile_unconfirmed");
            }
        } catch (MdoBrowserWorld.Failure error) {
            // Every Failure collapses into one code; in any failure assigned keeps its old value
            // and uncertain stays true.
            throw new MdoBrowserWorld.Failure("browser_profile_unconfirmed");
        }
        assigned = profile;
        uncertain = false;
    }

    void available()
            throws MdoBrowserWorld.Failure {
        thread();
        if (uncertain) {
            throw new MdoBrowserWorld.Failure("browser_profile_unconfirmed");
        }
    }

    void seal()
            throws MdoBrowserWorld.Failure {
        thread();
        available();
        if (closed) {
            throw new MdoBrowserWorld.Failure("world_profile_order");
        }
        sealed = true;
    }

    /** The confirmed profile name, or null once closed or while unconfirmed. */
    String name() {
        thread();
        // After assign("work") this returns "work"; after close it returns null although assigned
        // still holds "work".
        return closed || uncertain ? null : assigned;
    }

    @Override
    public void close() {
        thread();
        // Does not clear uncertainty, so cleanupConfirmed stays false until viewDestroyed.
        closed = true;
    }

    /**
     * Clear profile-name uncertainty only for the exact view object this
     * profile owns, after it has been closed.
     */
    void viewDestroyed(Object nativeView) {
        thread();
        if (!closed || view != nativeView) {
            throw new IllegalStateException("Confirm only the exact closed native view");
        }
        // Clearing uncertainty here never revives name(), since closed stays true.
        uncertain = false;
    }

    boolean cleanupConfirmed() {
        thread();
        return closed && !uncertain;
    }
}
