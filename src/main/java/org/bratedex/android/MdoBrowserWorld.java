/*
 * Runs a script in a named, isolated JavaScript world of a native view. It reaches that view only
 * through reflective boundary-interface calls, passes page messages to a Receiver, and lets the
 * frame that last sent a message reply or run bounded evaluations. open or borrow checks the
 * features and builds the provider; profile (optional) and then install must come before any
 * messaging. Evaluations reserve a slot in a Budget that several worlds may share, are polled by a
 * Scheduler timer, and hold their slot until the native callback arrives. All state belongs to the
 * creating thread, and close followed by viewDestroyed leads to cleanupConfirmed.
 */
package org.bratedex.android;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

final class MdoBrowserWorld implements AutoCloseable {
  static final String WORLD = "mdo.browser-use.v1";
  static final String LISTENER = "__mdoBrowserWorld";
  private static final String PREFIX = "org.chromium.support_lib_boundary.";
  /**
   * Captured at construction; thread() compares against it, so every non-static call outside the
   * inner types must run on the thread that opened the world.
   */
  private final Thread owner = Thread.currentThread();
  private final Object view;
  private final ClassLoader loader;
  private final InvocationHandler provider;
  private final Scheduler scheduler;
  private final Receiver receiver;
  private final MdoBrowserProfile profile;
  private final boolean ownsProfile;
  private final Budget budget;
  /**
   * Holds evaluations whose Completion has not yet been called; outstanding holds calls whose
   * native callback has not arrived and which still hold a budget slot.
   */
  private final Set<Pending> pending = new HashSet<>();
  private final Set<NativeCall> outstanding = new HashSet<>();
  /**
   * Set before any native registration, so profile and install are rejected once an install has
   * begun, even a failed one.
   */
  private boolean installAttempted;
  /**
   * scriptUncertain is true between requesting the start script and receiving its handle, so
   * cleanupConfirmed stays false if that handle was never obtained.
   */
  private boolean closed, scriptUncertain, listening;
  private InvocationHandler script;
  /**
   * The peer of the frame that sent the most recent accepted message; only this peer may post or
   * evaluate.
   */
  private Peer current;

  static final class Failure extends Exception {
    final String code;
    Failure(String code) { super(code); this.code = code; }
  }

  interface Receiver {
    void message(Peer peer, String data);
    void fault(String code);
  }

  interface Completion { void complete(Result result); }

  interface Scheduler {
    long now();
    void post(Runnable action, long delayMillis);
    void remove(Runnable action);
  }

  /**
   * Counts reserved native calls; the same instance can be passed to several worlds so they share
   * one cap, and only its creating thread may use it.
   */
  static final class Budget {
    private final int limit;
    private final Thread owner=Thread.currentThread();
    private int used;

    Budget(int limit) { if (limit<1||limit>128) throw new IllegalArgumentException("Invalid world budget"); this.limit=limit; }
    private void thread() { if (Thread.currentThread()!=owner) throw new IllegalStateException("World budget requires its owning UI thread"); }
    boolean acquire() { thread(); if (used>=limit) return false; used++; return true; }
    /**
     * Throws instead of going negative, so a double release is reported rather than hidden.
     */
    void release() { thread(); if (used<=0) throw new IllegalStateException("World budget underflow"); used--; }
    int limit() { thread(); return limit; }
    int used() { thread(); return used; }
  }

  static final class Features {
    final int count;
    final boolean isolatedWorld, profiles, messageListener;
    private final ClassLoader loader;
    private final InvocationHandler factory;
    /**
     * count keeps the raw array length, including names that inspect dropped.
     */
    Features(ClassLoader loader, InvocationHandler factory, Set<String> names, int count) {
      this.loader=loader; this.factory=factory; this.count=count;
      isolatedWorld=names.contains("JS_INJECTION_IN_FRAME_AND_WORLD");
      profiles=names.contains("MULTI_PROFILE");
      messageListener=names.contains("WEB_MESSAGE_LISTENER");
    }
  }

