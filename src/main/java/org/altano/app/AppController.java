/*
 * Process-wide holder that the rest of the app reaches through the static getInstance. onCreate
 * stores the instance and then sets up ViewPump, the Facebook SDK and a cached Flutter engine.
 * Both API services are built lazily from one shared Retrofit, and the SnappyDB handle is opened
 * on first use. The chat client and the call flag are plain fields that any screen may set and
 * read.
 */
package org.altano.app;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.twilio.chat.ChatClient;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.github.inflationx.viewpump.ViewPump;

import org.altano.app.interfaces.ApiInterface;
import org.altano.app.interfaces.ApiInterfaceV2;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The Application: holds the API services, the SnappyDB store, the chat client and the call flag.
 */
public class AppController extends Application {

    private static AppController instance;
    private Retrofit retrofit;
    private ApiInterface apiService;
    private ApiInterfaceV2 apiServiceV2;
    private DB snappyDB;
    private ChatClient chatClient;
    private boolean callConnected;

    @Override
    public void onCreate() {
        // Stored before anything else runs, so the static getters below work from any code reached
        // during startup.
        instance = this;
        super.onCreate();
        ViewPump.init(ViewPump.builder().build());
        FacebookSdk.sdkInitialize(this);
        // ConnectFragment opens the survey screen with this cached engine.
        FlutterEngineCache.getInstance().put("my_engine_id", new FlutterEngine(this));
    }

    public static AppController getInstance() {
        return instance;
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one service; it reuses the
     * Retrofit that getApiServiceV2 also uses.
     */
    public static synchronized ApiInterface getApiService() {
        if (instance.apiService == null) {
            instance.apiService = instance.retrofit().create(ApiInterface.class);
        }
        return instance.apiService;
    }

    public static synchronized ApiInterfaceV2 getApiServiceV2() {
        if (instance.apiServiceV2 == null) {
            instance.apiServiceV2 = instance.retrofit().create(ApiInterfaceV2.class);
        }
        return instance.apiServiceV2;
    }

    /**
     * Not synchronized itself; it is only called from the two synchronized static getters, so the
     * class lock also guards this lazy build.
     */
    private Retrofit retrofit() {
        if (retrofit == null) {
            // A JVM system property, when set, overrides the base URL from resources.
            String baseUrl = System.getProperty("altano.baseUrl", getString(R.string.api_base_url));
            // Scalars first, so Call<String> bodies arrive as raw text.
            retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Opened once and then kept open for reuse; an open failure is rethrown unchecked, so callers
     * see a RuntimeException rather than a null handle.
     */
    public static synchronized DB getSnappyInstance() {
        if (instance.snappyDB == null) {
            try {
                instance.snappyDB = DBFactory.open(instance);
            } catch (SnappydbException e) {
                throw new RuntimeException(e);
            }
        }
        return instance.snappyDB;
    }

    public ChatClient getChatClient() {
        return chatClient;
    }

    public void setChatClient(ChatClient chatClient) {
        this.chatClient = chatClient;
    }

    public boolean isCallConnected() {
        return callConnected;
    }

    public void setCallConnected(boolean callConnected) {
        this.callConnected = callConnected;
    }
}
