/*
 * Maps a unit XML element for the Simple XML framework, reading id and num_activities from
 * attributes, each Branch child into the branches list and an optional Quiz child into quiz.
 */
package com.velbetec.speechtrainer.reports.pojos;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="unit")
public class SyncUnit {

    @Attribute(name="id")
    private long id;

    /**
     * Optional attribute, so a unit without it keeps the int default of 0.
     */
    @Attribute(name="num_activities", required=false)
    private int numOfActivities;

    /**
     * Inline like the lists in SyncResult, so Branch elements appear directly under the unit with
     * no wrapper, but this one is not marked optional.
     */
    @ElementList(entry="Branch", inline=true)
    private List<SyncBranch> branches;

    @Element(name="Quiz", required=false)
    private SyncQuiz quiz;

    public SyncUnit() { }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public int getNumOfActivities() {
        return numOfActivities;
    }

    public void setNumOfActivities(final int numOfActivities) {
        this.numOfActivities = numOfActivities;
    }

    public List<SyncBranch> getBranches() {
        return branches;
    }

    public void setBranches(final List<SyncBranch> branches) {
        this.branches = branches;
    }

    public SyncQuiz getQuiz() {
        return quiz;
    }

    public void setQuiz(final SyncQuiz quiz) {
        this.quiz = quiz;
    }
}
