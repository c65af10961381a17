/*
 * Backs a chat conversation list in which every row is rebuilt from one SingleChat. The layout
 * depends on the row's side (own or incoming) and its messageType, and media rows get upload,
 * download, open and voice-note controls. Clicks find their chat through view tags and pass work
 * to the MediaService upload queue, the DownloadManager from setServiceObj, or activities.
 * Download and status callbacks update the chat in memory, persist some states through
 * BuzzApp.dbSource and call notifyDataSetChanged so rows rebind. One MediaPlayer, a seek-bar
 * runnable and an LruCache of thumbnails are shared by all rows, and setList must run before the
 * list is shown.
 */
package com.mivolia.buzzapp.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.BuzzApp;
import com.mivolia.buzzapp.FullPreviewActivity;
import com.mivolia.buzzapp.MediaService;
import com.mivolia.buzzapp.ProfileActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.listeners.OnUpdateDownloadStatusListener;
import com.mivolia.buzzapp.models.MediaMessageStatus;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.Photo;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.DownloadManager;
import com.mivolia.buzzapp.util.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

/**
 * The two listener interfaces deliver the results handled below: onDownloadCompleted and
 * onDownloadFailed for file downloads, and onUpdateStatusSuccess and onUpdateStatusFail for status
 * updates. Each success handler casts its object back to SingleChat.
 */
