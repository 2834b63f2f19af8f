/*
 * Loads a server-hosted board page into a WebView and gives it base64-encoded JSON parameters as a
 * page global while the page starts loading. Once loading finishes, it adds a page-side function
 * that sends messages back to native code through a registered JavaScript bridge. Each incoming
 * message is acted on only if the current page's scheme, host and port match the configured
 * server. It is then dispatched by kind: a client update or a new activity entry goes to
 * ClientUpdateTaskHandler on the UI thread, a mail request becomes a send intent, and some
 * requests only show an info message. The callback reads the retained fragment from a static field
 * that loadInfoboard sets, so loadInfoboard must run before any message arrives.
 */
package de.velnerex.crm.module.infoboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.bpm.parcelable.NewEntityClientUpdateTaskParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.entity.parcelable.StatusParcelable;
import de.velnerex.crm.module.infoboard.parcelable.InfoboardMessageParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.Version;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class InfoboardUtils
{

	/**
	 * Shared by every callback object, and each loadInfoboard call overwrites it, so messages from
	 * any loaded board use the fragment passed most recently.
	 */
	private static RetainedFragment mRetainedFragment;

	public static void loadInfoboard(final Context context, final Parcelable boardParams, WebView webView, RetainedFragment retainedFragment)
	{
		mRetainedFragment = retainedFragment;
		final Version version = new Version();
		// The app version string goes in as a query parameter, so the requested URL changes with
		// each app version.
		final String infoBoardUrl = ConnectionSettings.getServerUrl(context) + "infoboard/board_v2" + "?cacheBreaker=" + version.getVersionString();
		if (webView != null && !Utilities.isEmpty(infoBoardUrl)) {
			// JavaScript must be on for both the injected javascript: URLs below and the page's
			// own calls into the bridge.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setUserAgentString(RestUtilities.getUserAgentString(context));

			final long startTime = System.currentTimeMillis();
			// One callback object per load, shared by the WebViewClient, which records the page
			// URL into it, and the bridge, which checks that URL.
			final InfoboardCallback infoboardCallback = new InfoboardCallback(context);

			webView.setWebViewClient(new WebViewClient()
			{

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					// Recorded first so later messages are judged by the page now loading,
					// including after navigation to another host. The field is volatile because
					// bridge methods run on a WebView background thread, while this runs on the UI
					// thread.
					infoboardCallback.mPageUrl = url;
					String params = null;
					try {
						// Serialised to JSON, then UTF-8 bytes, then base64 without padding or
						// line breaks. The result holds only letters, digits, '+' and '/', so it
						// can sit inside the double-quoted JavaScript string below without
						// escaping.
						params = Base64.encodeToString(ObjectMapperHelper.INSTANCE.getMappedJson(boardParams).getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP);

						long durationFromStart = System.currentTimeMillis() - startTime;
						Log.d(InfoboardUtils.class.getName() + ".loadInfoboard()", "~~~~~ onPageStarted() needed time from start: " + durationFromStart + " ms ~~~~~");

						view.loadUrl("javascript:(function() {window.dataParams = \"" + params + "\";})()");
					} catch (UnsupportedEncodingException e) {
						Log.e(InfoboardUtils.class.getName(), "LoadInfoboard() Error at encoding board params.");
					}
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					long durationFromStart = System.currentTimeMillis() - startTime;
					// Defines window.messageToClientCallback once the page has finished. The page
					// calls it with an object, which is JSON-stringified and passed to
					// infoboardClientCallback through the "InfoboardMessage" name, so this name
					// must match the one registered in addJavascriptInterface.
					view.loadUrl(
							"javascript:" +
							"window.messageToClientCallback = function(message) " +
							"{" + "InfoboardMessage.infoboardClientCallback(JSON.stringify(message));" + "}");
					Log.d(InfoboardUtils.class.getName() + ".loadInfoboard()", "~~~~~ onPageFinished() needed time from start: " + durationFromStart + " ms ~~~~~");
					super.onPageFinished(view, url);
				}
			});

			Log.d(InfoboardUtils.class.getName() + ".loadInfoboard()", "~~~~~ Before loadUrl() ~~~~~");
			// Registered before loadUrl so the bridge object exists for the page being loaded.
			webView.addJavascriptInterface(infoboardCallback, "InfoboardMessage");

			try {
				// Blocks the calling thread for 500 ms before the load starts; an interrupt is
				// only logged, and the load still goes ahead.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.e(InfoboardUtils.class.getName() + ".loadInfoboard()", "~~~~~ Error InterruptedException ~~~~~");
			}
			webView.loadUrl(infoBoardUrl);
		}
	}

	private static boolean isServerPage(String pageUrl, String serverUrl)
	{
		if (pageUrl == null || serverUrl == null) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri server = Uri.parse(serverUrl);
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(server.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(server.getHost())
				&& page.getPort() == server.getPort();
	}
	
	static class InfoboardCallback
	{
		/**
		 * Key under which the activity type is stored in a new entry's values map, replacing any
		 * default there.
		 */
		private final String ACTIVITY_TYPE_FIELDNAME = "ActTypeKey.Activity";
		private Context mContext;
		private volatile String mPageUrl;

		
		public InfoboardCallback(Context context)
		{
			mContext = context;
		}

		/**
		 * Called from the page with a JSON string. It parses the string into
		 * InfoboardMessageParcelable and branches on _crmMessage; any other kind does nothing.
		 * Work handed to ClientUpdateTaskHandler is posted with runOnUiThread, which requires
		 * mContext to be an Activity.
		 */
		@JavascriptInterface
		public void infoboardClientCallback(String extra)
		{
			if (!isServerPage(mPageUrl, ConnectionSettings.getServerUrl(mContext))) {
				Log.w(InfoboardUtils.class.getName(), "Infoboard message ignored for page: " + mPageUrl);
				return;
			}

			final InfoboardMessageParcelable infoboardMessage = ObjectMapperHelper.INSTANCE.getMappedParcelable(extra, InfoboardMessageParcelable.class);
			// Used only for its tag when showing the mail info message.
			CursorMainFragment root =
					(CursorMainFragment) mRetainedFragment.getTargetFragment();


			Log.d(InfoboardUtils.class.getName(), "Infoboard message callback as json: " + extra);
			if (infoboardMessage._crmMessage.equals("CLIENT_UPDATE")) {
				final List clientUpdateTaskList = new ArrayList<>();
				// The handler takes a list, so the single update is wrapped in one.
				clientUpdateTaskList.add(infoboardMessage.clientUpdate);
				((Activity) mContext).runOnUiThread(() -> {
					ClientUpdateTaskHandler.handleClientUpdateTask(clientUpdateTaskList, mContext, mRetainedFragment);
				});
			} 
			else if (infoboardMessage._crmMessage.equals("OPEN_MEETING_REQUEST_DIALOG")) {
				
					// Builds a task for a new "Activity" entity: offline default values first,
					// then the activity type derived from requestType.
					NewEntityClientUpdateTaskParcelable newEntry = new NewEntityClientUpdateTaskParcelable( );
					
					newEntry.entity = "Activity";
					
					AttributeContainerParcelable attributeContainerParcelable = new AttributeContainerParcelable();
					attributeContainerParcelable.entity = newEntry.entity;
					attributeContainerParcelable.writable = true;
					attributeContainerParcelable.values = AttributeContainerLogicController.createOfflineDefaultValues(newEntry.entity, attributeContainerParcelable);
					
					// Get Activity Type
					String type = getActType(infoboardMessage.requestType);
					
					AttributeValueLookupVOParcelable actTypeAttribute = new AttributeValueLookupVOParcelable();
					actTypeAttribute.value = new LookupVOParcelable(type,"","");
					// Put after the defaults are created, so it overrides any default already
					// stored under this key.
					attributeContainerParcelable.values.put(ACTIVITY_TYPE_FIELDNAME, actTypeAttribute);
					attributeContainerParcelable.status = new StatusParcelable();
					newEntry.container = attributeContainerParcelable;
				
					final List singleOpenEntityTaskList = new ArrayList<>();
					singleOpenEntityTaskList.add(newEntry);

					((Activity) mContext).runOnUiThread(() -> {
						ClientUpdateTaskHandler.handleClientUpdateTask(singleOpenEntityTaskList, mContext, mRetainedFragment);
					});
			}
			else if ( infoboardMessage._crmMessage.equals("OPEN_MAIL_DIALOG")) {
							
						    // When a synced activity is requested, only an info message is shown
						    // and no mail app is opened.
						    if(infoboardMessage.createActivityForSync) {
						    	ClientUpdateTaskHandler.showInfoMessage(mContext.getString(R.string.mailSyncNotSupported_message), root.getTag());	
						    }
						    else {
								final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
								// ACTION_SENDTO with a bare mailto: URI, so the addresses come
								// only from the extras added below.
								emailIntent.setDataAndType(Uri.parse("mailto:"), "message/rfc822");
								
								// Recipients
								if (infoboardMessage.mail.recipients != null && infoboardMessage.mail.recipients.size() > 0){
									// Null or empty address lists are left out rather than added
									// as empty arrays.
									emailIntent.putExtra(Intent.EXTRA_EMAIL, infoboardMessage.mail.recipients.toArray(new String[0]));
								}
								// cc Recipients
								if (infoboardMessage.mail.cc != null && infoboardMessage.mail.cc.size() > 0){
									emailIntent.putExtra(Intent.EXTRA_CC, infoboardMessage.mail.cc.toArray(new String[0]));
								}
								// bcc Recipients
								if (infoboardMessage.mail.bcc != null && infoboardMessage.mail.bcc.size() > 0){
									emailIntent.putExtra(Intent.EXTRA_BCC, infoboardMessage.mail.bcc.toArray(new String[0]));
								}
								
								// subject
								if (!Utilities.isEmpty(infoboardMessage.mail.subject)) {
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, infoboardMessage.mail.subject);
								}
								
								// Text 
								if (!Utilities.isEmpty(infoboardMessage.mail.body)) {
									// With sendHtml, EXTRA_TEXT gets the body run through
									// Utilities.text2Html and EXTRA_HTML_TEXT gets the raw body;
									// otherwise only EXTRA_TEXT is set.
									if (infoboardMessage.mail.sendHtml) {
										emailIntent.putExtra(Intent.EXTRA_TEXT, 	Utilities.text2Html(infoboardMessage.mail.body)); 
										emailIntent.putExtra(Intent.EXTRA_HTML_TEXT,infoboardMessage.mail.body);		
									}
									else {
										emailIntent.putExtra(Intent.EXTRA_TEXT, infoboardMessage.mail.body);	
									}	
								}
								Utilities.startMailIntent(mContext,emailIntent);
						    }
						
			}
			else if ( infoboardMessage._crmMessage.equals("OPEN_ACTIVITY_MAIL_DIALOG") ) {
				// This kind always shows the not-supported message.
				ClientUpdateTaskHandler.showInfoMessage(mContext.getString(R.string.mailSyncNotSupported_message), root.getTag());	
			}

		}

		/**
		 * "MEETING" maps to "S_ACTTYPE-ME"; any other value, including null, maps to
		 * "S_ACTTYPE-T". For example, "CALL" gives "S_ACTTYPE-T".
		 */
		private String getActType(String partnerTypeValue) {
			if (partnerTypeValue != null && partnerTypeValue.equals("MEETING")) {
				return "S_ACTTYPE-ME";
			}
			else  {
				return "S_ACTTYPE-T";
			}
		}
	}

}
