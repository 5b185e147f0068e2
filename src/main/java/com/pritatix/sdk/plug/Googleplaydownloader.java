/*
 * Checks that the configured APK expansion (OBB) files are present and that their zip entries pass
 * CRC checks, and starts the Google Play expansion download service when they are missing. Each
 * step is reported to the game as a small JSON string through a Callable. init reads versions and
 * sizes from properties into the two XAPKFile entries. start then either validates existing files,
 * skips validation when a preference records an earlier pass, or starts a download, asking the
 * user first on network state 2. Download progress and state arrive through the IDownloaderClient
 * callbacks, and a finished download leads into the same validation task, whose failure deletes
 * the files and runs start once more before reporting failure.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.plug.googleplaydownloader.GoogleplayDownloaderService;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.NetUtil;
import com.pritatix.sdk.util.PreferencesUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * 检验OBB包的合法性、发现OBB丢失的情况下启动下载工具类
 */
public class Googleplaydownloader extends ToolPlug implements IDownloaderClient {

	private static final float SMOOTHING_FACTOR = 0.005F;
	/**
	 * Status codes sent to the game in the "status" field of every callback string; they are
	 * separate from mState, which holds the downloader's own state numbers.
	 */
	public final int OBB_DOWNLOAD_NONE = 0;              //OBB未开始下载
	public final int OBB_DOWNLOAD_START = 1;             //OBB开始连接服务
	public final int OBB_DOWNLOAD_PROCESSING = 2;        //OBB下载中
	public final int OBB_DOWNLOAD_FAIL = 3;              //OBB下载失败
	public final int OBB_VERIFY_START = 4;               //OBB逐个校验
	public final int OBB_VERIFY_PROCESSING = 5;          //OBB校验中
	public final int OBB_VERIFY_FAIL = 6;                //OBB校验失败
	public final int OBB_VERIFY_COMPLETE = 7;            //OBB校验完成
	public final int OBB_DOWNLOAD_CANCEL = 8;            //OBB下载取消
	/**
	 * Preference key: the value "1" is written after a successful validation and read by start to
	 * skip re-checking.
	 */
	private final String OBB_STATUS = "obbStatus";       //OBB校验状态
	/**
	 * Set by start and used by every later step; startDownload and the dialog cast it to Activity,
	 * so it must be one.
	 */
	private Context mActivity;                              //游戏Activity
	private IStub mDownloaderClientStub;          //下载服务
	private IDownloaderService mRemoteService;              //下载进度更新服务
	private Callable mCallable;                             //回调
	private String mObbName;                                //OBB文本路径
	/**
	 * Set once the first failed validation has triggered a second start, so a second failure
	 * reports OBB_VERIFY_FAIL instead of starting again.
	 */
	private boolean isReDownload = false;                   //是否重新下载
	/**
	 * Last state passed to onDownloadStateChanged; it only appears in debug logs.
	 */
	private int mState = 0;                                 //下载状态

	/**
	 * XAPK声明
	 */
	private XAPKFile[] xAPKS = {
			new XAPKFile(
					true, // true表示主expansion文件
					0, // expansion文件版本
					0L ),// expansion文件大小
			new XAPKFile(
					false, // false表示补丁expansion文件
					0,
					0L) };

	/**
	 * 构建返回信息
	 * @param status 状态
	 * @param progress 进度
	 * @return 返回给游戏的json格式信息
	 */
	private String buildResult(int status, long progress) {
		// The logged text adds mState; the returned string carries only status and progress as
		// quoted numbers, e.g. status 2 and progress 40 give {"status":"2","progress":"40"}.
		BaseUtil.logDebugMsg("Googleplaydownloader", String.format("{\"status\":\"%d\",\"progress\":\"%d\",\"state\":%d}", status, progress, mState));
		return String.format("{\"status\":\"%d\",\"progress\":\"%d\"}", status, progress);
	}

	/**
	 * Mounting completes asynchronously; the listener only logs whether a fixed path exists inside
	 * the mounted directory once the file reports as mounted.
	 */
	private void extractObb(String obbFilePath) {

		final StorageManager storageManager = (StorageManager) mActivity.getSystemService(
				Context.STORAGE_SERVICE);
		OnObbStateChangeListener listener = new OnObbStateChangeListener() {
			@Override
			public void onObbStateChange(String path, int state) {
				if (state == OnObbStateChangeListener.MOUNTED &&
						storageManager.isObbMounted(obbFilePath)) {
					BaseUtil.logDebugMsg("Main", "Mounted successful");
					String mountPath = storageManager.getMountedObbPath(obbFilePath);
					File file = new File(mountPath+ "/file.zip/file.apk");
					BaseUtil.logDebugMsg("Main", "File exist: " + file.exists());
				}
			}
		};
		storageManager.mountObb(obbFilePath, "", listener);
	}