  static final class Result {
    final boolean ok; final String value, code; final boolean evaluationMayHaveOccurred;
    /**
     * ok is true exactly when code is null, and started records whether executeJavaScript was
     * attempted, so a timeout can still mean the script ran.
     */
    Result(boolean ok, String value, String code, boolean started) {
      this.ok=ok; this.value=value; this.code=code; evaluationMayHaveOccurred=started;
    }
  }

  /**
   * Wraps one frame's reply proxy; once retired it can never become current again, because the
   * listener drops its messages.
   */
  final class Peer {
    private final InvocationHandler reply; private boolean retired;
    Peer(InvocationHandler reply) { this.reply=reply; }
    private MdoBrowserWorld world() { return MdoBrowserWorld.this; }

    void post(String text) throws Failure {
      thread(); if (!current(this)) throw new Failure("frame_changed");
      if (!bounded(text, 16_384)) throw new Failure("world_message_limit");
      invoke(loader, reply, "JsReplyProxyBoundaryInterface", "postMessage", text);
    }

    void evaluate(String expression, long timeoutMillis, Completion completion) throws Failure {
      thread(); if (!current(this)) throw new Failure("frame_changed");
      // Checks run in order: validate input, apply the per-world cap, reserve a shared slot, arm
      // the timer, recheck, then execute.
      if (!bounded(expression,131_072)||timeoutMillis<1||timeoutMillis>10_000||completion==null)
        throw new Failure("world_evaluation_invalid");
      // Counted on outstanding rather than pending, so evaluations that have finished but whose
      // native callback has not arrived still use one of the 16 places.
      if (outstanding.size()>=16) throw new Failure("world_job_limit");
      NativeCall call=new NativeCall(MdoBrowserWorld.this,budget);
      Pending entry=new Pending(this,completion,scheduler.now()+timeoutMillis,call); call.entry=entry;
      // A failed acquire leaves reserved false and nothing added to the sets, so there is nothing
      // to undo.
      if (!budget.acquire()) throw new Failure("world_shared_job_limit"); call.reserved=true;
      // The first poll is at most 50 ms away; for a 120 ms timeout the timer fires at 50, 100 and
      // then after the remaining 20.
      try { outstanding.add(call); pending.add(entry); scheduler.post(entry.timer,Math.min(timeoutMillis,50)); }
      catch (RuntimeException | Error unavailable) {
        // The completion is dropped uncalled because the caller receives the thrown Failure
        // instead, and release returns the slot and removes the call from outstanding.
        entry.completed=true; entry.completion=null; pending.remove(entry); call.release();
        try { scheduler.remove(entry.timer); } catch (RuntimeException ignored) {}
        if (unavailable instanceof Error) throw (Error)unavailable;
        throw new Failure("world_timer_unavailable");
      }
      // Recheck the frame and the deadline once the timer is armed.
      String code=!current(this)?"frame_changed":scheduler.now()>=entry.deadline?"world_timed_out":null;
      // If the entry already finished while the timer was being armed, only the unused reservation
      // is released; otherwise the code is delivered with commandStarted still false.
      if (code!=null||entry.completed) { call.release(); if (!entry.completed) entry.finish(null,code); return; }
      // Set before the native call, so any later result, a timeout included, reports that
      // evaluation may have occurred.
      entry.commandStarted=true;
      try { invoke(loader,reply,"JsReplyProxyBoundaryInterface","executeJavaScript",expression,call); }
      catch (Failure failed) { entry.finish(null,failed.code); }
    }
  }

