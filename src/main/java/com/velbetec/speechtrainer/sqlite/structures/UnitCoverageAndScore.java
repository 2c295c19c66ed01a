/*
 * Couples a unit's metadata with its fixed score and coverage, plus a growing map of per-node
 * scores keyed by node id.
 */
package com.velbetec.speechtrainer.sqlite.structures;

import android.util.SparseIntArray;

import com.velbetec.speechtrainer.unit.UnitMetadata;

public class UnitCoverageAndScore
{
    private final UnitMetadata  mMd;
    private final float         mUnitScore;
    private final float         mUnitCoverage;
    private final SparseIntArray mNodeScoreMap;

    public UnitCoverageAndScore(UnitMetadata md, float unitScore, float unitCoverage)
    {
        mMd = md;
        mUnitScore = unitScore;
        mUnitCoverage = unitCoverage;
        mNodeScoreMap = new SparseIntArray();
    }
    
    public UnitMetadata getUnitMetadata()
    {
        return mMd;
    }
    
    public float getUnitScore()
    {
        return mUnitScore;
    }
    
    public float getUnitCoverage()
    {
        return mUnitCoverage;
    }
    
    public void addNodeScore(int nodeId, int nodeScore)
    {
        mNodeScoreMap.put(nodeId, nodeScore);
    }
    
    /**
     * Returns -1 for a node never added; a repeated addNodeScore overwrites, so after (5, 80) then
     * (5, 90) node 5 gives 90.
     */
    public int getLatestNodeScore(int nodeId)
    {
        return mNodeScoreMap.get(nodeId, -1);
    }
}
