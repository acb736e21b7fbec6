// Stands in for the FinalResult class of iFlytek's ISE result helpers (com.iflytek.ise.result),
// which no registry serves: the score of a plain (result_level "plain") evaluation.
package com.iflytek.ise.result;

public class FinalResult {

    /** The total score, 0 to 5. */
    public float total_score_f;
}
