package org.bratedex.android;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

final class MdoBrowser {

    private final MdoBrowserChannel<WebMessagePort> channel = new MdoBrowserChannel<>();

    private static final class UploadEntry {

        final WebView view;
        final MdoBrowserUploadStore.Scope scope;
        final MdoBrowserUploadStore.RetentionOwner data;

        UploadEntry(
                WebView view, long operation, MdoBrowserUploadStore.RetentionOwner data
        ) {
            this.view = view;
            scope = new MdoBrowserUploadStore.Scope(operation);
            this.data = data;
        }
    }

    private static final class UploadBook {

        final WebView view;
        final Map<String, UploadAction> keys = new HashMap<>();
        final Map<String, UploadAction> tickets = new HashMap<>();
        final Map<String, ClearAction> clearKeys = new HashMap<>();
        final MdoBrowserUploadStore.RetentionOwner owner;
        UploadAction active;
        ClearAction clearing;

        UploadBook(WebView view, MdoBrowserUploadStore.RetentionOwner owner) {
            this.view = view;
            this.owner = owner;
        }
    }

    private static final class UploadAction {

        final UploadEntry source;
        final MdoBrowserCdpFileInput target;
        final MdoBrowserCdpMarker marker;
        final Object channel;
        final String key;
        MdoBrowserUploadCoordinator coordinator;
        String ticket;
        boolean released;

        UploadAction(
                UploadEntry source,
                MdoBrowserCdpFileInput target,
                MdoBrowserCdpMarker marker,
                Object channel,
                String key
        ) {
            this.source = source;
            this.target = target;
            this.marker = marker;
            this.channel = channel;
            this.key = key;
        }
    }

    private static final class ClearAction {

        final String ticket =
                "u-" + java.util.UUID.randomUUID();
        final UploadEntry source;
        final MdoBrowserCdpFileInput target;
        final MdoBrowserCdpMarker marker;
        final Object channel;
        final String key;
        boolean dispatched;
        boolean cancelled;
        boolean done;
        boolean clean = true;
        boolean ok;
        String error;
        boolean released;
        boolean registered;

        ClearAction(
                UploadEntry source,
                MdoBrowserCdpFileInput target,
                MdoBrowserCdpMarker marker,
                Object channel,
                String key
        ) {
                this.source = source;
                this.target = target;
                this.marker = marker;
                this.channel = channel;
                this.key = key;
        }
    }

    private final class NativeNavigation {

        final String id =
                "nv-" + java.util.UUID.randomUUID();
        final NetworkEntry owner;
        final NavigationRequest reservation;
        final int timeout;
        final boolean initial;
        final String action;
        final boolean control;
        final long born =
                SystemClock.elapsedRealtime();
        final Runnable watch =
                () -> nativeNavigationPoll(this);
        MdoBrowserCdpNetworks.Navigation ticket;
        boolean pageJoined;
        String pageError;
        boolean settled;
        boolean revoked;
        long revokedAt;

        NativeNavigation(
                NetworkEntry owner,
                NavigationRequest reservation,
                int timeout,
                boolean initial,
                String action
        ) {
            this.owner = owner;
            this.reservation = reservation;
            this.timeout = timeout;
            this.initial = initial;
            this.action = action;
            control = !action.equals("goto");
        }
    }


    private static final class InitialScaleCallback extends WebView.VisualStateCallback {

        private final MdoBrowserLifecycle.InitialScale<WebView> original;

        InitialScaleCallback(MdoBrowserLifecycle.InitialScale<WebView> scale) {
            original = scale;
        }

        @Override
        public void onComplete(long epoch) {
            if (epoch != original.epoch) {
                original.cancel();
            }
            MdoBrowserLifecycle.InitialScale<WebView> current =
                    original.complete(new MdoBrowserInitialScaleCallbackLambda0());
            if (current != null) {
                postInitialScale(current.currentView(), current);
            }
        }
    }

    private static final class PopupLink {

        final WebView view;
        final String opener;
        final String id;
        boolean ready;

