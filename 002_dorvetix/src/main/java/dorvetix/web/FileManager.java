package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.mime.MimeType;

/**
 * Sends a file to the browser as a download (GetFile: attachments, net-disk files, address-book
 * exports, whole messages, logs and backups).
 */
public class FileManager
{
	private static final int BUF_SIZE = 8192;

	/**
	 * Called by MailMain.init before any configuration is read. The downloads keep no state of
	 * their own to prepare.
	 */
	public static void init()
	{
	}

	/**
	 * Writes file to the response from byte offset start on, as an attachment named showName.
	 *
	 * @param type            "gf" (a user's file), "vf" (a message's inline image) or "gl" (logs
	 *                        and backups); all are sent the same way
	 * @param path            directory of the file
	 * @param file            the file
	 * @param showName        name offered to the browser, already in the bytes-as-chars form of
	 *                        MailMain.s_os that the header is written in
	 * @param contentTypeName name whose extension gives the content type
	 * @param start           offset of the first byte to send (the Maildir header of a message is
	 *                        skipped this way)
	 */
	public static void GetFile(String type, String path, String file, String showName,
			HttpServletRequest request, HttpServletResponse response, String contentTypeName,
			long start) throws IOException, ServletException
	{
		File f = new File(file);
		// A missing path or a directory gets the error page, and nothing is sent.
		if (!f.isFile())
		{
			response.sendRedirect(request.getContextPath() + "/info/filedownerror.html");
			return;
		}
		String strExt = "";
		if (contentTypeName != null)
		{
			int i = contentTypeName.lastIndexOf('.');
			if (i >= 0)
				strExt = contentTypeName.substring(i);
		}
		// Bytes left after start. Example: a 1000-byte file sent from 200 gives 800, which is the
		// Content-Length sent.
		long lLength = f.length() - start;
		// A null or empty showName falls back to the file's own name.
		if (showName == null || showName.equals(""))
			showName = f.getName();

		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try
		{
			response.setContentType(MimeType.getMimeType(strExt));
			response.setHeader("Content-Disposition",
					new StringBuffer("attachment; filename=\"").append(showName.replace('"', '_')).append("\"").toString());
			response.setHeader("Content-Length", String.valueOf(lLength));
			// All headers are set before the body stream is taken, because they can't change once
			// output has started.
			raf.seek(start);
			OutputStream out = response.getOutputStream();
			byte[] buf = new byte[BUF_SIZE];
			int iRead = 0;
			// Copies to the end of the file in 8 KB chunks. The loop ends when read returns -1.
			while ((iRead = raf.read(buf)) > 0)
				out.write(buf, 0, iRead);
			out.flush();
		}
		finally
		{
			// Runs even when writing to the client fails partway.
			raf.close();
		}
	}
}
