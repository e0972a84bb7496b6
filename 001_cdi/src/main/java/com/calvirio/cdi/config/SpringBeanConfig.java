/*
 * Defines the softFilePoolTaskExecutor bean. A thread pool is built only when some configured task
 * runs in increment or firstfull mode. The pool is also stored in FileLineSorter's static field,
 * so that class can reach it without injection.
 */
package com.calvirio.cdi.config;

import com.calvirio.cdi.core.CdiMode;
import com.calvirio.cdi.core.FileLineSorter;
import com.calvirio.cdi.core.InitializeCdiServer;
import com.calvirio.cdi.properties.CdiProperties;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class SpringBeanConfig {

    @Autowired
    InitializeCdiServer initializeCdiServer;

    @Bean(name = "softFilePoolTaskExecutor")
    public Executor threadPoolTaskExecutor() {

        // Tasks are scanned in map iteration order, and the method returns on the first match, so
        // at most one pool is built however many tasks qualify. If none qualifies, the bean is
        // null and FileLineSorter's field is left unchanged.
        for(CdiProperties.Task task : initializeCdiServer.getServerContext().getTaskMap().values()){
            if(CdiMode.INCREMENT.getName().equals(task.getCdiMode()) || CdiMode.FIRSTFULL.getName().equals(task.getCdiMode())){
                AtomicInteger SEQUENCE = new AtomicInteger(0);

                ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
                // The pool has a fixed size equal to the available processors; for example, 8
                // cores give 8 core and 8 max threads.
                executor.setCorePoolSize( Runtime.getRuntime().availableProcessors());
                executor.setMaxPoolSize( Runtime.getRuntime().availableProcessors());
                executor.setKeepAliveSeconds(0);
                // The counter is created fresh each time, so the prefix is soft-file-worker-0 and
                // Spring appends each thread's own number.
                executor.setThreadNamePrefix("soft-file-worker-"+Integer.toString(SEQUENCE.getAndIncrement()));
                // AbortPolicy makes a rejected submission throw RejectedExecutionException instead
                // of running on the caller's thread.
                executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
                executor.initialize();

                FileLineSorter.softFilePoolTaskExecutor = executor;
                return executor;
            }
        }
        return null;

    }
}
