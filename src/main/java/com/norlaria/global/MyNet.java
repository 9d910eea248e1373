/*
 * Static HTTP helpers: plain and authenticated GET, POST, PUT and DELETE, multipart uploads with
 * an optional JPEG-compressed image, bitmap downloads, and response reading. Each request method
 * builds its own DefaultHttpClient, so no connections, cookies or credentials carry over between
 * calls. The authenticated methods read the login and password from the State application and
 * limit them to the target host and port through authScopeFor. On a 401 status they clear the
 * stored password. They return the raw HttpResponse, which callers read with getResponseStatus and
 * getResponseString.
 */
package com.norlaria.global;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.norlaria.NorlariaCache;
import com.norlaria.PatchInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyNet {

    /**
     * Joins the stream's lines with their line terminators dropped, so a body with the lines "a"
     * and "b" comes back as "ab". The reader decodes with the platform default charset, and
     * closing it also closes the given stream.
     */
    public static String readString(InputStream inputStream) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line;
		while (true) {
			line = br.readLine();
			if (line == null) {
				break;
			}
			sb.append(line);
		}
		br.close();
		return sb.toString();
	}

	/**
	 * Runs a GET with no credentials and returns the body. BasicResponseHandler throws an
	 * HttpResponseException for any status of 300 or above instead of returning the body.
	 */
	public static String get(String host) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(host);
		ResponseHandler<String> handler = new BasicResponseHandler();
		
		String body = httpClient.execute(request, handler);
		
		return body;
	}
	
	/**
	 * Checks NorlariaCache first and downloads only on a miss, then stores the result. Returns null
	 * when the download or decode fails.
	 */
	public static Bitmap getBitmapFromURL(final String imageURL, final Context context) {
	    NorlariaCache cache = NorlariaCache.getInstance();
	    
	    // The cache is checked first, and a hit is returned without any network access.
	    Bitmap bitmap = cache.loadBitmap(imageURL, context);
	    if(bitmap == null){
	        URL myFileUrl = null;          
	        try {
	             myFileUrl= new URL(imageURL);
	     } catch (MalformedURLException e) {
	            // A malformed URL is logged and ends the method with null before any connection is
	            // opened.
	            State.log(e.toString());
	            return null;
	     }
	        try {
	             HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
	             conn.setDoInput(true);
	             conn.setUseCaches(true);
	             conn.connect();
	             
	             InputStream is = conn.getInputStream();
	             // The raw connection stream is wrapped in PatchInputStream before BitmapFactory
	             // reads it.
	             PatchInputStream pis = new PatchInputStream(is);
	
	             // decodeStream returns null when the bytes are not a decodable image, and that
	             // null becomes the method's result.
	             bitmap = BitmapFactory.decodeStream(pis);
	             pis.close();
	             conn.disconnect();
	             // The cache is written only when the download and decode raised no IOException.
	             cache.saveBitmap(imageURL, bitmap, context);
	      } catch (IOException e) {
	            // The IOException is logged and swallowed, so the caller gets null rather than an
	            // exception.
	            State.log(e.toString());
	     }
	    }
	    
	    return bitmap;
	}
	
	/**
	 * Same download path as getBitmapFromURL, but NorlariaCache is never read or written.
	 */
	public static Bitmap getUncachedBitmapFromURL(final String imageURL) {
	    URL myFileUrl = null;      
	    // Starts as null so that an IOException below leaves null as the result.
	    Bitmap bitmap = null;
	    
	    try {
	         myFileUrl= new URL(imageURL);
	    } catch (MalformedURLException e) {
            State.log(e.toString());
            return null;
	       }
	    try {
	         HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
	         conn.setDoInput(true);
	         conn.setUseCaches(true);
	         conn.connect();
	         
	         InputStream is = conn.getInputStream();
	         PatchInputStream pis = new PatchInputStream(is);
	
	         bitmap = BitmapFactory.decodeStream(pis);
	         pis.close();
	         conn.disconnect();
	    } catch (IOException e) {
            State.log(e.toString());
	       }
	    
	    return bitmap;
	}

	
	/**
	 * Sends the pairs as a UTF-8 form body with no credentials and returns the response unread; a
	 * 401 here leaves the stored password alone.
	 */
	public static HttpResponse post(String host, List<NameValuePair> nameValuePairs)
			throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(host);

		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		post.setEntity(entity);
		HttpResponse response = httpClient.execute(post);
		return response;
	}
	
	/**
	 * application must be the State instance, because it is cast to read the credentials and to
	 * clear the password. Each pair becomes a UTF-8 text part in browser-compatible multipart
	 * mode. When imageUri is set, the image is loaded through the content resolver, compressed to
	 * JPEG at quality 70 and added under imgParamName as image.jpg.
	 */
	public static HttpResponse authenticatedMultiPartPost (String host, List<NameValuePair> nameValuePairs, String imgParamName, Uri imageUri, Application application)
	throws IOException {
		String login = ((State)application).getUserEmail();
		String password = ((State)application).getUserPassword();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		httpClient.getCredentialsProvider().setCredentials(
                authScopeFor(host),
                new UsernamePasswordCredentials(login, password));
		
		HttpPost post = new HttpPost(host);
		
		MultipartEntity mpEntity = new MultipartEntity ( HttpMultipartMode.BROWSER_COMPATIBLE );
		ListIterator<NameValuePair> iterator = nameValuePairs.listIterator();
		while(iterator.hasNext())
		{
			NameValuePair pair = iterator.next();
			
			State.log("pair.getName(): "+pair.getName());
			State.log("pair.getValue(): "+pair.getValue());
			
			mpEntity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName("UTF-8")));
		}
		if (imageUri != null)
		{
			// getBitmap throws an IOException if the URI cannot be opened, and that exception
			// reaches the caller before any request is sent.
			Bitmap bi = MediaStore.Images.Media.getBitmap(application.getContentResolver(), imageUri);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bi.compress(Bitmap.CompressFormat.JPEG, 70, bo);
			ByteArrayBody cbFile = new ByteArrayBody(bo.toByteArray(), "image/jpeg", "image.jpg");
			mpEntity.addPart(imgParamName, cbFile);
		}

        post.setEntity ( mpEntity );
        State.log ("executing request: " + post.getRequestLine() );
		HttpResponse response = httpClient.execute(post);
		
		int res = MyNet.getResponseStatus(response);
		// A 401 clears the stored password so State no longer holds the credentials the server
		// rejected; the response is still returned.
		if (res == 401)
		{
			((State) application).setUserPassword("");
		}
		
		return response;

	}
	
