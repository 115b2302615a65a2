package dorvetix.api;

/**
 * 描述：
 *  用于测试动态调用接口类
 */

public class TestAction implements Action
{
    /**
     * Public field left at 0; doAction never reads or changes it.
     */
    public int iNum = 0;
    
    public TestAction()
    {
    }
    
    /**
     *  运行接口类的运行方法
     *  @param String[] args: 参数
     *  @return int : 
     *          大于0: 接口运行成功
     *          等于0: 接口运行失败
     */
    public int doAction( String[] strCmds )
    {
        try
        {
            System.out.println( "call plugin TextAction" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // Always reports success, even after the print throws.
        return 1;
    }
}
