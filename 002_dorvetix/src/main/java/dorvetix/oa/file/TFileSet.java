/*
 * Keeps an in-memory tree of directories and files for one document store, read from an XML-like
 * store file and written back whole after each change. init reads the store through ConfParam,
 * building root files and top-level directories and recursing through parsePath for deeper ones.
 * findPath and findFile split a slash-separated id string and hand the remaining tokens to TPath's
 * own lookup methods. addPath, delPath and delFile check a name, find the parent, change both the
 * disk and the tree, then call save. init must run first, since it sets the store name that save
 * writes to and the root's fields.
 */
package dorvetix.oa.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 ****** FileSet 文档目录管理类
 */
public class TFileSet
{
	/** 文件目录存储文件具体路径 */
	public String FileFileName = "";

	/** 根路径 */
	public TPath m_RootPath = new TPath();

	/**
	 * 根据路径标识,查找相应的Path实体
	 *
	 * @param pathname String 绝对路径标识
	 * @return Path
	 */
	public TPath findPath(String pathname, String pathtype)
	{
		if (pathname == null)
			return null;
		
		pathname = pathname.trim();
		// pathtype must be non-null, since equals is called on it. For "file" the last segment is
		// dropped so the lookup finds the directory that holds the file: "123/456" becomes "123",
		// "/789" becomes "" (the root), and "789" with no slash stays unchanged.
		if(pathtype.equals("file")){
		    int iIndex = pathname.lastIndexOf("/");
		    if(iIndex >= 0){
		        pathname = pathname.substring(0, iIndex);
		    }
		}
		// The root is returned here because the token walk below only ever searches the root's
		// children.
		if (pathname.equals("") || pathname.equals("/"))
			return m_RootPath;

		TPath lastPath = null;
		TPath subPath = null;

		// Tokens are ids split on "/", so "/123/456" yields "123" then "456". StringTokenizer
		// skips empty tokens, so leading or doubled slashes add no empty ids.
		StringTokenizer stPath = new StringTokenizer(pathname, "/");
		String nextPathid = stPath.nextToken();

		if (nextPathid == null)
			return null;

		int k;
		int iSize;
		iSize = m_RootPath.alPath.size();
		// Each top-level directory is tried in list order with the same tokenizer and first id,
		// and the first non-null match is returned.
		for (k = 0; k < iSize; k++)
		{
			subPath = (TPath) m_RootPath.alPath.get(k);
			lastPath = subPath.findPath(stPath, nextPathid);
			if (lastPath != null)
				return lastPath;
		}
		return null;
	}

	/**
	 * 根据文件绝对路径标识,查找相应的文件实体
	 *
	 * @param pathname String 绝对路径标识
	 * @return File
	 */
	public TFile findFile(String pathname)
	{
		if (pathname == null)
			return null;
        
		pathname = pathname.trim();
		// The root is a directory, not a file, so empty or "/" gives null rather than the root.
		if (pathname.equals("") || pathname.equals("/"))
			return null;

		TFile lastFile = null;
		TPath subPath = null;
		TFile subFile = null;

		StringTokenizer stPath = new StringTokenizer(pathname, "/");
		String nextPathid = stPath.nextToken();

		if (nextPathid == null)
			return null;

		/*查找当前目录下的所有文件*/
		int k;
		int iSize;
		int iFileSize;
		// The first id is matched against root-level files first, so "555" finds a root file
		// directly. Subdirectories are searched only when no root file has that id.
		iFileSize = m_RootPath.alFile.size();
	    for (int j = 0; j < iFileSize; j++)
	    {
			subFile = (TFile) m_RootPath.alFile.get(j);
			if (subFile.id.equals(nextPathid))
				return subFile;
	    }
	    
		/*查找子目录*/
		iSize = m_RootPath.alPath.size();
		for (k = 0; k < iSize; k++)
		{
			subPath = (TPath) m_RootPath.alPath.get(k);
			lastFile = subPath.findFile(stPath, nextPathid);
			if (lastFile != null)
				return lastFile;
		}
		return null;
	}

