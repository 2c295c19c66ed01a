/*
 * Holds one branch result for JSON serialization with Gson, writing each field under the
 * snake_case key named in its @SerializedName annotation. The constructor passes "branch" to
 * BaseReport and starts an empty node list. Callers set the scalar fields through setters and
 * append per-node grades with addBranchNode, which can be chained.
 */
package com.velbetec.speechtrainer.reports.pojos;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BranchReport extends BaseReport {

    @SerializedName("unit_id")
    private long unitId;

    @SerializedName("branch_id")
    private int branchId;

    @SerializedName("branch_grade")
    private double branchGrade;

    @SerializedName("practiced_sentences")
    public int practicedSentences;

    @SerializedName("asr_session_id")
    private String asrSessionId;

    @SerializedName("client_session_branch")
    private List<BranchNode> clientSessionBranch;

    /**
     * The list is created here, so addBranchNode never needs a null check, and a report with no
     * nodes carries an empty list.
     */
    public BranchReport() {
        super("branch");
        this.clientSessionBranch = new ArrayList<>();
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(final long unitId) {
        this.unitId = unitId;
    }

    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(final int branchId) {
        this.branchId = branchId;
    }

    public double getBranchGrade() {
        return branchGrade;
    }

    public void setBranchGrade(final double branchGrade) {
        this.branchGrade = branchGrade;
    }

    public int getPracticedSentences() {
        return practicedSentences;
    }

    public void setPracticedSentences(final int practicedSentences) {
        this.practicedSentences = practicedSentences;
    }

    public String getAsrSessionId() {
        return asrSessionId;
    }

    public void setAsrSessionId(final String asrSessionId) {
        this.asrSessionId = asrSessionId;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change what the report
     * holds.
     */
    public List<BranchNode> getClientSessionBranch() {
        return clientSessionBranch;
    }

    /**
     * Appends one node and returns this so calls chain, e.g. report.addBranchNode(3,
     * 10).addBranchNode(5, 11) adds two entries in that order.
     */
    public BranchReport addBranchNode(final int grade, final int nodeId) {
        this.clientSessionBranch.add(new BranchNode(grade, nodeId));
        return this;
    }

    protected class BranchNode {
        @SerializedName("grade")
        private int grade;

        @SerializedName("node_id")
        private int nodeId;

        public BranchNode(final int grade, final int nodeId) {
            this.grade = grade;
            this.nodeId = nodeId;
        }

        public int getGrade() {
            return grade;
        }

        public int getNodeId() {
            return nodeId;
        }
    }
}
