/*
 * Abstract base holding a unit's metadata and two flags that say whether coverage and last-score
 * tracking apply. The nested interfaces mark units that expose a quiz or a listening dialog.
 */
package com.velbetec.speechtrainer.unit;

public abstract class Unit {
	
	public interface IQuizable {

        Quiz getQuiz();
    }
	
    public interface IDialogable {

        ListeningDialog getDialog();
    }
    
    public final UnitMetadata Metadata;
    public final boolean SupportsCoverage;
    public final boolean SupportsLastScore;
    
    public Unit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore) {
        Metadata = md;
        SupportsCoverage = supportsCoverage;
        SupportsLastScore = supportsLastScore;
    }
}
