/*
 * Loads the certificate entries of an XML settings file into alCert as Cert objects, finds or
 * removes them by domain name, and writes the whole list back. init must run first, since it
 * records the certificate directory and the file that del and save use. Lookups walk the list in
 * order, so of two entries for one domain only the first is found or removed.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The domain certificates listed in conf/sslcert.xml:
 * <sslcert><cert><domainname/><commonname/><x509pem/><days/><privatekeylen/><countryname/>
 * <stateorprovincename/><localityname/><organizationname/><organizationalunitname/></cert>...</sslcert>
 */
public class CertList {
	public ArrayList alCert = new ArrayList();
	private String m_CertPath = "";
	private String m_File = "";

	// certpath is the directory of the PEM files; "" when only reading.
	public void init(String certpath, String file) {
		m_CertPath = certpath;
		m_File = file;
		ConfParam tempCF = new ConfParam();
		// On an unreadable file alCert keeps what it held, but the directory and file name are
		// already recorded for del and save.
		if (tempCF.Open(file) > 0)
			return;
		Vector vParam = tempCF.GetParamVt("sslcert.cert");
		Enumeration enumParam = vParam.elements();
		Param tempParam = null;
		Param subParam = null;
		Cert c = null;
		String name = null;
		String value = null;
		while (enumParam.hasMoreElements()) {
			tempParam = (Param) enumParam.nextElement();
			c = new Cert();
			// Child elements are matched by exact name; unknown ones are skipped and a missing one
			// keeps the Cert default, e.g. days 365 and key length 1024.
			for (int k = 0; k < tempParam.alSubParam.size(); k++) {
				subParam = (Param) tempParam.alSubParam.get(k);
				name = subParam.ElementName;
				value = subParam.ParamValue;
				if (name.equals("domainname"))
					c.DomainName = value;
				else if (name.equals("commonname"))
					c.commonName = value;
				else if (name.equals("x509pem"))
					c.x509pem = value;
				else if (name.equals("days"))
					c.days = Util.getInt4String(value);
				else if (name.equals("privatekeylen"))
					c.PrivateKeyLen = Util.getInt4String(value);
				else if (name.equals("countryname"))
					c.countryName = value;
				else if (name.equals("stateorprovincename"))
					c.stateOrProvinceName = value;
				else if (name.equals("localityname"))
					c.localityName = value;
				else if (name.equals("organizationname"))
					c.organizationName = value;
				else if (name.equals("organizationalunitname"))
					c.organizationalUnitName = value;
			}
			alCert.add(c);
		}
	}

	public Cert find(String domain) {
		Cert c = null;
		for (int k = 0; k < alCert.size(); k++) {
			c = (Cert) alCert.get(k);
			if (c.DomainName.equals(domain))
				return c;
		}
		return null;
	}

	// Removes the entry and, when the list knows the certificate directory, its PEM file.
	public void del(String domain) {
		Cert c = find(domain);
		if (c == null)
			return;
		// remove(Object) drops this very object, the first entry for the domain.
		alCert.remove(c);
		if (!m_CertPath.equals("") && !c.x509pem.equals("")) {
			File f = new File(m_CertPath, c.x509pem);
			// Only a file lying straight inside the directory is deleted: for x509pem "a.pem" the
			// parent is the directory itself, while "sub/a.pem" or "../a.pem" has another parent
			// and the file is kept.
			if (f.getParentFile().equals(new File(m_CertPath)))
				f.delete();
		}
	}

	public void save() {
		try {
			File f = new File(m_File);
			// RandomAccessFile in "rw" mode does not truncate, so the old file goes first;
			// otherwise a shorter list would leave the tail of the old text.
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(m_File, "rw");
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
			sb.append("<sslcert>\r\n");
			Cert c = null;
			for (int k = 0; k < alCert.size(); k++) {
				c = (Cert) alCert.get(k);
				sb.append("   <cert>\r\n");
				// Text fields pass through Util.htmlspecialchars; days and privatekeylen are
				// written as plain numbers.
				sb.append("       <domainname>").append(Util.htmlspecialchars(c.DomainName, false, false)).append("</domainname>\r\n");
				sb.append("       <commonname>").append(Util.htmlspecialchars(c.commonName, false, false)).append("</commonname>\r\n");
				sb.append("       <x509pem>").append(Util.htmlspecialchars(c.x509pem, false, false)).append("</x509pem>\r\n");
				sb.append("       <days>").append(c.days).append("</days>\r\n");
				sb.append("       <privatekeylen>").append(c.PrivateKeyLen).append("</privatekeylen>\r\n");
				sb.append("       <countryname>").append(Util.htmlspecialchars(c.countryName, false, false)).append("</countryname>\r\n");
				sb.append("       <stateorprovincename>").append(Util.htmlspecialchars(c.stateOrProvinceName, false, false)).append("</stateorprovincename>\r\n");
				sb.append("       <localityname>").append(Util.htmlspecialchars(c.localityName, false, false)).append("</localityname>\r\n");
				sb.append("       <organizationname>").append(Util.htmlspecialchars(c.organizationName, false, false)).append("</organizationname>\r\n");
				sb.append("       <organizationalunitname>").append(Util.htmlspecialchars(c.organizationalUnitName, false, false)).append("</organizationalunitname>\r\n");
				sb.append("   </cert>\r\n");
			}
			sb.append("</sslcert>");
			raf.write(sb.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		} catch (Exception e) {
			// A failure is only printed; save returns normally and the caller is not told.
			e.printStackTrace();
		}
	}
}
