/*
 * Exposes a fresh WebClient.Builder as a Spring bean that other components can inject to build
 * reactive HTTP clients.
 */
package co.zw.cabs.accounts.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {
	@Bean
    public WebClient.Builder webClientBuilder() {
        return WebClient.builder();
    }
}
