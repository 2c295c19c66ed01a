/*
 * Mutable pair of a total score and a sentence count, both starting at zero.
 */
package com.velbetec.speechtrainer.sqlite.structures;

public class TotalSpeakingScoreInfo
{
    public float TotalScore         = 0;
    public int   TotalNumOfSentences= 0;
    
    public TotalSpeakingScoreInfo()
    {
        
    }
}
