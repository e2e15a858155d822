/*
 * Runs one conversation between the signed-in user and the user named in the arguments. History is
 * read from DuMessageDao a page at a time into messages, oldest first, and ChatAdapter renders
 * that list. A new message is stored with state 0, then a SendTask posts it and sets state 1 on a
 * 200 reply. Between onResume and onPause the fragment listens to MessageNotifier: it appends live
 * messages for this conversation and reloads after offline ones are stored. An image is taken by
 * camera or gallery and passed through SendImageActivity, and the URL that comes back becomes the
 * message's fileUri.
 */
package com.ixbetra.du.chat;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.BaseFragmentActivity;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.db.DuMessage;
import com.ixbetra.du.db.DuMessageDao;
import com.ixbetra.du.db.RecUser;
import com.ixbetra.du.db.RecUserDao;
import com.ixbetra.du.detail.UserDetailActivity;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.message.CompletionListener;
import com.ixbetra.du.message.MessageListener;
import com.ixbetra.du.message.MessageNotifier;
import com.ixbetra.du.pinyin.BitmapUtils;
import com.ixbetra.du.self.dynamic.ImageActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The conversation with one user: its stored history, live messages while it shows, and sending
 * text with faces or an image.
 */
public class ChatFragment extends BaseFragment implements MessageListener, CompletionListener,
		FacePagerAdapter.FaceSelectListener, BaseFragmentActivity.BackHandler {

	private static final Logger LOG = Logger.forClass(ChatFragment.class);

	private static final int ALBUM_REQUEST = 1;
	private static final int CAMERA_REQUEST = 2;
	private static final int SEND_IMAGE_REQUEST = 3;

	/** Seconds between two messages after which the later one shows its time. */
	private static final long SHOW_TIME_GAP = 120L;

	/** The content of an image message, which the receiver needs non-empty. */
	private static final String IMAGE_CONTENT = "[图片]";

	/**
	 * selfId and self come from the session; the rest come from the arguments read in onCreate.
	 * urls is the other user's avatar URL, and refer 1 means the chat was opened from a
	 * notification.
	 */
	private int selfId;
	private User self;
	private int userId;
	private int sex;
	private String userName;
	private String urls;
	private int refer;

	private DuMessageDao messageDao;
	private RecUserDao recUserDao;
	private ImageLoader imageLoader;

	private PullToRefreshListView listView;
	private EditText messageInput;
	private ViewPager facePager;
	private ChatAdapter adapter;
	/**
	 * Backs the adapter and stays oldest first; reload, loadOlder, newMessage and onMessage all
	 * change it.
	 */
	private final List<DuMessage> messages = new ArrayList<DuMessage>();
	/**
	 * The sends still running, so onDestroy can cancel them; each task removes itself when done.
	 */
	private final List<SendTask> sendTasks = new ArrayList<SendTask>();
	/**
	 * The file the camera was told to write the last photo to; it is restored after re-creation.
	 */
	private File cameraFile;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera writes into this file, so it has to outlive a re-created activity.
		outState.putSerializable("cameraFile", cameraFile);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
		}
		Bundle args = getArguments();
		// Arguments are required; without them this call throws.
		userId = args.getInt("userId");
		sex = args.getInt("sex");
		userName = args.getString("userName");
		urls = args.getString("urls");
		refer = args.getInt("refer");
		self = UserSession.getInstance().getUserOrDefault();
		selfId = self.userid;
		setTitle(userName);
		messageDao = new DuMessageDao(getActivity());
		recUserDao = new RecUserDao(getActivity());
		imageLoader = getImageLoader();
		// Set on this fragment's own loader, so other screens keep their own default.
		imageLoader.setDefaultImage(R.drawable.nearby_default_avatar);
		((BaseFragmentActivity) getActivity()).setBackHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = findViewById(R.id.lv_chat);
		messageInput = findViewById(R.id.et_message);
		facePager = findViewById(R.id.vp_face);
		adapter = new ChatAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reading older rows is synchronous, so the pull indicator can be closed right
				// after.
				loadOlder();
				listView.onRefreshComplete();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the pull header.
				DuMessage message = messages.get(position - 1);
				// A sent message still at state 0 has had no 200 reply, so tapping it sends it
				// again.
				if (message.isSend == 1 && message.state == 0) {
					send(message);
				}
			}
		});
		FacePagerAdapter faceAdapter = new FacePagerAdapter(getActivity());
		faceAdapter.setListener(this);
		facePager.setAdapter(faceAdapter);
		findViewById(R.id.btn_face).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facePager.setVisibility(facePager.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = messageInput.getText().toString();
				// Blank input is ignored. The text goes as typed, untrimmed, and the empty fileUri
				// marks it as text.
				if (!TextUtils.isEmpty(content.trim())) {
					messageInput.setText("");
					send(newMessage(content, ""));
				}
			}
		});
		findViewById(R.id.btn_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePhoto();
			}
		});
		// Fills the list with the newest page once the views exist.
		reload();
	}

	@Override
	public void onResume() {
		super.onResume();
		MessageNotifier notifier = MessageNotifier.getInstance();
		notifier.addMessageListener(this);
		notifier.addRefreshListener(this);
		// While the chat shows, incoming messages are not notified and are stored read.
		notifier.setEnabled(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		MessageNotifier notifier = MessageNotifier.getInstance();
		notifier.removeMessageListener(this);
		notifier.removeRefreshListener(this);
		// Turns notifications back on once the chat is no longer in front, pairing with onResume.
		notifier.setEnabled(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (SendTask task : sendTasks) {
			// A cancelled task skips onPostExecute, so its message stays at state 0 in the
			// database.
			task.cancel(true);
		}
		sendTasks.clear();
	}

	/** Opened from a notification, back leads to the main screen. */
	@Override
	public boolean handleBack() {
		// Returning true tells the host that the back press was handled here.
		if (refer == 1) {
			startActivity(new Intent(getActivity(), MainActivity.class));
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onMessage(DuMessage message, String messageType) {
		// Only a message between these two users joins the list, at its end.
		if (message.selfId == selfId && message.userId == userId) {
			messages.add(message);
			adapter.notifyDataSetChanged();
			scrollToBottom();
		} else if (message.isRead == 1) {
			// Stored read only because a chat shows: another conversation's message stays unread.
			message.isRead = 0;
			messageDao.save(message);
		}
	}

	/** Offline messages were stored: shows the newest page again. */
	@Override
	public void onComplete() {
		// Rebuilds the list from the database, dropping any older pages loaded by pulling.
		reload();
	}

	@Override
	public void onFaceSelected(int resId) {
		Editable text = messageInput.getText();
		// The delete key is an entry on the face pages, told apart by its drawable.
		if (resId == R.drawable.btn_del_selector) {
			int end = text.length();
			if (end > 0) {
				int start = end - 1;
				// A face token goes as a whole.
				if (end >= 5 && text.subSequence(end - 5, end).toString().matches("\\[f\\d{2}\\]")) {
					// Example: in "hi[f03]" (length 7) the last five characters match, so
					// positions 2 to 7 go and "hi" stays; in "hi!" only the "!" goes.
					start = end - 5;
				}
				text.delete(start, end);
			}
		} else {
			String token = ChatManager.getInstance().getToken(resId);
			if (token != null) {
				// getSelectionStart is -1 when there is no cursor, so the face is then inserted at
				// the start.
				int cursor = Math.max(messageInput.getSelectionStart(), 0);
				// The token is inserted rendered as its image, while the text keeps the token
				// characters for sending.
				text.insert(cursor, ChatManager.formatContent(getActivity(), token));
			}
		}
	}

	private void reload() {
		messages.clear();
		// Long.MAX_VALUE as the bound reads the newest page.
		messages.addAll(readPage(Long.MAX_VALUE));
		adapter.notifyDataSetChanged();
		scrollToBottom();
	}

	private void loadOlder() {
		// The oldest shown createTime bounds the next page; on an empty list this reads the newest
		// page instead.
		long oldest = messages.isEmpty() ? Long.MAX_VALUE : messages.get(0).createTime;
		List<DuMessage> page = readPage(oldest);
		messages.addAll(0, page);
		adapter.notifyDataSetChanged();
		// Puts the last row of the loaded page at the top, with the rows shown before just below
		// it, instead of jumping to the new first row.
		listView.getRefreshableView().setSelection(page.size());
	}

	/** The 15 messages before the time, oldest first; received ones are marked read. */
	private List<DuMessage> readPage(long before) {
		List<DuMessage> page = messageDao.findRecentMessages(selfId, userId, before);
		// Reversed so the page reads oldest first, matching messages.
		Collections.reverse(page);
		for (DuMessage message : page) {
			// Only received unread rows are written back, so opening a chat marks what it shows as
			// read and leaves sent ones alone.
			if (message.isSend == 0 && message.isRead == 0) {
				message.isRead = 1;
				messageDao.save(message);
			}
		}
		return page;
	}

	private void scrollToBottom() {
		// The header takes position 0, so position getCount() is the last message row.
		listView.getRefreshableView().setSelection(adapter.getCount());
	}

	private DuMessage newMessage(String content, String fileUri) {
		// Fetched before the insert, so it is the conversation's previous message.
		DuMessage latest = messageDao.findLatest(selfId, userId);
		DuMessage message = new DuMessage();
		message.selfId = selfId;
		message.userId = userId;
		message.content = content;
		message.fileUri = fileUri;
		message.createTime = System.currentTimeMillis() / 1000L;
		// createTime is in seconds. For example, a latest message at 1000 and now at 1121 give a
		// gap of 121, which is more than 120, so the time shows; at 1120 it does not. The first
		// message of a conversation always shows its time.
		message.showTime = latest == null || message.createTime - latest.createTime > SHOW_TIME_GAP ? 1 : 0;
		message.isSend = 1;
		message.isRead = 1;
		message.state = 0;
		// Stored before sending, so the message survives a failed or cancelled send at state 0;
		// the returned id is kept on the message.
		message.id = messageDao.insert(message);
		messages.add(message);
		adapter.notifyDataSetChanged();
		scrollToBottom();
		// Every new outgoing message refreshes the conversation's entry.
		saveRecUser();
		return message;
	}

	/** Keeps the conversation in the message list, newest first. */
	private void saveRecUser() {
		RecUser recUser = recUserDao.findByUsers(selfId, userId);
		// A new entry takes name, sex and avatar from the arguments, with "" for a null avatar; an
		// existing entry is saved as found.
		if (recUser == null) {
			recUser = new RecUser();
			recUser.sendUserId = selfId;
			recUser.recUserId = userId;
			recUser.name = userName;
			recUser.sex = sex;
			recUser.iconUrl = urls != null ? urls : "";
		}
		recUserDao.save(recUser);
	}

	private void send(DuMessage message) {
		SendTask task = new SendTask(message);
		sendTasks.add(task);
		// From Honeycomb on, execute runs tasks one after another, so the pool executor lets
		// several sends run at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void choosePhoto() {
		CharSequence[] items = {"拍照", "相册"};
		new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 starts the camera, aimed at a fresh time-stamped file; any other item
				// opens the gallery picker.
				if (which == 0) {
					File savedDir = new File(Environment.getExternalStorageDirectory(), "MKED/photos");
					savedDir.mkdirs();
					cameraFile = new File(savedDir, System.currentTimeMillis() + ".jpg");
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					startActivityForResult(intent, CAMERA_REQUEST);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, ALBUM_REQUEST);
				}
			}
		}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path = null;
		switch (requestCode) {
			case ALBUM_REQUEST:
				if (data != null) {
					ContentResolver resolver = getActivity().getContentResolver();
					// A gallery result becomes a file path through the DATA column, or comes
					// directly from a file URI.
					path = BitmapUtils.queryColumn(data.getData(), resolver, MediaStore.MediaColumns.DATA);
				}
				break;
			case CAMERA_REQUEST:
				// A cancelled capture leaves the file missing or empty, so a length above 0 means
				// a real photo.
				if (cameraFile != null && cameraFile.length() > 0) {
					path = cameraFile.getAbsolutePath();
				}
				break;
			case SEND_IMAGE_REQUEST:
				// SendImageActivity reports its upload with result code 0, so only the data counts.
				String url = data != null ? data.getStringExtra("urls") : null;
				if (!TextUtils.isEmpty(url)) {
					// The uploaded URL becomes the message's fileUri, and IMAGE_CONTENT its text.
					send(newMessage(IMAGE_CONTENT, url));
				}
				break;
			default:
				break;
		}
		// Camera and gallery paths both go through SendImageActivity, whose reply comes back here
		// as SEND_IMAGE_REQUEST.
		if (path != null) {
			Intent intent = new Intent(getActivity(), SendImageActivity.class);
			intent.putExtra("path", path);
			startActivityForResult(intent, SEND_IMAGE_REQUEST);
		}
	}

	private class SendTask extends AsyncTask<Void, Void, Result> {

		private final DuMessage message;

		SendTask(DuMessage message) {
			this.message = message;
		}

		@Override
		protected Result doInBackground(Void... params) {
			// A non-empty fileUri makes this an image send, which passes the URL; a text send
			// passes null.
			boolean image = !TextUtils.isEmpty(message.fileUri);
			return ApiClient.getInstance().sendMessage(userId, selfId, message.content,
					image ? message.fileUri : null);
		}

		@Override
		protected void onPostExecute(Result result) {
			sendTasks.remove(this);
			LOG.debug("sent. code={}", result != null ? result.code : -1);
			// Only a reply with code 200 marks the message sent; a null result or any other code
			// keeps it at 0 with its failure marker visible.
			message.state = result != null && result.code == 200 ? 1 : 0;
			messageDao.save(message);
			// Redraws so that tv_state follows the new state.
			adapter.notifyDataSetChanged();
		}
	}

	private class ChatAdapter extends BaseAdapter {

		private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Sent and received rows use different layouts, so a recycled view only comes from a
			// row of the same direction.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// isSend serves directly as the view type, so it must be 0 or 1 to stay below
			// getViewTypeCount.
			return messages.get(position).isSend;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DuMessage message = messages.get(position);
			boolean sent = message.isSend == 1;
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						sent ? R.layout.chat_item_sent : R.layout.chat_item_received, parent, false);
			}
			TextView time = (TextView) view.findViewById(R.id.tv_time);
			time.setVisibility(message.showTime == 1 ? View.VISIBLE : View.GONE);
			// createTime is stored in seconds, hence the factor of 1000.
			time.setText(timeFormat.format(new Date(message.createTime * 1000L)));

			ImageView avatar = (ImageView) view.findViewById(R.id.iv_avatar);
			if (sent) {
				imageLoader.displayImage(self.iconurl, avatar);
				// The state marker shows while the message has no confirmed send.
				view.findViewById(R.id.tv_state).setVisibility(message.state == 0 ? View.VISIBLE : View.GONE);
			} else if (!TextUtils.isEmpty(urls)) {
				imageLoader.displayImage(urls, avatar);
			} else {
				// Without an avatar URL, the default image follows sex: 1 gives the male image and
				// anything else the female one.
				avatar.setImageResource(sex == 1 ? R.drawable.nearby_avatar_male : R.drawable.nearby_avatar_female);
			}
			if (!sent) {
				// Only received rows get this listener. Sent rows use their own layout, so a
				// recycled sent view never carries it.
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), UserDetailActivity.class);
						intent.putExtra("userId", userId);
						intent.putExtra("userName", userName);
						startActivity(intent);
					}
				});
			}

			TextView content = (TextView) view.findViewById(R.id.tv_content);
			ImageView image = (ImageView) view.findViewById(R.id.iv_image);
			// An empty fileUri means a text message, whose face tokens show as images; otherwise
			// the URL is loaded as the picture.
			if (TextUtils.isEmpty(message.fileUri)) {
				content.setVisibility(View.VISIBLE);
				content.setText(ChatManager.formatContent(getActivity(), message.content));
				image.setVisibility(View.GONE);
			} else {
				content.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				imageLoader.displayImage(message.fileUri, image);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageActivity.start(getActivity(), message.fileUri, 0);
					}
				});
			}
			return view;
		}
	}
}
