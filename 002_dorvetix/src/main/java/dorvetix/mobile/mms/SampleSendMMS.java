/*
 * Stub MMS sender that sends nothing: it prints each of its five arguments to standard output, one
 * labelled line apiece.
 */
package dorvetix.mobile.mms;

public class SampleSendMMS implements SendMMS
{

	public int send(String gateway,int port, String url, String to, String content)
	{
		System.out.println(new StringBuffer("gateway:").append(gateway).toString());
		System.out.println(new StringBuffer("port:").append(port).toString());
		System.out.println(new StringBuffer("url:").append(url).toString());
		System.out.println(new StringBuffer("to:").append(to).toString());
		System.out.println(new StringBuffer("content:").append(content).toString());
		// Returns 0 on every call, since no step here can fail.
		return 0;
	}

}
