// Replacement for the Jieli DV client library (outside code, not served): written from its callers in this tree.
package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

/** A command sent to the device: topic, operation, optional error number (-100: none) and string params. */
public class CmdInfo {
    private String topic;
    private String operation;
    private int errorType = -100;
    private ArrayMap<String, String> params;

    public CmdInfo(String topic, String operation, ArrayMap<String, String> params) {
        this.topic = topic;
        this.operation = operation;
        this.params = params;
    }

    public String getTopic() {
        return topic;
    }

    public String getOperation() {
        return operation;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public ArrayMap<String, String> getParams() {
        return params;
    }
}
