/*
 * Sends stored orders to the server in the background and saves each one the server accepts.
 * doInBackground loads every given order id from the app database, skips deleted or already
 * reserved orders, and builds a request from buildOrderString. It sends the request over a socket
 * ServerClient or an HTTP ServerApi call, chosen by AppConfig.connectionServer, and falls back to
 * the socket when the HTTP call throws. It then splits the reply into tokens and stores the order
 * with its document numbers when the first token reports OK. Errors collect in resultMessage,
 * which the listener reads through getResultMessage after onPostExecute.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.BaseApp;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.listeners.PromotionListener;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.fragments.JournalFragment;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import okhttp3.Response;

import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class OrderSendTask extends AsyncTask<Short, Void, Boolean> {

    private Context context;
    private String resultMessage;
    private PromotionListener listener;
    private FtpConfig connector;
    private String deviceId;

    public OrderSendTask(Context context, PromotionListener receiver) {
        this.context = context;
        this.listener = receiver;
        this.resultMessage = "";
        // This value is sent as the fifteenth header field of every order built by
        // buildOrderString.
        this.deviceId = BaseApp.getVersionName();
        // Read once at construction and reused for every socket connection the task opens,
        // including the fallback after a failed HTTP call.
        this.connector = FtpConfig.fromPreferences(this.context);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Short... orders) {
        ServerClient serverChannel = null;
        boolean result = false;
        try {
            SQLiteDatabase db = ((MyApp)context.getApplicationContext()).getDatabase();
            AppConfig config = AppConfig.getInstance(context);

            // Starting at true makes an empty id list, or one where every order is skipped, return
            // true; otherwise the returned value is whatever the last sent order left.
            result = true;
            StringBuilder requestString;
            String response, ordString;
            // Each branch below overwrites this, so it records which channel produced the reply
            // for the current order.
            byte type = JournalFragment.SERVER_TYPE_SOCKET;
            for (short ord : orders) {
                Order or = Order.load(db, ord);
                // Skipped orders leave result and resultMessage untouched.
                if (or.mState != Order.State.Deleted && !or.mReserved ) {
                    // The socket request is "COMMAND;<agent>;<command>;" followed by the order
                    // string and the "<EOF>" terminator appended below.
                    requestString = new StringBuilder(String.format("%s;%s;%s;", "COMMAND", or.mCodeAgent, "СформироватьДокументыФормат"));
                    if (or.getItems().size() > 0) {
                        ordString = buildOrderString(or);
                        requestString.append(ordString);
                    }
                    else {
                        resultMessage = context.getString(R.string.err_load_doc_table);
                        // An order without items ends the whole batch, so later orders are not
                        // sent, while earlier ones stay as already saved.
                        return false;
                    }
                    requestString.append("<EOF>");
                    // Only the exact value "1" selects the socket; any other value goes through
                    // HTTP.
                    if (config.connectionServer.equals("1")) {
                        serverChannel = new ServerClient(connector);

                        // A failed connect returns false without setting resultMessage.
                        if ( serverChannel.connect() ) {
                            serverChannel.send(requestString.toString());
                            response = serverChannel.readResponse();
                            type = JournalFragment.SERVER_TYPE_SOCKET;
                        } else
                            return false;

                        serverChannel.disconnect();
                    }
                    else {
                        String FtpServerCode = AppConfig.getServerCode(MyApp.getAppContext());
                        // the HTTP request takes the order without its trailing separator
                        StringBuilder sb = new StringBuilder(ordString);
                        // buildOrderString always ends with ';', so this removes exactly the
                        // trailing one. For example, "...|0|0|;" becomes "...|0|0|". The HTTP body
                        // also carries neither the COMMAND header nor "<EOF>".
                        int startPosition = sb.lastIndexOf(";");
                        int endPosition = startPosition + 1;
                        String tmpStr = sb.replace(startPosition, endPosition, "").toString();

                        try {
                            Response httpResponse = ServerApi.callFunction("СформироватьДокументыФормат", tmpStr, FtpServerCode).execute();
                            if (httpResponse.isSuccessful()) {
                                JSONObject jsonObject = new JSONObject(httpResponse.body().string());
                                response = jsonObject.getString("data");
                                type = JournalFragment.SERVER_TYPE_HTTP;
                            }
                            else {
                                // The literal "ERR" sends a failed HTTP status into the error
                                // branch below, and type 0 marks no channel.
                                response = "ERR";
                                type = 0;
                            }
                        } catch (Exception e) {
                            // fall back to the socket connection
                            serverChannel = new ServerClient(connector);

                            // Any exception from the HTTP call or from JSON parsing lands here,
                            // and the full socket request, header and terminator included, is sent
                            // instead.
                            if ( serverChannel.connect() ) {
                                serverChannel.send(requestString.toString());
                                response = serverChannel.readResponse();
                                type = JournalFragment.SERVER_TYPE_SOCKET;
                            } else
                                return false;

                            serverChannel.disconnect();
                        }
                    }

                    // A reply containing "ERR" anywhere is appended, so messages from several
                    // failed orders run together in resultMessage.
                    if (response.contains("ERR")) {
                        resultMessage += response;
                        result = false;
                    }
                    else {
                        // These flags are set in memory before the reply is checked, but they
                        // reach the database only through update when the status token contains
                        // OK.
                        or.mReserved = true;
                        or.typeServer = type;
                        // Reply tokens by position: 0 is the status, 1 is only logged, 2 carries
                        // the document numbers, and later tokens are ignored. For example,
                        // "OK;done;123" sets result true, logs "done" and passes "123" to DocNums.
                        StringTokenizer st = new StringTokenizer(response, ";");
                        result = false;
                        byte i = 0;
                        String num_d;
                        while (st.hasMoreElements()) {
                            num_d = st.nextToken();
                            switch (i) {
                                case 0:
                                    result = num_d.contains("OK");
                                    break;
                                case 1:
                                    AppUtils.logInfo("!->SetReservTask", num_d);
                                    break;
                                case 2:
                                    or.DocNums(num_d);
                                    break;
                            }
                            i++;
                        }
                        if (result) {
                            or.update(db);
                        }
                    }
                }
                // the connection of this order is already closed
                serverChannel = null;
            }
        }
        catch (Exception ex) {
            // Any exception replaces the messages gathered so far with the exception text.
            resultMessage = ex.toString();
            result = false;
        }
        finally {
            if (serverChannel != null)
                serverChannel.disconnect();
        }

        return result;
    }

    /**
     * Builds a header of 30 semicolon-separated fields, then one '|'-separated group per item,
     * each group ending in ";". Locale.ENGLISH keeps a dot as the decimal separator, so sumToGet
     * 1234.5 gives "1234.50", and %03d pads firmFK 7 to "007".
     */
    protected String buildOrderString(Order order) {
        // An order without a client sends an empty client code field.
        String guid = order.getClient() != null ? order.getClient().getCode() : "";
        String delivery = String.format(Locale.ENGLISH, "%s;%s;%s;%s;%s;%d;%d;%d;%d;%d;%s;%s;%d;%d;%s;%s;%s;%s;%d;%.2f;%d;%d;%d;%03d;%s;%s;%s;%s;%s;%s",
                order.getNumOrder(),
                order.mState == Order.State.Normal ? "V" : "X",
                order.mCodeAgent,
                guid,
                TimeFormatter.ruShortDateFormat.format(order.getDateShip()),
                order.mTypePay,
                order.mPrintBill,
                order.mTypeMoney,
                order.mTakeMoney ? 1 : 0,
                order.mTypeVisit,
                order.mNote,
                order.getOrderTime(),
                order.mVetSpr ? 1 : 0,
                order.wasAutoOrder(),
                deviceId,
                "0.0", "0.0", "0.0",
                order.mWarranty ? 1 : 0,
                order.sumToGet(),
                order.selfDelivery() ? 1 : 0,
                order.quality() == Order.QUALITY_NORMAL ? 0 : 1,
                order.wasCheck() ? 1 : 0,
                order.firmFK(),
                order.isDegustation,
                "",
                "",
                "",
                "",
                "");

        // The header gets its own trailing ';' so the item groups follow it directly.
        StringBuilder order_text = new StringBuilder(String.format("%s;", delivery));

		/*
		 *	Goods_guid;		    //	String   	- Код товара(строковый)
		 *	CountPack; 	 		//	int 		- Количество упаковок(штук)
		 *	Quantity;			//	float		- Количество в ед. учета
		 *	SpecialPrice; 		//	int 		- флаг спец. цены
		 *	Price;				//	float 		- Цена за единицу
		 *	Summ;  				//	float 		- Сумма
		 *	NeedCertificate;	//	byte		- флаг необходимости сертификата	1/0
		 *	NeedPassport;	    //	byte		- флаг необходимости паспорта качества	1/0
		 */
        for (OrderItem item : order.getItems()) {
            int countPack;
            float quant;
            // A pack count of 0 is sent as 1.
            countPack = item.getCountPack() == 0 ? 1 : item.getCountPack();
            // Quantity rule: weight goods send 0.5 for a half head, otherwise their count; packed
            // goods send numInPack; all others send count times unit quant, e.g. 3 × 0.5 = 1.50.
            if (item.mIsWeightGoods)
                quant = item.mIsHalfHead ? 0.5f : item.getCount();
            else if (item.inPack())
                quant = item.numInPack();
            else
                quant = item.getCount() * item.getQuant();

            // Each item ends with "|;", the closing separator the HTTP branch strips from the last
            // item.
            order_text.append(String.format(Locale.ENGLISH,
                    "%s|%d|%.2f|%d|%.2f|%.2f|%d|%d|;",
                    item.getCodeGoods(),
                    countPack,
                    quant,
                    item.mIsSpecialPrice ? 1 : 0,
                    item.getPrice(),
                    item.getAmount(),
                    item.isSertificateNeed() ? 1 : 0,
                    item.isQualityDocNeed() ? 1 : 0));
        }
        return order_text.toString();
    }

    /**
     * Stays empty when every order succeeds, and also when a failed connect returned false.
     */
    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The listener gets the task itself rather than the Boolean, so it must read
        // getResultMessage to learn why a send failed.
        if (listener != null)
            listener.onOrdersSent(this);
    }
}