/**
 * Follows the same flow as authenticatedMultiPartPost but sends a PUT and takes State directly.
 * The multipart entity gets a generated boundary (the null argument) and a UTF-8 charset, and the
 * image is compressed at quality 75.
 */
public static HttpResponse authenticatedMultiPartPut (String host, List<NameValuePair> nameValuePairs, String imgParamName, Uri imageUri, State application)
        throws IOException {
    String login = application.getUserEmail();
    String password = application.getUserPassword();
    
    DefaultHttpClient httpClient = new DefaultHttpClient();
    
    httpClient.getCredentialsProvider().setCredentials(
                authScopeFor(host),
                new UsernamePasswordCredentials(login, password));
    
    HttpPut put = new HttpPut(host);
    
    MultipartEntity mpEntity = new MultipartEntity ( HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8") );
    ListIterator<NameValuePair> iterator = nameValuePairs.listIterator();
    while(iterator.hasNext())
    {
        NameValuePair pair = iterator.next();
            
            State.log("pair.getName(): "+pair.getName());
            State.log("pair.getValue(): "+pair.getValue());
            
            mpEntity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName("UTF-8")));
        }
    if (imageUri != null)
    {
        Bitmap bi = MediaStore.Images.Media.getBitmap(application.getContentResolver(), imageUri);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bi.compress(Bitmap.CompressFormat.JPEG, 75, bo);
        Random generator = new Random();
        // nextInt(9999) yields 0 to 9998, so a draw of 42 names the file image42.jpg; names can
        // repeat across calls.
        int randInt = generator.nextInt(9999);
        ByteArrayBody cbFile = new ByteArrayBody(bo.toByteArray(), "image/jpeg", "image"+String.valueOf(randInt)+".jpg");
        mpEntity.addPart(imgParamName, cbFile);
    }

        put.setEntity ( mpEntity );
        State.log ("executing request: " + put.getRequestLine() );
    HttpResponse response = httpClient.execute(put);
        
        int res = MyNet.getResponseStatus(response);
        if (res == 401)
        {
            application.setUserPassword("");
        }
        
        return response;

}
	
	/**
	 * Sends a form-encoded POST with the user's credentials. A null pair list is replaced by an
	 * empty one, so the request still carries an empty UTF-8 form body.
	 */
	public static HttpResponse authenticatedPost (String host, List<NameValuePair> nameValuePairs, Application application)
		throws IOException {
		String login = ((State)application).getUserEmail();
		String password = ((State)application).getUserPassword();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		httpClient.getCredentialsProvider().setCredentials(
                authScopeFor(host),
                new UsernamePasswordCredentials(login, password));
		
		HttpPost post = new HttpPost(host);
		
		if (nameValuePairs == null)
		{
			nameValuePairs = new ArrayList<NameValuePair>();
		}
		
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		post.setEntity(entity);
		HttpResponse response = httpClient.execute(post);
		
		int res = MyNet.getResponseStatus(response);
		if (res == 401)
		{
			((State) application).setUserPassword("");
		}
		
		return response;
	}
	
	/**
	 * Expects a response that has an entity. readString consumes and closes the content stream, so
	 * a response can be read this way only once.
	 */
	public static String getResponseString(HttpResponse response)
		throws IOException {
		String content = MyNet.readString(response.getEntity().getContent());
		return content;
	}
	
	public static int getResponseStatus(HttpResponse response)
	throws IOException {
		return response.getStatusLine().getStatusCode();
	}
	
	/**
	 * Scopes the credentials to the request's host and port. URI.getPort returns -1 when no port
	 * is given, and AuthScope treats -1 as any port. A string that is not a valid URI makes
	 * URI.create throw IllegalArgumentException.
	 */
	private static AuthScope authScopeFor(String host) {
		URI uri = URI.create(host);
		return new AuthScope(uri.getHost(), uri.getPort());
	}
	
	/**
	 * Sends a GET with the user's credentials. Unlike get, it returns non-2xx responses instead of
	 * throwing, and a 401 clears the stored password.
	 */
	public static HttpResponse authenticatedGet (String host, Application application)
		throws IOException {
		String login = ((State)application).getUserEmail();
		String password = ((State)application).getUserPassword();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		httpClient.getCredentialsProvider().setCredentials(
                authScopeFor(host),
                new UsernamePasswordCredentials(login, password));
		
		HttpGet request = new HttpGet(host);
		HttpResponse response = httpClient.execute(request);
		
		int res = MyNet.getResponseStatus(response);
		if (res == 401)
		{
			((State) application).setUserPassword("");
		}
		
		return response;

	}
	
	/**
	 * Sends a DELETE with the user's credentials, with the same 401 handling as the other
	 * authenticated calls.
	 */
	public static HttpResponse authenticatedDelete (String host, State application)
	throws ClientProtocolException, IOException
	{
		String login = application.getUserEmail();
		String password = application.getUserPassword();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		httpClient.getCredentialsProvider().setCredentials(
                authScopeFor(host),
                new UsernamePasswordCredentials(login, password));
		
		HttpDelete request = new HttpDelete(host);
		HttpResponse response = httpClient.execute(request);
		
		if (MyNet.getResponseStatus(response) == 401)
		{
			application.setUserPassword("");
		}
		
		return response;
	}
}
