package dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorvetix.filter.Action;
import dorvetix.filter.Cond;
import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.networkcontrol.ControlItem;
import dorvetix.networkcontrol.ControlItemList;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileSet;
import dorvetix.oa.file.TPath;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * The settings lists written by save() read back the same through init().
 */
public class SavedListsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp()
	{
		MailMain.s_config = new ServerConf();
		MailMain.s_config.conf.put("server.mailserverpath", tmp.getRoot().getAbsolutePath());
		new File(tmp.getRoot(), "conf").mkdirs();
	}

	@Test
	public void filterList()
	{
		String file = new File(tmp.getRoot(), "filter.xml").getAbsolutePath();
		FilterList fl = new FilterList();
		fl.init(file);
		for (int i = 0; i < 2; i++)
		{
			Filter f = new Filter();
			f.Name = "f" + i;
			f.Id = "id" + i;
			f.bContinue = i == 0;
			Cond c = new Cond();
			c.CondType = "subject";
			c.CondCond = "include";
			c.CondContent = "a & <b>";
			f.alCond.add(c);
			Action a = new Action();
			a.ActionName = "moveto";
			a.ActionContent = "spam" + i;
			f.alAction.add(a);
			fl.alFilter.add(f);
		}
		fl.moveId("id1", -1);
		fl.save();

		FilterList back = new FilterList();
		back.init(file);
		assertEquals(2, back.alFilter.size());
		Filter f = (Filter) back.alFilter.get(0);
		assertEquals("id1", f.Id);
		assertFalse(f.bContinue);
		assertEquals("a & <b>", f.getCond("subject").CondContent);
		assertEquals("spam1", f.getAction("moveto").ActionContent);
		assertEquals("id0", ((Filter) back.alFilter.get(1)).Id);
	}

	@Test
	public void virtualDomains()
	{
		VirtualDomains vds = new VirtualDomains();
		vds.init();
		VirtualDomain vd = new VirtualDomain();
		vd.virtualname = "mail.b.com";
		vd.realname = "a.com";
		vds.alDomains.add(vd);
		vds.save();

		VirtualDomains back = new VirtualDomains();
		back.init();
		assertEquals("a.com", back.findDomain("mail.b.com").realname);
	}

	@Test
	public void controlItemList()
	{
		String file = new File(tmp.getRoot(), "conf/smtp_networkcontrol.xml").getAbsolutePath();
		ControlItemList cil = new ControlItemList();
		cil.init(file);
		ControlItem ci = new ControlItem();
		ci.m_Index = 2;
		ci.m_Name = "deny";
		ci.m_Id = "c1";
		ci.m_bEnable = false;
		ci.m_CondType = "ip";
		ci.m_bInclude = false;
		ci.m_Cond = "10.0.0.1";
		ci.m_ActionType = "reject";
		ci.m_Action = "550";
		cil.alControlItem.add(ci);
		ControlItem ci2 = new ControlItem();
		ci2.m_Index = 1;
		ci2.m_Id = "c2";
		cil.alControlItem.add(0, ci2);
		cil.save();

		ControlItemList back = new ControlItemList();
		back.init(file);
		assertEquals("c2", ((ControlItem) back.alControlItem.get(0)).m_Id);
		ControlItem b = back.findId("c1");
		assertEquals("deny", b.m_Name);
		assertFalse(b.m_bEnable);
		assertFalse(b.m_bInclude);
		assertEquals("10.0.0.1", b.m_Cond);
		assertEquals("ip", b.m_CondType);
		assertEquals("reject", b.m_ActionType);
		assertEquals("550", b.m_Action);
		assertEquals(ci.m_ModifyTime, b.m_ModifyTime);
	}

	@Test
	public void tFileSet() throws Exception
	{
		File userFile = new File(MailMain.s_config.getMailDirPath(), "a.com/bob/file");
		new File(userFile, "root").mkdirs();
		String store = new File(userFile, "fileset.xml").getAbsolutePath();
		TFileSet fs = new TFileSet();
		fs.init(store);
		assertEquals(0, fs.addPath("a.com", "bob", "/", "docs"));
		String docs = "/" + ((TPath) fs.m_RootPath.alPath.get(0)).id;
		Thread.sleep(2);
		assertEquals(0, fs.addPath("a.com", "bob", docs, "old & new"));
		TPath sub = (TPath) fs.findPath(docs, "path").alPath.get(0);
		assertTrue(new File(userFile, "root/docs/old & new").isDirectory());
		TFile tf = new TFile();
		tf.id = "123";
		tf.name = "report <1>.txt";
		tf.length = 42;
		sub.alFile.add(tf);
		TFile top = new TFile();
		top.id = "9";
		top.name = "top.txt";
		top.m_ParentPath = fs.m_RootPath;
		fs.m_RootPath.alFile.add(top);
		fs.save();

		TFileSet back = new TFileSet();
		back.init(store);
		String subPath = docs + "/" + sub.id;
		assertEquals("old & new", back.findPath(subPath, "path").name);
		TFile b = back.findFile(subPath + "/123");
		assertNotNull(b);
		assertEquals("report <1>.txt", b.name);
		assertEquals(42, b.length);
		assertEquals("top.txt", back.findFile("/9").name);
		assertEquals(new File(userFile, "root/docs/old & new/123").getAbsolutePath(),
				new File(b.getRealPath("a.com", "bob")).getAbsolutePath());
	}
}
