/*
 * Contract for sending one MMS through a gateway, returning an int status.
 */
package dorvetix.mobile.mms;

public interface SendMMS
{
	public int send(String gateway,int port, String url, String to, String content);
}
