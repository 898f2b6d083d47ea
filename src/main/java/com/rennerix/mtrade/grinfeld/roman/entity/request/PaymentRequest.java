/*
 * Holds one payment for a Gson request body: each field is written under the Russian key named in
 * its @SerializedName. The constructor sets all five fields and there are no setters, so an
 * instance is fixed once built.
 */
package com.rennerix.mtrade.grinfeld.roman.entity.request;

import com.google.gson.annotations.SerializedName;

/**
 * One payment of the СформироватьФайлОплат request, serialized with Gson.
 */
public class PaymentRequest {
    @SerializedName("КодМенеджера")
    private String codeAgent;
    @SerializedName("Клиент")
    private String codeClient;
    @SerializedName("НомерДокумента")
    private String docNum;
    @SerializedName("ДатаДокумента")
    private String date;
    /**
     * A float, so Gson writes the sum as a JSON number rather than a string.
     */
    @SerializedName("Сумма")
    private float amount;

    public PaymentRequest(String codeAgent, String codeClient, String docNum, String date, float amount) {
        this.codeAgent = codeAgent;
        this.codeClient = codeClient;
        this.docNum = docNum;
        this.date = date;
        this.amount = amount;
    }
}
