// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.EvaluatorResult (no registry serves the SDK).
package com.iflytek.cloud;

public class EvaluatorResult {

    private final String resultString;

    EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    /** The score as XML (result_level "plain"), which com.iflytek.ise.result.xml.XmlResultParser reads. */
    public String getResultString() {
        return resultString;
    }
}
