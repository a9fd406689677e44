package com.ralbelor.shruti.model;

import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Streams an HTTP body into a temp file beside the target and renames it over the target once the
 * declared length has arrived.
 */
public class Download {
    private HttpUriRequest request;
    private File file;
    private byte[] buf = new byte[65536] ;
    private long totalWritten;
    private File fileTemp;
    private boolean finished;
    private String mime;
    InputStream is;
    OutputStream os;
    private long len;

    /**
     * A null file gets a URI-derived name in the app's cache dir (java.io.tmpdir, which Android
     * points there), and a directory gets one inside it. The temp file sits in the same folder so
     * the rename stays on one filesystem.
     */
    public Download(HttpUriRequest request, File file) throws IOException {
        if (file == null) {
            file = deterministicFilenameFromUri(android.net.Uri.parse(request.getURI().toString()));
        }
        if (file.isDirectory()) {
            file = deterministicFilenameFromUri(android.net.Uri.parse(request.getURI().toString()), file);
        }
        fileTemp = File.createTempFile(file.getName(), null, file.getParentFile());
        this.request = request;
        this.file = file;
    }
    
    private static URI makeURI(Uri uri) {
		try {
			return new URI(uri.toString());
		} catch (URISyntaxException e) {
			Crashlytics.logException(e);
			return null;
		}		
    }

    public Download(android.net.Uri uri) throws IOException {
        this(new HttpGet(makeURI(uri)), null);
    }
    
    public Download(HttpUriRequest request) throws IOException {
        this(request, null);
    }
    
    public File getFile(){
    	return file ;
    }
    /**
     * Must run before step. A non-200 status throws with the reason phrase, and a failure
     * removes the temp file.
     */
    public void start(HttpClient httpClient) throws IOException {
    	try {
	        HttpResponse response = httpClient.execute(request);
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	            throw new IOException(response.getStatusLine().getReasonPhrase());
	        }
	        mime = response.getEntity().getContentType() != null ? response.getEntity().getContentType().getValue() : null;
	        len = response.getEntity().getContentLength();
	        is = response.getEntity().getContent();
	        os = new FileOutputStream(fileTemp);
    	}
    	catch (ClientProtocolException e) {
    		Crashlytics.logException(e);
    		fileTemp.delete();
    		throw new IOException(e.getLocalizedMessage());
    	}
    	catch (IOException e) {
    		Crashlytics.logException(e);
    		fileTemp.delete();
    		throw e;
    	}
    }


    /**
     * Drains the whole stream in one call, closes both streams, renames the file, marks it finished
     * and returns 100 (percent). A body without a declared length (-1) ends with its stream; one
     * whose byte count differs from the declared length throws IOException, as a failed read does.
     */
    public int step() throws IOException {
    	try {
	    	int n;
	        while ((n = is.read(buf)) != -1) {
	            os.write(buf, 0, n);
	            totalWritten += n;
	        }
	        os.close();
	        if(totalWritten == len || len < 0){
		        fileTemp.renameTo(file);
		        finished = true ;
	        } else {
	        	throw new IOException("Received " + totalWritten + " of " + len + " bytes");
	        }
	        return 100;
    	}
    	catch (IOException e) {
    		Crashlytics.logException(e);
    		os.close();
    		fileTemp.delete();
    		throw e;
    	}
    	finally {
    		is.close();
    	}
    }
    public boolean isFinished(){
        return finished;
    }
    public String getMimeType() {
        return mime;
    }
    public static File deterministicFilenameFromUri(android.net.Uri u) {
        return deterministicFilenameFromUri(u, new File(System.getProperty("java.io.tmpdir")));
    }
    /**
     * The name is a name-based UUID of the full URI, so the same URI always maps to the same file.
     * The last segment's extension is kept, e.g. .../scan.pdf becomes <uuid>.pdf.
     */
    public static File deterministicFilenameFromUri(android.net.Uri u, File f) {
        String filename = u.getLastPathSegment();
        String nameWithoutExtension = UUID.nameUUIDFromBytes(u.toString().getBytes()).toString();
        if (TextUtils.isEmpty(filename)) {
            return new File(f, nameWithoutExtension);
        }
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            String extension = filename.substring(dot + 1, filename.length());
            return new File(f, nameWithoutExtension + '.' + extension);
        }
        return new File(f, nameWithoutExtension);
    }
}
