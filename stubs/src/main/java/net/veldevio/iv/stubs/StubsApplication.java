package net.veldevio.iv.stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-ins for the outside servers that the MFA service calls: sign-in token introspection, e-mail templates,
 * the user directory and push notifications. None of them is part of the product.
 */
@SpringBootApplication
public class StubsApplication {

    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }
}
