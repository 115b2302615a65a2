/*
 * Loads a black or white list from XML into BWAddress entries, finds an entry by type and value,
 * and writes the whole list back. Callers construct it with the list type, then call init to
 * choose the file and load it. They then edit alBWList and call save, which rewrites the file init
 * chose, so init must come first.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.web.MailMain;

/**
 * A black or white list ("blacklist" or "whitelist"). The system list is <maildir>/<listtype>.xml,
 * beside the system filters; a personal list is <listtype>.xml in the user directory:
 * <listtype><entry><addrtype/><ip/><domain/><address/><network_ip/><network_netmask/></entry>...</listtype>
 */
public class BWAddressList {
	public ArrayList alBWList = new ArrayList();
	private String m_ListType = "";
	private String m_File = "";

	// listtype comes from the request and names the file, so only the two lists are possible.
	public BWAddressList(String listtype) {
		// Any other value, null included, selects the blacklist; calling equals on the literal
		// keeps null from throwing.
		if ("whitelist".equals(listtype))
			m_ListType = "whitelist";
		else
			m_ListType = "blacklist";
	}

	// usertype "system" (domain and username unused) or "personal".
	public void init(String usertype, String domain, String username) {
		StringBuffer sb = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()));
		sb.append(SysConts.FILE_SEPARATOR);
		// Any usertype other than "system" counts as personal: domain "a.com" and user "bob" give
		// <maildir>/a.com/bob/blacklist.xml.
		if (!usertype.equals("system")) {
			sb.append(domain).append(SysConts.FILE_SEPARATOR);
			sb.append(username).append(SysConts.FILE_SEPARATOR);
		}
		sb.append(m_ListType).append(".xml");
		m_File = sb.toString();

		ConfParam tempCF = new ConfParam();
		// A positive result from Open ends loading early, leaving alBWList as it was.
		if (tempCF.Open(m_File) > 0)
			return;
		// The path "<listtype>.entry" selects every <entry> element under the root, in file order.
		Vector vParam = tempCF.GetParamVt(new StringBuffer(m_ListType).append(".entry").toString());
		Enumeration enumParam = vParam.elements();
		Param tempParam = null;
		Param subParam = null;
		BWAddress addr = null;
		while (enumParam.hasMoreElements()) {
			tempParam = (Param) enumParam.nextElement();
			addr = new BWAddress();
			// Children with other names are ignored, a missing child leaves its field "", and a
			// repeated one keeps the last value.
			for (int k = 0; k < tempParam.alSubParam.size(); k++) {
				subParam = (Param) tempParam.alSubParam.get(k);
				if (subParam.ElementName.equals("addrtype"))
					addr.addrtype = subParam.ParamValue;
				else if (subParam.ElementName.equals("ip"))
					addr.ip = subParam.ParamValue;
				else if (subParam.ElementName.equals("domain"))
					addr.domain = subParam.ParamValue;
				else if (subParam.ElementName.equals("address"))
					addr.address = subParam.ParamValue;
				else if (subParam.ElementName.equals("network_ip"))
					addr.network_ip = subParam.ParamValue;
				else if (subParam.ElementName.equals("network_netmask"))
					addr.network_netmask = subParam.ParamValue;
			}
			// Entries are appended, so a second init on the same object adds them again.
			alBWList.add(addr);
		}
	}

	/**
	 * The entry of type addrtype whose value is v (for "network", its network_ip), or null.
	 */
	public BWAddress findAddress(String v, String addrtype) {
		BWAddress addr = null;
		String value = null;
		for (int k = 0; k < alBWList.size(); k++) {
			addr = (BWAddress) alBWList.get(k);
			// Matching is exact and case-sensitive; wildcards in an address are not expanded here,
			// and an unknown addrtype matches nothing.
			if (!addr.addrtype.equals(addrtype))
				continue;
			if (addrtype.equals("ip"))
				value = addr.ip;
			else if (addrtype.equals("domain"))
				value = addr.domain;
			else if (addrtype.equals("address"))
				value = addr.address;
			else if (addrtype.equals("network"))
				value = addr.network_ip;
			else
				continue;
			if (value.equals(v))
				return addr;
		}
		// Reached when nothing matches; with duplicates, the earliest entry is the one returned.
		return null;
	}

	public void save() {
		try {
			File f = new File(m_File);
			// RandomAccessFile does not truncate, so the file is emptied first; otherwise a
			// shorter list would leave old bytes at its end.
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(m_File, "rw");
			StringBuffer sbContent = new StringBuffer();
			// The declared encoding is the same charset used to turn the text into bytes below.
			sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
			sbContent.append("<").append(m_ListType).append(">\r\n");
			BWAddress addr = null;
			for (int k = 0; k < alBWList.size(); k++) {
				addr = (BWAddress) alBWList.get(k);
				sbContent.append("   <entry>\r\n");
				// Escaping keeps characters such as & and < in values from breaking the XML that
				// init reads back.
				sbContent.append("       <addrtype>").append(Util.htmlspecialchars(addr.addrtype, false, false)).append("</addrtype>\r\n");
				sbContent.append("       <ip>").append(Util.htmlspecialchars(addr.ip, false, false)).append("</ip>\r\n");
				sbContent.append("       <domain>").append(Util.htmlspecialchars(addr.domain, false, false)).append("</domain>\r\n");
				sbContent.append("       <address>").append(Util.htmlspecialchars(addr.address, false, false)).append("</address>\r\n");
				sbContent.append("       <network_ip>").append(Util.htmlspecialchars(addr.network_ip, false, false)).append("</network_ip>\r\n");
				sbContent.append("       <network_netmask>").append(Util.htmlspecialchars(addr.network_netmask, false, false)).append("</network_netmask>\r\n");
				sbContent.append("   </entry>\r\n");
			}
			sbContent.append("</").append(m_ListType).append(">");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		} catch (Exception e) {
			// Failures are only printed; save returns normally either way, so callers cannot tell
			// whether the file was written.
			e.printStackTrace();
		}
	}
}