  /**
   * One evaluation waiting for its result; deadline is an absolute time on the scheduler's clock.
   */
  private final class Pending {
    final Peer owner; final long deadline; final NativeCall call; final Runnable timer;
    Completion completion; boolean completed, commandStarted;
    Pending(Peer owner, Completion completion, long deadline, NativeCall call) {
      this.owner=owner; this.completion=completion; this.deadline=deadline; this.call=call; timer=this::timeout;
    }
    /**
     * Polls in steps of at most 50 ms instead of one long delay, reposting itself until the
     * deadline passes or the entry completes.
     */
    void timeout() {
      if (!completed) {
        long remaining=deadline-scheduler.now();
        if (remaining<=0) { finish(null,"world_timed_out"); return; }
        try { scheduler.post(timer,Math.min(remaining,50)); }
        catch (RuntimeException unavailable) { finish(null,"world_timer_unavailable"); }
      }
    }
    /**
     * Runs at most once; clearing call.entry makes later native callbacks skip the result, and the
     * completion is nulled before it is called.
     */
    void finish(String value, String code) {
      if (completed) return; completed=true; pending.remove(this); call.entry=null; Completion done=completion; completion=null;
      try { scheduler.remove(timer); } catch (RuntimeException unavailable) { code="world_timer_cleanup_failed"; value=null; }
      // The deadline overrides even a successful value: a result that arrives after the deadline
      // is reported as world_timed_out with a null value.
      if (scheduler.now()>=deadline) { code="world_timed_out"; value=null; }
      if (code==null&&!current(owner)) { code="frame_changed"; value=null; }
      // An exception from the caller's callback goes to the receiver as a fault and does not reach
      // whoever triggered finish.
      try { done.complete(new Result(code==null,value,code,commandStarted)); }
      catch (RuntimeException unsafeCallback) { receiver.fault("world_callback_failed"); }
    }
  }

  /**
   * Serves as the native result callback; the world is held weakly, so a late callback does not
   * keep it reachable.
   */
  private static final class NativeCall implements InvocationHandler {
    private final WeakReference<MdoBrowserWorld> owner; private final Budget budget;
    Pending entry; boolean reserved;
    NativeCall(MdoBrowserWorld owner, Budget budget) { this.owner=new WeakReference<>(owner); this.budget=budget; }
    /**
     * Repeat calls do nothing, because reserved is cleared before the slot is returned.
     */
    void release() {
      budget.thread(); entry=null;
      if (!reserved) return; reserved=false; budget.release();
      MdoBrowserWorld world=owner.get(); if (world!=null) world.outstanding.remove(this);
    }
    @Override public Object invoke(Object ignored, Method method, Object[] a) {
      budget.thread(); Pending entry=this.entry; String name=method.getName();
      // The slot is released before the entry check, so a callback that arrives after a timeout or
      // cancel still frees its reservation.
      if ("onSuccess".equals(name)||"onFailure".equals(name)) release();
      if (entry==null||entry.completed) return null;
      if ("onSuccess".equals(name)&&a!=null&&a.length==1&&a[0] instanceof String) {
        String value=(String)a[0]; boolean valid=bounded(value,262_144); entry.finish(valid?value:null,valid?null:"world_result_limit");
      } else if ("onFailure".equals(name)&&a!=null&&a.length==2) {
        // A first argument equal to 1 retires the whole peer, so every pending evaluation of that
        // frame ends with frame_changed, not just this one.
        boolean navigation=Integer.valueOf(1).equals(a[0]);
        if (navigation) entry.owner.world().retire(entry.owner, "frame_changed");
        entry.finish(null,navigation?"frame_changed":"world_evaluation_failed");
      } else entry.finish(null,"world_callback_invalid");
      return null;
    }
  }

  private MdoBrowserWorld(Object view, ClassLoader loader, InvocationHandler provider, Scheduler scheduler, Receiver receiver, MdoBrowserProfile profile, boolean ownsProfile, Budget budget) {
    this.view=view; this.loader=loader; this.provider=provider; this.scheduler=scheduler;
    this.receiver=receiver; this.profile=profile; this.ownsProfile=ownsProfile; this.budget=budget;
  }

