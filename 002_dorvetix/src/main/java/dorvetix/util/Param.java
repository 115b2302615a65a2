/*
 * Represents one element of a parsed config tree: its element and parameter names, value,
 * attributes, child Params and a link to its parent.
 */
package dorvetix.util;

import java.util.ArrayList;
import java.util.Hashtable;

public class Param
{

    public String ElementName;
    public String ParamName;
    public String ParamValue;
    public Hashtable Attributes;
	public ArrayList alSubParam;
    public int m_iLevel;
    public int m_iCurNum;
    public Param m_ParentParam;

   public Param()
    {
        ElementName = "";
        ParamName = "";
        ParamValue = "";
        Attributes = new Hashtable();
        alSubParam     = new ArrayList();
        m_iLevel = 0;
        m_iCurNum = 0;
        m_ParentParam = null;
    }

   public String getAttribte(String AttrName)
    {
        return (String)Attributes.get(AttrName);
    }

   /**
    * Returns the nearest Param whose ParamName equals pn, starting with this one and walking up
    * through m_ParentParam, or null past the root.
    */
   public Param getParam(String pn)
    {
        if(ParamName.equals(pn))
            return this;
        if(m_ParentParam == null)
            return null;
        else
            return m_ParentParam.getParam(pn);
    }
}
