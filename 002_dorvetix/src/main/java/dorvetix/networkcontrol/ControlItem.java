package dorvetix.networkcontrol;

import java.util.Date;

/**
 * One network-control rule, as read from a <control> element.
 */
public class ControlItem
{
	/**
	 * ControlItemComparator sorts the smallest index first, so a rule left at 1000 comes after
	 * every rule with a lower index.
	 */
	public int m_Index = 1000;                 //排序序号
	public String m_Name = "";                 //规则名称
	public String m_Id = "";                   //规则标识
	public boolean m_bEnable = true;           //是否启用
	public Date m_ModifyTime = new Date();     //修改时间
	public String m_CondType = "";             //条件类型，<cond>的type属性
	public boolean m_bInclude = true;          //条件是include（true）还是exclude（false）
	public String m_Cond = "";                 //条件内容
	public String m_ActionType = "";           //动作类型，<action>的type属性
	public String m_Action = "";               //动作内容
}
