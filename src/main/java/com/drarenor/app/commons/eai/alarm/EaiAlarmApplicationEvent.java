package com.drarenor.app.commons.eai.alarm;

import org.springframework.context.ApplicationEvent;

/**
 * Published for an eai callback whose acknowledgement did not come in time.
 */
public class EaiAlarmApplicationEvent extends ApplicationEvent {

    public EaiAlarmApplicationEvent(EAICallbackDelayed source) {
        super(source);
    }
}
