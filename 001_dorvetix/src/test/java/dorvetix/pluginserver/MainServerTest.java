package dorvetix.pluginserver;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the plugin server as the README does and talks its wire protocol. */
public class MainServerTest
{
	private static Process server;
	private static int port;
	/** One result channel for the class: the server hands each result to any open result channel. */
	private static BufferedReader results;

	@BeforeClass
	public static void start() throws Exception
	{
		File dir = Files.createTempDirectory("pluginserver").toFile();
		new File(dir, "log").mkdir();
		// Binds port 0 to get a free port, then frees it so the server can bind it.
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		ss.close();
		FileWriter fw = new FileWriter(new File(dir, "sysconf.properties"));
		// Written to the server's working directory, which becomes user.dir, where SysConf looks
		// for sysconf.properties.
		fw.write("port=" + port + "\nmax_connections=10\nmax_sockets=10\nnet_timeout=60\n");
		fw.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "dorvetix.pluginserver.MainServer")
			.directory(dir).redirectErrorStream(true).start();
		BufferedReader br = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while((line = br.readLine()) != null && !line.startsWith("PluginServer start"));
		assertEquals("PluginServer start successfully!", line);
		Socket ret = new Socket("127.0.0.1", port);
		// The first byte '2' opens a result channel; command channels start with "1\r\n".
		ret.getOutputStream().write('2');
		// readLine throws after 10 s instead of blocking the test forever.
		ret.setSoTimeout(10000);
		results = new BufferedReader(new InputStreamReader(ret.getInputStream()));
	}

	@AfterClass
	public static void stop()
	{
		server.destroy();
	}

	/** Sends the calls on a command channel and reads index -> return code from a result channel. */
	private Map call(String calls, int expected) throws Exception
	{
		Socket cmd = new Socket("127.0.0.1", port);
		OutputStream os = cmd.getOutputStream();
		os.write(("1\r\n" + calls).getBytes());
		os.flush();
		Map r = new HashMap();
		// The 8 s limit is only checked between reads; a read that blocks ends through the 10 s
		// socket timeout.
		long end = System.currentTimeMillis() + 8000;
		while(r.size() < expected && System.currentTimeMillis() < end)
		{
			// A result is four lines: "*", index, return code, and one line that is skipped. Other
			// lines are passed over until a "*" appears.
			if(results.readLine().equals("*"))
			{
				r.put(results.readLine(), results.readLine());
				results.readLine();
			}
		}
		cmd.close();
		return r;
	}

	@Test
	public void runsPluginAndReportsUnknownClass() throws Exception
	{
		Map r = call("*\r\n7\r\ndorvetix.api.TestAction\r\na\r\nb\r\n*\r\n*\r\n8\r\nno.such.Plugin\r\na\r\nb\r\n*\r\n", 2);
		assertEquals("1", r.get("7"));
		assertEquals("0", r.get("8"));
	}

	@Test
	public void malformedCallsAreNotRun() throws Exception
	{
		// sixth line not "*", and a non-numeric index: neither is queued; the well-formed call after them still runs
		Map r = call("*\r\n21\r\ndorvetix.api.TestAction\r\na\r\nb\r\nx\r\n*\r\nabc\r\n**\r\n*\r\n22\r\ndorvetix.api.TestAction\r\na\r\nb\r\n*\r\n", 1);
		assertEquals(1, r.size());
		assertEquals("1", r.get("22"));
	}

	@Test
	public void everyCallOfABurstIsRun() throws Exception
	{
		// more calls than workers: each worker takes a call again as soon as it is back in the pool
		StringBuilder calls = new StringBuilder();
		for(int i = 100; i < 2100; i++)
			calls.append("*\r\n" + i + "\r\ndorvetix.api.TestAction\r\na\r\nb\r\n*\r\n");
		assertEquals(2000, call(calls.toString(), 2000).size());
	}
}
