/*
 * Starts the Spring Boot application, which also runs as a Eureka service registry server, then
 * logs the local host's address, name and canonical name followed by a startup banner. The host
 * details are logged only after the application context is up, since SpringApplication.run returns
 * only once startup has finished.
 */
package net.veldevio.iv.auditing;

import java.net.Inet4Address;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;

@SpringBootApplication
@EnableEurekaServer
public class AuditApplication {

    /**
     * Static so that main can use it before any instance exists.
     */
    private static Logger log = LoggerFactory.getLogger(AuditApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(AuditApplication.class, args);

        // If the local host name cannot be resolved, the stack trace is printed and the banner is
        // skipped, but the server started above keeps running.
        try {
            log.info("Host Address: {}", Inet4Address.getLocalHost().getHostAddress());
            log.info("Host Name: {}", Inet4Address.getLocalHost().getHostName());
            // Each getLocalHost call resolves the host again.
            log.info("Canonical Host Name: {}", Inet4Address.getLocalHost().getCanonicalHostName() );
            log.info("__________________________________________________________________________________________________________________________________________________________________");
            log.info("____________________________________________________________ *** SERVER STARTED SUCCESSFULLY *** _________________________________________________________________");
            log.info("__________________________________________________________________________________________________________________________________________________________________");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
}
