/*
 * Shows a grid of share targets for one media item and sends the chosen target an intent that
 * points at the file. The caller supplies the path, MIME type and file name through setMediaModel
 * or setPathAndType before the view is built. onCreateView then loads targets for that type into
 * ShareListAdapter. A tap on a local path shares at once. Paths beginning with "http" go through a
 * temp copy in the album temp dir: an existing copy is shared directly, and otherwise
 * FileDownloadTask downloads it behind a progress dialog and shares it on success. On dismiss, a
 * target fragment, if set, receives RESULT_CANCELED with its request code.
 */
package com.alraro.lollicam.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.adapter.ShareListAdapter;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.SafeDialogFragment;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.listener.ItemTouchHandler;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.ShareUtils;
import com.alraro.lollicam.widget.ShareListLayoutManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareDialog extends SafeDialogFragment {

    /**
     * Built in onCreateView; shareTo looks up the target intent by grid position here, so sharing
     * needs the view created first.
     */
    private ShareListAdapter shareAdapter;
    /**
     * Set only by setMediaModel; it names the temp copy used for remote paths.
     */
    private String fileName = null;
    private String path = null;
    private String mediaType = null;

    public void setMediaModel(MediaContentsModel model) {
        path = MediaContentsModel.getPath(model);
        mediaType = MediaContentsModel.getMediaType(model);
        fileName = MediaContentsModel.getFileName(model);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("ShareDialog", "path= " + path);
        }
    }

    public void setPathAndType(String path, String type) {
        // An already added dialog closes when given no path, but the empty values are still stored
        // below.
        if ((path == null || path.isEmpty()) && isAdded()) {
            dismiss();
        }
        this.path = path;
        this.mediaType = type;

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("ShareDialog", "path= " + this.path);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_share, container, false);

        ImageButton closeBtn = (ImageButton) dialogView.findViewById(R.id.share_dial_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        RecyclerView container_rv = (RecyclerView) dialogView.findViewById(R.id.share_dial_container);
        // Tells the RecyclerView that adapter changes never resize the list itself.
        container_rv.setHasFixedSize(true);

        shareAdapter = new ShareListAdapter(getActivity());
        // The targets depend on the MIME type, so mediaType must be set before the view is
        // created.
        shareAdapter.loadShareTargets(mediaType);
        container_rv.setAdapter(shareAdapter);
        shareAdapter.notifyDataSetChanged();

        // A vertical grid with 4 columns.
        container_rv.setLayoutManager(new ShareListLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false));
        container_rv.addOnItemTouchListener(new ItemTouchHandler(getActivity(), new ItemTouchHandler.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                if (!path.startsWith("http") && !path.startsWith("https")) {
                    shareTo(path, position);
                    dismiss();
                } else {
                    // The file-exists check touches storage, so it runs on a worker; each outcome
                    // posts back to the UI thread, where sharing, dismissing and starting an
                    // AsyncTask must happen.
                    ThreadUtils.execute2(new Runnable() {
                        @Override
                        public void run() {
                            // The temp copy is named by fileName alone, so a file already there
                            // under that name is reused without a download.
                            final String localPath = FileUtils.getAlbumTmpDir() + "/" + fileName;
                            if (FileUtils.fileExists(localPath)) {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logDebug("ShareDialog", "already exist " + localPath);
                                }
                                // just share, on the UI thread
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog may have been closed while the worker
                                            // ran; isAdded() skips the share in that case.
                                            if (isAdded()) {
                                                shareTo(localPath, position);
                                                dismiss();
                                            }
                                        }
                                    });
                                }
                            } else {
                                // download
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // AsyncTask has to be created and executed on the UI
                                            // thread, which is why this is posted through
                                            // runOnUiThread.
                                            new FileDownloadTask(localPath, position).execute();
                                        }
                                    });
                                }

                            }
                        }
                    });
                }
            }
        }));

        return dialogView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // dismissAllowingStateLoss avoids the IllegalStateException that dismiss() throws after
        // the activity has saved its state.
        dismissAllowingStateLoss();
    }

    private void shareTo(String path, int position) {
        // The adapter's intent for the tapped cell supplies the target package; for ordinary
        // targets this same intent is filled in and started.
        Intent intent = shareAdapter.intentAt(position);

        if (TextUtils.equals(getActivity().getString(R.string.package_name_facebook_messenger), intent.getPackage())) {
            // Facebook Messenger
            if (AppPreferences.getInstance(getActivity()).isFbMessengerPicking()) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo("forMessenger", "picking = true");
                }

                Intent intent2 = new Intent("android.intent.action.SEND");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent2.setDataAndType(Uri.parse("file://" + path), mediaType);
                } else {
                    intent2.setDataAndType(FileProvider.getUriForFile(getContext(), "com.prinics.lollicam.provider", new File(path)), mediaType);
                }
                // Grants the receiving app read access to the content URI.
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent2.setPackage(intent.getPackage());
                intent2.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
                intent2.putExtra("com.facebook.orca.extra.APPLICATION_ID", "YOUR_FACEBOOK_APP_ID");
                intent2.putExtra("com.facebook.orca.extra.THREAD_TOKEN", AppPreferences.getInstance(getActivity()).getFbMessengerThreadToken());
                getActivity().setResult(Activity.RESULT_OK, intent2);
                getActivity().finish();

            } else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo("forMessenger", "picking = false");
                }

                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setPackage(intent.getPackage());
                intent2.setType(mediaType);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent2.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                } else {
                    intent2.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.prinics.lollicam.provider", new File(path)));
                }
                intent2.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
                intent2.putExtra("com.facebook.orca.extra.APPLICATION_ID", "YOUR_FACEBOOK_APP_ID");
                // Request code 1030 keeps messenger share results apart from the 1025 used for
                // other targets in the activity's onActivityResult.
                getActivity().startActivityForResult(intent2, 1030);
            }
        } else {
            intent.setType(mediaType);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.prinics.lollicam.provider", new File(path)));
            }

            // Adds the app name as a hashtag, that is "#" followed by app_name.
            intent.putExtra(Intent.EXTRA_TEXT, "#" + getActivity().getString(R.string.app_name));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivityForResult(intent, 1025);
        }

        // Sent on every branch, including picking mode after finish() has been requested.
        Analytics.sendEvent("Share", "Share_" + ShareUtils.getAppName(getActivity(), intent.getPackage()));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only reports to a target fragment; when none is set, this returns at once.
        Fragment fragment = getTargetFragment();
        if (fragment == null) {
            return;
        }

        // Always reports RESULT_CANCELED with null data, whether or not a share happened.
        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and doInBackground on
     * a worker; the source URL is the outer dialog's path field.
     */
    public class FileDownloadTask extends AsyncTask<Integer, Integer, Boolean> {

        private String localPath;
        private int targetIndex;
        /**
         * Created in onPreExecute so the progress and completion callbacks can update and close
         * it.
         */
        ProgressDialogFragment progressDialog;

        public FileDownloadTask(String localPath, int targetIndex) {
            this.targetIndex = targetIndex;
            this.localPath = localPath;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance(getString(R.string.cloud_download_forshare));
            progressDialog.show(getFragmentManager(), "downloadProgress");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... strings) {
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            boolean downloadStatus = true;

            long startTime = System.currentTimeMillis();

            try {
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.connect();

                FileUtils.initAlbumFolder();
                // Any earlier file at localPath is removed and an empty one created, so the
                // download always starts from zero bytes.
                FileUtils.deleteFile(localPath);
                File tmpFile = new File(localPath);
                tmpFile.createNewFile();

                fileOutputStream = new FileOutputStream(tmpFile);
                inputStream = conn.getInputStream();

                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("ShareDialog", "read " + path + "=>" + localPath + " " + conn.getContentLength());
                }

                byte[] buffer = new byte[1024];
                int len = 0;

                // getContentLength returns -1 when the server sends no length; then no progress is
                // published and the dialog keeps its starting value.
                int totalSize = conn.getContentLength();
                int downloadedSize = 0;

                // read returns -1 at end of stream; the > 0 test also stops on a 0-byte read.
                while ((len = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, len);
                    downloadedSize += len;
                    // The division is done in float because integer division would truncate to 0.
                    // For example, 51,200 of 204,800 bytes gives 0.25 × 100 = 25.
                    int progress = totalSize > 0 ? (int)(downloadedSize / (float)totalSize * 100) : 0;
                    if (totalSize > 0) {
                        publishProgress(progress);
                    }
                }
            } catch (IOException e) {
                if(SLConfig.isLoggingEnabled()) SLLog.logErrorMessage("ShareDialog", e + "");
                downloadStatus = false;
            } finally {
                // Both streams are closed here on success and on failure, each in its own try so
                // that one failing close does not skip the other.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failed download leaves no partial file behind at localPath.
            if (!downloadStatus) {
                FileUtils.deleteFile(localPath);
            }

            long elapsedTime = System.currentTimeMillis() - startTime;
            // Keeps the task at least one second long so the progress dialog stays visible; for
            // example, a 300 ms download then sleeps 700 ms.
            if (elapsedTime < 1000) {
                try {
                    Thread.sleep(1000 - elapsedTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return downloadStatus;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage, from 0 to 100.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is closed before either outcome is handled.
            progressDialog.dismiss();

            if (result) {   // true:success
                shareTo(localPath, targetIndex);
                // The share dialog closes only on success; on failure it stays open under the
                // failure popup.
                dismiss();
            } else {
                final OkPopupDialog popup = OkPopupDialog.newInstance(getString(R.string.cloud_download_forshare_failed), false);
                popup.show(getFragmentManager(), "dialogShareFailed");
            }
        }
    }
}
