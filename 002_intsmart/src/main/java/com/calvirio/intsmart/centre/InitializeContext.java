/*
 * Builds, at Spring startup, one shared bean that gathers the injected collaborators and reads
 * settings from the Environment. Lombok exposes every field through generated getters and setters.
 * When cdi.switch is on, it configures and starts the CDI server, and it then loads a draft-4 JSON
 * schema. Afterwards it takes the server context and hands itself to a SqlProvider. On Windows
 * with tray.switch on, it also opens a tray frame.
 */
package com.calvirio.intsmart.centre;

import com.calvirio.cdi.core.FileLineSorter;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.InitializeCdiServer;
import com.calvirio.cdi.core.IntegrateTask;
import com.calvirio.cdi.ftp.FtpServerWrap;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.sftp.SftpServerWrap;
import com.calvirio.cdi.util.ReadConfig;
import com.calvirio.intsmart.configuration.DbProperties;
import com.calvirio.intsmart.exception.GlobalExceptionHandler;
import com.calvirio.intsmart.handler.ServerHandler;
import com.calvirio.intsmart.mapper.IntSmartMapper;
import com.calvirio.intsmart.model.database.SqlProvider;
import com.calvirio.intsmart.tray.IntegrationFrame;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;

import java.io.File;

import javax.annotation.Resource;

import lombok.Data;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
@Configuration
@Data
public class InitializeContext {
    private static final Logger log = LogManager.getLogger(InitializeContext.class);
    private GenericCdiServerContext serverContext;
    private ServerHandler serverHandler;
    private FtpServerWrap ftpServer;
    private SftpServerWrap sftpServer;
    private InitializeCdiServer initializeCDIServer;
    private IntSmartMapper intSmartMapper;
    private IntegrateTask integrateTask;
    private DbProperties dbProperties;
    JsonSchema prismartSchema;
    private StoreService storeService;
    /**
     * False unless cdi.switch reads "true" in any letter case, because parseBoolean gives false
     * for a missing property.
     */
    private boolean cdiSwitch;
    /**
     * Defaults to 8 when handler.ThreadNum is not set.
     */
    private int handlerThreadNum;
    /**
     * Field injection runs after the constructor, so this field and databasePoolExecutor are still
     * null while the constructor runs.
     */
    @Value(value = "${cdi.sync}")
    private Boolean integrationSync;
    @Resource(name = "databasePoolExecutor")
    private ThreadPoolTaskExecutor databasePoolExecutor;
    @Autowired
    InitializeContext(InitializeCdiServer initializeCDIServer, IntSmartMapper intSmartMapper, IntegrateTask integrateTask, Environment environment, DbProperties dbProperties) throws Exception{
        GlobalExceptionHandler.register();
        this.initializeCDIServer = initializeCDIServer;
        // The store service is taken from the CDI server once here and is not refreshed later.
        this.storeService = initializeCDIServer.getStoreService();
        this.intSmartMapper = intSmartMapper;
        this.integrateTask = integrateTask;
        this.dbProperties = dbProperties;
        this.handlerThreadNum=environment.getProperty("handler.ThreadNum",Integer.class,8);
        // Any failure in CDI start or schema loading is only logged. Construction continues, and
        // prismartSchema stays null if the schema was not loaded.
        try {
            cdiSwitch = Boolean.parseBoolean(environment.getProperty("cdi.switch"));
            if(cdiSwitch) {
                // These settings are applied before start(), so they are in place when the server
                // starts; the FileLineSorter values are static and affect every sorter.
                this.initializeCDIServer.setFtpMaxLogin(environment.getProperty("cdi.ftpMaxLogin", Integer.class, 10));
                FileLineSorter.sortThreadNum = environment.getProperty("cdi.sortThreadNum", Integer.class, 5);
                FileLineSorter.sortInterval = environment.getProperty("cdi.sortInterval", Long.class, 500L);
                FileLineSorter.FRAGMENT_LINES = environment.getProperty("cdi.fragmentLines",Integer.class,1000);
                this.initializeCDIServer.start();
            }
            // jsonschema.json is read from the directory that holds length.properties
            PropertiesConfiguration p = new PropertiesConfiguration("length.properties");
            prismartSchema = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V4).getSchema(ReadConfig.read(new File(p.getFile().getParent(),"jsonschema.json")));
        }catch (Exception e){
            log.error("start cdi ftp failed : {}",e.getMessage(),e);
        }
        // Read even when the switch is off or start() threw, so it holds whatever the server
        // returns in that state.
        this.serverContext = this.initializeCDIServer.getServerContext();
        // The provider gets this bean mid-construction: fields set above are filled, but the
        // injected @Value and @Resource fields are not.
        new SqlProvider(this);
        // Runs only when tray.switch parses true and os.name starts with "windows" in any case,
        // e.g. "Windows 10".
        if(Boolean.parseBoolean(environment.getProperty("tray.switch"))&&System.getProperty("os.name").toLowerCase().startsWith("windows")){
            try {
                // Set before the frame is built, because AWT checks java.awt.headless when it
                // first decides on headless mode; any failure is logged and construction
                // continues.
                System.setProperty("java.awt.headless", "false");
                new IntegrationFrame();
            } catch (Exception e){
                log.error("logo init error with message {}" , e+e.getMessage());
            }
        }
    }

}
