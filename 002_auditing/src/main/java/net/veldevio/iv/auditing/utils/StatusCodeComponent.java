/*
 * Once Spring injects the Environment, which includes api_messages.properties, this hands it to a
 * static field in StatusCodeReader, so its static message lookups only work after this bean
 * initialises.
 */
package net.veldevio.iv.auditing.utils;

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

    /**
     * setting environment as static
     */
    @PostConstruct
    public void init(){
        StatusCodeReader.setEnvironment(environment);
    }

}
