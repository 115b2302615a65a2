/*
 * Holds one parsed filter condition: its type, comparison element name and content.
 */
package dorvetix.filter;

public
class Cond
{
    //过滤条件类型，对应<cond>的type属性.
    public String    CondType="";

    //条件的比较方式，即<cond>下子元素的元素名.
    public String    CondCond="";

    //条件内容，即<cond>下子元素的值.
    public String    CondContent="";
}
