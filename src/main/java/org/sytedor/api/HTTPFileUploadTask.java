/*
 * Uploads one file, given as a bare path or a content address, to a URL as a multipart POST
 * through VK.client and parses the reply as JSON. doUpload wraps the file in an UploadEntity body
 * and keeps the call in currentRequest so that cancel can abort it from another thread.
 * UploadEntity builds its part header once, in its constructor. contentLength and writeTo each
 * reopen the file through the content resolver, and writeTo streams it in 1024-byte chunks while
 * reporting a percentage to uploadProgress.
 */
package org.sytedor.api;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONObject;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.MediaController;

public class HTTPFileUploadTask{

	public final static String FIELD_PHOTO="photo";
	public final static String FIELD_FILE="file";

	private VK.APIUploadProgress uploadProgress;
	private Call currentRequest;
	
	public HTTPFileUploadTask(VK.APIUploadProgress progress){
		uploadProgress=progress;
	}
	
	/**
	 * Any throwable, including a reply that is not JSON or a cancelled call, makes this return
	 * null.
	 */
	public JSONObject doUpload(String img_to_upload, String urlS, String field_name){
		try{
			Request request= new Request.Builder().
			url(urlS).
			post(new UploadEntity(img_to_upload, field_name)).
			header("Session-ID", VK.getInstance().sessionID).
			header("Connection", "Keep-Alive").
			header("User-Agent", VK.USER_AGENT).
			build();
			// Stored before the blocking execute so that cancel can reach the call while it runs.
			currentRequest=VK.client.newCall(request);
			Response response=currentRequest.execute();
			ResponseBody body=response.body();
			return new JSONObject(body.string());
		}catch(Throwable tt){
		}
		return null;
	}
	protected String getFileName(Uri mUri) {
		String result = null;
		// Content addresses are mapped to a real path through MediaController to get a file name;
		// other addresses use their last path segment, so "file:/sdcard/a.jpg" gives "a.jpg".
		if (mUri.getScheme().equals("content")) {
			result = Uri.fromFile(new File(MediaController.getInstance().getRealImage(mUri).path)).getLastPathSegment();
		} else {
			result = mUri.getLastPathSegment();
		}
		return result;
	}
	public void cancel(){
		if(currentRequest!=null){
			// The null check repeats inside the thread because currentRequest may change before
			// the thread runs.
			new Thread(new Runnable(){@Override public void run(){
					if(currentRequest!=null){
						currentRequest.cancel();
						currentRequest=null;
					}
			}}).start();
		}
	}
	private class UploadEntity extends RequestBody{
		/**
		 * Filled with the field name, the file name and the guessed MIME type, in that order.
		 */
		private final String	fileHeaderTemplate	= "\r\n--VK-FILE-UPLOAD-BOUNDARY\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: %s\r\n\r\n";
		byte[]					header				= null;
		String					file;
		String					field;
		byte[]					footer				= "\r\n--VK-FILE-UPLOAD-BOUNDARY--\r\n".getBytes();
		int						offset				= 0;
		public UploadEntity(String fileUri, String fieldName){
			try{
				// A content address keeps its escapes; Uri.Builder.path below escapes the percent
				// signs of a bare path itself.
				file=fileUri;
				field=fieldName;
				// Bare paths become a file: address, so that both branches can be opened with the
				// same content resolver call later.
				if(file.startsWith("/")){
					Uri.Builder uri=new Uri.Builder();
					uri.scheme("file");
					uri.path(file);
					file=uri.build().toString();
				}
				header = String.format(Locale.US, fileHeaderTemplate, field, getFileName(Uri.parse(file)), URLConnection.guessContentTypeFromName(file))
								.getBytes("UTF-8");
			}catch(Exception e){
			}

		}

		@Override
		public okhttp3.MediaType contentType(){
			return okhttp3.MediaType.parse("multipart/form-data; boundary=VK-FILE-UPLOAD-BOUNDARY");
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException{
			AssetFileDescriptor fInput = null;
			FileInputStream inputStream = null;
			OutputStream outputStream = sink.outputStream();
			try{
				fInput = Application.context.getContentResolver().openAssetFileDescriptor(Uri.parse(file), "r");
				// Chunk count is rounded up: 2500 bytes gives 3, so after the first chunk now is 1
				// and the report is 33.
				int count=(int)Math.ceil(fInput.getLength()/1024d);
				int now=0;
				byte[] buffer = new byte[1024];
				long lastTime=0;
				// Header, file bytes and footer are written in the same order and sizes that
				// contentLength adds up.
				outputStream.write(header);
				inputStream = fInput.createInputStream();
				while(true){
					int readed = inputStream.read(buffer);
					if(readed==-1) break;
					outputStream.write(buffer, 0, readed);
					outputStream.flush();
					// report progress at most every 150 ms
					if(System.currentTimeMillis()-lastTime>=150){
						uploadProgress.onUploadProgress(now * 100 / count);
						lastTime=System.currentTimeMillis();
					}
					offset += 1024;
					now++;
				}
				outputStream.write(footer);
			}catch(IOException e){throw e;}catch(Throwable e){}finally{
				if(inputStream != null) try{
					inputStream.close();
				}catch(Exception e){}
				if(fInput != null) fInput.close();
			}
		}
		@Override
		public long contentLength(){
			AssetFileDescriptor fInput = null;
			try{
				fInput = Application.context.getContentResolver().openAssetFileDescriptor(Uri.parse(file), "r");
				// Must match the bytes writeTo sends; returns 0 when the file cannot be opened.
				long length=header.length + fInput.getLength() + footer.length;
				fInput.close();
				return length;
			}catch(Exception e){}
			return 0;
		}
	}
}
