package dorvetix.util;

import java.util.ArrayList;

/**
 * The listeners of one service, read and written by TMConfig.
 */
public class ListenerList {
	public ArrayList alListener = new ArrayList();

	/**
	 * First listener with this ip and port, or null. ip is compared as a string, so the same
	 * address written differently does not match.
	 */
	public Listener findListener(String ip, int port) {
		Listener tempLie = null;
		for (int k = 0; k < alListener.size(); k++) {
			tempLie = (Listener) alListener.get(k);
			if (tempLie.ip.equals(ip) && tempLie.port == port)
				return tempLie;
		}
		return null;
	}

	/**
	 * The LISTENER elements for server.xml, each line starting with indent; TMConfig.getListener
	 * reads them back.
	 */
	public String getListXML(String indent) {
		StringBuffer sb = new StringBuffer();
		Listener tempLie = null;
		// An empty list gives an empty string.
		for (int k = 0; k < alListener.size(); k++) {
			tempLie = (Listener) alListener.get(k);
			sb.append(indent).append("<LISTENER>\r\n");
			sb.append(indent).append("   <IP>").append(tempLie.ip).append("</IP>\r\n");
			sb.append(indent).append("   <PORT>").append(tempLie.port).append("</PORT>\r\n");
			sb.append(indent).append("   <SSL>").append(Util.getStr4Bool(tempLie.ssl)).append("</SSL>\r\n");
			sb.append(indent).append("</LISTENER>\r\n");
		}
		return sb.toString();
	}
}
