/*
 * Runs a single file upload as a chain of asynchronous steps that all come back to the thread that
 * built it. The chain claims the staged source and then leases its files one at a time through the
 * queue. It then runs PREPARE, OPEN, VERIFY and SELECT operations through the CDP worker, and
 * retains the picker grant before sending COMMIT and CLEANUP. The flags cdpBusy, retentionPending
 * and sourceCleanupPending each mark an operation still in flight, and settle waits until all
 * three are clear. start must be called once, and each callback rechecks liveness before moving
 * on.
 */
package org.bratedex.android;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

// Drives one browser file upload on its owning UI thread: the staged source is claimed, every
// file gets a read lease, the native input is prepared through the CDP worker, the first picker
// grant is checked and retained, and the assignment is committed.  Every exit path attempts
// native, retention and staging cleanup before reporting a single Result.
final class MdoBrowserUploadCoordinator implements AutoCloseable {
    /**
     * Immutable report handed to the Completion; ok is derived from code being null, and verified
     * always mirrors completed.
     */
    static final class Result {
        final String code;
        final String ticket;
        final String outcome;
        final boolean ok;
        final boolean accepted;
        final boolean completed;
        final boolean verified;
        final boolean dispatched;
        final boolean retained;
        final boolean cleanupConfirmed;
        final boolean stagingCleanupConfirmed;
        Result(String code,String ticket,String outcome,boolean accepted,boolean completed,
               boolean dispatched,boolean retained,boolean cleanupConfirmed,
               boolean stagingCleanupConfirmed){
            this.code=code;this.ticket=ticket;this.outcome=outcome;ok=code==null;
            this.accepted=accepted;this.completed=completed;verified=completed;
            this.dispatched=dispatched;this.retained=retained;this.cleanupConfirmed=cleanupConfirmed;
            this.stagingCleanupConfirmed=stagingCleanupConfirmed;
        }
    }

    /**
     * Both at calls pass an absolute time read from the same clock, either expires or clock plus a
     * delay, not a relative delay.
     */
    interface Scheduler { void at(Runnable r,long time); void remove(Runnable r); }
    interface Completion { void done(Result result); }

    private final MdoBrowserUploadQueue files;
    private final MdoBrowserUploadStore.Scope scope;
    private final String ticket;
    private final MdoBrowserUploadStore.RetentionOwner dataOwner;
    private final MdoBrowserCdpWorker worker;
    private final MdoBrowserCdpMarker marker;
    private final MdoBrowserPrivatePicker picker;
    private final MdoBrowserCdpFileInput target;
    private final BooleanSupplier current;
    private final Scheduler scheduler;
    private final LongSupplier clock;
    /**
     * Captured at construction; every entry point and callback compares against it through
     * thread().
     */
    private final Thread ui=Thread.currentThread();
    private Completion complete;
    /**
     * last is the latest clock reading, kept to detect the clock going backwards; delay is the
     * SELECT poll backoff, starting at 20.
     */
    private long last,expires;private int delay=20;
    /**
     * Returned when building a snapshot throws; it reports dispatched and retained as true and
     * both cleanup flags as false.
     */
    private final Result fallback;
    /**
     * The scheduled runnables reach this object only through a weak reference, so a pending timer
     * does nothing once the coordinator has been collected.
     */
    private final Runnable expiry,poll,retire;
    private MdoBrowserUploadStore.Spec[]manifest;private MdoBrowserUploadStore.ReadLease[]readers;
    private MdoBrowserCdpUpload nativeUpload;private MdoBrowserPrivatePicker.Lease lease;
    private MdoBrowserUploadStore.Retention retention;private Result result;
    private MdoBrowserPrivatePicker.Checked verifier;private MdoBrowserPrivatePicker.Result granted;
    private String failure;
    private boolean opening,claimRequested,sourceClaimed,started,stopping,finished,startingPicker;
    private boolean cdpBusy,retentionPending,sourceCleanupPending,assignmentQueued;
    // nativeClean is written from the CDP worker callback
    private boolean cleanupAttempted,stagingClean;private volatile boolean nativeClean;
    /**
     * Position of the next file to lease; it equals readers.length once every file holds a lease.
     */
    private int index;

