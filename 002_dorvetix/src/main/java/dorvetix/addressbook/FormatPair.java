package dorvetix.addressbook;

/**
 * One pair of an address-book column map "field|output|field|output...": the address field
 * name and the column title used in CSV files.
 */
public class FormatPair {
  /**
   * m_FieldName must be a name getFieldValue knows, or the pair gives no column.
   */
  public String m_FieldName = "",
                m_OutputName = "";
}
