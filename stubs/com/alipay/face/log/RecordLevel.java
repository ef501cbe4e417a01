package com.alipay.face.log;

/**
 * Stand-in for the verification SDK: the level of a recorded event.
 */
public enum RecordLevel {
    LOG_INFO, LOG_ERROR
}
