/*
 * Runs DefaultEaiCallbackAlarmService in a small Spring context, with the enable property set per
 * test and the source of each EaiAlarmApplicationEvent collected in a queue. With alarms on, only
 * a callback that expires unacknowledged and that the predicate accepts raises an alarm. A
 * predicate that throws for one callback does not stop checks on later ones. With alarms off,
 * every method returns false.
 */
package com.drarenor.app.service.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.drarenor.app.commons.eai.alarm.EAICallbackDelayed;
import com.drarenor.app.commons.eai.alarm.EaiAlarmApplicationEvent;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.junit.jupiter.api.Test;

class DefaultEaiCallbackAlarmServiceTest {

    private final BlockingQueue<Object> alarmed = new LinkedBlockingQueue<>();

    private AnnotationConfigApplicationContext context(boolean alarmEnable) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Added first, so this value wins over any other source of the same key.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.singletonMap("dwMetrics.eaiCallBack.alarm.enable", alarmEnable)));
        context.register(DefaultEaiCallbackAlarmService.class);
        // Registered before refresh so that it receives alarms from the service's start.
        context.addApplicationListener(event -> {
            if (event instanceof EaiAlarmApplicationEvent) {
                alarmed.add(event.getSource());
            }
        });
        context.refresh();
        return context;
    }

    @Test
    void onlyAnUnacknowledgedCallbackThePredicateAcceptsRaisesAnAlarmEvenAfterThePredicateFailed() throws InterruptedException {
        try (AnnotationConfigApplicationContext context = context(true)) {
            EaiCallbackArarmService service = context.getBean(EaiCallbackArarmService.class);
            // A null predicate is rejected with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> service.startArarm(null));

            // The delays of 20, 50, 100 and 150 ms expire in this order, so the throwing predicate
            // is met first, and alarms must still work after it.
            EAICallbackDelayed failing = new EAICallbackDelayed(20);
            EAICallbackDelayed refused = new EAICallbackDelayed(50);
            EAICallbackDelayed acknowledged = new EAICallbackDelayed(100);
            EAICallbackDelayed late = new EAICallbackDelayed(150);
            assertTrue(service.startArarm(callback -> {
                if (callback == failing) {
                    throw new IllegalStateException("predicate failed");
                }
                // Returns false for refused, so that callback expires without an alarm.
                return callback != refused;
            }));
            assertTrue(service.dealEaiCallbackTimeOut(failing));
            assertTrue(service.dealEaiCallbackTimeOut(refused));
            assertTrue(service.dealEaiCallbackTimeOut(acknowledged));
            assertTrue(service.dealEaiCallbackTimeOut(late));
            // Acknowledged before its 100 ms run out, so it is expected not to raise an alarm.
            assertTrue(service.ackCallBack(acknowledged));

            // late is the only callback that is accepted and unacknowledged, and it must arrive
            // within 5 s.
            assertSame(late, alarmed.poll(5, TimeUnit.SECONDS));
            // A further 300 ms with nothing queued shows that no second alarm follows.
            assertNull(alarmed.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void withAlarmsDisabledEveryCallReturnsFalse() {
        try (AnnotationConfigApplicationContext context = context(false)) {
            EaiCallbackArarmService service = context.getBean(EaiCallbackArarmService.class);
            // A delay of 0 has already run out, yet with alarms off nothing is queued and
            // needAlarm still answers false.
            EAICallbackDelayed callback = new EAICallbackDelayed(0);
            assertFalse(service.startArarm(c -> true));
            assertFalse(service.dealEaiCallbackTimeOut(callback));
            assertFalse(service.needAlarm(callback));
            assertFalse(service.ackCallBack(callback));
        }
    }
}