  /**
   * Feature arrays longer than 512 are rejected; null names and names over 256 characters are
   * silently left out of the set.
   */
  static Features inspect(ClassLoader loader) throws Failure {
    if (loader==null) throw new Failure("world_provider_unavailable");
    try {
      Object factory=Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil",false,loader)
        .getDeclaredMethod("createWebViewProviderFactory").invoke(null);
      if (!(factory instanceof InvocationHandler)) throw new Failure("world_provider_unavailable");
      Object features=invoke(loader,(InvocationHandler)factory,"WebViewProviderFactoryBoundaryInterface","getSupportedFeatures");
      if (!(features instanceof String[])||((String[])features).length>512) throw new Failure("world_features_invalid");
      Set<String> names=new HashSet<>();
      for (String name:(String[])features) if (name!=null&&name.length()<=256) names.add(name);
      return new Features(loader,(InvocationHandler)factory,names,((String[])features).length);
    } catch (Failure failed) { throw failed; }
    catch (ReflectiveOperationException|RuntimeException|LinkageError unavailable) {
      throw new Failure("world_provider_unavailable");
    }
  }

  static MdoBrowserWorld open(Object view, ClassLoader loader, Scheduler scheduler, Receiver receiver) throws Failure {
    // Without a shared budget, this world gets a private cap of 16.
    return open(view,loader,scheduler,receiver,new Budget(16));
  }

  static MdoBrowserWorld open(Object view, ClassLoader loader, Scheduler scheduler, Receiver receiver, Budget budget) throws Failure {
    if (view==null||loader==null||scheduler==null||receiver==null||budget==null) throw new Failure("world_arguments_invalid");
    // Called only for its thread check: a budget created on another thread makes this throw
    // IllegalStateException.
    budget.used();
    Features features=inspect(loader);
    if (!features.isolatedWorld) throw new Failure("isolated_world_unsupported");
    InvocationHandler provider=provider(features,view);
    return new MdoBrowserWorld(view,features.loader,provider,scheduler,receiver,
        new MdoBrowserProfile(view,loader,provider,features.profiles),true,budget);
  }

  static MdoBrowserWorld borrow(Object view, ClassLoader loader, Scheduler scheduler, Receiver receiver, Budget budget, MdoBrowserProfile profile) throws Failure {
    if (view==null||loader==null||scheduler==null||receiver==null||budget==null||profile==null)
      throw new Failure("world_arguments_invalid");
    // profile.provider is called twice and only the second result is kept; ownsProfile false means
    // close and cleanup leave the profile to its owner.
    budget.used(); profile.provider(view,loader);
    if (!inspect(loader).isolatedWorld) throw new Failure("isolated_world_unsupported");
    return new MdoBrowserWorld(view,loader,profile.provider(view,loader),scheduler,receiver,
        profile,false,budget);
  }

  static InvocationHandler provider(Features features, Object view) throws Failure {
    try {
      Object provider=invoke(features.loader,features.factory,"WebViewProviderFactoryBoundaryInterface","createWebView",view);
      if (!(provider instanceof InvocationHandler)) throw new Failure("world_provider_unavailable");
      return (InvocationHandler)provider;
    } catch (Failure failed) { throw failed; }
    catch (RuntimeException|LinkageError unavailable) {
      throw new Failure("world_provider_unavailable");
    }
  }

  private void thread() {
    if (Thread.currentThread()!=owner) throw new IllegalStateException("World operations require their owning UI thread");
  }

  /**
   * A null fits any reference type, and a boxed Integer, Boolean or Long fits its primitive
   * parameter; other primitive parameters never match.
   */
  private static boolean compatible(Class<?> type, Object value) {
    if (value==null) return !type.isPrimitive();
    if (type.isInstance(value)) return true;
    return type==int.class&&value instanceof Integer || type==boolean.class&&value instanceof Boolean
        || type==long.class&&value instanceof Long;
  }

