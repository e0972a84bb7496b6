/*
 * Prepares the CDI server when Spring creates this component, and starts it on request. The
 * constructor creates the history and extraction tables when cdi.switch is set, loads
 * CdiProperties from a file named cdi next to length.properties, and builds the
 * GenericCdiServerContext. It then stores that context in a static field of IntegrateTask. start
 * creates a GenericCdiServer and runs it with the services, that context and ftpMaxLogin.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.GenericCdiServer;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.CdiService;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.util.ReadConfig;
import com.calvirio.cdi.util.Utils;

import java.io.File;

import lombok.Data;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Data
public class InitializeCdiServer {

    private static final Logger log = LogManager.getLogger(InitializeCdiServer.class);

    private GenericCdiServer cdiServer;
    private GenericCdiServerContext serverContext;
    private CdiService cdiService;
    private StoreService storeService;
    private CdiProperties cdiProperties;
    /**
     * The constructor does not set this field, so it stays 0 unless the Lombok-generated setter is
     * called before start.
     */
    private int ftpMaxLogin;
    ApplicationContext applicationContext;

    @Autowired
    public InitializeCdiServer(Environment environment, CdiService cdiService, ApplicationContext applicationContext, StoreService storeService) throws Exception {
        this.cdiService = cdiService;
        this.storeService = storeService;

        // If the property is absent it defaults to false, and no tables are created.
        if (environment.getProperty("cdi.switch", Boolean.class, false)) {
            // 创建history收集表
            storeService.createHistory();
            // 创建cdi抽取表
            cdiService.createTable();
        }

        // 创建服务端上下文信息
        PropertiesConfiguration p = new PropertiesConfiguration("length.properties");
        // The cdi file is read from the same directory as length.properties, and its text is
        // converted to CdiProperties by Utils.stringToItem.
        cdiProperties = Utils.stringToItem(ReadConfig.read(new File(p.getFile().getParent(), "cdi")), CdiProperties.class);
        this.serverContext = new GenericCdiServerContext(cdiProperties, cdiService, storeService, environment.getProperty("cdi.quickSort", Boolean.class, false));
        // This is a static field, so creating another instance replaces the context stored there.
        IntegrateTask.genericCdiServerContext = this.serverContext;

        this.applicationContext = applicationContext;
    }

    public void start() throws Exception {
        // Each call creates a new server and replaces the one held in cdiServer.
        cdiServer = new GenericCdiServer();
        cdiServer.start(cdiService, serverContext, storeService, ftpMaxLogin);
    }

}
