/*
 * Stand-in for the host's part on a phone: registers the phone's providers, delivers a broadcast,
 * runs the services that the app's receivers start, and waits until their work is done.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Device {

    private static final long TIMEOUT_MS = 20000;
    private static int handledServices;
    private static final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();

    private Device() {
    }

    /** Registers the phone's providers at their authorities. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms;logs;settings";
        ContentProvider phone = Robolectric.buildContentProvider(PhoneProvider.class).create(info).get();
        for (String authority : info.authority.split(";")) {
            ShadowContentResolver.registerProviderInternal(authority, phone);
        }
        handledServices = 0;
        running.clear();
    }

    /**
     * Delivers the broadcast, runs each app service it started (a service that has not stopped
     * itself gets the command, as on a phone) and, for a START, idles until the transaction's
     * backup_prog row is final for that operation and the work threads have ended.
     */
    public static void send(Intent broadcast) throws Exception {
        send(broadcast, false);
    }

    /** As send, but a START returns once the work reports progress, with its threads running. */
    public static void sendUntilProgress(Intent broadcast) throws Exception {
        send(broadcast, true);
    }

    @SuppressWarnings("unchecked")
    private static void send(Intent broadcast, boolean untilProgress) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        app.sendBroadcast(broadcast);
        idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        boolean ran = false;
        for (; handledServices < started.size(); handledServices++) {
            Intent intent = started.get(handledServices);
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            ServiceController<? extends Service> service = running.get(type.getName());
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(type, intent).create();
                running.put(type.getName(), service);
            }
            // The start id counts every started service, not one service's own starts as on a
            // phone.
            service.withIntent(intent).startCommand(0, handledServices + 1);
            ran = true;
        }
        idle();
        String action = broadcast.getAction();
        int id = broadcast.getIntExtra("transaction_id", 0);
        int operation = broadcast.getIntExtra("operation", 0);
        if (!ran || !action.endsWith(".START") || id == 0 || (operation != 1 && operation != 2)) {
            return; // a STOP, or a command the service starts no work for
        }
        String authority = action.substring(0, action.length() - ".START".length());
        Uri progress = Uri.parse("content://" + authority + "/backup_prog");
        String transaction = Integer.toString(id);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!isFinal(app.getContentResolver(), progress, transaction, operation, untilProgress)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no final status for transaction " + transaction);
            }
            Thread.sleep(10);
            idle();
        }
        if (untilProgress) {
            return;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && !t.isDaemon() && !(t instanceof HandlerThread)) {
                t.join(TIMEOUT_MS);
            }
        }
        idle();
    }

    private static boolean isFinal(ContentResolver resolver, Uri progress, String transaction,
            int operation, boolean untilProgress) {
        try (Cursor c = resolver.query(progress, new String[] {"localStatus", "operation"},
                "transaction_id = ?", new String[] {transaction}, null)) {
            return c != null && c.moveToFirst() && c.getInt(1) == operation
                    && (untilProgress ? c.getInt(0) == 4 : c.getInt(0) == 1 || c.getInt(0) == 2);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
