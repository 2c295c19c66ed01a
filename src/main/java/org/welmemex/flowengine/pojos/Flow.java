/*
 * Maps an XML Flow element with a required id, optional title and initializerId, and an inline
 * list of Stage elements. getStage and getInitialStage search that list in order and throw
 * StageNotFoundException instead of returning null.
 */
package org.welmemex.flowengine.pojos;

import android.text.TextUtils;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.welmemex.flowengine.exceptions.StageNotFoundException;

@Root(name = "Flow")
public class Flow {

    @Attribute(name = "id")
    private String id;
    @Attribute(name = "title", required = false)
    private String title;
    @Attribute(name = "initializerId", required = false)
    private String initializerId;

    @ElementList(inline = true)
    private List<Stage> stages;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getInitializerId() {
        return initializerId;
    }

    public List<Stage> getStages() {
        return stages;
    }

    public Stage getStage(String id) {

        // A null or empty id skips the search and goes straight to the exception.
        if (!TextUtils.isEmpty(id)) {

            // On duplicate ids the first stage in document order wins.
            for (Stage stage : stages) {
                if (stage.getId().equals(id)) {
                    return stage;
                }
            }
        }

        throw new StageNotFoundException(StageNotFoundException.Cause.STAGE_NOT_FOUND);
    }

    public Stage getInitialStage() {

        // Returns the first stage marked initial, so a flow with two initial stages always starts
        // at the earlier one.
        for (Stage stage : stages) {
            if (stage.isInitial()) {
                return stage;
            }
        }

        throw new StageNotFoundException(StageNotFoundException.Cause.INITIAL_STAGE_NOT_FOUND);
    }


}
