/*
 * Keeps the app's instant-messaging connection and stores incoming chat messages. On creation it
 * opens the message and contact DAOs, registers itself as the CIM listener, tries a silent login
 * from saved credentials, loads offline messages and posts a lookup of the IM server address. A
 * good address starts CIMConnectorService, and a failed lookup is retried after 3 s. After that,
 * connection callbacks drive the work: success sends a client-auth body, and a close or failure
 * reconnects to the stored serverInfo after 10 s. All delayed work goes through one Handler, which
 * onDestroy clears together with the running tasks.
 */
package com.ixbetra.du.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;

import com.obdario.msg.client.android.CIMConnectorManager;
import com.obdario.msg.client.android.CIMConnectorService;
import com.obdario.msg.client.android.OnCIMMessageListener;
import com.obdario.msg.nio.constant.CIMConstant;
import com.obdario.msg.nio.mutual.Message;
import com.obdario.msg.nio.mutual.ReplyBody;
import com.obdario.msg.nio.mutual.SentBody;
import com.ixbetra.du.R;
import com.ixbetra.du.chat.ChatActivity;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.ServerInfo;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.db.DuMessage;
import com.ixbetra.du.db.DuMessageDao;
import com.ixbetra.du.db.RecUser;
import com.ixbetra.du.db.RecUserDao;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.login.LoginTask;
import com.ixbetra.du.message.MessageNotifier;
import com.ixbetra.du.message.OfflineMessageLoader;
import com.ixbetra.du.pinyin.MiscUtils;
import com.ixbetra.du.pinyin.PrefsStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DuService extends Service implements OnCIMMessageListener {
	private static final Logger LOG = Logger.forClass(DuService.class);
	private OfflineMessageLoader offlineMessageLoader;
	private DuMessageDao messageDao;
	private RecUserDao recUserDao;
	private ServerInfoTask serverInfoTask;
	private LoginTask loginTask;
	private SendBodyTask sendBodyTask;
	/**
	 * The last server address returned with code 200. Only the server-info callback sets it, and
	 * connectIm reconnects to it.
	 */
	private ServerInfo serverInfo;
	/**
	 * Created on the service's main thread, so every posted runnable, including the ones that
	 * start tasks, runs there.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		LOG.debug("onCreate");
		
		messageDao = new DuMessageDao(this);
		recUserDao = new RecUserDao(this);
		CIMConnectorManager.getManager(getApplicationContext()).registerMessageListener(this);
		
		// Login is asynchronous, so it may still be in flight when the posted server lookup reads
		// the session user.
		autoLogin();
		
		offlineMessageLoader = new OfflineMessageLoader(this);
		offlineMessageLoader.load();
		
		// 初始化连接
		requestServerInfo(0);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LOG.debug("onBind");
		// LocalBinder has no members, so a bound client gets a handle but no methods to call.
		return new LocalBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOG.debug("onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		LOG.debug("onUnbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LOG.debug("onDestroy");
		cancelLoginTask();
		offlineMessageLoader.cancelLoad();
		// Removes pending server-info retries and reconnect runnables so that none fires after the
		// service is gone.
		handler.removeCallbacksAndMessages(null);
		CIMConnectorManager.getManager(getApplicationContext()).removeMessageListener(this);
		cancelServerTask();
		cancelSendTask();
	}
	
	/**
	 * Posts the lookup after delay ms (0 on first start, 3000 on retry). The runnable cancels any
	 * earlier lookup first, so only one ServerInfoTask is live.
	 */
	private void requestServerInfo(long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LOG.debug("get server...");
				cancelServerTask();
				serverInfoTask = new ServerInfoTask();
				serverInfoTask.setCallback(serverInfoCallback);
				// Uses the thread pool where available so the lookup is not queued behind other
				// tasks on the serial executor.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					serverInfoTask.execute();
				} else{
					serverInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}, delay);
	}
	
	private void cancelServerTask() {
		if(serverInfoTask != null){
			serverInfoTask.cancel(true);
			serverInfoTask = null;
		}
	}
	
	private void autoLogin() {
		User user = UserSession.getInstance().getUser();
		if(user == null){  // 如果已经登陆，则不需要自动登陆了
			String email = PrefsStore.getInstance().getEmail();
			String password = PrefsStore.getInstance().getPassword();
			// Both saved values must be non-empty; otherwise the service keeps running without a
			// logged-in user.
			if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)){
				login(email, password);
			}
		}
	}
	
	private void login(String email, String password) {
		// An earlier login is cancelled before a new one starts, so only one LoginTask reports to
		// loginCallback.
		cancelLoginTask();
		loginTask = new LoginTask();
		loginTask.setCallback(loginCallback);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password);
		else
			loginTask.execute(email, password);
	}
	
	private void cancelLoginTask() {
		if(loginTask != null){
			loginTask.cancel(true);
			loginTask = null;
		}
	}
	
	@Override
	public void onConnectionClosed() {
		LOG.debug("onConnectionClosed");
		
		// Each close or failure event posts one reconnect attempt after a fixed 10 s delay.
		scheduleReconnect();
	}

	@Override
	public void onConnectionFailed(Exception e) {
		LOG.debug("onConnectionFailed");
		
		scheduleReconnect();
	}
	
	@Override
	public void onConnectionSuccessful() {
		LOG.debug("onConnectionSuccessful");
		
		// Every successful connection, including reconnects, sends a fresh client-auth body.
		sendClientAuth();
	}

	@Override
	public void onExceptionCaught(Throwable t) {
		LOG.debug("onExceptionCaught");
		
	}

	@Override
	public void onMessageReceived(Message message) {
		LOG.debug("onMessageReceived");
		
		// Messages of type "999" are skipped entirely, with no vibration, storage or notification.
		if(!message.getType().equals("999")){
			// 震动提醒
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern waits 100 ms, vibrates 150 ms, pauses 150 ms and vibrates 150 ms again;
			// -1 plays it once without repeating.
			vibrator.vibrate(new long[]{100, 150, 150, 150}, -1);
			
			String content = "";
			try{
				// The content arrives URL-encoded. If decoding fails, content stays empty and the
				// message is dropped after the vibration.
				content = URLDecoder.decode(message.getContent(), "utf-8");
			}catch(UnsupportedEncodingException e){
				LOG.warn(e);
			}catch(IllegalArgumentException e){
				LOG.warn(e);
			}
			if(!TextUtils.isEmpty(content)){
				saveRecUser(message);
				
				// 判断最后一条聊天信息的时间，确定这条消息要不要显示时间
				DuMessage latestMessage = messageDao.findLatest(message.getReceiverUserid(), message.getSenderUserid());
				boolean visible = true;  // 刚开始聊天，默认要显示时间
				if(latestMessage != null){
					// Timestamps are in seconds. With the previous message at 1000, a new one at
					// 1121 gives a gap of 121 > 120 and shows the time, while one at 1120 (gap
					// exactly 120) hides it.
					visible = message.getTimestamp() - latestMessage.createTime > 120L;  // 如果超过2分钟，则显示时间
				}
				
				DuMessage duMessage = new DuMessage();
				// selfId holds the receiver and userId the sender, the same order findLatest uses
				// above.
				duMessage.state = 1;
				duMessage.isSend = 0;
				duMessage.selfId = message.getReceiverUserid();
				duMessage.userId = message.getSenderUserid();
				duMessage.content = content;
				duMessage.fileUri = message.getFile();
				duMessage.createTime = message.getTimestamp();
				duMessage.showTime = visible ? 1 : 0;
				// The message is read by default and stays unread only when notifications are
				// enabled and one is shown.
				duMessage.isRead = 1;
				
				// 显示通知消息
				if(MessageNotifier.getInstance().isEnabled()){
					showNotification(message);
					duMessage.isRead = 0;  // 消息未读
				}
				
				// insert returns the row id, which is stored on the message before the broadcast
				// so listeners get the saved record.
				duMessage.id = messageDao.insert(duMessage);
				
				// 广播通知
				MessageNotifier.getInstance().notifyMessage(duMessage, "");
			}
		}
	}

	@Override
	public void onNetworkChanged(NetworkInfo networkinfo) {
		LOG.debug("onNetworkChanged");
		
	}

	@Override
	public void onReplyReceived(ReplyBody replybody) {
		LOG.debug("onReplyReceived");
		
	}
	
	@Override
	public void onSentFailed(Exception e, SentBody sentbody) {
		LOG.debug("onSentFailed");
		
	}

	@Override
	public void onSentSuccessful(SentBody sentbody) {
		LOG.debug("onSentSuccessful");
		
	}
	
	private void showNotification(Message message){
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		String senderName = MiscUtils.decodeUrl(message.getSender());
		
		String content = "";
		try{
			content = URLDecoder.decode(message.getContent(), "utf-8");
		}catch(UnsupportedEncodingException e){
			LOG.warn(e);
		}
		
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ChatActivity.class);
		
		// 封装属性值
		Bundle bundle = new Bundle();
		bundle.putInt("userId", message.getSenderUserid());
		bundle.putInt("sex", message.getSex());
		bundle.putString("userName", senderName);
		bundle.putString("urls", message.getLogo());
		bundle.putInt("refer", 1);
		
		intent.putExtras(bundle);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so a tap opens the chat with the latest sender.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String value = String.format("%s: %s", senderName, content);
		// Message timestamps are in seconds while Notification expects milliseconds, hence the
		// multiplication by 1000.
		Notification notification = new Notification(R.drawable.ic_launcher, value, message.getTimestamp()*1000L);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notification.setLatestEventInfo(this, senderName, content, pendingIntent);
		// The fixed id 0 makes each new notification replace the previous one.
		manager.notify(0, notification);  // notification.flags属性可以控制声音、震动、light
	}
	
	private void saveRecUser(Message message) {
		// The contact row is looked up by (receiver, sender). A new row takes its sex and decoded
		// name from the message, and the icon URL is refreshed on every message, whether the row
		// is new or existing.
		RecUser recUser = recUserDao.findByUsers(message.getReceiverUserid(), message.getSenderUserid());
		if(recUser == null) {
			recUser = new RecUser();
			recUser.sendUserId = message.getReceiverUserid();
			recUser.recUserId = message.getSenderUserid();
			recUser.sex = message.getSex();
			recUser.name = MiscUtils.decodeUrl(message.getSender());
		}
		recUser.iconUrl = message.getLogo();
		recUserDao.save(recUser);
	}
	
    public class LocalBinder extends Binder {
        
    }
	
	/**
	 * On code 200 the address is kept in serverInfo and passed to CIMConnectorService as host and
	 * port extras. A null result or any other code retries after 3000 ms through
	 * requestServerInfo.
	 */
	private ServerInfoTask.ServerInfoCallback serverInfoCallback = new ServerInfoTask.ServerInfoCallback() {
		@Override
		public void onServerInfo(ServerInfo serverInfo) {
			if(serverInfo != null && serverInfo.code == 200){
				DuService.LOG.debug("start CIMConnectorService.");
				
				DuService.this.serverInfo = serverInfo;
				
				Intent intent = new Intent(DuService.this, CIMConnectorService.class);
				intent.putExtra(CIMConnectorManager.CIM_SERVIER_HOST, serverInfo.ip);
				intent.putExtra(CIMConnectorManager.CIM_SERVIER_PORT, Integer.parseInt(serverInfo.port));
				DuService.this.startService(intent);
			} else{
				requestServerInfo(3000);
			}
		}
	};
	
	private LoginTask.LoginCallback loginCallback = new LoginTask.LoginCallback() {
		@Override
		public void onStart(){
			
		}
		
		@Override
		public void onResult(Result result) {
			if(result != null){
				// On success, the avatar URL and sex from result.userinfo are copied onto
				// result.user before it is stored in both the session and PrefsStore. Other codes
				// and null results change nothing.
				if(result.code == 200){  // 登陆成功
					// 保存用户信息的头像和性别
					result.user.iconurl = result.userinfo.iconurl;
					result.user.sex = result.userinfo.sex;
					UserSession.getInstance().setUser(result.user);
					PrefsStore.getInstance().setUser(result.user);
				}
			}
		}
	};
	
	private class SendBodyTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return sendBody(params);
		}

		protected Void sendBody(Void... params){
			SentBody sentbody = new SentBody();
	        sentbody.setKey(CIMConstant.RequestKey.CLIENT_AUTH);
	        User user = UserSession.getInstance().getUserOrDefault();
	        if(user != null){
	        	// account is the session user's id as a string; deviceId and channel "android" are
	        	// added in every case.
	        	sentbody.put("account", String.valueOf(UserSession.getInstance().getUserOrDefault().userid));
	        }
	        sentbody.put("deviceId", MiscUtils.getDeviceId(DuService.this));
	        sentbody.put("channel", "android");
	        
	        LOG.debug(sentbody);
	        try {
	        	// Sending runs off the main thread inside SendBodyTask. Any throwable is logged
	        	// and the send is not retried.
	        	CIMConnectorManager.getManager(getApplicationContext()).send(sentbody);
	        } catch(Throwable e) {
	        	LOG.warn(e);
	        }
	        
	        return null;
		}
	}
	
	private void sendClientAuth() {
		LOG.debug("send body...");
		sendBodyTask = new SendBodyTask();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			sendBodyTask.execute();
		} else{
			sendBodyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void cancelSendTask() {
		if(sendBodyTask != null){
			sendBodyTask.cancel(true);
			sendBodyTask = null;
		}
	}
	
	private void scheduleReconnect() {
		long interval = 10 * 1000;  // 10s
		scheduleReconnectDelayed(interval);
	}
	
	private void scheduleReconnectDelayed(long delayMillis) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				connectIm();
			}
		}, delayMillis);
	}
	
	private void connectIm() {
		LOG.debug("connect im server...");
		try{
			// Reuses the address kept by the server-info callback instead of asking for a new one.
			// A non-numeric port is logged and no connection is attempted.
			CIMConnectorManager.getManager(getApplicationContext()).connect(serverInfo.ip, Integer.parseInt(serverInfo.port));
		}catch(NumberFormatException e){
			LOG.warn(e);
		}
	}
}
