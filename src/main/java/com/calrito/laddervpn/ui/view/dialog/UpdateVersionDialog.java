/*
 * Offers an app update. The update tap closes this dialog, shows a loading dialog and downloads
 * the package from a stored URL into external storage, reporting to an UpdateFileCallback bound to
 * this dialog. installApk hands a downloaded file to the system installer only when its package
 * name and signing certificates match the running app.
 */
package com.calrito.laddervpn.ui.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui.update.UpdateFileCallback;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.util.PZRes;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 新版本更新弹出框
 */
public class UpdateVersionDialog extends AlertDialog implements
		View.OnClickListener {

	public Context context;
	/**
	 * Holds the loading dialog created by the most recent download.
	 */
	public FriendlyDialog friendlyDialog;

	public UpdateVersionDialog(Context context) {
		super(context, R.style.regtdialog);
		this.context = context;
	}

	/**
	 * 下载
	 * 
	 * @param url
	 */
	private void downApk(String url) {
		friendlyDialog = new FriendlyDialog(context,
				PZLang.forKey("LOADING"));
		friendlyDialog.show();
		PZLogger.info("apkurl:" + url);
		// The target directory is created, with any missing parents, before the download so that
		// the save path exists.
		final String filePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/1.6.0";
		final String apkFileName = filePath + "/ladder.apk";
		File file = new File(filePath);
		if(!file.exists()) file.mkdirs();

		// Saves the download at apkFileName and reports to an UpdateFileCallback that holds this
		// dialog.
		PuzzNetworkService.instance(context)
		.download(url, null)
		.saveInto(apkFileName, new UpdateFileCallback(this));
	}

	/**
	 * 安装新版本
	 * 
	 * @param apkFile
	 */
	public final void installApk(File apkFile) {
		// A file that fails the package and signature check is logged, and the installer is never
		// started for it.
		if (!isSignedLikeThisApp(apkFile)) {
			PZLogger.info("apk package or signature mismatch: " + apkFile.getAbsolutePath());
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Android 7+ refuses file:// URIs: the installer reads it through the FileProvider, with a grant.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The authority is the package name plus .fileprovider. It must match a provider declared
		// for the app whose paths include the apk's directory, or getUriForFile throws.
		intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * True only when the archive parses, declares this app's package name, carries at least one
	 * signature, and its signature set equals the installed app's. Comparing as sets ignores order
	 * and duplicates. Any missing part, or a package that is not found, gives false.
	 */
	private boolean isSignedLikeThisApp(File apkFile) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<>(Arrays.asList(installed.signatures))
					.equals(new HashSet<>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		// The URL is read on every click before the id is checked, including for the close button.
		final String apkurl = PZKey.valueForKey("lastest_version_description");
		PZLogger.info("New apk download url：" + apkurl);
		switch (view.getId()) {
		case R.id.quit_dialog_close:
			this.dismiss();
			break;
		// Dismisses first, then starts the download, which shows its own loading dialog.
		case R.id.quit_event:
			this.dismiss();
			downApk(apkurl);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.quitdialog);
		ImageButton btnClose = (ImageButton) findViewById(R.id.quit_dialog_close);
		TextView btnUpdate = (TextView) findViewById(R.id.quit_event);

		TextView resultTV = (TextView) findViewById(R.id.dialog_content);
		resultTV.setTextColor(PZRes.getColor(R.color.head_text_black));
		resultTV.setText(PZLang.forKey("NEW_VERSION"));
		btnUpdate.setText("UPDATE");
		btnClose.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
		Window dialogWindow = getWindow();
		Activity activity = (Activity) context;
		int screenWidth = activity.getWindowManager().getDefaultDisplay()
				.getWidth();

		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		p.width = (int) (screenWidth * 0.9);
		dialogWindow.setAttributes(p);
	}
}
