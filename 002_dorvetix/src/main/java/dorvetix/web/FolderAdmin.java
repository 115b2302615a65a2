/*
 * Manages a user's mail folders, stored as directories under <maildir>/<domain>/<user>/Maildir,
 * and the folder list kept in folder.xml. rename, add and del work on the directories and return
 * small status codes. rename and del report each message file moved or removed through
 * MessageAdmin.inoutMsg, so per-message records follow the files, and del also lowers the stored
 * usage through UserInfo. save writes the folder list as XML.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;

/**
 * 文件夹管理，管理邮件文件夹
 */
public class FolderAdmin {

	/**
	 * 重命名文件夹名称
	 * @param strDomain 域名
	 * @param strUserName 用户名
	 * @param oldFolder 原文件夹名称
	 * @param newFolder  新文件夹名称
	 * @return 重命名状态码，0代表成功，1代表原有文件夹不存在，2代表源文件夹非目录
	 */
	public static int rename(
		String strDomain,
		String strUserName,
		String oldFolder,
		String newFolder) {

		// Folder names are appended as given, so oldFolder "Sent" resolves to
		// <maildir>/<domain>/<user>/Maildir/Sent.
		String strMailFolderPath =
			new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
				SysConts.FILE_SEPARATOR).append(
				strDomain).append(
				SysConts.FILE_SEPARATOR).append(
				strUserName).append(
				SysConts.FILE_SEPARATOR).append(
				"Maildir").toString();
		String oldFolderPath =
			new StringBuffer(strMailFolderPath).append(SysConts.FILE_SEPARATOR).append(oldFolder).toString();
		String newFolderPath =
			new StringBuffer(strMailFolderPath).append(SysConts.FILE_SEPARATOR).append(newFolder).toString();

		File oldFile = new File(oldFolderPath);
		if (!oldFile.exists())
			return 1;
		if (!oldFile.isDirectory())
			return 2;
		// Each file in the old folder is first recorded as removed ("-") under the old name. After
		// the move it is recorded again as added ("+") under the new name, so the message count is
		// unchanged overall.
		File[] fls = oldFile.listFiles();
		if (fls != null) {
			for (int i = 0; i < fls.length; i++) {
				if (fls[i].isFile()
					&& !fls[i].getName().equals(".")
					&& !fls[i].getName().equals("..")) { //判断是否为文件
					MessageAdmin.inoutMsg(
						strDomain,
						strUserName,
						"-",
						"mail",
						oldFolder,
						fls[i].getName());
				}
			}
		}

