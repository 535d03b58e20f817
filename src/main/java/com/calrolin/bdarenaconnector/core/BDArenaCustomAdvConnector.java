/*
 * Loads custom banner ads into a web view placed inside a caller's LinearLayout.
 * requestCustomBannerWithFormat picks the banner size from a format code, adds a new
 * BDArenaAdvWebView to the holder and starts a background thread. That thread builds the request
 * parameters, calls performAdRequestWithParams, and on a non-null result wraps the ad content in
 * BannerHtmlBaseContentString and passes it to updateWebView. performAdRequestWithParams sends a
 * get_ad call through the inherited connection methods, parses the JSON reply and returns the
 * decoded ad content or null. The listener hears of the request start from the thread, and of load
 * success, failure or navigation from the web view client.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaCustomAdvConnector extends BDArenaAdvConnector {

	protected static final String TAG = "BDArenaCustomAdvConnector";
	
	/**
	 * Attached to each banner web view; it reports outcomes for the holder layout it was built
	 * with, not for the web view itself.
	 */
	private class CustomWebClient extends WebViewClient {
		
		private LinearLayout bannerView;
		
		public CustomWebClient(LinearLayout bannerView) {
			this.bannerView = bannerView;
		}
		
		/**
		 * Every navigation the banner triggers, such as a tap on the ad, is taken over: the
		 * listener is told first, then the core singleton opens the URL in its ad activity, and
		 * returning true stops the banner web view from loading it itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			listener.arenaAdvConnectorWillPresentLandingScreen(view);
			
			BDArenaConnectorCore.getInstance().showAdvAcitivty(url);
			
			return true;
		}
		
		/**
		 * Any load error is reported as code 801 with the same no-ad description used by
		 * performAdRequestWithParams, so the listener cannot tell a page failure from an empty ad
		 * response.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(bannerView, error);
		}
		
		/**
		 * Success is reported from here, each time a page finishes loading in the banner web view.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			listener.arenaAdvConnectorDidReceiveAdForBannerView(bannerView);
		}
		
		
	}
	
	/**
	 * Keeps the ad request off the caller's thread; one instance is created and started per
	 * requestCustomBannerWithFormat call.
	 */
	private class AdvRequestBannerInViewWithFormat extends Thread {
		private LinearLayout targetView;
		private BDArenaAdvWebView targetWebView;
		/**
		 * Width in dp chosen from the format, for example 300 for format 2, not the pixel width
		 * set on the web view.
		 */
		private int bannerWidth;
		// Taken when the request is made, so a later request's format can't replace it.
		private int bannerFormat = BDArenaCustomAdvConnector.this.bannerFormat;
		
		public AdvRequestBannerInViewWithFormat(LinearLayout holderView, BDArenaAdvWebView targetWebView, int bannerWidth) {
			this.targetView = holderView;
			this.targetWebView = targetWebView;
			this.bannerWidth = bannerWidth;
		}
		
		@Override
		public void run() {
			listener.arenaAdvConnectorWillStartRequestForBannerViewWithParams(targetView);
			
			// The holder and web view travel in the params because performAdRequestWithParams
			// skips the request only when both are null; the format goes as text, so format 3
			// becomes "3".
			BDParams param = new BDParams();
			param.put("adType", "banner");
			param.put("bannerFormatString", (Integer.valueOf(bannerFormat)).toString());
			param.put("targetView", targetView);
			param.put("targetWebView", targetWebView);
			
			String adResultString = performAdRequestWithParams(param);
			
			if ( adResultString != null ) {
				// The first format argument is the web view's pixel width from dpToPx, not
				// bannerWidth. A null result skips the update; error paths in
				// performAdRequestWithParams that call callListener have already reported it.
				String finalHtml = String.format(BannerHtmlBaseContentString, targetWebView.getLayoutParams().width, adResultString);
				updateWebView(targetWebView, finalHtml, bannerWidth);
				
				
			}
		}
	}	
	
	protected BDArenaCustomAdvConnector(Context context, BDArenaAdvConnectorListener listener) {
		super(context, listener);
	}
	
	/**
	 * A null holder is ignored. Codes 1 to 4 select 320x53, 300x250, 468x60 and 728x90 dp; any
	 * other code returns before a web view is made, though the bannerFormat field has already
	 * taken the new value.
	 */
	public void requestCustomBannerWithFormat(LinearLayout bannerHolder, int bannerFormat) {
		if (bannerHolder != null) {
			this.bannerFormat = bannerFormat;
			
			BDArenaAdvWebView targetWebView;
			
			int bannerWidth = 0;
			switch (bannerFormat) {
			case 1:
				bannerWidth = 320;
				break;
			case 2:
				bannerWidth = 300;
				break;
			case 3:
				bannerWidth = 468;
				break;
			case 4:
				bannerWidth = 728;
				break;
			default:
				return;
			}
			
			// A fresh web view and client per request, so each client's callbacks name the holder
			// it was created for.
			targetWebView = new BDArenaAdvWebView(context);
			targetWebView.setWebViewClient(new CustomWebClient(bannerHolder));
			
			switch (bannerFormat) {
			case 1:
				targetWebView.setLayoutParams( new LinearLayout.LayoutParams( dpToPx(320), dpToPx(53) ) );
				break;
			case 2:
				targetWebView.setLayoutParams( new LinearLayout.LayoutParams( dpToPx(300), dpToPx(250) ) );
				break;
			case 3:
				targetWebView.setLayoutParams( new LinearLayout.LayoutParams( dpToPx(468), dpToPx(60) ) );
				break;
			case 4:
				targetWebView.setLayoutParams( new LinearLayout.LayoutParams( dpToPx(728), dpToPx(90) ) );
				break;
			default:
				return;
			}
			
			
			// Adding the view here means this method must run on the thread that owns the holder's
			// view hierarchy, as Android requires for view changes; the empty web view is in place
			// before any ad content arrives.
			bannerHolder.addView(targetWebView);
			AdvRequestBannerInViewWithFormat request = new AdvRequestBannerInViewWithFormat(bannerHolder, targetWebView, bannerWidth);
			request.start();
		}
	}
	
	@Override
	protected String performAdRequestWithParams(BDParams params) {
		String url = null;
		try {
			String adType = (String) params.get("adType");
			String bannerFormatString = (String) params.get("bannerFormatString");
			LinearLayout targetView = (LinearLayout) params.get("targetView");
			BDArenaAdvWebView targetWebView = (BDArenaAdvWebView) params.get("targetWebView");
			
			// Records 0, 1 or 2 in the inherited errorListener field for banner, fullscreen image
			// or clip; any other type leaves it unchanged.
			if(adType.equals("clip")){
				errorListener = 2;
			} else if(adType.equals("banner")){
				errorListener = 0;
			} else if(adType.equals("fullscreen_image")){
				errorListener = 1;
			}
			
			// With neither target the request is skipped and null is returned without a listener
			// call.
			if ( targetView == null && targetWebView == null ) {
				url = null;
			} else {
				String environment = "live";
		        if (BDArenaSettings.isRunInSandbox()) {
		            environment = "sandbox";
		        }
				
				BDParams param = new BDParams();
				param.put("method", "get_ad");
				BDParams innerParam = new BDParams();
				
				// Access token and Base64-encoded device name, version and model are sent only for
				// an authenticated local player; other requests carry just the app, ad and
				// environment fields.
				if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
					innerParam.put("access_token", BDArenaConnectorCore.getInstance().getAccessToken());
					innerParam.put("device_system_name", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemName().getBytes()));
					innerParam.put("device_system_version", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemVersion().getBytes()));
					innerParam.put("device_model", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceModel().getBytes()));
				}
				
				// Use custom userAgent
				innerParam.put("user_agent", userAgent);
				
				innerParam.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				innerParam.put("ad_type", adType);
				innerParam.put("environment", environment);
				innerParam.put("banner_format", bannerFormatString);
				innerParam.put("app_version", BDUtils.getAppVersion(context));
				innerParam.put("app_identifier", BDUtils.getAppPackageName(context));
				
				innerParam.put("sdk_version", "3.3.0");
				
				// The call is nested: the outer map names the get_ad method and the inner map
				// under "params" holds every request field.
				param.put("params", innerParam);
				
				int res = connectToAdv(param);
				
				String requestResult = null;
				
				// The reply is read only when connectToAdv returns a positive value, and the
				// finally closes the connection even when receiver throws; otherwise requestResult
				// stays null.
				if ( res > 0 ) {
					try {
						requestResult = receiver();
					} finally {
						closeConnection();
					}
				}
				JSONObject obj = new JSONObject(requestResult);
				String response = obj.getString("response");
				if(response == null || response.equals("no_ad_available")){
					
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
					error.addParam("description", "No ad available");
					callListener(error);
					url = null;
				}else if(response.equals("adv_not_enabled")){
					BDLogger.d(TAG, "BDArenaConnector : ADV feature is currently not enabled for your application. If you like to activate the ADV feature, please contact us at support@vendor.example", 
							BDArenaSettings.isEnabledArenaAdvConsoleLog());
					
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 802);
					error.addParam("description", "Adv not enabled");
					callListener(error);
					url = null;
				}else if(response.equals("ad_received")){
					// The decoded bytes become a String in the platform default charset.
					url = new String(BDBase64.decode(obj.getString("data")));
					
					if ( url == null ) {
						url = null;
					}
				}else{
					url = null;

				}
			}
		} catch (NullPointerException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			url = null;
		}catch (JSONException e){
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			url = null;
		}catch (IOException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			url = null;
		}
		
		return url;
	}
	

	
}
