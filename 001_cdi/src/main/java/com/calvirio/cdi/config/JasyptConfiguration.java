/*
 * Registers a StringEncryptor bean named customEncryptor, backed by the custom Encryptor class, at
 * highest precedence. Spring can then inject it wherever a StringEncryptor is required.
 */
package com.calvirio.cdi.config;

import com.calvirio.cdi.crypt.Encryptor;

import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@Order(Ordered.HIGHEST_PRECEDENCE)
public class JasyptConfiguration {
    private static final Logger log = LoggerFactory.getLogger(JasyptConfiguration.class);

    @Bean
    public StringEncryptor customEncryptor(){
        log.info("Creating customEncryptor bean");
        // Spring's default singleton scope means this Encryptor is created once per context.
        return  new Encryptor();// 调用自定义加密类
    }
    

}
