package com.ixmenex.fnf.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixmenex.common.model.LoginRequest;
import com.ixmenex.common.model.LoginResponse;
import com.ixmenex.fnf.webservice.model.OnlineMall;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.Backend;
import retrofit2.Response;

/**
 * The login call that LoginActivity makes (UsApp's getLoginResponse) against the backend
 * stand-in: the right password answers the user's data with the shop flags the menu choice reads;
 * a wrong one answers an error whose text the login screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginRestTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.startForApp();
    }

    private static Response<LoginResponse<OnlineMall>> login(String id, String password) throws Exception {
        LoginRequest request = new LoginRequest();
        request.CD_USER = id;
        request.DS_PASSWORD = password;
        return Rest.USUNG_COMMON.auth_login(request).execute();
    }

    @Test
    public void rightPasswordLogsInAndWrongPasswordIsRefused() throws Exception {
        Response<LoginResponse<OnlineMall>> ok = login("online01", "1234");
        assertTrue(ok.isSuccessful());
        assertEquals("4", ok.body().TP_CUSTOMER);
        assertTrue(ok.body().INFO.YN_ONLINESHOP);
        assertEquals("S003", ok.body().INFO.CD_MAINSHOP);
        assertEquals(1, ok.body().ASSIGNED_CUSTOMER_DEPARTS.size());

        Response<LoginResponse<OnlineMall>> refused = login("online01", "0000");
        assertFalse(refused.isSuccessful());
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", refused.errorBody().string());
    }
}
