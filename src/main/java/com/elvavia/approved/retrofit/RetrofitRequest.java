package com.elvavia.approved.retrofit;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit the repositories share. The base URL is the system property
 * approved.api.url, defaulting to the production server; callbacks are delivered on the main
 * thread, so repositories can set their LiveData values directly.
 */
public class RetrofitRequest {

    private static final String BASE_URL = "https://api.service.example/api/";

    private static Retrofit retrofit;

    /**
     * synchronized, so two threads never build separate instances at the same time.
     */
    public static synchronized Retrofit getRetrofitInstance() {
        // The value must end in "/" or Retrofit's builder throws; the default does.
        String baseUrl = System.getProperty("approved.api.url", BASE_URL);
        // Rebuilt only when the setting names another server.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit;
    }
}
