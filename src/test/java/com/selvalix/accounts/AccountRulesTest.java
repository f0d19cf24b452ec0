/*
 * Checks SDK rules that need no log-in flow: API calls that must be refused locally, the mac query
 * parameter, reading a status code out of error text, which stored accounts count, storage without
 * one security provider, QR text round trips, and single hand-out of registered listeners. setUp
 * runs SelvalixAccountManager.init on the Robolectric application before each test.
 */
package com.selvalix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selvalix.TestSupport.Result;
import com.selvalix.accounts.account.AccountStore;
import com.selvalix.accounts.common.ListenerRegistry;
import com.selvalix.accounts.common.Util;
import com.selvalix.accounts.http.AccountApi;
import com.selvalix.accounts.http.MacRequestParams;
import com.selvalix.accounts.qrcode.QrCodeEncoder;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.Callback;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SelvalixAccountManager.init(app);
    }

    /** Keeps the message of each onCancelled; any other call fails the test. */
    private static final class Cancels implements Callback.CommonCallback<Object> {
        final List<String> messages = new ArrayList<>();

        @Override
        public void onSuccess(Object result) {
            throw new AssertionError("sent");
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            throw new AssertionError("sent", ex);
        }

        @Override
        public void onCancelled(CancelledException cex) {
            messages.add(cex.getMessage());
        }

        @Override
        public void onFinished() {
        }
    }

    @Test
    public void accountApiCancelsBadCallsWithoutSendingThem() {
        Cancels cancels = new Cancels();
        // Each call must be cancelled before this method returns, because the assertion below
        // reads the messages without waiting. The first four fail on their arguments: three pass
        // an empty id, and one passes 0 where the later call passes 1.
        AccountApi.queryQrLogin("", cancels);
        AccountApi.queryPayOrder(app, "", cancels);
        AccountApi.createWxQrOrder(app, "", "g", "n", 1, 1, "o", "u", cancels);
        AccountApi.createWxQrOrder(app, "appid", "g", "n", 1, 0, "o", "u", cancels);
        // no account, so no token
        AccountApi.queryPayOrder(app, "order", cancels);
        AccountApi.createWxQrOrder(app, "appid", "g", "n", 1, 1, "o", "u", cancels);
        AccountApi.refreshToken(app, cancels);
        AccountApi.fetchUserInfo(app, cancels);
        // With no stored account, logout is the one call expected to report "account info error"
        // rather than "token error".
        AccountApi.logout(app, cancels);
        assertEquals(List.of("parameter error", "parameter error", "parameter error", "parameter error",
                "token error", "token error", "token error", "token error", "account info error"), cancels.messages);
    }

    @Test
    public void everyRequestCarriesTheMac() {
        // The mac is joined with "?" to a bare URL and with "&" when a query is already there.
        assertEquals("http://h/p?mac=" + Util.getMac(), new MacRequestParams("http://h/p").getUri());
        assertEquals("http://h/p?a=1&mac=" + Util.getMac(), new MacRequestParams("http://h/p?a=1").getUri());
    }

    @Test
    public void responseCodeIsReadFromTheHttpErrorText() {
        // Only text carrying "errorCode: N" yields N. Any other exception text gives an empty
        // string, and null gives null.
        assertEquals("401", Util.getResponseCodeInEx("errorCode: 401, msg: Unauthorized, result: {\"code\":401}"));
        assertEquals("", Util.getResponseCodeInEx("java.net.ConnectException: refused, port 80"));
        assertNull(Util.getResponseCodeInEx(null));
    }

    @Test
    public void storedEntriesNeedUsernameAndToken() {
        // The first two entries each lack either the token or the username, so neither is listed
        // nor made current. The third, with both, becomes the single listed entry and the current
        // one.
        AccountStore.saveAccount(app, "ivan", "{\"username\":\"ivan\"}");
        AccountStore.saveAccount(app, "judy", "{\"token\":\"t\"}");
        assertTrue(AccountStore.getAccounts(app).isEmpty());
        assertNull(AccountStore.getCurrentAccount(app));
        AccountStore.saveAccount(app, "kim", "{\"username\":\"kim\",\"token\":\"t\"}");
        assertEquals("kim", AccountStore.getCurrentAccount(app).username);
        assertEquals(1, AccountStore.getAccounts(app).size());
    }

    @Test
    public void storedAccountsStayReadableWhereTheCryptoProviderIsGone() {
        Provider crypto = Security.getProvider("Crypto");
        // The provider is put back in finally so that later tests in the same JVM still find it.
        Security.removeProvider("Crypto");
        try {
            AccountStore.saveAccount(app, "lena", "{\"username\":\"lena\",\"token\":\"t\"}");
            assertEquals("lena", AccountStore.getCurrentAccount(app).username);
        } finally {
            Security.addProvider(crypto);
        }
    }

    @Test
    public void qrCodesCarryChineseText() throws Exception {
        Bitmap qr = QrCodeEncoder.createQrCode("月卡 x1", null, 200);
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // the background is transparent: read it as white
            pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
        }
        assertEquals("月卡 x1", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void aRegisteredListenerIsHandedOutOnce() {
        Result<Object> listener = new Result<>();
        // A second unregister of the same id returns null, so a listener can be taken out at most
        // once.
        int id = ListenerRegistry.register(listener);
        assertSame(listener, ListenerRegistry.unregister(id));
        assertNull(ListenerRegistry.unregister(id));
    }
}
