/*
 * Gets a client's tickets and turns them into TicketClient objects. It either parses a response
 * string passed as the first argument or, when that is null, requests the response over
 * ExchangeClient. A response containing <ERR> yields null, and an empty one yields an empty list.
 * onPostExecute notifies the listener with the task itself.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.app.Activity;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.entity.TicketClient;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ExchangeClient;
import com.rennerix.mtrade.grinfeld.roman.listener.TicketListListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class TicketClientLoadTask extends AsyncTask<String, Void, ArrayList<TicketClient>> {

    /**
     * Основной код клиенты
     */
    private String clientCode;
    Activity activity;
    /**
     * период
     */
    private String period;
    /**
     * Наблюдатель
     */
    private TicketListListener listener;
    private ExchangeClient exchange;

    public TicketClientLoadTask(Activity activity,
                                String clientCode,
                                String period,
                                TicketListListener listener) {

        super();
        this.activity = activity;
        this.clientCode = clientCode;
        this.period = period;
        this.listener = listener;

    }

    @Override
    protected ArrayList<TicketClient> doInBackground(String... params) {
        String data = params != null ? params[0] : null;
        String response;
        if (data == null) {
            // Builds a semicolon-separated command from the literal COMMAND, the manager code, the
            // command name, the client code, the period and an <EOF> terminator.
            data = String.format(Locale.ENGLISH, "%s;%s;%s;%s;%s;%s",
                    "COMMAND",
                    AppConfig.getInstance(activity).getManagerCode(),
                    "ПолучитьЗаявкиПоКлиенту",
                    clientCode,
                    period,
                    "<EOF>");

            FtpConfig config = FtpConfig.fromPreferences(activity);
            exchange = new ExchangeClient(config);
            // The connection is opened, used for one send and one read, and closed within this
            // single request.
            exchange.connect();
            exchange.send(data);
            response = exchange.readResponse();
            exchange.disconnect();
        } else {
            response = data;
        }
        ArrayList<TicketClient> mListTickets = new ArrayList<>();
        // Any occurrence of <ERR> makes the result null, whatever else the response holds.
        if (response.contains("<ERR>")) {
            int pos = response.indexOf("<ERR>");

            if (pos > 0) {
                String mLoadResult = response.substring(0, pos);

            }
            return null;
        }

        if (!response.equals("")) {
            StringTokenizer stk;
            String strData;
            // Records are split on ";" and fields on "<" or ">". Runs of delimiters count as one,
            // so "150<X<Y>" gives "150", "X", "Y". A record with fewer than three tokens is
            // skipped.
            String[] contacts = response.split(";");

            for (String s : contacts) {
                strData = s;

                stk = new StringTokenizer(strData, "<>");
                if (stk.countTokens() < 3) {
                    continue;
                }

                // The first three tokens become sum, manager and ticket name, in that order;
                // tokens after the third are ignored.
                String summa = stk.nextToken();
                String manager = stk.nextToken();
                String nameTicket = stk.nextToken();

                TicketClient ticketClient = new TicketClient(summa, manager, nameTicket);
                mListTickets.add(ticketClient);
            }
        }
        return mListTickets;
    }

    @Override
    protected void onPostExecute(ArrayList<TicketClient> tickets) {
        // Called whatever the outcome, including a null result. The listener gets the task rather
        // than the list.
        listener.onTicketsLoaded(this);
    }
}
