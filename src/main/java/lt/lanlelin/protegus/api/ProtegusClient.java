/*
 * Holds the single ApiService instance, created when the class loads. It uses Retrofit on the
 * mobile host, with Gson for response bodies. Its OkHttp client attaches the WebView's cookies for
 * that host, so API calls carry the same cookies as the pages.
 */
package lt.lanlelin.protegus.api;

import android.webkit.CookieManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public class ProtegusClient {
    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://m.app.example/")
            .client(createHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    private static final ApiService service = retrofit.create(ApiService.class);

    /**
     * Every call returns the same instance, created once in the static initialiser.
     */
    public static ApiService getService() {
        return service;
    }


    private static OkHttpClient createHttpClient() {
        Interceptor cookieInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                String cookies = CookieManager.getInstance().getCookie("https://m.app.example/");
                // With no cookie stored, getCookie returns null and the request goes without one.
                if (cookies == null) {
                    return chain.proceed(chain.request());
                }
                // addHeader appends, so any Cookie header the request already carries is kept and
                // a second one is added.
                return chain.proceed(chain.request().newBuilder().addHeader("Cookie", cookies).build());
            }
        };
        return new OkHttpClient().newBuilder()
                .addNetworkInterceptor(cookieInterceptor)
                .build();
    }
}
