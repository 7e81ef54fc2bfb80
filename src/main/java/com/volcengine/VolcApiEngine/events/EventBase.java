package com.volcengine.VolcApiEngine.events;

/** 事件定义类 */
public abstract class EventBase {}
