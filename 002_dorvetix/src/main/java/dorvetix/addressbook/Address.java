package dorvetix.addressbook;

/**
 * One address-book entry. AddressList reads it from an <address> element and
 * AddressFolder.getAddressXML writes it back.
 */
public class Address {

  /**
   * Every field starts as "", never null, so the writers and matchers get a string even for
   * elements that were never read.
   */
  public String Name = "",
                EmailAddress = "",
                First_name = "",
                Last_name = "",
                Organization = "",
                Department = "",
                Address = "",
                City = "",
                Postalcode = "",
                Telephone = "",
                Mobile = "",
                State_province = "",
                Country = "",
                Employment = "";

  // owner of the book the entry belongs to; null for the public book
  public String domain = null,
                username = null;

  /**
   * "" until an id is given; addAdress assigns one with createId when it is empty.
   */
  public String m_id = "";
  // "public", "domain" or "personal"
  public String m_foldertype = "";

  /**
   * Set by addAdress to the folder the entry is placed in.
   */
  public AddressFolder m_parentFolder = null;
}
