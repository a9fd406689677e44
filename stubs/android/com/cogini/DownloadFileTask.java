// Stand-in for the outside library's DownloadFileTask: downloads one HTTP request's body to a file
// and shows its progress on a ProgressBar (getMax() when done, 0 on failure).
package com.cogini;

import android.app.Activity;
import android.util.Log;
import android.widget.ProgressBar;

import com.ralbelor.shruti.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class DownloadFileTask extends DetachableTask<HttpUriRequest, Long, Boolean> {
    private static final String TAG = DownloadFileTask.class.getSimpleName();
    private final File file;
    private ProgressBar progressBar;
    private long done, length;

    public DownloadFileTask(Activity activity, File file, ProgressBar progressBar) {
        super(activity);
        this.file = file;
        this.progressBar = progressBar;
    }

    public File getFile() {
        return file;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        showProgress();
    }

    @Override
    protected Boolean doInBackground(HttpUriRequest... params) {
        File temp = null;
        try {
            HttpResponse response = NetworkUtil.httpClient(ctx).execute(params[0]);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300 || entity == null) {
                Log.w(TAG, "Download of " + file + " failed: " + response.getStatusLine());
                return false;
            }
            long total = entity.getContentLength();
            temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            InputStream in = entity.getContent();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long count = 0;
                int n;
                publishProgress(count, total);
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                    count += n;
                    publishProgress(count, total);
                }
            } finally {
                in.close();
                out.close();
            }
            if (!isCancelled() && temp.renameTo(file)) {
                return true;
            }
        } catch (IOException e) {
            Log.w(TAG, "Download of " + file + " failed", e);
        }
        if (temp != null) {
            temp.delete();
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        done = values[0];
        length = values[1];
        showProgress();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (progressBar != null) {
            progressBar.setProgress(success ? progressBar.getMax() : 0);
        }
    }

    @Override
    protected void onCancelled() {
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    /** While downloading the bar stays strictly between 0 and getMax(). */
    private void showProgress() {
        if (progressBar != null && getStatus() == Status.RUNNING) {
            int max = progressBar.getMax();
            int p = length > 0 ? (int) (max * done / length) : 0;
            progressBar.setProgress(Math.max(1, Math.min(max - 1, p)));
        }
    }
}
