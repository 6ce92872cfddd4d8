/*
 * Registers the probe controller package for component scanning, so its endpoints load alongside
 * this configuration.
 */
package com.calnelor.xprobe.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("com.calnelor.xprobe.spring.controller")
public class ProbeAutoConfiguration {
}
