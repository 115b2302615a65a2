package dorvetix.web;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorvetix.util.UserAccount;
import dorvetix.util.UserSpace;

/**
 * Quota rules as UserInfo applies them: sizes in bytes against a KB quota, message counts, and
 * negative quotas meaning unlimited.
 */
public class UserSpaceQuotaTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private UserInfo ui;

	@Before
	public void setUp() throws Exception
	{
		MailMain.s_config = new ServerConf();
		MailMain.s_config.conf.put("server.mailserverpath", tmp.getRoot().getAbsolutePath());
		File inbox = new File(MailMain.s_config.getMailDirPath(), "a.com/bob/Maildir/new");
		inbox.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(inbox, "1.msg"));
		fos.write(new byte[100]);
		fos.close();
		ui = new UserInfo();
		ui.domain = "a.com";
		ui.setUid("bob");
		ui.account = new UserAccount();
	}

	@Test
	public void limitedMailbox()
	{
		ui.account.max_mailbox_size = 1;	// KB
		ui.account.max_mailbox_msgs = 2;
		UserSpace us = ui.getUserSpace();
		// The 1 KB quota is reported as 1024 bytes.
		assertEquals(1024, us.iTotalSize_byte);
		assertEquals(100, us.iUsedSize_byte);
		assertEquals(1, us.iMsgNum);

		// 100 used plus 925 is 1025, over 1024, so the check returns 1 and nothing is counted.
		assertEquals(1, ui.WriteUserSpace_check(925, 1));	// 1025 bytes: over the size quota
		// 100 plus 924 is exactly 1024 and is accepted; the size and the message count grow as the
		// next lines show.
		assertEquals(0, ui.WriteUserSpace_check(924, 1));	// exactly 1024 bytes, 2 messages
		us = ui.getUserSpace();
		assertEquals(1024, us.iUsedSize_byte);
		assertEquals(2, us.iMsgNum);
		// With used equal to total, this value is 100; with unlimited quotas the other test gets
		// -1.
		assertEquals(100, us.iPrecUsedSize);
		// Refused with 2, where the size case above gave 1.
		assertEquals(2, us.judgeMore(0, 3));	// a third message
	}

	@Test
	public void negativeQuotaIsUnlimited()
	{
		ui.account.max_mailbox_size = -1;
		ui.account.max_mailbox_msgs = -1;
		// 1 GiB is accepted when both limits are negative.
		assertEquals(0, ui.WriteUserSpace_check(1L << 30, 1));
		UserSpace us = ui.getUserSpace();
		assertEquals(-1, us.iTotalSize);
		assertEquals(-1, us.iPrecUsedSize);
		assertEquals(2, us.iMsgNum);
	}
}
