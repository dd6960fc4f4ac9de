/*
 * Holds timed-out EAI callbacks in a static DelayQueue until their delay expires, so an
 * acknowledgement can remove an entry before that. startArarm sets the predicate and starts one
 * background loop that takes expired entries and publishes an EaiAlarmApplicationEvent for those
 * the predicate accepts. Each operation returns false while alarmEnable is off, and needAlarm
 * needs startArarm to have set the predicate first.
 */
package com.drarenor.app.service.alarm;

import com.drarenor.app.commons.eai.alarm.EAICallbackDelayed;
import com.drarenor.app.commons.eai.alarm.EaiAlarmApplicationEvent;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultEaiCallbackAlarmService implements EaiCallbackArarmService , ApplicationContextAware{

    private static Log log = LogFactory.getLog(DefaultEaiCallbackAlarmService.class);

    private static final ExecutorService ASYNC_ALARM_EXECUTOR = Executors.newSingleThreadExecutor();

    private static final DelayQueue<EAICallbackDelayed> CALLBACK_DELAY_QUEUE = new DelayQueue<>();

    private ApplicationContext applicationContext;

    Predicate<EAICallbackDelayed> alarmPredicate;

    @Value("${dwMetrics.eaiCallBack.alarm.enable:false}")
    private boolean alarmEnable;

    private boolean running = false;

    @Value("${dwMetrics.eaiCallBack.alarm.queued.request.size:2000}")
    private int queuedSize;

    @Override
    public boolean dealEaiCallbackTimeOut(EAICallbackDelayed eaiCallbackDelayed) {

        if(!alarmEnable){
            return false;
        }

        // The check runs before the add, so with queuedSize 2000 an offer at exactly 2000 entries
        // still succeeds, giving 2001.
        if(CALLBACK_DELAY_QUEUE.size() > queuedSize){
            return false;
        }

        // DelayQueue is unbounded, so the timeout has no effect and the offer returns true.
        return CALLBACK_DELAY_QUEUE.offer(eaiCallbackDelayed,200, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean needAlarm(EAICallbackDelayed eaiCallbackDelayed) {

        return alarmEnable && alarmPredicate.test(eaiCallbackDelayed);
    }

    @Override
    public boolean ackCallBack(EAICallbackDelayed eaiCallbackDelayed) {

        if(!alarmEnable){
            return false;
        }

        // Removal matches by equals. Once the loop has taken an expired entry, this returns false
        // and no longer prevents the alarm.
        return CALLBACK_DELAY_QUEUE.remove(eaiCallbackDelayed);
    }

    @Override
    public boolean startArarm(Predicate<EAICallbackDelayed> alarmPredicate) {

        if(!alarmEnable){
            return false;
        }

        if(null == alarmPredicate){
            throw new IllegalArgumentException("alarmPredicate must not be null");
        }

        // A second start on the same instance returns false and keeps the first predicate.
        if(running){
            return false;
        }

        running = true;

        this.alarmPredicate = alarmPredicate;

        ASYNC_ALARM_EXECUTOR.submit(()-> {
            while (true){
                // take blocks until an entry's delay has expired. An interrupt ends the loop,
                // because only RuntimeException is caught.
                EAICallbackDelayed eaiCallbackDelayed = CALLBACK_DELAY_QUEUE.take();
                // A failing predicate or listener costs this entry's alarm only, not the loop.
                try {
                    if(needAlarm(eaiCallbackDelayed)){
                        applicationContext.publishEvent(new EaiAlarmApplicationEvent(eaiCallbackDelayed));
                    }
                } catch (RuntimeException e) {
                    log.error("EAI callback alarm failed for " + eaiCallbackDelayed, e);
                }
            }
        });

        return true;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
