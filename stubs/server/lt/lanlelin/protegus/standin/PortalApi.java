// Stand-in for the alarm portal's HTTP API: each answer is computed from the in-memory State and
// the request, as the portal would compute it from its panels.
package lt.lanlelin.protegus.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalApi {
    private static final Pattern BYPASS = Pattern.compile("/system/view/(\\d+)/area/bypass-zones");
    private static final Pattern REACT = Pattern.compile("/system/view/(\\d+)/react/(\\d+)");
    private static final Pattern PGM_STATUS = Pattern.compile("/system/view/(\\d+)/pgm/status");
    private static final Pattern ZONE_FIELD = Pattern.compile("zone\\[(\\d+)\\]");

    /** Called with a changed area and its system, to tell live clients. */
    public interface AreaListener {
        void areaChanged(State.AlarmSystem system, State.Area area);
    }

    private final State state;
    private final AreaListener listener;

    public PortalApi(State state, AreaListener listener) {
        this.state = state;
        this.listener = listener;
    }

    /** The JSON answer to an API request, or null when no API call has this path. */
    public JsonObject answer(String path, Map<String, List<String>> query, Map<String, List<String>> form, boolean signedIn) {
        synchronized (state) {
            switch (path) {
                case "/api/get-translation":
                    return translations(all(query, "key[]"));
                case "/api/get-switch-icons":
                    return switchIcons(all(query, "numbers[]"));
                default:
                    break;
            }
            if (!isApiPath(path)) {
                return null;
            }
            if (!signedIn) {
                JsonObject out = result(false);
                out.addProperty("isLoggedIn", false);
                out.addProperty("error", "Not logged in");
                return out;
            }
            switch (path) {
                case "/api/get-area-list":
                    return areaList();
                case "/api/get-switch-pgm-list":
                    return switchList();
                case "/api/get-area-status":
                    return areaStatus(number(first(query, "area_id")));
                case "/api/set-area-status":
                    return setAreaStatus(number(first(query, "area_id")), first(query, "pin"), number(first(query, "new_state")));
                case "/api/get-switch-status":
                    return outputStatus(state.output("switch", number(first(query, "item_id"))));
                case "/api/get-pgm-status":
                    return outputStatus(state.output("pgm", number(first(query, "pgm_id"))));
                case "/api/set-id":
                    state.deviceIds.add(first(query, "device_id"));
                    state.deviceTags.add(all(query, "parameters[]"));
                    return result(true);
                case "/api/notifications/update-token":
                    state.pushTokens.add(new String[] {first(query, "device_token"), first(query, "device_old_token")});
                    return result(true);
                case "/api/sync-shortcuts":
                    return syncShortcuts(all(query, "shortcuts[]"));
                default:
                    break;
            }
            Matcher matcher = BYPASS.matcher(path);
            if (matcher.matches()) {
                return bypassZones(number(first(query, "bypass_area_id")), first(query, "pin_bypass"), form);
            }
            matcher = REACT.matcher(path);
            if (matcher.matches()) {
                return react(number(matcher.group(2)));
            }
            matcher = PGM_STATUS.matcher(path);
            if (matcher.matches()) {
                return setOutput(number(first(query, "id")), number(first(query, "state")));
            }
            return null;
        }
    }

    private static boolean isApiPath(String path) {
        return path.startsWith("/api/") || BYPASS.matcher(path).matches() || REACT.matcher(path).matches()
                || PGM_STATUS.matcher(path).matches();
    }

    private JsonObject translations(List<String> keys) {
        JsonObject texts = new JsonObject();
        for (String key : keys) {
            if (state.translations.containsKey(key)) {
                texts.addProperty(key, state.translations.get(key));
            }
        }
        JsonObject out = result(true);
        out.addProperty("translations", texts.toString());
        return out;
    }

    private JsonObject switchIcons(List<String> held) {
        JsonObject icons = new JsonObject();
        JsonArray numbers = new JsonArray();
        for (int number : state.icons) {
            if (!held.contains(String.valueOf(number))) {
                JsonObject paths = new JsonObject();
                paths.addProperty("1", "icons/" + number + "_on.svg");
                paths.addProperty("0", "icons/" + number + "_off.svg");
                icons.add(String.valueOf(number), paths);
                numbers.add(new com.google.gson.JsonPrimitive(number));
            }
        }
        JsonObject out = result(true);
        out.addProperty("icons", numbers.size() == 0 ? "[]" : icons.toString());
        out.add("numbers", numbers);
        return out;
    }

    private JsonObject areaList() {
        JsonArray areas = new JsonArray();
        for (State.AlarmSystem system : state.systems) {
            for (State.Area area : system.areas) {
                JsonObject item = new JsonObject();
                item.addProperty("area_id", area.id);
                item.addProperty("status", area.status);
                item.addProperty("name", area.name);
                item.addProperty("alarmed", area.alarmed);
                item.addProperty("system_name", system.name);
                item.addProperty("is_bound_to_pgm", area.pgm != null ? 1 : 0);
                item.addProperty("pgm_enabled", pgmEnabled(area) ? 1 : 0);
                areas.add(item);
            }
        }
        JsonObject out = result(true);
        out.addProperty("isLoggedIn", true);
        out.addProperty("areas", areas.toString());
        return out;
    }

    private JsonObject switchList() {
        JsonArray outputs = new JsonArray();
        for (State.AlarmSystem system : state.systems) {
            for (State.Output output : system.outputs) {
                JsonObject item = new JsonObject();
                item.addProperty("output_type", output.type);
                item.addProperty("switch_id", output.switch_id);
                item.addProperty("pgm_id", output.pgm_id);
                item.addProperty("is_on", output.on ? 1 : 0);
                item.addProperty("icon_number", output.icon_number);
                item.addProperty("system_name", system.name);
                item.addProperty("item_name", output.name);
                outputs.add(item);
            }
        }
        JsonObject out = result(true);
        out.addProperty("isLoggedIn", true);
        out.addProperty("switches", outputs.toString());
        return out;
    }

    private boolean pgmEnabled(State.Area area) {
        State.Output output = area.pgm == null ? null : state.outputByPgm(area.pgm);
        return output != null && output.enabled;
    }

    private JsonObject areaStatus(int areaId) {
        State.Area area = state.area(areaId);
        if (area == null) {
            return error("Area not found");
        }
        JsonObject out = areaData(area);
        out.addProperty("success", true);
        out.addProperty("ask_for_pin", area.ask_for_pin);
        out.addProperty("no_stay_sleep_buttons", area.no_stay_sleep_buttons);
        out.addProperty("can_react", area.can_react);
        out.addProperty("use_password", area.password != null);
        return out;
    }

    /** The area fields that the status answer and the live channel share. */
    JsonObject areaData(State.Area area) {
        JsonObject out = new JsonObject();
        out.addProperty("area_id", area.id);
        out.addProperty("system_id", state.systemOf(area).id);
        out.addProperty("name", area.name);
        out.addProperty("status", String.valueOf(area.status));
        out.addProperty("alarmed", area.alarmed);
        out.addProperty("is_bound_to_pgm", area.pgm != null ? 1 : 0);
        out.addProperty("pgm_enabled", pgmEnabled(area) ? 1 : 0);
        return out;
    }

    private JsonObject setAreaStatus(int areaId, String code, int newState) {
        State.Area area = state.area(areaId);
        String refusal = area == null ? "Area not found"
                : !State.codeOpens(area, code) ? (area.password != null ? "Wrong password" : "Wrong PIN")
                : newState < 1 || newState > 4 ? "Unknown status" : null;
        if (refusal != null) {
            JsonObject out = error(refusal);
            out.addProperty("failed_zones", "[]");
            return out;
        }
        JsonObject failed = new JsonObject();
        if (newState != 1) {
            for (State.Zone zone : area.zones) {
                if (zone.open && !zone.bypassed) {
                    failed.addProperty(String.valueOf(zone.no), zone.name);
                }
            }
        }
        JsonObject out;
        if (failed.entrySet().isEmpty()) {
            area.status = newState;
            out = result(true);
            out.addProperty("failed_zones", "[]");
            listener.areaChanged(state.systemOf(area), area);
        } else {
            out = result(false);
            out.addProperty("failed_zones", failed.toString());
        }
        return out;
    }

    private JsonObject bypassZones(int areaId, String code, Map<String, List<String>> form) {
        State.Area area = state.area(areaId);
        if (area == null) {
            return error("Area not found");
        }
        if (!State.codeOpens(area, code)) {
            return error("Wrong PIN");
        }
        for (String field : form.keySet()) {
            Matcher matcher = ZONE_FIELD.matcher(field);
            if (matcher.matches() && "on".equals(form.get(field).get(0))) {
                for (State.Zone zone : area.zones) {
                    if (zone.no == Integer.parseInt(matcher.group(1))) {
                        zone.bypassed = true;
                    }
                }
            }
        }
        return result(true);
    }

    private JsonObject react(int areaId) {
        State.Area area = state.area(areaId);
        if (area == null) {
            return error("Area not found");
        }
        area.alarmed = false;
        area.can_react = false;
        listener.areaChanged(state.systemOf(area), area);
        return result(true);
    }

    private JsonObject outputStatus(State.Output output) {
        if (output == null) {
            return error("Output not found");
        }
        JsonObject out = result(true);
        out.addProperty("name", output.name);
        out.addProperty("system_id", state.systemOf(output).id);
        out.addProperty("pgm_id", output.pgm_id);
        out.addProperty("on", output.on);
        out.addProperty("icon", String.valueOf(output.icon_number));
        out.addProperty("enabled", output.enabled);
        return out;
    }

    private JsonObject setOutput(int pgmId, int newState) {
        State.Output output = state.outputByPgm(pgmId);
        if (output == null || !output.enabled) {
            JsonArray errors = new JsonArray();
            JsonArray messages = new JsonArray();
            messages.add(new com.google.gson.JsonPrimitive(output == null ? "Output not found" : "Output is disabled"));
            if (!state.refuseWithoutMessages) {
                errors.add(messages);
            }
            JsonObject out = result(false);
            out.add("errors", errors);
            return out;
        }
        output.on = newState == 1;
        JsonObject pgm = new JsonObject();
        pgm.addProperty("on", output.on ? 1 : 0);
        pgm.addProperty("icon_number", output.icon_number);
        pgm.addProperty("enabled", output.enabled ? 1 : 0);
        JsonObject out = result(true);
        out.add("pgm", pgm);
        return out;
    }

    private JsonObject syncShortcuts(List<String> shortcuts) {
        JsonArray deletable = new JsonArray();
        for (String shortcut : shortcuts) {
            String[] parts = shortcut.split("\\|");
            if (parts.length != 3) {
                continue;
            }
            int id = number(parts[0]);
            boolean gone = parts[1].equals("area") ? state.area(id) == null
                    : (parts[1].equals("switch") || parts[1].equals("pgm")) && state.output(parts[1], id) == null;
            if (gone) {
                deletable.add(new com.google.gson.JsonPrimitive(shortcut));
            }
        }
        JsonObject out = result(true);
        out.add("deletable", deletable);
        return out;
    }

    private static JsonObject result(boolean success) {
        JsonObject out = new JsonObject();
        out.addProperty("success", success);
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject out = result(false);
        out.addProperty("error", message);
        return out;
    }

    private static List<String> all(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String>emptyList() : new ArrayList<>(values);
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
