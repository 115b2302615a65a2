/*
 * Loads, deletes and measures mail accounts, choosing between a database, an LDAP directory and
 * per-user XML files by the configured authentication type. Each user's files live under the mail
 * directory at <mailDir>/<domain>/<user>. Deletion removes that directory first and then the
 * matching database rows or LDAP entries. Both delete entry points hand "user@domain" strings to
 * the private database and LDAP helpers, which split them at the first "@" and skip malformed
 * entries. Space usage is read from a binary counter file as two integers.
 */
package dorvetix.web;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;

/**
 * <p>
 * Description: 说明 本类用于对UserAccount 对象进行相应的一些操作 以适应多数据库的需求
 * </p>
 */
public class UserAccountAdmin {
    /**
     * 用于从数据库或则文件中取出一个账号 并得到DataBase预存的state或者ModulePath
     * 
     * @param strDomain
     *            域名
     * @param strUserName
     *            用户名
     * @return 含有数据库查询结果的UserAccount对象，出错时为null
     */
    public static UserAccount getUserAccount(String strDomain,
            String strUserName) {
        UserAccount ua = new UserAccount();
        // The module path is built for every backend. For example, mail dir /mail, domain
        // example.com and user bob give /mail/example.com/bob/module.xml.
        String strModulePath = new StringBuffer(String.valueOf(MailMain.s_config
                .getMailDirPath())).append(System.getProperty("file.separator"))
                .append(strDomain).append(System.getProperty("file.separator"))
                .append(strUserName).append(System.getProperty("file.separator"))
                .append("module.xml").toString();
        try {
            // The authentication type picks exactly one initialiser. Any value other than
            // auth-center or LDAP falls through to the file-based branch.
            if (ServerConf.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER) // 是对应的TurboMail 方式
                ua.mysqlInit(strDomain, strUserName, true, strModulePath); // 则进行数据库的查询
            else if (ServerConf.i_AUTHTYPE == Auth.AUTHTYPE_LDAP) { // LDAP 方式
                ua.ldapInit(strDomain, strUserName, true, strModulePath);
            } else { // 对应的是文件的验证方式

                // In file mode, account.xml and profile.xml are read from the same per-user
                // directory as module.xml.
                String strAccountPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
                        System.getProperty("file.separator")).append(strDomain)
                        .append(System.getProperty("file.separator")).append(strUserName)
                        .append(System.getProperty("file.separator")).append("account.xml").toString();
                String strProfilePath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(
                        System.getProperty("file.separator")).append(strDomain)
                        .append(SysConts.FILE_SEPARATOR).append(strUserName).append(SysConts.FILE_SEPARATOR).append(
                                "profile.xml").toString();
                // Only this branch assigns domain and username to the object directly. The
                // mysqlInit and ldapInit calls receive them as arguments instead.
                ua.m_domain = strDomain;
                ua.username = strUserName;
                ua.init(strAccountPath, strProfilePath, strModulePath);
            }
            return ua;
        } catch (Exception e) {
            // Any failure in any backend is printed and turns into a null result, so callers must
            // check for null before using the account.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 此方法用于删除用户由于用户的信息也存放在数据库中,因此也需要处理
     * 
     * @param strDomain
     *            域名
     * @param strUserNames
     *            用户名
     */
    public static void deleteUser(String strDomain, String[] strUserNames) {
        // A null array returns before any directory or backend is touched.
        if (strUserNames == null)
            return;

        String strDomainPathBase = new StringBuffer(String.valueOf(MailMain.s_config
                .getMailDirPath())).append(SysConts.FILE_SEPARATOR).toString();
        String strUserPath = "";
        File f = null;
        int iIndex = -1;
        String strTempUser = "";
        String strTempDomain = "";
        for (int i = 0; i < strUserNames.length; i++) {
            // Each entry is split at its first "@". "bob@" is skipped by the length check, and
            // "@example.com" by the empty-user check. Only the domain inside each entry is used
            // for the path, never the strDomain argument.
            iIndex = strUserNames[i].indexOf("@");
            // 如果没有“@”或者“@”的位置是结尾(这样无domainname了) 直接跳过
            if (iIndex == -1 || (iIndex + 1) == strUserNames[i].length()) {
                continue;
            }
            strTempUser = strUserNames[i].substring(0, iIndex);
            strTempDomain = strUserNames[i].substring(iIndex + 1);
            if (strTempUser.equals("") || strTempDomain.equals("")) {
                continue;
            }
            strUserPath = new StringBuffer(String.valueOf(strDomainPathBase)).append(
                    strTempDomain).append(SysConts.FILE_SEPARATOR).append(
                    strTempUser).toString();
            f = new File(strUserPath);
            try {
                // The user's POP3 lock is held while the directory is removed. An exception here
                // is printed and the loop moves on to the next name.
                UserInfo.LockUserPop3(strTempDomain, strTempUser);
                Util.deleteDir(f); // 删除用户信息
                UserInfo.UnLockUserPop3(strTempDomain, strTempUser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Backend cleanup runs once after all directories, however many per-user deletions failed.
        // The original array is passed on, and the helpers re-parse each entry. In file mode,
        // removing the directory is the whole deletion.
        if (ServerConf.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER) {
            try {
                mysqlDeleteUser(strDomain, strUserNames); // 从数据库中删除用户信息
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ServerConf.i_AUTHTYPE == Auth.AUTHTYPE_LDAP) {
            ldapDeleteUser(strDomain, strUserNames); // 从LDAP中删除用户信息
        }
    }

    /**
     * 此方法用于删除用户由于用户的信息也存放在数据库中,因此也需要处理，与上述方法不同的是用户名中不含域名，且删除时不锁定POP3
     * 
     * @param strDomain
     *            域名
     * @param strUserNames
     *            用户名
     */
    public static void deleteUserFromName(String strDomain,
            String[] strUserNames) {
        if (strUserNames == null)
            return;

        String strDomainPathBase = new StringBuffer(String.valueOf(MailMain.s_config
                .getMailDirPath())).append(SysConts.FILE_SEPARATOR).toString();
        String strUserPath = "";
        File f = null;
        String strTempUser = "";
        String strTempDomain = "";
        String[] strFullNames = new String[strUserNames.length]; // 数据库和LDAP的删除按"用户名@域名"处理
        for (int i = 0; i < strUserNames.length; i++) {
            strTempUser = strUserNames[i];
            strTempDomain = strDomain;
            // The full name is filled in before the empty check. An empty user therefore still
            // yields "@example.com", which the helpers then skip as having no user part.
            strFullNames[i] = new StringBuffer(strTempUser).append("@").append(strTempDomain).toString();
            if (strTempUser.equals("") || strTempDomain.equals("")) {
                continue;
            }
            strUserPath = new StringBuffer(String.valueOf(strDomainPathBase)).append(
                    strTempDomain).append(SysConts.FILE_SEPARATOR).append(
                    strTempUser).toString();
            f = new File(strUserPath);
            try {
                // Unlike deleteUser, no POP3 lock is taken around this removal.
                Util.deleteDir(f); // 删除用户信息
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (ServerConf.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER) {
            try {
                mysqlDeleteUser(strDomain, strFullNames); // 从数据库中删除用户信息
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ServerConf.i_AUTHTYPE == Auth.AUTHTYPE_LDAP) {
            ldapDeleteUser(strDomain, strFullNames); // 从LDAP中删除用户信息
        }
    }

    /**
     * ldapDeleteUser 此方法用于从LDAP中删除用户信息
     * 
     * @param strDomain
     *            域名
     * @param strUserNames
     *            用户名
     */
    private static void ldapDeleteUser(String strDomain, String[] strUserNames) {
        LDAPConnection ld = null;
        // Host, port, admin credentials and base DN all come from the MailMain.m_tmc settings.
        String MY_HOST = MailMain.m_tmc.LDAP_SERVER;
        int MY_PORT = MailMain.m_tmc.LDAP_PORT;
        String MGR_DN = MailMain.m_tmc.LDAP_ADMIN_DN;
        String MGR_PW = MailMain.m_tmc.LDAP_PASSWORD;
        String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
        // A null base DN is treated as empty, so no suffix is appended to the entry DNs.
        if (MY_SEARCHBASE == null)
            MY_SEARCHBASE = "";

        try {
            ld = new LDAPConnection();
            // Connects with LDAP protocol version 3 and binds as the admin DN before any delete.
            ld.connect(3, MY_HOST, MY_PORT, MGR_DN, MGR_PW);

            int iIndex = -1;
            String strTempUser = "";
            String strTempDomain = "";
            String dn = null;
            for (int i = 0; i < strUserNames.length; i++) {
                iIndex = strUserNames[i].indexOf("@");
                // 如果没有“@”或者“@”的位置是结尾(这样无domainname了) 直接跳过
                if (iIndex == -1 || (iIndex + 1) == strUserNames[i].length()) {
                    continue;
                }
                strTempUser = strUserNames[i].substring(0, iIndex);
                strTempDomain = strUserNames[i].substring(iIndex + 1);
                if (strTempUser.equals("") || strTempDomain.equals("")) {
                    continue;
                }

                dn = new StringBuffer("username=").append(strTempUser).append(
                        ",domain=").append(strTempDomain).toString();
                if (!MY_SEARCHBASE.equals(""))
                    dn = new StringBuffer(String.valueOf(dn)).append(",").append(MY_SEARCHBASE)
                            .toString();
                ld.delete(dn);
            }
        }

        catch (Exception ldape) {

            // Any exception, from connecting or from a single delete, ends the whole method at
            // once, so the remaining names in the array are not processed.
            ldape.printStackTrace();
            return;
        }
        // Errors while disconnecting are ignored.
        if (ld != null && ld.isConnected()) {
            try {
                ld.disconnect();
            } catch (LDAPException e) {
                ;
            }
        }

    }

    /**
     * mysqlDeleteUser 该方法用于删除用户信息记录，其中包含了删除用户的账号、配置信息、签名档、组信息
     * 
     * @param strDomain
     *            String
     * @param strUserNames
     *            String[]
     * @throws Exception
     */
    private static void mysqlDeleteUser(String strDomain, String[] strUserNames)
            throws Exception {
        if (strUserNames == null)
            return;

        // 取相应的数据库连接
        Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
        String sql = "";
        int iIndex = -1;
        String strTempUser = "";
        String strTempDomain = "";
        for (int i = 0; i < strUserNames.length; i++) {
            iIndex = strUserNames[i].indexOf("@");
            // 如果没有“@”或者“@”的位置是结尾(这样无domainname了) 直接跳过
            if (iIndex == -1 || (iIndex + 1) == strUserNames[i].length()) {
                continue;
            }
            strTempUser = strUserNames[i].substring(0, iIndex);
            strTempDomain = strUserNames[i].substring(iIndex + 1);
            if (strTempUser.equals("") || strTempDomain.equals("")) {
                continue;
            }
            // Four tables are cleared for each user, each keyed by domain and username. An
            // exception from any delete propagates to the caller, and the statements for the
            // remaining tables and users are not run.
            sql = "delete from account where domain=? and username=?";
            executeDelete(conn, sql, strTempDomain, strTempUser);
            // 以下删除用户配置信息
            sql = "delete from profile where domain=? and username=?";
            executeDelete(conn, sql, strTempDomain, strTempUser);
            // 以下删除用户签名档
            sql = "delete from signature where domain=? and username=?";
            executeDelete(conn, sql, strTempDomain, strTempUser);
            // 以下删除用户组信息
            sql = "delete from tgroup where domain=? and username=?";
            executeDelete(conn, sql, strTempDomain, strTempUser);
        }
        // The connection is closed only after every name has been processed.
        conn.close();
    }

    /**
     * 以参数绑定的方式执行按域名和用户名删除的语句
     */
    private static void executeDelete(Connection conn, String sql,
            String strDomain, String strUserName) throws SQLException {
        // The SQL must have exactly two placeholders, in the order domain then username.
        PreparedStatement stm = conn.prepareStatement(sql);
        try {
            stm.setString(1, strDomain);
            stm.setString(2, strUserName);
            stm.executeUpdate();
        } finally {
            // Closing in finally releases the statement even when executeUpdate throws.
            stm.close();
        }
    }

    /**
     * getUserSpace 用于取得用户的邮件空间占用信息
     * 
     * @param strCFPath
     *            String
     * @return UserSpace
     */
    public static UserSpace getUserSpace(String strCFPath) {
        // These defaults, zero usage and 100 percent unused, are what the caller gets when the
        // counter file is missing or unreadable.
        UserSpace us = new UserSpace();
        us.iTotalSize_byte = 0;
        us.iTotalSize = 0;
        us.iUnusedSize = 0;
        us.iUnusedSize_byte = 0;
        us.iUsedSize = 0;
        us.iPrecUnusedSize = 100;
        us.iPrecUsedSize = 0;
        try {
            RandomAccessFile raf = new RandomAccessFile(strCFPath, "r");
            // The first integer is the number of bytes used, read in the configured byte order.
            // The kilobyte figure uses integer division, so 5120 bytes gives 5 and 1023 bytes
            // gives 0.
            int iTemp = Util.ReadOSInt(raf, MailMain.s_config.getOSEngian()); // 读出已经用掉的字节数
            us.iUsedSize_byte = iTemp;
            us.iUsedSize = iTemp / 1024;
            // The second integer is the message count. If this read fails, the used size is
            // already set but the count is not.
            iTemp = Util.ReadOSInt(raf, MailMain.s_config.getOSEngian());
            us.iMsgNum = iTemp;
            raf.close();

        } catch (Exception e) {

        }
        // All exceptions are swallowed, so the result may be the defaults or a partly filled
        // object.
        return us;
    }
}
