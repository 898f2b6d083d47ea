/*
 * Fetches the agent's work parameters from the server and broadcasts the outcome. The agent code
 * and server type come from the incoming intent. Type "1" sends a semicolon-separated command over
 * a ServerConnection; any other type calls the HTTP function API, and if that call throws, the
 * same command is sent over the connection instead. The reply is checked for an "<ERR>" marker.
 * For type "1", a good reply is split into exchange state, time-zone offset and manager name, and
 * these are saved to the default shared preferences. Status, message and server type are then
 * broadcast under the same action string the service is named with.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerConnection;

import okhttp3.Response;

import java.util.Locale;

import org.json.JSONObject;

public class GetParamsIntentService extends IntentService{
    private String agentCode;
    private String resultMessage = "";
    private ServerConnection connection;
    /**
     * Byte.MAX_VALUE (127) marks success and Byte.MIN_VALUE (-128) marks failure. Every branch
     * below assigns it before the broadcast.
     */
    private byte taskStatus = Byte.MAX_VALUE;

    public GetParamsIntentService() {
        super("com.example.mtrade.get.parameters.for.work");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        agentCode = intent.getStringExtra("AgentCode");
        // The "type_server" extra must be present, because equals is called on it here and again
        // after the request.
        String serverType = intent.getStringExtra("type_server");
        // Type "1" sends the plain command name; every other server type sends the JSON variant of
        // the command.
        String cmd = serverType.equals("1") ? "Авторизация" : "АвторизацияJSON";

        // составление запроса
        StringBuilder buffer = new StringBuilder(String.format(Locale.ENGLISH,"%s;%s;%s;%s;", "COMMAND", agentCode, cmd, agentCode));
        // The request repeats the agent code after the command. For example, agent "A1" gives
        // "COMMAND;A1;<cmd>;A1;".
        AppUtils.logInfo("#GetParamsIntentService", String.valueOf(buffer));
        if (serverType.equals("1")) {
            connection = new ServerConnection(FtpConfig.fromPreferences(getApplicationContext()));

            if (connection.connect()) {
                AppUtils.logInfo("#GetParamsIntentService", "send: " + buffer + "<EOF>");
                // The payload is terminated with "<EOF>" before it is sent.
                connection.send(buffer + "<EOF>");
                resultMessage = connection.readResponse();
                AppUtils.logInfo("#GetParamsIntentService", "result app: " + resultMessage);
                taskStatus = Byte.MAX_VALUE;
            } else {
                taskStatus = Byte.MIN_VALUE;
                resultMessage = connection.getLastError();
            }

            // Disconnect runs whether or not connect succeeded.
            connection.disconnect();
        } else {
            try {
                // execute() is synchronous and runs on the IntentService worker thread. The server
                // code from AppConfig selects the target.
                Response response = ServerApi.callFunction(cmd, agentCode, AppConfig.getServerCode(MyApp.getAppContext())).execute();
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    AppUtils.logInfo("#GetParamsIntentService", "result iis: " + body);
                    JSONObject jsonObject = new JSONObject(body);
                    // Only the "data" field of the JSON body is kept. A missing field or a
                    // malformed body throws, which sends control to the connection fallback below.
                    resultMessage = jsonObject.getString("data");
                    taskStatus = Byte.MAX_VALUE;
                } else {
                    taskStatus = Byte.MIN_VALUE;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // при ошибке запроса повторяем команду через соединение с сервером
                connection = new ServerConnection(FtpConfig.fromPreferences(getApplicationContext()));
                if (connection.connect()) {
                    AppUtils.logInfo("#GetParamsIntentService", "send: " + buffer + "<EOF>");
                    connection.send(buffer + "<EOF>");
                    resultMessage = connection.readResponse();
                    AppUtils.logInfo("#GetParamsIntentService", "result app: " + resultMessage);
                    taskStatus = Byte.MAX_VALUE;
                } else {
                    taskStatus = Byte.MIN_VALUE;
                    resultMessage = connection.getLastError();
                }
                connection.disconnect();
            }
        }

        // обработка ошибочного сообщения с сервера
        if (resultMessage.contains("<ERR>")) {
            // "<ERR>" anywhere in the reply means failure. The marker is stripped so the rest can
            // be shown as the error text; for example, "No agent<ERR>" becomes "No agent".
            taskStatus = Byte.MIN_VALUE;
            resultMessage = resultMessage.replace("<ERR>", "");
        } else {
            // успешно получили ответ с сервера
            if (serverType.equals("1")) {
                // нужно выбрать данные и сохранить в настройках приложения
                String[] cells = resultMessage.split(";");
                // At least three cells are needed, and any further cells are ignored. For example,
                // "1;3;Name" stores exclusive "1", timezone 3 and manager "Name".
                if (cells.length > 0 && cells.length > 2) {
                    String preferenceExclusive = getString(R.string.pref_exclusive);
                    String preferenceTimezone = getString(R.string.pref_timezone);
                    String preferenceNameManager = getString(R.string.pref_nameManager);

                    String stateExchange = cells[0];
                    int timeZoneDifference = AppUtils.parseIntSafe(cells[1]);
                    String managerName = cells[2];

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Only the exchange state is trimmed; the manager name is stored as received.
                    editor.putString(preferenceExclusive, stateExchange.trim());
                    editor.putInt(preferenceTimezone, timeZoneDifference);
                    editor.putString(preferenceNameManager, managerName);
                    // apply() makes the values visible in memory at once and writes them to disk
                    // in the background.
                    editor.apply();
                } else {
                    taskStatus = Byte.MIN_VALUE;
                    resultMessage = "Недостаточно параметров";
                }
            }
        }

        Intent reportIntent = new Intent("com.example.mtrade.get.parameters.for.work");
        reportIntent.putExtra("TaskStatus", taskStatus);
        reportIntent.putExtra("ErrorMessage", resultMessage);
        // The server type is echoed back so the receiver knows whether the preference parsing ran.
        reportIntent.putExtra("type_server", serverType);
        sendBroadcast(reportIntent);
    }
}
