/*
 * Builds a Retrofit NotificationService for the mobile host once, when the class loads, and every
 * caller of getService shares it. Its OkHttp client copies the cookies the WebView's CookieManager
 * holds for that host into each outgoing request. When no cookie is stored, the request goes out
 * unchanged.
 */
package lt.lanlelin.protegus.api;

import android.webkit.CookieManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

/**
 * This repeats the ProtegusClient setup but exposes NotificationService, and has its own OkHttpClient
 * and connection pool.
 */
public class NotificationClient {
    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://m.app.example/")
            .client(createHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    private static final NotificationService service = retrofit.create(NotificationService.class);

    public static NotificationService getService() {
        return service;
    }

    private static OkHttpClient createHttpClient() {
        Interceptor cookieInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                String cookies = CookieManager.getInstance().getCookie("https://m.app.example/");
                if (cookies == null) {
                    return chain.proceed(chain.request());
                }
                return chain.proceed(chain.request().newBuilder().addHeader("Cookie", cookies).build());
            }
        };
        // As a network interceptor it runs for each request actually sent over the network,
        // including redirects, and not for responses served from cache.
        return new OkHttpClient().newBuilder()
                .addNetworkInterceptor(cookieInterceptor)
                .build();
    }
}