        PopupLink(WebView view, String opener, String id) {
            this.view = view;
            this.opener = opener;
            this.id = id;
        }
    }

    private static final class PopupNetworkAttach implements MdoBrowserCdpWorker.Operation {

        private final MdoBrowserCdpDownloads.Connection original;

        PopupNetworkAttach(MdoBrowserCdpDownloads.Connection base) {
            original = base;
        }

        @Override
        public byte[] run(
                MdoBrowserCdpBinding binding,
                MdoBrowserCdpWorker.Deadline deadline
        ) throws IOException {
            binding.attachDownloads(original);
            return new byte[] {1};
        }
    }

    private static final class PopupNetworkForward implements MdoBrowserCdpWorker.Completion {

        private final WeakReference<PopupNetwork> owner;

        PopupNetworkForward(PopupNetwork base) {
            owner = new WeakReference<>(base);
        }

        @Override
        public void done(MdoBrowserCdpWorker.Result result) {
            PopupNetwork base = owner.get();
            if (base != null) {
                base.completed(result);
            }
        }
    }

    private static final class PopupPageWarmup implements MdoBrowserCdpWorker.Operation {

        @Override
        public byte[] run(
                MdoBrowserCdpBinding binding,
                MdoBrowserCdpWorker.Deadline deadline
        ) throws IOException {
            return new byte[] {
                    inventoryState(binding.frames().inventory(deadline))
            };
        }

        // Returns 0 while the top frame is still loading, 1 once it is loaded with an isolated world.
        static byte inventoryState(org.json.JSONObject json) throws IOException {
            org.json.JSONArray frames = json.optJSONArray("frames");
            if (!Boolean.TRUE.equals(json.opt("ok"))
                    || frames == null
                    || frames.length() > 32) {
                throw new IOException(
                        "cdp_popup_page_inventory_invalid"
                );
            }
            org.json.JSONObject top = null;
            for (int i = 0; i < frames.length(); i++) {
                org.json.JSONObject frame =
                        frames.optJSONObject(i);
                if (frame == null) {
                    throw new IOException(
                            "cdp_popup_page_inventory_invalid"
                    );
                }
                if ("f0".equals(frame.opt("id"))) {
                    if (top != null) {
                        throw new IOException(
                                "cdp_popup_page_inventory_invalid"
                        );
                    }
                    top = frame;
                }
            }
            if (top == null
                    || !(top.opt("loading") instanceof Boolean)
                    || !(top.opt("isolated") instanceof Boolean)) {
                throw new IOException(
                        "cdp_popup_page_inventory_invalid"
                );
            }
            if (top.optBoolean("loading")) {
                return 0;
            }
            if (!top.optBoolean("isolated")) {
                throw new IOException(
                        "cdp_popup_page_world_unavailable"
                );
            }
            return 1;
        }
    }

    private static final class PopupPageForward implements MdoBrowserCdpWorker.Completion {

        private final WeakReference<PopupPage> owner;

        PopupPageForward(PopupPage base) {
            owner = new WeakReference<>(base);
        }

        @Override
        public void done(MdoBrowserCdpWorker.Result result) {
            PopupPage base = owner.get();
            if (base != null) {
                base.completed(result);
            }
        }
    }

    private static final class PopupPageNavigationForward
            implements MdoBrowserCdpWorker.Completion {

        private final WeakReference<PopupPage> owner;
        private final WeakReference<NativeNavigation> navigation;
        private final WeakReference<MdoBrowserCdpMarker> marker;

        PopupPageNavigationForward(
                PopupPage base,
                NativeNavigation pending,
                MdoBrowserCdpMarker context
        ) {
            owner = new WeakReference<>(base);
            navigation = new WeakReference<>(pending);
            marker = new WeakReference<>(context);
        }

        @Override
        public void done(MdoBrowserCdpWorker.Result result) {
            PopupPage base = owner.get();
            NativeNavigation pending = navigation.get();
            MdoBrowserCdpMarker context = marker.get();
            if (base != null && pending != null && context != null) {
                base.navigationCompleted(pending, context, result);
            }
        }
    }
}
