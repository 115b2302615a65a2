/*
 * Writes timestamped lines for one log type to a daily file under the mail server's logs
 * directory. init must run first: it builds the directory path, records today's year, month and
 * day, and opens that day's file in append mode. Each log call drops messages above the current
 * level, then calls changeFile, which reopens the file when the calendar date no longer matches
 * the stored one. Messages go straight to the byte stream, and exception traces go through the
 * PrintWriter wrapped around it.
 */
package dorvetix.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * 类Log : 日志记录器
 */
public class Log {

	/**
	 * Append stream for the currently open daily file; pw wraps it and is used only to print
	 * exception stack traces.
	 */
	FileOutputStream fos;
	PrintWriter pw;
	String log_path = "";
	// 年，月，日
	private int iYear = 0;
	/**
	 * Together with iYear and iDate, this holds the date of the open file, which changeFile
	 * compares with the clock.
	 */
	private int iMonth = 0;
	private int iDate = 0;
	// 级别
	public static int LOG_LEV_ERROR = 1;
	/**
	 * Lower numbers are more severe, and log drops any entry whose level is numerically greater
	 * than curLevel.
	 */
	public static int LOG_LEV_MESSAGE = 2;
	public static int LOG_LEV_LOWLEVEL = 3;
	public static int LOG_LEV_DEBUG = 4;
	public static int LOG_LEV_ALL = 5;

	// 当前日志等级
	private int curLevel = LOG_LEV_ALL;

	public String m_LogType = "";

	///** 日志类型
	//logtype  日志类型，同时作为日志子目录名和文件名前缀
	//return  无 */
	public Log(String logtype) {
		m_LogType = logtype;
	}

	public void init() {
		// Only the last directory is created by mkdir, so the logs directory under the server path
		// must already exist.
		log_path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "logs" + System.getProperty("file.separator") + m_LogType;
		File f = new File(log_path);
		if (!f.exists()) {
			f.mkdir();
		} else {
			if (!f.isDirectory()) {
				// If a plain file already has the directory's name, it is deleted and replaced by
				// a directory.
				f.delete();
				f.mkdir();
			}
		}
		Date now = new Date();
		// Date counts years from 1900 and months from 0, so a getMonth of 0 becomes month 1.
		iYear = now.getYear() + 1900;
		iMonth = now.getMonth() + 1;
		iDate = now.getDate();
		String temp_file = log_path + System.getProperty("file.separator") + m_LogType + iYear + "-" + (Util.formatDateNum(String.valueOf(iMonth))) + "-" + (Util.formatDateNum(String.valueOf(iDate))) + ".log";
		try {
			// Append mode makes a restart on the same day continue the existing file.
			fos = new FileOutputStream(temp_file, true);
			pw = new PrintWriter(fos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	///**
	///	设置日志等级
	///level  设置日志等级
	///*/
	public void setLevel(int i) {
		curLevel = i;
	}

	///**
	///	设置日志等级
	///sLevel  设置日志等级(ERROR,MESSAGE,LOWLEVEL,DEBUG,ALL)
	///return  无
	///*/
	public void setLevel(String sLevel) {
		curLevel = getLevel4String(sLevel);
	}

	/**
	 * Matching is exact and case-sensitive, so "error" or any unknown text falls back to
	 * LOG_LEV_ALL, and a null argument throws NullPointerException.
	 */
	public static int getLevel4String(String sLevel) {
		int iL = LOG_LEV_ALL;
		if (sLevel.equals("ERROR")) {
			iL = LOG_LEV_ERROR;
		} else if (sLevel.equals("MESSAGE")) {
			iL = LOG_LEV_MESSAGE;
		} else if (sLevel.equals("DEBUG")) {
			iL = LOG_LEV_DEBUG;
		} else if (sLevel.equals("LOWLEVEL")) {
			iL = LOG_LEV_LOWLEVEL;
		} else if (sLevel.equals("ALL")) {
			iL = LOG_LEV_ALL;
		} else {
			iL = LOG_LEV_ALL;
		}
		return iL;
	}

	///**
	///更换日志文件，要配合写日志函数  的调用
	///d  日期（未使用，按当前日期判断）
	///return  无
	///*/
	public void changeFile(Date d) {
		// The parameter is ignored, and the current clock decides whether the day has changed.
		Date nowd = new Date();
		if (iYear != (nowd.getYear() + 1900) || iMonth != (nowd.getMonth() + 1) || iDate != (nowd.getDate())) {
			//new file
			iYear = nowd.getYear() + 1900;
			iMonth = nowd.getMonth() + 1;
			iDate = nowd.getDate();
			String temp_file = log_path + SysConts.FILE_SEPARATOR + m_LogType + iYear + "-" + (Util.formatDateNum(String.valueOf(iMonth))) + "-" + (Util.formatDateNum(String.valueOf(iDate))) + ".log";
			try {
				// The writer is closed before its underlying stream, then both are reopened for
				// the new day's file.
				pw.close();
				fos.close();
				fos = new FileOutputStream(temp_file, true);
				pw = new PrintWriter(fos);
			} catch (Exception e) {
			}
		}
	}

	///**
	///写日志函数
	///sSessionId  SessionID
	///iBugNum  BugNumber
	///iLevel  日志的等级
	///	@param msg  日志的内容
	///return  无
	///*/
	public synchronized void log(String sSessionId, int iLevel, int iBugNum, String msg) {
		// With curLevel at MESSAGE (2), a DEBUG (4) entry returns here, while an ERROR (1) entry
		// is written.
		if (iLevel > curLevel) {
			return;
		}
		changeFile(new Date());
		try {
			String time = Util.toLocalDate(new Date());
			// Fields are separated by tabs and the line ends in CRLF, and getBytes uses the
			// platform default charset.
			String strLog = time + "	[" + sSessionId + "]	[" + String.valueOf(iLevel) + "]	[" + String.valueOf(iBugNum) + "]	" + msg + "\r\n";
			fos.write(strLog.getBytes());
		} catch (Exception e) {
		}
	}

	///**
	///写系统错误异常
	///sSessionId  SessionID
	///iBugNum  BugNumber
	///iLevel  日志的等级
	///syserr  系统异常
	/// 无*/

	public synchronized void log(String sSessionId, int iLevel, int iBugNum, Exception syserr) {
		if (iLevel > curLevel) {
			return;
		}
		changeFile(new Date());
		try {
			String time = Util.toLocalDate(new Date());
			String strLog = time + "	[" + sSessionId + "]	[" + String.valueOf(iLevel) + "]	[" + String.valueOf(iBugNum) + "]	";
			fos.write(strLog.getBytes());
			syserr.printStackTrace(pw);
			// pw buffers the trace, so it is flushed before the trailing CRLF is written to fos to
			// keep the output in order.
			pw.flush();
			fos.write("\r\n".getBytes());
		} catch (Exception e) {
		}
	}
}
