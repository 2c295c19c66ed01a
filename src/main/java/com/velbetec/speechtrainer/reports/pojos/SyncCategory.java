package com.velbetec.speechtrainer.reports.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Category level read from a sync Result: <Category id=".." level=".."/>.
 */
@Root(name="Category")
public class SyncCategory {

    @Attribute(name="id")
    private long id;

    @Attribute(name="level")
    private int level;

    public long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }
}
