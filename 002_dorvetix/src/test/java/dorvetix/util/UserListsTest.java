/*
 * Checks that saving a POP3AgentList keeps the uid file of each listed agent and deletes any other
 * uid file beside the list file.
 */
package dorvetix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A user's POP3 agents, saved: the uid files of agents that are gone are deleted.
 */
public class UserListsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pop3Agents() throws Exception
	{
		String file = new File(tmp.getRoot(), "pop3agent.xml").getAbsolutePath();
		// The kept file's name is the agent's username, '@', its server and .lastpop3.uid,
		// matching the agent added below.
		File usedUid = new File(tmp.getRoot(), "joe@pop.b.com.lastpop3.uid");
		File orphanUid = new File(tmp.getRoot(), "old@pop.c.com.lastpop3.uid");
		usedUid.createNewFile();
		orphanUid.createNewFile();

		POP3AgentList pal = new POP3AgentList();
		pal.init(file);
		POP3Agent a = new POP3Agent();
		a.id = "1150000000002";
		a.server = "pop.b.com";
		a.username = "joe";
		pal.alPOP3Agent.add(a);
		pal.save();
		assertTrue(usedUid.exists());
		assertFalse(orphanUid.exists());
	}
}
