/*
 * Holds an immutable client ticket whose amount, manager and name are all strings. The amount
 * keeps whatever text form the caller supplied and is never parsed or added up here.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

/**
 * Заявка клиента: сумма, менеджер и название (тип) заявки.
 */
public class TicketClient {
    private String mAmount;
    private String mManager;
    private String mNameTicket;

    public TicketClient(String amount, String manager, String nameTicket) {
        mAmount = amount;
        mManager = manager;
        mNameTicket = nameTicket;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getManager() {
        return mManager;
    }

    public String getNameTicket() {
        return mNameTicket;
    }
}
