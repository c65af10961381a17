/*
 * Sends form-encoded POSTs and plain GETs to fixed backend endpoints and keeps the raw response
 * body in contents. Every request method goes through executeRequest. A caller must therefore read
 * contents after one call returns and before the next call on the same instance overwrites it.
 */
package com.mivolia.buzzapp.util;

import com.mivolia.buzzapp.models.Albums;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpCalls {
	
	/**
	 * Holds the body of the most recent response, or null before any request has completed.
	 */
	public String contents;
	
	public void onCreateAlbum(int id, Albums album) throws ClientProtocolException, IOException {
		
		HttpPost request = new HttpPost("http://backend.example/apis/API2/api_create_album.php");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("User_ID", id + ""));
		nameValuePairs.add(new BasicNameValuePair("Title", album.title));
		// The privacy flag is sent as "1" for private and "0" otherwise.
		nameValuePairs.add(new BasicNameValuePair("isPrivate", album.isPrivate ? "1" : "0"));
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		executeRequest(request);
	}
	
	public void onUpdateAlbum(Albums album) throws ClientProtocolException, IOException {
		
		HttpPost request = new HttpPost("http://backend.example/apis/API2/api_edit_album.php");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Album_ID", album.ID));
		nameValuePairs.add(new BasicNameValuePair("Title", album.title));
		nameValuePairs.add(new BasicNameValuePair("isPrivate", album.isPrivate ? "1" : "0"));
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		executeRequest(request);
	}
	
	public String toHex(String arg) {
		// Reads the string's bytes in the platform default charset as one positive number and
		// writes it in lowercase hex, left-padded with zeros to at least 40 digits. For example,
		// "A" is byte 0x41, which gives 38 zeros followed by "41".
		return String.format("%040x", new BigInteger(1, arg.getBytes()));
	}
	
	public void _onCreateChatGroup(int userID, String groupName, String selectedMemberString) throws ClientProtocolException, IOException {
		
		HttpPost request = new HttpPost("http://backend.example/apis/API2/api_create_group.php");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("Title", groupName));
		nameValuePairs.add(new BasicNameValuePair("User_ID", userID + ""));
		// Members are sent as one pre-built string, in whatever format the caller supplies.
		nameValuePairs.add(new BasicNameValuePair("Member_ID", selectedMemberString));

		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		executeRequest(request);
	}
	
	public void onGetExecute(String url) throws ClientProtocolException, IOException {
		executeRequest(new HttpGet(url));
	}
	
	private void executeRequest(HttpUriRequest request) throws ClientProtocolException, IOException {
		
		// A new client is made for each request. The body is read whatever HTTP status comes back,
		// and failures surface only as exceptions.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();
		StringBuilder sb = new StringBuilder();

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;

		// readLine drops line breaks, so a multi-line body is stored as one joined line.
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		contents = sb.toString();
		is.close();
		br.close();
	}
}
