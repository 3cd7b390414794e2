/*
 * Loads api_messages.properties into the Spring environment as a bean. After injection, init hands
 * the Environment to StatusCodeReader's static field, so that static code can look up messages.
 */
package net.veldevio.iv.mfa.utils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:api_messages.properties")
public class StatusCodeComponent {

	@Autowired
	private Environment environment;

	@PostConstruct
	public void init() {
		StatusCodeReader.setEnvironment(environment);
	}

}
