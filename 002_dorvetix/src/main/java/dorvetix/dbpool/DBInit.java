package dorvetix.dbpool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;

/**
 * Sets up the database used when USER_AUTH_TYPE is AUTHCENTER. The data classes ask
 * DriverManager for POOL_URL; init registers a driver for that URL which hands out connections to
 * the database named by the DBAUTH settings of server.xml (DB_DRIVER, DB_URL, DB_USER,
 * DB_PASSWORD). The settings' driver class is loaded by name, so it only has to be on the runtime
 * classpath. Every connection is a fresh one and the callers close it; no connections are kept.
 */
public class DBInit
{
	public static final String POOL_URL = "jdbc:mellson:dbpool:tm";

	/**
	 * Loads the configured JDBC driver and registers the pool driver. Called by MailMain once the
	 * settings are read into MailMain.m_tmc.
	 */
	public static void init() throws Exception
	{
		TMConfig tmc = MailMain.m_tmc;
		// Loading the class lets the driver register itself with DriverManager.
		Class.forName(tmc.DB_DRIVER);
		// Must run before any getConnection(POOL_URL). Each call registers another PoolDriver.
		DriverManager.registerDriver(new PoolDriver(tmc.DB_URL, tmc.DB_USER, tmc.DB_PASSWORD));
	}

	/**
	 * Opens one connection through the pool URL and closes it; throws if the database can't be
	 * reached.
	 */
	public static void test() throws Exception
	{
		// Works only after init has registered the pool driver.
		Connection conn = DriverManager.getConnection(POOL_URL);
		conn.close();
	}

	static class PoolDriver implements Driver
	{
		private String m_url, m_user, m_password;

		PoolDriver(String url, String user, String password)
		{
			m_url = url;
			m_user = user;
			m_password = password;
		}

		public Connection connect(String url, Properties info) throws SQLException
		{
			// null tells DriverManager this driver does not take the URL, so it tries the next
			// one.
			if (!acceptsURL(url))
				return null;
			// The caller's info is ignored; the configured URL and credentials are always used.
			// This calls back into DriverManager, which only stops because DB_URL differs from
			// POOL_URL.
			return DriverManager.getConnection(m_url, m_user, m_password);
		}

		public boolean acceptsURL(String url)
		{
			return POOL_URL.equals(url);
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
		{
			// No connection properties are offered.
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion()
		{
			return 1;
		}

		public int getMinorVersion()
		{
			return 0;
		}

		public boolean jdbcCompliant()
		{
			return false;
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException
		{
			// java.util.logging is not supported by this driver.
			throw new SQLFeatureNotSupportedException();
		}
	}
}
