package com.ixlavio.global.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The WeChat Pay result, as WeChat hands it back to the hub. */
public class WeChatPayTest extends LiveTest {

	@Test
	public void thePayResultIsShown() throws Exception {
		landAsAnn();
		// WeChat answers through the SDK's channel: the pay result (cancelled here) to the hub.
		PayResp resp = new PayResp();
		resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
		Bundle result = new Bundle();
		resp.toBundle(result);
		result.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = device.app.getPackageName();
		args.targetClassName = OncamGoLive.class.getName();
		args.content = "weixin://sendresp?appid=WECHAT_APP_ID_PLACEHOLDER";
		args.bundle = result;
		MMessageActV2.send(device.app, args);
		idle();
		assertEquals("WeChat Pay response received", ShadowToast.getTextOfLatestToast());
		assertTrue(alerts().contains("WeChat Pay" + PayResp.ErrCode.ERR_USER_CANCEL));
	}
}
