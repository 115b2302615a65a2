/*
 * Loads, searches and rewrites the registration entries kept in conf/licence.xml under the mail
 * server path. init reads each licence element into a Licence and appends it to alLicence,
 * findLicence searches that list, and save writes the list back out as a new file. Any changes
 * made to alLicence between these calls are what save persists.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.web.MailMain;

/**
 * The registration entries of conf/licence.xml:
 * <licencelist><licence><domain/><reg/><domainnum/><usernum/></licence>...</licencelist>
 */
public class LicenceList {
	/**
	 * Entries in file order; init appends without clearing, and save writes them in list order.
	 */
	public ArrayList alLicence = new ArrayList();

	/**
	 * Built from MailMain.s_config at each call, giving <mail server path>/conf/licence.xml.
	 */
	private static String getFile() {
		return new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath()))
				.append(SysConts.FILE_SEPARATOR).append("conf")
				.append(SysConts.FILE_SEPARATOR).append("licence.xml").toString();
	}

	public void init() {
		ConfParam tempCF = new ConfParam();
		// A positive result from Open returns at once with the list unchanged.
		if (tempCF.Open(getFile()) > 0)
			return;
		Vector vParam = tempCF.GetParamVt("licencelist.licence");
		Enumeration enumParam = vParam.elements();
		Param tempParam = null;
		Param subParam = null;
		Licence lic = null;
		while (enumParam.hasMoreElements()) {
			tempParam = (Param) enumParam.nextElement();
			lic = new Licence();
			// Unrecognised child elements are skipped; a missing one leaves the Licence default,
			// "" or 0.
			for (int k = 0; k < tempParam.alSubParam.size(); k++) {
				subParam = (Param) tempParam.alSubParam.get(k);
				if (subParam.ElementName.equals("domain"))
					lic.domain = subParam.ParamValue;
				else if (subParam.ElementName.equals("reg"))
					lic.reg = subParam.ParamValue;
				else if (subParam.ElementName.equals("domainnum"))
					lic.domainnum = Util.getInt4String(subParam.ParamValue);
				else if (subParam.ElementName.equals("usernum"))
					lic.usernum = Util.getInt4String(subParam.ParamValue);
			}
			alLicence.add(lic);
		}
	}

	public Licence findLicence(String domain) {
		Licence lic = null;
		for (int k = 0; k < alLicence.size(); k++) {
			lic = (Licence) alLicence.get(k);
			// Exact, case-sensitive match; the first entry with that domain wins, and null comes
			// back when none matches.
			if (lic.domain.equals(domain))
				return lic;
		}
		return null;
	}

	public void save() throws Exception {
		String strFile = getFile();
		File f = new File(strFile);
		// Deleting and recreating the file replaces its whole content with the current list.
		f.delete();
		f.createNewFile();
		RandomAccessFile raf = new RandomAccessFile(strFile, "rw");
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sbContent.append("<licencelist>\r\n");
		Licence lic = null;
		for (int k = 0; k < alLicence.size(); k++) {
			lic = (Licence) alLicence.get(k);
			sbContent.append("   <licence>\r\n");
			// Text values are escaped for XML; the two numbers are written as decimal.
			sbContent.append("       <domain>").append(Util.htmlspecialchars(lic.domain, false, false)).append("</domain>\r\n");
			sbContent.append("       <reg>").append(Util.htmlspecialchars(lic.reg, false, false)).append("</reg>\r\n");
			sbContent.append("       <domainnum>").append(lic.domainnum).append("</domainnum>\r\n");
			sbContent.append("       <usernum>").append(lic.usernum).append("</usernum>\r\n");
			sbContent.append("   </licence>\r\n");
		}
		sbContent.append("</licencelist>");
		// Encoded in the same charset the header names.
		raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
		raf.close();
	}
}
