/*
 * Holds a server URL and API credentials and sends API calls to that server over HTTP.
 * executeRequest Base64-encodes the request XML and posts it as form fields, together with the
 * credentials and the class and action names. On status 200 it copies the reply body into the
 * caller's ByteBuffer. parseGeneralResponse pulls the response.result value out of a reply string.
 * Instances come from getEnv, which fills all three fields.
 */
package dorvetix.api.remote;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

import dorvetix.util.Base64Encoder;
import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.SysConts;

public class Env {
	private String	   m_url = "";
	private String	   m_username = "";
	private String	   m_password = "";
	
	public static Env getEnv(String url, String username, String password) {
		Env env = new Env();
		env.m_password = password;
		env.m_url = url;
		env.m_username = username;
		return env;
	}
	
	// Returns 0 on success, 1 on a non-200 status, 2 on I/O error, 3 on HTTP protocol error
	public int executeRequest(String strXml, String classname, String actionname, ByteBuffer sbReturn) {
        HttpClient httpClient = new HttpClient();
        PostMethod postMethod = new PostMethod(m_url);
        int iRet = 0;
        try {
            Base64Encoder b64en = new Base64Encoder();
            b64en.setMaxLineLen(1537);
            byte[] bsTemp = b64en.encode(strXml.getBytes(SysConts.New_InCharSet));

            // The Base64 output is turned into a String through ISO-8859-1, one char per byte, so
            // RemoteAPIServer.service can get the same bytes back with getBytes("iso-8859-1")
            // before decoding.
            NameValuePair[] data = {
                    new NameValuePair("type", "api"), 
                    new NameValuePair("username", m_username),
                    new NameValuePair("password", m_password),
                    new NameValuePair("class", classname), 
                    new NameValuePair("action", actionname), 
                    new NameValuePair("xml", new String(bsTemp, "iso-8859-1")) };

            postMethod.setRequestBody(data);

            int statusCode = httpClient.executeMethod(postMethod);
            if (statusCode == 200) {
                byte[] bs = postMethod.getResponseBody();
                // Cleared first so the buffer holds only this reply; on any nonzero code the
                // buffer is left as the caller passed it.
                sbReturn.clear();
                sbReturn.append(bs);
                iRet = 0;
            } else {
                iRet = 1;
            }
        } catch (HttpException e) {
            e.printStackTrace();
            iRet = 3;
        } catch (IOException e) {
            e.printStackTrace();
            iRet = 2;
        } finally {
            // Runs on every path, including both exception branches, so the connection is always
            // released.
            postMethod.releaseConnection();
        }
        return iRet;
	}
	
	public static String parseGeneralResponse(String strReturn) {
		if (strReturn == null) return null;
		if (strReturn.equals("")) return null;
  	  
		ConfParam tempCF = new ConfParam();
		// A null, empty or unparseable reply (OpenString returning 1) all give null.
		if (tempCF.OpenString(strReturn) == 1) return null;
		String strRes = tempCF.GetParamString("response.result");
		return strRes;
	}
}
