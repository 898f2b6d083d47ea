/*
 * Asks an NTP server, with a 5 second timeout, for the current time and returns the server's
 * transmit timestamp as a Date. Any failure returns null. Both the time and any exception are
 * logged under the same tag.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.util.Date;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import org.apache.commons.net.ntp.NTPUDPClient;

public class NtpTimeTask extends AsyncTask<Void, Void, Date> {

    String logTag = "#InitTime";
    private String[] ntpServers = new String[] {
        "0.ru.pool.ntp.org",
        "1.ru.pool.ntp.org",
        "2.ru.pool.ntp.org",
        "3.ru.pool.ntp.org"
    };

    @Override
    protected Date doInBackground(Void... voids) {
        return fetchNtpTime();
    }

    private Date fetchNtpTime() {
        try {
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(5000);

            // Only the ntpServer setting, by default ntpServers[0], is ever contacted; the other
            // entries are never tried.
            if (ntpServers.length > 0) {
                // Время отправки ответа сервера, мс
                long time = client.getTime(InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext()).getString("ntpServer", ntpServers[0]))).getMessage().getTransmitTimeStamp().getTime();
                // The timestamp is the server's send time, with no correction for network delay.
                Date date = new Date(time);
                String ntpDate = date.toString();
                AppUtils.logInfo(logTag, ntpDate);
                return date;
            }

        } catch (Exception ex) {
            AppUtils.logInfo("#InitTime", ex.toString());
        }
        return null;
    }
}
