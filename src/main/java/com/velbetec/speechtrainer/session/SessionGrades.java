package com.velbetec.speechtrainer.session;

import java.util.List;

/**
 * A data object for representing the different grades of a single session in a unit.
 */
public class SessionGrades {
    /**
     * An immutable-reference snapshot of one stored session. The three arrays are index-aligned
     * only as far as the caller supplies lists of matching order.
     */
    public final long SessionId;
    public final long Time;
    public final long UnitId;
    public final int[] TableColumnSentenceIds;
    public final int[] UserBranchNodeIds;
    public final float[] UserBranchNodeScores;
    
    /**
     * Constructor. Creates a session grades object from lists of data
     * @param tableColumnSentenceIdsList The sentence IDs of the table columns
     * @param userBranchNodeIdsList The node IDs of the user branch
     * @param userBranchNodeScoresList The node scores of the user branch
     */
    public SessionGrades(long sessionId, long unitId, long time, List<Integer> tableColumnSentenceIdsList, List<Integer> userBranchNodeIdsList, List<Float> userBranchNodeScoresList) {
        this.UnitId = unitId;
        this.SessionId = sessionId;
        this.Time = time;
        // Each list is copied into a fresh primitive array, so later changes to the lists do not
        // show up here. A null list throws NullPointerException.
        this.TableColumnSentenceIds = createIntArray(tableColumnSentenceIdsList);
        this.UserBranchNodeIds = createIntArray(userBranchNodeIdsList);
        this.UserBranchNodeScores = createFloatArray(userBranchNodeScoresList);
    }
    
    /**
     * Creates an array of integers from the given list converted to primitive int
     * @param integersList The list to create int[] from
     * @return A new primitive array of ints
     */
    private static int[] createIntArray(List<Integer> integersList) {
        int[] ints = new int[integersList.size()];
        for (int i = 0; i < ints.length; i++) {
            // Auto-unboxing throws NullPointerException if any element of the list is null.
            ints[i] = integersList.get(i);
        }
        return ints;
    }
    
    /**
     * Creates an array of floats from the given list converted to primitive float
     * @param floatsList The list to create float[] from
     * @return A new primitive array of floats
     */
    private static float[] createFloatArray(List<Float> floatsList) {
        float[] floats = new float[floatsList.size()];
        for (int i = 0; i < floats.length; i++) {
            // Same unboxing rule as above: a null element throws NullPointerException.
            floats[i] = floatsList.get(i);
        }
        return floats;
    }
}
