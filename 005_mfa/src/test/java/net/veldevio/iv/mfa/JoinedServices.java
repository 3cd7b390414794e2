/*
 * Picks the ports and starts, once, the three helper processes that JoinedServiceTest points the
 * application at. The static fields are first touched when the tests' dynamic properties read
 * DB_PORT and the other ports. So the processes are launched and their ports are open by the time
 * the application resolves those properties. Tests read what the stubs program printed through
 * stubsOutput.
 */
package net.veldevio.iv.mfa;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the db and auditing services and the stubs program from their built jars, each on a free port,
 * once for all tests; they stop with the test JVM.
 */
final class JoinedServices {

    /**
     * Static fields initialise in text order, so all three ports exist before the static block
     * below uses them.
     */
    static final int DB_PORT = freePort();
    static final int AUDITING_PORT = freePort();
    static final int STUBS_PORT = freePort();
    /**
     * A temporary file that collects the stubs process's merged output; the other two services log
     * under target instead.
     */
    static final File STUBS_OUTPUT;

    static {
        try {
            STUBS_OUTPUT = File.createTempFile("stubs", ".log");
            List<Process> processes = new ArrayList<>();
            // The jar paths are relative to the working directory, so the sibling modules must be
            // built and the tests run from 005_mfa.
            processes.add(start("../003_db/target/db.jar", DB_PORT, new File("target/db.log"), "--eureka.client.enabled=false"));
            processes.add(start("../002_auditing/target/auditing.jar", AUDITING_PORT, new File("target/auditing.log"),
                    "--eureka.client.register-with-eureka=false", "--eureka.client.fetch-registry=false"));
            processes.add(start("../stubs/target/stubs.jar", STUBS_PORT, STUBS_OUTPUT));
            // The hook is added before the waits, so the processes are still destroyed if a port
            // never opens and the JVM exits on the failure.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroy)));
            // All three processes already start in parallel, so waiting on them one after another
            // costs little more than the slowest start.
            for (int port : new int[] {DB_PORT, AUDITING_PORT, STUBS_PORT})
                awaitPort(port);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("the joined services did not start", e);
        }
    }

    private JoinedServices() {
    }

    static String url(int port) {
        return "http://localhost:" + port;
    }

    /** What the stubs program printed so far: the e-mails and push notifications it stood in for. */
    static String stubsOutput() throws IOException {
        return new String(Files.readAllBytes(STUBS_OUTPUT.toPath()), StandardCharsets.UTF_8);
    }

    private static Process start(String jar, int port, File output, String... settings) throws IOException {
        // Runs the java of the current JVM, caps each heap at 256 MB, and passes the port and
        // settings as Spring Boot command-line arguments.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Xmx256m",
                "-jar", jar, "--server.port=" + port));
        command.addAll(Arrays.asList(settings));
        // Standard error is merged into standard output, and both replace whatever the file held
        // before.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    private static void awaitPort(int port) throws InterruptedException {
        // Tries a TCP connect with a 500 ms timeout, sleeping 500 ms after each failure, for up to
        // 120 seconds; the first successful connect counts as started.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("localhost", port), 500);
                return;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("nothing answers on port " + port);
    }

    private static int freePort() {
        // Port 0 makes the system pick a free port; the socket closes on return, leaving the port
        // for the service.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
