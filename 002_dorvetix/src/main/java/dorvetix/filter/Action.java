package dorvetix.filter;

/**
 * One action of a filter, as read from the child of an <action> element.
 */
public
class Action
{
    //动作名，即<action>下子元素的元素名.
    public String    ActionName="";

    //动作内容，即<action>下子元素的值.
    public String    ActionContent="";
}
