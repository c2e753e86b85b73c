package com.pelnedor.mobilekassev2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start: runs MainActivity with the device stand-ins and plays the Dart side from a file of
 * calls (-Dcalls=FILE), one a line, printing each answer, each event and each call native code
 * makes to Dart. Not part of the normal test run (see README).
 *   CHANNEL METHOD [JSON-ARGUMENTS] | listen CHANNEL | cancel CHANNEL | broadcast ACTION [JSON-EXTRAS] | await TEXT
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "start/calls.txt")),
                StandardCharsets.UTF_8);
        // the start's Orderman host listens on a fixed port, so that a call file can name it
        System.setProperty("orderman.port", System.getProperty("orderman.port", "47110"));
        App app = App.start();
        int printed = 0;
        int sinceCall = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            if (!parts[0].equals("await")) sinceCall = app.toDart.size();
            switch (parts[0]) {
                case "listen":
                    if (!app.listen(parts[1])) System.out.println("  no stream handler");
                    break;
                case "cancel":
                    if (!app.cancel(parts[1])) System.out.println("  no stream handler");
                    break;
                case "broadcast":
                    app.broadcast(parts[1], parts.length > 2 ? (Map<String, Object>) Json.parse(parts[2]) : null);
                    break;
                case "await": // await TEXT: waits (bounded) until an event or call to Dart since the last call holds TEXT
                    int from = sinceCall;
                    String text = line.substring("await".length()).trim();
                    if (!app.waitFor(() -> {
                        List<String> seen = new ArrayList<>(app.toDart);
                        return String.join("\n", seen.subList(from, seen.size())).contains(text);
                    })) System.out.println("  nothing came");
                    break;
                default:
                    if (parts.length < 2) {
                        System.out.println("  ? CHANNEL METHOD [JSON-ARGUMENTS]");
                        continue;
                    }
                    System.out.println("  " + app.call(parts[0], parts[1],
                            parts.length > 2 ? Json.parse(parts[2]) : null));
            }
            synchronized (app.toDart) {
                for (; printed < app.toDart.size(); printed++) System.out.println("  <- " + app.toDart.get(printed));
            }
        }
        app.stop();
    }
}