public class ConversationListAdapter extends BaseAdapter implements
		DownloadManager.OnDownloadListener, OnUpdateDownloadStatusListener {

	private static final String TAG = ConversationListAdapter.class
			.getSimpleName();
	private static final int LAYOUT_RIGHT = 0;
	private static final int LAYOUT_LEFT = 1;
	private static final int MAX_LAYOUT = 2;
	/**
	 * SimpleDateFormat is not thread-safe. Shared statically, it is used here only from bindView
	 * on the UI thread. hh is the 12-hour field and a appends the AM/PM marker; image and location
	 * rows lower-case the result.
	 */
	private static final SimpleDateFormat timeSDF = new SimpleDateFormat(
			"MMM dd, yyyy 'at' hh:mm a");
	private static final SimpleDateFormat fileSDF = new SimpleDateFormat(
			"yyyyMMdd-hhmmss");

	private Activity context;
	/**
	 * One Calendar is reused by every bind. msgTime, in epoch milliseconds, is set on it and the
	 * resulting Date is passed to timeSDF.
	 */
	private Calendar c;
	private Drawable iconDrawable;
	/**
	 * Sent as the photos extra by openImage, which empties it when the row count differs from
	 * prevChatSize.
	 */
	private ArrayList<Photo> imagePath;
	private LayoutInflater inflate;
	private BuzzAppImageLoader iLoader;
	/**
	 * Thumbnails for image, video and location rows, keyed by chat id. Image rows cache only
	 * bitmaps decoded from a local file, while video and location rows also cache ones decoded
	 * from mediaThumb.
	 */
	private LruCache<Long, Bitmap> lThumbMap;
	/**
	 * The control button and seek bar of the voice note last tapped. initMedia, mPlayerRunnable
	 * and the completion listener act on these, not on whichever row is being bound, and bindView
	 * re-points the seek bar when the playing note is rebound.
	 */
	private ImageButton mPlayerControlbtn;
	private SeekBar mPlayerSeekbar;
	/**
	 * Starts at 0, so the first tap on a note whose id is not 0 runs the switch-reset block, which
	 * finds no player to stop.
	 */
	private long prevAudioPos;

	/**
	 * Download targets, one per media type, all created in the constructor under mainDir.
	 */
	private File mainDir, audioDir, imageDir, videoDir, documentDir;

	private TreeSet mTypeSet;

	/**
	 * Self reference set in the constructor. The download callbacks call notifyDataSetChanged
	 * through it, which is the same as calling it directly.
	 */
	private ConversationListAdapter adapter;
	/**
	 * These codes only select a branch in promptDownload. Any value other than 20, 30 or 40 falls
	 * through to downloadImage, so 10 behaves as the default.
	 */
	private static final int DOWNLOAD_IMAGE_REQUEST = 10;
	private static final int DOWNLOAD_VIDEO_REQUEST = 20;
	private static final int DOWNLOAD_AUDIO_REQUEST = 30;
	private static final int DOWNLOAD_DOCUMENT_REQUEST = 40;
	/**
	 * Null until setServiceObj runs, and every download start and abort dereferences it.
	 */
	private DownloadManager downloadMgr;

	/**
	 * Read only while binding. After changing it, rows keep their old enabled state and listeners
	 * until they are rebound.
	 */
	public boolean isSelectionOn = false;

	/**
	 * Created without a looper argument, so it posts to the looper of the thread that builds the
	 * adapter. The runnable touches views, so that thread has to be the UI thread.
	 */
	private Handler mPlayerHandler = new Handler();

	/**
	 * Reschedules itself every 100 ms while a player exists. It stops on its own once mPlayer is
	 * null, and is also removed explicitly on pause, completion and switch.
	 */
	private Runnable mPlayerRunnable = new Runnable() {

		@Override
		public void run() {
			if (mPlayer != null) {
				mPlayerSeekbar.setProgress(mPlayer.getCurrentPosition());

				mPlayerHandler.postDelayed(this, 100);
			}
		}
	};

	/**
	 * A second loader instance, so its isSample and stub_id settings apply only to profile
	 * pictures and not to message images loaded through iLoader.
	 */
	private BuzzAppImageLoader iProfileLoader;
	/**
	 * Used for incoming rows in one-to-one chats, and empty until setOpponentImage is called.
	 */
	private String opponentImagePath = "";
	/**
	 * Overwritten by each bindView call, so it only describes the row currently being bound.
	 */
	private boolean isLocation;
	private boolean isGroup;
	/**
	 * Compared with getCount in openImage; it starts at 0.
	 */
	private int prevChatSize = 0;
	/**
	 * The only player in the adapter, so at most one voice note is loaded at a time. It is null
	 * when nothing is loaded, and the click handler tests that to choose between creating a player
	 * and toggling it.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Null until setList is called; getCount and every bind dereference it.
	 */
	private List<SingleChat> list;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ConversationListAdapter(Activity context) {
		// The context is later used to start activities.
		this.context = context;
		adapter = this;
		imagePath = new ArrayList<Photo>();
		inflate = LayoutInflater.from(context);
		mTypeSet = new TreeSet();
		// Bounds are set once to the intrinsic size, because a drawable used in a span draws
		// nothing while its bounds are empty.
		iconDrawable = context.getResources().getDrawable(R.drawable.e00e);
		iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(),
				iconDrawable.getIntrinsicHeight());
		// Only turns milliseconds into a Date. The shown text uses timeSDF's own default time
		// zone, not this Calendar's zone.
		c = Calendar.getInstance();
		iLoader = new BuzzAppImageLoader(context);
		iProfileLoader = new BuzzAppImageLoader(context);
		iProfileLoader.isSample = true;
		iProfileLoader.stub_id = R.drawable.default_profile_pic;

		// Media folders live under an app-named folder on external storage when it is mounted, and
		// under the app cache directory otherwise. The mkdirs results are not checked.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED))
			mainDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), context.getString(R.string.app_name));
		else
			mainDir = new File(context.getCacheDir().getAbsolutePath());

		// Each type gets its own subfolder, for example mainDir/media/audio, and the download
		// methods write only into these folders.
		audioDir = new File(mainDir, "media/audio");
		if (!audioDir.exists())
			audioDir.mkdirs();

		imageDir = new File(mainDir, "media/images");
		if (!imageDir.exists())
			imageDir.mkdirs();

		videoDir = new File(mainDir, "media/video");
		if (!videoDir.exists())
			videoDir.mkdirs();

		documentDir = new File(mainDir, "media/document");
		if (!documentDir.exists())
			documentDir.mkdirs();

		// There is no sizeOf override, so LruCache counts entries. The limit from
		// Utility.cacheSize() is a number of bitmaps, not bytes. Keys are chat ids.
		lThumbMap = new LruCache<Long, Bitmap>(Utility.cacheSize());

	}

	/**
	 * MediaPlayer.create returns null when the source cannot be prepared. Then no listener is set,
	 * nothing plays and the button keeps its current icon. Requires mPlayerSeekbar and
	 * mPlayerControlbtn to be assigned already.
	 */
	private void initMedia(View view, String path) {

		// Called only when mPlayer is null, so no earlier player reference is dropped here.
		mPlayer = MediaPlayer.create(context, Uri.parse(path));

		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Callbacks are removed before release so no further tick reaches the player.
					// mPlayer is then nulled so the next tap creates a fresh one.
					mPlayerHandler.removeCallbacks(mPlayerRunnable);
					mPlayerControlbtn
							.setImageResource(R.drawable.inline_audio_play);
					mPlayerSeekbar.setProgress(0);
					mPlayer.release();
					mPlayer = null;
				}
			});

			// Seek bar units are milliseconds, matching getCurrentPosition in the runnable. For
			// example, a 42 s note gives a max of 42000.
			mPlayerSeekbar.setMax(mPlayer.getDuration());
			mPlayer.start();
			mPlayerControlbtn
					.setImageResource(R.drawable.inline_audio_pause);

			// Posting with no delay runs the first tick at once, and the runnable then repeats
			// itself every 100 ms.
			mPlayerHandler.post(mPlayerRunnable);

		}

	}

	/** Kept by reference: the caller adds to and clears this list directly. */
	public void setList(List<SingleChat> list) {
		this.list = list;
	}

	public void setServiceObj(MediaService service) {
		// Only the DownloadManager is kept. Uploads go through MediaService.getInstance() instead
		// of this service object.
		downloadMgr = service.downloadMgr;
	}

	/**
	 * Appends to the same list the caller holds and rebinds at once. Like any adapter change, it
	 * must happen on the UI thread.
	 */
	public void addMessage(SingleChat chat) {
		list.add(chat);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are chat ids, the same values used as lThumbMap keys.
		return list.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the outer conversation_row is recycled; bindView rebuilds everything inside it on
		// every call.
		if (convertView == null)
			convertView = newView(parent);
		bindView(convertView, position);
		return convertView;
	}

	public void setOpponentImage(String path) {
		opponentImagePath = path;
	}

	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * Maps messageStatus to the status icon, and any other value leaves whatever icon the caller
	 * set before. statusView exists only in right-side layouts, so callers invoke this only for
	 * own messages.
	 */
	private void updateMessageStatus(SingleChat chatMsg, Holder holder) {
		if (chatMsg.messageStatus == MessageStatus.SEND) {
			holder.statusView
					.setImageResource(R.drawable.message_unsent_light);
		} else if (chatMsg.messageStatus == MessageStatus.SENDING) {
			holder.statusView
					.setImageResource(R.drawable.message_unsent_light);
		}

		else if (chatMsg.messageStatus == MessageStatus.SENT) {
			holder.statusView
					.setImageResource(R.drawable.message_got_receipt_from_server_light);
		} else if (chatMsg.messageStatus == MessageStatus.DELIVERED) {
			holder.statusView
					.setImageResource(R.drawable.message_got_receipt_from_target_light);
		} else if (chatMsg.messageStatus == MessageStatus.READ) {
			holder.statusView
					.setImageResource(R.drawable.message_got_read_from_target_light);
		}
	}

	/**
	 * Sets storageType to "Device" before the download. Once downloaded, the image branch of
	 * bindView then decodes the local file instead of loading mediaThumbPath through the image
	 * loader. Each row type downloads into its own folder.
	 */
	protected void promptDownload(View v, ProgressBar p, SingleChat chat,
			int request, SeekBar seekbar) {
		chat.storageType = "Device";
		if (request == DOWNLOAD_VIDEO_REQUEST)
			downloadVideo(v, p, chat);
		else if (request == DOWNLOAD_AUDIO_REQUEST)
			downloadAudio(v, p, seekbar, chat);
		else if (request == DOWNLOAD_DOCUMENT_REQUEST)
			downloadDocument(v, p, chat);
		else
			downloadImage(v, p, chat);
	}

	/**
	 * Plain concatenation with no separator: prefix "-12345" and ext "x" give "-12345x", so any
	 * dot has to come from ext.
	 */
	private String generateFileName(String prefix, String ext) {
		return prefix + ext;
	}

	private void openImage(SingleChat chat) {

		// When the row count differs from prevChatSize, imagePath is emptied before it is sent.
		if (getCount() != prevChatSize) {
			imagePath.clear();
		} else {
			prevChatSize = getCount();
		}

		// The preview is told to start at index 0 of the photos list.
		int current = 0;

		// The extras carry this chat's path, thumbnail and id, plus a flag marking the photos as
		// coming from a chat.
		Intent intent = new Intent(context, FullPreviewActivity.class);
		intent.putExtra("path", chat.mediaPath);
		intent.putExtra("chat_photos", true);
		intent.putExtra("current", current);
		intent.putParcelableArrayListExtra("photos", imagePath);
		intent.putExtra("thumbPath", chat.mediaThumbPath);
		intent.putExtra("chatID", chat.id);
		context.startActivity(intent);
	}

	protected void downloadImage(View v, ProgressBar p, SingleChat chat) {

		// The status changes before the UI work, so the delete test below sees DOWNLOADING.
		chat.mediaMessageStatus = MediaMessageStatus.DOWNLOADING;

		p.setVisibility(View.VISIBLE);
		v.setVisibility(View.VISIBLE);
		// Image rows pass their ImageButton. Any other view is cast to Button and relabelled
		// Cancel, so it must be a Button.
		if (v instanceof ImageButton) {
			((ImageButton) v).setImageResource(R.drawable.ic_action_cancel);
		}

		else {
			((Button) v).setText(R.string.cancel);
		}

		// The local name is the hash of the remote path followed by Utility.fileExt of it, so the
		// same URL always maps to the same file in imageDir. The status was set to DOWNLOADING
		// just above, so the test below always passes and any existing file of that name is
		// deleted before queueing.
		String filename = generateFileName(chat.mediaPath.hashCode() + "",
				Utility.fileExt(chat.mediaPath));
		// Each type has its own folder, so the same URL hash used by an image and by a document
		// never points at the same file.
		File file = new File(imageDir, filename);

		if (file.exists()
				&& chat.mediaMessageStatus != MediaMessageStatus.DOWNLOADED) {
			file.delete();
		}

		// onDownloadCompleted and onDownloadFailed cast their object to SingleChat, so the chat
		// queued here is what they later update. There is no rebind here; the views changed above
		// show the new state directly.
		downloadMgr.queueFile(p, chat, file, chat.mediaPath);
	}

	/**
	 * Unlike downloadImage, v is cast to ImageButton without a check, which relies on the video
	 * control button being one.
	 */
	protected void downloadVideo(View v, ProgressBar p, SingleChat chat) {
		p.setVisibility(View.VISIBLE);
		v.setVisibility(View.VISIBLE);
		((ImageButton) v).setImageResource(R.drawable.ic_action_cancel);

		chat.mediaMessageStatus = MediaMessageStatus.DOWNLOADING;

		// Same naming and delete rule as downloadImage, inside videoDir.
		String filename = generateFileName(chat.mediaPath.hashCode() + "",
				Utility.fileExt(chat.mediaPath));
		File file = new File(videoDir, filename);

		if (file.exists()
				&& chat.mediaMessageStatus != MediaMessageStatus.DOWNLOADED) {
			file.delete();
		}

		downloadMgr.queueFile(p, chat, file, chat.mediaPath);
	}

	protected void downloadAudio(View v, ProgressBar progressBar,
			SeekBar seekbar, SingleChat chat) {

		chat.mediaMessageStatus = MediaMessageStatus.DOWNLOADING;

		seekbar.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		v.setVisibility(View.INVISIBLE);
		// Same naming and delete rule as downloadImage, inside audioDir. The control button and
		// seek bar are hidden while the progress bar shows.
		String filename = generateFileName(chat.mediaPath.hashCode() + "",
				Utility.fileExt(chat.mediaPath));
		File file = new File(audioDir, filename);
		Log.e(TAG, "path " + chat.mediaPath);
		Log.e(TAG, "name " + filename);
		if (file.exists()
				&& chat.mediaMessageStatus != MediaMessageStatus.DOWNLOADED) {
			file.delete();
		}

		downloadMgr.queueFile(progressBar, chat, file, chat.mediaPath);

	}

	/**
	 * v is only made visible, not relabelled. The document button reads Downloading only after a
	 * later rebind, because bindView sets that text for DOWNLOADING.
	 */
	private void downloadDocument(View v, ProgressBar p, SingleChat chat) {
		p.setVisibility(View.VISIBLE);
		v.setVisibility(View.VISIBLE);

		chat.mediaMessageStatus = MediaMessageStatus.DOWNLOADING;
		// Same naming and delete rule as downloadImage, inside documentDir.
		String filename = generateFileName(chat.mediaPath.hashCode() + "",
				Utility.fileExt(chat.mediaPath));
		File file = new File(documentDir, filename);

		if (file.exists()
				&& chat.mediaMessageStatus != MediaMessageStatus.DOWNLOADED) {
			file.delete();
		}

		downloadMgr.queueFile(p, chat, file, chat.mediaPath);
	}

	/**
	 * Marks the chat UPLOADING in memory, triggers a rebind and queues the upload again. Nothing
	 * is written to the database here.
	 */
	protected void sendImage(SingleChat chat) {
		chat.mediaMessageStatus = MediaMessageStatus.UPLOADING;
		notifyDataSetChanged();
		MediaService.getInstance().cmuMgr.queueFile(chat);
	}

	/**
	 * Same steps as sendImage; the four send methods differ only in which row type calls them.
	 */
	protected void sendVideo(SingleChat chat) {
		chat.mediaMessageStatus = MediaMessageStatus.UPLOADING;
		notifyDataSetChanged();
		MediaService.getInstance().cmuMgr.queueFile(chat);
	}

	protected void sendDocument(SingleChat chat) {
		chat.mediaMessageStatus = MediaMessageStatus.UPLOADING;
		notifyDataSetChanged();
		MediaService.getInstance().cmuMgr.queueFile(chat);
	}

	protected void sendAudio(SingleChat chat) {

		chat.mediaMessageStatus = MediaMessageStatus.UPLOADING;
		notifyDataSetChanged();
		MediaService.getInstance().cmuMgr.queueFile(chat);

	}

	/**
	 * Only a playing player is stopped; a paused one stays allocated. The progress runnable ends
	 * on its next tick because it checks mPlayer for null.
	 */
	public void stopAudioPlay() {

		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onDownloadCompleted(Object object, File file) {

		// The object is the SingleChat given to queueFile. mediaPath is replaced by the local
		// absolute path, which later binds test with File.exists(). Name and size are taken from
		// the file on disk.
		SingleChat chat = (SingleChat) object;
		chat.mediaMessageStatus = MediaMessageStatus.DOWNLOADED;
		chat.mediaPath = file.getAbsolutePath();
		chat.mediaSize = file.length();
		chat.mediaName = file.getName();
		Uri uri = null;
		// For image (I) and video (V) messages the sender must resolve to a user, since its
		// fullName and _ID name the gallery bucket. Other types leave uri null and are not
		// registered with MediaStore.
		Users u = BuzzApp.dbSource.getUserByID(chat.sender);
		ContentValues values = new ContentValues();

		if (chat.messageType == MessageType.I) {
			// Utility.isExternalStorage picks the external or internal MediaStore table for the
			// new entry.
			if (Utility.isExternalStorage(context))
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			else
				uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

			values.put("title", chat.mediaName);
			values.put("_data", chat.mediaPath);
			values.put("bucket_display_name", u.fullName);
			values.put("bucket_id", u._ID);
			values.put("description", "BuzzApp Image sent by "
					+ u.fullName);
			values.put("_size", chat.mediaSize);

		} else if (chat.messageType == MessageType.V) {
			MediaPlayer mp = MediaPlayer.create(context,
					Uri.fromFile(file));
			if (mp != null) {
				mp.release();
			}
			if (Utility.isExternalStorage(context))
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			else
				uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

			values.put("title", chat.mediaName);
			values.put("_data", chat.mediaPath);
			values.put("bucket_display_name", u.fullName);
			values.put("bucket_id", u._ID);
			values.put("description", "BuzzApp Video sent by "
					+ u.fullName);
			// The duration comes from the chat as received, not from the downloaded file.
			values.put("duration", chat.mediaDuration);
			values.put("_size", chat.mediaSize);

		}
		if (uri != null)
			BuzzUtils.updateMedisStore(context, uri, values);

		// The status is also written to the database so that it survives a reload of the list.
		BuzzApp.dbSource.updateMediaStatus(chat);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onDownloadFailed(Object object, String message) {
		SingleChat chat = (SingleChat) object;
		// Reverting to DOWNLOAD and persisting it brings the download button back on the next
		// bind, so the user can retry.
		chat.mediaMessageStatus = MediaMessageStatus.DOWNLOAD;
		BuzzApp.dbSource.updateMediaStatus(chat);
		adapter.notifyDataSetChanged();
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Built anew on each bind. A field stays null when its layout lacks that id or the row type
	 * never looks it up; for example, statusView is null on left rows.
	 */
	private class Holder {
		private ImageButton controlBtn;
		private ImageView imageView, statusView, profileView;
		private TextView timeView, msgView, nameView, size, duration,
				txtPlaceName, txtPlaceAddr;
		private SeekBar seekBar;
		private Button openBtn;
		private View ll;
		private ProgressBar progress;
		private ImageView imgLocThumb;
	}

	public void clearCache() {

		if (lThumbMap != null)
			lThumbMap.evictAll();
		// After this lThumbMap is null, and bindView dereferences it for image, video and location
		// rows. Call it only when no further binds will happen.
		lThumbMap = null;
	}

	@Override
	public void onUpdateStatusSuccess(String serverChatID, String path,
			String storagetype, Object object) {
		SingleChat chat = (SingleChat) object;

		// Only server storage replaces the path and storage type; any other value keeps the
		// existing path. Both cases end as DOWNLOADED. storagetype must not be null.
		if (storagetype.equalsIgnoreCase("server")) {
			chat.mediaPath = path;
			chat.storageType = storagetype;
		}
		chat.mediaMessageStatus = MediaMessageStatus.DOWNLOADED;
		notifyDataSetChanged();
	}

	@Override
	public void onUpdateStatusFail(String message) {
		// Only logged: the chat keeps its current state and nothing is rebound.
		Log.d(TAG, "response " + message);
	}

	private View newView(ViewGroup parent) {
		// With a null root, the layout_ attributes on the root of conversation_row are not
		// applied.
		return inflate.inflate(R.layout.conversation_row, null);
	}

	/**
	 * Runs for every getView call on the UI thread and reads shared state: isSelectionOn, isGroup,
	 * lThumbMap, mPlayer and mPlayerSeekbar. It fills the new row in a fixed order: layout and
	 * Holder, name, type-specific content and controls, status icon, then the profile picture.
	 */
	private void bindView(final View convertView, int position) {

		SingleChat chatMsg = list.get(position);
		// Own messages use the right-side layouts with a status icon, and incoming ones use the
		// left side with the sender's picture.
		boolean right = chatMsg.isMyMsg;
		// Everything except text (T) and location (L) counts as media. Only I, V, F and A have
		// branches below, so any other type gets the text layout with no content bound.
		boolean isMedia = !(chatMsg.messageType == MessageType.T || chatMsg.messageType == MessageType.L);

		isLocation = chatMsg.messageType == MessageType.L;

		RelativeLayout mainLayout = (RelativeLayout) convertView
				.findViewById(R.id.mainContainer);

		// Child rows are never reused. Each bind clears the container, inflates the layout for
		// this message type and side, and builds a new Holder. Views found on an earlier bind of
		// the same convertView are stale after the next one.
		mainLayout.removeAllViews();

		// Membership notices get their own layout with just the message text. No Holder is built,
		// and time, status and profile picture are not bound.
		if (chatMsg.isExtraInfo) {
			View ll = inflate.inflate(
					R.layout.group_conversation_member_info, mainLayout, true);
			TextView txtInfo = (TextView) ll.findViewById(R.id.memberInfo);
			txtInfo.setText(chatMsg.message);
		} else {

			Holder holder = new Holder();

			View ll = null;

			// Image and video share one layout and are told apart only later in binding.
			if (right) {
				if (chatMsg.messageType == MessageType.I) {
					ll = inflate.inflate(R.layout.conversation_image_right_row,
							mainLayout, true);
					holder.imageView = (ImageView) ll
							.findViewById(R.id.msg_imageview);
				} else if (chatMsg.messageType == MessageType.V) {

					ll = inflate.inflate(R.layout.conversation_image_right_row,
							mainLayout, true);
					holder.imageView = (ImageView) ll
							.findViewById(R.id.msg_imageview);
				} else if (chatMsg.messageType == MessageType.F) {
					ll = inflate.inflate(
							R.layout.conversation_document_right_row,
							mainLayout, true);
					holder.imageView = (ImageView) ll
							.findViewById(R.id.msg_imageview);
					holder.msgView = (TextView) ll.findViewById(R.id.msg_view);
					holder.openBtn = (Button) ll.findViewById(R.id.open_btn);
					holder.size = (TextView) ll.findViewById(R.id.msg_size);
					holder.progress = (ProgressBar) ll
							.findViewById(R.id.progress);
				} else if (chatMsg.messageType == MessageType.A) {
					ll = inflate.inflate(
							R.layout.conversation_voice_note_row_right,
							mainLayout, true);
					holder.duration = (TextView) ll.findViewById(R.id.duration);
				} else if (chatMsg.messageType == MessageType.L) {
					ll = inflate.inflate(
							R.layout.conversation_location_right_row,
							mainLayout, true);
					holder.txtPlaceName = (TextView) ll
							.findViewById(R.id.place_name);
					holder.txtPlaceAddr = (TextView) ll
							.findViewById(R.id.place_address);
					holder.imgLocThumb = (ImageView) ll.findViewById(R.id.thumb);
				} else {
					ll = inflate.inflate(R.layout.conversation_text_right_row,
							mainLayout, true);
					holder.msgView = (TextView) ll.findViewById(R.id.msg_view);
				}
				// Only right layouts are searched for a status view, which is why every
				// updateMessageStatus call below sits inside a right check.
				holder.statusView = (ImageView) ll.findViewById(R.id.status);

			} else {

				// Left layouts mirror the right ones, without the status view.
				if (chatMsg.messageType == MessageType.I) {

					ll = inflate.inflate(R.layout.conversation_image_left_row,
							mainLayout, true);
					holder.imageView = (ImageView) ll
							.findViewById(R.id.msg_imageview);

				} else if (chatMsg.messageType == MessageType.V) {
					ll = inflate.inflate(R.layout.conversation_image_left_row,
							mainLayout, true);
					holder.imageView = (ImageView) ll
							.findViewById(R.id.msg_imageview);
				} else if (chatMsg.messageType == MessageType.F) {
					ll = inflate.inflate(
							R.layout.conversation_document_left_row,
							mainLayout, true);
					holder.imageView = (ImageView) ll
							.findViewById(R.id.msg_imageview);
					holder.msgView = (TextView) ll.findViewById(R.id.msg_view);
					holder.openBtn = (Button) ll.findViewById(R.id.open_btn);
					holder.size = (TextView) ll.findViewById(R.id.msg_size);
					holder.progress = (ProgressBar) ll
							.findViewById(R.id.progress);
				} else if (chatMsg.messageType == MessageType.A) {
					ll = inflate.inflate(
							R.layout.conversation_voice_note_row_left,
							mainLayout, true);
					holder.duration = (TextView) ll.findViewById(R.id.duration);
				} else if (chatMsg.messageType == MessageType.L) {
					ll = inflate.inflate(
							R.layout.conversation_location_left_row,
							mainLayout, true);
					holder.txtPlaceName = (TextView) ll
							.findViewById(R.id.place_name);
					holder.txtPlaceAddr = (TextView) ll
							.findViewById(R.id.place_address);
					holder.imgLocThumb = (ImageView) ll.findViewById(R.id.thumb);
				}

				else {
					ll = inflate.inflate(R.layout.conversation_text_left_row,
							mainLayout, true);
					holder.msgView = (TextView) ll.findViewById(R.id.msg_view);
				}
			}

			// Looked up in every layout. A layout without name_view yields null, so nameView is
			// null-checked below.
			holder.nameView = (TextView) ll.findViewById(R.id.name_view);
			holder.timeView = (TextView) ll.findViewById(R.id.date);

			// Progress, control button and seek bar are looked up only for image, video and audio
			// rows; document rows take their progress bar above. findViewById returns null for any
			// id a layout lacks.
			if (chatMsg.messageType != MessageType.T
					&& chatMsg.messageType != MessageType.L
					&& chatMsg.messageType != MessageType.F) {
				holder.progress = (ProgressBar) ll.findViewById(R.id.progress);
				holder.controlBtn = (ImageButton) ll
						.findViewById(R.id.control_btn);
				holder.seekBar = (SeekBar) ll.findViewById(R.id.audio_seekbar);
			}

			// profile_pic is searched on convertView, not on the inflated child, so it belongs to
			// conversation_row itself and survives removeAllViews. It is hidden here and shown
			// again at the end only for incoming messages.
			holder.profileView = (ImageView) convertView
					.findViewById(R.id.profile_pic);
			holder.profileView.setVisibility(View.GONE);

			// A new listener replaces the old one on every bind, since profile_pic outlives the
			// inflated child.
			holder.profileView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					intent = new Intent(v.getContext(), ProfileActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// The tag is the sender id, set further down only for incoming rows.
					intent.putExtra("friends_id", (String) v.getTag());
					v.getContext().startActivity(intent);
				}
			});

			holder.ll = ll;
			convertView.setTag(holder);

			if (holder.nameView != null) {

				// Sender names appear only for incoming messages in group chats; otherwise the
				// name view is hidden.
				if (isGroup && !chatMsg.isMyMsg) {
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(chatMsg.senderName);
					holder.nameView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					});

				} else {
					holder.nameView.setVisibility(View.GONE);
				}
			}

			if (isMedia) {

				if (chatMsg.messageType == MessageType.I) {

					c.setTimeInMillis(chatMsg.msgTime);
					holder.timeView.setText(timeSDF
							.format(c.getTime()).toLowerCase());

					// Thumbnail sources are tried in this order: server-stored downloaded images
					// go through the image loader; then the per-chat cache; then the local file if
					// it exists and is not a URL; finally the embedded mediaThumb bytes, which are
					// shown but not cached.
					if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADED
							&& chatMsg.storageType.equalsIgnoreCase("Server")) {
						iLoader.DisplayImage(chatMsg.mediaThumbPath,
								holder.imageView, holder.progress);
					} else if (lThumbMap.get(chatMsg.id) != null) {
						Bitmap bmp = lThumbMap.get(chatMsg.id);
						holder.imageView.setImageBitmap(bmp);
					}

					else {

						// mediaPath must be non-null. A remote URL normally fails exists() anyway,
						// and the http test excludes it explicitly.
						if (new File(chatMsg.mediaPath).exists()
								&& !chatMsg.mediaPath.startsWith("http")) {

							Bitmap bmp;

							// Read the bounds first to pick a sample size for a 200x200 thumbnail
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(chatMsg.mediaPath, opts);

							// BitmapFactory divides each side by the sample size it is given; a
							// value of 4 turns an 800x600 file into 200x150.
							opts.inSampleSize = Utility.calculateInSampleSize(opts, 200, 200);
							opts.inJustDecodeBounds = false;

							try {
								// decodeFile returns null for an unreadable file, so copy then
								// throws. The catch leaves the view unchanged and caches nothing.
								// RGB_565 takes 2 bytes per pixel instead of 4, so a 200x150
								// result holds 60,000 bytes rather than 120,000.
								bmp = BitmapFactory.decodeFile(chatMsg.mediaPath,
										opts).copy(Bitmap.Config.RGB_565,
										true);
								holder.imageView.setImageBitmap(bmp);
								lThumbMap.put(chatMsg.id, bmp);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {

							try {
								if (chatMsg.mediaThumb != null) {
									Bitmap bmp = BitmapFactory.decodeByteArray(
											chatMsg.mediaThumb, 0,
											chatMsg.mediaThumb.length);

									holder.imageView.setImageBitmap(bmp);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}

					// In selection mode the controls are disabled and no listeners are attached.
					if (!isSelectionOn) {
						// Image layouts must contain control_btn and progress, since these calls
						// use them without null checks.
						holder.controlBtn.setEnabled(true);
						holder.progress.setEnabled(true);
						holder.imageView.setEnabled(true);

						holder.imageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ProgressBar p = (ProgressBar) v.getTag();
								SingleChat chat = (SingleChat) p
										.getTag();

								// Only finished uploads or downloads open the full preview; taps
								// in other states do nothing.
								if (chat.mediaMessageStatus == MediaMessageStatus.UPLOADED
										|| chat.mediaMessageStatus == MediaMessageStatus.DOWNLOADED) {
									openImage(chat);
								}
							}
						});

						holder.controlBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ProgressBar p = (ProgressBar) v.getTag();
								SingleChat chat = (SingleChat) p
										.getTag();

								// Own messages can only start an upload here, and incoming ones
								// start or cancel a download. A tap on an UPLOADING image matches
								// no branch.
								if (chat.isMyMsg) {
									if (chat.mediaMessageStatus == MediaMessageStatus.UPLOAD) {
										sendImage(chat);
									}
								} else {
									if (chat.mediaMessageStatus == MediaMessageStatus.DOWNLOAD) {
										promptDownload(v, p, chat,
												DOWNLOAD_IMAGE_REQUEST, null);
									} else if (chat.mediaMessageStatus == MediaMessageStatus.DOWNLOADING) {
										// mediaPath is still the remote URL while downloading,
										// because onDownloadCompleted replaces it only at the end.
										// The abort therefore passes the same URL that was given
										// to queueFile.
										downloadMgr.abort(chat.mediaPath);
									}
								}

							}
						});
					} else {
						holder.controlBtn.setEnabled(false);
						holder.progress.setEnabled(false);
						holder.imageView.setEnabled(false);

					}

					// The READ branch is reached only when mediaMessageStatus is none of the
					// upload states. updateMessageStatus runs afterwards and sets the status icon
					// whenever messageStatus is SEND, SENDING, SENT, DELIVERED or READ, overriding
					// the unsent icon chosen here.
					if (right) {
						if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOAD) {
							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.image_upload_normal);
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);
						} else if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOADING) {
							holder.progress.setVisibility(View.VISIBLE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.ic_action_cancel);
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);

						} else if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOADED) {

							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.GONE);

						} else if (chatMsg.messageStatus == MessageStatus.READ) {

							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.GONE);

						}

						updateMessageStatus(chatMsg, holder);

					} else {

						// Left layouts have no status icon, so incoming rows set only the progress
						// bar and control button.
						if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOAD) {
							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.image_download_normal);

						}

						else if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADING) {
							holder.progress.setVisibility(View.VISIBLE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.ic_action_cancel);

						}

						else if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADED) {
							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.GONE);

						}

					}

					// Click handlers find their chat through tags: imageView and controlBtn hold
					// the progress bar, whose tag is the chat. These tags are set after the
					// listeners are attached but before any click can arrive.
					holder.progress.setTag(chatMsg);
					holder.controlBtn.setTag(holder.progress);
					holder.imageView.setTag(holder.progress);
				} else if (chatMsg.messageType == MessageType.V) {

					// Unlike image rows, video times keep the case that timeSDF produces.
					c.setTimeInMillis(chatMsg.msgTime);
					holder.timeView.setText(timeSDF.format(c.getTime()));

					if (!isSelectionOn) {
						holder.controlBtn.setEnabled(true);
						holder.progress.setEnabled(true);
						holder.imageView.setEnabled(true);
						// For videos the control button is both the play button and the transfer
						// button, and imageView gets no listener.
						holder.controlBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ProgressBar p = (ProgressBar) v.getTag();
								SingleChat chat = (SingleChat) p.getTag();
								// Playback needs a finished transfer. Upload and download taps
								// mirror the image row, and UPLOADING taps do nothing.
								if (chat.mediaMessageStatus == MediaMessageStatus.UPLOADED
										|| chat.mediaMessageStatus == MediaMessageStatus.DOWNLOADED) {
									Utility.playVideo(v.getContext(),
											chat.mediaPath);
								} else if (chat.mediaMessageStatus == MediaMessageStatus.UPLOAD) {
									sendVideo(chat);
								} else if (chat.mediaMessageStatus == MediaMessageStatus.UPLOADING) {

								} else if (chat.mediaMessageStatus == MediaMessageStatus.DOWNLOAD) {
									promptDownload(v, p, chat,
											DOWNLOAD_VIDEO_REQUEST, null);
								} else if (chat.mediaMessageStatus == MediaMessageStatus.DOWNLOADING) {
									downloadMgr.abort(chat.mediaPath);
								}

							}
						});
					} else {
						holder.controlBtn.setEnabled(false);
						holder.progress.setEnabled(false);
						holder.imageView.setEnabled(false);
					}

					// Video thumbnails ignore storageType and mediaThumbPath. The cache comes
					// first, then a frame from the local file, then the embedded bytes, and each
					// successful source is cached.
					if (lThumbMap.get(chatMsg.id) != null) {
						Bitmap bmp = lThumbMap.get(chatMsg.id);
						holder.imageView.setImageBitmap(bmp);
					} else if (new File(chatMsg.mediaPath).exists()) {

						try {
							lThumbMap.remove(chatMsg.id);

							// createVideoThumbnail returns null when no frame can be read.
							// LruCache.put then rejects the null value by throwing, the catch
							// below swallows it, and nothing is cached.
							Bitmap bmp = ThumbnailUtils
									.createVideoThumbnail(chatMsg.mediaPath, MediaStore.Video.Thumbnails.MICRO_KIND);
							holder.imageView.setImageBitmap(bmp);
							lThumbMap.put(chatMsg.id, bmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// decodeByteArray returns null for bytes it cannot decode, and the null
						// check keeps such a result out of the cache.
						if (chatMsg.mediaThumb != null) {
							Bitmap bmp = BitmapFactory.decodeByteArray(
									chatMsg.mediaThumb, 0,
									chatMsg.mediaThumb.length);
							if (bmp != null) {
								holder.imageView.setImageBitmap(bmp);
								lThumbMap.put(chatMsg.id, bmp);
							}
						}

					}

					// Outgoing videos show the videooverlay icon once UPLOADED or READ, and the
					// same button then plays the file.
					if (right) {
						if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOAD) {
							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.image_upload_normal);
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);

						} else if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOADING) {
							holder.progress.setVisibility(View.VISIBLE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.ic_action_cancel);
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);

						} else if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOADED) {

							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.videooverlay);

						}

						else if (chatMsg.messageStatus == MessageStatus.READ) {

							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.videooverlay);

						}

						updateMessageStatus(chatMsg, holder);

					} else {

						if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOAD) {
							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.image_download_normal);

						}

						else if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADING) {
							holder.progress.setVisibility(View.VISIBLE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.ic_action_cancel);

						}

						else if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADED) {
							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.videooverlay);
						}

					}

					// Same tag chain as image rows: the control button and image hold the progress
					// bar, whose tag is the chat.
					holder.progress.setTag(chatMsg);
					holder.controlBtn.setTag(holder.progress);
					holder.imageView.setTag(holder.progress);

				} else if (chatMsg.messageType == MessageType.F) {

					c.setTimeInMillis(chatMsg.msgTime);
					holder.timeView.setText(timeSDF.format(c.getTime()));
					// After a download, the shown name is the hash-based file name that
					// onDownloadCompleted copies into mediaName.
					holder.msgView.setText(chatMsg.mediaName);
					// Utility.getSize formats the byte count, which onDownloadCompleted refreshes
					// from the file on disk.
					String size = Utility.getSize(chatMsg.mediaSize);
					holder.size.setText(size);
					// mediaThumbPath must be non-null. An empty or blank path falls back to the
					// attach icon.
					if (chatMsg.mediaThumbPath.trim().isEmpty()) {
						holder.imageView
								.setImageResource(R.drawable.ic_action_attach);
					} else {
						iLoader.DisplayImage(chatMsg.mediaThumbPath,
								holder.imageView);
					}

					// In selection mode only the progress bar is disabled; openBtn keeps its
					// enabled state but gets no listener on this bind.
					if (!isSelectionOn) {

						holder.progress.setEnabled(true);
						// One open button covers every state: open, upload, download or abort,
						// chosen from the chat at click time.
						holder.openBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ProgressBar p = (ProgressBar) v.getTag();
								SingleChat chat = (SingleChat) p.getTag();
								if (chat.mediaMessageStatus == MediaMessageStatus.UPLOADED
										|| chat.mediaMessageStatus == MediaMessageStatus.DOWNLOADED) {
									Utility.openDocument((Activity) v
											.getContext(), chat.mediaPath);
								} else if (chat.mediaMessageStatus == MediaMessageStatus.UPLOAD) {
									sendDocument(chat);
								} else if (chat.mediaMessageStatus == MediaMessageStatus.UPLOADING) {

								} else if (chat.mediaMessageStatus == MediaMessageStatus.DOWNLOAD) {
									promptDownload(v, p, chat,
											DOWNLOAD_DOCUMENT_REQUEST, null);

								} else if (chat.mediaMessageStatus == MediaMessageStatus.DOWNLOADING) {
									downloadMgr.abort(chat.mediaPath);
								}

							}
						});
					} else {
						holder.progress.setEnabled(false);
					}

					// Outgoing documents hide the open button until the upload finishes, then
					// label it Open.
					if (right) {
						if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOAD) {
							holder.progress.setVisibility(View.GONE);
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);
							holder.openBtn.setVisibility(View.GONE);

						} else if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOADING) {
							holder.progress.setVisibility(View.VISIBLE);
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);
							holder.openBtn.setVisibility(View.GONE);

						} else if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOADED) {

							holder.progress.setVisibility(View.GONE);
							holder.openBtn.setVisibility(View.VISIBLE);
							holder.openBtn.setText("Open");

						} else if (chatMsg.messageStatus == MessageStatus.READ) {

							holder.openBtn.setVisibility(View.VISIBLE);
							holder.openBtn.setText("Open");

						}

						updateMessageStatus(chatMsg, holder);

					} else {

						// Incoming documents always show the button, labelled by download state.
						if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOAD) {
							holder.progress.setVisibility(View.GONE);
							holder.openBtn.setVisibility(View.VISIBLE);
							holder.openBtn.setText("Download");

						}

						else if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADING) {
							holder.progress.setVisibility(View.VISIBLE);
							holder.openBtn.setVisibility(View.VISIBLE);
							holder.openBtn.setText("Downloading");

						}

						else if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADED) {
							holder.progress.setVisibility(View.GONE);
							holder.openBtn.setVisibility(View.VISIBLE);
							holder.openBtn.setText("Open");

						}

					}

					holder.progress.setTag(chatMsg);
					// The open button holds the progress bar, whose tag is the chat, and the click
					// handler reads both.
					holder.openBtn.setTag(holder.progress);

				} else if (chatMsg.messageType == MessageType.A) {
					// Time and duration are filled only when the layout has a date view.
					// mediaDuration is shown as the stored text.
					if (holder.timeView != null) {

						c.setTimeInMillis(chatMsg.msgTime);
						holder.timeView.setText(timeSDF.format(c.getTime()));
						holder.duration.setText(chatMsg.mediaDuration);
					}

					// Audio layouts must contain control_btn and audio_seekbar, as both are used
					// here without null checks.
					if (!isSelectionOn) {
						holder.controlBtn.setEnabled(true);
						holder.seekBar.setEnabled(true);
						holder.controlBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Audio controls are tagged with the row view, and the row view's
								// tag is the chat. Sibling views are found from it at click time,
								// so the handler always acts on the row that was clicked.
								View ll = (View) v.getTag();
								SingleChat chat = (SingleChat) ll
										.getTag();

								// These views are found inside the clicked row at click time, so
								// they are the ones currently shown for that chat.
								ProgressBar progressBar = (ProgressBar) ll
										.findViewById(R.id.progress);
								SeekBar seekbar = (SeekBar) ll
										.findViewById(R.id.audio_seekbar);
								ImageButton controlBtn = (ImageButton) ll
										.findViewById(R.id.control_btn);

								// UPLOADING and DOWNLOADING taps match no branch below and do
								// nothing.
								if (chat.mediaMessageStatus == MediaMessageStatus.UPLOADED
										|| chat.mediaMessageStatus == MediaMessageStatus.DOWNLOADED) {

									// Switching to another voice note: stop and reset the previous one
									if (prevAudioPos != chat.id) {
										mPlayerHandler
												.removeCallbacks(mPlayerRunnable);
										if (mPlayerSeekbar != null) {
											mPlayerSeekbar.setProgress(0);
										}
										// Release frees the player, and the reference is nulled
										// right after so nothing touches the released object.
										if (mPlayer != null) {
											mPlayer.stop();
											mPlayer.release();
										}
										mPlayer = null;
										if (mPlayerControlbtn != null) {
											mPlayerControlbtn
													.setImageResource(R.drawable.inline_audio_play);
										}
									}

									// Both fields must be set before initMedia, which reads them.
									// prevAudioPos holds a chat id, not a list position, and the
									// switch test above compares against it.
									mPlayerControlbtn = controlBtn;
									mPlayerSeekbar = seekbar;
									prevAudioPos = chat.id;

									// A null player means nothing is loaded for this note: first
									// tap, finished playback, or a note just switched away from.
									// In that case a new player is created. Otherwise the tap
									// toggles pause and resume on the same player.
									if (mPlayer == null) {
										initMedia(ll, chat.mediaPath);
									} else if (mPlayer.isPlaying()) {
										mPlayerHandler
												.removeCallbacks(mPlayerRunnable);
										mPlayer.pause();
										mPlayerControlbtn
												.setImageResource(R.drawable.inline_audio_play);
									} else {
										// Resuming a paused player keeps its position, and the
										// tick is posted again to move the bar.
										mPlayer.start();
										mPlayerControlbtn
												.setImageResource(R.drawable.inline_audio_pause);
										mPlayerHandler
												.post(mPlayerRunnable);
									}
									mPlayerSeekbar.setTag(chat);

								} else if (chat.mediaMessageStatus == MediaMessageStatus.UPLOAD) {
									sendAudio(chat);
								} else if (chat.mediaMessageStatus == MediaMessageStatus.DOWNLOAD) {
									// Passes the control button itself as the view to show during
									// the download.
									promptDownload(v, progressBar, chat,
											DOWNLOAD_AUDIO_REQUEST, seekbar);
								}

							}
						});
					} else {
						holder.seekBar.setEnabled(false);
						holder.controlBtn.setEnabled(false);
					}

					// Outgoing notes hide the seek bar until the upload is done, then show play
					// once the note is UPLOADED or the message is READ.
					if (right) {
						if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOAD) {

							holder.progress.setVisibility(View.GONE);
							holder.seekBar.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);
							holder.controlBtn
									.setImageResource(R.drawable.inline_audio_upload);

						} else if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOADING) {
							holder.progress.setVisibility(View.VISIBLE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.ic_action_cancel);
							holder.seekBar.setVisibility(View.GONE);
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);

						} else if (chatMsg.mediaMessageStatus == MediaMessageStatus.UPLOADED) {
							holder.progress.setVisibility(View.GONE);
							holder.seekBar.setVisibility(View.VISIBLE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.inline_audio_play);

						} else if (chatMsg.messageStatus == MessageStatus.READ) {
							holder.progress.setVisibility(View.GONE);
							holder.seekBar.setVisibility(View.VISIBLE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.inline_audio_play);

						}

						updateMessageStatus(chatMsg, holder);

					} else {

						// Incoming notes show a download icon, then cancel with the progress bar,
						// then the seek bar and play once DOWNLOADED.
						if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOAD) {

							holder.seekBar.setVisibility(View.GONE);
							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.inline_audio_download);
						}

						else if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADING) {
							holder.seekBar.setVisibility(View.INVISIBLE);
							holder.progress.setVisibility(View.VISIBLE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.ic_action_cancel);

						}

						else if (chatMsg.mediaMessageStatus == MediaMessageStatus.DOWNLOADED) {

							holder.seekBar.setVisibility(View.VISIBLE);
							holder.progress.setVisibility(View.GONE);
							holder.controlBtn.setVisibility(View.VISIBLE);
							holder.controlBtn
									.setImageResource(R.drawable.inline_audio_play);

						}

					}

					// Rebind the seek bar of the voice note that is currently playing
					if (mPlayer != null && mPlayer.isPlaying()) {

						// Every bind inflates a new row, so the seek bar captured when playback
						// started may no longer be on screen. Its tag holds the playing chat. When
						// this row shows that chat, the live seek bar and button are re-pointed
						// here so the 100 ms runnable keeps moving a visible bar. This relies on
						// mPlayerSeekbar having been tagged when playback began.
						long chatid = ((SingleChat) mPlayerSeekbar
								.getTag()).id;

						if (chatMsg.id == chatid) {
							// The rebound bar gets a fresh max and progress, so it shows the right
							// place at once instead of waiting for the next tick.
							holder.seekBar.setMax(mPlayer.getDuration());
							holder.seekBar.setProgress(mPlayer
									.getCurrentPosition());

							mPlayerSeekbar = holder.seekBar;
							mPlayerSeekbar.setTag(chatMsg);
							holder.controlBtn
									.setImageResource(R.drawable.inline_audio_pause);
						}

					}

					// The row view is tagged with the chat and the control button with the row;
					// the audio click handler follows this chain.
					holder.ll.setTag(chatMsg);

					holder.controlBtn.setTag(holder.ll);

				}

			}

			else {
				if (isLocation) {

					c.setTimeInMillis(chatMsg.msgTime);
					holder.timeView.setText(timeSDF
							.format(c.getTime()).toLowerCase());

					// placeName and placeAddress must be non-null. An empty value hides its view.
					if (!chatMsg.placeName.isEmpty()) {
						holder.txtPlaceName.setText(chatMsg.placeName);
						holder.txtPlaceName.setVisibility(View.VISIBLE);
					} else {
						holder.txtPlaceName.setVisibility(View.GONE);
					}

					if (!chatMsg.placeAddress.isEmpty()) {
						holder.txtPlaceAddr.setVisibility(View.VISIBLE);
						holder.txtPlaceAddr.setText(chatMsg.placeAddress);
					} else {
						holder.txtPlaceAddr.setVisibility(View.GONE);
					}

					holder.imgLocThumb
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									SingleChat chatMsg = (SingleChat) getItem((Integer) v.getTag());
									// Name and address are joined with no separator, so "Cafe" and
									// "Main St" become "CafeMain St". Either part is dropped when
									// empty.
									String locatin = chatMsg.location;
									String address = "";
									if (!chatMsg.placeName.isEmpty()) {
										address += chatMsg.placeName;
									}
									if (!chatMsg.placeAddress.isEmpty()) {
										address += chatMsg.placeAddress;
									}
									BuzzUtils.openLocation(v
											.getContext(), locatin, address);
								}
							});

					// Location thumbnails come only from the cache or the embedded mediaThumb
					// bytes, with no file or loader fallback.
					if (lThumbMap.get(chatMsg.id) != null) {
						Bitmap bmp = lThumbMap.get(chatMsg.id);
						holder.imgLocThumb.setImageBitmap(bmp);
					} else {
						try {
							if (chatMsg.mediaThumb != null) {
								Bitmap bmp = BitmapFactory.decodeByteArray(
										chatMsg.mediaThumb, 0,
										chatMsg.mediaThumb.length);

								if (bmp != null) {
									holder.imgLocThumb.setImageBitmap(bmp);
									lThumbMap.put(chatMsg.id, bmp);
								}

							}
						}

						catch (Exception e) {
							e.printStackTrace();
						}
					}

					// updateMessageStatus below sets the same unsent icon for SEND and SENDING and
					// also covers the later states.
					if (right) {
						if (chatMsg.messageStatus == MessageStatus.SEND) {
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);
						} else if (chatMsg.messageStatus == MessageStatus.SENDING) {
							holder.statusView
									.setImageResource(R.drawable.message_unsent_light);
						}
						updateMessageStatus(chatMsg, holder);
					}

					// Tagged with the list position, which the click handler reads back.
					holder.imgLocThumb.setTag(position);

				} else {

					// message must be non-null for the SpannableString to be built.
					String rawContent = chatMsg.message;
					SpannableString spannable = new SpannableString(rawContent);

					// Uses iconDrawable with the bounds set in the constructor.
					Utility.emotifySpannable(spannable, iconDrawable);

					holder.msgView.setText(spannable);

					c.setTimeInMillis(chatMsg.msgTime);
					// Text rows keep the case that timeSDF produces, as video, document and audio
					// rows do.
					holder.timeView.setText(timeSDF.format(c.getTime()));

					if (right) {
						updateMessageStatus(chatMsg, holder);
					}
				}
			}

			// Visibility is decided last because the profile view was hidden at the start of this
			// bind.
			if (right) {
				holder.profileView.setVisibility(View.GONE);
			} else {
				holder.profileView.setVisibility(View.VISIBLE);

				holder.profileView.setTag(chatMsg.sender);

				// Groups show each sender's own image. One-to-one chats use the single path set
				// through setOpponentImage.
				if (isGroup) {
					// senderImage comes with each message, so different senders in a group get
					// different pictures.
					iProfileLoader.DisplayImage(chatMsg.senderImage,
							holder.profileView);
				} else {

					iProfileLoader.DisplayImage(opponentImagePath,
							holder.profileView);

				}
			}
		}

	}

}
