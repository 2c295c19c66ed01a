package com.velbetec.speechtrainer.reports.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of every progress report sent to the LMS: its type and when it happened.
 */
public class BaseReport {

    @SerializedName("type")
    private final String type;

    @SerializedName("timestamp")
    private long timestamp;

    public BaseReport(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
}
