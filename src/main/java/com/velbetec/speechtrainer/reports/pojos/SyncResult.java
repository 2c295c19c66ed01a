/*
 * Maps a Result XML element for the Simple XML framework: a LastSync value plus any number of
 * Category and Unit children read into lists. The empty constructor lets the framework create the
 * object before filling its fields.
 */
package com.velbetec.speechtrainer.reports.pojos;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Result")
public class SyncResult {

    @Element(name="LastSync")
    private long timestamp;

    /**
     * Inline, so Category elements sit directly under Result with no wrapper, and with
     * required=false a Result without them leaves this field null.
     */
    @ElementList(entry="Category", inline=true, required=false)
    private List<SyncCategory> categories;

    @ElementList(entry="Unit", inline=true, required=false)
    private List<SyncUnit> units;

    public SyncResult() { }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public List<SyncCategory> getCategories() {
        return categories;
    }

    public void setCategories(final List<SyncCategory> categories) {
        this.categories = categories;
    }

    public List<SyncUnit> getUnits() {
        return units;
    }

    public void setUnits(final List<SyncUnit> units) {
        this.units = units;
    }
}
