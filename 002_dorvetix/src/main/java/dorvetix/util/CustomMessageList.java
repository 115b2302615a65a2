/*
 * Loads the two footnotes and the messages of an XML settings file, gives lookup and removal by
 * message id, and writes everything back in the same layout. init records the file name that save
 * writes to, so it must come first. Lookups run in list order, so only the first message with a
 * given id is found or removed.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The custom messages and the text/html footnotes of conf/custommessage.xml:
 * <custommessage><txtfootnote/><htmlfootnote/><message><id/><subject/><content/></message>...</custommessage>
 */
public class CustomMessageList {
	private String CustomMessageFileName = "";
	public ArrayList alCustomMessage = new ArrayList();
	public String txtfootnote = "";
	public String htmlfootnote = "";

	public void init(String filename) {
		CustomMessageFileName = filename;
		ConfParam tempCF = new ConfParam();
		// A missing or unreadable file leaves the list empty.
		if (tempCF.Open(filename) > 0)
			return;

		// GetParamString gives "" for a missing footnote. ConfParam decodes entities only in
		// elements without children, so a footnote holding unescaped tags comes back as raw text.
		txtfootnote = tempCF.GetParamString("custommessage.txtfootnote");
		htmlfootnote = tempCF.GetParamString("custommessage.htmlfootnote");

		Vector vParam = tempCF.GetParamVt("custommessage.message");
		Enumeration enumParam = vParam.elements();
		Param tempParam = null;
		Param subParam = null;
		CustomMessage tempCM = null;
		while (enumParam.hasMoreElements()) {
			tempParam = (Param) enumParam.nextElement();
			tempCM = new CustomMessage();
			// Only id, subject and content are taken; other child elements are ignored, and a
			// missing one stays "".
			for (int k = 0; k < tempParam.alSubParam.size(); k++) {
				subParam = (Param) tempParam.alSubParam.get(k);
				if (subParam.ElementName.equals("id"))
					tempCM.id = subParam.ParamValue;
				else if (subParam.ElementName.equals("subject"))
					tempCM.subject = subParam.ParamValue;
				else if (subParam.ElementName.equals("content"))
					tempCM.content = subParam.ParamValue;
			}
			alCustomMessage.add(tempCM);
		}
	}

	public CustomMessage find(String id) {
		CustomMessage tempCM = null;
		for (int k = 0; k < alCustomMessage.size(); k++) {
			tempCM = (CustomMessage) alCustomMessage.get(k);
			if (tempCM.id.equals(id))
				return tempCM;
		}
		return null;
	}

	public void del(String id) {
		CustomMessage tempCM = null;
		for (int k = 0; k < alCustomMessage.size(); k++) {
			tempCM = (CustomMessage) alCustomMessage.get(k);
			if (tempCM.id.equals(id)) {
				// Removing by index inside the loop is fine because the method returns at once.
				alCustomMessage.remove(k);
				return;
			}
		}
	}

	public void save() {
		try {
			File f = new File(CustomMessageFileName);
			// The old file is deleted because RandomAccessFile in "rw" mode keeps an existing
			// file's length, which would leave the tail of a longer old text.
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(CustomMessageFileName, "rw");
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
			sbContent.append("<custommessage>\r\n");
			sbContent.append("   <txtfootnote>").append(Util.htmlspecialchars(txtfootnote, false, false)).append("</txtfootnote>\r\n");
			sbContent.append("   <htmlfootnote>").append(Util.htmlspecialchars(htmlfootnote, false, false)).append("</htmlfootnote>\r\n");
			CustomMessage tempCM = null;
			for (int k = 0; k < alCustomMessage.size(); k++) {
				tempCM = (CustomMessage) alCustomMessage.get(k);
				sbContent.append("   <message>\r\n");
				sbContent.append("       <id>").append(Util.htmlspecialchars(tempCM.id, false, false)).append("</id>\r\n");
				sbContent.append("       <subject>").append(Util.htmlspecialchars(tempCM.subject, false, false)).append("</subject>\r\n");
				sbContent.append("       <content>").append(Util.htmlspecialchars(tempCM.content, false, false)).append("</content>\r\n");
				sbContent.append("   </message>\r\n");
			}
			sbContent.append("</custommessage>");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		} catch (Exception e) {
			// Failures are only printed; save returns normally.
			e.printStackTrace();
		}
	}
}
