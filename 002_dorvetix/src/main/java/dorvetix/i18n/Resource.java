package dorvetix.i18n;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import dorvetix.util.SysConts;

/**
 * One language pack (a properties file), or resource.conf itself, see ResourceManager.
 */
public class Resource
{
	public Properties m_prop = new Properties();

	/**
	 * Locale part of the pack's resource.conf entry, "" when there is none.
	 */
	public String m_DefaultLang = "";
	public String m_Key = "";
	public String m_ShowName = "";

	/**
	 * Reads key=value lines in the charset of the settings files (native2ascii escapes work as well).
	 */
	public void load(String filename) throws Exception
	{
		FileInputStream fis = new FileInputStream(filename);
		try
		{
			// A Reader with the settings charset is used because load(InputStream) would read the
			// bytes as ISO-8859-1.
			m_prop.load(new InputStreamReader(fis, SysConts.New_FileCharSet));
		}
		finally
		{
			fis.close();
		}
	}

	/**
	 * Returns "" when the key is absent.
	 */
	public String getString(String key)
	{
		// Never null: a missing key and an empty value both give "".
		return m_prop.getProperty(key, "");
	}
}
