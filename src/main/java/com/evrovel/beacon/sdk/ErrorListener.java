package com.evrovel.beacon.sdk;

/**
 * 错误监听
 */
public interface ErrorListener {

    /**
     *  收到了错误
     * @param rc 错误标志
     */
    public void onError(Integer rc);

}
