package de.galrefen.companion;

import android.content.Context;

import java.io.File;

import farmrecords.FarmRecordsServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): the stand-in server from stubs/ on 127.0.0.1, and MainActivity in
 * Robolectric with ApiClient pointed at it; prints what the first screen shows. Its name keeps it
 * out of the test run.
 */
public class StartApp extends AppTest {
    @Test public void start() throws Exception {
        server = FarmRecordsServer.start(new File("stubs/farm-records.json"), Integer.getInteger("port", 0));
        RuntimeEnvironment.getApplication().getSharedPreferences("api", Context.MODE_PRIVATE).edit()
                .putString("baseUrl", server.url()).commit();
        launch();
        System.out.println("Farm records stand-in: " + server.url() + "\nField Companion, first screen:\n" + screen());
    }
}
