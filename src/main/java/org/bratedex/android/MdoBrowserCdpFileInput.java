/*
 * Handles a request to inspect or clear one page file input, identified by a local document id, an
 * element ref and a pinned frame chain. parse checks formats, parents proves that each frame's
 * parent under the upload policy matches the next pin, and inspect and clear wrap a frames call
 * between repeated pin and parent checks so a result is returned only if the chain still holds.
 * The script constants are JavaScript functions that find the element through a page global and
 * confirm it still belongs to the expected document.
 */
package org.bratedex.android;

import java.io.IOException;

import org.json.JSONObject;

/** Composes parent ownership, upload policy, inspection and exact clearing. */
final class MdoBrowserCdpFileInput {
    interface BeforeClear {
        void check() throws IOException;
    }

    /**
     * Returns the registry's upload node for the ref, or null when the page registry is missing or
     * serves another document.
     */
    static final String NODE = "(p=>{const r=globalThis.__mdo_browser_use_local_frame_v1;return r&&r.documentNode===document&&r.document===p.document?r.uploadNode({document:p.document,target:{ref:p.ref}}):null;})";
    /**
     * Confirms the element is connected and owned by this document and that the ref still resolves
     * to this same element, then reports its multiple, directory and hidden flags; any mismatch
     * gives target_changed.
     */
    static final String INFO = "function(element,p){const r=globalThis.__mdo_browser_use_local_frame_v1;if(!r||r.documentNode!==document||r.document!==p.document||!element||element.ownerDocument!==document||!element.isConnected)return {ok:false,code:'target_changed'};const o={document:p.document,target:{ref:p.ref}},v=r.uploadInfo(o);if(!v.ok)return {ok:false,code:v.error?.code||'target_changed'};if(v.document!==p.document||v.element?.ref!==p.ref||r.uploadNode(o)!==element)return {ok:false,code:'target_changed'};return {ok:true,document:p.document,ref:p.ref,multiple:element.multiple,directory:Boolean(element.webkitdirectory),hidden:v.element.hidden};}";
    /**
     * Like INFO, but pins the element in the registry and reports the ref the registry gives back.
     */
    static final String PIN = "function(element,p){const r=globalThis.__mdo_browser_use_local_frame_v1;if(!r||r.documentNode!==document||r.document!==p.document||!element||element.ownerDocument!==document||!element.isConnected)return {ok:false,code:'target_changed'};const v=r.pinUploadNode(element);if(!v.ok)return {ok:false,code:v.error?.code||'target_changed'};if(v.document!==p.document||r.uploadNode({document:p.document,target:{ref:v.element?.ref}})!==element)return {ok:false,code:'target_changed'};return {ok:true,document:p.document,ref:v.element.ref,multiple:element.multiple,directory:Boolean(element.webkitdirectory),hidden:v.element.hidden};}";
    /**
     * Runs the INFO checks inline, then reads files through the prototype's own getter, so an
     * override on the element is bypassed; empty is true only for a non-null zero-length list, and
     * a missing getter gives clear_unconfirmed.
     */
    static final String CLEAR_STATUS = "function(element,p){const info=(function(element,p){const r=globalThis.__mdo_browser_use_local_frame_v1;if(!r||r.documentNode!==document||r.document!==p.document||!element||element.ownerDocument!==document||!element.isConnected)return {ok:false,code:'target_changed'};const o={document:p.document,target:{ref:p.ref}},v=r.uploadInfo(o);if(!v.ok)return {ok:false,code:v.error?.code||'target_changed'};if(v.document!==p.document||v.element?.ref!==p.ref||r.uploadNode(o)!==element)return {ok:false,code:'target_changed'};return {ok:true,document:p.document,ref:p.ref,multiple:element.multiple,directory:Boolean(element.webkitdirectory),hidden:v.element.hidden};})(element,p);if(!info.ok)return info;const get=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'files')?.get;if(!get)return {ok:false,code:'clear_unconfirmed'};const files=get.call(element);return {ok:true,document:p.document,ref:p.ref,empty:files!==null&&files.length===0};}";

    final String document;
    final String ref;
    final MdoBrowserCdpFrameChain pins;

    private MdoBrowserCdpFileInput(String document, String ref, MdoBrowserCdpFrameChain pins) {
        this.document = document;
        this.ref = ref;
        this.pins = pins;
    }

    static MdoBrowserCdpFileInput parse(JSONObject args) throws IOException {
        Object document = args.opt("local_document");
        Object ref = args.opt("ref");
        if (!(document instanceof String)
            || !((String) document).matches("d-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
            || !(ref instanceof String) || !((String) ref).matches("e[1-9][0-9]{0,12}")) {
            throw new IOException("cdp_file_input_request_invalid");
        }
        MdoBrowserCdpFrameChain chain = MdoBrowserCdpFrameChain.parse(args);
        MdoBrowserCdpFrameChain.Pin pin = chain.chain.get(0);
        if (!pin.frame.equals(args.opt("frame")) || !pin.document.equals(args.opt("document"))) {
            throw new IOException("cdp_file_input_request_invalid");
        }
        return new MdoBrowserCdpFileInput((String) document, (String) ref, chain);
    }

    static void parents(
        MdoBrowserCdpFrameChain pins,
        MdoBrowserCdpFrames frames,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        // Index 0 is the target frame and each later pin is the parent of the one before; three
        // pins check two pairs, one pin checks none.
        for (int index = 0; index + 1 < pins.chain.size(); index++) {
            MdoBrowserCdpFrameChain.Pin frame = pins.chain.get(index);
            MdoBrowserCdpFrameChain.Pin parent = pins.chain.get(index + 1);
            JSONObject owner = frames.owner("upload_policy", frame.frame, frame.document, null, deadline);
            JSONObject value = owner.optJSONObject("value");
            if (!parent.frame.equals(owner.opt("parent")) || !parent.document.equals(owner.opt("parent_document"))
                || value == null || !Boolean.TRUE.equals(value.opt("ok"))) {
                throw new IOException("cdp_file_input_ancestor_blocked");
            }
        }
    }

    JSONObject inspect(MdoBrowserCdpFrames frames, MdoBrowserCdpWorker.Deadline deadline) throws IOException {
        pins.validate(frames, deadline);
        parents(pins, frames, deadline);
        MdoBrowserCdpFrameChain.Pin pin = pins.chain.get(0);
        JSONObject result = frames.fileInput(pin.frame, pin.document, document, ref, deadline);
        // The frame chain is checked again after the lookup, so a navigation during the call turns
        // the result into an error.
        pins.validate(frames, deadline);
        parents(pins, frames, deadline);
        pins.validate(frames, deadline);
        return result;
    }

    JSONObject clear(MdoBrowserCdpFrames frames, MdoBrowserCdpWorker.Deadline deadline) throws IOException {
        // The same check runs before and after the clear and is also handed to clearFileInput as
        // its BeforeClear hook.
        BeforeClear guard = () -> {
            pins.validate(frames, deadline);
            parents(pins, frames, deadline);
            pins.validate(frames, deadline);
        };
        guard.check();
        MdoBrowserCdpFrameChain.Pin pin = pins.chain.get(0);
        JSONObject result = frames.clearFileInput(pin.frame, pin.document, document, ref, guard, deadline);
        guard.check();
        return result;
    }
}
