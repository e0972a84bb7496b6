/*
 * Sends stored batch records for each store to remote servers over HTTP or HTTPS, spread across a
 * fixed pool of worker threads. A store code is hashed to one worker's queue. That worker pulls
 * the store's oldest unsent batches, posts each one, and deletes it once processBatchRecord
 * reports it finished. The queues and the lock are shared by all workers and by callers of touch()
 * and run(). Workers start as soon as the constructor builds them; start() then launches a thread
 * that queues every store, and stop() interrupts and joins the workers.
 */
package com.calvirio.cdi.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.CdiService;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.util.OkHttpClientWrap;
import com.calvirio.cdi.util.OkHttpsCertClientWrap;
import com.calvirio.cdi.util.OkHttpsClientWrap;
import com.calvirio.cdi.util.Utils;

import java.net.ConnectException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lombok generates getters, setters, toString, equals and hashCode over every instance field,
 * including the queues, threads and lock.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ServerSender implements Runnable {

    private static final Logger log = LogManager.getLogger(ServerSender.class);

    //key为客户门店编码, value为带客户端证书的okHttps客户端
    private Map<String, OkHttpsCertClientWrap> okHttpsCertClientWrapMap;

    private OkHttpsClientWrap okHttpsClientWrap;

    private OkHttpClientWrap okHttpClientWrap;

    /**
     * One minute in milliseconds. It is the wait after a failed batch before its store is queued
     * again, and also the wait after a too-many-requests reply before the same attempt is
     * repeated.
     */
    private final static long RETRY_INTERVAL = 60 * 1000;

    /**
     * Guards the check-and-add in submit(). It is a ReentrantLock, so checkKeyFromQueue can lock
     * again while submit() already holds it.
     */
    private Lock lock;

    private CdiProperties cdiProperties;

    /**
     * Read once from senderWorkerNum. It is the number of worker threads, the number of queues and
     * the modulus in submit(), so it must be at least one.
     */
    private int workers;

    /**
     * Thread that runs run() to queue every store; stop() only drops the reference to it.
     */
    private Thread integratorThread;

    private Processor[] processors;

    /**
     * Maps a worker index to that worker's queue of store codes waiting to be sent; each worker
     * reads only its own key.
     */
    private Map<Integer, LinkedBlockingDeque<String>> processorQueue = new HashMap<>();

    private CdiService cdiService;

    private StoreService storeService;

    // key为任务名, value为各服务地址是否使用客户端证书
    private Map<String, Map<String, Boolean>> useCertificateUrlMap;

    public ServerSender(
            CdiProperties cdiProperties,
            CdiService cdiService,
            StoreService storeService,
            OkHttpClientWrap okHttpClientWrap,
            OkHttpsClientWrap okHttpsClientWrap,
            Map<String, OkHttpsCertClientWrap> okHttpsCertClientWrap,
            final Map<String, Map<String, Boolean>> useCertificateUrlMap) {
        this.cdiService = cdiService;
        this.storeService = storeService;
        this.cdiProperties = cdiProperties;
        this.useCertificateUrlMap = useCertificateUrlMap;
        this.workers = cdiProperties.getCdiSystem().getSenderWorkerNum();
        this.lock = new ReentrantLock();
        // Queues are created before any Processor because each Processor's thread starts in its
        // constructor and reads its queue right away.
        for (int i = 0; i < workers; i++) {
            processorQueue.put(i, new LinkedBlockingDeque<String>());
        }
        processors = new Processor[workers];
        for (int i = 0; i < workers; i++) {
            processors[i] = new Processor(i);
        }
        this.okHttpClientWrap = okHttpClientWrap;
        this.okHttpsClientWrap = okHttpsClientWrap;
        this.okHttpsCertClientWrapMap = okHttpsCertClientWrap;

    }

    public void start() {
        // Workers ended by stop() start again.
        for (int i = 0; i < workers; i++) {
            if (!processors[i].thread.isAlive()) {
                processors[i] = new Processor(i);
            }
        }
        // The new thread runs run(), which queues every store code returned by the service.
        integratorThread = new Thread(this, "ServerReSender");
        integratorThread.start();
    }

    public void stop() throws InterruptedException {
        if (integratorThread != null) {
            integratorThread = null;
        }
        // Each worker ends at its next wait; start() submits every store again.
        for (Processor processor : processors) {
            // join waits for each worker in turn, so stop() returns only after every worker thread
            // has ended.
            processor.thread.interrupt();
            processor.thread.join();
        }
    }

    /**
     * Queues one store for sending without the full sweep in run(); a code already waiting is
     * ignored.
     */
    public void touch(String storeCode) {
        submit(storeCode);
    }

    @Override
    public void run() {
        // 获取门店列表并提交发送
        List<Map<String, Object>> storeList = cdiService.getStoreCodeList();
        // Each row must carry a non-null store_code, or toString throws and the remaining rows are
        // not queued.
        storeList.forEach(store -> submit(store.get("store_code").toString()));
    }

    private boolean checkKeyFromQueue(LinkedBlockingDeque<String> queue, String key) {
        lock.lock();
        try {
            // contains walks the deque, so the check takes longer as more stores are waiting.
            return queue.contains(key);
        } finally {
            lock.unlock();
        }
    }

    private void submit(String storeCode) {
        // The remainder lies between -(workers-1) and workers-1, so abs gives a valid index; for
        // example, a hashCode of -7 with three workers gives -1 and thus worker 1. The same code
        // always maps to the same worker, so one store is handled by one worker.
        Integer workerNum = Math.abs(storeCode.hashCode() % workers);
        // A store code that is already waiting is not queued a second time; the lock makes the
        // check and the add one step.
        lock.lock();
        try {
            // Only codes still waiting count. A store already taken by its worker can be queued
            // again while its batches are being sent, which gives it one more pass.
            if (!checkKeyFromQueue(processorQueue.get(workerNum), storeCode))
                processorQueue.get(workerNum).add(storeCode);
        } finally {
            lock.unlock();
        }
    }

    private boolean processBatchRecord(BatchRecord record, int i) {
        // The batch size is read from the JSON payload on every call, retries included, and is
        // later used as the sent or failed count.
        record.setAmount(JSON.parseObject(record.getData()).get(Constant.BATCH_SIZE).toString());
        String response = "";

        // i counts attempts already made: calls with 0, 1 and 2 send, and the call with 3 gives
        // up, so a batch answered with 1010 is posted at most three times.
        int loop = i + 1;
        if (loop > 3) {
            return false;
        }
        boolean flag = true;
        boolean useCertificate = false;

        String originalUrl = record.getServerUrl();
        // URLs without shopweb lose their last two path segments to form the key looked up in
        // useCertificateUrlMap; a URL ending in /api/v1/send is keyed by the part ending in /api.
        if (!record.getServerUrl().contains("shopweb")) {
            originalUrl = record.getServerUrl().substring(0, record.getServerUrl().lastIndexOf("/",
                    record.getServerUrl().lastIndexOf("/") - 1));
        }
        log.info("sending batch data to {} server url : [{}], batchId : [{}]",
            record.getStoreCode(), record.getServerUrl(), record.getBatchId());
        try {
            log.debug("request Body : {}", record.getData());

            // HTTPS is tested before HTTP because every HTTPS URL also starts with HTTP. A URL
            // with neither prefix posts nothing and leaves the response empty for the parsing
            // below.
            if (record.getServerUrl().toUpperCase().startsWith("HTTPS")) {
                // A task name missing from the map throws NullPointerException here, which the
                // general catch turns into a false result. An address missing under a known task
                // means no certificate.
                useCertificate = useCertificateUrlMap.get(record.getTaskName())
                        .get(originalUrl) == null ? false
                                : useCertificateUrlMap.get(record.getTaskName()).get(originalUrl);
                // 判断当前访问的地址是否需要client cert
                if (okHttpsCertClientWrapMap.containsKey(record.getCustomerStoreCode())
                        && useCertificate) {
                    // The certificate client is chosen only when one exists for the customer store
                    // code and the address is marked for it; otherwise the plain HTTPS client is
                    // used.
                    response = okHttpsCertClientWrapMap.get(record.getCustomerStoreCode())
                            .postJsonToURLByAkSk(record.getServerUrl(), record.getData(),
                                    cdiProperties.getCdiSystem().getCharset(),
                                    record.getCustomerStoreCode(), record.getStoreCode());
                }
                else {
                    response = okHttpsClientWrap.postJsonToURLByAkSk(record.getServerUrl(),
                            record.getData(), cdiProperties.getCdiSystem().getCharset(),
                            record.getCustomerStoreCode(), record.getStoreCode());
                }
                log.info("response body : {}", response);
            }
            else if (record.getServerUrl().toUpperCase().startsWith("HTTP")) {
                response = okHttpClientWrap.postJsonToURLByAkSk(record.getServerUrl(),
                        record.getData(), cdiProperties.getCdiSystem().getCharset(),
                        record.getCustomerStoreCode(), record.getStoreCode());
                log.info("response body : {}", response);
            }
        }
        catch (ConnectException ce) {
            flag = false;
            log.warn("send batch data to {} server failed due to cannot connect server.",
                record.getStoreCode());
        }
        catch (InvalidKeyException e) {
            flag = false;
            log.warn("send batch data to {} server failed due to invalid Ak/Sk.",
                record.getStoreCode(), e);
        }
        catch (Exception e) {
            flag = false;
            log.warn("send batch data to {} server failed, error msg : {}", record.getStoreCode(),
                e);
        }
        // True means the batch is finished and the caller deletes it. That includes rejections,
        // which are recorded as failed counts first. False comes from transport errors, a response
        // that cannot be read, or exhausted retries.
        if (flag) {
            // 根据返回的resultCode判断发送结果
            try {
                Map<String, Object> map = Utils.parseToMap(response);
                // A missing or non-integer resultCode throws here and lands in the catch below.
                Integer resultCode = (Integer) map.get("resultCode");
                if (resultCode.equals(ServerMode.PRISMART.getNum())
                        || resultCode.equals(ServerMode.SHOPWEB.getNum())) {
                    // Full success: the whole amount is counted as sent and none as failed.
                    storeService.updateAfterSend(record.getBatchId(), record.getAmount(), "0",
                        record.getTaskName());
                    log.info("send batch data to {} server succeed, batchId: {}",
                        record.getStoreCode(), record.getBatchId());
                }
                else if (resultCode.equals(1010)) {
                    log.warn("send batch {} to {} failed, reason: internal error",
                        record.getBatchId(), record.getStoreCode());
                    // The retry's result replaces flag, so the batch's fate is whatever the last
                    // attempt returns.
                    flag = processBatchRecord(record, loop);
                }
                else if (resultCode.equals(1012)) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    JSONArray failedList = jsonObject.getJSONArray("message");
                    // The message array holds the rejected items; with an amount of 50 and 3
                    // entries, 47 are recorded as sent and 3 as failed.
                    String success = (Integer.parseInt(record.getAmount()) - failedList.size()) + "";
                    storeService.updateAfterSend(record.getBatchId(), success,
                        failedList.size() + "", record.getTaskName());
                    log.error(
                        "send batch data to {} server partial success, "
                                + "success num : {}; failed num : {}; failed list is : {}",
                        record.getStoreCode(), success, failedList.size(), failedList);
                }
                else if (resultCode.equals(ServerMode.TOO_MANY_REQUEST.getNum())) {
                    log.warn("too many request, retry after 1 minute");
                    Utils.sleep(RETRY_INTERVAL);
                    // Passing loop - 1, which equals i, repeats the same attempt number.
                    // Throttling replies therefore do not use up the three tries and can repeat
                    // without limit.
                    flag = processBatchRecord(record, loop - 1);
                }
                else if (map.get("message").toString().equals("no permission")
                        || map.get("message").toString().contains("Nonexistent store")) {
                    log.error("{} server reject to receive batch data, reason: {}",
                        record.getStoreCode(), response);
                    storeService.updateAfterSend(record.getBatchId(), "0", record.getAmount(),
                        record.getTaskName());
                }
                else {
                    // Same accounting as the permission case, but the request body is logged too.
                    log.error("{} server reject to receive batch data, reason: {}, \r\n data : {}",
                        record.getStoreCode(), response, record.getData());
                    storeService.updateAfterSend(record.getBatchId(), "0", record.getAmount(),
                        record.getTaskName());
                }
            }
            catch (Exception e) {
                // The batch stays to be sent again.
                flag = false;
                log.error("response returned by {} server is exceptional: {}",
                    record.getStoreCode(), response + e.getMessage() + e);
            }
        }
        return flag;
    }

    /**
     * One worker. Its constructor names and starts its own thread, which serves the queue of the
     * same index until interrupted.
     */
    private class Processor implements Runnable {

        private Thread thread;

        private Processor(int num) {
            thread = new Thread(this, "ServerSender-" + num);
            thread.start();
        }

        @Override
        public void run() {
            boolean isContinue = true;
            // The index is read back from the thread name set in the constructor, so it matches
            // the key of this worker's queue.
            Integer workerNum =
                    Thread.currentThread().getName().split("-")[1] == null ? 0 : Integer.valueOf(
                            Thread.currentThread().getName().split("-")[1]);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // take blocks until a store code is queued; an interrupt while waiting ends
                    // the worker.
                    String storeCode = processorQueue.get(workerNum).take();
                    // Fetches again after each full batch list, so the store is drained until no
                    // unsent batch remains or one fails.
                    while (isContinue && !Thread.currentThread().isInterrupted()) {
                        // 查询某个店铺，最早一批未关闭批次
                        List<BatchRecord> batchList =
                                cdiService.getOldestUnsendBatchByStore(storeCode);
                        if (batchList != null && batchList.size() > 0) {
                            for (BatchRecord record : batchList) {
                                // 发送成功则删除批次记录, 失败则等待后重新入队
                                if (processBatchRecord(record, 0)) {
                                    cdiService.deleteBatchRecord(record);
                                    continue;
                                }
                                else {
                                    // The worker itself waits the minute, so its other queued
                                    // stores wait too. The failed batch is kept, and later batches
                                    // in this list are not tried.
                                    Utils.sleep(RETRY_INTERVAL);
                                    submit(storeCode);
                                    isContinue = false;
                                    break;
                                }
                            }
                        }
                        else {
                            break;
                        }
                    }
                    // Reset so the next store code taken gets a full pass.
                    isContinue = true;
                }
                catch (InterruptedException e) {
                    // stop() ends the worker.
                    log.warn(String.format("Server sender processor %s error.", workerNum) + e);
                    return;
                }
                catch (Throwable e) {
                    // Any other error is logged and the worker goes on to the next store code;
                    // this catch does not queue the store again.
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

}
