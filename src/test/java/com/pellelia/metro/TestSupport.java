package com.pellelia.metro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import wmata.WmataApiServer;

/** Points the app at a WMATA replacement on this machine and waits for its fetches. */
final class TestSupport {

    static final File SAMPLE = new File("stubs/wmata/sample");

    static WmataApiServer serve(File folder) throws IOException {
        WmataApiServer server = new WmataApiServer(folder, 0);
        System.setProperty("wmata.api", server.getBaseUrl());
        return server;
    }

    /** Points the app at a port of this machine where nothing answers. */
    static void refuse() throws IOException {
        serve(SAMPLE).stop();
    }

    /** A data folder with these trains and incidents (the insides of the JSON arrays). */
    static File data(String trains, String incidents) throws IOException {
        File folder = Files.createTempDirectory("wmata").toFile();
        write(folder, trains, incidents);
        return folder;
    }

    static void write(File folder, String trains, String incidents) throws IOException {
        Files.writeString(new File(folder, "trains.json").toPath(), "{\"Trains\":[" + trains + "]}");
        Files.writeString(new File(folder, "incidents.json").toPath(), "{\"Incidents\":[" + incidents + "]}");
    }

    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("settled", done.getAsBoolean());
    }

    /** Waits until the activity's fetch has ended. */
    static void settle(Activity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress);
        settle(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** Each list row's station name, or its text where it has none (headings). */
    static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.name);
            rows.add(name != null ? name.getText().toString()
                    : row instanceof TextView ? ((TextView) row).getText().toString() : "");
        }
        return rows;
    }

    static View row(ListView list, String name) {
        return list.getAdapter().getView(rows(list).indexOf(name), null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
