/*
 * Maps a Stage element with a required id and Activity, an optional initial flag, and optional
 * GoToStage and Extras lists.
 */
package org.welmemex.flowengine.pojos;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Stage")
public class Stage {
    @Attribute(name = "id")
    private String id;
    @Attribute(name = "title", required = false)
    private String title;
    @Attribute(name = "isInitial", required = false)
    private boolean initial;

    @Element(name = "Activity")
    private Activity activity;

    @ElementList(inline = true, required = false)
    private List<GoToStage> gotoStages;

    @ElementList(name = "Extras", required = false)
    private List<Extra> initialExtras;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isInitial() {
        return initial;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<GoToStage> getGotoStages() {
        // Returns a fresh empty list when no GoToStage elements exist, so callers can iterate
        // without a null check.
        return gotoStages == null ? new ArrayList<GoToStage>() : gotoStages;
    }

    public List<Extra> getExtras() {
        // Unlike getGotoStages, this returns null when Extras is absent.
        return initialExtras;
    }
}
