/*
 * Checked exception for analytics failures, with an optional message.
 */
package com.webank.analytics.core;

public class AnalyticsException extends Exception {
    public AnalyticsException(){
        super();
    }

    public AnalyticsException(String msg){
        super(msg);
    }
}
