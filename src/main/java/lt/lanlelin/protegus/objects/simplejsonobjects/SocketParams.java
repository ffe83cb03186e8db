/*
 * Gson-mapped connection settings: a port, a token, a list of system ids and a clientOptions value
 * kept as an untyped object.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SocketParams {
    @SerializedName("port")
    private int port;

    @SerializedName("token")
    private String token;

    /**
     * getSystemIds returns this array itself, so changes a caller makes to it show up here too.
     */
    @SerializedName("systemId")
    private int[] systemId;

    @SerializedName("clientOptions")
    private Object clientOptions;

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public int[] getSystemIds() {
        return systemId;
    }

    public Object getOptions() {
        return clientOptions;
    }
}
