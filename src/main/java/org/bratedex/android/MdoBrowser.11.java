package org.bratedex.android;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowser {
  private final MdoBrowserLifecycle<WebView> views;
  private final MdoBrowserChannel<WebMessagePort> channel =
      new MdoBrowserChannel<>();
  private final Handler networkHandler;
  private final MdoBrowserCdpRegistry<WebView> cdpViews;
  private final WebView host;
  private final Map<String, Boolean> loading = new HashMap<>();
  private final Map<String, String> errors = new HashMap<>();
  private final Map<String, Integer> errorCodes = new HashMap<>();
  private final Map<String, NetworkEntry> networkViews = new HashMap<>();
  private final Map<String, MdoBrowserDocument> documents;
  private final Map<String, NavigationRequest> navigationRequests;
  private final Map<String, PopupLink> popupLinks;
  private final Map<String, String> documentFailures;
  private final Set<String> pageClosed;

  private boolean stopped;
  private boolean browserPaused;
  private boolean nativeViewCleanupFailed;
  private final class NativeNavigation {
    final String id = "nv-" + UUID.randomUUID();
    final long born = SystemClock.elapsedRealtime();
    final NetworkEntry owner;
    final NavigationRequest reservation;
    final int timeout;
    final boolean initial;
    final String action;
    final boolean control;
    MdoBrowserCdpNetworks.Navigation ticket;
    boolean pageJoined;
    boolean settled;
    boolean revoked;
    long revokedAt;
    String pageError;
    final Runnable watch = () -> nativeNavigationPoll(this);

    NativeNavigation(
        NetworkEntry owner,
        NavigationRequest reservation,
        int timeout,
        boolean initial,
        String action) {
      this.owner = owner;
      this.reservation = reservation;
      this.timeout = timeout;
      this.initial = initial;
      this.action = action;
      control = !action.equals("goto");
    }
  }

  private static final class NavigationRequest {
    final WebView view;
    final long epoch;
    final boolean loading;

    NavigationRequest(WebView view, long epoch, boolean loading) {
      this.view = view;
      this.epoch = epoch;
      this.loading = loading;
    }
  }

  private static final class InitialScaleCallback
      extends WebView.VisualStateCallback {
    private final MdoBrowserLifecycle.InitialScale<WebView> original;

    InitialScaleCallback(MdoBrowserLifecycle.InitialScale<WebView> original) {
      this.original = original;
    }

    @Override
    public void onComplete(long value) {
      if (value != original.epoch) {
        original.cancel();
      }
      MdoBrowserLifecycle.InitialScale<WebView> current =
          original.complete(new MdoBrowserInitialScaleCallbackLambda0());
      if (current != null) {
        postInitialScale(current.currentView(), current);
      }
    }
  }

  private void nativeNavigationRestore(
      final NativeNavigation navigation,
      final MdoBrowserCdpSession.NavigationResult result) {
    final NetworkEntry owner = navigation.owner;
    final NavigationRequest held = navigation.reservation;
    if (navigationRequests.get(owner.key) != held
        || !views.owns(owner.key, owner.view)
        || views.epoch(owner.key, owner.view) != held.epoch
        || documents.get(owner.key) != owner.profile) {
      return;
    }
    if ((navigation.control || owner.popup != null)
        && !navigation.revoked && result.acknowledged && result.ok
        && navigation.ticket.pageCommitted()
        && navigation.ticket.pageCurrent()) {
      if (!navigation.ticket.sameDocument()) {
        cdpViews.invalidate(
            owner.key, owner.view, held.epoch, "input_cancelled");
        documentNavigation(owner.key, owner.view);
        if (!nativeNavigationScope(navigation)
            || navigation.revoked
            || !navigation.ticket.pageCurrent()
            || views.epoch(owner.key, owner.view) != held.epoch
            || documents.get(owner.key) != owner.profile) {
          nativeNavigationRevoke(navigation);
          return;
        }
        if (!views.navigation(owner.key, owner.view)) {
          nativeNavigationRevoke(navigation);
          return;
        }
        if (!nativeNavigationScope(navigation)
            || !navigation.ticket.pageCurrent()
            || documents.get(owner.key) != owner.profile) {
          nativeNavigationRevoke(navigation);
          return;
        }
        long epoch = views.epoch(owner.key, owner.view);
        owner.profile.committed();
        if (!nativeNavigationScope(navigation)
            || !navigation.ticket.pageCurrent()
            || views.epoch(owner.key, owner.view) != epoch
            || documents.get(owner.key) != owner.profile) {
          nativeNavigationRevoke(navigation);
          return;
        }
        loading.put(owner.key, Boolean.FALSE);
        errors.remove(owner.key);
        errorCodes.remove(owner.key);
      } else {
        cancelNavigationRequest(owner.key, owner.view);
        errors.remove(owner.key);
        errorCodes.remove(owner.key);
      }
      return;
    }
    boolean sameDocument = !navigation.initial
        && !navigation.control && result.acknowledged && result.ok
        && result.downloadKnown && !result.download && !result.loaderPresent;
    if (result.effectMayHaveOccurred
        && (!result.acknowledged || (result.ok
            && (!result.downloadKnown || !result.download)))
        && (!sameDocument
            || !navigation.ticket.pageCommitted()
            || !navigation.ticket.pageCurrent())) {
      return;
    }
    cancelNavigationRequest(owner.key, owner.view);
    if (owner.popup != null && owner.popup.page != null) {
      owner.popup.page.navigationRejected(navigation);
    }
    if (!navigation.revoked
        && result.acknowledged
        && !result.ok) {
      errors.put(owner.key, result.nativeError != null
          ? result.nativeError : result.code);
    }
  }

  private void nativeNavigationPoll(final NativeNavigation navigation) {
    networkHandler.removeCallbacks(navigation.watch);
    if (navigation.settled) {
      return;
    }
    if (!nativeNavigationScope(navigation)) {
      nativeNavigationRevoke(navigation);
    }
    MdoBrowserCdpSession.NavigationResult result =
        navigation.ticket == null ? null : navigation.ticket.result();
    long started = SystemClock.elapsedRealtime();
    long elapsed = started - navigation.born;
    if (result == null) {
      if (!navigation.revoked
          && (elapsed < 0L || elapsed >= navigation.timeout)) {
        nativeNavigationRevoke(navigation);
        networkRetire(navigation.owner, "cdp_navigation_timeout");
      }
      if (navigation.revoked) {
        long revoked = started - navigation.revokedAt;
        if (revoked >= 0L && revoked < 5500L) {
          if (!networkHandler.postDelayed(navigation.watch, 20L)) {
            nativeNavigationRevoke(navigation);
            networkRetire(
                navigation.owner, "cdp_navigation_scheduler_failed");
            navigation.settled = true;
          }
          return;
        }
        navigation.settled = true;
        return;
      }
      if (!networkHandler.postDelayed(navigation.watch, 20L)) {
        nativeNavigationRevoke(navigation);
        networkRetire(
            navigation.owner, "cdp_navigation_scheduler_failed");
        navigation.settled = true;
      }
      return;
    }
    if (navigation.control
        && result.acknowledged && result.ok
        && (result.downloadKnown || result.download
            || result.loaderPresent
            || navigation.action.equals("reload")
                && navigation.ticket.sameDocument())) {
      navigation.pageError = "cdp_navigation_control_reply_invalid";
      nativeNavigationRevoke(navigation);
      navigation.settled = true;
      return;
    }
    try {
      nativeNavigationRestore(navigation, result);
    } catch (RuntimeException | Error unsafe) {
      navigation.pageError = "cdp_navigation_ui_join_failed";
      nativeNavigationRevoke(navigation);
      networkRetire(
          navigation.owner, navigation.pageError);
      navigation.settled = true;
      return;
    }
    boolean sameDocument = navigation.control
        ? navigation.ticket.sameDocument()
        : !navigation.initial
            && result.downloadKnown
            && !result.download
            && !result.loaderPresent;
    boolean committed = result.acknowledged && result.ok
        && (!result.downloadKnown || !result.download)
        && (navigation.control || result.loaderPresent
            || navigation.initial || sameDocument);
    if (committed && !navigation.revoked) {
      if (sameDocument
          && views.epoch(
              navigation.owner.key, navigation.owner.view)
              != navigation.reservation.epoch) {
        navigation.pageError = "cdp_navigation_commit_revoked";
      } else if (!navigation.control && !result.loaderPresent
          && !sameDocument) {
        navigation.pageError = "cdp_navigation_commit_unproven";
      } else if (!navigation.pageJoined
          && navigation.ticket.pageCommitted()
          && !navigation.ticket.pageCurrent()) {
        navigation.pageError = "cdp_navigation_commit_revoked";
      } else if (!navigation.pageJoined
          && (!navigation.ticket.pageCommitted()
              || navigationRequests.get(
                  navigation.owner.key) == navigation.reservation)) {
        if (elapsed >= 0L && elapsed < navigation.timeout) {
          if (!networkHandler.postDelayed(navigation.watch, 20L)) {
            navigation.pageError = "cdp_navigation_commit_timeout";
            nativeNavigationRevoke(navigation);
            networkRetire(
                navigation.owner,
                "cdp_navigation_scheduler_failed");
            navigation.settled = true;
            return;
          }
          return;
        }
        navigation.pageError = "cdp_navigation_commit_timeout";
        networkRetire(
            navigation.owner, navigation.pageError);
      } else {
        navigation.pageJoined = true;
      }
    }
    if (committed
        && !navigation.revoked
        && navigation.pageError == null) {
      if (navigation.owner.popup != null) {
        PopupPage popup = navigation.owner.popup.page;
        if (popup == null) {
          navigation.pageError =
              "cdp_popup_page_document_unavailable";
        } else if (!popup.joinNavigation(navigation)) {
          if (navigation.pageError != null) {
            navigation.settled = true;
            return;
          }
          if (elapsed >= 0L && elapsed < navigation.timeout) {
            if (!networkHandler.postDelayed(
                navigation.watch, 20L)) {
              navigation.pageError =
                  "cdp_navigation_scheduler_failed";
              nativeNavigationRevoke(navigation);
              navigation.settled = true;
              return;
            }
            return;
          }
          navigation.pageError =
              "cdp_navigation_document_timeout";
          popup.restoreFailed(popup.marker);
          navigation.settled = true;
          return;
        }
      }
    }
    navigation.settled = true;
  }

  private JSONObject networkNavigationState(String key)
      throws JSONException {
    NetworkEntry entry = networkViews.get(key);
    NativeNavigation navigation =
        entry == null ? null : entry.navigation;
    if (navigation == null || navigation.ticket == null) {
      return null;
    }
    MdoBrowserCdpSession.NavigationResult result =
        navigation.ticket.result();
    JSONObject state = new JSONObject()
        .put("id", navigation.id)
        .put("phase", result == null
            ? (navigation.ticket.dispatched()
                ? "sent" : "queued")
            : result.ok ? "acknowledged" : "failed")
        .put("action", navigation.action)
        .put("receipt_kind", navigation.control
            ? "control" : "navigate")
        .put("control_supported", true)
        .put("request_association_supported", true)
        .put("request_ref",
            navigation.ticket.requestReference() == null
                ? JSONObject.NULL
                : navigation.ticket.requestReference())
        .put("request_association_error",
            navigation.ticket.requestAssociationError() == null
                ? JSONObject.NULL
                : navigation.ticket.requestAssociationError())
        .put("scope_revoked", navigation.revoked
            || navigation.owner != entry)
        .put("dispatched", navigation.ticket.dispatched())
        .put("initial", navigation.initial)
        .put("page_commit_supported", true)
        .put("same_document_supported", true)
        .put("same_document", navigation.ticket.sameDocument())
        .put("page_committed",
            navigation.ticket.pageCommitted())
        .put("page_current", navigation.ticket.pageCurrent())
        .put("page_ready", navigation.settled
            && !navigation.revoked
            && navigation.pageError == null
            && navigation.ticket.pageCurrent()
            && (entry.popup == null
                || (entry.popup.page != null
                    && entry.popup.page.navigating == navigation
                    && entry.popup.page.documentReadable())))
        .put("page_document", navigation.ticket.pageDocument()
            == null ? JSONObject.NULL
            : navigation.ticket.pageDocument())
        .put("page_error", navigation.pageError == null
            ? JSONObject.NULL : navigation.pageError);
    if (result != null) {
      state
          .put("acknowledged", result.acknowledged)
          .put("ok", result.ok)
          .put("download_known", result.downloadKnown)
          .put("download", result.download)
          .put("loader_present", result.loaderPresent)
          .put("code",
              result.code == null
                  ? JSONObject.NULL : result.code)
          .put("native_error",
              result.nativeError == null
                  ? JSONObject.NULL : result.nativeError);
    }
    return state;
  }

  private void executeNavigationCancel(
      String action,
      String id,
      WebView view,
      JSONObject body) throws JSONException {
    NetworkEntry entry = networkViews.get(action);
    NativeNavigation navigation =
        entry == null ? null : entry.navigation;
    boolean cancelled = navigation != null
        && navigation.ticket != null
        && entry.view == view
        && views.owns(action, view)
        && navigation.id.equals(body.optString("navigation_ref"))
        && channel.current()
            == navigation.owner.channelLease
        && channel.active(
            navigation.owner.channelLease, host.getUrl());
    if (cancelled) {
      nativeNavigationRevoke(navigation);
    }
    reply(id, new JSONObject()
        .put("cancelled", cancelled)
        .put("dispatched", cancelled
            && navigation.ticket.dispatched()), null);
  }

  private MdoBrowserCdpPopupNative.Created constructProtocolPopup(
      MdoBrowserCdpPopupNative broker,
      MdoBrowserCdpPopupWorker.Allocation pending,
      String popup) throws IOException {
    nativeOwnerAdmission();
    if (broker == null) {
      throw new IOException("cdp_popup_native_source_invalid");
    }
    WebView opener = broker.opener();
    String match = null;
    for (Map.Entry<String, MdoBrowserDocument> entry
        : documents.entrySet()) {
      if (views.owns(entry.getKey(), opener)
          && entry.getValue().profileAssigned()) {
        match = entry.getKey();
        break;
      }
    }
    if (match == null) {
      throw new IOException("browser_profile_source_invalid");
    }
    String source = match;
    MdoBrowserDocument sourceProfile = documents.get(source);
    MdoBrowserChannel.Lease live = channel.current();
    MdoBrowserCdpPopupNative.Created created =
        broker.construct(pending, views, popup,
            (key, target) -> {
              WebView current = views.get(key);
              if (current != null && current != target) {
                throw new IllegalStateException(
                    "popup_binding_mismatch");
              }
              NativeDestruction tombstone =
                  retireNativeDocument(key, target);
              if (nativeViewCleanupFailed
                  || (tombstone != null && tombstone.failed)) {
                throw new IllegalStateException(
                    "native_view_cleanup_failed");
              }
            });
    try {
      WebView child = created.view();
      MdoBrowserDocument target =
          prepareDocument(popup, child);
      BooleanSupplier live0 = () -> !stopped
          && documents.get(source) == sourceProfile
          && sourceProfile.profileAssigned()
          && views.owns(source, opener)
          && broker.current()
          && channel.current() == live
          && channel.active(live, host.getUrl());
      target.initializeInheritedProfile(
          WebView.getWebViewClassLoader(),
          sourceProfile, opener, live0);
      if (!live0.getAsBoolean()
          || documents.get(popup) != target
          || created.view() != child) {
        throw new IllegalStateException(
            "popup_binding_mismatch");
      }
      documentFailures.put(
          popup, "popup_world_unqualified");
      configureBrowserView(popup, child);
      if (!live0.getAsBoolean()
          || documents.get(popup) != target
          || created.view() != child) {
        throw new IllegalStateException(
            "popup_binding_mismatch");
      }
      return created;
    } catch (MdoBrowserWorld.Failure unsafe) {
      try {
        created.close();
      } catch (IOException cleanup) {
        IOException failure =
            new IOException(
                "native_view_cleanup_failed",
                unsafe);
        failure.addSuppressed(cleanup);
        throw failure;
      }
      throw new IOException(unsafe.code);
    } catch (RuntimeException | Error unsafe) {
      try {
        created.close();
      } catch (IOException cleanup) {
        IllegalStateException failure =
            new IllegalStateException(
                "native_view_cleanup_failed",
                unsafe);
        failure.addSuppressed(cleanup);
        throw failure;
      }
      throw unsafe;
    }
  }

  private MdoBrowserCdpPopupNative.Promotion promoteProtocolPopup(
      String id,
      MdoBrowserCdpPopupNative broker,
      MdoBrowserCdpPopupNative.Created created,
      MdoBrowserCdpPopupNative.Child child) throws IOException {
    return transferProtocolPopup(
        id, broker, created, child, false);
  }

  private MdoBrowserCdpPopupNative.Promotion handoffProtocolPopup(
      String id,
      MdoBrowserCdpPopupNative broker,
      MdoBrowserCdpPopupNative.Created created,
      MdoBrowserCdpPopupNative.Child child) throws IOException {
    return transferProtocolPopup(
        id, broker, created, child, true);
  }

  private void activateProtocolPopup(
      MdoBrowserCdpPopupNative.Promotion promotion,
      MdoBrowserCdpPopupBroker.Handoff handoff)
      throws IOException {
    nativeOwnerAdmission();
    if (handoff == null || !handoff.owns(promotion)
        || !promotion.current()) {
      throw new IOException(
          "cdp_popup_activation_unavailable");
    }
    handoff.activate();
  }

  private MdoBrowserCdpMarker protocolDocumentMarker(
      String id,
      MdoBrowserCdpPopupNative.Promotion promotion,
      MdoBrowserCdpPopupBroker.Handoff handoff) {
    nativeOwnerAdmission();
    if (promotion == null || handoff == null
        || !handoff.owns(promotion) || !handoff.current()) {
      throw new IllegalStateException(
          "cdp_popup_document_owner_invalid");
    }
    WebView child = promotion.view();
    long epoch = views.epoch(id, child);
    if (!views.owns(id, child) || epoch <= 0L) {
      throw new IllegalStateException(
          "cdp_popup_document_owner_invalid");
    }
    return cdpViews.marker(
        id,
        child,
        epoch,
        handoff,
        () -> !stopped
            && !browserPaused
            && !pageClosed.contains(id)
            && views.owns(id, child)
            && views.epoch(id, child) == epoch
            && handoff.current());
  }

  private MdoBrowserCdpView protocolSourceAdapter(
      String id,
      MdoBrowserCdpPopupNative.Promotion promotion,
      MdoBrowserCdpPopupBroker.Handoff handoff) {
    nativeOwnerAdmission();
    if (promotion == null || handoff == null
        || !handoff.owns(promotion) || !handoff.current()) {
      throw new IllegalStateException(
          "cdp_popup_source_owner_invalid");
    }
    WebView child = promotion.view();
    if (!views.owns(id, child)) {
      throw new IllegalStateException(
          "cdp_popup_source_owner_invalid");
    }
    return MdoBrowserCdpView.network(
        child,
        view -> view == child
            && !stopped
            && !browserPaused
            && !pageClosed.contains(id)
            && views.owns(id, child)
            && handoff.current(),
        new MdoBrowserCdpMarker.DocumentQuota());
  }

  private MdoBrowserCdpPopupNative.Promotion
      transferProtocolPopup(
      String id,
      MdoBrowserCdpPopupNative broker,
      MdoBrowserCdpPopupNative.Created created,
      MdoBrowserCdpPopupNative.Child browser,
      boolean handoff) throws IOException {
    nativeOwnerAdmission();
    if (broker == null || created == null) {
      throw new IOException(
          "cdp_popup_native_promotion_unavailable");
    }
    WebView child;
    try {
      child = created.view();
    } catch (IllegalStateException ignored) {
      throw new IOException(
          "cdp_popup_native_promotion_unavailable");
    }
    if (!views.owns(id, child)
        || popupLinks.containsKey(id)) {
      throw new IOException(
          "cdp_popup_native_promotion_unavailable");
    }
    MdoBrowserCdpPopupNative.Promotion promotion =
        handoff
            ? broker.handoff(created, browser)
            : broker.promote(created, browser);
    try {
      if (promotion.view() != child
          || !views.owns(id, child)) {
        throw new IllegalStateException(
            "popup_binding_mismatch");
      }
      return promotion;
    } catch (RuntimeException | Error unsafe) {
      promotion.close();
      throw unsafe;
    }
  }

  static void postInitialScale(
      WebView view,
      MdoBrowserLifecycle.InitialScale<WebView> request) {
    if (request == null || !request.submit(view)) {
      return;
    }
    try {
      view.postVisualStateCallback(
          request.epoch,
          new InitialScaleCallback(request));
    } catch (RuntimeException failure) {
      request.cancel();
    }
  }
}
