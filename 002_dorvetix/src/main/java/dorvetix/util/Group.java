/*
 * Holds the group settings of one account and moves them between three stores: an XML file (init,
 * save), the account's LDAP entry (ldapInit, ldapSave) and the tgroup table (mysqlInit,
 * mysqlSave). Each pair reads and writes the same five string fields, realname, receivecond,
 * remaincopy, replacercpt and users. init sets only groupfile, while ldapInit and mysqlInit set
 * domain and username; ldapSave and mysqlSave key the record on domain and username, so those must
 * be set before either save.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModificationSet;

import dorvetix.web.MailMain;

/**
 * The group data of a group account (usertype "G"). Kept, like the rest of the account, in
 * the user directory (group.xml), in the table tgroup, or on the user's LDAP entry.
 */
public class Group {
	public String groupfile = "";
	public String username = "";
	public String domain = "";
	public String realname = "";
	public String receivecond = "";
	public String remaincopy = "";	// "true"/"false"
	public String replacercpt = "";	// "true"/"false"
	public String users = "";

	public void init(String filename) throws Exception {
		groupfile = filename;
		ConfParam tempCF = new ConfParam();
		// Like UserProfile, a missing file leaves the defaults.
		if (tempCF.Open(filename) > 0)
			return;
		// Each element missing from the file reads as "".
		realname = tempCF.GetParamString("group.realname");
		receivecond = tempCF.GetParamString("group.receivecond");
		remaincopy = tempCF.GetParamString("group.remaincopy");
		replacercpt = tempCF.GetParamString("group.replacercpt");
		users = tempCF.GetParamString("group.users");
	}

	/**
	 * Declared to throw: unlike CertList.save and CustomMessageList.save, a write failure reaches
	 * the caller.
	 */
	public void save() throws Exception {
		File f = new File(groupfile);
		// The file is deleted and recreated because RandomAccessFile in "rw" mode does not cut off
		// an existing longer file.
		f.delete();
		f.createNewFile();
		RandomAccessFile raf = new RandomAccessFile(groupfile, "rw");
		StringBuffer sbContent = new StringBuffer();
		// The header names the charset the text is encoded with below, so ConfParam.Open decodes
		// it the same way.
		sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sbContent.append("<group>\r\n");
		sbContent.append("   <realname>").append(Util.htmlspecialchars(realname, false, false)).append("</realname>\r\n");
		sbContent.append("   <receivecond>").append(Util.htmlspecialchars(receivecond, false, false)).append("</receivecond>\r\n");
		sbContent.append("   <remaincopy>").append(Util.htmlspecialchars(remaincopy, false, false)).append("</remaincopy>\r\n");
		sbContent.append("   <replacercpt>").append(Util.htmlspecialchars(replacercpt, false, false)).append("</replacercpt>\r\n");
		sbContent.append("   <users>").append(Util.htmlspecialchars(users, false, false)).append("</users>\r\n");
		sbContent.append("</group>\r\n");
		raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
		raf.close();
	}

	// findAttrs is the user's own entry, read by UserAccount.ldapInit.
	public void ldapInit(String domain, String username, LDAPAttributeSet findAttrs) throws Exception {
		this.domain = domain;
		this.username = username;
		realname = Util.getLDAPValue(findAttrs, "realname");
		receivecond = Util.getLDAPValue(findAttrs, "receivecond");
		remaincopy = Util.getLDAPValue(findAttrs, "remaincopy");
		replacercpt = Util.getLDAPValue(findAttrs, "replacercpt");
		users = Util.getLDAPValue(findAttrs, "users");
	}

