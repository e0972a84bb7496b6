/*
 * Starts the Spring application and, when start is called with the services and server context,
 * connects incoming files to an UploadedFileProcessor. Files arrive one of two ways, chosen by the
 * system's FTP switch. Either an embedded FTP server passes uploads to a FileUploadedListener, or
 * a directory monitor polls the message directory every five seconds for message files and passes
 * them to a MsgFileListener. Both paths feed the same processor. start then logs the effective
 * configuration. stop shuts down whichever intake start created and drops the processor and
 * listener references.
 */
package com.calvirio.cdi;

import com.calvirio.cdi.core.Constant;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.UploadedFileProcessor;
import com.calvirio.cdi.ftp.FtpServerWrap;
import com.calvirio.cdi.listener.FileUploadedListener;
import com.calvirio.cdi.listener.MsgFileListener;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.CdiService;
import com.calvirio.cdi.service.StoreService;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.calvirio")
@MapperScan({"com.calvirio.cdi.dao", "com.calvirio.intsmart.mapper"})
public class GenericCdiServer {
    private static final Logger log = LogManager.getLogger(GenericCdiServer.class);

    private FtpServerWrap ftpServer;

    private UploadedFileProcessor processor;

    private FileUploadedListener listener;

    private FileAlterationMonitor monitor ;

    // The processor and listener are built before the intake is chosen, so both intake paths share
    // them.
    public void start(CdiService cdiService, GenericCdiServerContext serverContext, StoreService storeService, int ftpMaxLogins) throws Exception {
        processor = new UploadedFileProcessor(4, serverContext, cdiService, storeService);
        listener = new FileUploadedListener(serverContext, processor);

       // Each call sets only one of ftpServer or monitor; the other stays null, and stop relies on
       // that.
       if(serverContext.getCdiSystem().isCdiFtpSwitch()){
           ftpServer = new FtpServerWrap(serverContext.getCdiFtpAddress());
           ftpServer.start(serverContext.getFtpUsersPropertiesFile(), listener, ftpMaxLogins);
       }else{
           //文件监控间隔
           long intervalTime = TimeUnit.SECONDS.toMillis(5);
           // The filter accepts only regular files whose names end in Constant.MSG_SUFFIX, so
           // directories and other files in the message directory never reach MsgFileListener.
           FileAlterationObserver observer = new FileAlterationObserver(
                   serverContext.getMsgDir(),
                   FileFilterUtils.and(FileFilterUtils.fileFileFilter(),FileFilterUtils.suffixFileFilter(Constant.MSG_SUFFIX)));

           observer.addListener(new MsgFileListener(serverContext,processor));

           //添加到监视器中
           monitor = new FileAlterationMonitor(intervalTime, observer);
           try {
               // If the monitor fails to start, the JVM exits with status -1 instead of running
               // with no way to receive files.
               monitor.start();
           } catch (Exception e) {
               log.error("create local dir monitor error : {}", e.getMessage(), e);
               System.exit(-1);
           }
       }

        Map<String, Map<String, CdiProperties.Field>> map = serverContext.getTaskServerFieldsNameMap();

        log.info("================================================================================");
        log.info("Calvirio CDI Springboot Stater");
        log.info("version: 4.0.0");
        log.info("locale=" + serverContext.getLocale());
        log.info("charset=" + serverContext.getCdiSystem().getCharset());
        log.info("timezone=" + serverContext.getTimeZone().getDisplayName());
        log.info("rootDirectory=" + serverContext.getRootDir().getAbsolutePath());
        log.info("temporaryDirectory=" + serverContext.getTemporaryDir().getAbsolutePath());
        log.info("ftpServerAddress=" + serverContext.getCdiFtpAddress());

        StringBuilder sb = new StringBuilder();

        // The store code map and the field map may each be null; each is logged only when present,
        // so a null map logs just its header.
        if(serverContext.getTaskServerStoreCodeMap()!=null)
            for(Map.Entry<String, Map<String, CdiProperties.Store>> stringMapEntry :  serverContext.getTaskServerStoreCodeMap().entrySet()){
                // Each entry prints through Map.Entry's toString, giving the task name, an equals
                // sign and its store map, one per line.
                sb.append(stringMapEntry).append('\n');
            }

        log.info("ftpUsers=\n" + sb);
        log.info("--------------------------------------------------------------------------------");
        log.info("fieldsNameMap= ");
        if(map!=null)
            map.forEach((taskName, fields) -> {
                log.info(taskName + " :");
                fields.forEach((calvirioField, field) -> {
                    // A blank date format is left out, so a field logs as "name : customerField"
                    // or as "name : customerField : format".
                    String dateFormat = StringUtils.isBlank(field.getDateFormat()) ? "" : " : " + field.getDateFormat();
                    log.info(calvirioField + " : " + field.getCustomer() + dateFormat);
                });
            });

        log.info("--------------------------------------------------------------------------------");

    }

    // The null checks let stop run even when start chose the other intake or never ran. If the
    // monitor fails to stop, the process exits with status -1.
    public void stop() throws FtpException {
        if(ftpServer !=null){
            ftpServer.stop();
        }
        processor = null;
        listener = null;

        if(monitor!= null){
            try {
                monitor.stop();
            } catch (Exception e) {
                log.error("stop local dir monitor error : {}", e.getMessage(), e);
                System.exit(-1);
            }
        }
    }

    /**
     * Main Thread Entry
     *
     * @param args -
     * @throws Exception -
     */
    public static void main(String[] args) throws Exception {
        // main runs only the Spring context; it does not call start.
        SpringApplication.run(GenericCdiServer.class, args);
    }
}
