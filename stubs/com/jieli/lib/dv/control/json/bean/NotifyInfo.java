// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

/** A reply or notification from the device. */
public class NotifyInfo extends CmdInfo {
    public NotifyInfo(String topic, String operation, int errorType, ArrayMap<String, String> params) {
        super(topic, operation, params);
        setErrorType(errorType);
    }

    @Override
    public String toString() {
        return "NotifyInfo{topic=" + getTopic() + ", op=" + getOperation() + ", errno=" + getErrorType()
                + ", params=" + getParams() + "}";
    }
}
