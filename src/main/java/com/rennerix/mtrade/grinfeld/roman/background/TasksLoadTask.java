/*
 * Loads task records for the manager, or for the supervisor when AppConfig is in test mode. It
 * also accepts a ready-made reply string passed to execute. The reply is split on ";" into lines.
 * Each line is parsed into a Task, with client and goods names looked up in the app database.
 * Lines that fail to parse are dropped. Everything runs on the worker thread, and the list, or
 * null on an "<ERR>" reply, is handed to the callback on the UI thread.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.interfaces.TasksCallback;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * загрузка списка задач
 */
public class TasksLoadTask extends AsyncTask<String, Void, List<Task>> {
    private ServerClient session;
    private String response = "";
    private ArrayList<Task> tasks = null;

    private TasksCallback callback;
    private String userId;

    private String dateFilter;
    private String statusFilter;

    public TasksLoadTask(String userId, TasksCallback callback, String dateFilter, String statusFilter) {
        this.userId = userId;
        this.callback = callback;
        this.dateFilter = dateFilter;
        this.statusFilter = statusFilter;
    }

    /**
     * A line has the form uuid|clientCode|title|date|planPercent|status, with an optional seventh
     * field of goods. Any exception, such as a bad UUID or too few fields, makes the method return
     * null, and the caller skips that line.
     */
    private Task parseTask(SQLiteDatabase db, String taskRaw) {
        Task task;
        Client client;
        ArrayList<GoodsInTask> goodsInTask;
        try {
            goodsInTask = new ArrayList<>();
            String[] fields = taskRaw.split("[|]");
            String uuid = fields[0];
            String clientCode = fields[1];
            String title = fields[2];
            String dateStr = fields[3];
            byte status;
            try {
                // A numeric status is used as it is.
                status = Byte.parseByte(fields[5]);
            } catch (NumberFormatException e) {
                // status given as text: look it up among the known statuses
                String[] statuses = MyApp.getAppContext().getResources().getStringArray(R.array.task_statuses);
                // A text status maps to the index of the first task_statuses entry that contains
                // it, ignoring case. When nothing matches, the status is 0.
                status = 0;
                for (int i = 0; i < statuses.length; i++) {
                    if (statuses[i].toUpperCase().contains(fields[5].toUpperCase())) {
                        status = (byte) i;
                        break;
                    }
                }
            }
            Date date;
            try {
                date = TimeFormatter.ruShortDateFormat.parse(dateStr);
            } catch (Exception e) {
                // An unparseable date becomes the epoch, 0 ms.
                date = new Date(0);
            }

            // A non-numeric percent becomes 0. The byte cast wraps values above 127, so 200
            // becomes -56.
            byte planPercent = (byte) AppUtils.parseIntOrDefault(fields[4], 0);

            // Goods are read only when there are exactly seven fields. A failure while parsing
            // them discards the whole task, not just the goods.
            if (fields.length == 7) {
                try {
                    if (fields[6] != null && !fields[6].isEmpty())
                        goodsInTask = parseGoodsInTask(db, fields[6]);

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }


            client = Client.load(db, clientCode);
            AppConfig appConfig = AppConfig.getInstance(MyApp.getAppContext());
            task = new Task(UUID.fromString(uuid), appConfig.getManagerCode(),
                    clientCode, title, date.getTime(),
                    status, 1, true);
            task.avgPercent(planPercent);

            if (client != null) {
                // The short client name is preferred, and the full name is used when the short one
                // is null or empty. An unknown client leaves the name unset.
                String clientName = client.mName != null && client.mName.length() > 0 ? client.mName : client.mNameFull;
                task.clientName(clientName);
            }

            task.goodsList(goodsInTask);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return task;
    }


    /**
     * Goods entries are separated by "&", and each entry is code*netFact*companyFact*percentPlan.
     * Missing trailing parts stay 0. For example, "A1*5*3*80&B2*2" gives A1 with net 5, company 3
     * and plan 80, and B2 with net 2 and the rest 0.
     */
    private ArrayList<GoodsInTask> parseGoodsInTask(SQLiteDatabase db, String goodsDone) {
        ArrayList<GoodsInTask> listGoodsInTask = new ArrayList<>();

        String codeGood;
        byte percentPlan;
        short companyFact;
        short netFact;

        try {
            StringTokenizer tokenGoods = new StringTokenizer(goodsDone, "&");
            do {
                try {
                    String t3 = tokenGoods.nextToken();
                    String[] t4 = t3.split(Pattern.quote("*"));
                    GoodsInTask goodsInTask = null;
                    String goodsName = "";
                    codeGood = "";
                    percentPlan = 0;
                    companyFact = 0;
                    netFact = 0;
                    // Parts are assigned by their position. Index 1 is the net fact and index 2 is
                    // the company fact, and extra parts past index 3 are ignored.
                    for (int k = 0; k < t4.length; k++) {
                        switch (k) {
                            case 0:
                                codeGood = t4[k];
                                break;
                            case 1:
                                netFact = (short) AppUtils.parseIntOrDefault(t4[k], 0);
                                break;
                            case 2:
                                companyFact = (short) AppUtils.parseIntOrDefault(t4[k], 0);
                                break;
                            case 3:
                                percentPlan = (byte) AppUtils.parseIntOrDefault(t4[k], 0);
                                break;
                        }
                    }

                    // Codes not found in the local Goods table are left out of the list.
                    Goods goods = Goods.load(db, codeGood);
                    if (goods != null) {
                        goodsName = goods.getName();
                        goodsInTask = new GoodsInTask(codeGood, goodsName, percentPlan, netFact, companyFact, 1f);

                        listGoodsInTask.add(goodsInTask);
                    }
                } catch (Exception e) {
                    // A bad entry is logged, and the loop goes on with the next "&" token.
                    AppUtils.logError("#GetTasksTask", e.toString());
                }
            } while (tokenGoods.hasMoreTokens());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listGoodsInTask;
    }

    @Override
    protected List<Task> doInBackground(String... strings) {

        if (strings != null)
            response = strings[0];

        // A reply passed to execute skips the request. With no argument or null, the reply is
        // fetched from the server.
        if (response == null) {
            StringBuilder sb;
            AppConfig appConfig = AppConfig.getInstance(MyApp.getAppContext());
            // Test mode sends the supervisor command with the date and status filters. Otherwise
            // the manager command is sent with userId as its last argument.
            if (AppConfig.isTestMode()) {
                sb = new StringBuilder(String.format(Locale.ENGLISH, "%s;%s;%s;%s;%s;%s;", "COMMAND", appConfig.getManagerCode(),
                        "СписокЗадачСупервайзера", appConfig.getManagerCode(),  dateFilter, statusFilter));
            } else {
                sb = new StringBuilder(String.format(Locale.ENGLISH, "%s;%s;%s;%s;%s;", "COMMAND", appConfig.getManagerCode(),
                        "ПолучитьЗадачиПоМенеджеруМтрейд", appConfig.getManagerCode(), userId));

            }

            session = new ServerClient(FtpConfig.fromPreferences(MyApp.getAppContext()));
            if (session.connect()) {
                session.send(sb + "<EOF>");
                response = session.readResponse();
            } else {
                // On a failed connect, the client's last error text is used in place of a reply
                // and goes through the same check below.
                response = session.getLastError();
            }
            session.disconnect();
        }
        // A reply containing "<ERR>" leaves tasks as null, so the callback receives null. Any
        // other reply gives a list that may be empty.
        if (!response.contains("<ERR>")) {
            MyApp app = (MyApp) MyApp.getAppContext();
            tasks = new ArrayList<>();
            String[] fields = response.split(";");
            for (String line : fields) {
                Task task = parseTask(app.getDatabase(), line);
                if (task != null)
                    tasks.add(task);
            }

        }

        return tasks;
    }

    @Override
    protected void onPostExecute(List<Task> result) {
        super.onPostExecute(result);

        // The callback must not be null, because it is called without a check.
        callback.onTasksLoaded(result);

    }
}
