package org.bratedex.android;

import android.os.SystemClock;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowserCdpUpload {
    private final String key = "up-" + UUID.randomUUID();
    private final Thread ui = Thread.currentThread();
    private final AtomicReference<Thread> worker = new AtomicReference<>();
    private final MdoBrowserCdpFileInput target;
    private final MdoBrowserUploadStore.Spec[] files;
    private final LongSupplier clock;
    private final long born;
    private final long expires;
    private volatile String phase = "new";
    private volatile boolean opening;
    private volatile boolean assignment;
    private volatile Ready ready;
    private volatile Receipt receipt;
    private String cleanup;
    private MdoBrowserCdpFrames frames;
    private MdoBrowserCdpBinding original;
    private MdoBrowserCdpWorlds.Pin world;
    private boolean helperTouched;
    private boolean cleanupIssued;
    private long last;

    MdoBrowserCdpUpload(MdoBrowserCdpFileInput target, MdoBrowserUploadStore.Spec[] files,
            int timeout) throws IOException {
        this(target, files, timeout, SystemClock::elapsedRealtime);
    }

    MdoBrowserCdpUpload(MdoBrowserCdpFileInput target, MdoBrowserUploadStore.Spec[] files,
            int timeout, LongSupplier clock) throws IOException {
        if (target == null || clock == null || timeout < 1 || timeout > 120_000) {
            throw problem("cdp_upload_request_invalid");
        }
        try {
            MdoBrowserUploadStore.manifest(files);
        } catch (IOException failure) {
            throw problem("cdp_upload_request_invalid");
        }
        this.target = target;
        this.files = files.clone();
        this.clock = clock;
        born = clock.getAsLong();
        if (born < 0 || born > Long.MAX_VALUE - timeout) {
            throw problem("cdp_upload_clock_invalid");
        }
        last = born;
        expires = born + timeout;
    }

    private static IOException problem(String code) { return new IOException(code); }

    Ready ready() {
        if (Thread.currentThread() != ui) {
            throw new IllegalStateException(
                    "Private picker metadata requires its native UI owner");
        }
        return phase.equals("prepared") ? ready : null;
    }

    Receipt receipt() {
        if (Thread.currentThread() != ui) {
            throw new IllegalStateException("Upload receipts require their native UI owner");
        }
        return receipt;
    }

    boolean openingMayHaveOccurred() { return opening; }
    boolean assignmentMayHaveOccurred() { return assignment; }

    private void thread() throws IOException {
        Thread current = Thread.currentThread();
        if (current == ui) {
            throw problem("cdp_requires_background_thread");
        }
        worker.compareAndSet(null, current);
        if (worker.get() != current) {
            throw problem("cdp_upload_worker_changed");
        }
    }

    private int remaining() throws IOException {
        long now = clock.getAsLong();
        if (now < last) {
            throw problem("cdp_upload_clock_changed");
        }
        last = now;
        if (now >= expires) {
            throw problem("cdp_upload_expired");
        }
        return (int) (expires - now);
    }

    private void exact(MdoBrowserCdpBinding binding) throws IOException {
        thread();
        if (original == null || binding != original || binding.frames() != frames) {
            throw problem("cdp_upload_binding_changed");
        }
    }

    private void guard(MdoBrowserCdpBinding binding, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException {
        exact(binding);
        remaining();
        deadline.remaining();
        target.pins.validate(frames, deadline);
        MdoBrowserCdpFileInput.parents(target.pins, frames, deadline);
        if (world != null) {
            frames.validateWorld(world, deadline);
        }
        remaining();
    }

    private static String expression(String action, JSONObject argument) {
        return "(p=>{const b=globalThis.__mdo_browser_use_upload_picker_v1;"
                + "return b&&b.documentNode===document?b." + action + "(p):"
                + "{ok:false,error:{code:'upload_picker_runtime_unavailable'}};})("
                + argument.toString() + ")";
    }

    private JSONObject parameters() throws JSONException {
        return new JSONObject().put("key", key);
    }

    private JSONObject value(JSONObject result) throws IOException {
        JSONObject value = result.optJSONObject("value");
        if (!Boolean.TRUE.equals(result.opt("ok")) || value == null
                || !(value.opt("ok") instanceof Boolean)) {
            throw problem("cdp_upload_result_invalid");
        }
        if (!Boolean.TRUE.equals(value.opt("ok"))) {
            JSONObject error = value.optJSONObject("error");
            String code = error == null ? "" : error.optString("code", "");
            // Only known runtime codes are relayed; anything else becomes a
            // generic failure code.
            throw problem("cdp_" + (code.matches("upload_(picker|target|directory|"
                    + "assignment|arguments|key|budget|resource)[a-z_]{0,64}")
                    || code.equals("stale_document")
                    || code.equals("element_disabled") ? code : "upload_picker_failed"));
        }
        return value;
    }

    private JSONObject helper(String action, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException, JSONException {
        return value(frames.evaluatePinned(world, expression(action, parameters()),
                action.equals("commit"), deadline));
    }

    private JSONObject step(String state) throws JSONException {
        return new JSONObject().put("ok", true).put("phase", state);
    }

    JSONObject prepare(MdoBrowserCdpBinding binding, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException {
        thread();
        if (!phase.equals("new")) {
            throw problem("cdp_upload_operation_retired");
        }
        phase = "preparing";
        try {
            original = binding;
            frames = binding.frames();
            guard(binding, deadline);
            JSONObject inspected = target.inspect(frames, deadline);
            JSONObject element = inspected.getJSONObject("value").getJSONObject("element");
            boolean multiple = element.getBoolean("multiple");
            if (element.getBoolean("directory")) {
                throw problem("cdp_upload_directory_unsupported");
            }
            if (files.length > 1 && !multiple) {
                throw problem("cdp_upload_target_invalid");
            }
            MdoBrowserCdpFrameChain.Pin frame = target.pins.chain.get(0);
            world = frames.pinWorld(frame.frame, frame.document, deadline);
            guard(binding, deadline);
            // From here on the broker may exist in the pinned world, so
            // dispose() has to clean it up through that world.
            helperTouched = true;
            JSONObject installed = frames.evaluatePinned(world, HelperSource.VALUE, false, deadline);
            if (!Boolean.TRUE.equals(installed.opt("value"))) {
                throw problem("cdp_upload_runtime_invalid");
            }
            guard(binding, deadline);
            JSONArray declared = new JSONArray();
            for (MdoBrowserUploadStore.Spec spec : files) {
                declared.put(new JSONObject().put("name", spec.name).put("size", spec.size));
            }
            JSONObject argument = parameters().put("document", target.document)
                    .put("ref", target.ref).put("files", declared).put("timeout_ms", remaining());
            JSONObject result = value(frames.evaluatePinned(world,
                    expression("prepare", argument), false, deadline));
            Object nonce = result.opt("nonce");
            if (!(nonce instanceof String) || !((String) nonce)
                    .matches("application/x-mdo-browseruse-[a-f0-9]{32}")
                    || !key.equals(result.opt("key"))
                    || !target.document.equals(result.opt("document"))
                    || !target.ref.equals(result.opt("ref"))
                    || !"prepared".equals(result.opt("phase"))
                    || !Boolean.FALSE.equals(result.opt("dispatched"))
                    || !Boolean.FALSE.equals(result.opt("opened"))) {
                throw problem("cdp_upload_result_invalid");
            }
            // Re-read the target after the runtime is armed; its capabilities
            // must not have changed.
            JSONObject again = target.inspect(frames, deadline).getJSONObject("value")
                    .getJSONObject("element");
            if (!Boolean.valueOf(multiple).equals(again.opt("multiple"))
                    || !Boolean.FALSE.equals(again.opt("directory"))) {
                throw problem("cdp_upload_target_changed");
            }
            guard(binding, deadline);
            ready = new Ready((String) nonce, multiple);
            phase = "prepared";
            return step(phase);
        } catch (JSONException failure) {
            phase = "failed";
            ready = null;
            throw problem("cdp_upload_result_invalid");
        } catch (IOException | RuntimeException | Error failure) {
            phase = "failed";
            ready = null;
            throw failure;
        }
    }

    JSONObject open(MdoBrowserCdpBinding binding, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException {
        exact(binding);
        if (!phase.equals("prepared")) {
            throw problem("cdp_upload_operation_retired");
        }
        try {
            guard(binding, deadline);
            // Disarm the document's native choosers before opening the
            // private picker.
            frames.disarmChoosers(deadline);
            guard(binding, deadline);
            opening = true;
            phase = "opening";
            ready = null;
            JSONObject result = value(frames.openPrivatePicker(world, key, deadline));
            guard(binding, deadline);
            if (!key.equals(result.opt("key")) || !target.document.equals(result.opt("document"))
                    || !target.ref.equals(result.opt("ref"))
                    || !Boolean.TRUE.equals(result.opt("opened"))
                    || !Boolean.FALSE.equals(result.opt("dispatched"))) {
                throw problem("cdp_upload_result_invalid");
            }
            phase = "opened";
            return step(phase);
        } catch (JSONException failure) {
            phase = "failed";
            ready = null;
            throw problem("cdp_upload_result_invalid");
        } catch (IOException | RuntimeException | Error failure) {
            phase = "failed";
            ready = null;
            throw failure;
        }
    }

    JSONObject status(MdoBrowserCdpBinding binding, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException {
        exact(binding);
        if (!phase.equals("opened") && !phase.equals("selected")) {
            throw problem("cdp_upload_operation_retired");
        }
        try {
            guard(binding, deadline);
            JSONObject result = helper("status", deadline);
            guard(binding, deadline);
            if (!key.equals(result.opt("key"))
                    || !target.document.equals(result.opt("document"))
                    || !target.ref.equals(result.opt("ref"))
                    || !(result.opt("selected") instanceof Boolean)
                    || !Boolean.TRUE.equals(result.opt("opened"))
                    || !Boolean.FALSE.equals(result.opt("dispatched"))) {
                throw problem("cdp_upload_result_invalid");
            }
            boolean selected = result.getBoolean("selected");
            phase = selected ? "selected" : "opened";
            return step(phase).put("selected", selected);
        } catch (JSONException failure) {
            phase = "failed";
            throw problem("cdp_upload_result_invalid");
        } catch (IOException | RuntimeException | Error failure) {
            phase = "failed";
            throw failure;
        }
    }

    JSONObject commit(MdoBrowserCdpBinding binding, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException {
        exact(binding);
        if (!phase.equals("selected")) {
            throw problem("cdp_upload_not_selected");
        }
        try {
            guard(binding, deadline);
            phase = "committing";
            assignment = true;
            JSONObject result = helper("commit", deadline);
            guard(binding, deadline);
            if (!key.equals(result.opt("key"))
                    || !target.document.equals(result.opt("document"))
                    || !target.ref.equals(result.opt("ref"))
                    || !Boolean.TRUE.equals(result.opt("accepted"))
                    || !Boolean.TRUE.equals(result.opt("dispatched"))
                    || !(result.opt("completed") instanceof Boolean)
                    || !Boolean.valueOf(result.optBoolean("completed"))
                            .equals(result.opt("verified"))
                    || !Boolean.FALSE.equals(result.opt("events_trusted"))
                    || !"file_list_handoff".equals(result.opt("verification"))
                    || !"native_picker_dom_filelist".equals(
                            result.opt("input_method"))) {
                throw problem("cdp_upload_result_invalid");
            }
            String outcome = result.optString("outcome", "");
            boolean completed = result.getBoolean("completed");
            if (completed ? !outcome.equals("file_list_confirmed")
                    : !outcome.matches("target_changed_after_(assignment|input|change)")) {
                throw problem("cdp_upload_result_invalid");
            }
            phase = completed ? "committed" : "partial";
            JSONObject response = step(phase)
                    .put("accepted", true)
                    .put("dispatched", true)
                    .put("completed", completed)
                    .put("verified", completed)
                    .put("outcome", outcome)
                    .put("events_trusted", false)
                    .put("verification", "file_list_handoff")
                    .put("input_method", "native_picker_dom_filelist");
            receipt = new Receipt(response.toString(), false);
            return response;
        } catch (JSONException failure) {
            phase = "uncertain";
            throw problem("cdp_upload_result_invalid");
        } catch (IOException | RuntimeException | Error failure) {
            phase = assignment ? "uncertain" : "failed";
            throw failure;
        }
    }

    JSONObject dispose(MdoBrowserCdpBinding binding, MdoBrowserCdpWorker.Deadline deadline)
            throws IOException {
        exact(binding);
        ready = null;
        try {
            if (cleanup != null) {
                return new JSONObject(cleanup);
            }
            if (cleanupIssued) {
                throw problem("cdp_upload_cleanup_unconfirmed");
            }
            cleanupIssued = true;
            if (helperTouched) {
                deadline.remaining();
                frames.validateWorld(world, deadline);
                JSONObject result = helper("dispose", deadline);
                frames.validateWorld(world, deadline);
                if (!key.equals(result.opt("key"))
                        || !Boolean.TRUE.equals(result.opt("disposed"))
                        || !Boolean.TRUE.equals(result.opt("cleanup_confirmed"))) {
                    throw problem("cdp_upload_cleanup_unconfirmed");
                }
            }
            phase = "disposed";
            JSONObject response = step(phase)
                    .put("cleanup_confirmed", true)
                    .put("assignment_may_have_occurred", assignment);
            cleanup = response.toString();
            Receipt old = receipt;
            if (old != null) {
                // Mark the receipt as cleaned up; its body stays unchanged.
                receipt = new Receipt(old.body, true);
            }
            return response;
        } catch (JSONException failure) {
            phase = "failed";
            throw problem("cdp_upload_cleanup_unconfirmed");
        } catch (IOException | RuntimeException | Error failure) {
            phase = "failed";
            throw failure;
        }
    }

    static final class Ready {
        final String nonce;
        final boolean multiple;

        private Ready(String nonce, boolean multiple) {
            this.nonce = nonce;
            this.multiple = multiple;
        }
    }

    static final class Receipt {
        private final String body;
        final boolean cleanupConfirmed;

        private Receipt(String body, boolean cleanupConfirmed) {
            this.body = body;
            this.cleanupConfirmed = cleanupConfirmed;
        }

        JSONObject value() throws JSONException {
            return new JSONObject(body).put("cleanup_confirmed", cleanupConfirmed);
        }
    }

    private static final class HelperSource {
        @SuppressWarnings("WeakerAccess")
        static final String VALUE = "((function(){\n"
                + "// Self-contained isolated-world helper. Only a private native upload controller\n"
                + "// may consume prepare().nonce or node(); neither belongs in an Agent/UI result.\n"
                + "function uploadPickerBroker(){\n"
                + "  const marker='__mdo_browser_use_upload_picker_v1',doc=document,version=1,descriptor=Object.getOwnPropertyDescriptor(globalThis,marker);\n"
                + "  if(descriptor){const existing=descriptor.value;\n"
                + "    if(!descriptor.get&&!descriptor.set&&descriptor.writable===false&&descriptor.configurable===false&&existing?.version===version&&existing.documentNode===doc&&Object.isFrozen(existing))return existing;\n"
                + "    throw Error('upload_picker_runtime_conflict');}\n"
                + "  let active=null;const history=new Map();\n"
                + "  const nativeFiles=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'files');\n"
                + "  const showPicker=HTMLInputElement.prototype.showPicker,dispatch=EventTarget.prototype.dispatchEvent;\n"
                + "  const append=Node.prototype.appendChild,remove=Node.prototype.removeChild;\n"
                + "  const create=Document.prototype.createElement,shadow=Element.prototype.attachShadow;\n"
                + "  const on=EventTarget.prototype.addEventListener,off=EventTarget.prototype.removeEventListener;\n"
                + "  const EventType=Event,stop=Event.prototype.stopPropagation,clock=performance.now.bind(performance),random=crypto.getRandomValues.bind(crypto);\n"
                + "  const fileName=Object.getOwnPropertyDescriptor(File.prototype,'name').get,fileSize=Object.getOwnPropertyDescriptor(Blob.prototype,'size').get;\n"
                + "  const relative=Object.getOwnPropertyDescriptor(File.prototype,'webkitRelativePath')?.get;\n"
                + "  const getFiles=element=>nativeFiles.get.call(element),setFiles=(element,files)=>nativeFiles.set.call(element,files);\n"
                + "  const frozen=value=>Object.freeze(value),failure=(code,effect=false)=>frozen({ok:false,dispatched:effect,error:frozen({code,effect_may_have_occurred:effect})});\n"
                + "  const nameOK=value=>{\n"
                + "    if(typeof value!=='string'||!value||/[\\u0000-\\u001f\\u007f<>:\"/\\\\|?*]/.test(value)||/[\\ud800-\\udfff]/u.test(value)||/[. ]$/.test(value)||new TextEncoder().encode(value).length>240)return false;\n"
                + "    const stem=value.split('.')[0].toUpperCase();return !/^(?:CON|PRN|AUX|NUL|CONIN\\$|CONOUT\\$|CLOCK\\$|COM[0-9\u00b9\u00b2\u00b3]|LPT[0-9\u00b9\u00b2\u00b3])$/.test(stem)&&!stem.endsWith(' ');\n"
                + "  };\n"
                + "  const optionsOK=p=>{\n"
                + "    if(!p||typeof p!=='object'||Object.keys(p).some(k=>!['key','document','ref','files','timeout_ms'].includes(k))||\n"
                + "      typeof p.key!=='string'||!/^[a-zA-Z0-9._:-]{1,100}$/.test(p.key)||typeof p.document!=='string'||!/^d-[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}$/i.test(p.document)||typeof p.ref!=='string'||!/^e[1-9][0-9]{0,12}$/.test(p.ref)||\n"
                + "      !Number.isSafeInteger(p.timeout_ms)||p.timeout_ms<1||p.timeout_ms>120000||!Array.isArray(p.files)||p.files.length<1||p.files.length>16)return false;\n"
                + "    let total=0;return p.files.every(file=>file&&Object.keys(file).length===2&&nameOK(file.name)&&Number.isSafeInteger(file.size)&&file.size>=0&&file.size<=33554432&&(total+=file.size)<=67108864);\n"
                + "  };\n"
                + "  function runtime(){const value=globalThis.__mdo_browser_use_local_frame_v1;return value?.documentNode===doc&&value.documentNode===document?value:null;}\n"
                + "  function valid(job,selected=false){\n"
                + "    if(active!==job||job.closed)return 'upload_picker_cancelled';\n"
                + "    const now=clock();if(!Number.isFinite(now)||now<job.last)return 'upload_picker_clock_changed';job.last=now;if(now>=job.expires)return 'upload_picker_expired';\n"
                + "    const r=runtime();if(!r||r.document!==job.document||!job.target.isConnected||job.target.ownerDocument!==doc||!job.host.isConnected||job.host.ownerDocument!==doc||\n"
                + "      !job.input.isConnected||job.input.ownerDocument!==doc||r.uploadNode({document:job.document,target:{ref:job.ref}})!==job.target)return 'upload_target_changed';\n"
                + "    const info=r.uploadInfo({document:job.document,target:{ref:job.ref}});\n"
                + "    if(!info.ok||info.element.multiple!==job.multiple||info.element.directory!==false)return 'upload_target_changed';\n"
                + "    const files=getFiles(job.target),expected=selected?job.selected:job.before;\n"
                + "    if(files.length!==expected.length||Array.from(files).some((file,index)=>file!==expected[index]))return 'upload_target_changed';\n"
                + "    return null;\n"
                + "  }\n"
                + "  function selection(job){\n"
                + "    if(!job.opened)return {ready:false};\n"
                + "    const files=getFiles(job.input);if(!files.length)return {ready:false};\n"
                + "    if(files.length!==job.files.length)return {error:'upload_picker_manifest_changed'};\n"
                + "    for(let i=0;i<files.length;i++)if(fileName.call(files[i])!==job.files[i].name||fileSize.call(files[i])!==job.files[i].size||relative?.call(files[i]))return {error:'upload_picker_manifest_changed'};\n"
                + "    return {ready:true,files};\n"
                + "  }\n"
                + "  function metadata(job){return frozen({ok:true,key:job.key,document:job.document,ref:job.ref,phase:job.phase,dispatched:job.dispatched,\n"
                + "    opened:job.opened,events_trusted:false,input_method:'native_picker_dom_filelist',remaining_ms:Math.max(0,Math.floor(job.expires-clock()))});}\n"
                + "  function jobFor(p){return p&&typeof p.key==='string'&&active?.key===p.key?active:null;}\n"
                + "  function failJob(job,code){job.phase='failed';return job.result=failure(code,job.dispatched);}\n"
                + "  function prepare(p){\n"
                + "    let claimed=null,record=null;\n"
                + "    try{\n"
                + "      if(!optionsOK(p))return failure('upload_picker_arguments_invalid');\n"
                + "      if(active){if(active.key!==p.key)return failure('upload_picker_busy');\n"
                + "        if(active.closed)return failure('upload_picker_cleanup_failed',active.dispatched);\n"
                + "        if(active.document!==p.document||active.ref!==p.ref||active.files.length!==p.files.length||active.files.some((file,i)=>file.name!==p.files[i].name||file.size!==p.files[i].size))return failure('upload_picker_key_conflict');\n"
                + "        if(active.result)return active.result;\n"
                + "        const bad=valid(active);if(bad)return failJob(active,bad);return frozen({...metadata(active),nonce:active.nonce});}\n"
                + "      if(history.has(p.key))return failure('upload_picker_key_retired',!!history.get(p.key).status?.dispatched);\n"
                + "      if(history.size>=64)return failure('upload_picker_resource_limit');\n"
                + "      if(typeof nativeFiles?.get!=='function'||typeof nativeFiles?.set!=='function'||typeof shadow!=='function'||typeof showPicker!=='function')return failure('upload_picker_unsupported');\n"
                + "      const r=runtime();if(!r||r.document!==p.document)return failure('stale_document');\n"
                + "      const info=r.uploadInfo({document:p.document,target:{ref:p.ref}}),target=r.uploadNode({document:p.document,target:{ref:p.ref}});\n"
                + "      if(!info.ok||!target)return failure(info.error?.code||'upload_target_changed');\n"
                + "      if(info.element.directory)return failure('upload_directory_unsupported');if(p.files.length>1&&!info.element.multiple)return failure('upload_target_invalid');\n"
                + "      const beforeFiles=getFiles(target);if(beforeFiles.length>16)return failure('upload_picker_resource_limit');const before=Array.from(beforeFiles);\n"
                + "      const bytes=new Uint8Array(16);random(bytes);const nonce='application/x-mdo-browseruse-'+Array.from(bytes,b=>b.toString(16).padStart(2,'0')).join('');bytes.fill(0);\n"
                + "      const born=clock();if(!Number.isFinite(born)||born<0||born>Number.MAX_SAFE_INTEGER-120000)return failure('upload_picker_clock_changed');\n"
                + "      record={status:null,cleanup:null};history.set(p.key,record);\n"
                + "      const host=create.call(doc,'div'),root=shadow.call(host,{mode:'closed'}),input=create.call(doc,'input');\n"
                + "      input.type='file';input.multiple=info.element.multiple;input.accept=nonce;input.hidden=true;\n"
                + "      for(const [name,value] of Object.entries({position:'fixed',width:'1px',height:'1px',opacity:'0','pointer-events':'none',overflow:'hidden'}))host.style.setProperty(name,value,'important');\n"
                + "      const job={key:p.key,document:p.document,ref:p.ref,target,host,input,before,files:p.files.map(file=>frozen({name:file.name,size:file.size})),\n"
                + "        nonce,born,last:born,expires:born+p.timeout_ms,multiple:info.element.multiple,selected:null,phase:'preparing',dispatched:false,opened:false,closed:false,result:null};\n"
                + "      active=job;claimed=job;\n"
                + "      job.stop=event=>{stop.call(event);if(event.type==='cancel'&&active===job&&!job.closed&&!job.result){job.phase='cancelled';job.result=failure('upload_picker_cancelled',job.dispatched);}};\n"
                + "      for(const name of ['input','change','cancel'])on.call(input,name,job.stop);\n"
                + "      append.call(root,input);append.call(doc.documentElement,host);job.phase='prepared';\n"
                + "      const bad=valid(job);if(bad){const result=failJob(job,bad);dispose({key:job.key});return result;}\n"
                + "      return frozen({...metadata(job),nonce});\n"
                + "    }catch{\n"
                + "      if(claimed&&active===claimed){failJob(claimed,'upload_picker_prepare_failed');dispose({key:claimed.key});}\n"
                + "      const result=frozen({...failure('upload_picker_prepare_failed'),cleanup_confirmed:!claimed||active!==claimed});\n"
                + "      if(record&&!record.status)record.status=result;return result;\n"
                + "    }\n"
                + "  }\n"
                + "  function node(p){const job=jobFor(p);if(!job||job.result)return null;\n"
                + "    try{const bad=valid(job);if(bad){failJob(job,bad);return null;}return job.input;}catch{failJob(job,'upload_picker_status_failed');return null;}}\n"
                + "  function open(p){\n"
                + "    const job=jobFor(p);if(!job)return failure('upload_picker_changed');\n"
                + "    if(job.opened)return job.result||metadata(job);\n"
                + "    if(job.result)return job.result;\n"
                + "    try{const bad=valid(job);if(bad)return failJob(job,bad);job.opened=true;job.phase='opening';showPicker.call(job.input);\n"
                + "      const changed=valid(job);return changed?failJob(job,changed):metadata(job);\n"
                + "    }catch(error){const code=error?.name==='NotAllowedError'?'upload_picker_activation_required':error?.name==='InvalidStateError'?'upload_picker_not_mutable':error?.name==='SecurityError'?'upload_picker_security_denied':null;\n"
                + "      return failJob(job,code||'upload_picker_open_unconfirmed');}\n"
                + "  }\n"
                + "  function status(p){\n"
                + "    const job=jobFor(p);if(!job)return history.get(p?.key)?.status||failure('upload_picker_changed');\n"
                + "    if(job.result)return job.result;\n"
                + "    try{const bad=valid(job);if(bad)return failJob(job,bad);const selected=selection(job);if(selected.error)return failJob(job,selected.error);\n"
                + "      if(selected.ready)job.phase='selected';return frozen({...metadata(job),selected:selected.ready});\n"
                + "    }catch{return failJob(job,'upload_picker_status_failed');}\n"
                + "  }\n"
                + "  function commit(p){\n"
                + "    const job=jobFor(p);if(!job)return history.get(p?.key)?.status||failure('upload_picker_changed');if(job.result)return job.result;\n"
                + "    const complete=(completed,outcome)=>job.result=frozen({ok:true,accepted:true,key:job.key,document:job.document,ref:job.ref,dispatched:true,completed,verified:completed,\n"
                + "      verification:'file_list_handoff',events_trusted:false,input_method:'native_picker_dom_filelist',outcome});\n"
                + "    try{\n"
                + "      const bad=valid(job);if(bad)return failJob(job,bad);const selected=selection(job);if(selected.error)return failJob(job,selected.error);if(!selected.ready)return failure('upload_picker_pending');\n"
                + "      // Blink shares the FileList itself; pin its original File objects so a\n"
                + "      // page clearing that shared list cannot masquerade as a verified handoff.\n"
                + "      job.selected=Array.from(selected.files);job.phase='committing';job.dispatched=true;setFiles(job.target,selected.files);\n"
                + "      if(valid(job,true))return complete(false,'target_changed_after_assignment');\n"
                + "      dispatch.call(job.target,new EventType('input',{bubbles:true,composed:true}));\n"
                + "      if(valid(job,true))return complete(false,'target_changed_after_input');\n"
                + "      dispatch.call(job.target,new EventType('change',{bubbles:true}));\n"
                + "      if(valid(job,true))return complete(false,'target_changed_after_change');\n"
                + "      job.phase='committed';return complete(true,'file_list_confirmed');\n"
                + "    }catch{job.phase='uncertain';job.result=failure('upload_assignment_uncertain',job.dispatched);return job.result;}\n"
                + "  }\n"
                + "  function dispose(p){\n"
                + "    const job=jobFor(p);if(!job)return history.get(p?.key)?.cleanup||failure('upload_picker_changed');\n"
                + "    job.closed=true;job.phase='disposing';let clean=true;\n"
                + "    // Never clear value on the shared selected FileList: that would also clear\n"
                + "    // the real target. Detach the private input onto a fresh native empty list.\n"
                + "    try{const empty=create.call(doc,'input');empty.type='file';const list=getFiles(empty);if(list.length)throw Error('upload_picker_cleanup_failed');\n"
                + "      setFiles(job.input,list);if(getFiles(job.input).length)clean=false;}catch{clean=false;}\n"
                + "    try{for(const name of ['input','change','cancel'])off.call(job.input,name,job.stop);}catch{clean=false;}\n"
                + "    try{if(job.host.parentNode)remove.call(job.host.parentNode,job.host);if(job.host.isConnected)clean=false;}catch{clean=false;}\n"
                + "    const result=frozen({ok:clean,key:job.key,disposed:clean,cleanup_confirmed:clean,dispatched:job.dispatched,effect_may_have_occurred:job.dispatched});\n"
                + "    if(!clean)return result;\n"
                + "    const record=history.get(job.key);record.cleanup=result;record.status=frozen({...job.result,ok:job.result?.ok??true,key:job.key,phase:'disposed',disposed:true,cleanup_confirmed:true,dispatched:job.dispatched});\n"
                + "    job.input=null;job.host=null;job.target=null;job.before=null;job.selected=null;job.files=null;job.nonce=null;active=null;return result;\n"
                + "  }\n"
                + "  const api=frozen({version,documentNode:doc,prepare,node,open,status,commit,dispose});\n"
                + "  Object.defineProperty(globalThis,marker,{value:api,writable:false,configurable:false});return api;\n"
                + "}\n"
                + "return uploadPickerBroker();})(),true)";
        private HelperSource() {
        }
    }
}