  /**
   * Picks the single public method with this name and arity whose parameters accept the arguments;
   * a second match fails rather than guessing. VirtualMachineError and ThreadDeath propagate, and
   * any other throwable, including one from the target, becomes world_boundary_failed.
   */
  static Object invoke(ClassLoader loader, InvocationHandler target, String boundary, String name, Object... a) throws Failure {
    try {
      Method selected=null;
      for (Method method:Class.forName(PREFIX+boundary,false,loader).getMethods()) {
        if (!method.getName().equals(name)||method.getParameterCount()!=a.length) continue;
        boolean match=true;
        Class<?>[] types=method.getParameterTypes();
        for (int i=0;i<types.length;i++) match&=compatible(types[i],a[i]);
        if (!match) continue;
        if (selected!=null) throw new Failure("world_method_ambiguous");
        selected=method;
      }
      if (selected==null) throw new Failure("world_method_unavailable");
      return target.invoke(null,selected,a);
    } catch (VirtualMachineError|ThreadDeath mustFailClosed) { throw mustFailClosed; }
    catch (Failure failed) { throw failed; }
    catch (Throwable unavailable) { throw new Failure("world_boundary_failed"); }
  }

  boolean supportsProfile() { return profile.supported(); }

  void profile(String name) throws Failure {
    // Naming the profile is allowed only before install and while the world is open.
    thread(); profile.available(); if (closed||installAttempted) throw new Failure("world_profile_order");
    profile.assign(name);
  }

  void install(String script) throws Failure {
    thread(); profile.available(); if (closed||installAttempted) throw new Failure("world_install_order");
    if (!bounded(script,131_072)) throw new Failure("world_script_limit");
    // The profile is sealed before installAttempted is set, so a seal failure leaves install
    // retryable.
    profile.seal();
    installAttempted=true;
    Object enabled=invoke(loader,provider,"WebViewProviderBoundaryInterface","getJavaScriptWorld",WORLD);
    // A result that is not a positive Integer means the world is unavailable; nothing has been
    // registered yet, so no close is needed.
    if (!(enabled instanceof Integer)||(Integer)enabled<=0) throw new Failure("isolated_world_unsupported");
    InvocationHandler listener=(ignored,method,args)->{
      // Answers the feature query itself and ignores every method other than onPostMessage.
      if ("getSupportedFeatures".equals(method.getName())) return new String[]{"WEB_MESSAGE_LISTENER"};
      if (!"onPostMessage".equals(method.getName())) return null;
      thread(); if (closed) return null;
      // Messages for another view, or whose fourth argument is not Boolean.TRUE, are ignored
      // without a fault.
      if (args==null||args.length!=5||args[0]!=view) return null;
      if (!Boolean.TRUE.equals(args[3])) return null;
      if (!(args[1] instanceof InvocationHandler)||!(args[4] instanceof InvocationHandler)) {
        receiver.fault("world_message_invalid"); return null;
      }
      try {
        Object raw=invoke(loader,(InvocationHandler)args[1],"WebMessageBoundaryInterface","getData");
        if (!(raw instanceof String)||!bounded((String)raw,16_384)) { receiver.fault("world_message_limit"); return null; }
        Object peer=invoke(loader,(InvocationHandler)args[4],"JsReplyProxyBoundaryInterface","getOrCreatePeer",
            (Callable<Object>)()->new Peer((InvocationHandler)args[4]));
        // Rejects a peer that is not a Peer or belongs to a different world sharing the same reply
        // proxy.
        if (!(peer instanceof Peer)||((Peer)peer).world()!=this) { receiver.fault("world_peer_mismatch"); return null; }
        Peer newPeer=(Peer)peer;
        // Dropping messages from a retired peer stops an old frame from becoming current again.
        if (newPeer.retired) return null;
        if (current!=null&&current!=newPeer) retire(current,"frame_changed");
        current=newPeer;
        receiver.message(newPeer,(String)raw);
      } catch (Failure failed) { receiver.fault(failed.code); }
      return null;
    };
    try {
      // Set before the native call, so close still tries to remove the listener if registration
      // fails partway.
      listening=true;
      invoke(loader,provider,"WebViewProviderBoundaryInterface","addWebMessageListener",
          LISTENER,new String[]{"*"},listener,WORLD);
      scriptUncertain=true;
      Object handler=invoke(loader,provider,"WebViewProviderBoundaryInterface","addJavaScriptOnEvent",
          script,new String[]{"*"},0,WORLD);
      if (!(handler instanceof InvocationHandler)) throw new Failure("world_script_unavailable");
      this.script=(InvocationHandler)handler;
      scriptUncertain=false;
    } catch (Failure failed) { close(); throw failed; }
  }