	/**
	 * 创建文件目录
	 *
	 * @param domain String 域名
	 * @param username String 用户名
	 * @param parentPath String 父文件目录标识
	 * @param pathName String 文件目录名
	 * @return int
	 */
	public int addPath(String domain, String username, String parentPath, String pathName)
		throws IOException
	{
		// Returns 0 on success and also for a null name, 1 for an invalid or already existing
		// name, and 2 when the directory cannot be created on disk.
		if (pathName == null)
			return 0;

		pathName = pathName.trim();
		if (pathName.indexOf("/") >= 0) //不能包含 / 字符
			return 1;
		if (pathName.indexOf("\\") >= 0) //不能包含 \ 字符
			return 1;

		if (pathName.equals(".") || pathName.equals("..")) //不能包含 . 或 .. 字符，即不能创建这 2 个目录
			return 1;

		// A null or unknown parent falls back to the root, so the new directory lands at the top
		// level.
		TPath path = findPath(parentPath, "path");
		if (path == null)
			path = m_RootPath;

		/*判断该目录是否已经存在*/
		TPath thisPath = findPath(parentPath + "/" + pathName, "path");
		if (thisPath != null)
			return 1;

		/*新增目录*/
		TPath newPath = new TPath();
		// The id is the creation time in milliseconds, written as a decimal string.
		newPath.id = String.valueOf(System.currentTimeMillis());
		newPath.name = pathName;
		newPath.desc = pathName;
		newPath.modifytime = System.currentTimeMillis();
		newPath.m_ParentPath = path;

		/*获得该目录的实际路径*/
		String realPath = newPath.getRealPath(domain, username);
		File filePath = new File(realPath); //实际路径
		// The node is linked into the tree and saved only after mkdir succeeds, so a failed mkdir
		// leaves both the tree and the store file unchanged. mkdir also fails when the directory
		// already exists or its parent is missing.
		if (filePath.mkdir()) //创建目录
		{
			path.alPath.add(newPath);
			save();
			return 0;
		}
		else
			return 2;
	}

