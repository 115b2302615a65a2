/*
 * JUnit tests that build a personal address book for user bob of a.com inside a temporary mail
 * server directory, save it and load it again to check that folders, ids and fields persist. The
 * second test also exports the book to CSV through a column map and imports the file back into a
 * subfolder.
 */
package dorvetix.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class AddressListTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    // A fresh ServerConf whose mail server path is the temporary folder keeps every file the tests
    // write inside it.
    MailMain.s_config = new ServerConf();
    MailMain.s_config.conf.put("server.mailserverpath", tmp.getRoot().getAbsolutePath());
    // Creates the directory of bob under a.com in the mail directory before any book is loaded or
    // saved.
    new File(MailMain.s_config.getMailDirPath(), "a.com/bob").mkdirs();
  }

  /**
   * The id comes from createId of the list under test.
   */
  private static Address addr(AddressList al, String name, String email) {
    Address a = new Address();
    a.m_id = al.createId();
    a.Name = name;
    a.EmailAddress = email;
    return a;
  }

  /**
   * Each call reads the saved book into a new instance, so assertions see only what save wrote.
   */
  private static AddressList load() {
    AddressList al = new AddressList();
    al.init("a.com", "bob", "personal");
    return al;
  }

  @Test
  public void nestedFoldersSurviveSaveAndReload() {
    AddressList al = load();
    assertEquals(0, al.addAddressFolder("/", "friends"));
    // Folders are looked up by name path but added to by full id, so the id is fetched after each
    // add.
    String friends = al.findAddressFolder("/friends").getFullId();
    assertEquals(0, al.addAddressFolder(friends, "school"));
    String school = al.findAddressFolder("/friends/school").getFullId();
    // Spaces and angle brackets in the name check that it survives saving and the name-path
    // lookup.
    Address ann = addr(al, "Ann <A>", "ann@b.com");
    al.addAddress_id(ann, school);
    al.save();

    AddressList back = load();
    AddressFolder f = back.findAddressFolder_id(school);
    assertNotNull(f);
    assertEquals("school", f.m_FolderName);
    assertEquals(school, f.getFullId());
    Address a = back.findAddress("/friends/school/Ann <A>");
    assertNotNull(a);
    assertEquals(ann.m_id, a.m_id);
    assertEquals(a, back.findAddress_idid(ann.m_id, school));
  }

  @Test
  public void csvExportReadsBackThroughTheImport() throws Exception {
    // Pairs of book field and CSV column; Department is mapped but never set, so it must come back
    // empty.
    String map = "name|Name|email|E-mail Address|mobile|Mobile Phone|department|Department";
    AddressList al = load();
    Address top = addr(al, "Top", "top@a.com");
    top.Mobile = "13800000000";
    al.addAddress_id(top, "/");
    al.addAddressFolder("/", "friends");
    al.addAddress_id(addr(al, "Ann", "ann@b.com"), al.findAddressFolder("/friends").getFullId());
    al.save();
    File csv = new File(tmp.getRoot(), "address.csv");
    al.outputOutlook(csv.getAbsolutePath(), "UTF-8", map);

    // import as InAddr does in "add" mode into the folder "friends"
    AddressList in = new AddressList();
    in.initfromOutlookfile("a.com", "bob", csv.getAbsolutePath(), map, "UTF-8");
    // The root entry and the one in friends arrive as one flat list of two.
    assertEquals(2, in.alAddress.size());
    AddressList book = load();
    AddressFolder target = book.findAddressFolder_id(book.findAddressFolder("/friends").getFullId());
    // Puts the imported entries into target, a folder of book, which book.save then writes.
    in.addAdress(target);
    book.save();

    AddressList back = load();
    AddressFolder friends = back.findAddressFolder("/friends");
    // Ann already there plus two imports, one of them a second Ann, gives 3.
    assertEquals(3, friends.alAddress.size());
    Address t = back.findAddress("/friends/Top");
    assertEquals("top@a.com", t.EmailAddress);
    assertEquals("13800000000", t.Mobile);
    assertEquals("", t.Department);
  }
}
