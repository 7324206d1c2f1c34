/*
 * Tests BRTHttpRequest against a VendorServer started on BRTProtocol.Host's port before each test
 * and stopped after it. A POST sends its pairs as a JSON body, a GET sends a query and gets a JSON
 * answer, an error status comes back as its code, and with no network neither call sends anything.
 */
package com.evrovel.beacon.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.evrovel.beacon.stubs.VendorServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BRTHttpRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer server;

    @Before
    public void startServer() throws Exception {
        // Puts a 20-byte file named 3-6-A.bin in the folder handed to the server before it starts.
        Files.write(new File(folder.getRoot(), "3-6-A.bin").toPath(), new byte[20]);
        // The port comes from BRTProtocol.Host, so requests the client builds from that host reach
        // this server.
        server = VendorServer.start(URI.create(BRTProtocol.Host).getPort(), folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postsJsonAndGetsWithAQueryString() {
        BRTHttpRequest request = new BRTHttpRequest(app);
        List<NameValuePair> posted = Arrays.asList(new BasicNameValuePair("id", "c0000000000a"),
                new BasicNameValuePair("list", "[{\"rssi\":-60}]"));
        assertEquals("{\"code\":200}", request.requestPost(BRTProtocol.insertDeviceInfo, posted));
        // The server records each device-info body, so exactly one entry proves that one request
        // was sent.
        assertEquals(1, server.deviceInfo().size());
        assertTrue(server.deviceInfo().get(0).contains("\"list\":[{\"rssi\":-60}]"));
        assertTrue(server.deviceInfo().get(0).contains("\"id\":\"c0000000000a\""));

        String answer = request.requestGet(BRTProtocol.hardwareType,
                Arrays.<NameValuePair>asList(new BasicNameValuePair("hardwareType", "3")));
        assertTrue(answer, answer.startsWith("{\"firmwareNum\":6,"));
    }

    @Test
    public void anErrorStatusIsReturnedAsItsCode() {
        // A 404 reply makes requestPost return the string "404" rather than null or a body.
        assertEquals("404", new BRTHttpRequest(app).requestPost(BRTProtocol.checkKey, null));
    }

    @Test
    public void withoutNetworkNothingIsSent() {
        // With no active network both requests return null, and the server's empty record shows
        // that none reached it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BRTHttpRequest request = new BRTHttpRequest(app);
        assertNull(request.requestPost(BRTProtocol.insertDeviceInfo, null));
        assertNull(request.requestGet(BRTProtocol.hardwareType + "?", null));
        assertTrue(server.deviceInfo().isEmpty());
    }
}
