/*
 * Gives the web layer static access to a user's mail, which is stored as files on disk. Each path
 * is built from the configured mail directory, then the domain, then the user name. It then ends
 * in one of three places: a folder name directly under the user, the Folder.SOMETIME_BOX
 * directory, or a folder under Maildir. Most methods pass folder and message names through
 * isEntryName before those names join a path. Readers list, sort, page and open message files
 * through Message and MsgFile, and build folder and domain lists from directory listings merged
 * with folder.xml and domains.xml. Writers copy, move, resend and delete files, append change
 * records to the per-user inout log through inoutMsg, and rewrite the user's stored usage totals
 * after deletions.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MsgDateComparator;
import dorvetix.mime.MsgFile;
import dorvetix.mime.MsgFileIDComparator;
import dorvetix.mime.MsgFileSizeComparator;
import dorvetix.mime.MsgHeaderComparator;
import dorvetix.mime.SizeComparator;
import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.FolderComparator;
import dorvetix.util.MailCoder;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;

public class MessageAdmin {

	public static void noop() {
	}
	
	/**
	 * Accepts a name only if it can stand as one path entry: not null, not "." or "..", and free
	 * of '/', '\\' and NUL. For example "Inbox" passes, while "../Inbox" and "a/b" fail. Callers
	 * treat a failure as "nothing to do" and return 0, null, an empty list or simply return.
	 */
	static boolean isEntryName(String name) {
		return name != null && !name.equals(".") && !name.equals("..")
			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}
	
	/**
	 * Counts every entry in the folder directory, subdirectories included. It returns 0 for a
	 * rejected name, a missing directory or any exception.
	 */
	public static int getMsgCount(String strDomain, String strUserName, String strFolder) {
		if (!isEntryName(strFolder)) {
			return 0;
		}
		String strMailFolderPath = null;
		// Folders accepted by Folder.beBox, and the Folder.SOMETIME_BOX directory, live directly
		// under the user directory. Any other name is a folder under the user's Maildir directory.
		// The same three-way choice recurs in the readers and in deleteMsg.
		if (Folder.beBox(strFolder)) {
			strMailFolderPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append(strFolder)
				.toString();
		} else if (strFolder.equals(Folder.SOMETIME_BOX)) {
			strMailFolderPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append(Folder.SOMETIME_BOX)
				.toString();
		} else {
			strMailFolderPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append("Maildir")
				.append(SysConts.FILE_SEPARATOR)
				.append(strFolder)
				.toString();
		}
		int iRet = 0;
		try {
			File f = new File(strMailFolderPath);
			if (f.exists() && f.isDirectory()) {
				iRet = f.list().length;
			}
		} catch (Exception e) {
		}
		return iRet;
	}
	
	public static boolean hasAttach(Message mp) {
		return false;
	}

	/**
	 * Builds the user's folder list from the subdirectories of Maildir, keyed by directory name,
	 * and overlays names and order from folder.xml. iFlag 1 also counts the messages in each
	 * folder; any other value leaves the counts untouched. The result is sorted with
	 * FolderComparator.
	 */
	public static ArrayList getFolderList(String strDomain, String strUserName, int iFlag) {
		String strMailFolderPath = 
			new StringBuffer(MailMain.s_config.getMailDirPath())
			.append(SysConts.FILE_SEPARATOR)
			.append(strDomain)
			.append(SysConts.FILE_SEPARATOR)
			.append(strUserName)
			.append(SysConts.FILE_SEPARATOR)
			.append("Maildir").toString();
		String strFolderFile = 
			new StringBuffer(MailMain.s_config.getMailDirPath())
			.append(SysConts.FILE_SEPARATOR)
			.append(strDomain)
			.append(SysConts.FILE_SEPARATOR)
			.append(strUserName)
			.append(SysConts.FILE_SEPARATOR)
			.append("folder.xml").toString();
		int iRet = 0;
		int i = 0;
		Hashtable hsTemp = new Hashtable();
		Folder tempFolder = null;
		String strFileName = "";
		RandomAccessFile raf = null;
		File[] tempMsgFile = null;
		File tempFolderFile = null;
		try {
			File f = new File(strMailFolderPath);
			File[] fList = f.listFiles();
			// iRet stays 0 when Maildir is missing or is not a directory, so the loop below never
			// touches fList in that case.
			if (f.exists() && f.isDirectory()) {
				iRet = f.list().length;
			}
			for (i = 0; i < iRet; i++) {
				if (fList[i].isDirectory()) {
					strFileName = fList[i].getName();
					// "cur" and "tmp" are Maildir's own working directories and are not offered as
					// folders. Every other subdirectory becomes a Folder whose description starts
					// out equal to its name.
					if (!strFileName.equals("cur") && !strFileName.equals("tmp")) {
						tempFolder = new Folder();
						tempFolder.FolderName = strFileName;
						tempFolder.FolderDesc = strFileName;
						if (iFlag == 1) {
							try {
								tempFolderFile = 
									new File(
										new StringBuffer(strMailFolderPath)
										.append(SysConts.FILE_SEPARATOR)
										.append(strFileName).toString()
									);
								if (tempFolderFile.exists() && tempFolderFile.isDirectory()) {
									tempMsgFile = tempFolderFile.listFiles();
									for (int m=0; m<tempMsgFile.length; m++) {
										if (!tempMsgFile[m].isDirectory()) {
											// The first byte of each message file is its flag. 'R'
											// counts the message as read and any other byte counts
											// it as new. For example, three files starting with
											// 'R', 'N' and 'R' give iTotalMsg 3, iReadMsg 2 and
											// iNewMsg 1. An empty file makes readByte throw, which
											// ends the counting for that folder.
											raf = new RandomAccessFile(tempMsgFile[m], "r");
											tempFolder.iTotalMsg++;
											byte tempB = raf.readByte();
											if (tempB == (byte)('R')) {
												tempFolder.iReadMsg ++;
											} else {
												tempFolder.iNewMsg ++;
											}
											raf.close();
										}
									}
								}
							} catch (Exception e) {
							}
						}
						// Keying by FolderName means each directory appears once. folder.xml
						// entries are matched against these keys below.
						hsTemp.put(tempFolder.FolderName, tempFolder);
					}
				}
			}
		} catch (Exception e) {
		}
		ConfParam tempCF = new ConfParam();
		String strIndex = "";
		// The folder.xml overlay runs only when Open returns 0. Entries whose foldercode matches
		// no directory are ignored, and directories with no entry keep their defaults.
		if (tempCF.Open(strFolderFile) == 0) {
			Enumeration enumParam = null;
			Vector vtFolder = null;
			vtFolder = tempCF.GetParamVt("folderlist.folder");
			enumParam = vtFolder.elements();
			Param tempParam = null;
			String strTemp = null;
			while (enumParam.hasMoreElements()) {
				tempParam = (Param) enumParam.nextElement();
				strTemp = tempParam.getAttribte("foldercode");
				tempFolder = (Folder)hsTemp.get(strTemp);
				if (tempFolder != null) {
					strTemp = tempParam.getAttribte("foldername");
					// strIndex is read here, but it is parsed only after the other attributes are
					// applied, so a bad index does not stop the name, imapname or sub values from
					// taking effect.
					strIndex = tempParam.getAttribte("folderindex");
					if (strTemp != null) {
						tempFolder.FolderDesc = new String(strTemp);
					}
					strTemp = tempParam.getAttribte("imapname");
					if (strTemp != null) {
						tempFolder.ImapName = new String(strTemp);
					}
					// Only a case-insensitive "true" sets Sub. Any other non-null value clears it,
					// and an absent attribute leaves Sub as it was.
					strTemp = tempParam.getAttribte("sub");
					if (strTemp != null) {
						if (strTemp.toLowerCase().equals("true")) {
							tempFolder.Sub = true;
						} else {
							tempFolder.Sub = false;
						}
					}
					// A folderindex that is missing or not an integer makes parseInt throw, and
					// the folder gets index 1000 instead.
					try {
						tempFolder.FolderIndex = Integer.parseInt(strIndex);
					} catch (Exception e) {
						tempFolder.FolderIndex = 1000;
					}
				}
			}
		}
		// Hashtable enumeration order is unspecified, so the sort below is what fixes the order
		// callers see.
		ArrayList alFolder = new ArrayList();
		Enumeration enumFolder = hsTemp.elements();
		while (enumFolder.hasMoreElements()) {
			tempFolder = (Folder) enumFolder.nextElement();
			alFolder.add(tempFolder);
		}
		FolderComparator ftc = new FolderComparator();
		Collections.sort(alFolder, ftc); 
		return alFolder;
	}
	
	/**
	 * Returns the first Folder whose FolderName equals name exactly and case-sensitively, or null
	 * when none matches. The scan is linear over the list in its current order.
	 */
	public static Folder findFolder(ArrayList alFolder, String name) {
		int iSize = alFolder.size();
		Folder tempFolder = null;
		for (int k=0; k<iSize; k++) {
			tempFolder = (Folder)alFolder.get(k);
			if (tempFolder.FolderName.equals(name)) {
				return tempFolder;
			}
		}
		return null;
	}
	
	/**
	 * Returns the name of the message next to strCurId in the folder, after sorting the files by
	 * SortType. It returns null for a rejected folder name, for an empty folder or on an
	 * exception.
	 */
	public static String getNextMsgId(String strDomain, String strUserName, String strFolder,
									String strCurId, int SortType, boolean bNext) {
		if (!isEntryName(strFolder)) {
			return null;
		}
		String strMailFolderPath = null;
		if (Folder.beBox(strFolder)) {
			strMailFolderPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append(strFolder)
				.toString();
		} else if (strFolder.equals(Folder.SOMETIME_BOX)) {
			strMailFolderPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append(Folder.SOMETIME_BOX)
				.toString();
		} else {
			strMailFolderPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append("Maildir")
				.append(SysConts.FILE_SEPARATOR)
				.append(strFolder)
				.toString();
		}
		ArrayList alAllMsgFile = new ArrayList();
		try	{
			File f = new File(strMailFolderPath);
			File[] flMsg = f.listFiles();
			String strTempMsgFile = "";
			MsgFile tempMsg = null;
			// listFiles gives null for a missing directory, which leaves the list empty. Each
			// MsgFile keeps the bare file name in m_FileShortName, because that name is what gets
			// matched and returned.
			if (flMsg != null) {
				int iLen = flMsg.length;
				for (int i=0; i<iLen; i++) {
					strTempMsgFile = flMsg[i].getAbsolutePath();
					tempMsg = new MsgFile();
					tempMsg.init(strTempMsgFile);
					tempMsg.m_FileShortName = flMsg[i].getName();
					alAllMsgFile.add(tempMsg);
				}
			}
		}catch (Exception e)	{
			e.printStackTrace();
		}
		// 0 order by id, 1 order by size, 2 order by id
		if (SortType == 0) {
			MsgFileIDComparator comp = new MsgFileIDComparator();
			Collections.sort(alAllMsgFile, comp);
		} else if (SortType == 1) {
			MsgFileSizeComparator comp = new MsgFileSizeComparator(true);
			Collections.sort(alAllMsgFile, comp);
		} else if (SortType == 2) {
			MsgFileIDComparator comp = new MsgFileIDComparator();
			Collections.sort(alAllMsgFile, comp);
		}
		try {
			MsgFile tempMsg = null;
			int i = -1;
			// Searches from the end for the entry named strCurId. If no entry matches, the loop
			// stops at i == -1 with tempMsg holding entry 0.
			for(i = alAllMsgFile.size()-1; i>=0; i--) {
				tempMsg = (MsgFile)alAllMsgFile.get(i);
				if (tempMsg.m_FileShortName.equals(strCurId)) {
					break;
				}
			}			
			// tempMsg is still null only when the list was empty, because the loop never ran.
			if (tempMsg == null) {
				return null;
			}
			// An unknown strCurId yields the name of the first entry in sorted order.
			if (i == -1) {
				return tempMsg.m_FileShortName;
			}
			// bNext steps toward index 0 and the other direction steps toward the end. At either
			// boundary the current name is returned unchanged. For example, with sorted names [a,
			// b, c] and strCurId "b", bNext gives "a" and !bNext gives "c"; with strCurId "a",
			// bNext gives "a".
			if (bNext) {
				if (i==0) {
					return tempMsg.m_FileShortName;
				}	
				tempMsg = (MsgFile)alAllMsgFile.get(i-1);
				return tempMsg.m_FileShortName;
			} else {
				if (i==alAllMsgFile.size()-1) {
					return tempMsg.m_FileShortName;
				} else {
					tempMsg = (MsgFile)alAllMsgFile.get(i+1);
					return tempMsg.m_FileShortName;
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	* @return ArrayList, message list
	*/	
	public static ArrayList getMsgList(String strDomain, String strUserName, String strFolder,
									int iFrom, int iItems, int SortType, boolean bUp) {
		// Returns one page of messages from the folder, sorted by SortType with direction bUp.
		// Paging walks downward from index iFrom and takes at most iItems entries. A rejected
		// folder name gives an empty list.
		if (!isEntryName(strFolder)) {
			return new ArrayList();
		}
		String strMailFolderPath = null;
		boolean bSomeTime = false;
		StringBuffer sb = new StringBuffer();
		if (Folder.beBox(strFolder)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
		 	strMailFolderPath = sb.toString();
		} else if (strFolder.equals(Folder.SOMETIME_BOX)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(Folder.SOMETIME_BOX);
		 	strMailFolderPath = sb.toString();
		 	bSomeTime = true;
		} else {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("Maildir");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
		 	strMailFolderPath = sb.toString();
		}
		ArrayList hsMailList = new ArrayList();
		ArrayList alAllMsgFile = new ArrayList();
		// The first pass opens each file with OpenProfile(..., true) and records its directory
		// name as m_iMsgid. These objects exist only to be sorted, and the page is reopened below.
		try	{
			File f = new File(strMailFolderPath);
			File[] flMsg = f.listFiles();
			String strTempMsgFile = "";
			Message tempMsg = null;
			if (flMsg != null) {
				int iLen = flMsg.length;
				for (int i=0; i<iLen; i++) {
					strTempMsgFile = flMsg[i].getAbsolutePath();
					// Files in Folder.SOMETIME_BOX are opened with MSG_SENDSOMETIME; all other
					// folders use MSG_MAILDIR. The second pass below makes the same choice.
					if (bSomeTime) {
						tempMsg = new Message(Message.MSG_SENDSOMETIME);
					} else {
						tempMsg = new Message(Message.MSG_MAILDIR);	
					}
					tempMsg.OpenProfile(strTempMsgFile, true);
					tempMsg.m_iMsgid = flMsg[i].getName();
					alAllMsgFile.add(tempMsg);
				}
			}
		}catch (Exception e)	{
			e.printStackTrace();
		}
		// 0 order by date, 1 order by size, 2 order by subject, 3 order by from, 4 order by to
		if (SortType == 0) {
			// A SortType outside 0 to 4 leaves the files in listFiles order.
			MsgDateComparator comp = new MsgDateComparator(bUp);
			Collections.sort(alAllMsgFile, comp);
		} else if (SortType == 1) {
			SizeComparator comp = new SizeComparator(bUp);
			Collections.sort(alAllMsgFile, comp);
		} else if (SortType == 2) {
			MsgHeaderComparator comp = new MsgHeaderComparator(bUp, MsgHeaderComparator.MsgHeaderComparator_SUBJECT);
			Collections.sort(alAllMsgFile, comp);
		} else if (SortType == 3) {
			MsgHeaderComparator comp = new MsgHeaderComparator(bUp, MsgHeaderComparator.MsgHeaderComparator_FROM);
			Collections.sort(alAllMsgFile, comp);
		} else if (SortType == 4) {
			MsgHeaderComparator comp = new MsgHeaderComparator(bUp, MsgHeaderComparator.MsgHeaderComparator_TO);
			Collections.sort(alAllMsgFile, comp);
		}
		try {
			Message tempMsgFile = null;
			Message tempMsg = null;
			int p = 0;
			int iLen = alAllMsgFile.size();
			// The index runs from iFrom down toward 0 and stops after iItems entries, at index -1,
			// or when iFrom is past the end. For example, iFrom 9 and iItems 5 over twelve files
			// takes indices 9, 8, 7, 6 and 5. iFrom 12 over twelve files takes nothing.
			for (int i=iFrom; i<=iLen -1&&i>=0&&p<iItems; i--) {
				p++;
				tempMsgFile = (Message)alAllMsgFile.get(i);
				if (bSomeTime) {
					tempMsg = new Message(Message.MSG_SENDSOMETIME);
				} else {
					tempMsg = new Message(Message.MSG_MAILDIR);
				}
				// Each page entry is a fresh Message opened from the sorted entry's m_MsgFileName
				// with the false flag. The first-pass objects are not returned.
				tempMsg.OpenProfile(tempMsgFile.m_MsgFileName, false);
				hsMailList.add(tempMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hsMailList;
	}
	
	/**
	 * Parses the whole message file named strMsgId. It returns null on a bad name or on any
	 * exception.
	 */
	public static Message getMsg(String strDomain, String strUserName, String strFolder, String strMsgId) {
		// Both the folder and the message id must be single path entries, because both are
		// appended to the path.
		if (!isEntryName(strFolder) || !isEntryName(strMsgId)) {
			return null;
		}
		String strMailFolderPath = null;
		boolean bSomeTime = false;
		StringBuffer sb = new StringBuffer();
		if (Folder.beBox(strFolder)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		} else if (strFolder.equals(Folder.SOMETIME_BOX)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(Folder.SOMETIME_BOX);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		 	bSomeTime = true;
		} else {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("Maildir");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		}
		try	{
			File flMsg = new File(strMailFolderPath);
			String strTempMsgFile = "";
			Message tempMsg = null;
			strTempMsgFile = flMsg.getAbsolutePath();
			if (bSomeTime) {
				tempMsg = new Message(Message.MSG_SENDSOMETIME);
			} else {
				tempMsg = new Message(Message.MSG_MAILDIR);
			}
			// m_iMsgid and m_Mbtype are set before Open, so the returned Message carries its id
			// and folder even though Open only sees the file path.
			tempMsg.m_iMsgid = strMsgId;
			tempMsg.m_Mbtype = new String(strFolder);
			tempMsg.Open(strTempMsgFile);
			return tempMsg;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/** get Message profile info
	*/
	public static Message getMsgProfile(String strDomain, String strUserName, String strFolder, String strMsgId) {
		// Resolves the file the same way as getMsg, but reads it through OpenProfile(..., false)
		// instead of Open. It returns null on a rejected name or on any exception.
		if (!isEntryName(strFolder) || !isEntryName(strMsgId)) {
			return null;
		}
		String strMailFolderPath = null;
		boolean bSomeTime = false;
		StringBuffer sb = new StringBuffer();
		if (Folder.beBox(strFolder)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		} else if (strFolder.equals(Folder.SOMETIME_BOX)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(Folder.SOMETIME_BOX);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		 	bSomeTime = true;
		} else {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("Maildir");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		}
		try	{
			File flMsg = new File(strMailFolderPath);
			String strTempMsgFile = "";
			Message tempMsg = null;
			strTempMsgFile = flMsg.getAbsolutePath();
			if (bSomeTime) {
				tempMsg = new Message(Message.MSG_SENDSOMETIME);
			} else {
				tempMsg = new Message(Message.MSG_MAILDIR);
			}
			tempMsg.m_iMsgid = strMsgId;
			tempMsg.m_Mbtype = new String(strFolder);
			tempMsg.OpenProfile(strTempMsgFile, false);
			return tempMsg;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/** resend messages in mailbox
	* @return: 0 success, 1 fail, 2 no message 
	*/
	public static int resendMsg(String strDomain, String strUserName, String strFolder, String msgnums[]) {
		// Re-queues each listed message for delivery to its "to" address. Each one goes into a new
		// spool file that begins with MAIL FROM and RCPT TO lines. Messages whose profile cannot
		// be loaded, for example because of a rejected name, or that have no "to" header, are
		// skipped without changing the result.
		if (msgnums == null) {
			return 2;
		}
		String strMsgId = null;
		int iRet = 0;
		for (int i=0; i<msgnums.length; i++) {
			strMsgId = msgnums[i];
			// getMsgProfile applies the isEntryName checks to strFolder and strMsgId, so this
			// method does not repeat them.
			Message msg = getMsgProfile(strDomain, strUserName, strFolder, strMsgId);
			if (msg != null) {
				HeaderPair pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
				if (pHP!=null) {
	                // The spool file name is the current time in milliseconds followed by
	                // ".postmaster.root.wm"; a name already in the spool or the temp path (a message
	                // resent in the same millisecond) steps on to the next free millisecond.
	                long lTime = (new Date()).getTime();
	                while (new File(MailMain.s_config.getSpoolLocalPath(), lTime + ".postmaster.root.wm").exists()
	                		|| new File(MailMain.s_config.getServerTempPath(), lTime + ".postmaster.root.wm").exists())
	                	lTime++;
	                String msgfile = new StringBuffer().append(
	              		  new StringBuffer().append(lTime).toString()).
	              		  append(".postmaster.root.wm").toString();
	                String targetname = 
	                	new StringBuffer(MailMain.s_config.getSpoolLocalPath())
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(msgfile).toString();
	                String tempname = 
	                	new StringBuffer(MailMain.s_config.getServerTempPath())
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(msgfile).toString();
		            try { 
		            	// The spool file is written and closed under the temp path first, and only
		            	// then copied to the spool path; the temp copy is removed afterwards. The
		            	// body is copied from m_i_MsgStart, so only the part of the stored file
		            	// from that offset onward follows the two envelope lines and the blank
		            	// line.
		            	RandomAccessFile rfMsg = new RandomAccessFile(tempname, "rw");
	            		rfMsg.write("MAIL FROM: <postmaster@root>\r\n".getBytes());
	            		rfMsg.write(
	            			new StringBuffer("RCPT TO: <")
	            				.append(MailCoder.getAddressAddr(pHP.m_pValue))
	            				.append(">\r\n\r\n").toString().getBytes());
	                   	Util.copyFile(msg.m_MsgFileName, rfMsg, msg.m_i_MsgStart);
	                	rfMsg.close();
	                	Util.copyFile(tempname, targetname);
	                	File f = new File(tempname);
	                	if (f.exists()) {
	                		f.delete();
	                	}
	            	} catch(IOException e) {
	            		// An IOException on any message makes the final result 1. Later messages
	            		// are still tried, and a later success does not reset the result.
	            		iRet = 1;
	            	} 
				}
			}
		}
		return iRet;
	}
	
	/** report spam in mailbox, copy messages to the spam box
	* @return: 0 done, 2 no message 
	*/
	public static int reportSpam(String strDomain, String strUserName, String strFolder, String msgnums[]) {
		if (msgnums == null) {
			return 2;
		}
		if (!isEntryName(strFolder)) {
			return 0;
		}
		String strMsgId = null;
		int iRet = 0;
		// The spam box owner comes from the ServerConf.SA_SPAMBOX address split by
		// Util.getUsername and Util.getDomain. If either part is empty, nothing is copied and the
		// result is still 0.
		String spamUserName = Util.getUsername(ServerConf.SA_SPAMBOX);
		String spamDomain = Util.getDomain(ServerConf.SA_SPAMBOX);
		if (spamUserName.equals("") || spamDomain.equals("")) {
			return 0;
		}
		// Copies land in a "spambox" directory directly under the spam account's user directory.
		// mkdir creates only that last level, and an existing non-directory at that path stops the
		// report.
		String targetPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(spamDomain)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(spamUserName)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append("spambox").toString();
		File boxpath = new File(targetPath);
		if (!boxpath.exists()) {
			boxpath.mkdir();
		} else if (!boxpath.isDirectory()) {
			return 0;
		}
		targetPath = new StringBuffer(targetPath)
			 				.append(SysConts.FILE_SEPARATOR)
			 				.toString();
		String strMailFile = "";
		String targetMailFile = "";
		for (int i=0; i<msgnums.length; i++) {
			strMsgId = msgnums[i];
			// Ids that fail isEntryName are skipped one by one, and the rest of the batch still
			// runs.
			if (!isEntryName(strMsgId)) {
				continue;
			}
			// The source is always taken from the reporter's Maildir folder, whatever Folder.beBox
			// says about strFolder. The file keeps its id as its name in the spam box, and the
			// original is left in place.
			strMailFile = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(strDomain)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(strUserName)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append("Maildir")
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(strFolder)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(strMsgId).toString();
			targetMailFile = 
				new StringBuffer(targetPath)
		 				.append(strMsgId).toString();
            Util.copyFile(strMailFile, targetMailFile);
		}
		// The result is 0 whether or not the individual copies succeed; only a null msgnums gives
		// 2.
		return iRet;
	}
	
	/** report virus in mailbox, copy messages to the virus box
	* @return: 0 done, 2 no message 
	*/
	public static int reportVirus(String strDomain, String strUserName, String strFolder, String msgnums[]) {
		// Works like reportSpam, but takes the box owner from ServerConf.AV_VIRUSBOX and copies
		// into a "virusbox" directory.
		if (msgnums == null) {
			return 2;
		}
		if (!isEntryName(strFolder)) {
			return 0;
		}
		String strMsgId = null;
		int iRet = 0;
		String virusUserName = Util.getUsername(ServerConf.AV_VIRUSBOX);
		String virusDomain = Util.getDomain(ServerConf.AV_VIRUSBOX);
		if (virusUserName.equals("") || virusDomain.equals("")) {
			return 0;
		}
		String targetPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(virusDomain)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(virusUserName)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append("virusbox").toString();
		File boxpath = new File(targetPath);
		if (!boxpath.exists()) {
			boxpath.mkdir();
		} else if (!boxpath.isDirectory()) {
			return 0;
		}
		targetPath = new StringBuffer(targetPath)
			 				.append(SysConts.FILE_SEPARATOR)
			 				.toString();
		String strMailFile = "";
		String targetMailFile = "";
		for (int i=0; i<msgnums.length; i++) {
			strMsgId = msgnums[i];
			if (!isEntryName(strMsgId)) {
				continue;
			}
			strMailFile = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(strDomain)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(strUserName)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append("Maildir")
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(strFolder)
		 				.append(SysConts.FILE_SEPARATOR)
		 				.append(strMsgId).toString();
			targetMailFile = 
				new StringBuffer(targetPath)
		 				.append(strMsgId).toString();
            Util.copyFile(strMailFile, targetMailFile);
		}
		return iRet;
	}
	
	/** get Message
	* @return: byte[]
	*/
	public static byte[] getMsgOrg(String strDomain, String strUserName, String strFolder, String strMsgId) {
		// Returns the bytes that OpenOrg gives for the message file, or null on a rejected name or
		// any exception.
		if (!isEntryName(strFolder) || !isEntryName(strMsgId)) {
			return null;
		}
		String strMailFolderPath = null;
		boolean bSomeTime = strFolder.equals(Folder.SOMETIME_BOX);
		// Folder.SOMETIME_BOX shares the direct-path branch with beBox folders, since both append
		// the folder name straight after the user name. The Message type still follows bSomeTime.
		if (Folder.beBox(strFolder) || bSomeTime)  {
			strMailFolderPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append(strFolder)
				.append(SysConts.FILE_SEPARATOR)
				.append(strMsgId).toString();
		} else {
			strMailFolderPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append("Maildir")
				.append(SysConts.FILE_SEPARATOR)
				.append(strFolder)
				.append(SysConts.FILE_SEPARATOR)
				.append(strMsgId).toString();
		}
		byte[] bsTemp = null;
		try	{
			File flMsg = new File(strMailFolderPath);
			String strTempMsgFile = "";
			Message tempMsg = null;
			strTempMsgFile = flMsg.getAbsolutePath();
			tempMsg = new Message(bSomeTime ? Message.MSG_SENDSOMETIME : Message.MSG_MAILDIR);
			tempMsg.m_iMsgid = strMsgId;
			tempMsg.m_Mbtype = new String(strFolder);
			bsTemp = tempMsg.OpenOrg(strTempMsgFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// bsTemp stays null when an exception is thrown, so callers get null both for a failure
		// and for a null result from OpenOrg.
		return bsTemp;
	}
	
	/** get Message
	* @return: Message
	*/
	public static Message getMsgWhole(String strDomain, String strUserName, String strFolder, String strMsgId,
										String sAttachTempPath) {
		// Resolves the file like getMsg and opens it through OpenWhole, passing sAttachTempPath
		// along. It returns null on a rejected name or any exception.
		if (!isEntryName(strFolder) || !isEntryName(strMsgId)) {
			return null;
		}
		String strMailFolderPath = null;
		boolean bSomeTime = false;
		StringBuffer sb = new StringBuffer();
		if (Folder.beBox(strFolder)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		} else if (strFolder.equals(Folder.SOMETIME_BOX)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(Folder.SOMETIME_BOX);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		 	bSomeTime = true;
		} else {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("Maildir");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		}
		try	{
			File flMsg = new File(strMailFolderPath);
			String strTempMsgFile = "";
			Message tempMsg = null;
			strTempMsgFile = flMsg.getAbsolutePath();
			if (bSomeTime) {
				tempMsg = new Message(Message.MSG_SENDSOMETIME);
			} else {
				tempMsg = new Message(Message.MSG_MAILDIR);
			}
			tempMsg.m_iMsgid = strMsgId;
			tempMsg.m_Mbtype = new String(strFolder);
			// m_iMsgid and m_Mbtype are set first, so they are already present on the Message that
			// OpenWhole fills.
			tempMsg.OpenWhole(strTempMsgFile, sAttachTempPath);
			return tempMsg;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/** get Message
	* @return: Message
	*/
	public static Message getMsgWhole(String strDomain, String strUserName, String strFolder, String strMsgId,
										String sAttachTempPath, String sHrefAttachTempPath) {
		// Same resolution as the overload above, but it opens through OpenWholeHref and passes
		// both temp paths along.
		if (!isEntryName(strFolder) || !isEntryName(strMsgId)) {
			return null;
		}
		String strMailFolderPath = null;
		boolean bSomeTime = false;
		StringBuffer sb = new StringBuffer();
		if (Folder.beBox(strFolder)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		} else if (strFolder.equals(Folder.SOMETIME_BOX)) {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(Folder.SOMETIME_BOX);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		 	bSomeTime = true;
		} else {
			sb.append(MailMain.s_config.getMailDirPath());
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strDomain);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strUserName);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("Maildir");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strFolder);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(strMsgId);
		 	strMailFolderPath = sb.toString();
		}
		try	{
			File flMsg = new File(strMailFolderPath);
			String strTempMsgFile = "";
			Message tempMsg = null;
			strTempMsgFile = flMsg.getAbsolutePath();
			if (bSomeTime) {
				tempMsg = new Message(Message.MSG_SENDSOMETIME);
			} else {
				tempMsg = new Message(Message.MSG_MAILDIR);
			}
			tempMsg.m_iMsgid = strMsgId;
			tempMsg.m_Mbtype = new String(strFolder);
			tempMsg.OpenWholeHref(strTempMsgFile, sAttachTempPath, sHrefAttachTempPath);
			return tempMsg;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the domain directories under the mail directory, keyed by name. It leaves out
	 * "dorvetix.org" (matched without regard to case) and "root".
	 */
	public static Hashtable getDomainList() {
	    // conform mail directory
		String strMailFolderPath =  MailMain.s_config.getMailDirPath();   
		// iRet is taken from list(), and the loop indexes fList from listFiles(). A missing or
		// non-directory mail path leaves iRet at 0, so the loop does not run.
		int iRet = 0;
		int i = 0;
		Hashtable hsTemp = new Hashtable();
		Domain tempDomain = null;
		String strFileName = "";
		try {
			File f = new File(strMailFolderPath);
			if (f.exists() && f.isDirectory()) {
				iRet = f.list().length;
			}
			File[] fList = f.listFiles();
			for (i = 0; i < iRet; i++) {
				if (fList[i].isDirectory()) {
			        // skip the dorvetix default domain and root
					strFileName = fList[i].getName();
					// The "dorvetix.org" test lowercases the name, but "root" must match exactly.
					// Each kept domain uses its directory name as both name and description.
					if (!strFileName.toLowerCase().equals("dorvetix.org")&&
							!strFileName.equals("root")) {
						tempDomain = new Domain();
						tempDomain.DomainName  = strFileName;
						tempDomain.DomainDesc  = strFileName;
						hsTemp.put(tempDomain.DomainName, tempDomain);
					}
				}
			}
		} catch (Exception e) {
		}
		return hsTemp;
	}
	
	/**
	 * Lists every domain directory under the mail directory except "dorvetix.org"
	 * (case-insensitive); "root" is kept here. Each domain takes its registration and default
	 * flags from the matching domains.xml entry.
	 */
	public static Hashtable getAllDomainList() {
	    // conform mail directory
		String strMailFolderPath =  MailMain.s_config.getMailDirPath();   
		String strDomainsPath = 
			new StringBuffer(MailMain.s_config.getMailServerPath())
			.append(SysConts.FILE_SEPARATOR)
			.append("conf")
			.append(SysConts.FILE_SEPARATOR)
			.append("domains.xml").toString();
		// domains.xml is read from the conf directory under the server path, not from the mail
		// directory.
		DomainList dl = new DomainList();
		dl.init(strDomainsPath, "");
		int iRet = 0;
		int i = 0;
		Hashtable hsTemp = new Hashtable();
		Domain tempDomain = null;
		Domain tempDomain1 = null;
		String strFileName = "";
		try {
			File f = new File(strMailFolderPath);
			if (f.exists() && f.isDirectory()) {
				iRet = f.list().length;
			}
			File[] fList = f.listFiles();
			for (i = 0; i < iRet; i++) {
				if (fList[i].isDirectory()) {
			        // skip the dorvetix default domain
					strFileName = fList[i].getName();
					if (!strFileName.toLowerCase().equals("dorvetix.org")) {
						tempDomain = new Domain();
						tempDomain.DomainName  = strFileName;
						tempDomain.DomainDesc  = strFileName;
						// Directories with no entry in domains.xml keep the Domain defaults for
						// bEnableReg and bDefault.
						tempDomain1 = dl.find(strFileName);
						if (tempDomain1 != null) {
							tempDomain.bEnableReg = tempDomain1.bEnableReg;
							tempDomain.bDefault = tempDomain1.bDefault;
						}
						hsTemp.put(tempDomain.DomainName, tempDomain);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hsTemp;
	}

	/**
	 * Appends one CRLF-terminated record, action then type then "_" folder "@" id, to the
	 * inout/inout file under the user's directory. A file lock serialises writers. The method
	 * gives up without writing if the lock stays busy, and it swallows every exception.
	 */
	public static void inoutMsg(String strDomain, String strUserName, 
			String strAction,
			String strType,
			String strFolderCode, 
			String strMsgId) {
	    // conform inout path
		String inoutPath = 
			new StringBuffer(MailMain.s_config.getMailDirPath())
			.append(SysConts.FILE_SEPARATOR)
			.append(strDomain)
			.append(SysConts.FILE_SEPARATOR)
			.append(strUserName)
			.append(SysConts.FILE_SEPARATOR)
			.append("inout")
			.toString();
	    // conform inout record, e.g. +mail_Inbox@00000001

			String inoutRecord = 
				new StringBuffer(strAction)
					.append(strType)
					.append("_")
					.append(strFolderCode)
					.append("@")
					.append(strMsgId)
					.append("\r\n")
					.toString();
			
			RandomAccessFile raf = null;
			try {
					// mkdir creates only the final "inout" directory, so the user directory must
					// already exist.
					File fInoutPath = new File(inoutPath);
					if (!fInoutPath.exists()) {
							fInoutPath.mkdir();
					}
					inoutPath = 
						new StringBuffer(inoutPath)
						.append(SysConts.FILE_SEPARATOR)
						.append("inout").toString();
					raf = new RandomAccessFile(inoutPath, "rw");
					FileChannel fc = raf.getChannel();
					FileLock fl = null;
					// get exclusive inout file lock
					int iTry = 5;
					// tryLock is attempted with a 2-second sleep after each failure. On the
					// seventh failed attempt (i reaches 6) the channel and file are closed and the
					// record is dropped. That means six sleeps, about 12 seconds, before giving
					// up.
					for (int i=0; (fl = fc.tryLock())==null; i++) {
							if (i > iTry) {
									fc.close();
									raf.close();
									return;
							}
							Thread.sleep(2*1000);
					}
					// Seeking to the current length while holding the lock appends the record
					// after any records other writers added before the lock was taken.
					long lEnd = raf.length();
					raf.seek(lEnd);
					raf.write(inoutRecord.getBytes());
					// release inout file lock
					fl.release();
					fc.close();
			} catch (Exception e) {
			}
			try {
					if (raf != null) raf.close();
			} catch (Exception e) {
					e.printStackTrace();
			}
	}

	/**
	* move messages from org_mbtype to new_mbtype
	*/	
	public static void moveMsg(String strDomain, String strUserName, MailSession ms, 
									String mbid, String org_mbtype, String new_mbtype,
									String msgnums[]) {
		// Moves messages between two Maildir folders. Each file is rewritten with a new message id
		// from the session, its original is deleted, and the move is logged in inout. A null,
		// blank or rejected target, a null msgnums or a rejected source makes the call do nothing.
		if (new_mbtype == null) {
			return;
		}
		new_mbtype = new_mbtype.trim();
		if (new_mbtype.equals("")) {
			return;
		}
		if (msgnums == null) {
			return;
		}
		if (!isEntryName(org_mbtype) || !isEntryName(new_mbtype)) {
			return;
		}
		// Both paths always lie under Maildir and end with a separator, so a message id can be
		// appended directly.
		String orgPath = 
			new StringBuffer(MailMain.s_config.getMailDirPath())
			.append(SysConts.FILE_SEPARATOR)
			.append(strDomain)
			.append(SysConts.FILE_SEPARATOR)
			.append(strUserName)
			.append(SysConts.FILE_SEPARATOR)
			.append("Maildir")
			.append(SysConts.FILE_SEPARATOR)
			.append(org_mbtype)
			.append(SysConts.FILE_SEPARATOR).toString();
		String newPath = 
			new StringBuffer(MailMain.s_config.getMailDirPath())
			.append(SysConts.FILE_SEPARATOR)
			.append(strDomain)
			.append(SysConts.FILE_SEPARATOR)
			.append(strUserName)
			.append(SysConts.FILE_SEPARATOR)
			.append("Maildir")
			.append(SysConts.FILE_SEPARATOR)
			.append(new_mbtype)
			.append(SysConts.FILE_SEPARATOR).toString();
		String orgFile = "";
		String newFile = "";
		try {
			String str_num = "";
			File tempFile = null;
			int i;
			byte[] bsTemp = new byte[512];
			for (int j = 0; j < msgnums.length; j++) {
				try{
					str_num = msgnums[j];
					if (!isEntryName(str_num)) {
						continue;
					}
					orgFile = new StringBuffer(orgPath).append(str_num).toString();
					newFile = new StringBuffer(newPath).append(str_num).toString();
					RandomAccessFile fis = new RandomAccessFile(orgFile, "r");
					RandomAccessFile fos = new RandomAccessFile(newFile, "rw");
					/* copy flag byte */
					i = fis.read();
					// The stored layout is read in order: one flag byte copied as is, then an int
					// in the configured byte order holding the old id. That int is dropped and a
					// new one from GetNextMSGID(0) is written in its place. The remaining bytes
					// are copied through in 512-byte chunks.
					fos.write(i);
					/* skip old message id */
					i = Util.ReadOSInt(fis, MailMain.s_config.getOSEngian());
					/* write new message id */
					i = ms.userinfo.GetNextMSGID(0);
					Util.WriteOSInt(fos, MailMain.s_config.getOSEngian(), i);
					while ((i = fis.read(bsTemp)) != -1) {
						fos.write(bsTemp, 0, i);
					}
					fis.close();
					fos.close();
					// The source file is deleted only after both files are closed. An exception
					// before this point leaves the original in place and moves on to the next id.
					tempFile = new File(orgFile);
					tempFile.delete();
					// conform inout file
					inoutMsg(strDomain, strUserName, "+", "mail", new_mbtype, str_num);
					inoutMsg(strDomain, strUserName, "-", "mail", org_mbtype, str_num);
				}catch(Exception e3){
					e3.printStackTrace();
				}
			}
			
			//move message from other mbs to spam mb, report spam
			if (new_mbtype.equals("spam")) {
				// These run after the loop, so reportSpam and reportVirus read the messages from
				// the "spam" or "virus" folder they were just moved into, and copy them on to the
				// spam or virus box.
				reportSpam(strDomain, strUserName, "spam", msgnums);
				return;
			}
			
			//move message from other mbs to virus mb, report virus
			if (new_mbtype.equals("virus")) {
				reportVirus(strDomain, strUserName, "virus", msgnums);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	/** delete message 
	*/
	public static void deleteMsg(String strDomain, String strUserName, MailSession ms, 
									String mbid, String mbtype, String msgnums[]) {
		// Deletes the listed messages from one folder and, for Maildir folders only, logs each
		// deletion in inout and writes reduced usage totals back. Ids that fail isEntryName are
		// skipped.
		if (mbtype == null) {
			return;
		}
		if (msgnums == null) {
			return;
		}
		if (!isEntryName(mbtype)) {
			return;
		}
		String msgPath = null;
		boolean bSomeTime = false;
		// The folder path uses the same three-way choice as the readers and ends with a separator,
		// so message ids can be appended directly.
		if (Folder.beBox(mbtype))  {
			msgPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
					.append(SysConts.FILE_SEPARATOR)
					.append(strDomain)
					.append(SysConts.FILE_SEPARATOR)
					.append(strUserName)
					.append(SysConts.FILE_SEPARATOR)
					.append(mbtype)
					.append(SysConts.FILE_SEPARATOR).toString();
		} else if (mbtype.equals(Folder.SOMETIME_BOX)) {
			msgPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR)
				.append(strDomain)
				.append(SysConts.FILE_SEPARATOR)
				.append(strUserName)
				.append(SysConts.FILE_SEPARATOR)
				.append(Folder.SOMETIME_BOX)
				.append(SysConts.FILE_SEPARATOR).toString();
			bSomeTime = true;
		} else {
			msgPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
					.append(SysConts.FILE_SEPARATOR)
					.append(strDomain)
					.append(SysConts.FILE_SEPARATOR)
					.append(strUserName)
					.append(SysConts.FILE_SEPARATOR)
					.append("Maildir")
					.append(SysConts.FILE_SEPARATOR)
					.append(mbtype)
					.append(SysConts.FILE_SEPARATOR).toString();
			
		}
		String msgFile = "";
		// Totals start from the session's stored usage and shrink per deleted file. For example,
		// 10000 bytes in 20 messages, minus files of 3000 and 1500 bytes, writes back 5500 and 18.
		UserSpace us = ms.userinfo.getUserSpace();
		int iSize = us.iUsedSize_byte;
		int iNum = us.iMsgNum;
		try {
			String str_num = "";
			File tempFile = null;
			for (int j = 0; j < msgnums.length; j++) {
				try{
					str_num = msgnums[j];
					if (!isEntryName(str_num)) {
						continue;
					}
					msgFile = new StringBuffer(msgPath).append(str_num).toString();
					tempFile = new File(msgFile);
					// The length is read before delete, since a deleted file would report 0.
					iSize = iSize - (int)tempFile.length();
					iNum--;
					tempFile.delete();
					if (!Folder.beBox(mbtype) && !bSomeTime) {
						// conform inout file
						inoutMsg(strDomain, strUserName, "-", "mail", mbtype, str_num);
					}
				}catch(Exception e3){
					e3.printStackTrace();
				}
			}
			// Usage is written back only for Maildir folders, with the write bracketed by
			// LockUserPop3 and UnLockUserPop3.
			if (!Folder.beBox(mbtype) && !bSomeTime) {
				ms.userinfo.LockUserPop3();
				ms.userinfo.WriteUserSpace(iSize, iNum);
				ms.userinfo.UnLockUserPop3();
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	
	/** delete all messages in a folder
	*/
	public static void deleteMsg_Folder(String strDomain, String strUserName, UserInfo userinfo, 
									String mbid, String mbtype) {
		// Empties one folder by deleting every entry it lists. It logs each deletion and writes
		// reduced usage totals back unless Folder.beBox accepts the folder name. A rejected or
		// null folder name does nothing.
		if (mbtype == null) {
			return;
		}
		if (!isEntryName(mbtype)) {
			return;
		}
		String msgPath = null;
		// Unlike deleteMsg, there is no separate Folder.SOMETIME_BOX branch here: only beBox names
		// use the direct path, and every other name resolves under Maildir.
		if (Folder.beBox(mbtype))  {
			msgPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
					.append(SysConts.FILE_SEPARATOR)
					.append(strDomain)
					.append(SysConts.FILE_SEPARATOR)
					.append(strUserName)
					.append(SysConts.FILE_SEPARATOR)
					.append(mbtype)
					.append(SysConts.FILE_SEPARATOR).toString();
		} else {
			msgPath = 
				new StringBuffer(MailMain.s_config.getMailDirPath())
					.append(SysConts.FILE_SEPARATOR)
					.append(strDomain)
					.append(SysConts.FILE_SEPARATOR)
					.append(strUserName)
					.append(SysConts.FILE_SEPARATOR)
					.append("Maildir")
					.append(SysConts.FILE_SEPARATOR)
					.append(mbtype)
					.append(SysConts.FILE_SEPARATOR).toString();
			
		}
		File fFolder = new File(msgPath);
		if (fFolder.exists()&&fFolder.isDirectory()) {
			// The names come from the directory listing itself, so they are not passed through
			// isEntryName again.
			File[] fl = fFolder.listFiles();
			String[] msgnums = new String[fl.length];
			for (int k=0; k<fl.length; k++) {
				msgnums[k] = fl[k].getName();
			}
			String msgFile = "";
			UserSpace us = userinfo.getUserSpace();
			int iSize = us.iUsedSize_byte;
			int iNum = us.iMsgNum;
			try {
				String str_num = "";
				File tempFile = null;
				for (int j = 0; j < msgnums.length; j++) {
					try{
						str_num = msgnums[j];
						msgFile = new StringBuffer(msgPath).append(str_num).toString();
						tempFile = new File(msgFile);
						// Usage is reduced by each file's length, read before deleting, and the
						// count drops by one per entry.
						iSize = iSize - (int)tempFile.length();
						iNum--;
						tempFile.delete();
						if (!Folder.beBox(mbtype)) {
							// conform inout file
							inoutMsg(strDomain, strUserName, "-", "mail", mbtype, str_num);
						}
					}catch(Exception e3){
						e3.printStackTrace();
					}
				}
				// As in deleteMsg, the totals are written under the user's POP3 lock, and only for
				// folders that beBox rejects.
				if (!Folder.beBox(mbtype)) {
					userinfo.LockUserPop3();
					userinfo.WriteUserSpace(iSize, iNum);
					userinfo.UnLockUserPop3();
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}
}