		File newFile = new File(newFolderPath);
		// When renameTo fails, e.g. across file systems, the folder is copied and the old one then
		// deleted instead.
		if (!oldFile.renameTo(newFile)) {
			Util.copyFile(oldFile, newFile);
			oldFile.delete();
		}
		// Listing the new folder after the move picks up whichever files actually arrived there.
		fls = newFile.listFiles();
		if (fls != null) {
			for (int i = 0; i < fls.length; i++) {
				if (fls[i].isFile()
					&& !fls[i].getName().equals(".")
					&& !fls[i].getName().equals("..")) {
					MessageAdmin.inoutMsg(
						strDomain,
						strUserName,
						"+",
						"mail",
						newFolder,
						fls[i].getName());
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * 添加新文件夹
	 * @param strDomain 域名
	 * @param strUserName 用户名
	 * @param newFolder 新建的文件夹名称
	 * @return 新建文件夹状态码，0代表成功，1代表已存在相同名称的文件夹，2代表创建目录失败
	 */
	public static int add(
		String strDomain,
		String strUserName,
		String newFolder) {

		String strMailFolderPath =
			new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
				SysConts.FILE_SEPARATOR).append(
				strDomain).append(
				SysConts.FILE_SEPARATOR).append(
				strUserName).append(
				SysConts.FILE_SEPARATOR).append(
				"Maildir").toString();
		String newFolderPath =
			new StringBuffer(strMailFolderPath).append(SysConts.FILE_SEPARATOR).append(newFolder).toString();

		File newFile = new File(newFolderPath);
		// An existing entry of any kind, file or directory, counts as a name clash and returns 1.
		if (newFile.exists())
			return 1;
		if (!newFile.mkdir())
			return 2;
		return 0;
	}

	/**
	 * 删除文件夹
	 * @param userinfo 用户信息
	 * @param strDomain 域名
	 * @param strUserName 用户名
	 * @param sFolder 删除的文件夹名称
	 * @return 删除文件夹状态码，0代表成功，1代表删除不成功
	 */
	public static int del(
		UserInfo userinfo,
		String strDomain,
		String strUserName,
		String sFolder) {

		String strMailFolderPath =
			new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
				SysConts.FILE_SEPARATOR).append(
				strDomain).append(
				SysConts.FILE_SEPARATOR).append(
				strUserName).append(
				SysConts.FILE_SEPARATOR).append(
				"Maildir").toString();
		String folderPath =
			new StringBuffer(strMailFolderPath).append(SysConts.FILE_SEPARATOR).append(sFolder).toString();
		File folderFile = new File(folderPath);
		File[] fls = folderFile.listFiles();
		int lSubSize = 0;
		int iSubNum = 0;
		// Sizes and counts are summed only for plain files, the same set that is reported as
		// removed.
		if (fls != null) {
			for (int i = 0; i < fls.length; i++) {
				if (fls[i].isFile()
					&& !fls[i].getName().equals(".")
					&& !fls[i].getName().equals("..")) {
					MessageAdmin.inoutMsg(
						strDomain,
						strUserName,
						"-",
						"mail",
						sFolder,
						fls[i].getName());
					lSubSize += fls[i].length();
					iSubNum++;
				}
			}
		}
		try {
			// If deleteDir throws, 1 is returned and the stored usage is left unchanged.
			Util.deleteDir(folderFile);
		} catch (Exception e) {
			return 1;
		}
		UserSpace us = userinfo.getUserSpace();
		int iSize = us.iUsedSize_byte;
		int iNum = us.iMsgNum;
		// For example, with 10000 bytes and 20 messages used, deleting a folder of 3 files
		// totalling 1500 bytes writes 8500 and 17.
		userinfo.WriteUserSpace(iSize - lSubSize, iNum - iSubNum);
		return 0;
	}

	/**
	 * 保存用户文件夹的列表
	 * @param strDomain 域名
	 * @param strUserName 用户名
	 * @param alFolder 要保存的文件夹列表<类Folder>
	 */
	public static void save(
		String strDomain,
		String strUserName,
		ArrayList alFolder) throws IOException {
		try {
			String strFolderFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					strDomain).append(
					SysConts.FILE_SEPARATOR).append(
					strUserName).append(
					SysConts.FILE_SEPARATOR).append(
					"folder.xml").toString();

			// written beside folder.xml and then moved over it, so the old list stays whole until
			// the new one is
			File f = new File(strFolderFile + ".tmp");
			// A leftover .tmp file from an earlier run is removed, so the new file starts empty.
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			StringBuffer sbContent = new StringBuffer();
			// The XML header declares SysConts.New_FileCharSet, the same charset used to encode
			// the bytes below, so the declared and actual encodings match.
			sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
			sbContent.append("<folderlist>\r\n");
			Folder tempFolder = null;

			int iSize = alFolder.size();
			for (int k = 0; k < iSize; k++) {
				tempFolder = (Folder) alFolder.get(k);
				// Each Folder becomes one self-closing folder element built from FolderIndex,
				// FolderName and FolderDesc. The description passes through Util.htmlspecialchars
				// before it is placed in the attribute.
				sbContent.append(
					new StringBuffer("   <folder folderindex=\"")
						.append(String.valueOf(tempFolder.FolderIndex))
						.append("\" foldercode=\"")
						.append(tempFolder.FolderName)
						.append("\" foldername=\"")
						.append(Util.htmlspecialchars(tempFolder.FolderDesc, false, false))
						.append("\"").toString());
				// The imapname and sub attributes are written only for folders with a non-empty
				// ImapName. sub is set to "true" or "false" from Folder.Sub.
				if (!tempFolder.ImapName.equals("")) {
					sbContent.append(
						new StringBuffer(" imapname=\"").append(Util.htmlspecialchars(tempFolder.ImapName, false, false)).append("\" ").toString());
					if (tempFolder.Sub) {
						sbContent.append(" sub=\"true\"");
					} else {
						sbContent.append(" sub=\"false\"");
					}
				}
				sbContent.append("/>\r\n");
			}

			sbContent.append("</folderlist>\r\n");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
			// REPLACE_EXISTING lets the move overwrite the current folder.xml.
			Files.move(f.toPath(), new File(strFolderFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and then rethrown to the caller.
			throw e;
		}
	}
}
