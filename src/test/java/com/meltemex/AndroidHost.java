package com.meltemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does Android's part for the tests and the screen launcher: one instance of each service, started
 * with the intents that the app starts and handed to the clients that bind it; the main looper run
 * while the workers work. Each host starts as a new process would: no registered caches, no
 * receivers, an empty cache folder.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AndroidHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        File[] cached = new File(AudioCacheMap.EMPTY.getCachePath()).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
    }

    /** The running instance of a service, created as Android creates it; bindable ones bound to it */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            IBinder binder = controller.get().onBind(new Intent(app, type));
            if (binder != null) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        }
        return (T) controller.get();
    }

    /** Starts, in order, each service that the app asked for since the last call */
    void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs services and the main looper until the condition holds, for 10 seconds at most */
    void runUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) fail("timed out");
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Collects the local broadcasts of these actions */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits for the first broadcast of action among those collected */
    Intent await(final List<Intent> received, final String action) {
        final Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : received) {
                if (found[0] == null && action.equals(intent.getAction())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * An HTTP server on loopback: /track.mp3 serves body as audio, /page.mp3 an HTML page,
     * /slow.mp3 a body that trickles for 10 seconds at most, and any other path 404.
     */
    static HttpServer server(final byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            if (!slow && !path.equals("/track.mp3") && !path.equals("/page.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; slow && i < 200; i++) {
                    out.write(body);
                    out.flush();
                    Thread.sleep(50);
                }
                out.write(body);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
