/*
 * Declares the app's REST endpoints as Retrofit calls. ProtegusClient builds the live service on
 * the mobile host, with Gson turning each response body into the named result type. Paths with a
 * leading "/" resolve from the host root and the others from the base URL's path; for a base URL
 * ending in "/" with no further path, both land in the same place. Each method returns an
 * unexecuted Call, which the caller runs with execute or enqueue.
 */
package lt.lanlelin.protegus.api;

import java.util.Map;

import lt.lanlelin.protegus.objects.simplejsonobjects.AreaStatusChangeResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.AreaStatusResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.GetAreaListResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.GetSwitchListResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.PgmStatusResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.ReactResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.SetIdResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.SetSwitchStatusResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.SwitchIconsResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.SwitchStatusResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.SynchronizeShortcutsResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.TranslationResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.ZoneBypassResult;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    @GET("/api/get-switch-pgm-list")
    Call<GetSwitchListResult> getSwitchPgmList();

    /**
     * Both path values are marked encoded, so they go into the URL as given, without
     * percent-encoding. This POST carries no body.
     */
    @POST("system/view/{systemObj}/react/{areaObj}")
    Call<ReactResult> react(@Path(value = "systemObj", encoded = true) Integer systemObj,
                            @Path(value = "areaObj", encoded = true) Integer areaObj);

    /**
     * Sends the area id and PIN as query parameters. The body is form-encoded from params, with
     * one field per map entry.
     */
    @FormUrlEncoded
    @POST("system/view/{systemObj}/area/bypass-zones")
    Call<ZoneBypassResult> bypassZones(@Path(value = "systemObj", encoded = true) Integer systemObj,
                            @Query("bypass_area_id") Integer areaObj,
                            @Query("pin_bypass") String code,
                            @FieldMap Map<String, String> params);

    @GET("/api/get-switch-status")
    Call<SwitchStatusResult> getSwitchStatus(@Query("item_id") String id);

    @POST("/system/view/{systemObj}/pgm/status")
    Call<SetSwitchStatusResult> setSwitchStatus(@Path(value = "systemObj", encoded = true) String systemObj,
                                         @Query("id") Integer switchId,
                                         @Query("state") Integer state);

    /**
     * Retrofit leaves out any query parameter whose value is null, so a null pin or new_state is
     * simply not sent.
     */
    @GET("/api/set-area-status")
    Call<AreaStatusChangeResult> setAreaStatus(@Query("area_id") String id,
                                               @Query("pin") String pin,
                                               @Query("new_state") String newState);

    /**
     * An array query sends one parameters[] pair per element, in array order. An empty array sends
     * none.
     */
    @GET("api/set-id")
    Call<SetIdResult> setId(@Query("device_id") String id,
                            @Query("parameters[]") String[] parameters);

    /**
     * For example, {3, 5} sends numbers[] twice, first with 3 and then with 5.
     */
    @GET("/api/get-switch-icons")
    Call<SwitchIconsResult> getSwitchIcons(@Query("numbers[]") int[] switchNumbers);

    @GET("api/get-translation")
    Call<TranslationResult> getTranslation(@Query("key[]") String[] key);

    @GET("/api/sync-shortcuts")
    Call<SynchronizeShortcutsResult> syncShortcuts(@Query("shortcuts[]") String[] shortcuts,
                                                   @Query("device_id") String deviceId);

    @GET("/api/get-area-list")
    Call<GetAreaListResult> getAreaList();

    @GET("/api/get-pgm-status")
    Call<PgmStatusResult> getPgmStatus(@Query("pgm_id") String pgmId);

    @GET("/api/get-area-status")
    Call<AreaStatusResult> getAreaStatus(@Query("area_id") String areaId);
}
