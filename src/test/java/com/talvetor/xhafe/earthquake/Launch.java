package com.talvetor.xhafe.earthquake;

import android.content.Intent;

import com.talvetor.xhafe.earthquake.activities.MainActivity;
import com.talvetor.xhafe.earthquake.start.AppStart;
import com.talvetor.xhafe.earthquake.stubs.ProviderServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does, with the provider stand-in running, and waits. */
public final class Launch {

    private Launch() {
    }

    public static ActivityController<MainActivity> main(Intent intent) throws Exception {
        ProviderServer.startAndRedirect();
        ProviderServer.setFailing(false);
        resetStatics();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    public static ActivityController<MainActivity> main() throws Exception {
        return main(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper until the AsyncTasks and the looper are idle. */
    public static void settle() throws InterruptedException {
        AppStart.settle();
    }

    /** MainActivity keeps its state in static fields, which outlive one test in the same sandbox. */
    private static void resetStatics() throws Exception {
        MainActivity.IS_SEARCH_ACTIVE = false;
        MainActivity.SEARCH_QUERY = "";
        MainActivity.TIMESTAMP = "";
        MainActivity.IS_LOADING = true;
        MainActivity.IS_NETWORK_AVAILABLE = true;
        for (String name : new String[]{"isSimpleSearch", "isDateChanged", "isFirstDateSelected"}) {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }
}
