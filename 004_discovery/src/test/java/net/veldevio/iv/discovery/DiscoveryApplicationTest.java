/*
 * Starts the discovery server on a random port and checks over real HTTP that its registry answers
 * with a JSON list of applications.
 */
package net.veldevio.iv.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import java.util.Collections;

/**
 * RANDOM_PORT runs a real server, which the autowired TestRestTemplate reaches through relative
 * paths.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class DiscoveryApplicationTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	void registryAnswersApps() {
		HttpHeaders headers = new HttpHeaders();
		// Asks for JSON so the body can be checked for the quoted "applications" key rather than
		// for an XML element.
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		ResponseEntity<String> apps = rest.exchange("/eureka/apps", HttpMethod.GET, new HttpEntity<>(headers), String.class);

		assertThat(apps.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(apps.getBody()).contains("\"applications\"");
	}
}
