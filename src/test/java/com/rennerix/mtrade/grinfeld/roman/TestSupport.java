/*
 * Gathers the helpers the Robolectric tests share to drive the app from the test thread: the main
 * looper advances only when a helper idles it, so waitFor alternates looper runs with short sleeps
 * while background threads work. openMain saves the forced answer code and accepts the policy
 * before building MainActivity; openMainWithData and VisitTest's helpers build on it.
 * importReferenceData chains FileDownloadTask, the unzip and ImportTask, waiting on one
 * AtomicReference between them, and runStartedServices runs the IntentServices Robolectric only
 * records.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app behind the activation check, background work, started services. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Application of the running test, so the helpers need no context argument.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** AsyncTasks run at once on the calling thread; their results are posted to the main looper. */
    public static void inlineAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Runs the main looper until the condition holds (background threads keep running meanwhile). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds in all; past that the test fails with the description given, e.g. "timed
        // out waiting for client list".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // Each round runs what is posted to the main looper, then sleeps 20 ms so worker
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the step that met the condition posted, so callers see its
        // follow-up work done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts MainActivity behind the activation check, with the policy accepted. The test class
     * must name ShadowDeviceCodes in its @Config: the test forces the check, no code is computed.
     */
    public static ActivityController<MainActivity> openMain() {
        // Saved as the answer code; ShadowDeviceCodes makes the expected code the same string, so
        // the check passes.
        AppUtils.putPrefString(app(), R.string.pref_unswerCode, ShadowDeviceCodes.PASS);
        AppConfig.acceptPrivacyPolicy(app());
        // setup runs create, start, postCreate, resume and visible; the idle after it runs what
        // those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** openMain, then the reference data imported (importReferenceData). */
    public static MainActivity openMainWithData() {
        MainActivity main = openMain().get();
        importReferenceData();
        return main;
    }

    /** Opens a drawer item of MainActivity and runs the change of screen. */
    public static void drawer(MainActivity main, int id) {
        android.view.MenuItem item = ((com.google.android.material.navigation.NavigationView)
                main.findViewById(R.id.nav_view)).getMenu().findItem(id);
        // Calls the selection handler directly instead of tapping the drawer.
        main.onNavigationItemSelected(item);
        // executePendingTransactions returns true while it still had transactions to run, so this
        // loops until the screen change has fully gone through.
        waitFor("screen", () -> !main.getFragmentManager().executePendingTransactions());
    }

    /** The client list page that the clients tabs show (the first page the pager has resumed). */
    public static com.rennerix.mtrade.grinfeld.roman.fragments.ClientSelectFragment clientsPage(android.app.Fragment tabs) {
        // The order of getFragments decides which page is returned when several are resumed; a tab
        // with no resumed client list fails the test.
        for (android.app.Fragment f : tabs.getChildFragmentManager().getFragments())
            if (f instanceof com.rennerix.mtrade.grinfeld.roman.fragments.ClientSelectFragment && f.isResumed())
                return (com.rennerix.mtrade.grinfeld.roman.fragments.ClientSelectFragment) f;
        throw new AssertionError("no client list in " + tabs);
    }

    /** A local port that nothing listens on. */
    public static int closedPort() throws java.io.IOException {
        // Port 0 lets the system pick a free port; the socket closes on return, so the port is
        // unused when handed back.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The row of the client with this code in a client list, once the list is loaded. */
    public static int clientRow(android.widget.ListView clients, String code) {
        // The adapter is set and filled later on the main looper, so this first waits for a
        // non-empty list.
        waitFor("clients", () -> clients.getAdapter() != null && clients.getAdapter().getCount() > 0);
        for (int i = 0; i < clients.getAdapter().getCount(); i++)
            if (((com.rennerix.mtrade.grinfeld.roman.entity.Client) clients.getAdapter().getItem(i)).getCode().equals(code))
                return i;
        throw new AssertionError("no client " + code);
    }

    /** Runs each IntentService the app has started so far (Robolectric does not run them itself). */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty, and also picks up services started while earlier ones ran.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // create, handleIntent and destroy run the service's work on the test thread before
            // the next intent is taken.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        }
        // Idles the main looper so results the services posted are handled before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the reference tables as the download and import do: FileDownloadTask fetches the FILES zip from the stand-in
     * server, the zip is unpacked and ImportTask reads R.array.list_files into the tables (cleared first).
     * Uses manager M01 of stubs/server/data.txt (exclusive prefix AB) unless a manager code is set.
     */
    public static void importReferenceData() {
        // A manager code is filled in only when none is set, so tests that set one first keep it;
        // the exclusive prefix is written together with it.
        if (AppUtils.getPrefString(app(), R.string.pref_codeManager).isEmpty()) {
            AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
            AppUtils.putPrefString(app(), R.string.pref_exclusive, "AB");
        }
        // Reloaded so AppConfig picks up the settings just written.
        AppConfig.reload(app());
        // A plain activity serves as the tasks' context and gives AppConfig the data folder.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        String dir = AppConfig.getInstance(activity).getDataDir();
        // Both task callbacks store a non-null value here; waitFor polls it for the end of each
        // step.
        java.util.concurrent.atomic.AtomicReference<Object> done = new java.util.concurrent.atomic.AtomicReference<>();
        com.rennerix.mtrade.grinfeld.roman.background.FileDownloadTask download =
                new com.rennerix.mtrade.grinfeld.roman.background.FileDownloadTask(activity, done::set);
        download.execute("FILES");
        waitFor("FILES download", () -> done.get() != null);
        // unzip returns false on failure; the download's error message then goes into the failure
        // text.
        if (!AppUtils.unzip(dir, dir, "FILES.zip"))
            throw new AssertionError("FILES download/unzip failed: " + download.getErrorMessage());
        // Cleared so the import wait below does not pass at once on the download's value.
        done.set(null);
        com.rennerix.mtrade.grinfeld.roman.background.ImportTask task =
                new com.rennerix.mtrade.grinfeld.roman.background.ImportTask(activity, done::set);
        task.setClearBeforeImport(true);
        task.execute(activity.getResources().getStringArray(R.array.list_files));
        waitFor("import", () -> done.get() != null);
        try {
            // task.get returns the import's result after the wait; false fails the test.
            if (!task.get())
                throw new AssertionError("ImportTask failed");
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            throw new AssertionError(e);
        }
    }
}
