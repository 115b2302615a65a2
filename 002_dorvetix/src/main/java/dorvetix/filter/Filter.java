/*
 * Holds one filter's settings as public fields, with its conditions and actions kept as untyped
 * lists of Cond and Action that FilterList fills from XML and writes back. The two lookups scan
 * those lists in order and return the first entry whose key matches exactly, or null when none
 * does.
 */
package dorvetix.filter;

import java.util.ArrayList;
import java.util.Date;

public 
class Filter
{
    //过滤器序号. 在过滤列表（FilterList）中用于排序.
    public int       FilterIndex=0;

    //过滤名.    
    public String    Name="";
    
    //过滤标识.
    public String    Id="";

    //是否继续下一个过滤器
    public boolean   bContinue=true;

    //是否处理该过滤器.
    public boolean   bEnable=true;
    
    //过滤条件.
    public ArrayList alCond=new ArrayList();
    
    //修改时间.
    public Date      ModifyTime=new Date();
    
    //过滤器动作.
    public ArrayList alAction=new ArrayList();

    public Filter()
    {
        
    }
    
    //根据Cond的类型（CondType），获得条件.
    public Cond getCond(String condtype)
    {
        int         iSize=alCond.size();
        Cond        tempCond=null;
        
        for(int k=0;k<iSize;k++)
        {
            tempCond=(Cond)alCond.get(k);
            // The match is case-sensitive and the first Cond with that type wins; a null condtype
            // never matches, so the result is then null.
            if((tempCond.CondType).equals(condtype)) return tempCond;
        }
        
        return null;
    }

    //根据Action的名称（ActionName），获得动作.
    public Action getAction(String actionname)
    {
        int         iSize=alAction.size();
        Action      tempAction=null;
        
        for(int k=0;k<iSize;k++)
        {
            tempAction=(Action)alAction.get(k);
            // Uses the same first-match, case-sensitive rule as getCond, keyed by ActionName.
            if((tempAction.ActionName).equals(actionname)) return tempAction;
        }
        
        return null;
    }
}
