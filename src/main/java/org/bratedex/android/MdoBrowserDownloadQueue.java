/*
 * Runs downloads through one daemon worker thread that writes response-body chunks into files from
 * a lazily opened store and serves range reads of finished files. Callers claim a ticket with
 * begin, poll writable and hand over one chunk at a time with offer, then read completed downloads
 * through Read handles collected with take. All hand-offs go through the gate monitor: callers set
 * flags or park a chunk or read and notify, while loop picks work, runs step or stepRead outside
 * the lock and publishes an immutable Snapshot. close only signals the worker; its finally block
 * tears everything down, and awaitStopped waits for that.
 */
package org.bratedex.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class MdoBrowserDownloadQueue implements AutoCloseable {
    /**
     * Opened by the worker for the first ticket that needs a writer; the resulting files object is
     * then shared by all later tickets.
     */
    interface Factory {
        MdoBrowserDownloadFiles open() throws IOException;
    }

    private final Factory factory;
    private final LongSupplier clock;
    private final Object gate = new Object();
    /**
     * Fixed download slots; a null entry is free, and begin fails with download_slot_limit when
     * none is.
     */
    private final Ticket[] tickets = new Ticket[MdoBrowserDownloadFiles.FILES];
    /**
     * At most four outstanding range reads across all tickets; a slot is freed only when its Read
     * is closed or retired.
     */
    private final Read[] reads = new Read[4];
    private final Thread worker;
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * Null until the worker first needs a writer.
     */
    private MdoBrowserDownloadFiles files;
    private int cursor;
    private int readCursor;
    /**
     * Toggled by loop so reads and ticket steps alternate when both kinds of work are pending.
     */
    private boolean preferRead = true;
    /**
     * Copied from files after storage changes so callers can read usage without the lock.
     */
    private volatile int reservations;
    private volatile long reservedBytes;
    private boolean closing;
    /**
     * Set when discarding a ticket or closing files throws, and never cleared.
     */
    private volatile boolean cleanupFailed;
    /**
     * Replaced whole on each publish, so a caller sees state, byte count, checksum and source
     * receipt from the same moment.
     */
    static final class Snapshot {
        final String state;final String code;final long bytes;
        final String sha256;final boolean fileVerified;
        final boolean fileCleanupConfirmed;
        final MdoBrowserCdpSession.BodyResult source;
        private Snapshot(String s,String c,long n,String h,boolean v,boolean cl,
                         MdoBrowserCdpSession.BodyResult r) {
            state=s;code=c;bytes=n;sha256=h;fileVerified=v;
            fileCleanupConfirmed=cl;source=r;
        }
        /**
         * Needs the worker's verified completion and a source receipt confirming success, end of
         * stream, stream close and request abort; any missing part counts as not completed.
         */
        boolean completed() {
            return "completed".equals(state)&&fileVerified&&source!=null&&
                    source.ok&&source.eof&&source.streamCloseConfirmed&&
                    source.requestAbortConfirmed;
        }
    }

    static final class Read implements AutoCloseable {
        final long offset;final int limit;final long size;
        final String sha256;private final MdoBrowserDownloadQueue owner;
        private final Ticket ticket;
        private boolean done;private String error;private byte[] bytes;
        private boolean running;private boolean closed;
        private Read(MdoBrowserDownloadQueue owner,Ticket ticket,long offset,int limit) {
            this.owner=owner;this.ticket=ticket;this.offset=offset;this.limit=limit;
            size=ticket.snapshot.bytes;sha256=ticket.snapshot.sha256;
        }
        boolean finished() {synchronized(owner.gate){return done||closed;}}
        /**
         * Hands the bytes out once and closes the handle, freeing its slot; a stored error is
         * rethrown after closing, so a failed read also frees its slot.
         */
        byte[] take() throws IOException {
            synchronized(owner.gate){
                if(closed)throw new IOException("download_read_cancelled");
                if(!done)throw new IOException("download_read_pending");
                String failed=error;if(failed!=null){close();throw new IOException(failed);}
                byte[] value=bytes;bytes=null;close();return value;
            }
        }
        /**
         * Zeros unclaimed bytes. If the worker is mid-read, the slot is left for stepRead's
         * finally block to retire.
         */
        @Override public void close() {
            synchronized(owner.gate){closed=true;done=true;
                if(bytes!=null){java.util.Arrays.fill(bytes,(byte)0);bytes=null;}
                if(!running)owner.retireRead(this);owner.gate.notifyAll();}
        }
    }

    /**
     * snapshot is volatile so it can be read without the lock; busy marks that the worker is
     * stepping the ticket, keeping writable and needed false until step returns.
     */
    static final class Ticket {
        private final MdoBrowserDownloadQueue owner;
        private final MdoBrowserCdpSession.Body source;
        private volatile Snapshot snapshot=
                new Snapshot("opening",null,0,null,false,false,null);
        private MdoBrowserDownloadFiles.Writer writer;
        private MdoBrowserCdpSession.BodyChunk chunk;private long bytes;
        /**
         * eofSubmitted comes from the offered chunk and blocks further offers at once, while eof
         * is set only after the worker has written that chunk.
         */
        private boolean eof;private boolean eofSubmitted;private boolean cancelled;
        private boolean releasing;private boolean busy;private boolean retired;
        private boolean complete;private boolean clean=true;private String failure;

        private Ticket(MdoBrowserDownloadQueue owner,MdoBrowserCdpSession.Body source) {
            this.owner=owner;this.source=source;
        }

        Snapshot snapshot(){return snapshot;}
    }

    MdoBrowserDownloadQueue(Factory factory,LongSupplier clock) {
        if(factory==null||clock==null)throw new IllegalArgumentException(
                "Missing native download storage binding");
        this.factory=factory;this.clock=clock;
        worker=new Thread(this::loop,"mdo-browser-download");worker.setDaemon(true);
        worker.start();
    }

    /**
     * Takes the lowest free slot, e.g. with slots 0 and 1 taken the ticket lands in slot 2.
     */
    Ticket begin(MdoBrowserCdpSession.Body source) throws IOException {
        if(source==null)throw new IOException("download_source_invalid");
        synchronized(gate){if(closing)throw new IOException("download_worker_closed");
            int slot=0;
            while(slot<tickets.length&&tickets[slot]!=null)slot++;
            if(slot==tickets.length)throw new IOException("download_slot_limit");
            Ticket ticket=new Ticket(this,source);
            // The ticket is stored only if the claim succeeds, so a failed claim leaves no slot
            // occupied.
            if(!source.claimDownload())throw new IOException(
                    "download_source_already_consumed");
            tickets[slot]=ticket;gate.notifyAll();return ticket;
        }
    }

    private void owned(Ticket ticket) throws IOException {
        if(ticket==null||ticket.owner!=this)
            throw new IOException("download_owner_mismatch");
    }

    /**
     * The worker fills the read later, so the caller polls finished and then calls take.
     */
    Read read(Ticket ticket,long offset,int limit) throws IOException {
        owned(ticket);
        synchronized(gate){if(closing)throw new IOException("download_worker_closed");
            if(ticket.retired||ticket.releasing||!ticket.snapshot.completed())
                throw new IOException("download_not_completed");
            // offset may equal the file size but not exceed it; limit must be from 1 to CHUNK.
            if(offset<0||offset>ticket.snapshot.bytes||limit<1||limit>MdoBrowserDownloadFiles.CHUNK)
                throw new IOException("download_range_invalid");
            int slot=0;while(slot<reads.length&&reads[slot]!=null)slot++;
            if(slot==reads.length)throw new IOException("download_read_busy");
            Read read=new Read(this,ticket,offset,limit);reads[slot]=read;
            gate.notifyAll();return read;
        }
    }

    private void retireRead(Read read) {
        for(int i=0;i<reads.length;i++)if(reads[i]==read){reads[i]=null;return;}
    }

    private void revokeReads(Ticket ticket) {
        for(Read read:reads)if(read!=null&&read.ticket==ticket)read.close();
    }
    int retainedReads(){synchronized(gate){int n=0;for(Read r:reads)if(r!=null)n++;return n;}}

    /**
     * True only while receiving with no parked chunk and no end-of-stream chunk submitted, and not
     * busy, cancelled, released or retired.
     */
    boolean writable(Ticket ticket) throws IOException {
        owned(ticket);synchronized(gate){return !closing&&!ticket.retired&&
                !ticket.cancelled&&!ticket.releasing&&!ticket.busy&&
                ticket.chunk==null&&!ticket.eofSubmitted&&
                "receiving".equals(ticket.snapshot.state);}
    }

    /**
     * Returns false instead of blocking when the ticket can't take a chunk now. The offset must
     * equal the published byte count, e.g. after 4096 bytes the next chunk must start at 4096; a
     * mismatch or failed claim throws.
     */
    boolean offer(Ticket ticket,MdoBrowserCdpSession.BodyChunk chunk)
            throws IOException {
        owned(ticket);if(chunk==null)throw new IOException("download_chunk_invalid");
        synchronized(gate){if(!writable(ticket))return false;
            if(chunk.offset!=ticket.snapshot.bytes||
                    !chunk.claimDownload(ticket.source))
                throw new IOException("download_chunk_owner_mismatch");
            ticket.chunk=chunk;ticket.eofSubmitted=chunk.eof;gate.notifyAll();
            return true;
        }
    }

    void cancel(Ticket ticket) throws IOException {
        owned(ticket);synchronized(gate){
            // A completed ticket ignores cancel; otherwise the worker turns the flag into a
            // cancelling, then cancelled snapshot.
            if(ticket.retired||ticket.complete)return;
            ticket.cancelled=true;ticket.source.cancel();gate.notifyAll();
        }
    }

    /**
     * The source is cancelled only if the download never completed; the worker frees the slot once
     * the source reports a result.
     */
    void release(Ticket ticket) throws IOException {
        owned(ticket);synchronized(gate){if(ticket.retired)return;
            ticket.releasing=true;revokeReads(ticket);
            if(!ticket.complete)ticket.source.cancel();
            gate.notifyAll();}
    }

    /**
     * Only codes of download_ plus 1 to 80 lowercase letters or underscores pass through; an
     * IOException saying download_disk_full is kept, one saying disk full becomes
     * download_storage_failed.
     */
    private static String code(Throwable error) {
        String code=error instanceof MdoBrowserDownloadFiles.Failure
                ?((MdoBrowserDownloadFiles.Failure)error).code
                :error instanceof IOException?error.getMessage():null;
        if(code==null||!code.matches("download_[a-z_]{1,80}"))
            return "download_storage_failed";
        return code;
    }

    /**
     * Captures the source's current result so needed can later tell whether it has changed since.
     */
    private void publish(Ticket ticket,String state,String code,String sha256,
                         boolean verified) {
        MdoBrowserDownloadFiles current=files;
        if(current!=null){reservations=current.reservations();
            reservedBytes=current.reservedBytes();}
        ticket.snapshot=new Snapshot(state,code,ticket.bytes,sha256,verified,
                ticket.clean,ticket.source.result());
    }

    /**
     * clean becomes true only if closing the chunk and writer and collecting failed files all
     * succeed, which the retry logic in loop relies on.
     */
    private void discard(Ticket ticket) throws IOException {
        MdoBrowserCdpSession.BodyChunk pending;
        synchronized(gate){pending=ticket.chunk;ticket.chunk=null;}
        if(pending!=null)pending.close();
        if(ticket.writer!=null){ticket.writer.close();ticket.writer=null;}
        MdoBrowserDownloadFiles current=files;if(current!=null)current.collectFailed();
        ticket.clean=true;
    }

    private void retire(Ticket ticket) {
        synchronized(gate){ticket.retired=true;revokeReads(ticket);
            for(int index=0;index<tickets.length;index++)if(tickets[index]==ticket)
                tickets[index]=null;}
    }

    /**
     * Round-robin pick of an idle read: with readCursor 3 it checks slots 3, 0, 1, 2, and the
     * cursor is reduced modulo 4 so it never grows unbounded.
     */
    private Read nextRead() {
        for(int seen=0;seen<reads.length;seen++){
            Read read=reads[readCursor++%reads.length];
            if(read!=null&&!read.closed&&!read.done&&!read.running){
                read.running=true;readCursor%=reads.length;return read;}
        }
        readCursor%=reads.length;return null;
    }

    /**
     * Reads outside the lock and stores the result under it; if the read was cancelled meanwhile,
     * the bytes are zeroed and the slot freed instead.
     */
    private void stepRead(Read read) {
        Ticket ticket=read.ticket;byte[] value=null;String error=null;
        try{
            try{synchronized(gate){if(closing||read.closed||ticket.releasing||ticket.retired)
                    throw new IOException("download_read_cancelled");}
                if(!ticket.complete||ticket.failure!=null||ticket.writer==null)
                    throw new IOException("download_not_completed");
                // Verify the file checksum before the first range and after the last one.
                if(read.offset==0)ticket.writer.verify();
                value=ticket.writer.read(read.offset,read.limit);
                // The last range is recognized when offset plus returned length reaches size, e.g.
                // 8192 plus 1808 for a 10000-byte file.
                if(read.offset+value.length==read.size)ticket.writer.verify();
            }catch(IOException|RuntimeException|LinkageError|OutOfMemoryError failure){
                // Any error but a cancellation fails the whole ticket and closes its other reads,
                // so no further range comes from a file that failed a read.
                error=ticket.failure!=null?ticket.failure:code(failure);
                if(!error.equals("download_read_cancelled")){ticket.failure=error;
                    ticket.complete=false;publish(ticket,"failed",error,null,false);
                    synchronized(gate){for(Read other:reads)
                        if(other!=null&&other!=read&&other.ticket==ticket)other.close();}}
            }
        }finally{
            synchronized(gate){read.running=false;
                if(closing||read.closed||ticket.releasing||ticket.retired){
                    if(value!=null)Arrays.fill(value,(byte)0);
                    read.closed=true;read.done=true;retireRead(read);
                }else{read.bytes=value;read.error=error;read.done=true;}
                gate.notifyAll();}
        }
    }

    /**
     * Released or failed tickets are stepped again only until cleanup succeeds and the snapshot
     * holds the source's latest result. A receiving ticket needs a step when it lacks a writer,
     * has a parked chunk, its source failed, its end-of-stream chunk was written with a result
     * present, or the source deadline passed.
     */
    private boolean needed(Ticket ticket) {
        if(ticket.retired||ticket.busy)return false;
        if(closing)return true;if(ticket.releasing)return !ticket.clean||
                !"releasing".equals(ticket.snapshot.state)||
                ticket.snapshot.source!=ticket.source.result();
        if(ticket.failure!=null)return !ticket.clean||
                ticket.snapshot.source!=ticket.source.result();
        if(ticket.complete)return false;if(ticket.cancelled)return true;
        MdoBrowserCdpSession.BodyResult result=ticket.source.result();
        return ticket.writer==null||ticket.chunk!=null||
                (result!=null&&(!result.ok||ticket.eof))||
                ticket.source.expired(clock.getAsLong());
    }

    /**
     * Advances a ticket one stage per call: shutdown or failure handling, opening the writer,
     * writing a parked chunk, then finishing once the receipt arrives. Flags are copied under the
     * lock first so the call acts on one view.
     */
    private void step(Ticket ticket) {
        try{boolean requestedClosing;boolean requestedCancel;boolean releasing;
            synchronized(gate){requestedClosing=closing;
                requestedCancel=ticket.cancelled;releasing=ticket.releasing;}
            MdoBrowserCdpSession.BodyResult result=ticket.source.result();
            if(requestedClosing||requestedCancel||releasing||ticket.failure!=null||
                    (result!=null&&!result.ok)||
                    (!ticket.complete&&ticket.source.expired(clock.getAsLong()))){
                // The first cause is kept: closing gives download_worker_closed, cancel or release
                // download_cancelled, an expired source with no result download_timeout, a failed
                // result download_source_failed.
                if(ticket.failure==null&&!ticket.complete)
                    ticket.failure=requestedClosing?"download_worker_closed":
                            requestedCancel||releasing?"download_cancelled":result==null?
                                    "download_timeout":"download_source_failed";
                if(!ticket.complete)ticket.source.cancel();discard(ticket);
                // Without a source result the state stays releasing or cancelling; once the result
                // changes, needed steps the ticket again and released or cancelled is published.
                boolean sourceClosed=ticket.source.result()!=null;
                publish(ticket,requestedClosing?"closed":releasing?
                                (sourceClosed?"released":"releasing"):
                                requestedCancel?(sourceClosed?"cancelled":
                                        "cancelling"):"failed",
                        ticket.failure,null,false);
                // A cancelled or failed ticket keeps its slot until released.
                if(requestedClosing||(releasing&&sourceClosed))retire(ticket);
                return;
            }
            if(ticket.writer==null){
                // Marked unclean before the writer exists so a failure while creating it still
                // triggers cleanup.
                if(files==null)files=factory.open();ticket.clean=false;
                ticket.writer=files.create(ticket.source.maximumBytes());
                publish(ticket,"receiving",null,null,false);return;}
            MdoBrowserCdpSession.BodyChunk pending;
            synchronized(gate){pending=ticket.chunk;ticket.chunk=null;}
            if(pending!=null)try{
                if(pending.offset!=ticket.bytes)
                    throw new IOException("download_chunk_order_invalid");
                if(pending.data.length!=0)
                    ticket.writer.append(ticket.bytes,pending.data);
                ticket.bytes+=pending.data.length;ticket.eof=pending.eof;
                publish(ticket,pending.eof?"finishing":"receiving",null,null,false);
            }finally{pending.close();}
            result=ticket.source.result();
            // The receipt must match what was written, e.g. 10000 bytes written against a result
            // of 9000 fails with download_source_receipt_invalid.
            if(ticket.eof&&result!=null){
                if(!result.ok||!result.eof||!result.streamCloseConfirmed||
                        !result.requestAbortConfirmed||
                        result.bytes!=ticket.bytes)
                    throw new IOException("download_source_receipt_invalid");
                ticket.writer.finish(result.bytes);
                String checksum=ticket.writer.sha256();
                // A cancel, release or shutdown arriving during finish wins; the ticket stays
                // incomplete for the next step.
                synchronized(gate){if(closing||ticket.cancelled||ticket.releasing)return;
                    ticket.complete=true;
                    publish(ticket,"completed",null,checksum,true);}
            }
        }catch(IOException|RuntimeException|LinkageError|OutOfMemoryError error){
            // If discard throws, clean stays false so loop retries cleanup.
            if(ticket.failure==null)ticket.failure=code(error);
            ticket.source.cancel();try{discard(ticket);}catch(IOException |
                    RuntimeException|OutOfMemoryError cleanupError){cleanupFailed=true;}
            publish(ticket,"failed",ticket.failure,null,false);
        }
        finally{MdoBrowserDownloadFiles current=files;
            if(current!=null){reservations=current.reservations();
                reservedBytes=current.reservedBytes();}
            synchronized(gate){ticket.busy=false;}}
    }

    private void loop() {
        try{
            while(true){
                Ticket selected=null;Read read;
                synchronized(gate){
                    // After a read, tickets are scanned first; reads still run if no ticket needs
                    // a step.
                    read=closing||!preferRead?null:nextRead();
                    if(read==null)for(int seen=0;seen<tickets.length;seen++){
                        Ticket candidate=tickets[cursor++%tickets.length];
                        if(candidate!=null&&needed(candidate)){
                            candidate.busy=true;selected=candidate;break;
                        }
                    }
                    cursor%=tickets.length;
                    if(!closing&&read==null&&selected==null)read=nextRead();
                    if(selected==null&&read==null){
                        // While any ticket is in progress the worker polls every 20 milliseconds,
                        // since deadlines and source results can change without a notify;
                        // otherwise it sleeps until notified. An interrupt acts like close.
                        if(closing)break;boolean work=false;
                        for(Ticket candidate:tickets)if(candidate!=null&&
                                !candidate.retired&&!candidate.complete&&
                                (candidate.failure==null||!candidate.clean||
                                        candidate.snapshot.source==null)){work=true;break;}
                        try{gate.wait(work?20:0);}catch(InterruptedException e){
                            closing=true;}
                        continue;}
                }
                if(read!=null){
                    preferRead=false;stepRead(read);continue;
                }
                preferRead=true;
                step(selected);
                // Failed cleanup is retried after a 100 millisecond pause instead of spinning.
                if((!selected.clean&&selected.failure!=null)){
                    synchronized(gate){if(closing)break;
                        try{gate.wait(100);}catch(InterruptedException e){closing=true;}}
                }
            }
        }finally{
            synchronized(gate){closing=true;for(Read read:reads)
                if(read!=null)read.close();}
            for(Ticket ticket:tickets)if(ticket!=null){ticket.source.cancel();try{
                discard(ticket);}catch(IOException|RuntimeException|
                    OutOfMemoryError cleanupError){cleanupFailed=true;}
                publish(ticket,"closed",ticket.failure==null?
                        "download_worker_closed":ticket.failure,null,false);retire(ticket);}
            MdoBrowserDownloadFiles current=files;
            if(current!=null)try{current.close();reservations=0;reservedBytes=0;}
            catch(IOException|RuntimeException|OutOfMemoryError e){cleanupFailed=true;}
            // Counted down last, so awaitStopped returning true means all teardown has run.
            stopped.countDown();
        }
    }

    int reservations(){return reservations;}
    int retainedTickets(){synchronized(gate){int n=0;for(Ticket ticket:tickets)
        if(ticket!=null)n++;return n;}}
    long reservedBytes(){return reservedBytes;}boolean cleanupFailed(){return cleanupFailed;}
    /**
     * Doesn't wait for the worker; awaitStopped does.
     */
    @Override public void close() {
        synchronized(gate){closing=true;for(Read read:reads)if(read!=null)read.close();
            for(Ticket ticket:tickets)if(ticket!=null)ticket.source.cancel();
            gate.notifyAll();}
    }
    /**
     * Returns false if teardown is still running when the timeout elapses.
     */
    boolean awaitStopped(long milliseconds) throws InterruptedException {
        return stopped.await(milliseconds,TimeUnit.MILLISECONDS);
    }
}