	/**
	 * 开始下载
	 */
	private void startDownload() {
		try {
			BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用GooglePlay download接口 开始下载");

			// The new intent copies the launching activity's action and categories so the
			// notification's PendingIntent reopens the same entry activity, clearing activities
			// above an existing instance instead of stacking a new one.
			Intent launchIntent = ((Activity) mActivity).getIntent();
			Intent intent = new Intent(mActivity, mActivity.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intent.addCategory(category);
				}
			}
			// Build PendingIntent used to open this activity when user
			// taps the notification.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Request to start the download
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity,
					pendingIntent, GoogleplayDownloaderService.class);


			// 0: nothing needs to be downloaded
			if (startResult != 0) {
				// The stub receives callbacks from GoogleplayDownloaderService; connecting it
				// leads to onServiceConnected, which reads this field, so it must be assigned
				// first.
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GoogleplayDownloaderService.class);
				if (mDownloaderClientStub != null) {
					mDownloaderClientStub.connect(mActivity);
				}

				if (null != mCallable) {
					mCallable.call(buildResult(OBB_DOWNLOAD_START));
				}
			} else if (null != mCallable) {
				mCallable.call(buildResult(OBB_DOWNLOAD_NONE));
			}


		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks that each configured expansion file exists with the expected size
	 * and builds the json list of their names.
	 *
	 * @return true if all configured expansion files are present
	 */
	boolean expansionFilesDelivered() {
		StringBuilder xAPKSName = new StringBuilder("[");
		for (XAPKFile xf : xAPKS) {
			// Entries are checked in order, and checking stops at the first one with version or
			// size 0, so an unset main entry also skips the patch entry. With nothing configured
			// the loop ends at once, the list is "[]" and the method returns true.
			if(xf.mFileVersion == 0 || xf.mFileSize == 0) {
				break;
			}
			String fileName = Helpers
					.getExpansionAPKFileName(mActivity, xf.mIsMain, xf.mFileVersion);

			// A missing file or a size mismatch returns false at once and leaves mObbName
			// unchanged.
			if (!Helpers.doesFileExist(mActivity, fileName, xf.mFileSize, false))
				return false;

			xAPKSName.append("\"");
			xAPKSName.append(fileName);
			xAPKSName.append("\"");
			xAPKSName.append(",");

		}

		// 删除结尾的","
		if (xAPKSName.charAt(xAPKSName.length() - 1) == ',') {
			xAPKSName.deleteCharAt(xAPKSName.length() - 1);
		}
		xAPKSName.append("]");
		mObbName = xAPKSName.toString();
		return true;
	}

	@Override
	public void init(Context context) {
		//从配置文件中获取主游戏包与补丁包版本号与大小
		String firstObb = PropertiesUtil.getPropertiesValue("obbFirstVer");
		// A blank property leaves the field at 0, which disables that entry in both checks; a
		// non-numeric value makes valueOf throw NumberFormatException. init must run before start,
		// or every entry is still 0.
		if(!TextUtils.isEmpty(firstObb)) {
			xAPKS[0].mFileVersion = Integer.valueOf(firstObb);
		}
		String secondObb = PropertiesUtil.getPropertiesValue("obbSecondVer");
		if(!TextUtils.isEmpty(secondObb)) {
			xAPKS[1].mFileVersion = Integer.valueOf(secondObb);
		}
		String firstObbSize = PropertiesUtil.getPropertiesValue("obbFirstSize");
		if(!TextUtils.isEmpty(firstObbSize)) {
			xAPKS[0].mFileSize = Long.valueOf(firstObbSize);
		}
		String secondObbSize = PropertiesUtil.getPropertiesValue("obbSecondSize");
		if(!TextUtils.isEmpty(secondObbSize)) {
			xAPKS[1].mFileSize = Long.valueOf(secondObbSize);
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		if (null != mCallable) {
			// Overall progress as a whole percent using integer division, e.g. 50 MB of 200 MB
			// gives 25.
			mCallable.call(buildResult(OBB_DOWNLOAD_PROCESSING, progress.mOverallProgress*100/progress.mOverallTotal));
		}
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		mState = newState;
		switch (newState) {
			// 下载完成：断开服务并校验OBB
			case 5:
				// The stub is disconnected before validation starts; validation itself works only
				// on local files.
				if(null != mDownloaderClientStub) {
					mDownloaderClientStub.disconnect(mActivity);
				}
				validateXAPKZipFiles();
				break;

			// 下载中断：回调下载失败并断开服务
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// Each listed state reports one OBB_DOWNLOAD_FAIL and disconnects; states not
				// listed, including 11, fall to default and are only stored in mState.
				if(null != mCallable) {
					mCallable.call(buildResult(OBB_DOWNLOAD_FAIL));
				}
				if(null != mDownloaderClientStub) {
					mDownloaderClientStub.disconnect(mActivity);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service messenger in a proxy and hands it the stub's messenger so the service
		// sends progress and state changes to this object.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void start(Context activity, Callable<Object> callable, String json) {
		BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用GooglePlay download接口");
		// Context and callback are replaced on every call, including the retry from onPostExecute,
		// so later callbacks go to the latest callable.
		mActivity = activity;

		mCallable = callable;

		// Besides checking presence, this fills mObbName, which the already-verified branch below
		// sends to the game.
		boolean buildSucc = expansionFilesDelivered();
		// obb not exist
		if (!buildSucc) {
			//check network status: on state 2 ask the user before downloading
			int status = NetUtil.getNetWorkState(activity);
			if (status == 2) {
				CustomAlertDialog dialog = new CustomAlertDialog((Activity)activity);
				dialog.setTitle(ResUtil.getString(activity, "lt_remind_text"));
				dialog.setMessage(ResUtil.getString(activity, "lt_obb_download_remind_msg"));
				// Continue starts the download; Cancel only reports OBB_DOWNLOAD_CANCEL and
				// downloads nothing.
				dialog.setPositiveButton(ResUtil.getString(activity, "lt_continue_text"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload();
					}
				});
				dialog.setNegativeButton(ResUtil.getString(activity, "lt_cancel_text"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (null != mCallable) {
							mCallable.call(buildResult(OBB_DOWNLOAD_CANCEL));
						}
					}
				});

				dialog.create().show();
			} else {
				startDownload();
			}
		} else {
			// Any value other than "1", including no stored value, leads to a full CRC validation.
			String obbCheckOnce = PreferencesUtil.getPreferences(mActivity, BaseConstantUtil.PRITATIX_PREFERENCE, OBB_STATUS);
			// obb exist, and checked
			if ("1".equals(obbCheckOnce)) {
				if (null != mCallable) {
					BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用GooglePlay download接口"+" 回调OBB_VERIFY_COMPLETE");
					mCallable.call(buildResult(OBB_VERIFY_COMPLETE, mObbName));
				}
			} else {
				// obb exist, but not check-sum
				validateXAPKZipFiles();
			}
		}
	}

	/**
	 * 校验OBB包
	 */
	void validateXAPKZipFiles() {
		// The CRC check runs off the main thread; onPreExecute, onProgressUpdate and onPostExecute
		// run on the main thread, so every callback to the game comes from there.
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {
				if (null != mCallable) {
					BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用GooglePlay download接口 OBB_VERIFY_START");
					mCallable.call(buildResult(OBB_VERIFY_START));
				}
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				StringBuilder xAPKSName = new StringBuilder("[");
				for (XAPKFile xf : xAPKS) {
					// Same stop rule as expansionFilesDelivered: the first entry with size or
					// version 0 ends the loop.
					if(xf.mFileSize == 0 || xf.mFileVersion == 0)
						break;

					String fileName = Helpers
							.getExpansionAPKFileName(mActivity, xf.mIsMain, xf.mFileVersion);

					if (!Helpers.doesFileExist(mActivity, fileName, xf.mFileSize, false))
						return Boolean.FALSE;

					xAPKSName.append("\"");
					xAPKSName.append(fileName);
					xAPKSName.append("\"");
					xAPKSName.append(",");

					String fileFileName = Helpers
							.generateSaveFileName(mActivity, fileName);

					// Entries are read in 256 KiB chunks, e.g. a 600000-byte entry is read as
					// 262144, 262144 and 75712 bytes, publishing progress after each chunk.
					byte[] buf = new byte[1024 * 256];
					ZipResourceFile zrf;

					// Sum the uncompressed entry sizes, the bytes read below, as the progress total
					long totalLength = 0;
					long progress = 0;

					try {
						zrf = new ZipResourceFile(fileFileName);
						ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();

						for (ZipResourceFile.ZipEntryRO entry : entries) {
							totalLength += entry.mUncompressedLength;
						}
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							// Entries whose stored CRC is -1 are not read and add nothing to
							// progress, although their length is counted in totalLength.
							if (-1 != entry.mCRC32) {
								long lenFile = entry.mUncompressedLength;
								CRC32 crc = new CRC32();
								DataInputStream dis = null;
								try {
									dis = new DataInputStream(
											zrf.getInputStream(entry.mFileName));
									while (lenFile > 0) {
										int bytesToRead;
										if (lenFile < buf.length) {
											bytesToRead = (int) lenFile;
										} else {
											bytesToRead = buf.length;
										}

										// readFully fills exactly bytesToRead bytes or throws
										// EOFException, an IOException, which fails the
										// validation.
										dis.readFully(buf, 0, bytesToRead);
										crc.update(buf, 0, bytesToRead);
										lenFile -= bytesToRead;
										progress += bytesToRead;
										publishProgress(new DownloadProgressInfo(
												totalLength, progress,0,0));
									}
								} finally {
									if (dis != null) {
										dis.close();
									}
								}
								// One mismatching entry fails the whole validation without
								// checking the remaining entries or files.
								if (crc.getValue() != entry.mCRC32) {
									BaseUtil.logDebugMsg("Googleplaydownloader", "CRC does not match for entry: " + entry.mFileName);
									return Boolean.FALSE;
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						return Boolean.FALSE;
					}
				}

				// The list is rebuilt here only after every configured file has passed.
				if (xAPKSName.charAt(xAPKSName.length() - 1) == ',') {
					xAPKSName.deleteCharAt(xAPKSName.length() - 1);
				}
				xAPKSName.append("]");
				mObbName = xAPKSName.toString();

				return Boolean.TRUE;

			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On success the callback gets the file list and the "1" flag is saved; the flag
				// is only written when a callback is set.
				if (result.booleanValue()) {
					if (null != mCallable) {
						mCallable.call(buildResult(OBB_VERIFY_COMPLETE, mObbName));
						//校验完成后更新OBB未校验状态为已校验
						PreferencesUtil.savePreferences(mActivity,
								BaseConstantUtil.PRITATIX_PREFERENCE, OBB_STATUS,
								"1");
					}

				} else {
					// Each file found with its expected size is deleted so the next start sees it
					// as missing and downloads it again.
					for (XAPKFile xf : xAPKS) {
						String fileName = Helpers.getExpansionAPKFileName(mActivity, xf.mIsMain, xf.mFileVersion);
						if (Helpers.doesFileExist(mActivity, fileName, xf.mFileSize, false)) {
							new File(Helpers.generateSaveFileName(mActivity, fileName)).delete();
						}
					}
					// The first failure reruns start with the same context and callback; the flag
					// is set right after, before that run's own asynchronous validation can
					// finish, so a second failure reports OBB_VERIFY_FAIL.
					if (!isReDownload) {
						start(mActivity, mCallable, null);
						isReDownload = true;
					} else if(null != mCallable) {
						mCallable.call(buildResult(OBB_VERIFY_FAIL));
					}
				}

				super.onPostExecute(result);
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				DownloadProgressInfo progress = values[0];
				if (null != mCallable) {
					// Only the first value is used, since publishProgress passes one per call.
					mCallable.call(buildResult(OBB_VERIFY_PROCESSING, progress.mOverallProgress * 100 / progress.mOverallTotal));
				}
				super.onProgressUpdate(values);
			}
		};

		// doInBackground ignores the single argument.
		validationTask.execute(new Object());
	}

	/**
	 * 构造回调给CP的json字符串
	 * @param status 状态
	 * @return 构造的json字符串
	 */
	private String buildResult(int status) {
		// Status-only form, used for the start, none, cancel, download-fail, verify-start and
		// verify-fail events.
		BaseUtil.logDebugMsg("Googleplaydownloader", String.format("{\"status\":\"%d\",\"state\":%d}", status, mState));
		return String.format("{\"status\":\"%d\"}", status);
	}


	/**
	 * 构造回调给CP的json字符串
	 * @param status OBB下载状态
	 * @param obbName OBB文件列表json字符串
	 * @return 构造的json字符串
	*/
	private String buildResult(int status, String obbName) {
		BaseUtil.logDebugMsg("Googleplaydownloader", String.format("{\"status\":\"%d\",\"obbName\":%s,\"state\":%d}", status, obbName, mState));
		// obbName is inserted without quotes because it is already a JSON array, e.g.
		// {"status":"7","obbName":["a.obb"]}.
		return String.format("{\"status\":\"%d\",\"obbName\":%s}", status, obbName);
	}

	/**
	 * 一个expansion文件的配置：是否主文件、版本号与大小
	 */
	private static class XAPKFile {
		/**
		 * Fields are public and mutable so init can overwrite the version and size in place after
		 * construction.
		 */
		public boolean mIsMain;
		public int mFileVersion;
		public long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}


}
