/*
 * Shows an update prompt in a popup over a given view; if the user accepts, it swaps in a progress
 * layout, downloads an APK on a background thread and hands the file to the system installer.
 * checkUpdateInfo stores the URL and version and opens the prompt, and the yes button leads to
 * showDownloadDialog, which starts the download. The worker thread and the UI share progress,
 * totalSize and interceptFlag. The worker reports through mHandler messages, so the views are only
 * touched on the handler's thread. Both declining and finishing save the offered version under
 * "version" in the "setting" preferences.
 */
package com.zalvevo.golf.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * 软件版本更新管理类
 */
public class UpdateManager
{
	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;

	/* 下载开始 */
	private static final int DOWN_START = 0;

	private static final String savePath = Constants.PATH_DOWN;

	/**
	 * Fixed name, so every download writes to the same file and overwrites any earlier one.
	 */
	private static final String saveFileName = savePath + "/yourlife.apk";

	private String apkUrl = null;

	private int version = 1;

	private int progress;
	private String mUpdateHint;
	private int totalSize;

	private Thread downLoadThread;

	/**
	 * Volatile so that a cancel click on the UI thread is seen by the download loop; the loop then
	 * stops after its current chunk and DOWN_OVER is not sent.
	 */
	private volatile boolean interceptFlag = false;

	/* 更新进度条 */
	private ProgressBar mProgress;
	private TextView tvName;
	private TextView tvProgress;

	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs
	 * this object; the worker only posts message codes here.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DOWN_START:
					if (tvName != null && saveFileName != null)
					{
						tvName.setText(saveFileName.substring(saveFileName
								.lastIndexOf("/") + 1));
					}
					break;
				case DOWN_UPDATE:
					// mProgress is assigned in showDownloadDialog before the thread starts, so it
					// is set before any DOWN_UPDATE arrives.
					mProgress.setProgress(progress);
					if (tvProgress != null && totalSize > 0)
					{
						DecimalFormat df = new DecimalFormat("0.0");
						// Bytes to megabytes with one decimal, e.g. totalSize 5242880 and progress
						// 50 give "2.5M /5.0M".
						String total = df.format(totalSize * 1f / 1024f / 1024f);
						String p = df.format(totalSize * 1f / 1024f / 1024f
								* progress / 100);
						if (p.startsWith("."))
						{
							p = "0" + p;
						}
						tvProgress.setText(p + "M /" + total + "M");
					}
					break;
				case DOWN_OVER:
					// The popup is closed before the installer screen is launched.
					if (pop != null && pop.isShowing())
					{
						pop.dismiss();
					}
					installApk();
					break;
				default:
					break;
			}
		};
	};

	private Context mContext;
	private PopupWindow pop;
	private View parentView;
	private View popView;

	/**
	 * v is only the anchor for showAtLocation, and updateString becomes the prompt text; one
	 * PopupWindow, 250dp wide, is reused for both dialogs.
	 */
	public UpdateManager(Context context, View v, String updateString)
	{
		this.mContext = context;
		this.parentView = v;
		this.mUpdateHint = updateString;

		pop = new PopupWindow(context);
		pop.setWidth(CommonUtil.convertDIP2PX(mContext, 250));
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setTouchable(true);
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pop.setAnimationStyle(R.style.popwindow_top_bottom_in_out_parent);
	}

	/**
	 * 显示软件更新提示
	 */
	public void checkUpdateInfo(String apkUrl, int version)
	{
		this.apkUrl = apkUrl;
		this.version = version;
		showNoticeDialog();
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog()
	{
		popView = LayoutInflater.from(mContext).inflate(
				R.layout.update_hint_new, null);
		TextView tv=(TextView)popView.findViewById(R.id.tv_hint);
		// A null or empty hint is replaced with built-in default text.
		if (mUpdateHint == null || "".equals(mUpdateHint))
		{
			mUpdateHint = "\n\u3000\u3000\u6682\u65e0\u66f4\u65b0\u5185\u5bb9";
		}
		tv.setText(mUpdateHint);
		popView.findViewById(R.id.yes)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						pop.dismiss();
						/* 显示下载对话框 */
						showDownloadDialog();
					}
				});
		popView.findViewById(R.id.no)
				.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Declining also records the offered version, under the same key that
						// installApk writes.
						mContext.getSharedPreferences("setting",
								Context.MODE_PRIVATE).edit()
								.putInt("version", version).commit();
						pop.dismiss();
					}
				});
		pop.setContentView(popView);
		pop.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog()
	{
		popView = LayoutInflater.from(mContext).inflate(
				R.layout.download_progress_layout, null);
		// Kept in fields so that mHandler can update them while the download runs.
		mProgress = (ProgressBar) popView.findViewById(R.id.progressBar1);
		tvName = (TextView) popView.findViewById(R.id.tv_name);
		tvProgress = (TextView) popView.findViewById(R.id.tv_progress);
		popView.findViewById(R.id.cancel)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						pop.dismiss();
						// 设置取消状态
						interceptFlag = true;
					}
				});
		pop.setContentView(popView);
		pop.showAtLocation(parentView, Gravity.CENTER, 0, 0);
		downloadApk();
	}

	private Runnable mdownApkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// -1 when the server sends no length; progress then stays 0 and totalSize is never
				// positive, so only the file name is shown.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				File file = new File(savePath);
				if (!file.exists())
				{
					file.mkdirs();
				}
				File apkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);

				int count = 0;
				byte[] buf = new byte[1024];

				mHandler.sendEmptyMessage(DOWN_START);
				totalSize = length;

				do
				{
					// Each pass reads up to 1024 bytes and updates progress before the end check,
					// e.g. length 2048 gives 50 after the first full read.
					int numread = is.read(buf);
					count += numread;
					// 计算进度条位置（服务器未给出长度时不计算）
					if (length > 0)
						progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// A read of zero or less is treated as end of data; installation is only
					// triggered if the user has not cancelled.
					if (numread <= 0)
					{
						// 下载完成
						if (!interceptFlag)
							mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					// 写入文件
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.

				fos.close();
				is.close();
			} catch (MalformedURLException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};

	/**
	 * 下载apk文件
	 */
	private void downloadApk()
	{
		// A new thread is created on each call.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装apk文件
	 */
	private void installApk()
	{

		// The version is recorded before the file check, so it is saved even when no file exists.
		mContext.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putInt("version", version).commit();
		File apkfile = new File(saveFileName);
		if (!apkfile.exists())
		{
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type routes the file to the system package installer.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
