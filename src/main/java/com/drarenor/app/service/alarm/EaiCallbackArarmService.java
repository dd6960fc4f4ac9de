package com.drarenor.app.service.alarm;

import com.drarenor.app.commons.eai.alarm.EAICallbackDelayed;

import java.util.function.Predicate;

/**
 * eai 回调的相关告警服务
 */
public interface EaiCallbackArarmService {

    /**
     * 处理 eai 回调超时逻辑
     */
    boolean dealEaiCallbackTimeOut(EAICallbackDelayed eaiCallbackDelayed);

    /**
     * 是否需要对外进行通知告警
     */
    boolean needAlarm(EAICallbackDelayed eaiCallbackDelayed);

    /**
     * 响应回调 ，防止错误的告警
     */
    boolean ackCallBack(EAICallbackDelayed eaiCallbackDelayed);

    /**
     * 启动告警服务
     * @param alarmPredicate 是否告警判定，主要用于判定当前回调的告警不
     */
    boolean startArarm(Predicate<EAICallbackDelayed> alarmPredicate);
}
