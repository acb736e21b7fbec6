package com.brimera.MicroClassPhone.database;

import java.io.Serializable;

/**
 * Plain serializable holder for three strings. The setters store whatever they are given without
 * any checks, so each getter can return null or an empty string.
 */
public class UserRecord implements Serializable {
    private static final long SERIAL_VERSION = 1L;
    /**
     * firstValue
     */
    private String firstValue;
    /**
     * secondValue
     */
    private String secondValue;
    /**
     * thirdValue
     */
    private String thirdValue;

    /**
     * 获取 thirdValue
     *
     * @return thirdValue
     */
    public String getThirdValue() {
        return thirdValue;
    }

    /**
     * 设置 thirdValue
     *
     * @param thirdValue
     */
    public void setThirdValue(String thirdValue) {
        this.thirdValue = thirdValue;
    }

    /**
     * 获取 firstValue
     *
     * @return firstValue
     */
    public String getFirstValue() {
        return firstValue;
    }

    /**
     * 设置 firstValue
     *
     * @param firstValue
     */
    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    /**
     * 设置 secondValue
     *
     * @param secondValue
     */
    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    /**
     * 获取 secondValue
     *
     * @return secondValue
     */
    public String getSecondValue() {
        return secondValue;
    }

}
