package dorvetix.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application once per test JVM in an embedded Jetty 9.4, from the real web.xml,
 * on a fresh copy of the shipped mail-server skeleton (target/mailserver, as web.xml names it).
 */
public abstract class WebTestBase
{
	/**
	 * Relative to the working directory of the test JVM.
	 */
	protected static final File MAILSERVER = new File("target/mailserver");
	protected static int port;

	static
	{
		try
		{
			// the sources, also from a test JVM that runs in a working directory of its own
			String base = System.getProperty("basedir", ".");
			// Delete first, so files from an earlier run do not stay in the copy.
			deleteTree(MAILSERVER.toPath());
			copyTree(new File(base, "src/main/mailserver").toPath(), MAILSERVER.toPath());
			// Set before the server starts, so the web application finds the copy.
			System.setProperty("dorvetix.mailserverpath", MAILSERVER.getAbsolutePath());
			// a test JVM of another account mode names a Runnable that sets the copy up before the first request
			if(System.getProperty("dorvetix.test.setup") != null)
				((Runnable)Class.forName(System.getProperty("dorvetix.test.setup")).newInstance()).run();
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			// Loopback only; with no port set a free one is taken, read after start.
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext ctx = new WebAppContext();
			ctx.setContextPath("/");
			ctx.setResourceBase(base + "/src/main/webapp");
			ctx.setDescriptor(base + "/src/main/webapp/WEB-INF/web.xml");
			// The web application takes classes from the test classpath, so tests and servlet
			// share one MailMain and its static fields.
			ctx.setParentLoaderPriority(true);
			ctx.setTempDirectory(new File("target/jetty-test").getAbsoluteFile());
			// The Jasper initializer and an instance manager, without which the embedded server
			// compiles no JSP.
			ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
			server.setHandler(ctx);
			server.start();
			port = connector.getLocalPort();
		}
		catch(Exception e)
		{
			// A failure here makes the class fail to load, so every web test in this JVM fails.
			throw new RuntimeException(e);
		}
	}

	static void deleteTree(Path p) throws Exception
	{
		if(!Files.exists(p))
			return;
		try(Stream s = Files.walk(p))
		{
			// Reverse order puts children before their folder, so each folder is empty when
			// deleted.
			Object[] all = s.sorted(java.util.Comparator.reverseOrder()).toArray();
			for(Object o : all)
				Files.delete((Path)o);
		}
	}

	static void copyTree(Path from, Path to) throws Exception
	{
		try(Stream s = Files.walk(from))
		{
			Object[] all = s.toArray();
			for(Object o : all)
			{
				Path src = (Path)o;
				// Resolved by string, so the relative part joins the target path whatever its file
				// system.
				Path dst = to.resolve(from.relativize(src).toString());
				if(Files.isDirectory(src))
					Files.createDirectories(dst);
				else if(!src.endsWith(".keep"))
					Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** A browser: keeps its session cookie, does not follow redirects. */
	public static class Browser
	{
		String cookie;
		public int status;
		public String location;
		public String body;

		public Browser get(String path) throws Exception
		{
			return send(path, null, null);
		}

		/** Posts form fields given as name, value, name, value... */
		public Browser post(String path, String... fields) throws Exception
		{
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < fields.length; i += 2)
				sb.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			return send(path, "application/x-www-form-urlencoded", sb.toString().getBytes("ISO-8859-1"));
		}

		public Browser send(String path, String contentType, byte[] data) throws Exception
		{
			HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
			// Redirects are not followed, so tests see the status and Location of each answer.
			c.setInstanceFollowRedirects(false);
			if(cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if(data != null)
			{
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				OutputStream os = c.getOutputStream();
				os.write(data);
				os.close();
			}
			status = c.getResponseCode();
			location = c.getHeaderField("Location");
			String setCookie = c.getHeaderField("Set-Cookie");
			if(setCookie != null)
				cookie = setCookie.split(";")[0];
			// For status 400 and up the body is on the error stream; getInputStream would throw.
			InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if(is != null)
			{
				byte[] buf = new byte[8192];
				int n;
				while((n = is.read(buf)) > 0)
					bos.write(buf, 0, n);
				is.close();
			}
			body = bos.toString("UTF-8");
			return this;
		}

		/** Follows the last redirect, relative to the site root. */
		public Browser follow() throws Exception
		{
			// Scheme and host are dropped, so the redirect goes to this test server through get.
			String loc = location.replaceFirst("^https?://[^/]+/", "");
			return get(loc);
		}

		public Browser login(String uid, String domain, String pwd) throws Exception
		{
			return post("mailmain", "type", "login", "uid", uid, "domain", domain, "pwd", pwd);
		}
	}

	/** The resource text of an info key, as xinfo.jsp shows it. */
	protected static String text(String key)
	{
		return MailMain.i18n_resmgr.getDefault("").getString(key);
	}

	/** Puts a mail into uid@root's folder as the mail server stores it: flag 'N', UID, folder header lines. */
	protected static File deliver(String uid, String folder, String name, String mail) throws Exception
	{
		File f = new File(MailMain.s_config.getMailDirPath() + "/root/" + uid + "/Maildir/" + folder, name);
		java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw");
		// Flag byte 'N', then UID 1 as an int in the server's byte order, then the fixed header
		// lines, then the mail.
		raf.writeByte('N');
		dorvetix.util.Util.WriteOSInt(raf, MailMain.s_config.getOSEngian(), 1);
		raf.write("\r\nR\r\n-----\r\n--------\r\n.\r\n".getBytes("US-ASCII"));
		raf.write(mail.getBytes("US-ASCII"));
		raf.close();
		return f;
	}

	/** Posts a multipart form to mailmain?type=type (the form's action): fields as name, value pairs, then one file. */
	protected static Browser upload(Browser b, String type, String file, byte[] data, String... fields) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for(int i = 0; i < fields.length; i += 2)
			bos.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		bos.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file
			+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		bos.write(data);
		bos.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		return b.send("mailmain?type=" + type, "multipart/form-data; boundary=XyZ", bos.toByteArray());
	}

	/** postmaster@root logged in, on the administration page. */
	protected static Browser admin() throws Exception
	{
		Browser b = new Browser().login("postmaster", "root", "postmaster");
		org.junit.Assert.assertTrue(b.location, b.location.endsWith("/maintmain.jsp"));
		return b;
	}

	/**
	 * Unit tests in this JVM (UserSpaceQuotaTest, MessageTest, ...) put MailMain state of their own
	 * in place; each web test gets the server's back. The first web test makes one request, so the
	 * servlet has made its state (after a subclass's static set-up, which may change the settings).
	 */
	private static Object[] serverState;

	@org.junit.Before
	public void restoreServerState() throws Exception
	{
		// One request on first use, so the servlet has made its state; later tests reuse the saved
		// objects.
		if(serverState == null)
		{
			new Browser().get("mailmain?type=index");
			serverState = new Object[] {MailMain.s_config, MailMain.s_sessionadmin, MailMain.s_os};
		}
		// Put back before every test, since unit tests in this JVM replace these static fields.
		MailMain.s_config = (ServerConf)serverState[0];
		MailMain.s_sessionadmin = (SessionAdmin)serverState[1];
		MailMain.s_os = (String)serverState[2];
	}
}