	// With ld null a connection is opened with the admin credentials and closed again.
	public void ldapSave(LDAPConnection ld) throws Exception {
		boolean bMyCreateConnection = false;
		if (ld == null) {
			ld = new LDAPConnection();
			// Connects with LDAP protocol version 3 and binds as the admin DN.
			ld.connect(3, MailMain.m_tmc.LDAP_SERVER, MailMain.m_tmc.LDAP_PORT,
					MailMain.m_tmc.LDAP_ADMIN_DN, MailMain.m_tmc.LDAP_PASSWORD);
			bMyCreateConnection = true;
		}
		try {
			String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
			if (MY_SEARCHBASE == null)
				MY_SEARCHBASE = "";
			// Builds the entry's DN from the account keys, e.g. username "team", domain
			// "example.com" and base "dc=mail" give "username=team,domain=example.com,dc=mail";
			// with no base the last part is left out.
			String dn = new StringBuffer("username=").append(username).append(",domain=").append(domain).toString();
			if (!MY_SEARCHBASE.equals(""))
				dn = new StringBuffer(dn).append(",").append(MY_SEARCHBASE).toString();
			LDAPModificationSet mods = new LDAPModificationSet();
			Util.modifyLDAPValue(mods, "realname", realname);
			Util.modifyLDAPValue(mods, "receivecond", receivecond);
			Util.modifyLDAPValue(mods, "remaincopy", remaincopy);
			Util.modifyLDAPValue(mods, "replacercpt", replacercpt);
			Util.modifyLDAPValue(mods, "users", users);
			ld.modify(dn, mods);
		} finally {
			// Only a connection opened here is closed; a caller's connection stays open. An error
			// on disconnect is dropped so it cannot replace an exception thrown by modify.
			if (bMyCreateConnection && ld.isConnected()) {
				try {
					ld.disconnect();
				} catch (LDAPException e) {
				}
			}
		}
	}

	public void mysqlInit(String domain, String username) throws Exception {
		this.domain = domain;
		this.username = username;
		// The connection comes from the JDBC driver registered for this URL and is closed in
		// finally even when the query fails.
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try {
			String sql = "select realname,receivecond,remaincopy,replacercpt,users from tgroup where domain=? and username=?";
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, domain);
			stm.setString(2, username);
			ResultSet rs = stm.executeQuery();
			// With no row the fields keep the values they had before the call.
			if (rs.next()) {
				realname = notNull(rs.getString("realname"));
				receivecond = notNull(rs.getString("receivecond"));
				remaincopy = notNull(rs.getString("remaincopy"));
				replacercpt = notNull(rs.getString("replacercpt"));
				users = notNull(rs.getString("users"));
			}
			rs.close();
			stm.close();
		} finally {
			conn.close();
		}
	}

	public void mysqlSave() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try {
			PreparedStatement stm = conn.prepareStatement("select domain from tgroup where domain=? and username=?");
			stm.setString(1, domain);
			stm.setString(2, username);
			ResultSet rs = stm.executeQuery();
			// A select first decides between insert and update, so the row for domain and username
			// is created on the first save and updated on later ones.
			boolean bNew = !rs.next();
			rs.close();
			stm.close();

			PreparedStatement ps = null;
			if (bNew) {
				ps = conn.prepareStatement("insert into tgroup(domain,username,realname,receivecond,remaincopy,replacercpt,users) values(?,?,?,?,?,?,?)");
				ps.setString(1, domain);
				ps.setString(2, username);
				ps.setString(3, realname);
				ps.setString(4, receivecond);
				ps.setString(5, remaincopy);
				ps.setString(6, replacercpt);
				ps.setString(7, users);
			} else {
				ps = conn.prepareStatement("update tgroup set realname=?,receivecond=?,remaincopy=?,replacercpt=?,users=? where domain=? and username=?");
				ps.setString(1, realname);
				ps.setString(2, receivecond);
				ps.setString(3, remaincopy);
				ps.setString(4, replacercpt);
				ps.setString(5, users);
				ps.setString(6, domain);
				ps.setString(7, username);
			}
			ps.executeUpdate();
			ps.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * SQL NULL columns become "", so fields read from a row are never null.
	 */
	private static String notNull(String s) {
		return s == null ? "" : s;
	}
}
