/*
 * Exercises each transport the app's clients use against TestApp.server on 127.0.0.1. These are
 * ServerApi's HTTP functions and file downloads, the Retrofit services from MyApp, and the socket
 * clients FtpClient and ServerClient built by FtpConfig.fromPreferences. Addresses come from the
 * shared preferences. Each test pairs a normal answer with the error form of that channel: a data
 * text ending in "<ERR>", a non-success status, an HttpException, or an IOException. exchange
 * sends one socket request and returns its single reply; assertZipHasClients checks that a
 * downloaded zip holds KLIENTS.TXT.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.preference.PreferenceManager;

import com.rennerix.mtrade.grinfeld.roman.entity.promotions.PromotionsBean;
import com.rennerix.mtrade.grinfeld.roman.net.FtpClient;
import com.rennerix.mtrade.grinfeld.roman.net.FtpConfig;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;
import com.rennerix.mtrade.grinfeld.roman.net.ServerClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;
import retrofit2.HttpException;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Each transport of the app's own client classes against the stand-in server, and its error path. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @Test
    public void settingsPointEveryClientAtThisMachine() {
        // Only the built requests are inspected here; nothing is executed until the last line.
        HttpUrl fn = ServerApi.callFunction("ДолгиПоНакладным", "M01", null).request().url();
        assertEquals("127.0.0.1", fn.host());
        assertEquals(TestApp.server.httpPort, fn.port());
        assertEquals(TestApp.server.httpPort, ServerApi.getFile("FILES", null, "M01").request().url().port());
        HttpUrl upload = MyApp.getSecondApiService().uploadFile(new HashMap<>(), okhttp3.RequestBody.create(null, new byte[0])).request().url();
        assertEquals("127.0.0.1:" + TestApp.server.httpPort, upload.host() + ":" + upload.port());
        FtpConfig socket = FtpConfig.fromPreferences(app());
        assertEquals("127.0.0.1:" + TestApp.server.socketPort, socket.host + ":" + socket.port);

        // without its own setting the HTTP base is the code's own form, on the ftpServer host
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("httpServerUrl").commit();
        assertEquals("http://127.0.0.1/fn/X", ServerApi.callFunction("X", null, null).request().url().toString());
    }

    @Test
    public void httpFunctionAnswersDataAndUnknownFunctionAnErr() throws Exception {
        // A server code adds ?server=<code>; the reply body is JSON whose "data" holds the
        // function's text.
        Response response = ServerApi.callFunction("ДолгиПоНакладным", "M01", AppConfig.getServerCode(app())).execute();
        assertTrue(response.message().contains("OK"));
        String data = new JSONObject(response.body().string()).getString("data");
        assertTrue(data, data.contains("накладная РН-0001"));
        assertFalse(data.contains("<ERR>"));

        AtomicReference<String> answer = new AtomicReference<>();
        // buildCall goes through callFunction. enqueue answers on an OkHttp thread, so the result
        // is kept in an AtomicReference and polled.
        ServerApi.buildCall("НетТакойФункции", "M01", null).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer.set("failure " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    answer.set(new JSONObject(response.body().string()).getString("data"));
                } catch (org.json.JSONException e) {
                    answer.set("bad json " + e);
                }
            }
        });
        TestSupport.waitFor("the enqueued call", () -> answer.get() != null);
        // An unknown function still answers with a data text ending in "<ERR>", not with a
        // failure.
        assertTrue(answer.get(), answer.get().endsWith("<ERR>"));
    }

    @Test
    public void socketCallGivesTheHttpAnswerWithoutEofAndUnknownManagerAnErr() throws Exception {
        // The same function sent over the socket as a COMMAND line must return exactly the HTTP
        // data text, so no <EOF> marker is left in the reply. Manager ZZZ gets a reply holding
        // "<ERR>".
        String http = new JSONObject(ServerApi.callFunction("ДолгиПоНакладным", "M01", null).execute().body().string()).getString("data");
        assertEquals(http, exchange("COMMAND;M01;ДолгиПоНакладным;M01;<EOF>"));
        assertTrue(exchange("COMMAND;ZZZ;ДолгиПоНакладным;ZZZ;<EOF>").contains("<ERR>"));
    }

    @Test
    public void filesZipComesOverHttpAndSocketAndUnknownManagerIsRefused() throws Exception {
        File http = new File(app().getCacheDir(), "http.zip");
        Response response = ServerApi.getFile("FILES", null, "M01").execute();
        assertTrue(response.isSuccessful());
        // The body is streamed to http.zip with okio before it is opened as a zip.
        okio.BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(http));
        sink.writeAll(response.body().source());
        sink.close();
        assertZipHasClients(http);
        // try-with-resources closes the failed response and frees its connection.
        try (Response unknown = ServerApi.getFile("FILES", null, "ZZZ").execute()) {
            assertFalse(unknown.isSuccessful()); // FileDownloadTask then tries the socket
        }

        File socket = new File(app().getCacheDir(), "socket.zip");
        // The same FILES zip over the socket: connect, send the FILES line, then downloadTo writes
        // the file.
        ServerClient client = new ServerClient(FtpConfig.fromPreferences(app()));
        assertTrue(client.connect());
        client.send("FILES;M01;;<EOF>");
        assertTrue(client.getLastError(), client.downloadTo(socket.getPath()));
        client.disconnect();
        assertZipHasClients(socket);

        client = new ServerClient(FtpConfig.fromPreferences(app()));
        assertTrue(client.connect());
        client.send("FILES;ZZZ;;<EOF>");
        assertFalse(client.downloadTo(new File(app().getCacheDir(), "none.zip").getPath()));
        client.disconnect();
        // For an unknown manager downloadTo returns false, and getLastError holds the server's
        // text.
        assertEquals("Нет менеджера ZZZ<ERR>", client.getLastError());
    }

    @Test
    public void retrofitPromotionsListAndUnknownPromotionError() {
        Map<String, String> query = new HashMap<>();
        query.put("city_id", "0");
        query.put("page", "1");
        // blockingFirst turns the Retrofit observable into a value. For a missing promotion it
        // rethrows the HttpException, here with code 404.
        PromotionsBean page = MyApp.getApiService().getPromotions(query).blockingFirst();
        assertTrue(page.getMeta().getLastPage() >= 1);
        assertFalse(page.getData().isEmpty());
        assertNotNull(page.getData().get(0).getTitle());

        HttpException notFound = assertThrows(HttpException.class,
                () -> MyApp.getApiService().getPromotion(9999, query).blockingFirst());
        assertEquals(404, notFound.code());
    }

    @Test
    public void refusedConnectionIsAnIoErrorOverHttpAndAnErrTextOverTheSocket() throws Exception {
        // closedPort gives a port nothing listens on, and both the HTTP base and the socket port
        // are pointed at it.
        int closed = TestSupport.closedPort();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("httpServerUrl", "http://127.0.0.1:" + closed + "/")
                .putString(app().getString(R.string.pref_serverPort), String.valueOf(closed)).commit();

        assertThrows(IOException.class, () -> ServerApi.callFunction("ДолгиПоНакладным", "M01", null).execute());

        FtpClient client = new FtpClient(FtpConfig.fromPreferences(app()));
        // FtpClient does not throw: connect returns false, and getLastError starts with the
        // connect-failure text naming host and port.
        assertFalse(client.connect());
        assertTrue(client.getLastError(), client.getLastError().startsWith("Не удалось подключиться к серверу 127.0.0.1:" + closed));
        client.send("COMMAND;M01;ДолгиПоНакладным;M01;<EOF>");
        // After the failed connect, readResponse returns the stored error text in place of a
        // reply, and downloadTo returns false.
        assertEquals(client.getLastError(), client.readResponse());
        assertFalse(client.downloadTo(new File(app().getCacheDir(), "none.zip").getPath()));
    }

    private static String exchange(String request) {
        // A new FtpClient for each request. A failed connect fails the test with the client's last
        // error.
        ServerClient client = new FtpClient(FtpConfig.fromPreferences(app()));
        assertTrue(client.getLastError(), client.connect());
        client.send(request);
        String reply = client.readResponse();
        client.disconnect();
        return reply;
    }

    private static void assertZipHasClients(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("KLIENTS.TXT"));
        }
    }
}