    MdoBrowserUploadCoordinator(MdoBrowserUploadQueue files,MdoBrowserUploadStore.Scope scope,
                                String ticket,MdoBrowserUploadStore.RetentionOwner dataOwner,
                                MdoBrowserCdpWorker worker,MdoBrowserCdpMarker marker,
                                MdoBrowserPrivatePicker picker,MdoBrowserCdpFileInput target,
                                BooleanSupplier current,Scheduler scheduler,LongSupplier clock,
                                int timeout,Completion complete)throws IOException{
        // timeout must fall within 100 to 120000, in the same units as the clock.
        if(files==null||scope==null||dataOwner==null||worker==null||marker==null||picker==null||
           target==null||current==null||scheduler==null||clock==null||complete==null||
           timeout<100||timeout>120_000)throw new IOException("upload_coordinator_invalid");
        MdoBrowserUploadQueue.Request.ticket("status",ticket);this.files=files;this.scope=scope;
        this.ticket=ticket;this.dataOwner=dataOwner;this.worker=worker;this.marker=marker;
        this.picker=picker;this.target=target;this.current=current;this.scheduler=scheduler;
        this.clock=clock;this.complete=complete;last=clock.getAsLong();
        // Rejects readings that would overflow expires; for example, last = Long.MAX_VALUE - 50
        // with timeout 100 throws instead of wrapping negative.
        if(last<0||last>Long.MAX_VALUE-timeout)throw new IOException("upload_clock_invalid");
        expires=last+timeout;
        fallback=new Result("upload_result_unconfirmed",ticket,null,false,false,true,true,false,false);
        WeakReference<MdoBrowserUploadCoordinator> self=new WeakReference<>(this);
        expiry=()->{MdoBrowserUploadCoordinator c=self.get();if(c!=null)c.expired();};
        poll=()->{MdoBrowserUploadCoordinator c=self.get();if(c!=null)c.poll();};
        retire=()->{MdoBrowserUploadCoordinator c=self.get();if(c!=null)c.finish();};
    }
    private void thread(){if(Thread.currentThread()!=ui)throw new IllegalStateException("Uploads require their original native UI owner");}
    /**
     * The int cast holds because expires only ever shrinks from last + timeout, so the result is
     * at most 120000. Example: with last 1000 and timeout 5000, expires is 6000; a reading of 5800
     * returns 200, a reading of 6000 throws upload_timed_out, and a reading of 900 throws
     * upload_clock_changed.
     */
    private int remaining()throws IOException{long now=clock.getAsLong();if(now<last)throw new IOException("upload_clock_changed");last=now;
        if(now>=expires)throw new IOException("upload_timed_out");return(int)(expires-now);}
    private void live()throws IOException{thread();remaining();
        // Any change of owner, scope, queue readiness, marker lease or the current check aborts
        // the step with one shared code.
        if(stopping||finished||!dataOwner.live()||!scope.live()||!files.ready()||!marker.lease().current()||!current.getAsBoolean())
            throw new IOException("upload_owner_changed");}
    /**
     * Only messages shaped like cdp_ or upload_ codes pass through; "upload_timed_out" is kept,
     * while any other message or a null message becomes upload_coordinator_failed.
     */
    private static String code(Throwable e){String m=e.getMessage();return m!=null&&m.matches("(?:cdp_|upload_)[a-z_]{1,80}")?m:"upload_coordinator_failed";}
    /**
     * Timer removal runs during shutdown, so its errors are swallowed to let cleanup continue.
     */
    private void remove(Runnable r){try{scheduler.remove(r);}catch(RuntimeException|LinkageError|OutOfMemoryError ignored){}}
    void start(){thread();if(started)throw new IllegalStateException("Upload already started");started=true;
        // Scheduling may call back into fail, so stop state is rechecked before the claim is
        // queued.
        try{live();scheduler.at(expiry,expires);if(finished||stopping)return;claimRequested=true;
            queue(MdoBrowserUploadQueue.Request.claim(ticket,claim,false),this::claimed);
        }catch(IOException|RuntimeException|LinkageError|OutOfMemoryError e){fail(code(e));}
    }
    /**
     * The same token object is passed both to claim the source and later to release it, tying the
     * release to this claim.
     */
    private final Object claim=new Object();
    private interface FileResult{void done(MdoBrowserUploadQueue.Outcome outcome)throws IOException, JSONException;}
    private void queue(MdoBrowserUploadQueue.Request request,FileResult result)throws IOException{
        // A submit refused by the queue becomes upload_worker_busy, and any error thrown inside a
        // callback is routed to fail instead of escaping to the queue.
        if(!files.submit(scope,request,outcome->{try{result.done(outcome);}
            catch(IOException|JSONException|RuntimeException|LinkageError|OutOfMemoryError e){fail(code(e));}}))
            throw new IOException("upload_worker_busy");
    }
    private void claimed(MdoBrowserUploadQueue.Outcome outcome)throws IOException{
        // sourceClaimed is set before validation, so a claim that then fails still counts as held.
        if(!outcome.ok()){fail(outcome.code);return;}sourceClaimed=true;
        if(stopping||finished){settle();return;}live();MdoBrowserUploadStore.Snapshot source=outcome.value;
        // A claim succeeds only if the snapshot is sealed, belongs to this navigation and ticket,
        // and holds 1 to 16 files.
        if(source==null||!source.sealed||source.navigation!=scope.navigation||!ticket.equals(source.ticket)||
           source.files.length<1||source.files.length>16)
            throw new IOException("upload_source_invalid");
        // The deadline can only tighten to the source's own expiry, and the expiry timer is moved
        // to match.
        expires=Math.min(expires,source.expires);remaining();remove(expiry);scheduler.at(expiry,expires);
        // The manifest is cloned here, and later leases are checked against this copy.
        manifest=source.files.clone();readers=new MdoBrowserUploadStore.ReadLease[manifest.length];access();
    }
    private void access()throws IOException{
        // Leases are requested one at a time, each callback recursing for the next index. After
        // the last one, the native upload is built with the time budget still left.
        live();if(index==readers.length){nativeUpload=new MdoBrowserCdpUpload(target,manifest,remaining(),clock);
            send(Step.PREPARE);return;}
        queue(MdoBrowserUploadQueue.Request.access(ticket,index),outcome->{
            if(stopping||finished){settle();return;}live();MdoBrowserUploadStore.ReadLease lease=outcome.reader;
            // Each lease must belong to this scope and queue, be live now, and describe the same
            // file as its manifest entry.
            if(!outcome.ok()||lease==null||lease.scope!=scope||!files.owns(lease)||!lease.live(clock.getAsLong())||
               !lease.file.same(manifest[index]))throw new IOException(outcome.code==null?"upload_source_changed":outcome.code);
            readers[index]=lease;index++;access();
        });
    }
    /**
     * VERIFY and SELECT both run a status query; the step only changes how received reacts.
     */
    private enum Step{PREPARE,OPEN,VERIFY,SELECT,COMMIT,CLEANUP}
    private JSONObject operate(Step step,MdoBrowserCdpBinding binding,MdoBrowserCdpWorker.Deadline deadline)
        throws IOException,JSONException{switch(step){case PREPARE:return nativeUpload.prepare(binding,deadline);
            case OPEN:return nativeUpload.open(binding,deadline);case VERIFY:case SELECT:return nativeUpload.status(binding,deadline);
            case COMMIT:return nativeUpload.commit(binding,deadline);default:return nativeUpload.dispose(binding,deadline);}}
    private void send(Step step)throws IOException{thread();if(cdpBusy)throw new IOException("upload_operation_busy");
        // CLEANUP skips the liveness check and gets a fixed 5000 so it can still run after a stop.
        // Other steps get at most 15000 or the time left, and anything under 100 counts as a
        // timeout.
        if(step!=Step.CLEANUP)live();int timeout=step==Step.CLEANUP?5000:Math.min(15_000,remaining());
        if(timeout<100)throw new IOException("upload_timed_out");cdpBusy=true;
        // These flags are set before the submit; if the submit throws, cdpBusy and
        // assignmentQueued are rolled back, but cleanupAttempted stays set.
        if(step==Step.COMMIT)assignmentQueued=true;if(step==Step.CLEANUP)cleanupAttempted=true;
        try{worker.submitExisting(marker,timeout,step==Step.OPEN||step==Step.COMMIT,(binding,deadline)->{
            try{JSONObject value=operate(step,binding,deadline);if(step==Step.CLEANUP)
                    nativeClean=Boolean.TRUE.equals(value.opt("cleanup_confirmed"));
                return value.toString().getBytes(StandardCharsets.UTF_8);
            }catch(IOException|JSONException|RuntimeException|LinkageError|OutOfMemoryError e){
                try{nativeClean=Boolean.TRUE.equals(nativeUpload.dispose(binding,deadline).opt("cleanup_confirmed"));}
                catch(IOException|RuntimeException|LinkageError|OutOfMemoryError ignored){nativeClean=false;}
                if(!nativeClean)binding.close();
                try{return new JSONObject().put("ok",false).put("code",code(e)).toString()
                    .getBytes(StandardCharsets.UTF_8);}
                catch(JSONException json){throw new IOException("cdp_upload_result_invalid");}
            }
        },result->{try{received(step,result);}
            catch(IOException|JSONException|RuntimeException|LinkageError|OutOfMemoryError e){fail(code(e));}});
        }catch(IOException|RuntimeException|LinkageError|OutOfMemoryError e){cdpBusy=false;
            if(step==Step.COMMIT)assignmentQueued=false;throw e;}
    }
    private void received(Step step,MdoBrowserCdpWorker.Result result)throws IOException,JSONException{
        // cdpBusy is cleared first so that fail and settle can proceed from here.
        thread();cdpBusy=false;if(finished)return;
        if(result.code!=null){fail(result.code);return;}if(result.bytes==null){fail("upload_result_unconfirmed");return;}
        JSONObject value=new JSONObject(new String(result.bytes,StandardCharsets.UTF_8));
        if(!Boolean.TRUE.equals(value.opt("ok"))){fail(value.optString("code","upload_result_unconfirmed"));return;}
        // A confirmed CLEANUP, or any result that arrives after a stop, just resumes shutdown.
        if(step==Step.CLEANUP){settle();return;}if(stopping){settle();return;}live();
        // verify holds back VERIFY while OPEN is outstanding, so a check that arrived meanwhile is
        // sent here.
        switch(step){case PREPARE:beginPicker();break;case OPEN:opening=false;if(verifier!=null)send(Step.VERIFY);break;
            case VERIFY:MdoBrowserPrivatePicker.Checked current=verifier;verifier=null;
                if(current==null)throw new IOException("upload_picker_validation_changed");current.done(true);break;
            // SELECT is repeated with backoff until the status reports selected, and only then is
            // the grant retained.
            case SELECT:if(Boolean.TRUE.equals(value.opt("selected")))retain();else schedulePoll();break;
            case COMMIT:send(Step.CLEANUP);break;default:throw new IOException("upload_result_unconfirmed");}
    }
    /**
     * startingPicker keeps a grant delivered synchronously inside begin from acting before expect
     * has registered the nonce; any such grant is handled after the finally block.
     */
    private void beginPicker()throws IOException{live();MdoBrowserCdpUpload.Ready ready=nativeUpload.ready();
        if(ready==null)throw new IOException("upload_picker_prepare_unconfirmed");startingPicker=true;
        try{lease=picker.begin(files,scope,readers,()->!stopping&&!finished&&current.getAsBoolean(),
            this::verify,remaining(),this::granted);
            if(stopping||finished)return;picker.expect(lease,ready.nonce,ready.multiple);
        }finally{startingPicker=false;}if(granted!=null){grantReady();return;}opening=true;send(Step.OPEN);
    }
    private void verify(MdoBrowserPrivatePicker.Checked current){
        // Only one check can wait at a time; a second one is refused at once.
        thread();if(verifier!=null){current.done(false);return;}verifier=current;
        try{live();if(!opening&&!cdpBusy)send(Step.VERIFY);}catch(IOException|RuntimeException|LinkageError|
                                                                  OutOfMemoryError e){fail(code(e));}
    }
    private void granted(MdoBrowserPrivatePicker.Result result){
        // Only the first grant result is kept, and later ones are ignored.
        try{thread();if(granted!=null)return;granted=result;if(!startingPicker)grantReady();}
        catch(IOException|RuntimeException|LinkageError|OutOfMemoryError e){fail(code(e));}
    }
    private void grantReady()throws IOException{if(stopping||finished){settle();return;}
        live();if(!granted.ok||granted.grant==null){fail(granted.code==null?"upload_picker_grant_unconfirmed":granted.code);return;}
        // SELECT is sent only when no other CDP operation is in flight.
        if(cdpBusy)throw new IOException("upload_operation_busy");send(Step.SELECT);
    }
    /**
     * The wait doubles per poll up to 400 and never passes the deadline; for example, 20, 40, 80,
     * 160, 320, 400, 400.
     */
    private void schedulePoll()throws IOException{live();long wait=Math.min(delay,remaining());delay=Math.min(400,delay*2);
        scheduler.at(poll,clock.getAsLong()+wait);
    }
    private void poll(){try{if(!stopping&&!finished)send(Step.SELECT);}
        catch(IOException|RuntimeException|LinkageError|OutOfMemoryError e){fail(code(e));}}
    /**
     * Retention runs at most once and needs a real grant.
     */
    private void retain()throws IOException{live();if(retentionPending||retention!=null||granted==null||granted.grant==null)
            throw new IOException("upload_retention_invalid");retentionPending=true;
        try{queue(MdoBrowserUploadQueue.Request.retain(granted.grant,dataOwner),outcome->{
            // The retention is stored before the stop check, so a late result after a stop is
            // abandoned rather than leaked.
            retentionPending=false;if(outcome.ok())retention=outcome.retention;
            if(stopping||finished){if(retention!=null)retention.abandon();settle();return;}
            // COMMIT is sent only after the queue reports success and adopt also succeeds.
            live();if(outcome.ok()&&retention!=null&&retention.adopt())send(Step.COMMIT);
            else throw new IOException(outcome.code==null?"upload_retention_unconfirmed":outcome.code);
        });}catch(IOException|RuntimeException|LinkageError|OutOfMemoryError e){retentionPending=false;throw e;}
    }
    /**
     * When the timer fires before the deadline, it is simply re-armed; once remaining throws, the
     * failure ends the upload.
     */
    private void expired(){if(finished)return;try{remaining();scheduler.at(expiry,expires);}
        catch(IOException|RuntimeException|LinkageError|OutOfMemoryError e){fail(code(e));}
    }
    /**
     * The first failure code wins and is cleaned the same way as code().
     */
    private void fail(String code){thread();if(finished)return;if(failure==null)
            failure=code==null||!code.matches("(?:cdp_|upload_)[a-z_]{1,80}")?"upload_coordinator_failed":code;
        // The first stop cancels polling, refuses any pending check, and cancels the picker lease.
        if(!stopping){stopping=true;retentionPending=false;remove(poll);MdoBrowserPrivatePicker.Checked current=verifier;
            verifier=null;if(current!=null)try{current.done(false);}
                catch(RuntimeException|LinkageError|OutOfMemoryError ignored){}
            MdoBrowserPrivatePicker.Lease pending=lease;if(pending!=null)try{picker.cancel(pending);}
                catch(RuntimeException|LinkageError|OutOfMemoryError ignored){}}
        // While a CDP call is outstanding, shutdown waits for its callback, which returns here
        // through received.
        if(cdpBusy){worker.cancel(marker.lease());if(worker.pending(marker))return;cdpBusy=false;}settle();
    }
    /**
     * Settling is deferred while any queue or CDP operation is in flight; each completion calls
     * back in.
     */
    private void settle(){thread();if(finished||cdpBusy||retentionPending||sourceCleanupPending)return;
        // Native cleanup is tried at most once, and only while the marker lease is still current.
        if(nativeUpload!=null&&!nativeClean&&!cleanupAttempted&&marker.lease().current()){
            try{send(Step.CLEANUP);return;}catch(IOException|RuntimeException|LinkageError|OutOfMemoryError e){
                if(failure==null)failure=code(e);}}
        // Once COMMIT has been queued, the retention is not closed and the staged source is not
        // released.
        if(!assignmentQueued){if(retention!=null)retention.close();
            if(claimRequested)try{sourceCleanupPending=true;
                queue(MdoBrowserUploadQueue.Request.claim(ticket,claim,true),outcome->{
                    stagingClean=outcome.ok()&&outcome.value!=null&&outcome.value.cleanupConfirmed;finish();});
                // The retire timer finishes the upload after 1000 even if the release never
                // answers, leaving stagingClean false.
                scheduler.at(retire,clock.getAsLong()+1_000L);return;
            }catch(IOException|RuntimeException|LinkageError|OutOfMemoryError e){sourceCleanupPending=false;}}
        finish();
    }
    /**
     * finish runs only once; the completion is cleared before it is called, so it receives exactly
     * one result.
     */
    private void finish(){thread();if(finished)return;finished=true;remove(expiry);remove(poll);
        remove(retire);try{result=snapshot();}catch(RuntimeException|LinkageError|OutOfMemoryError e){result=fallback;}
        Completion completion=complete;complete=null;if(completion!=null)try{completion.done(result);}
            catch(RuntimeException|LinkageError|OutOfMemoryError ignored){}
    }
    private Result snapshot(){boolean accepted=false,completed=false;String outcome=null;
        try{MdoBrowserCdpUpload.Receipt receipt=nativeUpload==null?null:nativeUpload.receipt();
            JSONObject value=receipt==null?null:receipt.value();
            // Receipt fields are best effort, and a missing or unreadable receipt leaves them
            // false or null.
            if(value!=null){accepted=value.optBoolean("accepted");completed=value.optBoolean("completed");
                outcome=value.optString("outcome",null);}}catch(JSONException|RuntimeException|LinkageError|
                OutOfMemoryError ignored){}
        boolean retained=retention!=null&&retention.adopted()&&dataOwner.live();
        boolean cleanup=false;
        try{retained=retained&&retention.live(clock.getAsLong());
            // Native cleanup counts as done when there was no native upload or its dispose was
            // confirmed, and the picker must also report clean.
            cleanup=(nativeUpload==null||nativeClean)&&picker.clean();
        }catch(RuntimeException|LinkageError|OutOfMemoryError ignored){}
        // completed is reported only when no failure was recorded.
        return new Result(failure,ticket,outcome,accepted,failure==null&&completed,
            assignmentQueued,retained,cleanup,stagingClean);
    }
    boolean done(){thread();return finished;}Result result(){thread();
        // Each call rebuilds the snapshot, so retention liveness reflects the current clock,
        // falling back to the stored result if building fails.
        if(!finished)return null;try{return snapshot();}catch(RuntimeException|LinkageError|OutOfMemoryError e)
        {Result value=result;return value==null?fallback:value;}}
    MdoBrowserUploadStore.Retention retained(){thread();return retention;}
    /**
     * Closing does nothing before start or after finish; otherwise it fails with upload_cancelled
     * and runs the normal shutdown.
     */
    @Override public void close(){thread();if(!started||finished)return;fail("upload_cancelled");}
}
