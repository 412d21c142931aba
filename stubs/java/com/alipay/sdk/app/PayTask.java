package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Alipay's payment SDK, which is not served here. It pays nothing: payV2
 * answers "not paid" (resultStatus 6001). Only a test's own call to answerPaidForTest(true) makes
 * it answer paid (9000) for the order named by out_trade_no in the order info.
 */
public class PayTask {

    private static volatile boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only.
     */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<String, String>();
        if (!answerPaid) {
            answer.put("resultStatus", "6001");
            answer.put("result", "");
            answer.put("memo", "Payment cancelled: not paid.");
            return answer;
        }
        String orderNo = "";
        for (String field : orderInfo.split("&")) {
            if (field.startsWith("out_trade_no=")) {
                orderNo = field.substring("out_trade_no=".length());
            }
        }
        answer.put("resultStatus", "9000");
        answer.put("result", "{\"out_trade_no\":\"" + orderNo + "\",\"trade_status\":\"TRADE_SUCCESS\"}");
        answer.put("memo", "");
        return answer;
    }
}
