/*
 * Stand-in for the mail server's control service (a host this project lacks): lists the smart
 * spam IPs (addresses the mail server treats as spam sources). The stand-in keeps them in the
 * file conf/smartspamip.txt of the mail-server directory, one address per line. The reply has one
 * address per CRLF line.
 */
package dorvetix.control;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GetSmartSpamIP extends Request
{
	int run(File ms, StringBuffer sb) throws IOException
	{
		ArrayList al = read(ms);
		for (int i = 0; i < al.size(); i++)
			sb.append((String)al.get(i)).append("\r\n");
		return 0;
	}

	static File listFile(File ms)
	{
		return new File(new File(ms, "conf"), "smartspamip.txt");
	}

	/**
	 * The stored addresses; an absent file is an empty list.
	 */
	static ArrayList read(File ms) throws IOException
	{
		ArrayList al = new ArrayList();
		File f = listFile(ms);
		if (!f.exists())
			return al;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.length() > 0)
					al.add(line);
			}
		}
		finally
		{
			in.close();
		}
		return al;
	}

	static void write(File ms, ArrayList al) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < al.size(); i++)
			sb.append((String)al.get(i)).append("\r\n");
		FileOutputStream out = new FileOutputStream(listFile(ms));
		try
		{
			out.write(sb.toString().getBytes("ISO-8859-1"));
		}
		finally
		{
			out.close();
		}
	}
}
