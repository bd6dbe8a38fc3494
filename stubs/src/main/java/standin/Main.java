// Part of the stand-in for the Paper server: runnable start; `java standin.Main <plugin.jar>`.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class Main {
    private Main() {
    }

    // Everything touching the server runs on one tick thread; stdin lines are handed to it.
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java standin.Main <plugin.jar>");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server(new File("."));
        Bukkit.setServer(server);
        server.createWorld("world");
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        // Unlike Paper, which loads each plugin jar found in its plugins folder, this start loads
        // only the single jar named as its one command-line argument.
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Main.class.getClassLoader());
        Plugin plugin = thread.submit(() -> server.loadPlugin(loader)).get();
        thread.scheduleAtFixedRate(() -> guarded(server, server::tick), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            String command = line;
            if (!command.isBlank()) thread.execute(() -> guarded(server, () -> server.dispatchCommand(server.getConsoleSender(), command)));
        }
        thread.submit(() -> server.getPluginManager().disablePlugin(plugin)).get();
        thread.shutdownNow();
        System.exit(0);
    }

    // A failure is logged instead of being swallowed by the executor (or stopping the ticks).
    private static void guarded(Server server, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException failure) {
            server.getLogger().log(Level.SEVERE, "Uncaught failure on the tick thread", failure);
        }
    }
}
