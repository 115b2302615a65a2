/*
 * Holds the network control rules read from an XML config file as a list of ControlItem objects,
 * and writes them back. init parses each control element's attributes and its action and cond
 * children, then sorts the list. find and findId look rules up, and moveId swaps a rule with a
 * neighbour. save rewrites the whole file from the list in its current order, so positions changed
 * by moveId become the saved index values. ControlFileName is set by init and is the file save
 * writes to, so init must run before save.
 */
package dorvetix.networkcontrol;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class ControlItemList
{
	public String ControlFileName = "";                            //网络管理规则的文件名称
	public ArrayList alControlItem = new ArrayList();             //所有的网络管理规则列表

	public ControlItemList()
	{

	}

	public void init(String filename)
	{
		// Stored before the file is opened, so save still targets this file even when it could not
		// be read and the list stayed empty.
		ControlFileName = new String(filename);

		ConfParam tempCF = new ConfParam();
   		// A result of 1 is treated as failure: init returns with the list unchanged and unsorted.
   		if(tempCF.Open(filename)==1)
   			return;

   		Vector vParam = tempCF.GetParamVt("network_control.control");
   		Enumeration enumParam = vParam.elements();
   		Param tempParam=null;
   		ControlItem tempCI=null;

      String strTemp = "";
      Param subParam = null,subsubParam=null;

   		while(enumParam.hasMoreElements())
   		{
   			tempParam = (Param)enumParam.nextElement();
        		tempCI = new ControlItem();

        		// Rules default to enabled; only an enable attribute equal to false, in any letter
        		// case, turns one off.
        		tempCI.m_bEnable = true;

        		strTemp = tempParam.getAttribte("index");
        		try
        		{
        			tempCI.m_Index = Integer.parseInt(strTemp);
        		}catch(Exception e)
        		{
        			// A missing or non-numeric index falls back to 1000.
        			tempCI.m_Index = 1000;
        		}

        		strTemp = tempParam.getAttribte("name");
			if(strTemp!=null)
	       		tempCI.m_Name = new String(strTemp);
			
			strTemp = tempParam.getAttribte("id");
   			if(strTemp!=null)
   			    tempCI.m_Id = new String(strTemp);

        		strTemp = tempParam.getAttribte("enable");
        		if(strTemp!=null)
        		{
   				if(strTemp.toLowerCase().equals("false"))
   					tempCI.m_bEnable = false;
   				else
   					tempCI.m_bEnable = true;
        		}

        		strTemp = tempParam.getAttribte("modifytime");
        		try
        		{
        			// modifytime is read as milliseconds since the epoch; a missing or bad value
        			// becomes the time of loading.
        			tempCI.m_ModifyTime = new Date(Long.valueOf(strTemp).longValue());
        		}catch(Exception e)
        		{
        			tempCI.m_ModifyTime = new Date();
        		}

        		int iSize = tempParam.alSubParam.size();

        		// Children are scanned in order, so a second action or cond overwrites what the
        		// first set; other child names are ignored.
        		for(int k=0;k<iSize;k++)
        		{
        			subParam = (Param)tempParam.alSubParam.get(k);
        			if(subParam.ElementName.equals("action"))
        			{
        				strTemp = subParam.getAttribte("type");
        				tempCI.m_ActionType = strTemp;

        				tempCI.m_Action = subParam.ParamValue;

        			}else if(subParam.ElementName.equals("cond"))
        			{
        				strTemp = subParam.getAttribte("type");
        				tempCI.m_CondType = strTemp;

        				// Only the first child of cond counts: its element name picks include or
        				// exclude, with any name other than exclude meaning include, and its text
        				// becomes the condition.
        				if(subParam.alSubParam.size()>0)
        				{
        					subsubParam = (Param)subParam.alSubParam.get(0);
        					strTemp = new String(subsubParam.ElementName);

        					if(strTemp!=null&&strTemp.equals("exclude"))
        						tempCI.m_bInclude = false;
        					else
        						tempCI.m_bInclude = true;

        					tempCI.m_Cond = new String(subsubParam.ParamValue);
        				}
        			}
        		}

       		alControlItem.add(tempCI);
   		}

   		// The order after init comes from ControlItemComparator, not from the order in the file.
   		ControlItemComparator ftc = new ControlItemComparator();
		Collections.sort(alControlItem, ftc);

	}

	//根据名称查找某个网络管理规则
	public ControlItem find(String Name)
	{
		int iSize = alControlItem.size();
		ControlItem tempCI = null;

		for(int k=0;k<iSize;k++)
		{
			tempCI = (ControlItem)alControlItem.get(k);
			// Only the stored name is lowercased, so an argument containing upper-case letters
			// never matches; the first match in list order is returned.
			if(tempCI.m_Name.toLowerCase().equals(Name))
				return tempCI;
		}
		return null;
	}

	public ControlItem findId(String Id)
	{
		int iSize = alControlItem.size();
		ControlItem tempCI = null;

		for(int k=0;k<iSize;k++)
		{
			tempCI = (ControlItem)alControlItem.get(k);
			// Exact, case-sensitive comparison; the first rule with this id is returned, or null
			// if none has it.
			if(tempCI.m_Id.equals(Id))
				return tempCI;
		}
		return null;
	}

	public void save()
	{
		try
		{
			File f = new File(ControlFileName);
			// The old file is deleted and recreated, then filled in a single write, so none of its
			// old content remains.
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(ControlFileName,"rw");

			StringBuffer sbContent = new StringBuffer();
			sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
			sbContent.append("<network_control>\r\n");

			ControlItem tempCI = null;
			int iSize = alControlItem.size();

			for(int k=0;k<iSize;k++)
			{
				tempCI = (ControlItem)alControlItem.get(k);
				// The index attribute is the list position k, not the stored m_Index, so the saved
				// rules are numbered 0, 1, 2 and so on in their current order.
				sbContent.append(new StringBuffer("   <control name=\"").append(tempCI.m_Name).append("\"  index=\"").append(String.valueOf(k)).append("\" enable=\"").append(Util.getStr4Bool(tempCI.m_bEnable)).append("\" id=\"").append(tempCI.m_Id).append("\" modifytime=\"").append(String.valueOf(tempCI.m_ModifyTime.getTime())).append("\" >\r\n").toString());
				sbContent.append(new StringBuffer("       <cond type=\"").append(tempCI.m_CondType).append("\">\r\n").toString());

				// m_bInclude picks the element name wrapped around the condition text, matching
				// how init reads it back.
				if(tempCI.m_bInclude)
					sbContent.append("       \t<include>");
				else
					sbContent.append("       \t<exclude>");

				sbContent.append(tempCI.m_Cond);

				if(tempCI.m_bInclude)
					sbContent.append("</include>");
				else
					sbContent.append("</exclude>");

				sbContent.append("\r\n   </cond>\r\n");

				sbContent.append(new StringBuffer("       <action type=\"").append(tempCI.m_ActionType).append("\">").toString());
				sbContent.append(tempCI.m_Action);
				sbContent.append("</action>\r\n");

				sbContent.append("\t</control>\r\n");
			}
			sbContent.append("</network_control>\r\n");

			// Encoded in the same charset that the XML declaration names, so the header matches
			// the bytes.
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));

			raf.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void moveId(String id,int iMoveTo)
	{
		int iCurKey = -1;
		int iSize = alControlItem.size();
		ControlItem tempCI = null;
		//查找出当前要处理的网络管理规则所处的位置
		for(int k=0;k<iSize;k++)
		{
			tempCI = (ControlItem)alControlItem.get(k);
			if(tempCI.m_Id.equals(id))
			{
				iCurKey = k;
				break;
			}
		}

		//如果没有找到当前的网络管理规则
		if(iCurKey==-1)
			return;

		// iMoveTo is a relative offset: a rule at position 2 with iMoveTo -1 swaps with position
		// 1.
		int iExchangeKey = iCurKey+iMoveTo;

		ControlItem tempExchangeCI=null;

		//如果交换的规则位置越界
		if(iExchangeKey<0||iExchangeKey>=iSize)
			return;

		//交换两个规则在列表中的位置
		tempExchangeCI = (ControlItem)alControlItem.get(iExchangeKey);
		// A target outside 0 to size-1 was rejected above, so a rule already at the end it moves
		// toward stays put; the swap lives only in memory until save is called.
		alControlItem.set(iCurKey,tempExchangeCI);
		alControlItem.set(iExchangeKey,tempCI);
	}

}