	/**
	 * 删除文件目录
	 *
	 * @param domain String 域名
	 * @param username String 用户名
	 * @param parentPath String 父文件目录标识
	 * @param pathName String 文件目录名
	 * @return int
	 */
	public int delPath(String domain, String username, String parentPath,
					   String pathName) throws IOException
	{
		// Return codes: 0 for success or a null name, and 1 for a bad name, an unknown directory
		// or a failed disk delete.
		if (pathName == null)
			return 0;

		pathName = pathName.trim();
		if (pathName.indexOf("/") >= 0) //不能包含 / 字符
			return 1;
		if (pathName.indexOf("\\") >= 0) //不能包含 \ 字符
			return 1;

		if (pathName.equals(".") || pathName.equals("..")) //不能包含 . 或 .. 字符
			return 1;

		TPath path = findPath(parentPath, "path");
		if (path == null)
			path = m_RootPath;

		/*判断该目录是否存在*/
		TPath delpath = findPath(parentPath + "/" + pathName, "path");
		if (delpath == null)
			return 1;

		/*获得该目录的实际路径*/
		String realPath = delpath.getRealPath(domain, username);

		// The node leaves the tree before the disk delete. If the delete throws, the method
		// returns 1 before save, so the store file keeps its old contents until a later save.
		path.alPath.remove(delpath);

		File filePath = new File(realPath);
		try
		{
			Util.deleteDir(filePath); //删除目录,不判断目录是否为空
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		save();
		return 0;
	}

	/**
	 * 删除文件
	 *
	 * @param domain String 域名
	 * @param username String 用户名
	 * @param parentPath String 文件所在文件目录标识
	 * @param pathName String 文件名
	 * @return int
	 */
	public int delFile(String domain, String username, String parentPath,
					   String pathName) throws IOException
	{
		// Uses the same return codes as delPath, with the file looked up by id path through
		// findFile.
		if (pathName == null)
			return 0;

		pathName = pathName.trim();
		if (pathName.indexOf("/") >= 0) //不能包含 / 字符
			return 1;
		if (pathName.indexOf("\\") >= 0) //不能包含 \ 字符
			return 1;

		if (pathName.equals(".") || pathName.equals("..")) //不能包含 . 或 .. 字符
			return 1;

		TPath path = findPath(parentPath, "path");
		if (path == null)
			path = m_RootPath;

		/*判断该文件是否存在*/
		TFile delFile = findFile(parentPath + "/" + pathName);
		if (delFile == null)
			return 1;

		/*获得该文件的实际路径*/
		String realPath = delFile.getRealPath(domain, username);

		// The file is removed from the parent's file list before the disk delete, in the same
		// order as in delPath.
		path.alFile.remove(delFile);

		File filePath = new File(realPath);
		try
		{
			// File.delete signals failure by returning false rather than throwing. The catch only
			// sees exceptions such as SecurityException.
			filePath.delete(); //删除文件
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		save();
		return 0;
	}

	/**
	 * 读入文档目录存储文件
	 *
	 * @param filename String 文档目录存储文件
	 * @return void
	 */
	public void init(String filename)
	{
		// The name is stored first, so a later save writes to this file even if Open fails and the
		// tree stays empty.
		FileFileName = new String(filename);

		ConfParam tempCF = new ConfParam();
		// A positive result from Open ends loading before the root's "/" id, name and desc are
		// set.
		if (tempCF.Open(filename) > 0)
			return;

		Param tempParam = null;
		String strTemp = "";
		Param subParam = null;

		m_RootPath.id = "/";
		m_RootPath.name = "/";
		m_RootPath.desc = "/";
		m_RootPath.m_ParentPath = null;

		TFile tempTFile = null;

		// Each fileset.file element becomes a root file. A missing attribute keeps TFile's
		// default, and an unparsable modifytime or length is ignored, keeping the default.
		Vector vParam = tempCF.GetParamVt("fileset.file");
		Enumeration enumParam = vParam.elements();
		//定义根目录下的file
		while (enumParam.hasMoreElements())
		{
			tempParam = (Param) enumParam.nextElement();
			tempTFile = new TFile();
			strTemp = tempParam.getAttribte("id");
			if (strTemp != null)
				tempTFile.id = strTemp;
			strTemp = tempParam.getAttribte("name");
			if (strTemp != null)
				tempTFile.name = strTemp;
			strTemp = tempParam.getAttribte("desc");
			if (strTemp != null)
				tempTFile.desc = strTemp;
			strTemp = tempParam.getAttribte("modifytime");
			if (strTemp != null)
			{
				try
				{
					tempTFile.modifytime = Long.parseLong(strTemp);
				}
				catch (Exception e) {}
			}
			strTemp = tempParam.getAttribte("length");
			if (strTemp != null)
			{
				try
				{
					tempTFile.length = Long.parseLong(strTemp);
				}
				catch (Exception e) {}
			}

			tempTFile.m_ParentPath = m_RootPath;
			m_RootPath.alFile.add(tempTFile);
		}
		/*定义根目录下的path*/
		TPath path = null;
		// Each fileset.path element becomes a top-level directory. Its file children are read
		// inline, and nested path elements go to parsePath.
		vParam = tempCF.GetParamVt("fileset.path");
		enumParam = vParam.elements();
		while (enumParam.hasMoreElements())
		{
			tempParam = (Param) enumParam.nextElement();
			path = new TPath();
			strTemp = tempParam.getAttribte("id");
			if (strTemp != null)
				path.id = strTemp;
			strTemp = tempParam.getAttribte("name");
			if (strTemp != null)
				path.name = strTemp;
			strTemp = tempParam.getAttribte("desc");
			if (strTemp != null)
				path.desc = strTemp;
			strTemp = tempParam.getAttribte("modifytime");
			if (strTemp != null)
			{
				try
				{
					path.modifytime = Long.parseLong(strTemp);
				}
				catch (Exception e) {}
			}
			strTemp = tempParam.getAttribte("length");
			if (strTemp != null)
			{
				try
				{
					path.length = Long.parseLong(strTemp);
				}
				catch (Exception e) {}
			}

    		/*下面解析下级子目录*/
    		int k;
    		int iSize;
    		iSize = tempParam.alSubParam.size();
    		for (k = 0; k < iSize; k++)
    		{
    			subParam = (Param) tempParam.alSubParam.get(k);
    			// Child elements other than "file" and "path" are skipped.
    			if (subParam.ElementName.equals("file"))
    			{
    				tempTFile = new TFile();
    				strTemp = subParam.getAttribte("id");
    				if (strTemp != null)
    					tempTFile.id = strTemp;
    				strTemp = subParam.getAttribte("name");
    				if (strTemp != null)
    					tempTFile.name = strTemp;
    				strTemp = subParam.getAttribte("desc");
    				if (strTemp != null)
    					tempTFile.desc = strTemp;
    				strTemp = subParam.getAttribte("modifytime");
    				if (strTemp != null)
    				{
    					try
    					{
    						tempTFile.modifytime = Long.parseLong(strTemp);
    					}
    					catch (Exception e) {}
    				}
    				strTemp = subParam.getAttribte("length");
    				if (strTemp != null)
    				{
    					try
    					{
    						tempTFile.length = Long.parseLong(strTemp);
    					}
    					catch (Exception e) {}
    				}

    				tempTFile.m_ParentPath = path;
    				path.alFile.add(tempTFile);
    			}
    			else if (subParam.ElementName.equals("path"))
    			{
    				parsePath(subParam, path);
    			}
    		}

			// A top-level directory is attached to the root only after its children are read.
			// parsePath attaches first and then recurses; both orders give the same tree, since
			// nothing reads it during loading.
			path.m_ParentPath = m_RootPath;
			m_RootPath.alPath.add(path);
		}
	}

	/**
	 * 递归解析文档目录存储文件文件
	 *
	 * @param pathParam Param
	 * @param parentPath Path
	 */
	private void parsePath(Param pathParam, TPath parentPath)
	{
		String strTemp = "";
		Param subParam = null;

		TFile tempTFile = null;

		TPath path = new TPath();
		strTemp = pathParam.getAttribte("id");
		if (strTemp != null)
			path.id = strTemp;
		strTemp = pathParam.getAttribte("name");
		if (strTemp != null)
			path.name = strTemp;
		strTemp = pathParam.getAttribte("desc");
		if (strTemp != null)
			path.desc = strTemp;
		strTemp = pathParam.getAttribte("modifytime");
		if (strTemp != null)
		{
			try
			{
				path.modifytime = Long.parseLong(strTemp);
			}
			catch (Exception e) {}
		}
		strTemp = pathParam.getAttribte("length");
		if (strTemp != null)
		{
			try
			{
				path.length = Long.parseLong(strTemp);
			}
			catch (Exception e) {}
		}

		path.m_ParentPath = parentPath;
		parentPath.alPath.add(path);

		int k;
		int iSize;
		iSize = pathParam.alSubParam.size();
		for (k = 0; k < iSize; k++)
		{
			subParam = (Param) pathParam.alSubParam.get(k);
			if (subParam.ElementName.equals("file"))
			{
				tempTFile = new TFile();
				strTemp = subParam.getAttribte("id");
				if (strTemp != null)
					tempTFile.id = strTemp;
				strTemp = subParam.getAttribte("name");
				if (strTemp != null)
					tempTFile.name = strTemp;
				strTemp = subParam.getAttribte("desc");
				if (strTemp != null)
					tempTFile.desc = strTemp;
				strTemp = subParam.getAttribte("modifytime");
				if (strTemp != null)
				{
					try
					{
						tempTFile.modifytime = Long.parseLong(strTemp);
					}
					catch (Exception e) {}
				}
				strTemp = subParam.getAttribte("length");
				if (strTemp != null)
				{
					try
					{
						tempTFile.length = Long.parseLong(strTemp);
					}
					catch (Exception e) {}
				}

				tempTFile.m_ParentPath = path;
				path.alFile.add(tempTFile);
			}
			else if (subParam.ElementName.equals("path"))
			{
				parsePath(subParam, path);
			}
		}
	}

	/**
	 * 存盘
	 *
	 * @return void
	 */
	public void save() throws IOException
	{
		try
		{
			// The new content is written beside the store and then moved over it, so the old store
			// stays whole until the new one is; a failure reaches the caller.
			File f = new File(FileFileName + ".tmp");
			// Delete-then-create gives an empty temp file. Otherwise "rw" mode would write over an
			// old file in place and leave its trailing bytes when the new content is shorter.
			f.delete();
			f.createNewFile();
            RandomAccessFile raf = new RandomAccessFile(f, "rw");

			StringBuffer sbContent = new StringBuffer();
			// The charset named in the header is the same one used to encode the bytes when they
			// are written.
			sbContent.append("<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
			sbContent.append("<fileset>\r\n");

			TFile tempTFile = null;
			int k;
			int iSize;
            iSize = m_RootPath.alFile.size();
    		for (k = 0; k < iSize; k++)
    		{
    			tempTFile = (TFile) m_RootPath.alFile.get(k);
				// Names and descriptions are escaped with htmlspecialchars; ids and numbers are
				// written as they are.
				sbContent.append("    <file id=\"" + tempTFile.id + "\" name=\""
						+ Util.htmlspecialchars(tempTFile.name, false, false) + "\" "
						+ "desc=\""
						+ Util.htmlspecialchars(tempTFile.desc, false, false)
						+ "\" "
						+ "modifytime=\"" + tempTFile.modifytime + "\" "
						+ "length=\"" + tempTFile.length
						+ "\"/>\r\n");

    		}

			TPath path;
			iSize = m_RootPath.alPath.size();
			for (k = 0; k < iSize; k++)
			{
				path = (TPath) m_RootPath.alPath.get(k);
				// Each top-level directory writes its own subtree through getXml, which keeps the
				// nesting that parsePath reads back.
				sbContent.append(path.getXml());
			}

			sbContent.append("</fileset>");

			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
            raf.close();
			// REPLACE_EXISTING lets the finished temp file take the place of the previous store.
			Files.move(f.toPath(), new File(FileFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception ioe)
		{
			ioe.printStackTrace();
			// The rethrow compiles under the IOException clause because Java's precise rethrow
			// sees that only IOException or unchecked exceptions can reach this catch.
			throw ioe;
		}
	}

	/**
	 * 获得用户已经使用的空间
	 *
	 * @param domain String 域名
	 * @param username String 用户名
	 * @return 已经使用的空间
	 */
	public long getUsedSize(String domain, String username)
	{
	    //获得该用户文档目录下的目录文件大小
		String strPath = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR
					   + domain + SysConts.FILE_SEPARATOR
					   + username + SysConts.FILE_SEPARATOR
					   + "file" + SysConts.FILE_SEPARATOR + "root";
		// The size is measured on disk under <mailDir>/<domain>/<username>/file/root, not summed
		// from the length fields kept in the tree.
		long iUsedSize = 0;
		File fRoot = new File(strPath);
		iUsedSize = Util.getDirSize(fRoot);

		return iUsedSize;
	}
}
