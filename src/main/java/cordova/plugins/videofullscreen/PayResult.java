/*
 * Holds the three entries of a payment SDK's result map, read once at construction and handed back
 * unchanged by the getters; a key missing from the map leaves its field null.
 */
package cordova.plugins.videofullscreen;

import java.util.Map;

/**
 * The answer of Alipay's PayTask.payV2.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;
    private final String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
