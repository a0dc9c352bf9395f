package com.quatatec.sms;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;

/**
 * Mapper interfaces are picked up from com.quatatec.message.mappers, a package outside this class's
 * own, so it must be named explicitly here.
 */
@MapperScan("com.quatatec.message.mappers")
@SpringBootApplication
@EnableDiscoveryClient
public class MessageSMSApplication {

    public static void main(String[] args) {
        SpringApplication.run(MessageSMSApplication.class, args);
    }

}
