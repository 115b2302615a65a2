/*
 * Runs a full backup cycle through the admin jobs. It backs up a domain that holds a mail file and
 * a signature, checks the zip entry names, downloads the zip, uploads it under a new name, deletes
 * the domain and restores it from the upload. A second backup of the net disk alone checks that
 * files uploaded into a user's net-disk folders are included. The test ends by deleting a backup
 * and refusing a restore whose file name leads outside the backup folder.
 */
package dorvetix.web;

import static dorvetix.web.DomainUserAdminTest.admin;
import static dorvetix.web.DomainUserAdminTest.assertInfo;
import static dorvetix.web.DomainUserAdminTest.newDomain;
import static dorvetix.web.DomainUserAdminTest.newUser;
import static dorvetix.web.DomainUserAdminTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * A5 as postmaster@root: make a backup of the domains, download it, upload it again, restore it
 * and delete it.
 */
public class BackupAdminTest extends WebTestBase
{
	/**
	 * Wraps data as the only file field of a multipart/form-data body. The boundary XyZ must match
	 * the one sent in the Content-Type header.
	 */
	private static byte[] multipart(String field, String filename, byte[] data) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + filename
			+ "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
		bos.write(data);
		bos.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		return bos.toByteArray();
	}

	@Test
	public void backupDownloadUploadRestoreDelete() throws Exception
	{
		Browser b = admin();
		newDomain(b, "d6.a1.test", "-1");
		newUser(b, "d6.a1.test", "dan", "-1");
		File home = new File(MAILSERVER, "accounts/d6.a1.test/dan");
		File mail = new File(home, "Maildir/new/7.eml");
		File sign = new File(home, "signature.xml");
		Files.write(mail.toPath(), "Subject: kept\r\n\r\nbody\r\n".getBytes("UTF-8"));
		Files.write(sign.toPath(), "<?xml encoding=\"UTF-8\"?>\r\n<signature>\r\n   <sign name=\"work\">\r\nDan at work\r\n   </sign>\r\n</signature>\r\n".getBytes("UTF-8"));

		// With mail and address set, the zip is expected to hold the mail file, the domain's
		// domains.xml and the postmaster's account.xml, each named relative to the accounts
		// folder.
		b.post("mailmain", "type", "mnewbackup", "filename", "a1.zip", "mail", "true", "address", "true");
		assertInfo(b, "info.backupsus");
		File zip = new File(MAILSERVER, "backup/a1.zip");
		List<String> names = new ArrayList<String>();
		try(ZipFile zf = new ZipFile(zip))
		{
			for(Object e : Collections.list(zf.entries()))
				names.add(e.toString());
		}
		assertTrue(names.toString(), names.contains("d6.a1.test/dan/Maildir/new/7.eml") && names.contains("d6.a1.test/domains.xml")
			&& names.contains("root/postmaster/account.xml"));
		// Reusing a file name is refused.
		assertInfo(b.post("mailmain", "type", "mnewbackup", "filename", "a1.zip", "mail", "true"), "info.backupexist");

		// the net disk without the mail contents: the files in the net-disk folders are kept too
		b.post("mailmain", "type", "msaveuser", "subtype", "new", "domain", "d6.a1.test", "username", "eve", "password", "pw-eve",
			"usertype", "U", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "-1", "max_mailbox_msgs", "-1",
			"fm_enable", "true", "fm_size", "1");
		Browser eve = new Browser().login("eve", "d6.a1.test", "pw-eve");
		upload(eve, "file_upload", "plan.txt", "plan".getBytes("UTF-8"), "curpath", "/");
		assertTrue(eve.location, eve.location.endsWith("/info/fileuploadsus.html"));
		assertInfo(b.post("mailmain", "type", "mnewbackup", "filename", "a2.zip", "netdisk", "true"), "info.backupsus");
		try(ZipFile zf = new ZipFile(new File(MAILSERVER, "backup/a2.zip")))
		{
			// The uploaded file is expected under the user's file/root folder, with a name made
			// only of digits.
			assertTrue(Collections.list(zf.entries()).stream().anyMatch(e -> e.getName().matches("d6\\.a1\\.test/eve/file/root/\\d+")));
		}

		byte[] saved = Files.readAllBytes(zip.toPath());
		b.get("mailmain/a1.zip?type=gbp");
		assertEquals(200, b.status);
		// Every zip file opens with PK, so the download is the archive itself.
		assertTrue(b.body.startsWith("PK") && b.body.contains("d6.a1.test/dan/Maildir/new/7.eml"));

		b.send("mailmain?type=muploadbackup", "multipart/form-data; boundary=XyZ", multipart("file", "up.zip", saved));
		assertInfo(b, "info.uploadbackupsus");
		assertArrayEquals(saved, Files.readAllBytes(new File(MAILSERVER, "backup/up.zip").toPath()));

		mail.delete();
		sign.delete();
		b.get("maintdeldomain.jsp?domain=d6.a1.test");
		assertFalse(home.exists());
		// Restore reads the uploaded copy, which checks the download, upload and restore path end
		// to end.
		b.post("mailmain", "type", "mrestorebackup", "filename", "up.zip");
		assertInfo(b, "info.restoresus");
		assertTrue(mail.exists() && read("conf/domains.xml").contains("NAME=\"d6.a1.test\""));
		assertTrue(read("accounts/d6.a1.test/dan/signature.xml").contains("Dan at work"));
		// The signature must land inside the account folder, not at a path made by gluing the user
		// name to the file name.
		assertFalse(new File(MAILSERVER, "accounts/dansignature.xml").exists());
		assertTrue(new Browser().login("dan", "d6.a1.test", "pw-dan").location.endsWith("/main.jsp"));

		b.get("maintdelbackup.jsp?filename=a1.zip");
		assertInfo(b, "info.delsuccess");
		assertFalse(zip.exists());
		// A name that climbs out of the backup folder must be refused.
		assertInfo(b.post("mailmain", "type", "mrestorebackup", "filename", "../conf/server.xml"), "info.restorefail");
	}
}
