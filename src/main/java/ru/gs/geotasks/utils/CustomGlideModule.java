/*
 * Configures Glide to keep its disk cache in app-internal cache storage and to fetch network
 * images through an OkHttp client. For requests to the app's server while an account exists, the
 * client's interceptor refreshes an expired token synchronously, appends the token as a query
 * parameter and sets Accept-Language from the device locale. All other requests pass through
 * unchanged.
 */
package ru.gs.geotasks.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.ServerFactory;
import ru.gs.geotasks.rest.retrofit2.Rest2;

public class CustomGlideModule implements GlideModule{

    public CustomGlideModule() {}

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, the upper bound of the disk cache.
     */
    private final int cacheSize = 100 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "/glide_photos/", cacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        Interceptor requestInterceptor = chain -> {
            Request originalRequest = chain.request();
            Request request;
            Response response;
            // The token goes only to the app's own server (same host and port), not to other hosts
            HttpUrl server = HttpUrl.parse(ServerFactory.getFullServerUrl());
            if (MyApp.getAccount() != null && server != null && server.host().equals(originalRequest.url().host())
                    && server.port() == originalRequest.url().port()) {
                // The refresh blocks this image load and runs before the token is read below.
                if (MyApp.getAccount().tokenExpired()) {
                    Rest2.refreshTokenSync();
                }

                String rebuiltQuery = originalRequest.url().toString();
                String separator = ! rebuiltQuery.contains("?")? "?" : "&";
                rebuiltQuery = rebuiltQuery + separator;
                rebuiltQuery = rebuiltQuery + String.format("token=%s", MyApp.getAccount().getToken());

                // header() replaces any existing Accept-Language, giving for example "ru;q=1".
                request = originalRequest.newBuilder()
                        .header("Accept-Language",String.format("%s;q=1", MyApp.getInstance().getResources().getConfiguration().locale.getLanguage()))
                        .url(rebuiltQuery)
                        .method(originalRequest.method(), originalRequest.body())
                        .build();

                response = chain.proceed(request);
            } else {
                response = chain.proceed(originalRequest);
            }
            return response;
        };
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(45, TimeUnit.SECONDS).readTimeout(45,TimeUnit.SECONDS).writeTimeout(45,
                TimeUnit.SECONDS);
        httpClientBuilder.addInterceptor(requestInterceptor);
        // Registering for GlideUrl to InputStream makes Glide's URL loads use this client instead
        // of its default one.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(httpClientBuilder.build()));
    }
}
