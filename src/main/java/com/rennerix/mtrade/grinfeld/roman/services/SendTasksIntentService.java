/*
 * Sends one task's status update to the server over a ServerConnection and broadcasts the reply.
 * The command combines the manager code from AppConfig with the task's UUID, agent and current
 * status. The raw server reply, or the connection error, is broadcast together with a success or
 * failure status byte.
 */
package com.rennerix.mtrade.grinfeld.roman.services;

import android.app.IntentService;
import android.content.Intent;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerConnection;

import java.util.Locale;

public class SendTasksIntentService extends IntentService{
    private String errorMessage = ""; // окончательное сообщение
    /**
     * Byte.MAX_VALUE marks success and Byte.MIN_VALUE marks failure; the value is reset at the
     * start of each intent.
     */
    private byte taskStatus = Byte.MAX_VALUE; // флаг статуса выполнения задачи
    private ServerConnection connection; // соединение с сервером

    public SendTasksIntentService() {
        super("com.example.mtrade.SendTasks");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // считывание параметров конфигурации
        AppConfig config = AppConfig.getInstance(getApplicationContext());
        taskStatus = Byte.MAX_VALUE;
        // подготовка параметров для записи CMD
        String cmd = "ОбновитьСтатусЗадачи";
        // составление начала запроса
        StringBuilder builder = new StringBuilder(String.format(Locale.ENGLISH,"%s;%s;%s;", "COMMAND", config.getManagerCode(),cmd));
        // The "Tasks" extra is used only after a successful connect; if it is absent, the format
        // call below throws.
        Task task = intent.getParcelableExtra("Tasks");
            connection = new ServerConnection(FtpConfig.fromPreferences(getApplicationContext()));
            if (connection.connect()) {
                // The tail is appended to the head. For example:
                // "COMMAND;M1;<cmd>;<uuid>;<agent>;2;<EOF>".
                String tail = String.format("%s;%s;%d;%s", task.UUID(), task.agent(), task.currentStatus(), "<EOF>");
                builder.append(tail);
                connection.send(builder.toString());

                // подключение успешно -> ожидаем получения в буфер входящего сообщения

                errorMessage = connection.readResponse();


                // обрабатываем пришедшее сообщение -> читаем статус

                if (errorMessage.contains("<ERR>")) {
                    taskStatus = Byte.MIN_VALUE;
                }
            } else {
            taskStatus = Byte.MIN_VALUE;
            errorMessage = connection.getLastError();
        }
        // Disconnect runs whether or not connect succeeded.
        connection.disconnect();

        Intent reportIntent = new Intent("com.example.mtrade.SendTasks");
        reportIntent.putExtra("TaskStatus", taskStatus);
        reportIntent.putExtra("ErrorMessage", errorMessage);
        sendBroadcast(reportIntent);
    }
}
