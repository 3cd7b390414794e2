/*
 * Boots the Spring application that exposes the database REST endpoints, with encrypted property
 * support and a custom base class for every JPA repository. After startup it logs this machine's
 * address and names, then prints a banner.
 */
package net.veldevio.iv.db;

import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import java.net.Inet4Address;
import java.net.UnknownHostException;

import net.veldevio.iv.db.core.repo.BaseRepositoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The repositoryBaseClass setting makes each Spring Data repository proxy extend
 * BaseRepositoryImpl, which is what lets repositories declared on BaseRepository offer refresh,
 * flush and detach.
 */
@SpringBootApplication
@Configurable
@EnableEncryptableProperties
@EnableJpaRepositories(repositoryBaseClass = BaseRepositoryImpl.class)
public class DatabaseApplication {

    private static Logger log = LoggerFactory.getLogger(DatabaseApplication.class);

    public static void main(String[] args) {
        // run returns only once the context has started, and it throws if startup fails, so the
        // host logging and banner below never appear for a failed start.
        SpringApplication.run(DatabaseApplication.class, args);
        // Each of the three log lines does its own getLocalHost lookup; if any lookup throws
        // UnknownHostException, the remaining lines and the banner are skipped and only the stack
        // trace is printed.
        try {
            log.info("Host Address: {}", Inet4Address.getLocalHost().getHostAddress());
            log.info("Host Name: {}", Inet4Address.getLocalHost().getHostName());
            log.info("Canonical Host Name: {}", Inet4Address.getLocalHost().getCanonicalHostName());
            System.out.println("__________________________________________________________________________________________________________________________________________________________________");
            System.out.println("____________________________________________________________ *** SERVER STARTED SUCCESSFULLY *** _________________________________________________________________");
            System.out.println("__________________________________________________________________________________________________________________________________________________________________");

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
}
