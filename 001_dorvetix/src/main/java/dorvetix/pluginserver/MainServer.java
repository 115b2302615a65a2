/*
 * Starts the plugin server. It loads configuration and logging, then installs PluginProcessCommand
 * as the ServerManager's handler. It opens a socket listener on the configured port and starts the
 * dispatcher thread that hands queued calls to worker threads. The static fields keep these shared
 * objects reachable for the life of the process.
 */
package dorvetix.pluginserver;

import java.io.PrintStream;

import dorvetix.common.server.Log;
import dorvetix.common.server.ServerManager;
import dorvetix.common.server.SocketManager;
import dorvetix.common.server.command.ProcessCommand;
import dorvetix.common.util.SysConf;
import dorvetix.pluginserver.command.PluginProcessCommand;
import dorvetix.pluginserver.command.ProcessMainThread;

public class MainServer
{
	public static boolean b_end = false;
	public static ServerManager servermanager = new ServerManager();
	public static SocketManager socketmanager = null;
	public static ProcessCommand process = null;
	public static ProcessMainThread processmainthread = null;
	public static void main(String[] args)
	{
		PrintStream ps_out = System.out;
		try
		{
			ps_out.println("B:200606141310");
			SysConf.init();
			Log.init();

			process = new PluginProcessCommand();
			// The handler is attached before the socket manager is built and started, so it is
			// already set when the listener begins.
			servermanager.m_PC = process;

			socketmanager = new SocketManager(servermanager);
			socketmanager.addSocketServer(SysConf.port);
			socketmanager.start();

			ps_out.println("Starting process threads...");
			processmainthread = new ProcessMainThread();
			processmainthread.start();

			ps_out.println("PluginServer start successfully!");
		}
		catch(Exception e)
		{
			// The trace goes to the saved standard output stream and also to standard error.
			e.printStackTrace(ps_out);
			e.printStackTrace();
			ps_out.println("PluginServer start unsuccessfully!");
			ps_out.println("Please check the error.log.");
		}
	}
}
