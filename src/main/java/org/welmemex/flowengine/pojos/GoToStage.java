/*
 * Maps a GoToStage element describing a move to the stage named by stageId, with optional back
 * flag, initializerId, request code, extras and interstitial ad flag.
 */
package org.welmemex.flowengine.pojos;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "GoToStage")
public class GoToStage {

    @Attribute(name = "stageId")
    private String stageId;
    /**
     * Primitive booleans read false when their attribute is absent.
     */
    @Attribute(name = "back", required = false)
    private boolean back;
    @Attribute(name = "initializerId", required = false)
    private String initializerId;
    /**
     * Integer rather than int, so an absent requestCode reads as null.
     */
    @Attribute(name = "requestCode", required = false)
    private Integer requestCode;
    @ElementList(name = "Extras", required = false)
    private List<Extra> extras;
    @Attribute(name = "showInterstitialAd", required = false)
    private boolean showInterstitialAd;

    public String getStageId() {
        return stageId;
    }

    public String getInitializerId() {
        return initializerId;
    }


    public Integer getRequestCode() {
        return requestCode;
    }

    public List<Extra> getExtras() {
        return extras;
    }

    public boolean isBack() {
        return back;
    }

    public boolean showInterstitialAd() {
        return showInterstitialAd;
    }


}