  /**
   * Checks both character count and UTF-8 byte count: 10,000 three-byte characters pass a 16,384
   * character limit but, at 30,000 bytes, fail the byte limit.
   */
  private static boolean bounded(String value, int limit) {
    return value!=null&&value.length()<=limit&&value.getBytes(StandardCharsets.UTF_8).length<=limit;
  }

  private void retire(Peer target, String code) {
    target.retired=true;
    // Iterates over a copy because finish removes entries from pending.
    for (Pending entry:new ArrayList<>(pending)) if (entry.owner==target) entry.finish(null,code);
  }

  /**
   * Retires the current peer, if any, so its evaluations end and it can no longer post.
   */
  void invalidate() {
    thread(); Peer peer=current; if (peer!=null) { retire(peer,"frame_changed"); current=null; }
  }

  void invalidate(Peer peer) {
    thread(); if (peer!=null) { retire(peer,"frame_changed"); if (current==peer) current=null; }
  }

  boolean current(Peer peer) {
    // A borrowed world also requires the shared profile to still own this view.
    thread(); return !closed&&(ownsProfile||profile.owns(view))&&peer!=null&&current==peer&&!peer.retired;
  }

  void cancelPending(String code) {
    // Completions end now, but reserved slots stay outstanding until their native callbacks
    // arrive.
    thread(); for (Pending entry:new ArrayList<>(pending)) entry.finish(null,code);
  }

  int pending() { thread(); return pending.size(); }

  // Finished evaluations stay outstanding until their native callback arrives.
  int outstanding() { thread(); return outstanding.size(); }
  int sharedOutstanding() { thread(); return budget.used(); }
  int sharedLimit() { thread(); return budget.limit(); }

  /**
   * Can be called repeatedly: pending work is finished only the first time, while script and
   * listener removal is retried until it succeeds, keeping the handles after a failure.
   */
  @Override public void close() {
    thread();
    if (ownsProfile) profile.close();
    if (!closed) { closed=true; invalidate(); for (Pending entry:new ArrayList<>(pending)) entry.finish(null,"world_closed"); }
    InvocationHandler handler=script;
    if (handler!=null) {
      try { invoke(loader,handler,"ScriptHandlerBoundaryInterface","remove"); script=null; }
      catch (Failure failed) { receiver.fault("world_script_cleanup_failed"); }
    }
    if (listening) {
      try {
        invoke(loader,provider,"WebViewProviderBoundaryInterface","removeWebMessageListener",LISTENER,WORLD);
        listening=false;
      } catch (Failure failed) { receiver.fault("world_listener_cleanup_failed"); }
    }
  }

  void viewDestroyed(Object destroyed) {
    thread();
    // Accepted only after close and only for this world's exact view object.
    if (!closed||destroyed!=view) throw new IllegalStateException("Confirm only the exact closed native view");
    // The native objects are gone, so the handles are cleared instead of being removed.
    script=null;
    scriptUncertain=false;
    listening=false;
    if (ownsProfile) profile.viewDestroyed(destroyed);
    // The native view is gone, so every reserved call is released.
    for (NativeCall call:new ArrayList<>(outstanding)) call.release();
  }

  /**
   * True only when the world is closed, both registrations are gone, no evaluation waits, and no
   * slot is held.
   */
  boolean cleanupConfirmed() {
    thread();
    // A borrowed world does not wait on the profile's cleanup.
    return closed&&script==null&&!scriptUncertain&&(!ownsProfile||profile.cleanupConfirmed())&&!listening&&pending.isEmpty()&&outstanding.isEmpty();
  }
}
