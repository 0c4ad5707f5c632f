/*
 * Tracks CDP execution contexts and the isolated worlds created in page frames, then runs scripts
 * and DOM operations inside those worlds, rechecking before and after each call that the frame
 * route and the context are still the admitted ones. Runtime events reach event(), which registers
 * or removes Context records. prepare() asks for an isolated world under a generated Name, waits
 * for the matching context to arrive, proves that the session addresses contexts by unique id, and
 * stores a World for the frame. evaluate, fileInput, clearFileInput, chooserInput and owner go
 * through prepare, while evaluatePinned and openPicker go through a Pin; both paths then use
 * call(), which guards the route and context around each binding request. prune() drops any World
 * whose context is gone or whose route no longer validates.
 */
package org.bratedex.android;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MdoBrowserCdpWorlds {
    /**
     * Upper bound on the worlds map; prepare refuses a new world once 32 frames hold one, counted
     * after pruning inactive ones.
     */
    private static final int WORLD_LIMIT = 32;
    /**
     * Upper bound on live contexts in the contexts map; add fails once 256 are held.
     */
    private static final int ACTIVE_LIMIT = 256;
    /**
     * Upper bound on seen, which is never cleared, so once 1024 distinct session:id keys have been
     * added every further add fails for the life of this instance.
     */
    private static final int HISTORY_LIMIT = 1024;
    /**
     * Maximum script size, checked both as a char count and as a UTF-8 byte count (196608 each);
     * package-visible.
     */
    static final int SCRIPT_LIMIT = 192 * 1024;
    /**
     * Cap on the UTF-8 size of a serialized result wrapper, 1048576 bytes, checked after the value
     * is wrapped with frame and document fields.
     */
    private static final int RESULT_LIMIT = 1024 * 1024;

    private final MdoBrowserCdpBinding binding;
    private final MdoBrowserCdpFrames frames;
    /**
     * Live execution contexts keyed by key(session, id); only a context held here counts as
     * current for guard and active.
     */
    private final Map<String, Context> contexts = new HashMap<>();
    /**
     * Every key ever added, kept after removal, so a session:id pair that comes back is rejected
     * as cdp_world_context_reused.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Sessions, by scope(), already shown to reject an empty uniqueContextId; a session loses its
     * entry when its contexts are cleared or it is retired.
     */
    private final Set<String> qualified = new HashSet<>();
    /**
     * At most one admitted World per route.frame.
     */
    private final Map<String, World> worlds = new HashMap<>();
    /**
     * Generated world names mapped to their Name, looked up by the name field of
     * executionContextCreated.
     */
    private final Map<String, Name> names = new HashMap<>();
    /**
     * The same Name records keyed by the session, raw and loader triple built in prepare, so
     * repeated prepares for that triple reuse one name instead of reserving another.
     */
    private final Map<String, Name> namesByProof = new HashMap<>();

    /**
     * Seeds contexts from the binding's known ids and unique ids; these get no session, frame or
     * Name, so they never carry an admitted world, but their keys still count toward seen and the
     * limits.
     */
    MdoBrowserCdpWorlds(MdoBrowserCdpBinding binding, MdoBrowserCdpFrames frames) throws IOException {
        this.binding = binding;
        this.frames = frames;
        for (Map.Entry<Integer, String> entry : binding.contextIdentities().entrySet())
            add(new Context(entry.getKey(), null, entry.getValue(), null, null));
    }

    /**
     * The message carries the error code; cleanup paths read it back with getMessage.
     */
    private static IOException problem(String code) { return new IOException(code); }
    /**
     * A null session gives an empty prefix, so (null, 7) gives ":7" and ("s1", 7) gives "s1:7".
     */
    private static String key(String session, int id) {
        return (session == null ? "" : session) + ":" + id;
    }
    /**
     * A null session becomes "" so it can be stored in hash sets and joined into strings.
     */
    private static String scope(String session) { return session == null ? "" : session; }
    /**
     * Accepts only a boxed Integer above zero; a Long, Double, string, 0 or negative value fails
     * as cdp_world_metadata_invalid.
     */
    private static int number(Object value) throws IOException {
        if (!(value instanceof Integer) || (Integer) value <= 0)
            throw problem("cdp_world_metadata_invalid");
        return (Integer) value;
    }
    /**
     * True for a string of 1 to 128 characters drawn from ASCII letters, digits and _.:- ; for
     * example "a1.b-2" passes, while "" or "a b" fails, and a non-string fails.
     */
    private static boolean identity(Object value) {
        if (!(value instanceof String) || ((String) value).isEmpty()
            || ((String) value).length() > 128)
            return false;
        for (int index = 0; index < ((String) value).length(); index += 1) {
            char ch = ((String) value).charAt(index);
            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')
                && (ch < '0' || ch > '9') && "_.:-".indexOf(ch) < 0)
                return false;
        }
        return true;
    }

    /**
     * Checks run in order: a key seen at any time before, then the 256 live and 1024 history
     * limits, then a unique id equal to one held by a live context. Only when all pass is the key
     * recorded in both seen and contexts. A context with a null unique id skips the ambiguity
     * check.
     */
    private void add(Context context) throws IOException {
        String identity = key(context.session, context.id);
        if (seen.contains(identity)) throw problem("cdp_world_context_reused");
        if (contexts.size() >= ACTIVE_LIMIT || seen.size() >= HISTORY_LIMIT)
            throw problem("cdp_world_context_limit");
        if (context.unique != null) {
            for (Context live : contexts.values())
                if (context.unique.equals(live.unique))
                    throw problem("cdp_world_context_ambiguous");
        }
        seen.add(identity);
        contexts.put(identity, context);
    }

    /**
     * Handles the three Runtime context events and ignores other methods; any JSONException from a
     * missing or mistyped field becomes cdp_world_metadata_invalid.
     */
    void event(String method, String session, JSONObject params) throws IOException {
        try {
            if ("Runtime.executionContextCreated".equals(method)) {
                JSONObject context = params.getJSONObject("context");
                JSONObject aux = context.optJSONObject("auxData");
                int id = number(context.opt("id"));
                // A context whose name matches a name issued by prepare is treated as that world;
                // any other name gives null, and the context is registered as an ordinary one.
                Name name = names.get(context.opt("name"));
                // An invalid or absent uniqueId is kept as null rather than rejected.
                String unique = identity(context.opt("uniqueId"))
                    ? (String) context.opt("uniqueId") : null;
                String frame = aux != null && aux.opt("frameId") instanceof String
                    && MdoBrowserCdpJson.token((String) aux.opt("frameId"))
                    ? (String) aux.opt("frameId") : null;
                // A named context must be the non-default isolated context for the same raw frame
                // and session its name was issued for. Because frame == null is tested first, aux
                // is non-null by the time aux.opt is reached.
                if (name != null && (unique == null || frame == null
                    || !Boolean.FALSE.equals(aux.opt("isDefault"))
                    || !"isolated".equals(aux.opt("type"))
                    || !name.raw.equals(frame)
                    || !Objects.equals(name.session, session)))
                    throw problem("cdp_world_context_unsupported");
                add(new Context(id, session, unique, frame, name));
            } else if ("Runtime.executionContextDestroyed".equals(method)) {
                // An unknown id removes nothing, yet prune still runs.
                Context context = contexts.remove(key(session, number(params.opt("executionContextId"))));
                // Only contexts that prepare admitted carry admittedDocument, so only they report
                // worldLost, with their frame, session, the Name's loader and the document.
                if (context != null && context.name != null && context.admittedDocument != null)
                    frames.worldLost(context.frame, session, context.name.loader,
                        context.admittedDocument);
                prune();
            } else if ("Runtime.executionContextsCleared".equals(method)) {
                // Iterating over a copy lets contexts be removed inside the loop.
                for (Context context : new ArrayList<>(contexts.values()))
                    if (Objects.equals(session, context.session)) {
                        contexts.remove(key(context.session, context.id));
                        if (context.name != null && context.admittedDocument != null)
                            frames.worldLost(context.frame, session, context.name.loader,
                                context.admittedDocument);
                    }
                // Dropping the qualification makes the next prepare on this session repeat the
                // empty-uniqueContextId probe.
                qualified.remove(scope(session));
                prune();
            }
        } catch (JSONException error) {
            throw problem("cdp_world_metadata_invalid");
        }
    }

    /**
     * Drops every context of the session and its qualification, then prunes worlds; unlike
     * executionContextsCleared it calls no frames.worldLost.
     */
    void retire(String session) {
        contexts.entrySet().removeIf(entry -> Objects.equals(session, entry.getValue().session));
        qualified.remove(scope(session));
        prune();
    }

    /**
     * A world is active only when the exact Context object it holds is still registered under its
     * key and frames.validate accepts its route; a validation IOException means inactive.
     */
    private boolean active(World world) {
        if (
            world == null
                || contexts.get(key(world.context.session, world.context.id)) != world.context
        ) return false;
        try {
            frames.validate(world.route);
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Called after context removals and in prepare, so on those paths no World outlives its
     * context.
     */
    private void prune() {
        worlds.entrySet().removeIf(entry -> !active(entry.getValue()));
    }

    /**
     * True only for an active world on this frame whose admitted document equals document.
     */
    boolean ready(String frame, String document) {
        World world = worlds.get(frame);
        return world != null && world.route.document.equals(document) && active(world);
    }

    /**
     * Throws if the route no longer validates or, when a context is given, if that Context object
     * is no longer the registered one; passing null checks only the route.
     */
    private void guard(MdoBrowserCdpFrames.Route route, Context context) throws IOException {
        frames.validate(route);
        if (context != null && contexts.get(key(context.session, context.id)) != context)
            throw problem("cdp_world_context_changed");
    }

    /**
     * Guards before sending and again after the reply, so a reply that arrives after navigation or
     * context loss is thrown away. The binding timeout is the smaller of 5000 ms and the
     * deadline's remaining time: 1200 remaining gives 1200, and 9000 remaining gives 5000.
     */
    private JSONObject call(MdoBrowserCdpFrames.Route route, Context context, String method,
        JSONObject params, boolean mutating, MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        guard(route, context);
        JSONObject result = binding.call(method, params, route.session,
            Math.min(5000, deadline.remaining()), mutating);
        guard(route, context);
        return result;
    }

    /**
     * Builds Runtime.evaluate parameters aimed by uniqueContextId, returning by value without
     * awaiting promises; sideEffect maps to throwOnSideEffect, which the probes set and script
     * runs clear.
     */
    private JSONObject evaluation(String expression, String unique, boolean sideEffect,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws JSONException, IOException {
        return new JSONObject().put("expression", expression)
            .put("uniqueContextId", unique).put("returnByValue", true)
            .put("silent", true).put("awaitPromise", false)
            .put("throwOnSideEffect", sideEffect)
            .put("timeout", Math.min(5000, deadline.remaining()));
    }

    /**
     * Reuses an active world for route.frame. Otherwise it creates an isolated world, waits for
     * its context, proves unique-id addressing and records the World, with admittedDocument set to
     * route.document.
     */
    void prepare(
        MdoBrowserCdpFrames.Route route,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        guard(route, null);
        prune();
        // Reuse depends only on the stored world being active, tested against its own stored
        // route.
        if (active(worlds.get(route.frame))) return;
        // Counted after prune, so only live worlds occupy the 32 slots.
        if (worlds.size() >= WORLD_LIMIT) throw problem("cdp_world_limit");
        try {
            // NUL separators keep the three parts apart, so different splits of the same
            // characters give different keys.
            String proof = scope(route.session) + "\0" + route.raw + "\0" + route.loader;
            Name name = namesByProof.get(proof);
            if (name == null) {
                // A new name needs a reservation from the binding; false ends with
                // cdp_world_document_limit.
                if (!binding.reserveWorldName())
                    throw problem("cdp_world_document_limit");
                // The random UUID suffix makes each name distinct, so event() can map a created
                // context back to exactly this Name.
                name = new Name(binding.worldName + "." + UUID.randomUUID(), route);
                names.put(name.value, name);
                namesByProof.put(proof, name);
            }
            JSONObject created = call(route, null, "Page.createIsolatedWorld",
                new JSONObject().put("frameId", route.raw)
                    .put("worldName", name.value).put("grantUniveralAccess", false),
                false, deadline);
            // The created context is usable only after executionContextCreated has registered it
            // under this id.
            int expected = number(created.opt("executionContextId"));
            // Waits at most 500 ms of elapsed realtime, rechecking the route each round and
            // polling for up to 20 ms at a time; with 300 ms left on the deadline each poll is 20
            // ms, and with 8 ms left it is 8.
            long end = SystemClock.elapsedRealtime() + 500;
            Context context = contexts.get(key(route.session, expected));
            while (context == null && SystemClock.elapsedRealtime() < end) {
                guard(route, null);
                binding.poll(
                    Math.min(20, deadline.remaining())
                );
                context = contexts.get(key(route.session, expected));
            }
            // The context must carry this exact Name, sit on route.raw and belong to
            // route.session; a context found under the expected key that fails any of these is
            // refused.
            if (
                context == null
                    || context.name != name
                    || !route.raw.equals(context.frame)
                    || !Objects.equals(context.session, route.session)
            ) throw problem("cdp_world_context_unsupported");
            guard(route, context);
            // The session must reject an empty uniqueContextId before unique ids are relied on.
            if (!qualified.contains(scope(route.session))) {
                // If the evaluation with an empty id succeeds, the session ignores unique ids and
                // the method ends with cdp_world_unique_context_unsupported. A Failure flagged
                // uniqueContextRejected qualifies the session once, and any other failure
                // propagates.
                try {
                    call(route, context, "Runtime.evaluate",
                        evaluation("void 0", "", true, deadline), false, deadline);
                    throw problem("cdp_world_unique_context_unsupported");
                } catch (MdoBrowserCdpSession.Failure failure) {
                    if (!failure.uniqueContextRejected) throw failure;
                    qualified.add(scope(route.session));
                }
            }
            // The real probe must evaluate "void 0" in the world's unique context, with
            // throwOnSideEffect on, to a result of type undefined and no exception.
            JSONObject probe = call(route, context, "Runtime.evaluate",
                evaluation("void 0", context.unique, true, deadline), false, deadline);
            JSONObject value = probe.optJSONObject("result");
            if (probe.has("exceptionDetails") || value == null
                || !"undefined".equals(value.opt("type")))
                throw problem("cdp_world_context_unsupported");
            guard(route, context);
            // Set only after the final guard, so worldLost is reported only for contexts that
            // passed every admission step.
            context.admittedDocument = route.document;
            worlds.put(route.frame, new World(route, context));
        } catch (JSONException error) {
            throw problem("cdp_world_metadata_invalid");
        }
    }

    /**
     * The script size is checked before any CDP traffic; the world is then prepared or reused, and
     * the script runs without a user gesture.
     */
    JSONObject evaluate(
        MdoBrowserCdpFrames.Route route,
        String script,
        boolean mutating,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        validateScript(script);
        prepare(route, deadline);
        return evaluateWorld(worlds.get(route.frame), script, mutating, false, deadline);
    }

    /**
     * Captures the current World for the frame as a token; it fails unless that world is active
     * and was admitted for route.document.
     */
    Pin pin(MdoBrowserCdpFrames.Route route) throws IOException {
        World world = worlds.get(route.frame);
        if (!active(world) || !world.route.document.equals(route.document))
            throw problem("cdp_world_context_changed");
        return new Pin(this, world);
    }

    /**
     * A pin stays valid only while this instance still maps its frame to the same World object, so
     * a later prepare that stores a new World for the frame invalidates older pins.
     */
    void validate(Pin pin) throws IOException {
        if (
            pin == null || pin.owner != this
                || worlds.get(pin.world.route.frame) != pin.world
                || !active(pin.world)
        ) throw problem("cdp_world_context_changed");
        guard(pin.world.route, pin.world.context);
    }

    /**
     * Validates the pin on both sides of the run, so a world replaced or lost during evaluation
     * fails the call even after the script ran.
     */
    JSONObject evaluatePinned(
        Pin pin,
        String script,
        boolean mutating,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        validateScript(script);
        validate(pin);
        JSONObject result = evaluateWorld(pin.world, script, mutating, false, deadline);
        validate(pin);
        return result;
    }

    /**
     * Runs a fixed script that calls open on a page-global picker object only when that object's
     * documentNode is the current document; otherwise the script returns ok:false with
     * upload_picker_runtime_unavailable. The call is marked mutating and carries a user gesture.
     */
    JSONObject openPicker(
        Pin pin,
        String request,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        // The request must be "up-" followed by a UUID-shaped hex string; JSONObject.quote embeds
        // it in the script as a JS string literal.
        if (request == null || !request.matches(
            "up-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"
        )) throw problem("cdp_upload_request_invalid");
        validate(pin);
        String script = "(p=>{const b=globalThis."
            + "__mdo_browser_use_upload_picker_v1;"
            + "return b&&b.documentNode===document?"
            + "b.open(p):{ok:false,error:{code:"
            + "'upload_picker_runtime_unavailable'}};"
            + "})({key:" + JSONObject.quote(request) + "})";
        JSONObject result = evaluateWorld(pin.world, script, true, true, deadline);
        validate(pin);
        return result;
    }

    /**
     * Both limits matter: 100000 characters of three-byte UTF-8 text pass the char check but make
     * 300000 bytes and fail. Null and empty scripts fail too.
     */
    private static void validateScript(String script) throws IOException {
        if (
            script == null || script.isEmpty() || script.length() > SCRIPT_LIMIT
                || script.getBytes(StandardCharsets.UTF_8).length > SCRIPT_LIMIT
        ) throw problem("cdp_world_script_invalid");
    }

    /**
     * Shared path for script runs. The world must be active; the script runs with
     * throwOnSideEffect off and an optional userGesture; the value must pass byValue; and the
     * wrapped result must fit RESULT_LIMIT before a final guard. JSON errors here become
     * cdp_world_result_invalid.
     */
    private JSONObject evaluateWorld(
        World world,
        String script,
        boolean mutating,
        boolean userGesture,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        if (!active(world)) throw problem("cdp_world_context_changed");
        MdoBrowserCdpFrames.Route route = world.route;
        try {
            JSONObject params = evaluation(script, world.context.unique, false, deadline);
            if (userGesture) params.put("userGesture", true);
            JSONObject evaluated = call(route, world.context, "Runtime.evaluate",
                params, mutating, deadline);
            Object value = byValue(evaluated);
            JSONObject result = new JSONObject().put("ok", true).put("frame", route.frame)
                .put("frame_document", route.document).put("value", value);
            if (result.toString().getBytes(StandardCharsets.UTF_8).length > RESULT_LIMIT)
                throw problem("cdp_world_result_limit");
            guard(route, world.context);
            return result;
        } catch (JSONException error) {
            throw problem("cdp_world_result_invalid");
        }
    }

    /**
     * Accepts only JSON-representable values: null, objects and arrays under type object, strings,
     * booleans and finite numbers. An exception, a missing value as for undefined, or any
     * unserializableValue gives cdp_world_evaluation_failed; a type and value mismatch or a
     * non-finite number gives cdp_world_result_invalid.
     */
    private static Object byValue(JSONObject evaluated) throws IOException, JSONException {
        JSONObject result = evaluated.optJSONObject("result");
        if (evaluated.has("exceptionDetails") || result == null
            || !result.has("value") || result.has("unserializableValue"))
            throw problem("cdp_world_evaluation_failed");
        Object value = result.get("value");
        Object type = result.opt("type");
        if (("object".equals(type) && (value == JSONObject.NULL
                || value instanceof JSONObject || value instanceof JSONArray))
            || ("string".equals(type) && value instanceof String)
            || ("boolean".equals(type) && value instanceof Boolean)
            || ("number".equals(type)
                && value instanceof Number && Double.isFinite(((Number) value).doubleValue())))
            return value;
        throw problem("cdp_world_result_invalid");
    }

    /**
     * Runs a call on the parent route and context while checking that the child route still
     * validates before and after, so an owner lookup fails if the child frame changed mid-call.
     */
    private JSONObject ownerCall(
        MdoBrowserCdpFrames.Route child,
        MdoBrowserCdpFrames.Route parent,
        Context context,
        String method,
        JSONObject params,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        frames.validate(child);
        JSONObject result = call(parent, context, method, params, false, deadline);
        frames.validate(child);
        return result;
    }

    /**
     * Builds Runtime.callFunctionOn parameters. The object group lets fileNode and owner free
     * every handle they create with one releaseObjectGroup, and inspection sets throwOnSideEffect
     * for the proof calls.
     */
    private JSONObject function(String declaration, String unique, JSONArray arguments,
        String group, boolean inspection) throws JSONException {
        return new JSONObject().put("functionDeclaration", declaration)
            .put("uniqueContextId", unique).put("arguments", arguments)
            .put("returnByValue", true).put("awaitPromise", false)
            .put("silent", true).put("throwOnSideEffect", inspection)
            .put("objectGroup", group);
    }

    JSONObject fileInput(
        MdoBrowserCdpFrames.Route route,
        String request,
        String target,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        // Must be "e" followed by 1 to 13 digits with no leading zero: e1 and e42 pass, while e0
        // and e012 fail.
        if (target == null || !target.matches("e[1-9][0-9]{0,12}"))
            throw problem("cdp_file_input_request_invalid");
        return fileNode(route, request, target, 0, null, deadline);
    }

    JSONObject clearFileInput(
        MdoBrowserCdpFrames.Route route,
        String request,
        String target,
        MdoBrowserCdpFileInput.BeforeClear beforeClear,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        // Same target rule as fileInput; a BeforeClear hook is required because it selects the
        // clearing path in fileNode.
        if (
            target == null
                || !target.matches("e[1-9][0-9]{0,12}")
                || beforeClear == null
        ) throw problem("cdp_file_input_request_invalid");
        return fileNode(route, request, target, 0, beforeClear, deadline);
    }

    JSONObject chooserInput(
        MdoBrowserCdpFrames.Route route,
        int backendNodeId,
        String request,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        // The node is named by a positive backend node id instead of a ref, and fileNode later
        // requires the described input to have that same id.
        if (backendNodeId <= 0)
            throw problem("cdp_chooser_metadata_invalid");
        return fileNode(route, request, null, backendNodeId, null, deadline);
    }

    /**
     * Resolves a file input element inside the frame's admitted world, proves the handle belongs
     * to that world, confirms it is an input element, and asks the page runtime to describe it.
     * With beforeClear it also empties the input natively and verifies the result. Every failure
     * is collected into failure, so the object group is released in finally before anything is
     * thrown.
     */
    private JSONObject fileNode(
        MdoBrowserCdpFrames.Route route,
        String request,
        String target,
        int chooserNode,
        MdoBrowserCdpFileInput.BeforeClear beforeClear,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        // The request must be "d-" followed by a UUID-shaped hex string.
        if (request == null || !request.matches(
            "d-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"
        )) throw problem("cdp_file_input_request_invalid");
        prepare(route, deadline);
        World world = worlds.get(route.frame);
        if (!active(world)) throw problem("cdp_world_context_changed");
        Context context = world.context;
        // A fresh group per call means releasing it cannot free handles that belong to another
        // call.
        String group = "mdo-file-input-" + UUID.randomUUID();
        boolean release = false;
        IOException failure = null;
        JSONObject result = null;
        try {
            JSONObject payload = new JSONObject().put("document", request);
            if (target != null) payload.put("ref", target);
            JSONObject resolved;
            JSONObject node;
            if (chooserNode > 0) {
                // Set before the call that creates remote objects, so finally releases the group
                // even if that call fails partway.
                release = true;
                // Resolves the backend node into this world's context by numeric id, so the handle
                // lives in the isolated world.
                resolved = call(route, context, "DOM.resolveNode",
                    new JSONObject().put("backendNodeId", chooserNode)
                        .put("executionContextId", context.id)
                        .put("objectGroup", group), false, deadline);
                node = resolved.optJSONObject("object");
            } else {
                release = true;
                // returnByValue is overridden to false so the node comes back as a remote object
                // handle; the script yields null unless the local frame runtime exists for this
                // document and its document equals p.document.
                resolved = call(route, context, "Runtime.evaluate",
                    evaluation("(p=>{const r=globalThis."
                            + "__mdo_browser_use_local_frame_v1;"
                            + "return r&&r.documentNode===document&&r.document=="
                            + "=p.document?r.uploadNode({document:p.document,"
                            + "target:{ref:p.ref}}):null;"
                            + "})(" + payload.toString() + ")",
                        context.unique, false, deadline)
                        .put("returnByValue", false)
                        .put("objectGroup", group), false, deadline);
                node = resolved.optJSONObject("result");
            }
            // The resolved value must be a DOM node handle with a string objectId.
            if (
                resolved.has("exceptionDetails")
                    || node == null || !"object".equals(node.opt("type"))
                    || !"node".equals(node.opt("subtype"))
                    || !(node.opt("objectId") instanceof String)
            ) throw problem("cdp_file_input_node_invalid");
            String objectId = node.getString("objectId");
            if (objectId.isEmpty() || objectId.length() > 2048)
                throw problem("cdp_file_input_node_invalid");
            JSONArray nodes = new JSONArray().put(new JSONObject().put("objectId", objectId));
            // Repeats the prepare proof for this handle: callFunctionOn with an empty
            // uniqueContextId must be rejected by the session, and the same call aimed at the
            // world's unique id must return 0.
            try {
                call(route, context, "Runtime.callFunctionOn",
                    function("function(element){return 0;}", "", nodes, group, true), false, deadline);
                throw problem("cdp_file_input_unique_context_unsupported");
            } catch (MdoBrowserCdpSession.Failure error) {
                if (!error.uniqueContextRejected) throw error;
                Object proof = byValue(call(route, context, "Runtime.callFunctionOn",
                    function("function(element){return 0;}", context.unique, nodes, group, true),
                    false, deadline));
                if (!(proof instanceof Number) || ((Number) proof).doubleValue() != 0)
                    throw problem("cdp_file_input_world_proof_failed");
            }
            // With depth 0 and pierce false, only the node itself is described.
            JSONObject described = call(route, context, "DOM.describeNode",
                new JSONObject().put("objectId", objectId).put("depth", 0).put("pierce", false),
                false, deadline);
            JSONObject element = described.optJSONObject("node");
            // Accepts only an element node named INPUT whose local name is input.
            if (
                element == null
                    || !Integer.valueOf(1).equals(element.opt("nodeType"))
                    || !"INPUT".equalsIgnoreCase(element.optString("nodeName"))
                    || !"input".equals(element.opt("localName"))
            ) throw problem("cdp_file_input_node_invalid");
            int backendNodeId = number(element.opt("backendNodeId"));
            // Fails when the backend id the chooser named is not the element actually resolved.
            if (chooserNode > 0 && chooserNode != backendNodeId)
                throw problem("cdp_chooser_target_changed");
            // The payload becomes the second argument, after the element handle, so the
            // declaration receives (element, p).
            nodes.put(new JSONObject().put("value", payload));
            // The chooser variant pins the node in the page runtime and reads back its ref; the
            // target variant looks up the given ref with uploadInfo. Both re-resolve the ref,
            // require it to map back to the same connected element in the same document, and
            // return ok, document, ref, multiple, directory and hidden.
            String declaration = target == null
                ? "function(element,p){const r=globalThis."
                    + "__mdo_browser_use_local_frame_v1;if(!r||r.documentNode!==document"
                    + "||r.document!==p.document||!element||element.ownerDocument!==document"
                    + "||!element.isConnected)return {ok:false,code:'target_changed'};"
                    + "const v=r.pinUploadNode(element);if(!v.ok)return {ok:false,code:"
                    + "v.error?.code||'target_changed'};if(v.document!==p.document||"
                    + "r.uploadNode({document:p.document,target:{ref:v.element?.ref}})"
                    + "!==element)return {ok:false,code:'target_changed'};"
                    + "return {ok:true,document:p.document,ref:v.element.ref,multiple:"
                    + "element.multiple,directory:Boolean(element.webkitdirectory),"
                    + "hidden:v.element.hidden};}"
                : "function(element,p){const r=globalThis."
                    + "__mdo_browser_use_local_frame_v1;if(!r||r.documentNode!==document"
                    + "||r.document!==p.document||!element||element.ownerDocument!==document"
                    + "||!element.isConnected)return {ok:false,code:'target_changed'};"
                    + "const o={document:p.document,target:{ref:p.ref}},v=r.uploadInfo(o);"
                    + "if(!v.ok)return {ok:false,code:v.error?.code||'target_changed'};"
                    + "if(v.document!==p.document||v.element?.ref!==p.ref||"
                    + "r.uploadNode(o)!==element)return {ok:false,code:'target_changed'};"
                    + "return {ok:true,document:p.document,ref:p.ref,multiple:element.multiple,"
                    + "directory:Boolean(element.webkitdirectory),hidden:v.element.hidden};}";
            String unique = context.unique;
            Object value = byValue(call(route, context,
                "Runtime.callFunctionOn", function(
                    declaration, unique, nodes, group, false
                ), false, deadline));
            if (!(value instanceof JSONObject)) throw problem("cdp_file_input_result_invalid");
            JSONObject description = (JSONObject) value;
            // A page-supplied code of 1 to 40 lowercase letters or underscores is kept, so
            // "element_disabled" gives cdp_file_input_element_disabled; "Bad-Code" or an empty
            // code falls back to cdp_file_input_target_changed.
            if (!Boolean.TRUE.equals(description.opt("ok"))) {
                String code = description.optString("code", "");
                throw problem(code.matches("[a-z_]{1,40}")
                    ? "cdp_file_input_" + code : "cdp_file_input_target_changed");
            }
            // The runtime's answer must echo this request, carry a well-formed ref equal to target
            // when one was given, and have boolean flags.
            if (!request.equals(description.opt("document"))
                || !(description.opt("ref") instanceof String)
                || !((String) description.opt("ref")).matches("e[1-9][0-9]{0,12}")
                || (target != null && !target.equals(description.opt("ref")))
                || !(description.opt("multiple") instanceof Boolean)
                || !(description.opt("directory") instanceof Boolean)
                || !(description.opt("hidden") instanceof Boolean))
                throw problem("cdp_file_input_result_invalid");
            result = new JSONObject().put("ok", true).put("frame", route.frame)
                .put("frame_document", route.document).put("value",
                    new JSONObject().put("ok", true).put("document", request)
                        .put("element", new JSONObject().put("ref", description.getString("ref"))
                            .put("multiple", description.getBoolean("multiple"))
                            .put("directory", description.getBoolean("directory"))
                            .put("hidden", description.getBoolean("hidden"))));
            // beforeClear is non-null only when called from clearFileInput, which rejects a null
            // target, so target is non-null below. The hook is checked and the context guarded on
            // both sides of the native clear.
            if (beforeClear != null) {
                beforeClear.check();
                guard(route, context);
                deadline.remaining();
                // Sets an empty file list on the handle and is marked mutating; any non-empty
                // reply means the clear is not confirmed.
                JSONObject cleared = call(route, context, "DOM.setFileInputFiles",
                    new JSONObject().put("objectId", objectId).put("files", new JSONArray()),
                    true, deadline);
                if (cleared.length() != 0) throw problem("cdp_file_clear_unconfirmed");
                beforeClear.check();
                guard(route, context);
                // Repeats the target lookup, then reads files through the
                // HTMLInputElement.prototype getter rather than element.files, so a property
                // defined on the element itself cannot change the answer; empty must be true.
                Object verified = byValue(call(route, context,
                    "Runtime.callFunctionOn", function(
                        "function(element,p){const info=(function(element,p){"
                            + "const r=globalThis." + "__mdo_browser_use_local_frame_v1;"
                            + "if(!r||r.documentNode!==document||r.document!==p.document"
                            + "||!element||element.ownerDocument!==document"
                            + "||!element.isConnected)return {ok:false,code:'target_changed'};"
                            + "const o={document:p.document,target:{ref:p.ref}},v=r.uploadInfo(o);"
                            + "if(!v.ok)return {ok:false,code:v.error?.code||'target_changed'};"
                            + "if(v.document!==p.document||v.element?.ref!==p.ref"
                            + "||r.uploadNode(o)!==element)return {ok:false,"
                            + "code:'target_changed'};return {ok:true,document:p.document,"
                            + "ref:p.ref,multiple:element.multiple,directory:"
                            + "Boolean(element.webkitdirectory),hidden:v.element.hidden};}"
                            + ")(element,p);if(!info.ok)return info;const get=Object."
                            + "getOwnPropertyDescriptor(HTMLInputElement.prototype,"
                            + "'files')?.get;if(!get)return {ok:false,code:'clear_unconfirmed'};"
                            + "const files=get.call(element);return {ok:true,document:"
                            + "p.document,ref:p.ref,empty:files!==null&&"
                            + "files.length===0};}",
                        unique, nodes, group, false), false, deadline));
                if (!(verified instanceof JSONObject)
                    || !Boolean.TRUE.equals(((JSONObject) verified).opt("ok"))
                    || !request.equals(((JSONObject) verified).opt("document"))
                    || !target.equals(((JSONObject) verified).opt("ref"))
                    || !Boolean.TRUE.equals(((JSONObject) verified).opt("empty")))
                    throw problem("cdp_file_clear_unconfirmed");
                result.getJSONObject("value").put("cleared", true)
                    .put("verified", true).put("dispatched", true)
                    .put("input_method", "native_file_clear");
            }
        } catch (JSONException error) {
            failure = problem("cdp_file_input_result_invalid");
        } catch (IOException error) {
            failure = error;
        } catch (RuntimeException | Error error) {
            // Unexpected runtime errors are reduced to one fixed code.
            failure = problem("cdp_file_input_failed");
        } finally {
            // The release goes directly through binding.call and bypasses guard, so it is
            // attempted even after the route or context changed.
            if (release) try {
                binding.call("Runtime.releaseObjectGroup",
                    new JSONObject().put("objectGroup", group),
                    route.session, Math.min(5000, deadline.remaining()), false);
            } catch (IOException | JSONException | RuntimeException
                     | Error cleanup) {
                // A failed release closes the binding and replaces failure with a new IOException.
                // Timeout and cancellation codes keep their message, anything else becomes
                // cdp_file_input_cleanup_failed, and the earlier failure, if any, becomes its
                // cause.
                binding.close();
                String code = cleanup.getMessage();
                failure = new IOException(
                    "cdp_worker_timeout".equals(code)
                        || "cdp_worker_cancelled".equals(code)
                        ? code : "cdp_file_input_cleanup_failed",
                    failure
                );
            }
        }
        if (failure != null) throw failure;
        // The final guard runs after cleanup, so a result is returned only if the context is still
        // current.
        guard(route, context);
        return result;
    }

    /**
     * Runs one of three page functions on the element that owns the child frame, inside the parent
     * frame's world. The owner node is found with DOM.getFrameOwner on the parent route, resolved
     * into the parent world's context, and proved to belong to it before use, and the child route
     * is validated around every call.
     */
    JSONObject owner(
        MdoBrowserCdpFrames.Route child,
        MdoBrowserCdpFrames.Route parent,
        String operation,
        JSONObject arguments,
        MdoBrowserCdpWorker.Deadline deadline
    ) throws IOException {
        frames.validate(child);
        prepare(parent, deadline);
        World world = worlds.get(parent.frame);
        if (!active(world)) throw problem("cdp_world_context_changed");
        Context context = world.context;
        String group = "mdo-frame-owner-" + UUID.randomUUID();
        boolean release = false;
        IOException failure = null;
        JSONObject result = null;
        try {
            JSONObject request = new JSONObject().put("frameId", child.raw);
            // number() rejects a missing or non-positive backendNodeId before any remote object
            // exists, so release is set only afterward.
            int owner = number(ownerCall(child, parent, context, "DOM.getFrameOwner",
                request, deadline).opt("backendNodeId"));
            release = true;
            JSONObject resolve = new JSONObject().put("backendNodeId", owner)
                .put("executionContextId", context.id).put("objectGroup", group);
            JSONObject node = ownerCall(child, parent, context, "DOM.resolveNode",
                resolve, deadline).optJSONObject("object");
            if (node == null || !"object".equals(node.opt("type"))
                || !"node".equals(node.opt("subtype"))
                || !(node.opt("objectId") instanceof String))
                throw problem("cdp_owner_node_invalid");
            String objectId = node.getString("objectId");
            if (objectId.isEmpty() || objectId.length() > 2048)
                throw problem("cdp_owner_node_invalid");
            JSONArray nodes = new JSONArray().put(new JSONObject().put("objectId", objectId));
            // Same rejection-then-zero proof as in fileNode, here against the parent world.
            try {
                ownerCall(child, parent, context, "Runtime.callFunctionOn",
                    function("function(element){return 0;}", "", nodes, group, true), deadline);
                throw problem("cdp_owner_unique_context_unsupported");
            } catch (MdoBrowserCdpSession.Failure error) {
                if (!error.uniqueContextRejected) throw error;
                Object proof = byValue(ownerCall(child, parent, context,
                    "Runtime.callFunctionOn",
                    function("function(element){return 0;}", context.unique, nodes, group, true),
                    deadline));
                if (!(proof instanceof Number) || ((Number) proof).doubleValue() != 0)
                    throw problem("cdp_owner_world_proof_failed");
            }
            // "owner" maps a point in the frame's content box to parent viewport coordinates and
            // checks visibility, plain geometry, hit testing and focus. "upload_policy" only
            // checks that no ancestor is inert. Any other operation measures the frame through the
            // page runtime, which needs version 14 or higher and a successful pinCaptureFrame. All
            // three walk at most 256 ancestors across slots and shadow hosts and fail with
            // frame_ancestry_limit if the walk has not reached the top.
            String function = "owner".equals(operation) ? "function(point){\n"
                + "  const fail=code=>({ok:false,error:{code}}),frame=this,doc=frame.ownerDocument,view=doc?.defaultView;\n"
                + "  if(!frame.isConnected||!view||!['iframe','frame'].includes(frame.localName))return fail('frame_owner_unavailable');\n"
                + "  if(Math.abs((view.visualViewport?.scale||1)-1)>.001)return fail('unsupported_geometry');\n"
                + "  let node=frame,depth=0;\n"
                + "  for(;node&&depth<256;depth++){\n"
                + "    const style=view.getComputedStyle(node);\n"
                + "    if(node.inert||node.hidden||node.getAttribute('aria-hidden')==='true'||style.display==='none'||\n"
                + "       style.visibility==='hidden'||style.visibility==='collapse'||Number(style.opacity)===0)return fail('frame_owner_hidden');\n"
                + "    if(style.transform!=='none'||style.perspective!=='none'||style.rotate&&style.rotate!=='none'||\n"
                + "       style.scale&&style.scale!=='none'||style.translate&&style.translate!=='none'||\n"
                + "       style.zoom&&Number(style.zoom)!==1)return fail('unsupported_geometry');\n"
                + "    node=node.assignedSlot||node.parentElement||node.getRootNode()?.host;\n"
                + "  }\n"
                + "  if(node)return fail('frame_ancestry_limit');\n"
                + "  const box=frame.getBoundingClientRect(),style=view.getComputedStyle(frame);\n"
                + "  const left=parseFloat(style.paddingLeft)||0,top=parseFloat(style.paddingTop)||0,\n"
                + "    right=parseFloat(style.paddingRight)||0,bottom=parseFloat(style.paddingBottom)||0;\n"
                + "  const borderLeft=parseFloat(style.borderLeftWidth)||0,borderTop=parseFloat(style.borderTopWidth)||0,\n"
                + "    borderRight=parseFloat(style.borderRightWidth)||0,borderBottom=parseFloat(style.borderBottomWidth)||0;\n"
                + "  const content={x:box.x+borderLeft+left,y:box.y+borderTop+top,\n"
                + "    width:box.width-borderLeft-borderRight-left-right,height:box.height-borderTop-borderBottom-top-bottom};\n"
                + "  if(![content.x,content.y,content.width,content.height].every(Number.isFinite)||content.width<=0||content.height<=0)\n"
                + "    return fail('frame_owner_hidden');\n"
                + "  if(point.x<0||point.y<0||point.x>=content.width||point.y>=content.height)return fail('frame_point_outside_viewport');\n"
                + "  const mapped={x:content.x+point.x,y:content.y+point.y};\n"
                + "  if(mapped.x<0||mapped.y<0||mapped.x>=view.innerWidth||mapped.y>=view.innerHeight)return fail('frame_point_outside_viewport');\n"
                + "  let hit=doc.elementFromPoint(mapped.x,mapped.y);\n"
                + "  for(let depth=0;depth<16&&hit?.shadowRoot;depth++){\n"
                + "    const child=hit.shadowRoot.elementFromPoint?.(mapped.x,mapped.y);if(!child||child===hit)break;hit=child;\n"
                + "  }\n"
                + "  if(hit!==frame)return fail('frame_owner_obscured');\n"
                + "  let active=doc.activeElement;\n"
                + "  for(let depth=0;depth<16&&active?.shadowRoot?.activeElement;depth++)active=active.shadowRoot.activeElement;\n"
                + "  return{ok:true,point:mapped,content,focused:active===frame,viewport:{width:view.innerWidth,height:view.innerHeight},\n"
                + "    geometry:[box.x,box.y,box.width,box.height,content.x,content.y,content.width,content.height]};\n"
                + "}" : "upload_policy".equals(operation)
                ? "function(){\n"
                + "  const fail=code=>({ok:false,error:{code}}),frame=this;\n"
                + "  if(!frame.isConnected||!frame.ownerDocument?.defaultView||!['iframe','frame'].includes(frame.localName))return fail('frame_owner_unavailable');\n"
                + "  let node=frame;\n"
                + "  for(let depth=0;node&&depth<256;depth++){\n"
                + "    if(node.inert)return fail('element_disabled');\n"
                + "    node=node.assignedSlot||node.parentElement||node.getRootNode()?.host;\n"
                + "  }\n"
                + "  return node?fail('frame_ancestry_limit'):{ok:true};\n"
                + "}" : "function(){\n"
                + "  const frame=this,doc=frame.ownerDocument,view=doc?.defaultView,runtime=globalThis.__mdo_browser_use_local_frame_v1;\n"
                + "  const fail=code=>({ok:false,error:{code}});\n"
                + "  if(!frame.isConnected||!view||!['iframe','frame'].includes(frame.localName))return fail('frame_owner_unavailable');\n"
                + "  if(!runtime||runtime.version<14||runtime.documentNode!==doc)return fail('frame_world_not_ready');\n"
                + "  const owner=runtime.pinCaptureFrame(frame);if(!owner.ok)return owner;\n"
                + "  const reject=code=>({ok:false,owner,error:{code}});\n"
                + "  if(Math.abs((view.visualViewport?.scale||1)-1)>.001)return reject('unsupported_geometry');\n"
                + "  let node=frame,depth=0;\n"
                + "  for(;node&&depth<256;depth++){\n"
                + "    const style=view.getComputedStyle(node);\n"
                + "    if(style.transform!=='none'||style.perspective!=='none'||style.rotate&&style.rotate!=='none'||\n"
                + "       style.scale&&style.scale!=='none'||style.translate&&style.translate!=='none'||style.zoom&&Number(style.zoom)!==1)return reject('unsupported_geometry');\n"
                + "    node=node.assignedSlot||node.parentElement||node.getRootNode()?.host;\n"
                + "  }\n"
                + "  if(node)return reject('frame_ancestry_limit');\n"
                + "  const box=frame.getBoundingClientRect(),style=view.getComputedStyle(frame),number=key=>parseFloat(style[key])||0;\n"
                + "  const left=number('borderLeftWidth')+number('paddingLeft'),top=number('borderTopWidth')+number('paddingTop');\n"
                + "  const content={x:box.x+left,y:box.y+top,width:box.width-left-number('borderRightWidth')-number('paddingRight'),height:box.height-top-number('borderBottomWidth')-number('paddingBottom')};\n"
                + "  if(![box.x,box.y,box.width,box.height,content.x,content.y,content.width,content.height].every(Number.isFinite))return reject('unsupported_geometry');\n"
                + "  const painted=style.display!=='none'&&style.visibility!=='hidden'&&style.visibility!=='collapse'&&Number(style.opacity)!==0&&frame.getClientRects().length>0&&content.width>0&&content.height>0;\n"
                + "  return{ok:true,owner,painted,content,box:{x:box.x,y:box.y,width:box.width,height:box.height},scroll:{x:view.scrollX,y:view.scrollY},viewport:{width:view.innerWidth,height:view.innerHeight}};\n"
                + "}";
            JSONArray callArguments = nodes;
            // Only "owner" takes a point, added as the second call argument; callArguments is the
            // same array as nodes.
            if ("owner".equals(operation))
                callArguments.put(new JSONObject().put("value", arguments));
            // The wrapper calls the chosen function with the element as this. For owner, a frame
            // at box.x 100 with a 2 px left border and 3 px left padding has content.x 105, so
            // point.x 10 maps to 115, which must lie within the content width and viewport and
            // hit-test back to the frame.
            JSONObject member = function(
                "function(element,point){return (" + function
                    + ").call(element,point);}",
                context.unique, callArguments, group, false
            );
            Object callResult = byValue(ownerCall(child, parent, context,
                "Runtime.callFunctionOn", member,
                deadline));
            // Only the shape is checked: ok may be false, and the page's answer is still passed
            // back inside value.
            if (!(callResult instanceof JSONObject)
                || !(((JSONObject) callResult).opt("ok") instanceof Boolean))
                throw problem("cdp_owner_result_invalid");
            result = new JSONObject().put("ok", true).put("frame", child.frame)
                .put("frame_document", child.document).put("parent", parent.frame)
                .put("parent_document", parent.document).put("value", callResult);
            if (result.toString().getBytes(StandardCharsets.UTF_8).length > RESULT_LIMIT)
                throw problem("cdp_world_result_limit");
        } catch (JSONException error) {
            failure = problem("cdp_owner_result_invalid");
        } catch (IOException error) {
            failure = error;
        } catch (RuntimeException | Error error) {
            failure = problem("cdp_owner_failed");
        } finally {
            if (release) try {
                binding.call("Runtime.releaseObjectGroup",
                    new JSONObject().put("objectGroup", group),
                    parent.session, Math.min(5000, deadline.remaining()), false);
            } catch (IOException | JSONException | RuntimeException
                     | Error cleanup) {
                // The binding is closed on any release failure, but the cleanup code is reported
                // only when the operation had not already failed.
                binding.close();
                if (failure == null) {
                    String code = cleanup.getMessage();
                    failure = problem(
                        "cdp_worker_timeout".equals(code)
                            || "cdp_worker_cancelled".equals(code)
                            ? code : "cdp_owner_cleanup_failed"
                    );
                }
            }
        }
        if (failure != null) throw failure;
        // Both the child route and the parent context are rechecked after cleanup before the
        // result is returned.
        frames.validate(child);
        guard(parent, context);
        return result;
    }

    /**
     * Token returned by pin(); its private constructor means only this class creates pins, and
     * validate compares both the owning instance and the World object by identity.
     */
    static final class Pin {
        private final MdoBrowserCdpWorlds owner;
        private final World world;
        private Pin(MdoBrowserCdpWorlds owner, World world) {
            this.owner = owner;
            this.world = world;
        }
    }

    /**
     * Holds the world name sent to Page.createIsolatedWorld, together with the raw frame, session
     * and loader of the route it was issued for; event() matches created contexts against raw and
     * session, and loader is passed to frames.worldLost.
     */
    private static final class Name {
        final String value;
        final String raw;
        final String session;
        final String loader;

        Name(String value, MdoBrowserCdpFrames.Route route) {
            this.value = value;
            raw = route.raw;
            session = route.session;
            loader = route.loader;
        }
    }

    /**
     * One execution context as reported by CDP. name is set only for contexts created under a Name
     * from prepare, and admittedDocument, the only mutable field, is set once prepare admits the
     * context and gates worldLost reporting.
     */
    private static final class Context {
        final int id;
        final String session;
        final String unique;
        final String frame;
        final Name name;
        String admittedDocument;

        Context(int id, String session, String unique, String frame, Name name) {
            this.id = id;
            this.session = session;
            this.unique = unique;
            this.frame = frame;
            this.name = name;
        }
    }

    /**
     * Pairs the route a world was admitted for with its context; active and validate compare that
     * context by identity.
     */
    private static final class World {
        final MdoBrowserCdpFrames.Route route;
        final Context context;

        World(MdoBrowserCdpFrames.Route route, Context context) {
            this.route = route;
            this.context = context;
        }
    }
}
