package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import dorvetix.util.SysConts;

/**
 * A multipart/form-data request, parsed by commons-fileupload. Each uploaded file is saved in the
 * save directory under its own name (the client path stripped), replacing a file of that name.
 * Form values are decoded with MailMain.s_os, the charset ordinary request parameters arrive in,
 * so callers turn them into text with Util.formatRequest as they do for request.getParameter.
 * File names are decoded as browser text (SysConts.New_InCharSet): they name the saved files,
 * which callers look up again by text names (a backup to restore, a net-disk file's name).
 */
public class MultipartRequest
{
	private Hashtable m_hsParameters = new Hashtable();
	/**
	 * Names of the file fields, in form order.
	 */
	private Vector m_vtFileNames = new Vector();
	private Hashtable m_hsFiles = new Hashtable();
	private Hashtable m_hsContentTypes = new Hashtable();
	private Hashtable m_hsOrgFileNames = new Hashtable();

	/**
	 * @param r   the request
	 * @param dir directory the uploaded files are saved in
	 * @param max largest file allowed, in bytes; -1 for no limit
	 * @throws UploadMoreException a file is larger than max
	 * @throws IOException         the request is not multipart, is malformed, or a file can't be
	 *                             saved
	 */
	public MultipartRequest(HttpServletRequest r, String dir, int max) throws IOException, UploadMoreException
	{
		File fDir = new File(dir);
		String charset = MailMain.s_os;

		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Parts too large to keep in memory are buffered as temporary files in dir itself.
		factory.setRepository(fDir);
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding(SysConts.New_InCharSet);
		// A negative max sets no limit. 0 rejects any non-empty file.
		if (max >= 0)
			upload.setFileSizeMax(max);

		List items = null;
		try
		{
			// A file over max aborts the parse, and it is reported as UploadMoreException rather
			// than IOException.
			items = upload.parseRequest(r);
		}
		catch (FileUploadBase.FileSizeLimitExceededException e)
		{
			throw new UploadMoreException(e.getMessage());
		}
		catch (FileUploadException e)
		{
			throw new IOException(e.getMessage(), e);
		}

		Iterator iter = items.iterator();
		while (iter.hasNext())
		{
			FileItem item = (FileItem) iter.next();
			String name = item.getFieldName();
			if (item.isFormField())
			{
				// Only the first value of a repeated form field is kept.
				if (!m_hsParameters.containsKey(name))
					m_hsParameters.put(name, item.getString(charset));
				continue;
			}
			// A repeated file field keeps only its first part; its temporary data is dropped.
			if (m_vtFileNames.contains(name))
			{
				item.delete();
				continue;
			}
			// Recorded before the empty-name check, so getFileNames also lists fields with no
			// upload.
			m_vtFileNames.add(name);
			// A file field left empty has no file name; getFile then gives null.
			String strOrgName = item.getName();
			if (strOrgName == null || strOrgName.equals(""))
			{
				item.delete();
				continue;
			}
			m_hsOrgFileNames.put(name, strOrgName);
			if (item.getContentType() != null)
				m_hsContentTypes.put(name, item.getContentType());

			// Strips both "/" and "\" paths: "C:\docs\a.txt" gives "a.txt".
			String strShortName = strOrgName.substring(Math.max(strOrgName.lastIndexOf('/'), strOrgName.lastIndexOf('\\')) + 1);
			// A name that ends in a separator leaves nothing to save the file under.
			if (strShortName.equals(""))
			{
				item.delete();
				continue;
			}
			File f = new File(fDir, strShortName);
			// An existing file of that name is removed first, so the new upload replaces it.
			if (f.exists())
				f.delete();
			try
			{
				item.write(f);
			}
			catch (Exception e)
			{
				throw new IOException("can't save upload " + strShortName, e);
			}
			finally
			{
				// The temporary data is dropped whether or not the write succeeded.
				item.delete();
			}
			// Stored only after a successful write, so getFile names only files that were saved.
			m_hsFiles.put(name, f);
		}
	}

	/**
	 * First value of a form field, or null.
	 */
	public String getParameter(String n)
	{
		return (String) m_hsParameters.get(n);
	}

	/**
	 * Names of the file fields of the form, uploaded to or not.
	 */
	public Enumeration getFileNames()
	{
		return m_vtFileNames.elements();
	}

	/**
	 * The saved file of a file field, or null when nothing was uploaded in it.
	 */
	public File getFile(String n)
	{
		return (File) m_hsFiles.get(n);
	}

	/**
	 * Content type the browser sent for the file, or null.
	 */
	public String getContentType(String n)
	{
		return (String) m_hsContentTypes.get(n);
	}

	/**
	 * File name as the browser sent it (some send the whole client path), or null.
	 */
	public String getOrgFileFullPathName(String n)
	{
		return (String) m_hsOrgFileNames.get(n);
	}
}
