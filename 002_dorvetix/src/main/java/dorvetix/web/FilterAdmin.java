/*
 * Locates filter XML files under the configured mail directory and loads them into FilterList
 * objects. Each method builds a path from the mail directory, optionally a domain folder and a
 * user folder, and a fixed file name, then calls FilterList.init on it. The auto-forward and
 * auto-reply getters reuse their list methods and return only the first entry.
 */
package dorvetix.web;

import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.util.SysConts;

/**
 * 过滤器管理，用于获取各种特定的过滤器
 * 
 *
 */
public class FilterAdmin {

	/**
	 * 根据指定的邮件域名和用户名、过滤器类型获取过滤器列表
	 * @param strDomain 邮件域名
	 * @param strUserName 用户名，如果过滤器类型为用户过滤器，其值不能为空
	 * @param iType 过滤器类型
	 * @return 过滤器列表
	 */
	public static FilterList getFilterList(
		String strDomain,
		String strUserName,
		int iType) {

		String strFilterFile = "";
		// iType 0 reads <maildir>/filter.xml and 1 reads <maildir>/<domain>/filter.xml. Any other
		// value reads the user file, e.g. iType 2 with domain "example.com" and user "bob" gives
		// <maildir>/example.com/bob/filter.xml. strUserName is used only in that last case.
		if (iType == 0) { //系统过滤器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					"filter.xml").toString();
		} else if (iType == 1) { //域过滤器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					strDomain).append(
					SysConts.FILE_SEPARATOR).append(
					"filter.xml").toString();
		} else { //用户过滤器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					strDomain).append(
					SysConts.FILE_SEPARATOR).append(
					strUserName).append(
					SysConts.FILE_SEPARATOR).append(
					"filter.xml").toString();
		}
		// A new FilterList is built and initialised on each call; nothing is cached between calls.
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;
	}

	/**
	 * 获取系统过滤器列表
	 * @param sFilterType 过滤器类型
	 * @return 系统过滤器列表
	 */
	public static FilterList getSysFilterList(String sFilterType) {
		String strFilterFile = "";
		// A null type counts as "send". Any string other than "send", not only a receive type,
		// selects rcptfilter.xml.
		if (sFilterType == null)
			sFilterType = "send";
		if (sFilterType.equals("send")) { //发送过滤器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					"sendfilter.xml").toString();
		} else { //接收过滤器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					"rcptfilter.xml").toString();
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;
	}

	/**
	 * 获取监视器过滤器列表
	 * @param sFilterType 过滤器类型
	 * @return 监视器过滤器列表
	 */
	public static FilterList getMonitorList(String sFilterType) {
		String strFilterFile = "";
		if (sFilterType == null)
			sFilterType = "send";
		// The selection works as in getSysFilterList, but for the monitor files sendmonitor.xml
		// and rcptmonitor.xml.
		if (sFilterType.equals("send")) { //发送监视器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					"sendmonitor.xml").toString();
		} else { //接收监视器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					"rcptmonitor.xml").toString();
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;
	}

	/**
	 * 获取域过滤器列表
	 * @param strDomain 域名
	 * @param sFilterType 过滤器类型
	 * @return 该域下的过滤器列表
	 */
	public static FilterList getDomainFilterList(
		String strDomain,
		String sFilterType) {
		String strFilterFile = "";
		if (sFilterType == null)
			sFilterType = "send";
		// The domain's own sendfilter.xml or rcptfilter.xml is chosen the same way, e.g. domain
		// "example.com" with a null type gives <maildir>/example.com/sendfilter.xml.
		if (sFilterType.equals("send")) { //域发送过滤器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					strDomain).append(
					SysConts.FILE_SEPARATOR).append(
					"sendfilter.xml").toString();
		} else { //域接收过滤器
			strFilterFile =
				new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
					SysConts.FILE_SEPARATOR).append(
					strDomain).append(
					SysConts.FILE_SEPARATOR).append(
					"rcptfilter.xml").toString();
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;
	}

	/**
	 * 获取该域名下用户的自动转发过滤器
	 * @param strDomain 域名
	 * @param strUserName 用户名
	 * @return 自动转发过滤器
	 */
	public static Filter getAutoForward(String strDomain, String strUserName) {
		FilterList fl = getAutoForwardList(strDomain, strUserName);
		Filter tempFilter = null;
		try {
			// Any exception here, such as an empty list, is swallowed, so the caller gets null
			// when the file holds no filter. Otherwise only the first entry is returned.
			tempFilter = (Filter) fl.alFilter.get(0);
		} catch (Exception e) {
		}
		return tempFilter;
	}

	/**
	 * 获取该域名下用户的自动转发过滤器列表
	 * @param strDomain 域名
	 * @param strUserName 用户名
	 * @return 自动转发过滤器列表
	 */
	public static FilterList getAutoForwardList(
		String strDomain,
		String strUserName) {
		String strFilterFile = "";
		// The per-user autoforward.xml sits in the same <maildir>/<domain>/<user>/ folder as that
		// user's filter.xml.
		strFilterFile =
			new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
				SysConts.FILE_SEPARATOR).append(
				strDomain).append(
				SysConts.FILE_SEPARATOR).append(
				strUserName).append(
				SysConts.FILE_SEPARATOR).append(
				"autoforward.xml").toString();
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;
	}

	/**
	 * 获取该域名下用户的自动回复过滤器列表
	 * @param strDomain 域名
	 * @param strUserName 用户名
	 * @return 自动回复过滤器列表
	 */
	public static FilterList getAutoReplyList(
		String strDomain,
		String strUserName) {
		String strFilterFile = "";
		strFilterFile =
			new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
				SysConts.FILE_SEPARATOR).append(
				strDomain).append(
				SysConts.FILE_SEPARATOR).append(
				strUserName).append(
				SysConts.FILE_SEPARATOR).append(
				"autoreply.xml").toString();
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;
	}

	/**
	 * 获取该域名下用户的自动回复过滤器
	 * @param strDomain 域名
	 * @param strUserName 用户名
	 * @return 自动回复过滤器
	 */
	public static Filter getAutoReply(String strDomain, String strUserName) {
		FilterList fl = getAutoReplyList(strDomain, strUserName);
		Filter tempFilter = null;
		try {
			// As in getAutoForward, null is returned when the list has no first entry.
			tempFilter = (Filter) fl.alFilter.get(0);
		} catch (Exception e) {
		}
		return tempFilter;
	}
}
