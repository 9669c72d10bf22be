package com.ellavio.medtrans;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in dispatch server (stubs/) in its own process on a free loopback port, and
 * keeps what it prints so that a test can read what the server received and changed.
 */
public class StandIn {
    private final Process process;
    private final List<String> lines = new ArrayList<>();
    private int port;

    public StandIn() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "-Dport=0", "-Dkeystore=" + System.getProperty("stub.keystore"),
                "-Dseed=stubs/seed.txt", "-cp", "target/test-classes", "dispatch.StandInServer")
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[stand-in] " + line);
                    synchronized (lines) {
                        lines.add(line);
                        if (line.startsWith("listening on port ")) port = Integer.parseInt(line.substring(18));
                        lines.notifyAll();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        synchronized (lines) {
            for (int tries = 0; port == 0 && tries < 100; tries++) lines.wait(200);
        }
        if (port == 0) throw new IllegalStateException("the stand-in server did not start: " + lines);
    }

    public String domain() {
        return "localhost:" + port;
    }

    /** True when the server has printed a line that contains every one of the parts. */
    public boolean printed(String... parts) {
        synchronized (lines) {
            for (String line : lines) {
                boolean all = true;
                for (String part : parts) all &= line.contains(part);
                if (all) return true;
            }
            return false;
        }
    }

    /** How many printed lines contain the text. */
    public int count(String part) {
        synchronized (lines) {
            return (int) lines.stream().filter(line -> line.contains(part)).count();
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
