package org.altano.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altano.app.models.User;
import org.altano.stubserver.StubServer;
import org.altano.app.utils.LocationManager;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the stub server on 127.0.0.1, the base URL setting pointed at it, and small waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final AtomicInteger COUNT = new AtomicInteger();
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = StubServer.start();
        System.setProperty("altano.baseUrl", server.baseUrl());
    }

    /** The app-wide LocationManager is made once per process with the Application; each test has a new one. */
    @Before
    public void freshLocationManager() throws Exception {
        Constructor<LocationManager> make = LocationManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        LocationManager.sharedInstance = make.newInstance();
    }

    @After
    public void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper's tasks due within this many seconds. */
    protected static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static NetworkInfo network;

    /** Takes the device off the network, or puts it back on. */
    protected static void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) AppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    protected static void assertStarts(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    protected static String uniqueEmail() {
        return "user" + System.nanoTime() + "-" + COUNT.incrementAndGet() + "@mail.example";
    }

    /** Signs a new server account in as the app would after a sign-in, and returns it. */
    protected static StubServer.Account signIn(Map<String, ?> fields) {
        StubServer.Account account = server.createUser(uniqueEmail(), "Pat Doe", fields);
        Utilities prefs = Utilities.getInstance(AppController.getInstance());
        prefs.saveBooleanPreferences("isUserLogedIn", true);
        prefs.saveStringPreferences("userAccessToken", account.accessToken);
        prefs.saveStringPreferences("twilioIdentity", account.twilioIdentity);
        Util.setUserData(new Gson().fromJson(server.userJson(account.id), User.class));
        return account;
    }

    protected static StubServer.Account signIn() {
        return signIn(Collections.emptyMap());
    }

    /** Signs in as an ambassador who gives support, or who gets it instead. */
    protected static StubServer.Account signInAmbassador(Map<String, ?> fields, boolean givesSupport) {
        StubServer.Account account = signIn(fields);
        server.makeAmbassador(account.id, givesSupport, !givesSupport);
        Util.setUserData(new Gson().fromJson(server.userJson(account.id), User.class));
        return account;
    }

    /** The server's copy of the user. */
    protected static JsonObject serverUser(int id) {
        return JsonParser.parseString(server.userJson(id)).getAsJsonObject();
    }

    /** Binds the holder of this row again for another position, as the list does when it recycles the row. */
    @SuppressWarnings("unchecked")
    protected static View rebind(RecyclerView list, View row, int position) {
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(row), position);
        return row;
    }

    /** The texts a person sees on screen, one per line. */
    protected static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
