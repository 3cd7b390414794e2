/*
 * Boots the Spring application with Feign clients, caching and asynchronous execution turned on.
 * Once startup has finished, it logs this host's IP address and names, followed by a banner.
 */
package net.veldevio.iv.mfa;

import java.net.Inet4Address;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableFeignClients
@EnableCaching
@EnableAsync
public class MFAApplication {

	private static Logger log = LoggerFactory.getLogger(MFAApplication.class);

	public static void main(String[] args) {
		// run returns only after the context has started, so the host details and banner are
		// logged after startup; if startup throws, none of them are logged.
		SpringApplication.run(MFAApplication.class, args);
		try {
			// Each line calls getLocalHost again, so the local name is looked up three times, and
			// getCanonicalHostName may add a reverse lookup.
			log.info("Host Address: {}", Inet4Address.getLocalHost().getHostAddress());
			log.info("Host Name: {}", Inet4Address.getLocalHost().getHostName());
			log.info("Canonical Host Name: {}", Inet4Address.getLocalHost().getCanonicalHostName());

			log.info("__________________________________________________________________________________________________________________________________________________________________");

			log.info("____________________________________________________________ *** SERVER STARTED SUCCESSFULLY *** _________________________________________________________________");

			log.info("__________________________________________________________________________________________________________________________________________________________________");
		} catch (UnknownHostException e) {
			// If the local host name cannot be resolved, the stack trace is printed and the banner
			// is skipped, but the already started application keeps running.
			e.printStackTrace();
		}
	}
}
