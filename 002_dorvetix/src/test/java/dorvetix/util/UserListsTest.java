package dorvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A user's POP3 agents and SMS phrases, saved and read back.
 */
public class UserListsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pop3Agents() throws Exception
	{
		String file = new File(tmp.getRoot(), "pop3agent.xml").getAbsolutePath();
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
		a.password = "p&<ss>";
		a.port = 995;
		a.moveto = "new";
		a.removemessage = true;
		POP3Agent b = new POP3Agent();
		b.id = "1150000000001";
		b.server = "pop.c.com";
		b.username = "ann";
		pal.alPOP3Agent.add(a);
		pal.alPOP3Agent.add(b);
		pal.save();
		assertTrue(usedUid.exists());
		assertFalse(orphanUid.exists());

		POP3AgentList back = new POP3AgentList();
		back.init(file);
		assertEquals(2, back.alPOP3Agent.size());
		assertEquals("1150000000001", ((POP3Agent) back.alPOP3Agent.get(0)).id);
		POP3Agent r = back.find("1150000000002");
		assertEquals("pop.b.com", r.server);
		assertEquals("joe", r.username);
		assertEquals("p&<ss>", r.password);
		assertEquals(995, r.port);
		assertEquals("new", r.moveto);
		assertTrue(r.removemessage);
		assertEquals(110, back.find("1150000000001").port);
		assertFalse(back.find("1150000000001").removemessage);

		back.del("1150000000002");
		back.save();
		POP3AgentList again = new POP3AgentList();
		again.init(file);
		assertEquals(1, again.alPOP3Agent.size());
		assertNull(again.find("1150000000002"));
	}

	@Test
	public void messagePhrases()
	{
		String file = new File(tmp.getRoot(), "messagephrase.xml").getAbsolutePath();
		MessagePhraseList mpl = new MessagePhraseList();
		mpl.init(file);
		MessagePhrase p2 = new MessagePhrase();
		p2.id = "1150000000002";
		p2.topic = "late";
		p2.content = "Running late, <10 min> & counting";
		MessagePhrase p1 = new MessagePhrase();
		p1.id = "1150000000001";
		p1.topic = "ok";
		p1.content = "OK";
		mpl.alMessagePhrase.add(p2);
		mpl.alMessagePhrase.add(p1);
		mpl.save();

		MessagePhraseList back = new MessagePhraseList();
		back.init(file);
		assertEquals(2, back.alMessagePhrase.size());
		assertEquals("1150000000001", ((MessagePhrase) back.alMessagePhrase.get(0)).id);
		MessagePhrase r = back.find("1150000000002");
		assertEquals("late", r.topic);
		assertEquals("Running late, <10 min> & counting", r.content);
	}
}
