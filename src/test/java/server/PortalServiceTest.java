package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class PortalServiceTest {
    private static final String BASE = "http://localhost:8080";

    private int mStatus;

    @Before
    public void setUp() {
        ReplacementServer.ensureStarted();
        ReplacementServer.reset();
        PortalService.setCaptive(true);
        PortalService.addUser("alice@wonderfi", "secret");
    }

    @Test
    public void walledPortalOpensOnLoginAndWallsAgainOnLogoff() throws IOException {
        request("/amion", null);
        assertEquals(302, mStatus);
        assertEquals("0", element(request("/portal/login", null), "ResponseCode"));

        assertEquals("100", element(request("/portal/login", "UserName=alice%40wonderfi&Password=wrong"), "ResponseCode"));
        String reply = request("/portal/login", "UserName=alice%40wonderfi&Password=secret&OriginatingServer=x");
        assertEquals("50", element(reply, "ResponseCode"));
        assertTrue(request("/amion", null).contains("Success"));

        assertEquals("150", element(request(path(element(reply, "LogoffURL")), null), "ResponseCode"));
        request("/amion", null);
        assertEquals(302, mStatus);
    }

    @Test
    public void pendingLoginIsAnsweredOnTheLastPoll() throws IOException {
        PortalService.setPendingAnswers(2);
        String reply = request("/portal/login", "UserName=alice%40wonderfi&Password=secret");
        assertEquals("201", element(reply, "ResponseCode"));
        reply = request(path(element(reply, "LoginResultsURL")), null);
        assertEquals("201", element(reply, "ResponseCode"));
        reply = request(path(element(reply, "LoginResultsURL")), null);
        assertEquals("140", element(reply, "MessageType"));
        assertEquals("50", element(reply, "ResponseCode"));
        assertTrue(!PortalService.isWalled());
    }

    @Test
    public void captchaGatesTheLoginAndCountsWrongAnswers() throws IOException {
        PortalService.setCaptchaRequired(true);
        assertTrue(request("/portal/login", null).contains("<CaptchaURL>"));
        assertEquals("100", element(request("/portal/login", "UserName=alice%40wonderfi&Password=secret"), "ResponseCode"));

        request("/portal/captcha", "answer=wrong");
        String poll = request("/portal/captcha/result", null);
        assertEquals("201", element(poll, "ResponseCode"));
        assertEquals("1", element(poll, "PreLoginRetryCount"));

        request("/portal/captcha", "answer=" + PortalService.captchaCode());
        assertEquals("50", element(request("/portal/captcha/result", null), "ResponseCode"));
        assertEquals("50", element(request("/portal/login", "UserName=alice%40wonderfi&Password=secret"), "ResponseCode"));
    }

    private String request(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        mStatus = connection.getResponseCode();
        InputStream in = mStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; in != null && (read = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        return body.toString("UTF-8");
    }

    private static String element(String page, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(page);
        return matcher.find() ? matcher.group(1).replace("&amp;", "&") : null;
    }

    private static String path(String url) {
        return url.substring(BASE.length());
    }
}
