// Stand-in for the alarm portal's data: the systems, areas, zones and outputs that the portal
// would read from its panels, kept in memory, plus what devices have sent to it.
package lt.lanlelin.protegus.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class State {
    /** The cookie ("name=value") that the portal's login page sets; requests carrying it are signed in. */
    public String session;
    /** The token that the portal page hands to its socket client. */
    public String socketToken;
    public List<AlarmSystem> systems = new ArrayList<>();
    /** Icon numbers that have on/off images at the icon host. */
    public List<Integer> icons = new ArrayList<>();
    public Map<String, String> translations;

    /** The path of every API request that reached the portal, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** device ids sent, and the tags each was sent with */
    public final List<String> deviceIds = new ArrayList<>();
    public final List<List<String>> deviceTags = new ArrayList<>();
    /** push tokens sent, each as {device_token, device_old_token} */
    public final List<String[]> pushTokens = new ArrayList<>();
    /** When not 0, every API request is answered with this HTTP status, as a failing server would. */
    public volatile int failWithStatus;
    /** When set, a refused output change is answered with an empty errors list. */
    public volatile boolean refuseWithoutMessages;

    public static class AlarmSystem {
        public int id;
        public String name;
        public List<Area> areas = new ArrayList<>();
        public List<Output> outputs = new ArrayList<>();
    }

    public static class Area {
        public int id;
        public String name;
        /** 1 disarmed, 2 armed, 3 stay, 4 sleep, 5 changing */
        public int status;
        public boolean alarmed;
        public boolean can_react;
        public boolean ask_for_pin = true;
        public boolean no_stay_sleep_buttons;
        public String pin;
        /** When set, the app password is asked for instead of the PIN. */
        public String password;
        /** The PGM output this area is bound to, if any. */
        public Integer pgm;
        public List<Zone> zones = new ArrayList<>();
    }

    public static class Zone {
        public int no;
        public String name;
        public boolean open;
        public boolean bypassed;
    }

    public static class Output {
        /** "switch" or "pgm" */
        public String type;
        public int switch_id;
        public int pgm_id;
        public String name;
        public boolean on;
        public int icon_number;
        public boolean enabled = true;
    }

    public synchronized AlarmSystem systemOf(Area area) {
        for (AlarmSystem system : systems) {
            if (system.areas.contains(area)) {
                return system;
            }
        }
        return null;
    }

    public synchronized Area area(int id) {
        for (AlarmSystem system : systems) {
            for (Area area : system.areas) {
                if (area.id == id) {
                    return area;
                }
            }
        }
        return null;
    }

    /** The output with this switch id (type "switch") or PGM id (type "pgm"). */
    public synchronized Output output(String type, int id) {
        for (AlarmSystem system : systems) {
            for (Output output : system.outputs) {
                if (output.type.equals(type) && (type.equals("switch") ? output.switch_id : output.pgm_id) == id) {
                    return output;
                }
            }
        }
        return null;
    }

    /** Any output, switch or PGM, by its PGM id: the id that sets its state. */
    public synchronized Output outputByPgm(int pgmId) {
        for (AlarmSystem system : systems) {
            for (Output output : system.outputs) {
                if (output.pgm_id == pgmId) {
                    return output;
                }
            }
        }
        return null;
    }

    public synchronized AlarmSystem systemOf(Output output) {
        for (AlarmSystem system : systems) {
            if (system.outputs.contains(output)) {
                return system;
            }
        }
        return null;
    }

    /** Whether the code opens this area: its app password when it has one, else its PIN. */
    public static boolean codeOpens(Area area, String code) {
        if (!area.ask_for_pin) {
            return true;
        }
        String expected = area.password != null ? area.password : area.pin;
        return expected != null && expected.equals(code);
    }
}
