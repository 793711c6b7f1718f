package com.talrora;

import android.content.Context;

import java.io.IOException;

import org.apache.http.Consts;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Handles binary files and associated metadata to the Talrora BaaS.<br>
 * 
 * Manages all metadata associated with a file, including metadata set by default (e.g. MIME type), and metadata you can set manually (e.g. tags). You can then perform queries on the metadata saved on the server to easily retrieve registered binary files from the BaaS.
 * 
 */
public class TalroraFileData extends TalroraAuthorityBase {

    /**
     * Stays empty until initialize runs, and every request URL is built by appending to it, so
     * initialize must be called before any request method.
     */
    private static String mFileAPIBaseURL = "";

    /**
     * initialize
     * @param userName : TalroraUserName
     * @param appName : TalroraAppName
     * @param appKey : TalroraAppKey
     * @param context
     */
    public static void initialize(String userName, String appName, String appKey, Context context){
    	TalroraAuthorityBase.initialize(appKey,context);
    	// The trailing slash lets each method append the datastore ID directly, e.g. base + "ds1"
    	// + "/" + "doc9" gives base + "ds1/doc9".
    	mFileAPIBaseURL = apiUrl(DATA_SERVER_URL) + "bin/" + userName + "/" + appName+ "/";
    }

	/**
	 * The registData method registers the file's metadata and the binary files on the BaaS.
	 * @param dsID : datastore ID
	 * @param dID : The document ID
	 * @param originalFileName : File name
	 * @param buf : Binary data
	 * @param mediaType : MIME type
	 * @param tags : Tag information that is converted to comma separated values
	 * @return TalroraEntity : The document ID is in the Location header field.
	 * @throws IOException
	 */
    public static TalroraEntity registData(String dsID, String dID, String originalFileName, byte[] buf, String mediaType, String tags) throws IOException {
    	// An empty buffer sends no request and returns a fresh entity, so callers must check its
    	// response code. A null buffer throws NullPointerException here.
    	if (buf.length < 1) return new TalroraEntity();
		HttpPost httpPost = new HttpPost(mFileAPIBaseURL + dsID);
		addHttpHeaders4TalroraStoreToken(httpPost, "");
		ContentType contentText = ContentType.create("text/plain", Consts.UTF_8);
		MultipartEntityBuilder multiPart = MultipartEntityBuilder.create();
		// Browser-compatible mode writes only Content-Disposition and Content-Type for each part,
		// as a browser form does. Together with the UTF-8 charset, this keeps non-ASCII file names
		// and tags intact.
		multiPart.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multiPart.setCharset(Consts.UTF_8);
		// Each optional field is omitted when null rather than sent empty. This _id part is the
		// only text part that uses the default content type.
		if (dID != null)				multiPart.addTextBody("_id", dID);
		if (originalFileName != null)	multiPart.addTextBody("_filename", originalFileName , contentText);
		// The binary part is always present and goes out as application/octet-stream with no file
		// name of its own. The stored name comes only from the _filename part.
		multiPart.addBinaryBody("_file", buf);
		if (mediaType != null)			multiPart.addTextBody("_type",	 mediaType,			contentText);
		if (tags != null)				multiPart.addTextBody("_tags",	 tags,				contentText);
		httpPost.setEntity(multiPart.build());
		TalroraEntity res = executeRequest(httpPost);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage() + "," +
							"loc:"  + res.getLocation());
		return res;
    }

	/**
	 * The putData method registers the binary file on BaaS by specifying the document ID.
	 * @param dsID : datastore ID
	 * @param dID : The document ID
	 * @param originalFileName : File name
	 * @param buf : Binary data
	 * @param mediaType : MIME type
	 * @param tags : Tag information that is converted to comma separated values
	 * @return TalroraEntity : The document ID is in the Location header field.
	 * @throws IOException
	 */
    public static TalroraEntity putData(String dsID, String dID, String originalFileName, byte[] buf, String mediaType, String tags) throws IOException {
    	if (buf.length < 1) return new TalroraEntity();
		// The document ID travels in the path, so no _id part is added here, unlike registData.
		HttpPut httpPut = new HttpPut(mFileAPIBaseURL + dsID + "/" + dID);
		addHttpHeaders4TalroraStoreToken(httpPut, "");
		MultipartEntityBuilder multiPart = MultipartEntityBuilder.create();
		ContentType contentText = ContentType.create("text/plain", Consts.UTF_8);
		multiPart.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multiPart.setCharset(Consts.UTF_8);
		if (originalFileName != null)	multiPart.addTextBody("_filename", originalFileName , contentText);
		multiPart.addBinaryBody("_file", buf);
		if (mediaType != null)			multiPart.addTextBody("_type",	 mediaType,			contentText);
		if (tags != null)				multiPart.addTextBody("_tags",	 tags,				contentText);
		httpPut.setEntity(multiPart.build());
		TalroraEntity res = executeRequest(httpPut);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage() + "," +
							"loc:"  + res.getLocation());
		return res;
    }
	
	/**
	 * updateData
	 * @param dsID : datastore ID
	 * @param dID : The document ID
	 * @param originalFileName : File name
	 * @param buf : Binary data
	 * @param mediaType : MIME type
	 * @param tags : Tag information that is converted to comma separated values
	 * @return TalroraEntity : The document ID is in the Location header field.
	 * @throws IOException
	 */
    public static TalroraEntity updateData(String dsID, String dID, String originalFileName, byte[] buf, String mediaType, String tags) throws IOException {
    	if (buf.length < 1) return new TalroraEntity();
		// A partial update is a POST with the proc=patch query rather than an HTTP PATCH. The
		// multipart body is built the same way as in putData.
		HttpPost httppost = new HttpPost(mFileAPIBaseURL + dsID + "/" + dID + "?proc=patch");
		addHttpHeaders4TalroraStoreToken(httppost, "");
		MultipartEntityBuilder multiPart = MultipartEntityBuilder.create();
		ContentType contentText = ContentType.create("text/plain", Consts.UTF_8);
		multiPart.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multiPart.setCharset(Consts.UTF_8);
		if (originalFileName != null)	multiPart.addTextBody("_filename", originalFileName , contentText);
		multiPart.addBinaryBody("_file", buf);
		if (mediaType != null)			multiPart.addTextBody("_type",	 mediaType,			contentText);
		if (tags != null)				multiPart.addTextBody("_tags",	 tags,				contentText);
		httppost.setEntity(multiPart.build());
		TalroraEntity res = executeRequest(httppost);
		TalroraUtil.debug("code:" + res.getResponseCode() + "," +
							"res:"  + res.getResponseMessage() + "," +
							"loc:"  + res.getLocation());
		return res;
    }
	
	/**
	 * deleteData
	 * @param dsID : datastore ID
	 * @param dID : The document ID
	 * @return TalroraEntity
	 * @throws IOException
	 */
    public static TalroraEntity deleteData(String dsID, String dID) throws IOException {
		HttpDelete httpDelete = new HttpDelete(mFileAPIBaseURL+dsID+"/"+dID);
		// Requests without a body use the one-argument header overload.
		addHttpHeaders4TalroraStoreToken(httpDelete);
		TalroraUtil.debug(httpDelete.getURI().toString());
		TalroraEntity res = executeRequest(httpDelete);
		TalroraUtil.debug("code:" + res.getResponseCode());
		return res;
    }

	/**
	 * getData
	 * @param dsID : datastore ID
	 * @param dID : The document ID
	 * @return TalroraEntity
	 * @throws IOException
	 */
    public static TalroraEntity getData(String dsID, String dID) throws IOException {
		HttpGet httpGet = new HttpGet(mFileAPIBaseURL+dsID+"/"+dID);
		addHttpHeaders4TalroraStoreToken(httpGet);
		TalroraUtil.debug(httpGet.getURI().toString());
		TalroraEntity res = executeRequest(httpGet);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage());
		return res;
    }

	/**
	 * selectData
	 * @param datastoreID : datastore ID
	 * @param queryCond : Query condition
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity selectData	(String datastoreID, TalroraQueryCondition queryCond) throws IOException {
		// The text of queryCond is appended as the rest of the path after the datastore ID. A null
		// condition throws NullPointerException.
		HttpGet httpGet = new HttpGet(mFileAPIBaseURL + datastoreID + "/" + queryCond.toString());
		addHttpHeaders4TalroraStoreToken(httpGet);
		TalroraUtil.debug(httpGet.getURI().toString());
		TalroraEntity res = executeRequest(httpGet);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage());
		return res;
	}

	/**
	 * fetchData
	 * @param dsID : datastore ID
	 * @param dID : The document ID
	 * @return TalroraEntity
	 * @throws IOException
	 */
    public static TalroraEntity fetchData(String dsID, String dID) throws IOException {
		// Same document path as getData, with "/_bin" appended.
		HttpGet httpGet = new HttpGet(mFileAPIBaseURL+dsID+"/"+dID+"/_bin");
		addHttpHeaders4TalroraStoreToken(httpGet);
		TalroraUtil.debug(httpGet.getURI().toString());
		TalroraEntity res = executeRequest(httpGet);
		TalroraUtil.debug("code:" + res.getResponseCode() + "," +
							"res:"  + res.getResponseMessage());
		return res;
    }

}
