/*
 * Simple XML fills the private fields from a Branch element's attributes, and the getters only
 * read them back.
 */
package com.velbetec.speechtrainer.reports.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Branch (dialog) result read from a sync Result: <Branch id=".." grade=".." practiced_sentences=".."/>.
 */
@Root(name="Branch")
public class SyncBranch {

    @Attribute(name="id")
    private int id;

    @Attribute(name="grade")
    private double grade;

    /**
     * The attribute may be absent, and the field then keeps its default of 0.
     */
    @Attribute(name="practiced_sentences", required=false)
    private int practicedSentences;

    public int getId() {
        return id;
    }

    public double getGrade() {
        return grade;
    }

    public int getPracticedSentences() {
        return practicedSentences;
    }
}
