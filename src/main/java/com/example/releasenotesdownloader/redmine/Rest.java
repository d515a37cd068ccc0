package com.example.releasenotesdownloader.redmine;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Client of the release notes server. Its address is DEFAULT_FORGE_URL unless it was changed with
 * changeServerUrl; every request is sent to the address in force when it is made.
 */
public class Rest {

    public static String DEFAULT_FORGE_URL = "https://forge.example/";

    private static String changedForgeUrl = "";

    public interface RedmineApiService {
        @GET("projects/{projectName}/release_notes.json")
        Observable<WikiReleaseNotesData> getReleaseNotes(@Path("projectName") String projectName);

        @GET("projects/{projectName}/beta_notes.json")
        Observable<WikiReleaseNotesData> getBetaNotes(@Path("projectName") String projectName);
    }

    /**
     * The changed address, or the default one when none is set.
     */
    public static String getServerUrl() {
        return changedForgeUrl.isEmpty() ? DEFAULT_FORGE_URL : changedForgeUrl;
    }

    /**
     * An empty value goes back to the default address.
     */
    public static void changeServerUrl(String newValue) {
        changedForgeUrl = newValue == null ? "" : newValue;
    }

    /**
     * Moves each request from the base address it was built with to the current server address.
     */
    private static OkHttpClient getClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    HttpUrl serverUrl = HttpUrl.parse(getServerUrl());
                    HttpUrl requestUrl = chain.request().url();
                    if (serverUrl != null) {
                        requestUrl = requestUrl.newBuilder()
                                .scheme(serverUrl.scheme())
                                .host(serverUrl.host())
                                .port(serverUrl.port())
                                .build();
                    }
                    return chain.proceed(chain.request().newBuilder().url(requestUrl).build());
                })
                .build();
    }

    public static RedmineApiService redmineApiService = new Retrofit.Builder()
            .baseUrl(DEFAULT_FORGE_URL)
            .client(getClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(RedmineApiService.class);
}
